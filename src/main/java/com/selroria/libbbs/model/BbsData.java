package com.selroria.libbbs.model;

import java.io.Serializable;

/**
 * Serializable, so it can be put into an Intent or Bundle.
 */
public class BbsData implements Serializable {
    public String title;// 标题
    public String url;  // 链接
    public int level;   // 层级
    public int code;    // 标识

    public boolean visible;
    public boolean enabled;
    public boolean selected;
}
