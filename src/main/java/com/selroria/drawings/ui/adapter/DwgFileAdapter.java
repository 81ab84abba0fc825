/*
 * Backs a sectioned list of PDF drawings. MenuItem rows (type 1) are section headers, and DocItem
 * rows (type 2) each wrap one PdfDrawingEntity. Both kinds carry a scope, where 0 is the recent
 * section headed "最近打开" and 1 is the all-drawings section. refreshRecentData and removeByPdfId
 * walk the rows from last to first, choosing rows by type and scope; afterwards, removeByPdfId
 * also checks the headers whose section has no drawings left. The overridden bind method builds
 * each drawing row from its entity, the status from ProjDocUtils and the progress from
 * ProjDocDownloadMgr, and forwards taps to OnDwgItemActionListener. A keyword from setKeyword only
 * affects rows bound afterwards.
 */
package com.selroria.drawings.ui.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.a.a.c.a_2;
import com.chad.library.a.a.c.c;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.g;
import com.selroria.drawings.R;
import com.selroria.drawings.jobparam.PdfDrawingEvent;
import com.selroria.drawings.storage.DrawingUtils;
import com.selroria.lbcommon.fileicon.FileIcons;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.ui.view.ProgressView;
import com.selroria.mylubancommon.util.DateUtils;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.util.ArrayList;
import java.util.List;

public class DwgFileAdapter extends g<c> {

    /**
     * May be null; each click handler checks it before calling.
     */
    private OnDwgItemActionListener listener;
    private Context context;
    /**
     * A null or empty keyword turns name highlighting off.
     */
    private String keyword;

    /**
     * Callbacks receive the row's entity; onFileStatusClick also gets the row's scope, so the
     * receiver knows which section was tapped.
     */
    public interface OnDwgItemActionListener {
        void onFileStatusClick(int scope, PdfDrawingEvent.PdfDrawingEntity doc, View detailView);
        void onDetailClick(PdfDrawingEvent.PdfDrawingEntity doc);
        void onCancelDownload(PdfDrawingEvent.PdfDrawingEntity doc, e_2 holder);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public DwgFileAdapter(List<c> data, Context context, OnDwgItemActionListener listener) {
        super(data);
        this.context = context;
        this.listener = listener;
        a(1, R.layout.listitem_menu_dwg);
        a(2, R.layout.listitem_dwg_file);
    }

    /**
     * 最近打开包含了 最近文件和菜单， 所以需要先清空旧的数据再放入新的
     */
    public void refreshRecentData(List<c> newData) {
        // Menu scope 0 and doc scope 0 form the recent section, which gets the "最近打开" header; only
        // those rows are matched here, so rows of other scopes stay put.
        List<c> oldData = g();
        if (oldData != null && !oldData.isEmpty()) {
            // Each item is read once before both checks, and an item's type can match only one of
            // them, so each index is passed at most once.
            for (int i = oldData.size() - 1; i > -1; i--) {
                c item = oldData.get(i);
                if (item.getItemType() == 1 && ((MenuItem) item).scope == 0) {
                    b(i);
                }
                if (item.getItemType() == 2 && ((DocItem) item).scope == 0) {
                    b(i);
                }
            }
        }
        // The header is created only when there are new rows, so an empty or null list leaves the
        // recent section without its "最近打开" header.
        if (newData != null && !newData.isEmpty()) {
            a(0, newData);
            MenuItem menuItem = new MenuItem(0, "最近打开");
            a(0, menuItem);
        }
    }

