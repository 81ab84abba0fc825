/*
 * Mutable holder for one thumbnail record: its uuid, md5, file path, length and raw bytes.
 * MyLubanDaoSession registers this class with FileInfoDao.
 */
package com.selroria.mylubancommon.database;

/**
 * 文件信息表
 */
public class DocThumbnail {

    private String uuid;

    private String md5;

    private String path;

    /**
     * Boxed Long, so it can be null; unboxing a null to long throws NullPointerException.
     */
    private Long length;

    /**
     * The constructor and setData store the caller's array, and getData returns that same array,
     * so changes made through either reference show in this object.
     */
    private byte[] data;

    public DocThumbnail() {
    }

    public DocThumbnail(String uuid, String md5, String path, Long length, byte[] data) {
        this.uuid = uuid;
        this.md5 = md5;
        this.path = path;
        this.length = length;
        this.data = data;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
    public Long getLength() {
        return length;
    }

    public void setLength(Long length) {
        this.length = length;
    }
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

}
