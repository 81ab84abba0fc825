/*
 * Types shared by the document upload flow: the file kind and status enums, the in-memory upload
 * item built on the stored record, argument and result holders for preprocessing a file, and the
 * document metadata. The status of a record is stored and queried by the ordinal of
 * DOC_UPLOAD_STATUS. formatTime supplies the timestamp strings written to records, and two
 * converters map between DocData and DocUploadEvent.UploadDocInfo.
 */
package com.selroria.bimview4phone.network.projdoc.upload;

import com.selroria.bimview4phone.events.DocUploadEvent;
import com.selroria.mylubancommon.database.DocUploadRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DocUploadEntity {
    public enum DOC_TYPE {
        UNKNOWN,
        PHOTO_RAW,
        PHOTO_THUMB,
        DOC,
        VIDEO,
        VIDEO_THUMB
    }

    /**
     * Rows keep the ordinal of these constants, so reordering them or inserting one before an
     * existing constant changes the meaning of rows already stored.
     */
    public enum DOC_UPLOAD_STATUS {
        WAITING,
        UPLOADING,
        SUCCESS,
        FAIL,
        COMPRESSING,
        COMPRESS_SUCCESS,
        COMPRESS_FAIL
    }

    public enum DOC_DATA_TYPE {
        BIND_TYPE
    }

    public static class DocUploadInfo {
        public List<DocUploadEvent.UploadFile> filePaths;
        public String docData;
    }

    /**
     * Extends the record type, so the record getters the database helper matches on work on an
     * item directly.
     */
    public static class DocUploadItem extends DocUploadRecord {
        public DocUploadItem() {}

        public boolean isCheck;
        public int progress = 0;
        public int compressProgress = 0;
        public String filePath;
        public String jobTag;
        public String onlyId;
        public String preTaskId;
        public String taskId;
        public long fileSize = 0;
        public long optTime;
        /**
         * Record fields are copied through their setters, and the extra fields are assigned
         * directly. isCheck, compressProgress and preTaskId are not copied, so in the clone they
         * are false, 0 and null.
         */
        public DocUploadItem cloneItem() {
            DocUploadItem docUploadItem = new DocUploadItem();
            docUploadItem.setRawFileName(this.getRawFileName());
            docUploadItem.setRawFilePath(this.getRawFilePath());
            docUploadItem.setRawFileMD5(this.getRawFileMD5());
            docUploadItem.setRawFileUUID(this.getRawFileUUID());
            docUploadItem.setRawFileType(this.getRawFileType());
            docUploadItem.setThumbFilePath(this.getThumbFilePath());
            docUploadItem.setThumbFileMD5(this.getThumbFileMD5());
            docUploadItem.setThumbFileUUID(this.getThumbFileUUID());
            docUploadItem.setEnterpriseId(this.getEnterpriseId());
            docUploadItem.setUploadStatus(this.getUploadStatus());
            docUploadItem.setDocDataType(this.getDocDataType());
            docUploadItem.setDocData(this.getDocData());
            docUploadItem.setDocDataId(this.getDocDataId());
            docUploadItem.setUpdateTime(this.getUpdateTime());
            docUploadItem.setCompleteTime(this.getCompleteTime());

            docUploadItem.filePath = this.filePath;
            docUploadItem.onlyId = this.onlyId;
            docUploadItem.taskId = this.taskId;
            docUploadItem.progress = this.progress;
            docUploadItem.fileSize = this.fileSize;
            docUploadItem.jobTag = this.jobTag;
            docUploadItem.optTime = this.optTime;
            return docUploadItem;
        }
    }
    public static class FilePreHandleInfo {
        public String filePath;
        public DOC_TYPE fileType;
    }
    /**
     * Adds the output paths for a picture or document: the large file and its thumbnail.
     */
    public static class FilePreHandleArg extends FilePreHandleInfo{
        public String bigFilePath;
        public String thumbFilePath;
    }
    /**
     * Video variant of the input, with paths for the cover and the thumbnail video and cover.
     */
    public static class VideoPreHandleArg extends FilePreHandleInfo{
        public String coverPath;
        public String thumbVideoPath;
        public String tempThumbCoverPath;
        public String thumbCoverPath;
    }
    /**
     * A result carries the input paths together with the MD5s computed for the large file and the
     * thumbnail.
     */
    public static class FilePreHandleResult extends FilePreHandleArg{
        public String bigFileMD5;
        public String thumbFileMD5;
    }

    /**
     * quality has no field in UploadDocInfo, so it is lost going to UploadDocInfo and supplied
     * separately coming back.
     */
    public static class DocData {
        public Date weavetime;
        public Integer relType;
        public List<DocUploadEvent.DocRela> relList;
        public List<String> tagList;
        public String deptId;
        public Integer ppid;
        public Integer quality;
        public String pathId;

    }
    public static String formatTime() {
        // The output is a 19-character string at second resolution in the device's default time
        // zone. A new formatter is built on each call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return formatter.format(new Date());
    }
    public static DocUploadEvent.UploadDocInfo makeUploadDocInfoByDocData(DocData docData) {
        // A null input gives null. The lists are shared by reference, not copied, and quality is
        // dropped.
        if(docData == null)
            return null;
        DocUploadEvent.UploadDocInfo tDoc = new DocUploadEvent.UploadDocInfo();
        tDoc.deptId = docData.deptId;
        tDoc.ppid = docData.ppid;
        tDoc.relList = docData.relList;
        tDoc.relType = docData.relType;
        tDoc.tagList = docData.tagList;
        tDoc.weavetime = docData.weavetime;
        tDoc.pathId = docData.pathId;
        return tDoc;
    }
    public static DocData makeDocDataByUploadDocInfo(DocUploadEvent.UploadDocInfo uploadDocInfo, int quality) {
        // A null input gives null regardless of quality. The lists are shared with the source
        // object, so changing one changes the other.
        if(uploadDocInfo == null)
            return null;
        DocData docData = new DocData();
        docData.ppid = uploadDocInfo.ppid;
        docData.deptId = uploadDocInfo.deptId;
        docData.quality = quality;
        docData.relType = uploadDocInfo.relType;
        docData.relList = uploadDocInfo.relList;
        docData.tagList = uploadDocInfo.tagList;
        docData.weavetime = uploadDocInfo.weavetime;
        docData.pathId = uploadDocInfo.pathId;
        return docData;
    }
}
