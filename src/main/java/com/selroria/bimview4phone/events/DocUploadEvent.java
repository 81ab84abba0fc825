/*
 * Describes document uploads as plain data holders. UploadDocInfo gathers the target and metadata
 * with one FileInfo per file, UploadDocArg pairs that info with a DocUploadEntity.DocUploadItem,
 * and UploadDocResult, a RestInvoker.RestStatus, returns the item. MupLoadDocInfo instead lists
 * local UploadFile entries with a picture quality setting. DocRela links a document to a model
 * component through its floor, handle and class fields.
 */
package com.selroria.bimview4phone.events;

import com.selroria.bimview4phone.network.projdoc.upload.DocUploadEntity;
import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocUploadEvent {
    
    public static class MupLoadDocInfo {
        public UploadDocInfo docUploadInfo;
        public List<UploadFile> docLocationURL;
        /**
         * picQuality starts at 2 when not set.
         */
        public int picQuality = 2;

    }
    
    public static class UploadDocArg {
    
        public UploadDocInfo uploadDocInfo;
        public DocUploadEntity.DocUploadItem uploadItem;
    
    }
    
    public static class UploadDocResult extends RestInvoker.RestStatus {
    
        public DocUploadEntity.DocUploadItem uploadItem;
    
    }
    
    /**
     * The three-argument constructor leaves coverPath null, so code that reads coverPath must
     * handle entries built that way.
     */
    public static class UploadFile implements Serializable {
        public String fileName;
        public String localPath;
        public String coverPath;
        public DocUploadEntity.DOC_TYPE fileType;
    
        public UploadFile(String fileName, String localPath, DocUploadEntity.DOC_TYPE fileType) {
            this.fileName = fileName;
            this.localPath = localPath;
            this.fileType = fileType;
        }
    
        public UploadFile(String fileName, String localPath, String coverPath, DocUploadEntity.DOC_TYPE fileType) {
            this.fileName = fileName;
            this.localPath = localPath;
            this.coverPath = coverPath;
            this.fileType = fileType;
        }
    }
    
    public static class UploadDocInfo {
        public /*Nullable*/ Integer ppid;
        /**
         * weavetime is a java.util.Date, unlike the millisecond longs used in the other event
         * classes.
         */
        public Date weavetime;
        public /*Nullable*/ String pathId;

        /**
         * [2, "图纸目录"], [3, "质安部资料"], [4, "商务部资料"]
         * 0:"协同文件" 1:"项目人员"
         */
        public /*Nullable*/ Integer relType;
        /**
         * tagList starts as an empty list, while relList and files start null.
         */
        public List<String> tagList = new ArrayList<>();
        public /*Nullable*/ List<DocRela> relList;
        public /*Nullable*/ String deptId;
    
        public List<FileInfo> files;
    }
    
    public static class DocRela {
        public String DOC_REGEX ;
    
        public String treenode;
    
        /**
         * 归属组件名称
         */
        public String subclass;
    
        /**
         * 组件所属楼层
         */
        public String floor;
    
        /**
         * 组件模型句柄
         */
        public String handle;
    
        public String attrname;
    
        /**
         * 管理属性json
         */
        public String prof;
    
        /**
         * 组件类型
         */
        public String compclass;
    }
    
    /**
     * Identifies an uploaded file by uuid, md5, extension and size, with matching optional
     * thumbnail fields. Only fileName is marked Nullable.
     */
    public static class FileInfo {
        public String uuid;
        public String md5;
        public String extension;
        public Long size;
        public /*Nullable*/ String fileName;

        public String thumbnailUuid;
        public String thumbnailMd5;
        public Long thumbnailSize;
    }

}
