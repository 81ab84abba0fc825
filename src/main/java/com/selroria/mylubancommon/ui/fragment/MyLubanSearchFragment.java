/*
 * Carries a search keyword, initially empty, that setKeyword replaces for subclasses to use.
 */
package com.selroria.mylubancommon.ui.fragment;

/**
 * 这是一个提供搜索功能的fragment
 */
public class MyLubanSearchFragment extends BVBaseFragment {

    protected String keyword = "";

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