    /**
     * Matches drawing rows of every scope, so a drawing that appears in both sections is matched
     * in each.
     */
    public void removeByPdfId(String pdfId) {
        List<c> data = g();
        for (int i = data.size() - 1; i > -1; i--) {
            c item = data.get(i);
            if (item.getItemType() == 2) {
                DocItem docItem = (DocItem) item;
                // The id is compared as text, so a pdfId of 42 matches the string "42".
                if (TextUtils.equals("" + docItem.entity.pdfId, pdfId)) {
                    b(i);
                }
            }
        }
        // 如果不存在最近条目，删除菜单
        List<PdfDrawingEvent.PdfDrawingEntity> recentDrawings = DrawingUtils.extractPdfEntities(g(), 0);
        // Only the header at position 0 is checked, so the recent header is expected at the top of
        // the list.
        if (recentDrawings.isEmpty() && !g().isEmpty()) {
            c item = g().get(0);
            if(item.getItemType() == 1 && ((MenuItem) item).scope == 0) {
                b(0);
            }
        }
        // 如果全部图纸为空，移除菜单
        List<PdfDrawingEvent.PdfDrawingEntity> allDrawings = DrawingUtils.extractPdfEntities(g(), 1);
        if (allDrawings.isEmpty()) {
            // Every scope 1 header is matched, not just the first one, once no scope 1 drawings
            // remain.
            for (int i = g().size() -1; i > -1; i--) {
                c item = g().get(i);
                if(item.getItemType() == 1 && ((MenuItem) item).scope == 1) {
                    b(i);
                }
            }
        }
        // 如果当前数据为空，显示空的提示页面
        if (g() == null || g().isEmpty()) {
            a(new ArrayList<c>());
            a(context, R.drawable.hint_content_empty, "没有搜索到PDF图纸", null);
        }
    }

