/*
 * Binds each drawing record to a list row. convert fills in the name with the search keyword
 * highlighted, the modified date, the file icon and the download state, then wires the row's tap
 * targets to DwgItemCallback. The target of a row-body tap depends on mode and, in mode 0, on the
 * record's updateStatus. The download state is read fresh for each row from ProjDocUtils and
 * ProjDocDownloadMgr, not from the record's own status and progress fields. updateData sets the
 * keyword before replacing the data.
 */
package com.selroria.drawings.ui.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.drawings.R;
import com.selroria.drawings.jobparam.GetDwgFileListEvent;
import com.selroria.lbcommon.fileicon.FileIcons;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mobileui.adapter.SimpleAdapter;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.ui.view.ProgressView;
import com.selroria.mylubancommon.util.DateUtils;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.util.List;

/**
 * dwg 列表 adapter
 */
public class DwgListAdapter extends SimpleAdapter<GetDwgFileListEvent.DwgInfo> {

    /**
     * Receives every user action on a row; each click handler checks the listener for null first,
     * so a null listener makes all taps no-ops.
     */
    public interface DwgItemCallback {
        void onItemClick(int mode, GetDwgFileListEvent.DwgInfo dwgInfo, AdapterHelper helper);

        void onDetailClick(GetDwgFileListEvent.DwgInfo dwgInfo);

        void onCancelDownloadClick(GetDwgFileListEvent.DwgInfo dwgInfo, AdapterHelper helper);

        void onFileStatusClick(int mode, GetDwgFileListEvent.DwgInfo dwgInfo, AdapterHelper helper);

        void onUpdateItemClick(GetDwgFileListEvent.DwgInfo dwgInfo, AdapterHelper helper);

        void onDeleteItemClick(GetDwgFileListEvent.DwgInfo dwgInfo, AdapterHelper helper);

    }

    private DwgItemCallback listener;
    /**
     * Also passed to ProjDocUtils.getDocStatusChecked and forwarded through onItemClick and
     * onFileStatusClick. Any value other than 0 or 1 leaves the row body without a listener set by
     * convert.
     */
    private int mode; // 0为项目dwg，1为产品dwg
    private Context context; // 上下文
    /**
     * When null or empty, setDocName shows the plain name with no highlight.
     */
    private String keyword; // 搜索关键词

    /**
     * 构造方法
     *
     * @param context            上下文
     * @param layoutResId        dwg布局
     * @param mData              dwg数据集
     * @param listener           点击监听器
     * @param keyword            搜索关键词
     * @param mode 0为项目dwg，1为产品dwg
     */
    public DwgListAdapter(Context context, int layoutResId, List<GetDwgFileListEvent.DwgInfo> mData, DwgItemCallback listener, String keyword, int mode) {
        super(context, layoutResId, mData);
        this.context = context;
        this.listener = listener;
        this.keyword = keyword;
        this.mode = mode;
    }

    /**
     * Sets the keyword before replaceData, so rows bound after the replacement highlight the new
     * keyword.
     */
    public void updateData(List<GetDwgFileListEvent.DwgInfo> data, String keyword) {
        this.keyword = keyword;
        super.replaceData(data);
    }

