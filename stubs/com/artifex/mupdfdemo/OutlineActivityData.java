// Stand-in for MuPDF's OutlineActivityData (com.artifex.mupdfdemo): the outline state kept for the
// open document, dropped when a new document opens. No setting.
package com.artifex.mupdfdemo;

public class OutlineActivityData {
    private static OutlineActivityData singleton;

    public static void set(OutlineActivityData data) {
        singleton = data;
    }
}
