// Stand-in for MuPDF's MuPDFPageView (com.artifex.mupdfdemo): a PageView whose page MuPDFCore draws.
// No setting.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

public class MuPDFPageView extends PageView {
    private final MuPDFCore mCore;

    /** filePickerSupport is not used: this stand-in has no form fields to pick files for. */
    public MuPDFPageView(Context c, Object filePickerSupport, MuPDFCore core, Point parentSize, Bitmap sharedHqBm) {
        super(c, parentSize, sharedHqBm);
        mCore = core;
    }

    @Override
    protected void drawPage(Bitmap bitmap, int page, int width, int height) {
        mCore.drawPage(bitmap, page, width, height);
    }

    /** Draws the whole page again, e.g. after the document changed. */
    public void updateEntirety() {
        render();
    }
}
