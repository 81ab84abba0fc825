/*
 * Holds one offline patrol point row from PATROL_OFFLINE_POINT and gives lazy access to its check
 * items. The items are not columns: getItems queries the PATROL_OFFLINE_POINT_TASK table for rows
 * whose POINT_CODE equals this point's code. That query needs the daoSession that
 * PatrolOfflinePointDao attaches when it loads or inserts the entity. A point built with a
 * constructor must therefore go through the DAO before getItems is called.
 */
package com.selroria.mylubancommon.database;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * 离线巡检点
 */
public class PatrolOfflinePoint {

    private Long id;
    private String code;
    private Integer enterpriseId;
    private String proxyId;
    /**
     * Kept in an INTEGER column as a Long.
     */
    private Long localCreateTime;
    private Integer status;
    private String address;
    private Double longitude;
    private Double latitude;

    /** Resolves the items; set when the entity is loaded or inserted. */
    private transient MyLubanDaoSession daoSession;
    /**
     * Cache for getItems; null means the query has not run yet.
     */
    private List<PatrolOfflinePointItem> items;

    public PatrolOfflinePoint() {
    }

    /**
     * A point known by its code only, as the update and delete helpers look it up.
     */
    public PatrolOfflinePoint(String code) {
        this.code = code;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(Integer enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public String getProxyId() {
        return proxyId;
    }

    public void setProxyId(String proxyId) {
        this.proxyId = proxyId;
    }

    public Long getLocalCreateTime() {
        return localCreateTime;
    }

    public void setLocalCreateTime(Long localCreateTime) {
        this.localCreateTime = localCreateTime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    void __setDaoSession(MyLubanDaoSession daoSession) {
        this.daoSession = daoSession;
    }

    /**
     * The items saved under this point's code, loaded once.
     */
    public List<PatrolOfflinePointItem> getItems() {
        // Once the list is filled it is returned as is, even if code changes or items are added to
        // the table later.
        if (items == null) {
            if (daoSession == null) {
                // A point made with new and never passed through the DAO has no session, so the
                // query cannot run.
                throw new DaoException("Entity is detached from DAO context");
            }
            items = daoSession.getPatrolOfflinePointTaskDao().queryBuilder()
                    .where(PatrolOfflinePointTaskDao.Properties.PointCode.eq(code)).list();
        }
        return items;
    }
}
