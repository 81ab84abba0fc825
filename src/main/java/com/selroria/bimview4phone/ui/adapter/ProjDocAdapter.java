/*
 * Drives a RecyclerView list that mixes folder labels (item type 1, ProLabelEvent.Node) and
 * project documents (item type 0, AddAttachBaseAdapter.BvDocInfo). Document rows look up their
 * download state and progress through ProjDocUtils and ProjDocDownloadMgr, choose a status icon
 * for that state, and show either a thumbnail or an icon for the file extension. Detail and status
 * taps are forwarded to listeners registered through the setters. Both kinds of row highlight the
 * first case-insensitive match of searchKey in their name. dividerPositions is replaced on every
 * setData or appendData call, and the RecyclerView kept from onAttachedToRecyclerView lets
 * getOpenedMenu scan the visible rows.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.a.a.e_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.lbcommon.fileicon.FileIcons;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.DropdownPopup;
import com.selroria.mylubancommon.ui.view.ProgressView;
import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeItemLayout;
import com.selroria.mylubancommon.util.ProjDocUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ProjDocAdapter extends com.chad.library.a.a.g<com.chad.library.a.a.c.c> {

    /**
     * Empty or null means no match highlighting; names then get their row type's normal colour
     * instead.
     */
    public String searchKey = "";
    public String hint = "";
    public boolean searchMode = false;
    /**
     * Two adapter positions whose label rows show a divider; both are compared against each bound
     * label's position.
     */
    private Pair<Integer, Integer> dividerPositions;
    /**
     * Holds the type field of the most recently bound item, or 0 for an unknown view type, so it
     * follows bind order rather than list position.
     */
    private int lastItemType;
    private DropdownPopup docHeader;
    private DisplayImageOptions thumbOptions;
    /**
     * 点击回调方法调用
     */
    private OnDocDetailClickListener detailListener;
    private OnDocStatusClickListener statusListener;

    public ProjDocAdapter(List<com.chad.library.a.a.c.c> data, Pair<Integer, Integer> dividerPositions) {
        super(data);
        this.dividerPositions = dividerPositions;
        a(0, R.layout.download_doc_list_item);
        a(1, R.layout.listitem_proj_doc_label);
        thumbOptions = ImageLoaderHelper.createDiskOptions(R.drawable.default_myluban_40x40, R.drawable.default_myluban_40x40);
    }

    @Override
    protected void a(e_2 helper, com.chad.library.a.a.c.c item) {
        final int itemPosition = helper.getAdapterPosition();
        switch (item.getItemType()) {
            case 1:
                // A view type of 1 requires the item to be a ProLabelEvent.Node, or this cast
                // fails.
                ProLabelEvent.Node fileLabel = (ProLabelEvent.Node) item;
                highlightText((TextView) helper.a(R.id.label_tv), fileLabel.name, 1);
                lastItemType = fileLabel.type;
                // With dividerPositions (3, 10), labels at positions 3 and 10 show the divider and
                // all others hide it; both branches are needed because recycled rows keep their
                // old visibility.
                if (itemPosition == dividerPositions.first || itemPosition == dividerPositions.second) {
                    helper.e(R.id.item_diver, View.VISIBLE);
                } else {
                    helper.e(R.id.item_diver, View.GONE);
                }
                helper.a(R.id.label_im, R.drawable.doc_folder_ic);
                break;

            case 0: {
                // A view type of 0 requires the item to be a BvDocInfo.
                final AddAttachBaseAdapter.BvDocInfo docInfo = (AddAttachBaseAdapter.BvDocInfo) item;
                helper.e(R.id.iv_doc_check, View.GONE);
                lastItemType = docInfo.type;
                final String fileExtName = docInfo.extension;
                final String fileName = docInfo.filename;
                String docID = docInfo.docId;
                String modifyTime = docInfo.modifyTime;
                helper.a(R.id.doc_modify_time, modifyTime);

                List<String> innerTagList = new ArrayList<String>();
                if (null != docInfo.tags && !docInfo.tags.isEmpty()) {
                    for (final GetProjDocEvent.DocTag docTag : docInfo.tags) {
                        innerTagList.add(docTag.tagName);
                    }
                }
                long fileSize = docInfo.filesize;
                highlightText((TextView) helper.a(R.id.doc_name_txt), fileName, 0);
                // The listener field is read at click time, so a listener set after binding still
                // receives taps.
                helper.a(R.id.doc_detail_ic, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != detailListener) {
                            detailListener.onDocDetailClick(docID, docInfo);
                        }
                    }
                });
                DownloadRecord.PROJ_DOC_STATUS docStatus;
                // DWG files get their status from a check that also uses the file uuid; all other
                // files are looked up by docId alone.
                if (BvPhoneTool.isDwg(docInfo.extension)) {
                    docStatus = ProjDocUtils.getDocStatusChecked(1, docInfo.docId, docInfo.fileuuid);
                } else {
                    docStatus = ProjDocUtils.getDocStatus(docInfo.docId);
                }
                // Stays -1 unless the file is downloading or paused and the manager still has a
                // record for it.
                int downloadProgress = -1;
                if (DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING == docStatus || DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP == docStatus) {
                    DownloadRecord.ProjDocDownloadItem downloadItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docID);
                    if (null != downloadItem) {
                        downloadProgress = downloadItem.progress;
                    }
                }
                // 图标处理
                final ImageView statusIcon = (ImageView) helper.a(R.id.file_status_ic);
                setStatusIcon(statusIcon, docStatus);
                final ProgressView progressView = (ProgressView) helper.a(R.id.doew);
                progressView.setProgress(downloadProgress);
                ImageView fileIcon = (ImageView) helper.a(R.id.proj_doc_ic);
                // Files without a thumbnail uuid show the icon for their extension; the others
                // load the thumbnail with the 40x40 default.
                if (TextUtils.isEmpty(docInfo.thumbnailUuid)) {
                    fileIcon.setImageResource(FileIcons.getIconResId(fileExtName));
                } else {
                    ImageLoaderHelper.getInstance().displayImage(docInfo.thumbnailUuid, fileIcon, thumbOptions);
                }
                final ImageView cancelBtn = (ImageView) helper.a(R.id.cancle_down_btn);
                // Hidden only when the file already exists or can still be downloaded; any other
                // state shows the cancel button.
                cancelBtn.setVisibility(docStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST || docStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD ? View.INVISIBLE : View.VISIBLE);
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The download record is fetched at click time, not bind time, so it
                        // reflects the current task. The row is reset to the download icon even
                        // when no record is found.
                        DownloadRecord.ProjDocDownloadItem docItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docID);
                        v.setVisibility(View.INVISIBLE);
                        progressView.setVisibility(View.INVISIBLE);
                        helper.c(R.id.file_status_ic, R.drawable.download_alldoc_selector);
                        if (null != docItem) {
                            ProjDocDownloadMgr.Instance().deleteDownload(docItem.taskId);
                        }
                    }
                });
                // The cancel button is passed along so the listener can change its visibility
                // together with the status.
                statusIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != statusListener) {
                            statusListener.onDocStatusClick(docInfo, cancelBtn);
                        }
                    }
                });
            }
            break;

            default:
                lastItemType = 0;
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the item's own getItemType when position is below the size of g(); otherwise it
        // defers to the superclass.
        if (g() != null && !g().isEmpty() && g().size() > position) {
            return g().get(position).getItemType();
        }
        return super.getItemViewType(position);
    }

    private RecyclerView list;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        list = recyclerView;
    }

    /** The row whose swipe menu is open, or null. */
    public SwipeItemLayout getOpenedMenu() {
        // The null check in the loop condition returns null before the adapter is attached. Only
        // rows currently laid out are checked, and the first opened one is returned.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof SwipeItemLayout && ((SwipeItemLayout) row).isOpened()) {
                return (SwipeItemLayout) row;
            }
        }
        return null;
    }

    public DropdownPopup getDocHeader() {
        return docHeader;
    }

    /**
     * Updates one row's status icon and progress without a full rebind. The bar is shown for
     * downloading, hidden for existing or failed files, and left as it is in other states; for
     * example, a paused download keeps its bar at the given progress.
     */
    public void bindDownloadStatus(e_2 helper, DownloadRecord.PROJ_DOC_STATUS docStatus, int progress) {
        final ImageView statusIcon = (ImageView) helper.a(R.id.file_status_ic);
        setStatusIcon(statusIcon, docStatus);
        ProgressView progressBar = (ProgressView) helper.a(R.id.doew);
        if (docStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) {
            progressBar.setVisibility(View.VISIBLE);
        }

        progressBar.setProgress(progress);

        if (docStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST || docStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void setDetailClickListener(OnDocDetailClickListener detailListener) {
        this.detailListener = detailListener;
    }

    public void setStatusClickListener(OnDocStatusClickListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public interface OnDocDetailClickListener {

        void onDocDetailClick(String docId, AddAttachBaseAdapter.BvDocInfo docInfo);
    }

    public interface OnDocStatusClickListener {

        void onDocStatusClick(AddAttachBaseAdapter.BvDocInfo docInfo, ImageView cancelBtn);
    }

    /**
     * Type 0 (document names) and type 1 (label names) get different default colours when there is
     * no search key. With a key, only the first case-insensitive match is coloured, with the
     * highlight colour.
     */
    private void highlightText(TextView textView, String text, int type) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (searchKey == null || searchKey.isEmpty()) {
            if (type == 0) {
                builder.setSpan(new ForegroundColorSpan(k.getResources().getColor(
                        R.color.common_text_black_color)), 0, builder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (type == 1){
                builder.setSpan(new ForegroundColorSpan(k.getResources().getColor(
                        R.color.common_main_txt_color)), 0, builder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(builder);
        } else {
            String textLCase = text.toLowerCase();
            String searchLCase = searchKey.toLowerCase();
            if (textLCase.contains(searchLCase)) {
                int start = textLCase.indexOf(searchLCase);
                int len = searchLCase.length();
                int end = start + len;
                builder.setSpan(new ForegroundColorSpan(k.getResources().getColor(
                        R.color.common_highlight_text_color)), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(builder);
        }
        TimeFormatUtils.formatText(textView);
    }

    /**
     * Sets a background selector for each of the five handled states; any other value leaves the
     * current background unchanged.
     */
    private void setStatusIcon(ImageView statusIcon, DownloadRecord.PROJ_DOC_STATUS docStatus) {
        switch (docStatus) {
            case FILE_EXIST:
                setBackgroundCompat(statusIcon, k.getResources().getDrawable(
                        R.drawable.project_open_selector2));
                break;
            case FILE_ENABLE_DOWNLOAD:
                setBackgroundCompat(statusIcon, k.getResources().getDrawable(
                        R.drawable.download_alldoc_selector));
                break;
            case FILE_DOWNLOAD_ING:
                setBackgroundCompat(statusIcon, k.getResources().getDrawable(
                        R.drawable.download_stop_selector));
                break;
            case FILE_DOWNLOAD_STOP:
                setBackgroundCompat(statusIcon, k.getResources().getDrawable(
                        R.drawable.download_start_selector));
                break;
            case FILE_DOWNLOAD_FAILD:
                setBackgroundCompat(statusIcon, k.getResources().getDrawable(
                        R.drawable.download_faild_selector));
                break;
        }
    }

    /**
     * setBackground exists from API 16 (JELLY_BEAN); older versions use setBackgroundDrawable.
     */
    protected void setBackgroundCompat(ImageView view, Drawable sketelon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(sketelon);
        else
            view.setBackgroundDrawable(sketelon);
    }

    /**
     * dividerPositions must already match positions in the new data, because label rows compare
     * against it as they bind.
     */
    public void setData(Stack<com.chad.library.a.a.c.c> data, Pair<Integer, Integer> dividerPositions) {
        this.dividerPositions = dividerPositions;
        a(data);
    }

    /**
     * dividerPositions is replaced, not merged, so the caller passes positions that are valid for
     * the list after this call.
     */
    public void appendData(Stack<com.chad.library.a.a.c.c> data, Pair<Integer, Integer> dividerPositions) {
        this.dividerPositions = dividerPositions;
        super.b(data);
    }
}
