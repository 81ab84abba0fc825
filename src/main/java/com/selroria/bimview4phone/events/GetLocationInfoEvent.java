/*
 * Shapes for looking up what a coid is bound to and the content around it. CoBindQuery names the
 * coid and sets the queryFromBV flag. CoBindResult, a RestInvoker.RestStatus, gathers the project
 * info, a DwgFile, documents, pictures, component bindings, comments, coordinates, a page number
 * and a message. Each comment can carry its own documents and a CoSpeechInfo entry.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.events.LibBimCommonEvent;

import java.io.Serializable;
import java.util.List;

public class GetLocationInfoEvent {

    public static class CoBindQuery {
        public String coid;
        public boolean queryFromBV;

        /**
         * The constructor takes coid first and queryFromBV second, and sets both fields.
         */
        public CoBindQuery(String coid, boolean queryFromBV) {
            this.queryFromBV = queryFromBV;
            this.coid = coid;
        }
    }

    public static class CoBindResult extends RestInvoker.RestStatus implements Serializable {
        public ProjectCoInfo coInfo;
        public DwgFile docInfo;
        public List<CoFileDocInfo> docs;
        public List<CoPictureInfo> pictures;
        public List<CoBindInfo> coBind;
        public Integer productId;
        public Integer bindType;
        public List<CoCommentInfo> comments;

        /**
         * The coordinates are primitive doubles that read 0.0 when absent, so a real 0 cannot be
         * told apart from a missing value.
         */
        public double xaxis ;
        public double yaxis ;
        public double zaxis ;

        public Integer pageNum;
        public String message;
    }

    public static class ProjectCoInfo implements Serializable {
        public Integer projType;
        public Integer ppid;
        public String projName;
        public String deptId;
        public String subType;
        public String deptName;
        public Integer projModle;
        public LibBimCommonEvent.FileInfo modelInfo;
        public LibBimCommonEvent.ProjectPicFileInfo picFileInfo;
        public String updateTime;
    }

    /**
     * Each binding names a component by handle, floor, class, subclass and attribute name.
     * projType is a String here, unlike the Integer projType of ProjectCoInfo.
     */
    public static class CoBindInfo implements Serializable {
        public String handle;
        public String spec;
        public String treenode;
        public String projType;
        public String compClass;
        public String subClass;
        public String attrname;
        public String floor;
        public Integer bindType;
        public Integer ppid;
    }

    /**
     * size and ppid are primitive longs here, while other records use an Integer ppid and a Long
     * size.
     */
    public static class CoFileDocInfo implements Serializable {
        public String uuid;
        public String name;
        public String fileUrl;
        public String md5;
        public long size;
        public String docid;
        public Integer sourceType;
        public boolean needSign;
        public long ppid;
    }

    /**
     * Picture entry with a full-size file and a thumbnail, each given by url, uuid, md5 and size.
     */
    public static class CoPictureInfo implements Serializable {
        public String fileUrl;
        public String name;
        public String uuid;
        public String md5;
        public long size;
        public String thumbnailUrl;
        public String thumbnailUuid;
        public String thumbnailMd5;
        public long thumbanilSize;
    }

    public static class CoCommentInfo {
        public String status;
        public String comment;
        public Long commentTime;
        public String commentator;
        public String avatarUuid;
        public String avatar;
        public List<CoCommentDocInfo> docs;
        public CoSpeechInfo speech;
    }

    /**
     * Comment attachment with the file and thumbnail fields of a picture entry plus name, suffix
     * and docId. All its fields are reference types, so any may be null.
     */
    public static class CoCommentDocInfo {
        public String uuid;
        public String name;
        public String suffix;
        public String thumbnailUrl;
        public String fileUrl;
        public String md5;
        public Long size;
        public String docId;
        public String thumbnailUuid;
        public String thumbnailMd5;
        public Long thumbnailSize;
    }

    public static class CoSpeechInfo {
        public Long duration;
        public String speechUrl;
        public String uuid;
        public String md5;
        public Long size;
    }
}
