/*
 * Holds one project document's metadata as public fields with matching getters and setters, filled
 * either field by field or through the long constructor. Boxed fields such as DocType, ProjID and
 * FileStatus may stay null. RelateInfo, fileSize and lastOpenTime are primitives that default to
 * 0. thumbnailUuid, compileTime, tags, lastOpenTime and deptId have no accessors and are reached
 * directly.
 */
package com.selroria.mylubancommon.network.projdoc.download;

import com.selroria.mylubancommon.events.GetProjDocEvent;

import java.util.List;

public class DocPoBase {
    public String DocID;
    /**
     * 文件名称
     */
    public String FileName;
    /**
     * 文件扩展名
     */
    public String FileExt;
    public Long DocType;
    public String UpdateTime;
    public Long ProjID;
    public Integer enterpriseId;
    public String FileUUID;
    public Integer FileStatus;
    public Long DownloadProgress;
    public String StartTime;
    public String CompletedTime;
    /**
     * 作者
     */
    public String UpdatePerson;
    /**
     * 标签
     */
    public int RelateInfo;
    /**
     * 文件类型
     */
    public Integer fileType;

    /**
     * 文件的md5
     */
    public String fileMd5;
    /**
     * 文件大小
     */
    public long fileSize;
    /**
     * 缩略图（封面）UUID
     */
    public String thumbnailUuid;
    /**
     * 编译：如果是图纸，编译可用
     */
    public String compileTime;

    /**
     * No constructor sets the tag list, so it stays null until assigned.
     */
    public List<GetProjDocEvent.DocTag> tags;

    /**
     * 最后一次打开该文件的时间（用户本地设备，云盘无此属性）
     */
    public long lastOpenTime;


    /**
     * deptId has no constructor parameter or accessor either.
     */
    public String deptId;

    /**
     * Leaves every reference field null and every primitive at 0, so getFileSize returns 0 until a
     * size is set.
     */
    public DocPoBase() {
    }

    /**
     * Sets DocID alone; every other field keeps its default.
     */
    public DocPoBase(String iD) {
        DocID = iD;
    }


    /**
     * Copies its fifteen arguments in order, with fileUUIDTPO landing in FileUUID. fileMd5,
     * fileSize, thumbnailUuid, compileTime, tags, lastOpenTime and deptId are not parameters and
     * keep their defaults.
     */
    public DocPoBase(String iD, String fileName, String fileExt, Long docType, String updateTime, Long projID, Integer enterpriseId, String fileUUIDTPO, Integer fileStatus, Long downloadProgress, String startTime, String completedTime, String updatePerson, Integer relateInfo, Integer fileType) {
        DocID = iD;
        FileName = fileName;
        FileExt = fileExt;
        DocType = docType;
        UpdateTime = updateTime;
        ProjID = projID;
        this.enterpriseId = enterpriseId;
        FileUUID = fileUUIDTPO;
        FileStatus = fileStatus;
        DownloadProgress = downloadProgress;
        StartTime = startTime;
        CompletedTime = completedTime;
        UpdatePerson = updatePerson;
        // relateInfo is an Integer unboxed into the int field, so passing null throws
        // NullPointerException here.
        RelateInfo = relateInfo;
        this.fileType = fileType;
    }

    public String getDocID() {
        return DocID;
    }

    public void setDocID(String iD) {
        DocID = iD;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public String getFileExt() {
        return FileExt;
    }

    public void setFileExt(String fileExt) {
        FileExt = fileExt;
    }

    public Long getDocType() {
        return DocType;
    }

    public void setDocType(Long docType) {
        DocType = docType;
    }

    public String getUpdateTime() {
        return UpdateTime;
    }

    public void setUpdateTime(String updateTime) {
        UpdateTime = updateTime;
    }

    public Long getProjID() {
        return ProjID;
    }

    public void setProjID(Long projID) {
        ProjID = projID;
    }

    public Integer getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(Integer enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public String getFileUUID() {
        return FileUUID;
    }

    public void setFileUUID(String fileUUID) {
        FileUUID = fileUUID;
    }

    public Integer getFileStatus() {
        return FileStatus;
    }

    public void setFileStatus(Integer fileStatus) {
        FileStatus = fileStatus;
    }

    public Long getDownloadProgress() {
        return DownloadProgress;
    }

    public void setDownloadProgress(Long downloadProgress) {
        DownloadProgress = downloadProgress;
    }

    public String getStartTime() {
        return StartTime;
    }

    public void setStartTime(String startTime) {
        StartTime = startTime;
    }

    public String getCompletedTime() {
        return CompletedTime;
    }

    public void setCompletedTime(String completedTime) {
        CompletedTime = completedTime;
    }

    public String getUpdatePerson() {
        return UpdatePerson;
    }

    public void setUpdatePerson(String updatePerson) {
        UpdatePerson = updatePerson;
    }

    /**
     * RelateInfo is a primitive int, so unlike fileType it cannot be null and reads 0 when unset.
     */
    public int getRelateInfo() {
        return RelateInfo;
    }

    public void setRelateInfo(int relateInfo) {
        RelateInfo = relateInfo;
    }

    public Integer getFileType() {
        return fileType;
    }

    public void setFileType(Integer fileType) {
        this.fileType = fileType;
    }

    /**
     * No constructor takes fileMd5, so it is set through this setter or the field.
     */
    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
