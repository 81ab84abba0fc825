/*
 * Binds project document rows in a RecyclerView. Each row shows the name with keyword
 * highlighting, the modification time, a thumbnail or an icon by extension, a download-state icon
 * with progress, and a cancel button. The state comes from ProjDocUtils and the progress from
 * ProjDocDownloadMgr. updateDownloadStatus is public, so a host can repaint one bound row as its
 * download moves on. Taps on the check mark, the detail icon and the download icon go to three
 * optional listeners, while cancel and swipe-delete act on ProjDocDownloadMgr directly.
 * onAttachedToRecyclerView records the list so getOpenedMenu can scan its rows.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.lbcommon.fileicon.FileIcons;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.DropdownPopup;
import com.selroria.mylubancommon.ui.view.ProgressView;
import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeItemLayout;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.util.List;

/**
 * Document rows of ProjDocFragment: the name with the keyword highlighted, the download state,
 * a check mark while documents are chosen (singleComp 3) and, in the downloaded list
 * (showQuitBtn), a swipe button that deletes the local copy.
 */
public class DocListAdapter extends c_2<AddAttachBaseAdapter.BvDocInfo> {
    /**
     * Only the value 3 changes behaviour here: it shows the check marks and makes getSelectHelper
     * return this adapter.
     */
    private final int singleComp;
    /**
     * Drives both the delete button's visibility and whether each row can be swiped.
     */
    private final boolean showQuitBtn;
    private final DisplayImageOptions thumbOptions;
    /**
     * Starts empty; setKeyword does not rebind, so a new keyword shows only on rows bound
     * afterwards.
     */
    private String keyword = "";
    /**
     * Set only in onAttachedToRecyclerView; until then it is null and getOpenedMenu returns null.
     */
    private RecyclerView list;
    private OnItemCheckListener checkListener;
    private OnDownloadClickListener downloadListener;
    private OnProjClickListener projListener;
    private DropdownPopup dropdownPopup;

    /**
     * unused: its only caller passes false, and no behaviour is known for it.
     */
    public DocListAdapter(int layoutResId, List<AddAttachBaseAdapter.BvDocInfo> data, Context context,
                          int singleComp, boolean showQuitBtn, boolean unused) {
        super(layoutResId, data);
        this.singleComp = singleComp;
        this.showQuitBtn = showQuitBtn;
        // One options object, built with the same default drawable for both arguments, serves
        // every thumbnail load.
        thumbOptions = ImageLoaderHelper.createDiskOptions(R.drawable.default_myluban_40x40, R.drawable.default_myluban_40x40);
    }

