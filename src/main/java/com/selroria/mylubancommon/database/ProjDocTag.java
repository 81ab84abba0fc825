package com.selroria.mylubancommon.database;

import de.greenrobot.dao.DaoException;

/**
 * 工程文档与标签的关联
 */
public class ProjDocTag {

    private Long id;
    private String docId;
    private String tagId;

    /** Resolves the tag; set when the entity is loaded or inserted. */
    private transient MyLubanDaoSession daoSession;
    private ProjTag tag;
    private String tag__resolvedKey;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    void __setDaoSession(MyLubanDaoSession daoSession) {
        this.daoSession = daoSession;
    }

    /**
     * The tag row of tagId, loaded on first call and again after tagId changes; null when
     * no such tag is stored.
     */
    public ProjTag getTag() {
        String key = tagId;
        if (tag__resolvedKey == null || !tag__resolvedKey.equals(key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            tag = daoSession.getProjTagDao().load(key);
            tag__resolvedKey = key;
        }
        return tag;
    }
}
