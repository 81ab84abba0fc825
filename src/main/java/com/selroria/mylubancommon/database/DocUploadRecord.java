/*
 * Mutable record of one document upload: identity, path and MD5 of the raw file and of its
 * thumbnail, status and type codes, the owning enterprise, attached document data, and two times
 * kept as text. MyLubanDaoSession registers it with DocUploadRecordDao, and upgrade step 4 creates
 * its table.
 */
package com.selroria.mylubancommon.database;

/**
 * 文档上传结果记录
 */
public class DocUploadRecord {

    /**
     * Boxed so it can be null; the no-arg constructor leaves it null.
     */
    private Long id;

    // 原始文件名称
    private String rawFileName;

    // 原始文件的路径
    private String rawFilePath;

    // 原始文件的 MD5 值
    private String rawFileMD5;

    // 原始文件的 UUID
    private String rawFileUUID;

    // 原始文件的类型
    private Integer rawFileType;

    // 原始文件的缩略图
    private String thumbFilePath;

    // 缩略图文件的 UUID
    private String thumbFileUUID;

    // 缩略图文件的 MD5 值
    private String thumbFileMD5;

    // 文档上传的状态
    private Integer uploadStatus;

    // 企业ID
    private Integer enterpriseId;

    // 对应的文档数据
    private String docData;

    // 数据类型
    private Integer docDataType;

    // 文档数据的Id
    private String docDataId;

    // 文档上传的时间
    private String updateTime;

    // 文档上传完成的时间
    private String completeTime;

    /**
     * Leaves every field null.
     */
    public DocUploadRecord() {
    }

    /**
     * Sets only the id; all other fields stay null.
     */
    public DocUploadRecord(Long id) {
        this.id = id;
    }

    /**
     * Arguments are assigned in declaration order. Many neighbouring parameters share a type,
     * String or Integer, so swapping two of them still compiles and silently stores values in the
     * wrong fields.
     */
    public DocUploadRecord(Long id, String rawFileName, String rawFilePath, String rawFileMD5,
                           String rawFileUUID, Integer rawFileType,
                           String thumbFilePath, String thumbFileUUID, String thumbFileMD5,
                           Integer uploadStatus, Integer enterpriseId, String docData,
                           Integer docDataType, String docDataId, String updateTime, String completeTime) {
        this.id = id;
        this.rawFileName = rawFileName;
        this.rawFilePath = rawFilePath;
        this.rawFileMD5 = rawFileMD5;
        this.rawFileUUID = rawFileUUID;
        this.rawFileType = rawFileType;
        this.thumbFilePath = thumbFilePath;
        this.thumbFileUUID = thumbFileUUID;
        this.thumbFileMD5 = thumbFileMD5;
        this.uploadStatus = uploadStatus;
        this.enterpriseId = enterpriseId;
        this.docData = docData;
        this.docDataType = docDataType;
        this.docDataId = docDataId;
        this.updateTime = updateTime;
        this.completeTime = completeTime;
    }



    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRawFileName() {
        return rawFileName;
    }

    public void setRawFileName(String rawFileName) {
        this.rawFileName = rawFileName;
    }

    public String getRawFilePath() {
        return rawFilePath;
    }

    public void setRawFilePath(String rawFilePath) {
        this.rawFilePath = rawFilePath;
    }

    public String getRawFileMD5() {
        return rawFileMD5;
    }

    public void setRawFileMD5(String rawFileMD5) {
        this.rawFileMD5 = rawFileMD5;
    }

    public String getRawFileUUID() {
        return rawFileUUID;
    }

    public void setRawFileUUID(String rawFileUUID) {
        this.rawFileUUID = rawFileUUID;
    }

    /**
     * The type is an Integer code with no meaning given in this class; it may be null.
     */
    public Integer getRawFileType() {
        return rawFileType;
    }

    public void setRawFileType(Integer rawFileType) {
        this.rawFileType = rawFileType;
    }

    public String getThumbFilePath() {
        return thumbFilePath;
    }

    public void setThumbFilePath(String thumbFilePath) {
        this.thumbFilePath = thumbFilePath;
    }

    public String getThumbFileUUID() {
        return thumbFileUUID;
    }

    public void setThumbFileUUID(String thumbFileUUID) {
        this.thumbFileUUID = thumbFileUUID;
    }

    public String getThumbFileMD5() {
        return thumbFileMD5;
    }

    public void setThumbFileMD5(String thumbFileMD5) {
        this.thumbFileMD5 = thumbFileMD5;
    }

    /**
     * The status is an Integer code and may be null; unboxing it to int without a null check
     * throws NullPointerException.
     */
    public Integer getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(Integer uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    /**
     * Boxed, so null is possible when no enterprise was set.
     */
    public Integer getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(Integer enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public String getDocData() {
        return docData;
    }

    public void setDocData(String docData) {
        this.docData = docData;
    }

    /**
     * Like rawFileType, this is an Integer code that may be null and has no meaning defined in
     * this class.
     */
    public Integer getDocDataType() {
        return docDataType;
    }

    public void setDocDataType(Integer docDataType) {
        this.docDataType = docDataType;
    }

    public String getDocDataId() {
        return docDataId;
    }

    public void setDocDataId(String docDataId) {
        this.docDataId = docDataId;
    }

    /**
     * Stored as plain text; nothing in this class parses or checks its format.
     */
    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Stays null until set, e.g. while an upload is still in progress; it is plain text like
     * updateTime.
     */
    public String getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(String completeTime) {
        this.completeTime = completeTime;
    }
}
