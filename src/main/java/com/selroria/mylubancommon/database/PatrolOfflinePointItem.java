package com.selroria.mylubancommon.database;

/**
 * 离线巡检点的检查项：title 为巡检点 code，content 为 rsMarkId，type 为结果，memo 为备注，extra 为逗号分隔的照片路径
 */
public class PatrolOfflinePointItem {

    private Long id;
    private String title;
    private String content;
    private String markName;
    private Integer type;
    private String memo;
    private String extra;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMarkName() {
        return markName;
    }

    public void setMarkName(String markName) {
        this.markName = markName;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
