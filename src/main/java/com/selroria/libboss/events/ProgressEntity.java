/*
 * Groups the plain data holders that progress-photo requests and responses are built from, as
 * nested static classes with public fields and no logic beyond copying, parceling and row typing.
 * Upload and update each come in two forms: a local one whose attachments are picked files or edit
 * entries, and one whose attachments are AttachmentParam lists. The result classes extend
 * RestInvoker.RestResult and add only payload fields. List queries page with a size plus nullable
 * lastUpdateTime or lastPhotoDate cursors, and their results hold ProgressPhotoInfo records, which
 * can be written to and read from a Parcel.
 */
package com.selroria.libboss.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.maps.model.LatLng;
import com.chad.library.a.a.c.c;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProgressEntity {

    /**
     * Lets existing attachments and newly picked files sit in one edit list; which constructor is
     * used decides which fields are filled.
     */
    public static class AttachmentEditParam extends GetProgressPhotoInfoEvent.AttachmentParam {
        public String localFilePath;

        /**
         * Copies the five inherited fields one by one instead of keeping the source object, so
         * later changes to this entry don't reach the source; localFilePath stays null because the
         * entry comes from an existing attachment.
         */
        public AttachmentEditParam(GetProgressPhotoInfoEvent.AttachmentParam attachmentParam) {
            super();
            attachmentId = attachmentParam.attachmentId;
            thumbUuid = attachmentParam.thumbUuid;
            md5 = attachmentParam.md5;
            fileSize = attachmentParam.fileSize;
            fileName = attachmentParam.fileName;
            localFilePath = null;
        }

        /**
         * Builds an entry from a picked file: only the name and local path come from the item,
         * while attachmentId, thumbUuid and md5 are null and fileSize is 0.
         */
        public AttachmentEditParam(Attachments.AttachmentItem attachmentItem) {
            super();
            attachmentId = null;
            thumbUuid = null;
            md5 = null;
            fileSize = 0L;
            fileName = attachmentItem.name;
            localFilePath = attachmentItem.filePath;
        }
    }

    /**
     * Local upload input whose attachments are picked items; the list is not initialised and is
     * null until set, unlike UpdateProgressPhotoLocalParam, whose list starts empty.
     */
    public static class UploadProgressPhotoLocalParam {
        public ArrayList<Attachments.AttachmentItem> attachments;

        public String deptId;

        public String nodeId;

        public String photoDesc;

        public long photoDate;

        public int ppid;

        public String location;
    }

    /**
     * Local update input: the same fields as the local upload form plus progressId, with an
     * attachment list that starts empty so entries can be added at once.
     */
    public static class UpdateProgressPhotoLocalParam {
        public ArrayList<AttachmentEditParam> attachments = new ArrayList<>();

        public String deptId;

        public String nodeId;

        public String photoDesc;

        public long photoDate;

        public int ppid;

        public String progressId;

        public String location;
    }

    /**
     * Fields match UploadProgressPhotoLocalParam one for one, except that attachments are
     * AttachmentParam entries.
     */
    public static class UploadProgressPhotoParam {
        public ArrayList<GetProgressPhotoInfoEvent.AttachmentParam> attachments;

        public String deptId;

        public String nodeId;

        public String photoDesc;

        public long photoDate;

        public int ppid;

        public String location;
    }

    public static class UpdateProgressPhotoParam {
        public ArrayList<GetProgressPhotoInfoEvent.AttachmentParam> attachments;

        public String deptId;

        public String nodeId;

        public String photoDesc;

        public long photoDate;

        public int ppid;

        public String progressId;

        public String location;
    }

    /**
     * These three result classes add no fields, so a caller reads only what RestInvoker.RestResult
     * itself holds, such as isSucc.
     */
    public static class UpdateProgressPhotoResult extends RestInvoker.RestResult {

    }

    public static class UploadProgressPhotoResult extends RestInvoker.RestResult {

    }

    public static class DeleteProgressPhotoResult extends RestInvoker.RestResult {

    }


    /**
     * Serializable, so the whole argument can go into an Intent or Bundle as a single extra; the
     * constructor sets all six fields.
     */
    public static class ProgressDetailInitArg implements Serializable {
        public String deptId;
        public String deptName;
        public long endDate;
        public int status;
        public long ppid;
        public String projName;

        public ProgressDetailInitArg(String deptId, String deptName, long endDate, int status, long ppid, String projName) {
            this.deptId = deptId;
            this.deptName = deptName;
            this.endDate = endDate;
            this.status = status;
            this.ppid = ppid;
            this.projName = projName;
        }
    }

    /**
     * 获取我的进度详情
     */
    public static class GetProgressMineListParam {
        public String deptId;
        /**
         * Boxed Long so the cursor can be left null; size is an int and is 0 when never set.
         */
        public Long lastUpdateTime;
        public int size;
    }

    public static class GetProgressMineListResult extends RestInvoker.RestResult {
        /**
         * Starts as an empty list, so a result whose list is never replaced can still be iterated
         * without a null check.
         */
        public ArrayList<ProgressMineInfo> list = new ArrayList<>();
    }

    public static class ProgressMineInfo {
        public String progressId;
        public ArrayList<ProgressPhotoInfo> photoList;
        public long updateTime;
    }

    /**
     * Parcelable, so photo records can be passed between Android components; the Parcel order is
     * progressId, attachmentId, thumbUuid, photoDate, fileName, updateTime, which differs from the
     * order the fields are declared in.
     */
    public static class ProgressPhotoInfo implements Parcelable {
        public String attachmentId;
        public Long photoDate;
        public String progressId;
        public String thumbUuid;
        public Long updateTime;
        public String fileName;

        /**
         * Reads in exactly the order writeToParcel writes; changing one side without the other
         * shifts every value that comes after the change.
         */
        protected ProgressPhotoInfo(Parcel in) {
            progressId = in.readString();
            attachmentId = in.readString();
            thumbUuid = in.readString();
            // Each nullable Long is preceded by a flag byte: 0 means null and no long follows,
            // anything else means a long follows. For example, photoDate null and updateTime 5 are
            // written as byte 0, fileName, byte 1, long 5.
            if (in.readByte() == 0) {
                photoDate = null;
            } else {
                photoDate = in.readLong();
            }
            fileName = in.readString();
            if (in.readByte() == 0) {
                updateTime = null;
            } else {
                updateTime = in.readLong();
            }
        }

        @Override
        public int describeContents() {
            // Returns 0 because no file descriptors are written into the Parcel.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(progressId);
            dest.writeString(attachmentId);
            dest.writeString(thumbUuid);
            if (photoDate == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeLong(photoDate);
            }
            dest.writeString(fileName);
            if (updateTime == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeLong(updateTime);
            }
        }

        /**
         * Required by the Parcelable contract; Android finds this static field by the name CREATOR
         * to rebuild single objects and arrays.
         */
        public static final Creator<ProgressPhotoInfo> CREATOR = new Creator<ProgressPhotoInfo>() {
            @Override
            public ProgressPhotoInfo createFromParcel(Parcel in) {
                return new ProgressPhotoInfo(in);
            }

            @Override
            public ProgressPhotoInfo[] newArray(int size) {
                return new ProgressPhotoInfo[size];
            }
        };
    }

    /**
     * 获取进度详情-按时间轴查看
     */
    public static class GetProgressTimelinePhotoParam {
        public String deptId;
        /**
         * Both cursors are boxed and may be null; size sets the page length.
         */
        public Long lastPhotoDate;
        public Long lastUpdateTime;
        public int size;
    }

    public static class GetProgressTimelinePhotoResult extends RestInvoker.RestResult {
        public ArrayList<ProgressPhotoInfo> photoList = new ArrayList<>();
    }

    /**
     * One row of the timeline list, either a header carrying headName or a data row carrying
     * photoInfo; getItemType returns itemType so the two kinds can be told apart.
     */
    public static class ProgressTimelineItemInfo implements c {
        public static final int TYPE_HEAD = 1;
        public static final int TYPE_DATA = 2;

        public int itemType;
        public String headName;
        public ProgressPhotoInfo photoInfo;

        /**
         * Data row constructor: headName is set to an empty string rather than null, so reading it
         * never yields null.
         */
        public ProgressTimelineItemInfo(int type, ProgressPhotoInfo info) {
            headName = "";
            itemType = type;
            photoInfo = info;
        }

        /**
         * Header row constructor: photoInfo is left null, so only rows built by the other
         * constructor carry a photo.
         */
        public ProgressTimelineItemInfo(int type, String name) {
            headName = "";
            itemType = type;
            headName = name;
        }

        @Override
        public int getItemType() {
            return itemType;
        }
    }

    /**
     * 获取进度详情-按类型分组查看
     */
    public static class GetProgressTypePhotoParam {
        public Integer groupNum;

        public String deptId;

        public Integer type;
    }

    public static class GetProgressTypePhotoResult extends RestInvoker.RestResult {
        public ArrayList<ProgressTypeItemInfo> list = new ArrayList<>();
        // The asked department and type, so each tab takes only its own result.
        public String deptId;
        public Integer type;
    }

    public static class ProgressTypeItemInfo {
        public String groupId;
        public String groupName;
        public ArrayList<ProgressPhotoInfo> photoList;
    }

    /**
     * Pages through one group's photos with the same two cursors as the timeline query, plus
     * groupId and type; every field is a reference and may be null.
     */
    public static class GetProgressGroupPhotoListParam {
        public String deptId;

        public String groupId;

        public Long lastPhotoDate;

        public Long lastUpdateTime;

        public Integer size;

        public Integer type;
    }

    public static class GetProgressGroupPhotoListResult extends RestInvoker.RestResult {
        /**
         * Unlike the other list results, photoList is not initialised and is null unless it is
         * filled.
         */
        public ArrayList<ProgressPhotoInfo> photoList;
    }

    public static class GetProgressDeptNodeTypeListResult extends RestInvoker.RestResult {
        public List<ProgressNodeType> nodeTypeList;
    }

    public static class ProgressNodeType {
        public String nodeTypeId;
        public String nodeTypeName;
    }

    /**
     * Serializable, so a group can be handed to another screen in an Intent; the constructor sets
     * all three fields.
     */
    public static class ProgressPhotoGroupItem implements Serializable {
        public String groupName;
        public String groupId;
        public Integer groupType;

        public ProgressPhotoGroupItem(String groupName, String groupId, Integer groupType) {
            this.groupName = groupName;
            this.groupId = groupId;
            this.groupType = groupType;
        }
    }

    public static class GetBannerUuidsResult extends RestInvoker.RestResult {
        public List<String> uuids = new ArrayList<>();
    }

    /**
     * 进度分类型---地图查询
     */
    public static class GetProgressMapFilterConditionResult extends RestInvoker.RestResult {
        public List<FilterGroupListItem> filterGroupList;
    }

    public static class FilterGroupListItem extends Common.DynamicGroup {
        /**
         * 选中的子项下标
         */
        public List<Integer> checkedPosList = new ArrayList<>();
    }

    public static class FilterListItem {
        public String name;
        public boolean isChecked;

        public FilterListItem(String name, boolean isChecked) {
            this.name = name;
            this.isChecked = isChecked;
        }
    }

    /**
     * 获取地图工程（列表）数据
     */
    public static class GetProgressMapInfoResult extends RestInvoker.RestResult {
        /**
         * markers holds marker lists under an Integer key, and posDeptInfoMap holds the
         * departments listed under each LatLng position.
         */
        public Map<Integer, List<ProgressMapMarkerInfo>> markers;

        public Map<LatLng, List<ProgressDeptInfo>> posDeptInfoMap;

        public ProgressMapInfo progressMapInfo;
    }

    public static class ProgressMapMarkerInfo {
        public double latitude;
        public double longitude;
        public String text;

        public List<ProgressDeptInfo> deptInfoList;

        /**
         * Leaves both coordinates at 0.0 and text and deptInfoList null.
         */
        public ProgressMapMarkerInfo() {

        }

        /**
         * Sets the position and label only; deptInfoList stays null.
         */
        public ProgressMapMarkerInfo(double latitude, double longitude, String text) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.text = text;
        }
    }

    /**
     * Serializable, so a department can be passed in an Intent; the boxed status, progressRatio
     * and area may be null, while startDate and endDate default to 0.
     */
    public static class ProgressDeptInfo implements Serializable {
        public String id;
        public String name;
        public String proviceCoordinate;
        public String cityCoordinate;
        public String countyCoordinate;
        public Integer status;
        public String statusName;
        public String logo;
        public long startDate;
        public long endDate;
        public Double progressRatio;
        public Double area;
        public String location;
        public String mileage;
        public String cityName;
        public String countyName;
        public String provinceName;
    }

    /**
     * Summary for the map: the department list plus a count total, a completed count and a ratio
     * total, each boxed and possibly null.
     */
    public static class ProgressMapInfo {
        public List<ProgressDeptInfo> deptInfos;
        public Integer allDeptCount;
        public Double progressTotalRatio;
        public Integer completedDeptCount;
    }
}
