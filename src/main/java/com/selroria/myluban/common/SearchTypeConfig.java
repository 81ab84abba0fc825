/*
 * Static lookup arrays for search categories, each holding two entries; code that reads them by a
 * shared index needs them kept the same length.
 */
package com.selroria.myluban.common;

import com.selroria.myluban.R;

/**
 * 搜索分类配置
 */

public class SearchTypeConfig {
    public static final String[] fieldNames = new String[]{"项目名称", "工程名称"};
    public static final String[] typeNames = new String[]{"项目", "工程"};

    public static final int[] typeIcons = new int[]{
            R.drawable.ic_mulsearchtype_dept,
            R.drawable.ic_mulsearchtype_proj,
    };
}
