/*
 * Groups string keys, three integer result codes and the serializable DwgToCoParam under one
 * class. The keys and codes are plain constants with no behaviour of their own. DwgToCoParam
 * bundles a 3D point, page and document identifiers, organisation fields and an attachment list
 * into one object.
 */
package com.selroria.mylubancommon.events;

import com.selroria.mylubancommon.ui.view.attachment.Attachments;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AddDwgCoEvent {
    public static final String KEY_DWG_ADD_CO_ID = "coId";
    public static final String KEY_DWG_ADD_CO_MARKER_ID = "coMarkerId";
    public static final String KEY_DWG_ADD_PROCESS_ID = "processId";
    public static final String KEY_DWG_ADD_PROCESS_NAME = "processName";
    public static final String KEY_DWG_ADD_PROCESS_ON_NEW_INTENT = "processOnNewIntent";
    public static final String KEY_DWG_LOOK_PROCESS_IS_DELETED = "processIsDeleted";
    public static final String KEY_DWG_LOOK_CO_IS_DELETED = "coIsDeleted";
    public static final String KEY_DWG_LOOK_CO_IS_REFRESH = "coIsRefresh";
    public static final String KEY_DWG_LOOK_CO_IS_EDIT = "coIsEdit";

    public static final int DWG_ADD_CO_RESULT_CODE = 101;
    /**
     * Each code is derived from the one before it, so the three values come out as 101, 102 and
     * 102 + 2 = 104; changing the base of 101 shifts all three together.
     */
    public static final int DWG_LOOK_CO_RESULT_CODE = DWG_ADD_CO_RESULT_CODE + 1;
    /**
     * 添加或查看协同返回的页面
     */
    public static final int DWG_LOOK_PROCESS_RESULT_CODE = DWG_LOOK_CO_RESULT_CODE + 2;


    /**
     * Because this type is Serializable, Java serialization only succeeds if every field value is
     * serializable too, including each Attachments.AttachmentItem in photoInfos.
     */
    public static class DwgToCoParam implements Serializable {
        public double x;
        public double y;
        public double z;
        public Integer ppid;
        public Integer pdfId; //新版本的协同添加协同
        public Integer pageNum; //坐标所在页
        public String pdfKey; //pdf 版本
        public String docId;  //pdf 版本
        public String projType; //oss 创建协同分类
        public String deptId;//组织id
        public String deptName;//组织名称
        /**
         * Starts as an empty ArrayList, so a freshly built param has a non-null list to add to
         * unless a caller reassigns it.
         */
        public List<Attachments.AttachmentItem> photoInfos = new ArrayList<>();


        /**
         * Leaves x, y and z at 0.0 and every boxed Integer and String field null.
         */
        public DwgToCoParam() {
        }
    }
}
