package com.selroria.mylubancommon.database;

public class DBInfo {

    private Long id;

    private String key;

    private String value;

    public DBInfo() {
    }

    /**
     * Values are stored as given; id may be null, and key is neither trimmed nor checked for
     * being empty.
     */
    public DBInfo(Long id, String key, String value) {
        this.id = id;
        this.key = key;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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