    @Override
    protected void a(final e_2 helper, c item) {
        // Row types other than 1 and 2 bind nothing.
        switch (item.getItemType()) {
            case 1:
                MenuItem menuItem = (MenuItem) item;
                helper.a(R.id.tv_menu_dwg, menuItem.title);
                break;
            case 2:
                final DocItem docItem = (DocItem) item;
                final PdfDrawingEvent.PdfDrawingEntity doc = docItem.entity;

                // A null pdfId becomes "", so the status and progress lookups receive an empty id.
                String docId = doc.pdfId==null ? "" : ""+doc.pdfId;
                String pdfName = doc.pdfName;
                // The extension is stripped only when the name contains ".pdf" or ".PDF"; a
                // mixed-case form such as ".Pdf" stays in the shown name.
                if (!TextUtils.isEmpty(doc.pdfName) &&
                        (doc.pdfName.contains(".pdf") || doc.pdfName.contains(".PDF"))) {
                    pdfName = FileUtil.getFileNameWithoutExtension(doc.pdfName);
                }

                // 文档名称
                highlightName(helper, pdfName);

                // 文档状态
                DownloadRecord.PROJ_DOC_STATUS showStatus = ProjDocUtils.getDocStatusChecked(docItem.scope, docId, doc.pdfKey);
                // Progress stays -1 unless the file is downloading or paused and the download
                // manager has a record for this id.
                int progress = -1;
                if (showStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING
                        || showStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP) {
                    DownloadRecord.ProjDocDownloadItem downloadItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docId);
                    progress = downloadItem == null ? -1 : downloadItem.progress;
                }
                setDownloadState(helper, showStatus, progress);

                // 文档修改时间（详情）
                String modifyTime = DateUtils.formatTimeMillis(doc.modifyTime, true);
                helper.e(R.id.time_open, View.GONE);
                helper.e(R.id.doc_modify_time, View.VISIBLE);
                helper.a(R.id.doc_modify_time, modifyTime);
                // Without a modify time, the detail icon is dimmed and disabled, and no detail
                // listener is set in this binding.
                if (TextUtils.isEmpty(modifyTime)) {
                    helper.a(R.id.doc_detail_ic, 0.5f);
                    helper.a(R.id.doc_detail_ic).setEnabled(false);
                } else {
                    helper.a(R.id.doc_detail_ic, 255.0f);
                    helper.a(R.id.doc_detail_ic).setEnabled(true);
                    helper.a(R.id.doc_detail_ic, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onDetailClick(doc);
                            }
                        }
                    });
                }

                // 文档图标
                helper.a(R.id.proj_doc_ic, FileIcons.getIconResId("pdf"));

                // 文档状态
                helper.a(R.id.file_status_ic, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onFileStatusClick(docItem.scope, doc, helper.a());
                        }
                    }
                });

                // 取消下载
                helper.a(R.id.cancle_down_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCancelDownload(doc, helper);
                        }
                    }
                });

                // Only rows in the recent section can show the update marker, and only a DELETE
                // status makes it visible.
                if (docItem.scope == 0) {
                    switch (doc.updateStatus) {
                        case NORMAL:
                            helper.e(R.id.tv_dwg_modify, View.GONE);
                            break;
                        case DELETE:
                            helper.e(R.id.tv_dwg_modify, View.VISIBLE);
                            helper.a(R.id.tv_dwg_modify, "delete");
                            break;
                    }
                } else {
                    helper.e(R.id.tv_dwg_modify, View.GONE);
                }
        }
    }

    /**
     * Returns only the entities from the all-drawings section (scope 1).
     */
    public List<PdfDrawingEvent.PdfDrawingEntity> getPdfDrawings() {
         return DrawingUtils.extractPdfEntities(g(), 1);
    }

    public static class MenuItem extends a_2<DocItem> implements c {
        public String title;
        public int scope;

        public MenuItem() {
        }

        public MenuItem(int scope, String title) {
            this.scope = scope;
            this.title = title;
        }

        @Override
        public int getLevel() {
            return 0;
        }

        @Override
        public int getItemType() {
            return 1;
        }

        // 菜单始终保持展开
        @Override
        public void setExpanded(boolean expanded) {
            super.setExpanded(true);
        }
    }

    /**
     * The constructor does not set scope, so it stays 0 (the recent section) until the caller
     * assigns it.
     */
    public static class DocItem implements c {
        public PdfDrawingEvent.PdfDrawingEntity entity;
        public int scope;

        public DocItem(PdfDrawingEvent.PdfDrawingEntity entity) {
            this.entity = entity;
        }

        @Override
        public int getItemType() {
            return 2;
        }
    }

    /**
     * A null view or status leaves the icon as it was, and so does any status not listed here.
     */
    private void setStatusIcon(ImageView imageView, DownloadRecord.PROJ_DOC_STATUS status) {
        if (imageView != null && status != null) {
            switch (status) {
                case FILE_EXIST:
                    imageView.setImageResource(R.drawable.project_open_selector2);
                    break;
                case FILE_ENABLE_DOWNLOAD:
                    imageView.setImageResource(R.drawable.download_alldoc_selector);
                    break;
                case FILE_DOWNLOAD_ING:
                    imageView.setImageResource(R.drawable.download_stop_selector);
                    break;
                case FILE_DOWNLOAD_STOP:
                    imageView.setImageResource(R.drawable.download_start_selector);
                    break;
                case FILE_DOWNLOAD_FAILD:
                    imageView.setImageResource(R.drawable.download_faild_selector);
                    break;
            }
        }
    }

    /**
     * The progress bar is made INVISIBLE rather than GONE, so the row keeps its layout. The cancel
     * button is hidden only for FILE_EXIST and FILE_ENABLE_DOWNLOAD, so it shows for every other
     * status, including null.
     */
    public void setDownloadState(e_2 helper, DownloadRecord.PROJ_DOC_STATUS status, int progress) {
        setStatusIcon((ImageView) helper.a(R.id.file_status_ic), status);

        if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING || status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP){
            ProgressView progressView = (ProgressView) helper.a(R.id.doew);
            helper.e(R.id.doew, View.VISIBLE);
            progressView.setProgress(progress);
        }else {
            helper.e(R.id.doew, View.INVISIBLE);
        }

        helper.a(R.id.cancle_down_btn).setVisibility( status == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST
                || status == DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Only the first case-insensitive match is colored. For example, with the name "Floor Plan"
     * and the keyword "plan", indexOf gives 6, so the span covers indices 6 to 10, which is
     * "Plan".
     */
    private void highlightName(e_2 helper, String name) {
        SpannableStringBuilder builder = new SpannableStringBuilder(name);
        // With no keyword, the plain name is set and no span is built.
        if (TextUtils.isEmpty(keyword)) {
            helper.a(R.id.doc_name_txt, builder.toString());
            return;
        }

        String lcname = name.toLowerCase();
        String lckey = keyword.toLowerCase();
        if (lcname.contains(lckey)) {
            int  start = lcname.indexOf(lckey);
            int  end   = start + lckey.length();

            ForegroundColorSpan span =
                    new ForegroundColorSpan(context.getResources().getColor(R.color.common_highlight_text_color));
            builder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView view = (TextView) helper.a(R.id.doc_name_txt);
        view.setText(builder);
    }
}
