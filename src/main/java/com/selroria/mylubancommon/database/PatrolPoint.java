package com.selroria.mylubancommon.database;

/**
 * A plain holder whose boxed fields let every column be null; nothing here validates or converts a
 * value.
 */
public class PatrolPoint {

    private Long id;
    private Integer sortOrder;
    private Integer pointType;
    private Integer pointState;
    private String pointName;
    private Integer level;
    private String code;
    private String remark;

    public PatrolPoint() {
    }

    /**
     * Arguments follow field declaration order. pointType, pointState and level are stored as raw
     * Integer codes that carry no meaning in this class.
     */
    public PatrolPoint(Long id, Integer sortOrder, Integer pointType, Integer pointState, String pointName, Integer level, String code, String remark) {
        this.id = id;
        this.sortOrder = sortOrder;
        this.pointType = pointType;
        this.pointState = pointState;
        this.pointName = pointName;
        this.level = level;
        this.code = code;
        this.remark = remark;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Integer getPointType() {
        return pointType;
    }

    public void setPointType(Integer pointType) {
        this.pointType = pointType;
    }

    public Integer getPointState() {
        return pointState;
    }

    public void setPointState(Integer pointState) {
        this.pointState = pointState;
    }

    public String getPointName() {
        return pointName;
    }

    public void setPointName(String pointName) {
        this.pointName = pointName;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

}
