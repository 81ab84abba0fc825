/*
 * Holds one recently opened project row: department, enterprise, name, update and last-open times,
 * model, type and sub type, picture and model file uuids, department name and product id.
 * RecentlyOpenedProjectDao reads and writes it column by column. Every field is a boxed type, so a
 * NULL column reads back as null instead of a default zero.
 */
package com.selroria.mylubancommon.database;

/**
 * 最近打开的工程
 */
public class RecentlyOpenedProject {

    /**
     * Null until the entity is inserted; RecentlyOpenedProjectDao then sets it to the SQLite row
     * id.
     */
    private Long id;
    private String deptId;
    /**
     * Integer, not int, so a missing enterprise stays null both in the entity and in the
     * ENTERPRISE_ID column.
     */
    private Integer enterpriseId;
    private String projName;
    /**
     * Both times are stored in TEXT columns, so SQLite compares and sorts them as strings, not as
     * dates.
     */
    private String updateTime;
    private Integer projModel;
    private Integer projType;
    private String subType;
    private String bigPicUuid;
    private String smallPicUuid;
    private String lastOpenTime;
    private String modelFileUuid;
    private String deptName;
    private Integer productId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public Integer getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(Integer enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public String getProjName() {
        return projName;
    }

    public void setProjName(String projName) {
        this.projName = projName;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public Integer getProjModel() {
        return projModel;
    }

    public void setProjModel(Integer projModel) {
        this.projModel = projModel;
    }

    public Integer getProjType() {
        return projType;
    }

    public void setProjType(Integer projType) {
        this.projType = projType;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getBigPicUuid() {
        return bigPicUuid;
    }

    public void setBigPicUuid(String bigPicUuid) {
        this.bigPicUuid = bigPicUuid;
    }

    public String getSmallPicUuid() {
        return smallPicUuid;
    }

    public void setSmallPicUuid(String smallPicUuid) {
        this.smallPicUuid = smallPicUuid;
    }

    public String getLastOpenTime() {
        return lastOpenTime;
    }

    public void setLastOpenTime(String lastOpenTime) {
        this.lastOpenTime = lastOpenTime;
    }

    public String getModelFileUuid() {
        return modelFileUuid;
    }

    public void setModelFileUuid(String modelFileUuid) {
        this.modelFileUuid = modelFileUuid;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }
}
