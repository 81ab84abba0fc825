/*
 * Holds one check item of an offline patrol point, which PatrolOfflinePointTaskDao stores in
 * PATROL_OFFLINE_POINT_TASK.
 */
package com.selroria.mylubancommon.database;

/**
 * 离线巡检点的检查项：photoPaths 为逗号分隔的照片路径
 */
public class PatrolOfflinePointItem {

    /**
     * Left null for a new item; PatrolOfflinePointTaskDao sets it to the insert's row id.
     */
    private Long id;
    /**
     * Matches the code of a PatrolOfflinePoint. PatrolOfflinePoint.getItems selects items by this
     * value, so an item whose pointCode differs is not listed under that point.
     */
    private String pointCode;
    private String markId;
    private String markName;
    private Integer result;
    private String remark;
    private String photoPaths;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPointCode() {
        return pointCode;
    }

    public void setPointCode(String pointCode) {
        this.pointCode = pointCode;
    }

    public String getMarkId() {
        return markId;
    }

    public void setMarkId(String markId) {
        this.markId = markId;
    }

    public String getMarkName() {
        return markName;
    }

    public void setMarkName(String markName) {
        this.markName = markName;
    }

    public Integer getResult() {
        return result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getPhotoPaths() {
        return photoPaths;
    }

    public void setPhotoPaths(String photoPaths) {
        this.photoPaths = photoPaths;
    }
}
