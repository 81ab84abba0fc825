/*
 * Holds one key and value together with a modelFileUuid and a Long id; the setters change fields
 * one at a time.
 */
package com.selroria.mylubancommon.database;

public class ModelCfg {

    /**
     * Boxed, so it stays null unless the four-argument constructor or setId gives it a value.
     */
    private Long id;
    private String modelFileUuid;
    private String key;
    private String value;

    public ModelCfg() {
    }

    /**
     * Stores all four values as given, with no trimming and no null or empty checks.
     */
    public ModelCfg(Long id, String modelFileUuid, String key, String value) {
        this.id = id;
        this.modelFileUuid = modelFileUuid;
        this.key = key;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getModelFileUuid() {
        return modelFileUuid;
    }

    public void setModelFileUuid(String modelFileUuid) {
        this.modelFileUuid = modelFileUuid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
