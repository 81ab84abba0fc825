/*
 * Holds one module row that ModuleDao loads from or writes to the MODULE table. Every field is a
 * wrapper type, so each one can hold null.
 */
package com.selroria.mylubancommon.database;

/**
 * 模块配置（各列的含义见 ModuleDao）
 */
public class Module {

    /**
     * Left null for a new module; ModuleDao fills it from the insert's row id.
     */
    private Long id;
    private Integer enterpriseId;
    private String moduleId;
    private Integer type;
    private String moduleName;
    private String iconUrl;
    /**
     * The Boolean fields from syncFlag to enabled are kept in INTEGER columns of the table.
     */
    private Boolean syncFlag;
    private Boolean shown;
    private Boolean visible;
    private Boolean pinned;
    /**
     * Stored in the SORT_ORDER column, not in a column named after the field.
     */
    private Integer order;
    private Boolean enabled;

    public Module() {
    }

    /**
     * Parameters run in the same order as the table's columns, with id first and enabled last, so
     * positional callers must follow that order. Each value is stored as given, nulls included.
     */
    public Module(Long id, Integer enterpriseId, String moduleId, Integer type, String moduleName, String iconUrl,
                  Boolean syncFlag, Boolean shown, Boolean visible, Boolean pinned, Integer order,
                  Boolean enabled) {
        this.id = id;
        this.enterpriseId = enterpriseId;
        this.moduleId = moduleId;
        this.type = type;
        this.moduleName = moduleName;
        this.iconUrl = iconUrl;
        this.syncFlag = syncFlag;
        this.shown = shown;
        this.visible = visible;
        this.pinned = pinned;
        this.order = order;
        this.enabled = enabled;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(Integer enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Boolean getSyncFlag() {
        return syncFlag;
    }

    public void setSyncFlag(Boolean syncFlag) {
        this.syncFlag = syncFlag;
    }

    public Boolean getShown() {
        return shown;
    }

    public void setShown(Boolean shown) {
        this.shown = shown;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getPinned() {
        return pinned;
    }

    public void setPinned(Boolean pinned) {
        this.pinned = pinned;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
