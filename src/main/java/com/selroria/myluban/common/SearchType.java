/*
 * Search scope; the adapter passes a title row's value to onMoreClick.
 */
package com.selroria.myluban.common;

/**
 * 搜索类型
 */

public enum SearchType {
    All, DEPT, PROJ;
}
