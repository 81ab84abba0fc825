/*
 * Collects the request and result shapes for PDF drawings. They cover paged list queries by space,
 * recently opened PDFs, and collaboration markers bound to a PDF or CAD drawing. PdfDrawingEntity
 * is the drawing record; it carries server fields plus the local download status, progress and
 * last open time. Result classes extend RestInvoker.RestStatus, while argument classes are plain
 * holders. PdfDrawingCoInfo orders markers by creation time.
 */
package com.selroria.drawings.jobparam;

import android.support.annotation.NonNull;

import com.chad.library.a.a.c.c;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PdfDrawingEvent {
    /**
     * Wraps the query with the project id and three flags: whether this is the first load, whether
     * it loads the next page, and whether a file-type filter was already applied.
     */
    public static class GetPdfDrawingArg {
        public GetPdfDrawingParam param;
        public Integer ppid;
        public boolean isInit;
        public boolean isLoadMore;
        public boolean isFiltered;//是否已经应用过文件类型过滤条件
    }

    /**
     * Returns two lists. pdfDrawingList starts empty, while pdfList has no initial value and stays
     * null unless it is set.
     */
    public static class GetPdfDrawingResult extends RestInvoker.RestStatus {
        public List<c> pdfDrawingList = new ArrayList<c>();
        public List<PdfDrawingEntity> pdfList;
    }

    public static class GetPdfDrawingParam {

        public String searchKey;// 搜索内容
        public String deptId;// 空间id
        public Long lastTime;
        public Integer pageSize;// 本地当前分页数量
        public Integer count;// 本地当前记载条数

        // 传空默认查询所有分类
        public List<Common.DynamicGroupParam> groups;

        public List<String> pdfKeyList;
    }

    /**
     * Declares NORMAL, UPDATE and DELETE in a different order from
     * GetDwgFileListEvent.UpdateStatus, so the ordinals of the two enums do not line up.
     */
    public enum UpdateStatus implements Serializable {
        NORMAL, UPDATE, DELETE
    }

    public static class PdfDrawingItem implements c {

        /**
         * Reports the fixed item type 2 for every PDF row, whatever its infoType.
         */
        public int getItemType() {
            return 2;
        }

        public int infoType;
        public PdfDrawingEntity pdfDrawingEntity;
    }

    public static class GetRecentlyPdfDrawingParam {
        public boolean isInit;
        public String deptId;
        public Integer ppid;

        public GetRecentlyPdfDrawingParam(boolean isInit, String deptId, Integer ppid) {
            this.isInit = isInit;
            this.deptId = deptId;
            this.ppid = ppid;
        }
    }

    /**
     * Despite the name dwgEntityList, this list holds PdfDrawingEntity records; it starts empty.
     */
    public static class GetRecentlyPdfDrawingResult extends RestInvoker.RestStatus {
        public List<PdfDrawingEntity> dwgEntityList = new ArrayList<PdfDrawingEntity>();
    }




    /**
     * updateStatus defaults to NORMAL. The id, size and dimension fields are boxed, so they can be
     * null, while lastOpenTime and progress are primitives that default to 0.
     */
    public static class PdfDrawingEntity implements Serializable {
        public String pdfKey;    //服务器返回的key
        public UpdateStatus updateStatus = UpdateStatus.NORMAL; // 图纸更新状态,有新增，修改，删除

        public Integer pdfId;
        public String pdfMd5;
        public String pdfName;
        public String pdfFilename;
        public Integer ppid;
        public String pdfMemo;
        public Long modifyTime;
        public String modifyUser;
        public Integer source;
        public Integer classifyId;
        public Long pdfSize;
        public Double pdfWidth;
        public Double pdfHeight;

        public long lastOpenTime; // 最近一次打开时间
        public DownloadRecord.PROJ_DOC_STATUS status; // 图纸状态，是否下载及下载中
        public int progress; // 下载进度

    }


    /**
     * Pairs a server md5 with an UpdateStatus. The no-argument constructor leaves status null
     * rather than NORMAL, and fileType defaults to 0 in both constructors.
     */
    public static class PdfDrawingStateBean {
        public String serverUuid; //服务器图纸md5
        public UpdateStatus status;

        public PdfDrawingStateBean() {
        }

        public PdfDrawingStateBean(UpdateStatus status) {
            this.status = status;
        }
        public int fileType; // 文件类型
    }


    /**
     * Wraps the marker query with isEdited and isFirst, which have same-named fields on
     * GetPdfDrawingCoListResult.
     */
    public static class GetPdfDrawingCoListParam{
        public GetPdfDrawingCoListArg arg;
        public boolean isEdited;
        public boolean isFirst;
    }

    public static class GetPdfDrawingCoListArg{
        public String drawingId;//	Y	PDF图纸md5，或者CAD图纸id
        public Integer drawingType;//	Y	图纸类型，1：PDF图纸，2：CAD图纸
    }

    public static class GetPdfDrawingCoListResult extends RestInvoker.RestStatus {
        /**
         * Starts empty rather than null, unlike the list in PdfDrawingRelevanceCo, which has no
         * initial value.
         */
        public List<PdfDrawingCoInfo> pdfDrawingCoInfos = new ArrayList<>();
        public boolean isEdited;
        public boolean isFirst;
    }

    public static class PdfDrawingRelevanceCo {
        public int total;//	总条数
        public List<PdfDrawingCoInfo> list;//	列表
    }

    public static class PdfDrawingCoInfo implements Comparable<PdfDrawingCoInfo> {
        public String coid;//	协作ID
        public int bindType;//	绑定类型，1协作，2报告,3_标注
        public String typeId;// 类别：（分组）协作Id
        public String name;// 协作名称
        public String docId;// 协作文档id
        public String status;// 协作状态
        public int isSign;//	是否需要签名 0:不需要，1:需要
        public String markerColor;//	标注颜色
        public int markerId;//	标注ID
        public String text;//	标注文本
        public int pageNum;//	所在pdfkey的页码
        public String pdfKey;//	pdfkey
        public String thumbnailUuid;//缩略图地址
        public double xaxis;//	x轴位置
        public double yaxis;//	y轴位置
        public double zaxis;//	z轴位置
        public String url;//缩略图地址
        public boolean isRead;
        public boolean isCollaborator;// 是否为协作者
        public long createTime;
        public long updateTime;
        
        /**
         * Orders markers by ascending createTime with a three-way comparison; e.g. 1000 against
         * 2000 returns -1, and equal times return 0. Because createTime is a primitive long here,
         * there is no null case, unlike DwgCoInfo.
         */
        @Override
        public int compareTo(@NonNull PdfDrawingCoInfo o) {
            return this.createTime < o.createTime ? -1 : (this.createTime == o.createTime ? 0 : 1);
        }
    }
}
