/*
 * Carries one CONSUMPTION_HISTORY row, with its fields in the same order as
 * ConsumptionHistoryDao's columns. When reading a row, that DAO fills a new instance through the
 * no-argument constructor and setters. When binding one for a write, it reads the getters.
 */
package com.selroria.mylubancommon.database;

/**
 * A plain holder whose boxed fields let every column be null; nothing here validates or converts a
 * value.
 */
public class ConsumptionHistory {

    /**
     * Null until the row is inserted; ConsumptionHistoryDao then writes the new rowid back through
     * setId.
     */
    private Long id;
    /**
     * Read back with DbColumns.integer, so a NULL column arrives here as null, never 0.
     */
    private Integer enterpriseId;
    private Integer projectId;
    private Integer consumptionType;
    private String groupName;
    /**
     * groupOrder is stored as given; nothing in this class sorts by it or checks its range.
     */
    private Integer groupOrder;
    private String consumptionName;
    private String consumptionUnit;

    /**
     * Used by ConsumptionHistoryDao.readEntity, which then sets every field from the cursor.
     */
    public ConsumptionHistory() {
    }

    /**
     * Arguments follow field declaration order. consumptionType is stored as a raw Integer code
     * that carries no meaning in this class.
     */
    public ConsumptionHistory(Long id, Integer enterpriseId, Integer projectId, Integer consumptionType, String groupName, Integer groupOrder, String consumptionName, String consumptionUnit) {
        this.id = id;
        this.enterpriseId = enterpriseId;
        this.projectId = projectId;
        this.consumptionType = consumptionType;
        this.groupName = groupName;
        this.groupOrder = groupOrder;
        this.consumptionName = consumptionName;
        this.consumptionUnit = consumptionUnit;
    }

    public Long getId() {
        return id;
    }

    /**
     * ConsumptionHistoryDao calls this after an insert with the rowid SQLite reports.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Integer getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(Integer enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public Integer getConsumptionType() {
        return consumptionType;
    }

    public void setConsumptionType(Integer consumptionType) {
        this.consumptionType = consumptionType;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Integer getGroupOrder() {
        return groupOrder;
    }

    public void setGroupOrder(Integer groupOrder) {
        this.groupOrder = groupOrder;
    }

    public String getConsumptionName() {
        return consumptionName;
    }

    public void setConsumptionName(String consumptionName) {
        this.consumptionName = consumptionName;
    }

    public String getConsumptionUnit() {
        return consumptionUnit;
    }

    public void setConsumptionUnit(String consumptionUnit) {
        this.consumptionUnit = consumptionUnit;
    }

}
