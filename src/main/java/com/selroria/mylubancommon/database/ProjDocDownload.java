/*
 * Holds one project document download record from PROJ_DOC_DOWNLOAD, keyed by docId, together with
 * two lazily loaded relations. getProjDoc loads the row keyed by fileUuid through the DAO returned
 * by getFileInfoDao. getItems queries ProjDocTagDao for rows whose DocId equals docId. Both need
 * the daoSession that ProjDocDownloadDao sets when it attaches the entity, and checkAttached
 * throws DaoException when it is missing. The remaining fields are plain values copied to and from
 * the table's nineteen columns in constructor order.
 */
package com.selroria.mylubancommon.database;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * 工程文档下载记录
 */
public class ProjDocDownload {

    /**
     * Primary key of the table. It must be set before insert, because the column is NOT NULL and
     * the DAO takes the key from this field rather than from a row id.
     */
    private String docId;
    private String fileName;
    private String fileExt;
    private Integer docType;
    private Integer projId;
    private String fileUuid;
    private Integer fileStatus;
    private Long fileSize;
    private String completedTime;
    private Long downloadProgress;
    private String updatePerson;
    private Integer relateInfo;
    private String weaveTime;
    private String updateTime;
    private Integer fileType;
    private Integer enterpriseId;
    private String thumbnailUuid;
    private Long lastOpenTime;
    private String deptId;

    /** Resolves the relations; set when the entity is loaded or inserted. */
    private transient MyLubanDaoSession daoSession;
    private DocThumbnail projDoc;
    /**
     * The fileUuid that projDoc was loaded for. It is compared with the current fileUuid to tell
     * whether the cached projDoc still applies.
     */
    private String projDoc__resolvedKey;
    /**
     * Cache for getItems; null until the first query.
     */
    private List<ProjDocTag> items;

    public ProjDocDownload() {
    }

    /**
     * Arguments follow the table's column order, with docId first and deptId last; each one is
     * stored as given.
     */
    public ProjDocDownload(String docId, String fileName, String fileExt, Integer docType, Integer projId,
                           String fileUuid, Integer fileStatus, Long fileSize, String completedTime, Long downloadProgress,
                           String updatePerson, Integer relateInfo, String weaveTime, String updateTime, Integer fileType,
                           Integer enterpriseId, String thumbnailUuid, Long lastOpenTime, String deptId) {
        this.docId = docId;
        this.fileName = fileName;
        this.fileExt = fileExt;
        this.docType = docType;
        this.projId = projId;
        this.fileUuid = fileUuid;
        this.fileStatus = fileStatus;
        this.fileSize = fileSize;
        this.completedTime = completedTime;
        this.downloadProgress = downloadProgress;
        this.updatePerson = updatePerson;
        this.relateInfo = relateInfo;
        this.weaveTime = weaveTime;
        this.updateTime = updateTime;
        this.fileType = fileType;
        this.enterpriseId = enterpriseId;
        this.thumbnailUuid = thumbnailUuid;
        this.lastOpenTime = lastOpenTime;
        this.deptId = deptId;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public Integer getDocType() {
        return docType;
    }

    public void setDocType(Integer docType) {
        this.docType = docType;
    }

    public Integer getProjId() {
        return projId;
    }

    public void setProjId(Integer projId) {
        this.projId = projId;
    }

    public String getFileUuid() {
        return fileUuid;
    }

    public void setFileUuid(String fileUuid) {
        this.fileUuid = fileUuid;
    }

    public Integer getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(Integer fileStatus) {
        this.fileStatus = fileStatus;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(String completedTime) {
        this.completedTime = completedTime;
    }

    public Long getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(Long downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public String getUpdatePerson() {
        return updatePerson;
    }

    public void setUpdatePerson(String updatePerson) {
        this.updatePerson = updatePerson;
    }

    public Integer getRelateInfo() {
        return relateInfo;
    }

    public void setRelateInfo(Integer relateInfo) {
        this.relateInfo = relateInfo;
    }

    public String getWeaveTime() {
        return weaveTime;
    }

    public void setWeaveTime(String weaveTime) {
        this.weaveTime = weaveTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public Integer getFileType() {
        return fileType;
    }

    public void setFileType(Integer fileType) {
        this.fileType = fileType;
    }

    public Integer getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(Integer enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public String getThumbnailUuid() {
        return thumbnailUuid;
    }

    public void setThumbnailUuid(String thumbnailUuid) {
        this.thumbnailUuid = thumbnailUuid;
    }

    public Long getLastOpenTime() {
        return lastOpenTime;
    }

    public void setLastOpenTime(Long lastOpenTime) {
        this.lastOpenTime = lastOpenTime;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    void __setDaoSession(MyLubanDaoSession daoSession) {
        this.daoSession = daoSession;
    }

    /**
     * The FILE_INFO row of fileUuid, loaded on first call and again after
     * fileUuid changes; null when none is stored.
     */
    public DocThumbnail getProjDoc() {
        // Reads fileUuid once, so the comparison, the load and the cached key all use the same
        // value.
        String key = fileUuid;
        // Reloads when nothing has been resolved yet or when fileUuid has changed. For example,
        // with fileUuid "a" the first call loads and caches under "a", and a second call returns
        // the cached object. After setFileUuid("b"), the next call loads again. With a null
        // fileUuid the resolved key stays null, so every call goes back to the DAO.
        if (projDoc__resolvedKey == null || !projDoc__resolvedKey.equals(key)) {
            checkAttached();
            // A load that finds no row leaves projDoc null, and that null is cached under the key
            // as well.
            projDoc = daoSession.getFileInfoDao().load(key);
            projDoc__resolvedKey = key;
        }
        return projDoc;
    }

    /**
     * The tag links of this document, loaded once.
     */
    public List<ProjDocTag> getItems() {
        // Loaded once; later changes to docId or to the tag table do not show until a new entity
        // is loaded.
        if (items == null) {
            checkAttached();
            items = daoSession.getProjDocTagDao().queryBuilder()
                    .where(ProjDocTagDao.Properties.DocId.eq(docId)).list();
        }
        return items;
    }

    /**
     * Shared guard for both relation getters. An entity built with new and never inserted or
     * loaded through the DAO has no session.
     */
    private void checkAttached() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }
}
