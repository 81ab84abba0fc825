/*
 * Binds a mixed list of two row kinds: view type 0 items are documents (BvDocInfo) and view type 1
 * items are folder labels (ProLabelEvent.Node). Document rows show the name with the search
 * keyword highlighted, the modify time, a check mark, a thumbnail or an extension icon, and a
 * download status icon and progress read from ProjDocUtils and ProjDocDownloadMgr at bind time.
 * Taps on the detail icon, the check mark and the status icon go to three optional listeners,
 * while the cancel button deletes the running download itself. refreshData and appendData swap the
 * divider positions before passing data on, and bindDocStatus lets a caller update one bound row's
 * status and progress without a full rebind.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.g;
import com.chad.library.a.a.c.c;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.lbcommon.fileicon.FileIcons;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord.PROJ_DOC_STATUS;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord.ProjDocDownloadItem;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter.BvDocInfo;
import com.selroria.mylubancommon.ui.view.DropdownPopup;
import com.selroria.mylubancommon.ui.view.ProgressView;
import com.selroria.mylubancommon.util.ProjDocUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ProjDocAdapter2 extends g<c> {
    private OnStatusClickListener docStatusListener;
    private OnDetailClickListener docDetailListener;
    private OnCheckClickListener checkListener;
    private DisplayImageOptions imageOptions;
    /**
     * Plain public field; changing it does not rebind rows, the new value only applies to rows
     * bound afterwards.
     */
    public String keyword = "";
    public String emptyText = "";
    public boolean selectMode = false;
    private int itemType;
    /**
     * Adapter positions of label rows that show a divider; replaced on each refreshData or
     * appendData call.
     */
    private Pair<Integer, Integer> dividerPositions;
    private DropdownPopup treeView;

    public ProjDocAdapter2(List<c> data, Pair<Integer, Integer> dividerPositions) {
        super(data);
        this.dividerPositions = dividerPositions;
        a(0, R.layout.download_doc_list_item);
        a(1, R.layout.listitem_proj_doc_label);

        imageOptions = ImageLoaderHelper.createDiskOptions(
                R.drawable.default_myluban_40x40, R.drawable.default_myluban_40x40);
    }

    /**
     * Dispatches on the item's own type: 0 is cast to BvDocInfo and bound by dl_DocItemCover, 1 is
     * cast to ProLabelEvent.Node and bound inline; other types bind nothing.
     */
    @Override
    protected void a(e_2 helper, c item) {
        int type = 0;
        int adapterPosition = helper.getAdapterPosition();
        switch (item.getItemType()) {
            case 0:
                type = ((AddAttachBaseAdapter.BvDocInfo) item).type;
                dl_DocItemCover(helper, (AddAttachBaseAdapter.BvDocInfo) item, adapterPosition);
                break;
            case 1:
                ProLabelEvent.Node node = (ProLabelEvent.Node) item;
                TextView labelTv = helper.a(R.id.label_tv);
                highlightText(labelTv, node.name, 1);
                type = node.type;

                // Example: with dividerPositions (0, 5), only label rows at adapter positions 0
                // and 5 show the divider.
                if (adapterPosition == dividerPositions.first || adapterPosition == dividerPositions.second) {
                    helper.e(R.id.item_diver, View.VISIBLE);
                } else {
                    helper.e(R.id.item_diver, View.GONE);
                }
                helper.a(R.id.label_im, R.drawable.doc_folder_ic);
                break;
            default:
                break;
        }
        itemType = type;
    }

    /**
     * 文件
     */
    private void dl_DocItemCover(e_2 helper, final AddAttachBaseAdapter.BvDocInfo item, final int adapterPosition){
        // Binds one document row; the adapter position passed in is captured by the check click
        // listener, so the row must be rebound if its position changes.
        final String extension = item.extension;
        final String filename = item.filename;
        String docId = item.docId;
        String modifyTime = item.modifyTime;

        helper.a(R.id.doc_modify_time,modifyTime);

        //用户自定义手动标签
        List<String> tagNames = new ArrayList<>();
        List<GetProjDocEvent.DocTag> tags = item.tags;
        if(null != tags && !tags.isEmpty()){
            GetProjDocEvent.DocTag temp;
            for(int i = 0 ; i < tags.size() ; i++){
                temp = tags.get(i);
                tagNames.add(temp.tagName);
            }
        }

        long filesize = item.filesize;

        final TextView nameTxt = helper.a(R.id.doc_name_txt);
        highlightText(nameTxt, filename, 0);

        // docId and item are captured per bind, so the detail tap always reports the document now
        // shown in this row.
        helper.a(R.id.doc_detail_ic,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null!= docDetailListener){
                    docDetailListener.onDetailClick(docId, item);
                }
            }
        });

        int isCheck = item.isChecked ? R.drawable.comp_list_check
                : R.drawable.comp_list_uncheck;
        helper.a(R.id.iv_doc_check, isCheck);
        // Reports the adapter position captured at bind time, not a document id, together with the
        // check image view.
        helper.a(R.id.iv_doc_check, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkListener != null) {
                    View ivDocCheck = view.findViewById(R.id.iv_doc_check);
                    checkListener.onCheckClick(adapterPosition, ivDocCheck);
                }
            }
        });

        PROJ_DOC_STATUS status;
        // DWG files are checked against both docId and fileuuid through getDocStatusChecked, other
        // files by docId only.
        if (BvPhoneTool.isDwg(item.extension)) {
            status = ProjDocUtils.getDocStatusChecked(1, item.docId, item.fileuuid);
        } else {
            status = ProjDocUtils.getDocStatus(item.docId);
        }

        // Stays -1 unless the file is downloading or stopped and the download manager still has an
        // entry for this docId.
        int progress = -1;
        if (status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING
                || status == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP) {
            ProjDocDownloadItem downloadItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docId);
            progress = downloadItem != null ? downloadItem.progress : progress;
        }

        ImageView fileStatusIc = helper.a(R.id.file_status_ic);
        setStatusIcon(fileStatusIc, status);

        final ProgressView progressView = helper.a(R.id.doew);
        progressView.setProgress(progress);

        ImageView projDocIc = helper.a(R.id.proj_doc_ic);
        // With no thumbnail uuid the icon comes from the file extension; otherwise the image
        // loader fetches the thumbnail, with the 40x40 placeholder set in the constructor.
        if(TextUtils.isEmpty(item.thumbnailUuid)){
            projDocIc.setImageResource(FileIcons.getIconResId(extension));
        }else{
            ImageLoaderHelper.getInstance().displayImage(item.thumbnailUuid, projDocIc, imageOptions);
        }

        /*
         *
         * 下载按钮通过判断item 状态的处理
         * */
        final ImageView cancleDownBtn = helper.a(R.id.cancle_down_btn);
        // Visible for every status except FILE_EXIST and FILE_ENABLE_DOWNLOAD, so it shows while
        // downloading, when stopped and after a failure; INVISIBLE keeps its space in the row.
        int cancleDownBtnVisibilty = (status != PROJ_DOC_STATUS.FILE_EXIST && status != PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD?View.VISIBLE:View.INVISIBLE);
        cancleDownBtn.setVisibility(cancleDownBtnVisibilty);

        cancleDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download entry is looked up again at tap time because it may have changed
                // since bind; the views are hidden even when no entry is found.
                ProjDocDownloadItem downloadItem = ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docId);
                cancleDownBtn.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.INVISIBLE);
                helper.c(R.id.file_status_ic, R.drawable.download_alldoc_selector);
                if (downloadItem != null) {
                    ProjDocDownloadMgr.Instance().deleteDownload(downloadItem.taskId);
                }
            }
        });

        fileStatusIc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null != docStatusListener){
                    // The cancel button is passed along so the listener can show or hide it as the
                    // download starts or stops.
                    docStatusListener.onStatusClick(item, cancleDownBtn);
                }
            }
        });
    }

    public void setCheckListener(OnCheckClickListener listener) {
        this.checkListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        int itemType;
        // Positions inside the list from g() use the item's own type, 0 or 1; any other position
        // defers to super.
        if (g() != null && !g().isEmpty() && g().size() > position) {
            itemType = g().get(position).getItemType();
        } else
            itemType = super.getItemViewType(position);
        return itemType;
    }

    /**
     * With no keyword the whole text gets one color, black for documents (labelType 0) and the
     * main text color for labels (labelType 1). With a keyword, matching ignores case and only the
     * first match is colored: for "Floor Plan.dwg" and "plan" the span covers indexes 6 to 10.
     */
    private void highlightText(TextView textView, String string, int labelType) {
        SpannableStringBuilder builder = new SpannableStringBuilder(string);
        if (this.keyword == null || this.keyword.isEmpty()) {
            if (labelType == 0) {
                builder.setSpan(new ForegroundColorSpan(k.getResources().getColor(R.color.common_text_black_color)),
                        0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (labelType == 1) {
                builder.setSpan(new ForegroundColorSpan(k.getResources().getColor(R.color.common_main_txt_color)),
                        0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(builder);
        } else {
            String str = string.toLowerCase();
            String key = this.keyword.toLowerCase();
            if (str.contains(key)) {
                int nextKeywordIdx = str.indexOf(key);
                int keywordLen = key.length();
                builder.setSpan(new ForegroundColorSpan(k.getResources().getColor(R.color.common_highlight_text_color)),
                        nextKeywordIdx, nextKeywordIdx + keywordLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(builder);

        }
        TimeFormatUtils.formatText(textView);
    }

    public void setDocDetailListener(OnDetailClickListener l) {
        docDetailListener = l;
    }

    public void setDocStatusListener(OnStatusClickListener l) {
        docStatusListener = l;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Status must not be null, since switching on a null enum throws NullPointerException;
     * statuses not listed keep the current background.
     */
    private void setStatusIcon(ImageView statusIc, final PROJ_DOC_STATUS status) {

        switch (status) {
            case FILE_EXIST:
                setViewBackground(statusIc, k.getResources().getDrawable(R.drawable.project_open_selector2));
                break;
            case FILE_DOWNLOAD_ING:
                setViewBackground(statusIc, k.getResources().getDrawable(R.drawable.download_stop_selector));
                break;
            case FILE_DOWNLOAD_STOP:
                setViewBackground(statusIc, k.getResources().getDrawable(R.drawable.download_start_selector));
                break;
            case FILE_ENABLE_DOWNLOAD:
                setViewBackground(statusIc, k.getResources().getDrawable(R.drawable.download_alldoc_selector));
                break;
            case FILE_DOWNLOAD_FAILD:
                setViewBackground(statusIc,  k.getResources().getDrawable(R.drawable.download_faild_selector));
                break;
            default:
                break;
        }
    }

    /**
     * View.setBackground exists only from API 16, so older devices fall back to
     * setBackgroundDrawable.
     */
    protected void setViewBackground(ImageView view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public DropdownPopup getTreeView() {
        return treeView;
    }

    /**
     * Shows the progress view while downloading and hides it once the file exists or the download
     * failed; for stopped or downloadable states its visibility stays as it was and only the
     * progress value changes.
     */
    public void bindDocStatus(final e_2 helper, PROJ_DOC_STATUS status, int progress) {
        ImageView fileStatusIc = helper.a(R.id.file_status_ic);
        setStatusIcon(fileStatusIc, status);

        ProgressView pv = helper.a(R.id.doew);
        if(status==PROJ_DOC_STATUS.FILE_DOWNLOAD_ING){
            pv.setVisibility(View.VISIBLE);
        }
        pv.setProgress(progress);

        if (status == PROJ_DOC_STATUS.FILE_EXIST || status == PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD) {
            pv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Divider positions are set before the data is passed on so rows bound from the new data use
     * the matching positions.
     */
    public void refreshData(Stack<c> data, Pair<Integer, Integer> dividerPositions) {
        this.dividerPositions = dividerPositions;
        a(data);
    }

    public void appendData(Stack<c> data, Pair<Integer, Integer> dividerPositions) {
        this.dividerPositions = dividerPositions;
        super.b(data);
    }

    public interface OnDetailClickListener {
        void onDetailClick(String docId, BvDocInfo bvDocInfo);
    }

    public interface OnStatusClickListener {
        void onStatusClick(BvDocInfo bvDocInfo, ImageView mCancleDownBtn);
    }

    /**
     * The int it receives is the row's adapter position, as passed from the check icon click.
     */
    public interface OnCheckClickListener {
        void onCheckClick(int docId, View v);
    }
}
