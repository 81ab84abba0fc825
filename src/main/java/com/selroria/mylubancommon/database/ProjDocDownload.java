package com.selroria.mylubancommon.database;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * 工程文档下载记录（各列的含义见 ProjDocDownloadDao）
 */
public class ProjDocDownload {

    private String docId;
    private String docName;
    private String docPath;
    private Integer fileSize;
    private Integer progress;
    private String projDocId;
    private Integer status;
    private Long startTime;
    private String errorMessage;
    private Long finishTime;
    private String url;
    private Integer retryCount;
    private String localPath;
    private String checksum;
    private Integer priority;
    private Integer speed;
    private String category;
    private Long createdAt;
    private String note;

    /** Resolves the relations; set when the entity is loaded or inserted. */
    private transient MyLubanDaoSession daoSession;
    private DocThumbnail projDoc;
    private String projDoc__resolvedKey;
    private List<ProjDocTag> items;

    public ProjDocDownload() {
    }

    public ProjDocDownload(String docId, String docName, String docPath, Integer fileSize, Integer progress,
                           String projDocId, Integer status, Long startTime, String errorMessage, Long finishTime,
                           String url, Integer retryCount, String localPath, String checksum, Integer priority,
                           Integer speed, String category, Long createdAt, String note) {
        this.docId = docId;
        this.docName = docName;
        this.docPath = docPath;
        this.fileSize = fileSize;
        this.progress = progress;
        this.projDocId = projDocId;
        this.status = status;
        this.startTime = startTime;
        this.errorMessage = errorMessage;
        this.finishTime = finishTime;
        this.url = url;
        this.retryCount = retryCount;
        this.localPath = localPath;
        this.checksum = checksum;
        this.priority = priority;
        this.speed = speed;
        this.category = category;
        this.createdAt = createdAt;
        this.note = note;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getDocPath() {
        return docPath;
    }

    public void setDocPath(String docPath) {
        this.docPath = docPath;
    }

    public Integer getFileSize() {
        return fileSize;
    }

    public void setFileSize(Integer fileSize) {
        this.fileSize = fileSize;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public String getProjDocId() {
        return projDocId;
    }

    public void setProjDocId(String projDocId) {
        this.projDocId = projDocId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Long finishTime) {
        this.finishTime = finishTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Integer getSpeed() {
        return speed;
    }

    public void setSpeed(Integer speed) {
        this.speed = speed;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    void __setDaoSession(MyLubanDaoSession daoSession) {
        this.daoSession = daoSession;
    }

    /**
     * The FILE_INFO row of projDocId (the file UUID), loaded on first call and again after
     * projDocId changes; null when none is stored.
     */
    public DocThumbnail getProjDoc() {
        String key = projDocId;
        if (projDoc__resolvedKey == null || !projDoc__resolvedKey.equals(key)) {
            checkAttached();
            projDoc = daoSession.getFileInfoDao().load(key);
            projDoc__resolvedKey = key;
        }
        return projDoc;
    }

    /**
     * The tag links of this document, loaded once.
     */
    public List<ProjDocTag> getItems() {
        if (items == null) {
            checkAttached();
            items = daoSession.getProjDocTagDao().queryBuilder()
                    .where(ProjDocTagDao.Properties.DocId.eq(docId)).list();
        }
        return items;
    }

    private void checkAttached() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }
}