    /**
     * Runs for each bound row. Because every listener is set again on each bind, a recycled row's
     * handlers refer to the current record.
     */
    @Override
    protected void convert(final AdapterHelper helper, final GetDwgFileListEvent.DwgInfo projDwgInfo) {
        final String docId = projDwgInfo.docId;
        final String docName = projDwgInfo.fileName;
        final String icon = projDwgInfo.extension;
        final String uuid = projDwgInfo.fileUUID;
        // Formatted up front because an empty result later disables the detail icon.
        final String modifyDate = DateUtils.formatTimeMillis(projDwgInfo.modifyTimeMills, true);
        final String md5 = projDwgInfo.fileMD5;

        setDocName(helper, docName);
        // The state comes from the local download records for this mode, doc id and uuid, not from
        // projDwgInfo.status.
        DownloadRecord.PROJ_DOC_STATUS status = ProjDocUtils.getDocStatusChecked(mode, projDwgInfo.docId, projDwgInfo.fileUUID);
        // -1 means no known progress. It is replaced only while a download is running or stopped
        // and the manager still has a record for the docId; e.g. a stopped item at 40 shows 40,
        // and a missing record keeps -1.
        int progress = -1;
        if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING || status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP) {
            DownloadRecord.ProjDocDownloadItem downloadItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docId);
            progress = downloadItem != null ? downloadItem.progress : -1;
        }
        showDownloadStatus(helper, status, progress);

        // Hides the open-time view and shows the modified date instead, so this list always
        // displays the modification time.
        helper.setVisible(R.id.time_open, false);
        helper.setVisible(R.id.doc_modify_time, true);
        helper.setText(R.id.doc_modify_time, modifyDate);

        // An empty date dims and disables the detail icon without attaching a new listener.
        // Otherwise the icon is re-enabled and wired, which matters because a recycled row may
        // have been disabled by an earlier bind.
        if (TextUtils.isEmpty(modifyDate)) {
            helper.setAlpha(R.id.doc_detail_ic, 0.5f);
            helper.getView(R.id.doc_detail_ic).setEnabled(false);
        } else {
            helper.setAlpha(R.id.doc_detail_ic, 255);
            helper.getView(R.id.doc_detail_ic).setEnabled(true);
            helper.setOnClickListener(R.id.doc_detail_ic, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDetailClick(projDwgInfo);
                    }
                }
            });
        }
        // Chooses the file icon from the extension string.
        helper.setImageResource(R.id.proj_doc_ic, FileIcons.getIconResId(icon));


        // 点击状态栏
        helper.setOnClickListener(R.id.file_status_ic, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFileStatusClick(mode, projDwgInfo, helper);
                }
            }
        });


        // Always wired, although showDownloadStatus hides this button for FILE_EXIST and
        // FILE_ENABLE_DOWNLOAD.
        helper.setOnClickListener(R.id.cancle_down_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancelDownloadClick(projDwgInfo, helper);
                }
            }
        });

        // In mode 0 the row-body tap follows updateStatus: NORMAL calls onItemClick, UPDATE shows
        // a "new" tag and calls onUpdateItemClick, and DELETE shows a "delete" tag and calls
        // onDeleteItemClick.
        if (mode == 0) {
            // 既可删除，也可更新
            switch (projDwgInfo.updateStatus) {
                case NORMAL:
                    // Hides the tag again, because a recycled row may still show a tag from an
                    // earlier record.
                    helper.setVisible(R.id.tv_dwg_modify, false);
                    helper.setOnClickListener(R.id.rlly_dwg_list, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onItemClick(mode, projDwgInfo, helper);
                            }
                        }
                    });
                    break;
                case UPDATE:
                    helper.setVisible(R.id.tv_dwg_modify, true);
                    helper.setText(R.id.tv_dwg_modify, "new");
                    helper.setOnClickListener(R.id.rlly_dwg_list, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onUpdateItemClick(projDwgInfo, helper);
                            }
                        }
                    });
                    break;
                case DELETE:
                    helper.setVisible(R.id.tv_dwg_modify, true);
                    helper.setText(R.id.tv_dwg_modify, "delete");
                    helper.setOnClickListener(R.id.rlly_dwg_list, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onDeleteItemClick(projDwgInfo, helper);
                            }
                        }
                    });
                    break;

            }

        } else if (mode == 1) {
            // Mode 1 ignores updateStatus and does not touch tv_dwg_modify here, so onItemClick is
            // the only callback that the row body reaches.
            RelativeLayout relativeLayout = (RelativeLayout) helper.getView(R.id.rlly_dwg_list);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(mode, projDwgInfo, helper);
                    }
                }
            });
        }
    }


    /**
     * Maps each download state to its status icon; a null view, a null status or a state without a
     * case leaves the current image unchanged.
     */
    private void setStatusIcon(ImageView statusIcon, DownloadRecord.PROJ_DOC_STATUS projDocStatus) {
        if (statusIcon != null && projDocStatus != null) {
            switch (projDocStatus) {
                case FILE_EXIST:
                    statusIcon.setImageResource(R.drawable.project_open_selector2);
                    break;
                case FILE_ENABLE_DOWNLOAD:
                    statusIcon.setImageResource(R.drawable.download_alldoc_selector);
                    break;
                case FILE_DOWNLOAD_ING:
                    statusIcon.setImageResource(R.drawable.download_stop_selector);
                    break;
                case FILE_DOWNLOAD_STOP:
                    statusIcon.setImageResource(R.drawable.download_start_selector);
                    break;
                case FILE_DOWNLOAD_FAILD:
                    statusIcon.setImageResource(R.drawable.download_faild_selector);
                    break;
            }
        }
    }

    /**
     * Updates one row's status icon, the progress view doew and the cancel button from a status
     * and a progress value.
     */
    public void showDownloadStatus(AdapterHelper helper, DownloadRecord.PROJ_DOC_STATUS projDocStatus, int progress) {
        final ImageView statusButton = helper.getView(R.id.file_status_ic);
        setStatusIcon(statusButton, projDocStatus);

        // Shows doew only while downloading or stopped; e.g. FILE_DOWNLOAD_ING with progress 40
        // shows doew at 40, and every other state hides it.
        if (projDocStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING ||
                projDocStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP) {
            helper.setVisible(R.id.doew, true);
            ProgressView progressView = helper.getView(R.id.doew);
            progressView.setProgress(progress);
        } else {
            helper.setVisible(R.id.doew, false);
        }

        // The cancel button stays visible for every state except FILE_EXIST and
        // FILE_ENABLE_DOWNLOAD, including a null status. INVISIBLE keeps the button's layout
        // space, so the row does not shift.
        View cancleDownBtn = helper.getView(R.id.cancle_down_btn);
        cancleDownBtn.setVisibility(projDocStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST ||
                projDocStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * Sets the row title and colors only the first case-insensitive match of keyword; e.g. the
     * name Floor_Plan with the keyword plan gives start 6 and end 10, coloring "Plan".
     */
    private void setDocName(AdapterHelper helper, String docName) {
        SpannableStringBuilder docNameSpannableStringBuilder = new SpannableStringBuilder(docName);
        if ((keyword == null) || keyword.isEmpty()) {
            helper.setText(R.id.doc_name_txt, docNameSpannableStringBuilder.toString());
        } else {
            //搜索关键字高亮显示
            String lowerCaseDocName = docName.toLowerCase();
            String lowerCaseKeyword = keyword.toLowerCase();
            if (lowerCaseDocName.contains(lowerCaseKeyword)) {
                int start = lowerCaseDocName.indexOf(lowerCaseKeyword);
                // end is exclusive, which matches SPAN_EXCLUSIVE_EXCLUSIVE, so the span covers
                // exactly the matched characters.
                int end = start + lowerCaseKeyword.length();

                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.common_highlight_text_color));
                docNameSpannableStringBuilder.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView)helper.getView(R.id.doc_name_txt)).setText(docNameSpannableStringBuilder);
            } else {
                // With no match, sets the plain name, which replaces any span left on this view by
                // an earlier bind.
                helper.setText(R.id.doc_name_txt, docName);
            }
        }
    }
}
