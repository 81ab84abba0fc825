/*
 * Base adapter whose rows are AttachFileBean entries, plus the value types those entries carry. An
 * AttachFileBean refers to one of three sources selected by fileType. Its equals and hashCode key
 * on that source's identifier, so beans match by what they point at. BvDocInfo and CoTemplateNode
 * likewise compare by their uuid fields.
 */
package com.selroria.mylubancommon.ui.view;

import com.selroria.mobileui.adapter.SimpleAdapter;
import com.selroria.mylubancommon.events.GetProjDocEvent;

import java.io.Serializable;

public abstract class AddAttachBaseAdapter extends SimpleAdapter<AddAttachBaseAdapter.AttachFileBean> {

    protected AddAttachBaseAdapter() {
        // The super call receives a null context, layout id 0 and null data.
        super(null, 0, null);
    }

    public static class AttachFileBean implements Serializable {
        //本地的附件
        public String localPath;
        //1--本地附件;2--文档选择器中选出来的附件;3--在线表单
        public int fileType;
        //照片
        public int photoType;
        public boolean isPlusBean;

        //项目文件
        public BvDocInfo docInfo;
        public CoTemplateNode formInfo;

        @Override
        public int hashCode() {
            // The hash key follows fileType: the fileuuid of docInfo for 2, the uuid of formInfo
            // for 3, and localPath for 1 (0 when null). Any other fileType falls back to the
            // identity hash.
            if (fileType == 2) {
                return docInfo.fileuuid.hashCode();
            } else if (fileType == 3) {
                return formInfo.uuid.hashCode();
            } else if (fileType == 1) {
                return localPath == null ? 0 : localPath.hashCode();
            }

            return super.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            AttachFileBean bean = (AttachFileBean) o;

            // Two beans are equal only when both have fileType 1, 2 or 3 and the matching key is
            // equal. Example: two type-2 beans with the same fileuuid are equal even if their
            // localPath differs, while beans of mixed types give false.
            if (fileType == 2 && bean.fileType == 2) {
                return docInfo.fileuuid.equals(bean.docInfo.fileuuid);
            } else if (fileType == 3 && bean.fileType == 3) {
                return formInfo.uuid.equals(bean.formInfo.uuid);
            } else if (fileType == 1 && bean.fileType == 1) {
                return localPath.equals(bean.localPath);
            }

            return false;
        }
    }

    public static class BvDocInfo extends GetProjDocEvent.DocInfo implements com.chad.library.a.a.c.c, Serializable {
        public int type;
        public String tagid;
        public String deptId;
        public String openTime;
        //是否选中
        public boolean isChecked;

        @Override
        public int getItemType() {
            return 0;
        }

        /**
         * Compares fileuuid only, so other fields such as isChecked do not affect equality.
         */
        @Override
        public boolean equals(Object obj) {
            BvDocInfo docInfo = (BvDocInfo) obj;
            return fileuuid.equals(docInfo.fileuuid);
        }
    }

    /**
     * 项目的模板
     */
    public static class CoTemplateNode implements Serializable {

        public String name;
        public String uuid;
        public String suffix;
        public String size;
        public String uploader;
        public String uploadTime;
        public String md5;

        @Override
        public boolean equals(Object obj) {
            CoTemplateNode node = (CoTemplateNode) obj;
            return uuid.equals(node.uuid);
        }

        @Override
        public int hashCode() {
            return uuid.hashCode();
        }
    }
}
