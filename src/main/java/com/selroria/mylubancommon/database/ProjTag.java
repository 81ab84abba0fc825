/*
 * Mutable tag with a string id and a name, both null until set; upgrade step 3 creates its table.
 */
package com.selroria.mylubancommon.database;

/**
 * 工程文档标签
 */
public class ProjTag {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
