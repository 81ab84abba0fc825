/*
 * Holds the serializable record for one attachment, with public fields set directly; the adapters
 * and photo views read type and data to decide how each item is shown.
 */
package com.selroria.mylubancommon.ui.view.attachment;

import java.io.Serializable;

public class Attachments {

    public static class AttachmentItem implements Serializable {
        /*
         * 文件路径
         */
        public String filePath;
        /*
         * 文件缩略图路径
         */
        public String url;
        /**
         * 文件名
         */
        public String name;
        /**
         * 文件大小
         */
        public long size;
        /**
         * 文件类型
         */
        public int type;
        /**
         * 文件数据：AddAttachBaseAdapter.BvDocInfo、AddAttachBaseAdapter.CoTemplateNode 等
         */
        public Object data;
    }
}