    @Override
    protected void a(final e_2 helper, final AddAttachBaseAdapter.BvDocInfo doc) {
        helper.a(R.id.doc_name_txt, doc.filename, keyword);
        TimeFormatUtils.formatText((TextView) helper.a(R.id.doc_name_txt));
        helper.a(R.id.doc_modify_time, doc.modifyTime);
        ImageView icon = helper.a(R.id.proj_doc_ic);
        // A row with a thumbnail uuid loads it through ImageLoaderHelper; without one it falls
        // back to the icon FileIcons gives for the extension.
        if (TextUtils.isEmpty(doc.thumbnailUuid)) {
            icon.setImageResource(FileIcons.getIconResId(doc.extension));
        } else {
            ImageLoaderHelper.getInstance().displayImage(doc.thumbnailUuid, icon, thumbOptions);
        }

        // The check image follows doc.isChecked, which this adapter only clears, in
        // cancelSelecting; setting it is left to the check listener.
        helper.e(R.id.iv_doc_check, singleComp == 3 ? View.VISIBLE : View.GONE);
        helper.a(R.id.iv_doc_check, doc.isChecked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck);
        helper.a(R.id.iv_doc_check, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkListener != null) {
                    checkListener.onItemCheck(doc, v);
                }
            }
        });
        helper.a(R.id.doc_detail_ic, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (projListener != null) {
                    projListener.onProjClick(doc.docId, doc);
                }
            }
        });

        // The state is read again on every bind. For extensions that BvPhoneTool.isDwg accepts, a
        // checked lookup that also takes the file uuid replaces the plain lookup by docId.
        DownloadRecord.PROJ_DOC_STATUS status = BvPhoneTool.isDwg(doc.extension)
                ? ProjDocUtils.getDocStatusChecked(1, doc.docId, doc.fileuuid) : ProjDocUtils.getDocStatus(doc.docId);
        DownloadRecord.ProjDocDownloadItem item = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(doc.docId);
        // The real progress is passed only while a download is running or stopped and a download
        // record exists; in every other case -1 is passed.
        boolean running = status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING
                || status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP;
        updateDownloadStatus(helper, status, running && item != null ? item.progress : -1);
        final ImageView cancelBtn = helper.a(R.id.cancle_down_btn);
        // INVISIBLE keeps the button's space: it is hidden for a file already present or one that
        // is only downloadable, and shown in every other state.
        cancelBtn.setVisibility(status == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST
                || status == DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD ? View.INVISIBLE : View.VISIBLE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record is fetched again at click time rather than reused from bind time. The
                // row is reset to the download-all icon with hidden progress before the task is
                // deleted. With no record, only the row's look changes.
                DownloadRecord.ProjDocDownloadItem current = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(doc.docId);
                v.setVisibility(View.INVISIBLE);
                helper.a(R.id.doew).setVisibility(View.INVISIBLE);
                helper.c(R.id.file_status_ic, R.drawable.download_alldoc_selector);
                if (current != null) {
                    ProjDocDownloadMgr.Instance().deleteDownload(current.taskId);
                }
            }
        });
        helper.a(R.id.file_status_ic, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadListener != null) {
                    // cancelBtn is handed over so the listener can show or hide the cancel button
                    // of this very row.
                    downloadListener.onDownloadClick(doc, cancelBtn);
                }
            }
        });

        SwipeItemLayout row = (SwipeItemLayout) helper.a();
        // Both the delete button and swiping follow showQuitBtn, so rows in other lists cannot be
        // swiped open.
        helper.e(R.id.tv_doc_delete, showQuitBtn ? View.VISIBLE : View.GONE);
        row.setSwipeEnable(showQuitBtn);
        helper.a(R.id.tv_doc_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SwipeItemLayout) helper.a()).close();
                ProjDocDownloadMgr.Instance().deleteExistFile(doc.docId);
                // The index is looked up at click time since earlier removals may have shifted it;
                // -1 means the row is already gone and nothing is removed.
                int index = g().indexOf(doc);
                if (index >= 0) {
                    b(index);
                }
            }
        });
    }

    /** Shows a download state on a bound row: its icon, and the progress while it runs. */
    public void updateDownloadStatus(e_2 helper, DownloadRecord.PROJ_DOC_STATUS status, int progress) {
        // Each of the four handled statuses gets its own icon, and any other status falls back to
        // download_alldoc_selector; FILE_ENABLE_DOWNLOAD is one such status. The progress is
        // always set, but the bar is visible only while the download is running or stopped.
        int icon;
        switch (status) {
            case FILE_EXIST:
                icon = R.drawable.project_open_selector2;
                break;
            case FILE_DOWNLOAD_ING:
                icon = R.drawable.download_stop_selector;
                break;
            case FILE_DOWNLOAD_STOP:
                icon = R.drawable.download_start_selector;
                break;
            case FILE_DOWNLOAD_FAILD:
                icon = R.drawable.download_faild_selector;
                break;
            default:
                icon = R.drawable.download_alldoc_selector;
                break;
        }
        helper.c(R.id.file_status_ic, icon);
        ProgressView progressView = helper.a(R.id.doew);
        progressView.setProgress(progress);
        boolean running = status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING
                || status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP;
        progressView.setVisibility(running ? View.VISIBLE : View.INVISIBLE);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setOnItemCheckListener(OnItemCheckListener listener) {
        checkListener = listener;
    }

    public void setOnDownloadClickListener(OnDownloadClickListener listener) {
        downloadListener = listener;
    }

    public void setOnProjClickListener(OnProjClickListener listener) {
        projListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        list = recyclerView;
    }

    /** The detail popup the host opened for a row, or null. */
    public DropdownPopup getDropdownPopup() {
        return dropdownPopup;
    }

    public void setDropdownPopup(DropdownPopup popup) {
        dropdownPopup = popup;
    }

    /** The adapter itself while documents are being chosen (singleComp 3), else null. */
    public DocListAdapter getSelectHelper() {
        // Returns this adapter itself, so callers work on the same check flags the rows show.
        return singleComp == 3 ? this : null;
    }

    /** Whether any document is checked. */
    public boolean isSelecting() {
        // Stops at the first checked document; an empty list gives false.
        for (AddAttachBaseAdapter.BvDocInfo doc : g()) {
            if (doc.isChecked) {
                return true;
            }
        }
        return false;
    }

    /** Clears every check mark. */
    public void cancelSelecting() {
        // Clears the flags on the data objects themselves, then rebinds all rows so the check
        // icons follow.
        for (AddAttachBaseAdapter.BvDocInfo doc : g()) {
            doc.isChecked = false;
        }
        notifyDataSetChanged();
    }

    /** The row whose swipe menu is open, or null. */
    public SwipeItemLayout getOpenedMenu() {
        // Only the list's current child views are scanned; the loop condition also covers a null
        // list before attachment, which ends in null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof SwipeItemLayout && ((SwipeItemLayout) row).isOpened()) {
                return (SwipeItemLayout) row;
            }
        }
        return null;
    }

    public interface OnItemCheckListener {
        void onItemCheck(AddAttachBaseAdapter.BvDocInfo info, View checkView);
    }

    public interface OnDownloadClickListener {
        void onDownloadClick(AddAttachBaseAdapter.BvDocInfo info, ImageView cancelBtn);
    }

    public interface OnProjClickListener {
        void onProjClick(String key, AddAttachBaseAdapter.BvDocInfo doc);
    }
}
