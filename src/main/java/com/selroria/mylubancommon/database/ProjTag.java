package com.selroria.mylubancommon.database;

public class ProjTag {

    private Long id;
    private String tagName;
    /**
     * Kept as a string in whatever format the caller gives; nothing here checks it.
     */
    private String color;
    private String code;

    public ProjTag() {
    }

    /**
     * Stores the arguments as given, and any of them may be null.
     */
    public ProjTag(Long id, String tagName, String color, String code) {
        this.id = id;
        this.tagName = tagName;
        this.color = color;
        this.code = code;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
