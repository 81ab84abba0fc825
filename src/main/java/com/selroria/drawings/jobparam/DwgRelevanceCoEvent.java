/*
 * Groups the request and result shapes for collaboration markers placed on a CAD drawing. They
 * cover listing markers by document, listing process entries by drawing id and type, and saving
 * edited marker positions. The parameter classes carry isFirst and isEdited flags, and the
 * matching result classes have fields with the same names. Results extend RestInvoker types, while
 * parameters are plain holders. The only logic here is the ordering of DwgCoInfo by creation time.
 */
package com.selroria.drawings.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;

public class DwgRelevanceCoEvent{


    public static class DwgProcessInfo {
        public String formId;// 流程id
        public String formName;// 流程名称
        public double xaxis;// x坐标
        public double yaxis;// y坐标
        public double zaxis;// z坐标
    }

    public static class GetDwgCoListParam {
        public String docId;
        public int type;
        public boolean isEdited;
        public boolean isFirst;
    }

    public static class GetDwgProcessListParam {
        public String drawingId;// 图纸ID
        public Integer drawingType;// 图纸类型
    }

    /**
     * Adds isFirst to the inherited drawing id and type, so the local request reuses the same two
     * fields unchanged.
     */
    public static class GetDwgProcessListLocalParam extends GetDwgProcessListParam {
        public boolean isFirst;
    }

    public static class GetDwgProcessListResult extends RestInvoker.RestResult {
        public boolean isFirst;
        public List<DwgProcessInfo> processInfoList = new ArrayList<>();// 流程协作列表
    }

    public static class CoLocationInfo {
        public String coid;//	Y	类别：（分组）协作ID
        public double xaxis;//	Y	x轴位置
        public double yaxis;//	Y	y轴位置
        public double zaxis;//	Y	z轴位置

        public CoLocationInfo() {
        }

        /**
         * Fills all four fields at once; the no-argument constructor leaves coid null and every
         * axis at 0.0.
         */
        public CoLocationInfo(String coid, double xaxis, double yaxis, double zaxis) {
            this.coid = coid;
            this.xaxis = xaxis;
            this.yaxis = yaxis;
            this.zaxis = zaxis;
        }
    }

    public static class DwgCoInfo implements Comparable<DwgCoInfo> {
        public String typeId;// 类别：（分组）协作Id
        public String coid;// 协作Id
        public String name;// 协作名称
        public String docId;// 协作文档id
        public String status;// 协作状态
        public String makerColor;//	标注颜色
        public int[] makerColorRgb;//	标注颜色
        public Integer markerId;//	协作id
        public Integer isSign;//	是否需要签名 0:不需要，1:需要
        public String url;//缩略图地址
        public String thumbnailUuid;//缩略图地址
        public double xaxis;//	x轴位置
        public double yaxis;//	y轴位置
        public double zaxis;//	z轴位置
        public boolean isRead;
        public boolean isCollaborator;// 是否为协作者
        public Long createTime;
        public Long updateTime;

        /**
         * Orders markers by ascending createTime, treating a null time as 0, so a marker without a
         * time sorts before any with a positive time; e.g. null against 1500 compares 0 with 1500
         * and returns a negative value.
         */
        @Override
        public int compareTo(DwgCoInfo o) {
            return Long.compare(this.createTime != null ? this.createTime : 0L, o.createTime != null ? o.createTime : 0L);
        }
    }

    public static class DwgRelevanceCo {
        public int total;//	总条数
        public List<DwgCoInfo> list;//	列表
    }

    /**
     * Wraps one page of markers in dwgRelevanceCo and has the same isEdited and isFirst fields as
     * GetDwgCoListParam.
     */
    public static class GetDwgCoListResult extends RestInvoker.RestStatus {
        public DwgRelevanceCo dwgRelevanceCo;
        public boolean isEdited;
        public boolean isFirst;
    }

    /**
     * Holds the new positions to save; isHint and isExitPage have same-named fields on
     * EditDwgCoPosLocaResult.
     */
    public static class EditDwgCoPosLocaParam {
        public List<CoLocationInfo> coLocationInfos;
        public boolean isHint;
        public boolean isExitPage;
    }

    public static class EditDwgCoPosLocaResult extends RestInvoker.RestStatus {
        public boolean isHint;
        public boolean isExitPage;
    }


}
