package com.selroria.mylubancommon.database;

/**
 * 模块配置（各列的含义见 ModuleDao）
 */
public class Module {

    private Long serverId;
    private Integer enterpriseId;
    private String name;
    private Integer status;
    private String path;
    private String remark;
    private Boolean syncFlag;
    private Boolean deleted;
    private Boolean hidden;
    private Boolean pinned;
    private Integer version;
    private Boolean enabled;

    public Module() {
    }

    public Module(Long serverId, Integer enterpriseId, String name, Integer status, String path, String remark,
                         Boolean syncFlag, Boolean deleted, Boolean hidden, Boolean pinned, Integer version,
                         Boolean enabled) {
        this.serverId = serverId;
        this.enterpriseId = enterpriseId;
        this.name = name;
        this.status = status;
        this.path = path;
        this.remark = remark;
        this.syncFlag = syncFlag;
        this.deleted = deleted;
        this.hidden = hidden;
        this.pinned = pinned;
        this.version = version;
        this.enabled = enabled;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public Integer getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(Integer enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Boolean getSyncFlag() {
        return syncFlag;
    }

    public void setSyncFlag(Boolean syncFlag) {
        this.syncFlag = syncFlag;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Boolean getPinned() {
        return pinned;
    }

    public void setPinned(Boolean pinned) {
        this.pinned = pinned;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
