// Stand-in for MuPDF's MuPDFCore (com.artifex.mupdfdemo): opens a PDF with Android's PdfRenderer,
// reports its pages and their sizes and draws them into bitmaps. Where PdfRenderer does not serve
// (no native PDF library, as under Robolectric) the page sizes are read from the file's page tree
// and the pages are drawn plain white. No setting.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {
    public interface OnPDFLoadCompleteListener {
        /** Called once the first page has been drawn (at once for a document that needs a password). */
        void onLoadComplete();
    }

    private final Context mContext;
    private PdfRenderer mRenderer;
    /** Page sizes read from the file when PdfRenderer does not serve. */
    private List<PointF> mPageSizes;
    private boolean mNeedsPassword;
    private boolean mLoaded;
    private OnPDFLoadCompleteListener mListener;

    public MuPDFCore(Context context, String path) throws Exception {
        mContext = context;
        open(new File(path));
    }

    /** Opens a document held in memory; magic (its MIME type) is not needed by PdfRenderer. */
    public MuPDFCore(Context context, byte[] buffer, String magic) throws Exception {
        mContext = context;
        File file = File.createTempFile("mupdf", ".pdf", context.getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(buffer);
        } finally {
            out.close();
        }
        try {
            open(file);
        } finally {
            // The renderer keeps its own descriptor.
            file.delete();
        }
    }

    private void open(File file) throws IOException {
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            mRenderer = new PdfRenderer(fd);
        } catch (SecurityException e) {
            // PdfRenderer refuses documents that need a password.
            fd.close();
            mNeedsPassword = true;
            mLoaded = true;
        } catch (RuntimeException | LinkageError e) {
            fd.close();
            mPageSizes = readPageSizes(file);
        }
    }

    private static List<PointF> readPageSizes(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        byte[] bytes = new byte[(int) in.length()];
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        String pdf = new String(bytes, "ISO-8859-1");
        Map<String, String> objects = new HashMap<>();
        Matcher m = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL).matcher(pdf);
        while (m.find()) {
            objects.put(m.group(1), m.group(2));
        }
        List<PointF> sizes = new ArrayList<>();
        Matcher root = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R").matcher(pdf);
        if (root.find() && objects.containsKey(root.group(1))) {
            Matcher pages = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R").matcher(objects.get(root.group(1)));
            if (pages.find()) {
                // US Letter where no MediaBox is given.
                addPages(objects, pages.group(1), new PointF(612, 792), sizes);
            }
        }
        return sizes;
    }

    /** Adds the pages under page-tree node num in order; MediaBox is inherited down the tree. */
    private static void addPages(Map<String, String> objects, String num, PointF box, List<PointF> sizes) {
        String dict = objects.get(num);
        if (dict == null) {
            return;
        }
        Matcher m = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]").matcher(dict);
        if (m.find()) {
            box = new PointF(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1)),
                    Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)));
        }
        Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(dict);
        if (!kids.find()) {
            sizes.add(box);
            return;
        }
        Matcher ref = Pattern.compile("(\\d+)\\s+\\d+\\s+R").matcher(kids.group(1));
        while (ref.find()) {
            addPages(objects, ref.group(1), box, sizes);
        }
    }

    public synchronized int countPages() {
        if (mPageSizes != null) {
            return mPageSizes.size();
        }
        return mRenderer == null ? 0 : mRenderer.getPageCount();
    }

    /** Page size in PDF points. */
    public synchronized PointF getPageRawSize(int page) {
        if (mPageSizes != null) {
            return new PointF(mPageSizes.get(page).x, mPageSizes.get(page).y);
        }
        PdfRenderer.Page p = mRenderer.openPage(page);
        try {
            return new PointF(p.getWidth(), p.getHeight());
        } finally {
            p.close();
        }
    }

    /** Page size fitted to the screen width. */
    public PointF getPageSize(int page) {
        PointF raw = getPageRawSize(page);
        float width = mContext.getResources().getDisplayMetrics().widthPixels;
        return new PointF(width, width * raw.y / raw.x);
    }

    /** Draws the page on white into the rectangle (0, 0, width, height) of bitmap. */
    public void drawPage(Bitmap bitmap, int page, int width, int height) {
        OnPDFLoadCompleteListener listener;
        synchronized (this) {
            bitmap.eraseColor(Color.WHITE);
            if (mRenderer != null) {
                PdfRenderer.Page p = mRenderer.openPage(page);
                try {
                    p.render(bitmap, new Rect(0, 0, width, height), null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                } finally {
                    p.close();
                }
            }
            listener = mLoaded ? null : mListener;
            mLoaded = true;
        }
        if (listener != null) {
            listener.onLoadComplete();
        }
    }

    public void setOnPDFLoadCompleteListener(OnPDFLoadCompleteListener listener) {
        mListener = listener;
        if (mLoaded) {
            listener.onLoadComplete();
        }
    }

    public boolean needsPassword() {
        return mNeedsPassword;
    }

    // PdfRenderer runs no document scripts, so there are no alerts to show.
    public void startAlerts() {
    }

    public void stopAlerts() {
    }

    // PdfRenderer does not expose optional content (layers): a document shows no layers.
    public int getLayerCount() {
        return 0;
    }

    public String getLayerName(int layer) {
        throw new IndexOutOfBoundsException("no layer " + layer);
    }

    public void setLayerVisible(int layer, boolean visible) {
        throw new IndexOutOfBoundsException("no layer " + layer);
    }

    public void setAllLayerVisible(boolean visible) {
    }

    // Pages are drawn afresh each time; nothing is cached.
    public void clearPageCache() {
    }

    public synchronized void onDestroy() {
        if (mRenderer != null) {
            mRenderer.close();
            mRenderer = null;
        }
    }
}
