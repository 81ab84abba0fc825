package com.selroria.mylubancommon.database;

public class KeywordSearch {

    private Long id;

    private String keyword;

    private String remark;

    public KeywordSearch() {
    }

    /**
     * Values are stored as given; id may be null, and keyword is neither trimmed nor checked for
     * being empty.
     */
    public KeywordSearch(Long id, String keyword, String remark) {
        this.id = id;
        this.keyword = keyword;
        this.remark = remark;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
