package com.selroria.mylubancommon.database;

import de.greenrobot.dao.DaoException;

/**
 * 工程文档与标签的关联：name 为文档 id，categoryId 为标签 id
 */
public class ProjDocTag2 {

    private Long id;
    private String name;
    private String categoryId;

    /** Resolves the tag; set when the entity is loaded or inserted. */
    private transient MyLubanDaoSession daoSession;
    private DocTagEntity category;
    private String category__resolvedKey;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    void __setDaoSession(MyLubanDaoSession daoSession) {
        this.daoSession = daoSession;
    }

    /**
     * The tag row of categoryId, loaded on first call and again after categoryId changes; null when
     * no such tag is stored.
     */
    public DocTagEntity getCategory() {
        String key = categoryId;
        if (category__resolvedKey == null || !category__resolvedKey.equals(key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            category = daoSession.getProjTagDao().load(key);
            category__resolvedKey = key;
        }
        return category;
    }
}
