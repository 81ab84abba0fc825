/*
 * Mutable record of a search keyword with its id, search count, type code and last search time.
 * MyLubanDaoSession registers it with KeywordSearchDao, and upgrade step 2 creates its table.
 */
package com.selroria.mylubancommon.database;

public class KeywordSearch {

    private Long id;
    private String keyword;
    /**
     * Incrementing searchCount through getSearchCount() + 1 throws NullPointerException when the
     * count is null, so check for null first.
     */
    private Integer searchCount;
    private Integer searchType;
    /**
     * lastSearchTime is plain text with no parsing here. searchCount and searchType may be null,
     * and searchType is a code that carries no meaning in this class.
     */
    private String lastSearchTime;

    public KeywordSearch() {
    }

    /**
     * Stores all five arguments as given, with no defaults or validation.
     */
    public KeywordSearch(Long id, String keyword, Integer searchCount, Integer searchType, String lastSearchTime) {
        this.id = id;
        this.keyword = keyword;
        this.searchCount = searchCount;
        this.searchType = searchType;
        this.lastSearchTime = lastSearchTime;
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

    public Integer getSearchCount() {
        return searchCount;
    }

    public void setSearchCount(Integer searchCount) {
        this.searchCount = searchCount;
    }

    public Integer getSearchType() {
        return searchType;
    }

    public void setSearchType(Integer searchType) {
        this.searchType = searchType;
    }

    public String getLastSearchTime() {
        return lastSearchTime;
    }

    public void setLastSearchTime(String lastSearchTime) {
        this.lastSearchTime = lastSearchTime;
    }

}
