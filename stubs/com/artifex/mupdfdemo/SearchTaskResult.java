// Stand-in for MuPDF's SearchTaskResult (com.artifex.mupdfdemo): the last text-search result kept
// for the open document, dropped when a new document opens. No setting.
package com.artifex.mupdfdemo;

public class SearchTaskResult {
    private static SearchTaskResult singleton;

    public static void set(SearchTaskResult result) {
        singleton = result;
    }
}
