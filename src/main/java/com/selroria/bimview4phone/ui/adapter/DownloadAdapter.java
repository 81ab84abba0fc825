/*
 * Binds DownloadManageFragment.DownloadSection entries into one list where each entry is either a
 * group header or a download row: itemTypeAt picks the type from isHeader, and layoutForType maps
 * it to the header layout or to the row layout given to the constructor. Row binding reads the
 * ProjDocDownloadItem in section.t.item and sends its three clickable areas to the single
 * OnButtonClickListener, passing the holder along so the listener can act on that row. setEditMode
 * is the only setter, and it refreshes the whole list because the check mark, the delete controls
 * and swiping all depend on it.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.ui.fragment.DownloadManageFragment;
import com.selroria.lbcommon.fileicon.FileIcons;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.ProgressView;
import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeItemLayout;

import java.util.List;

/**
 * Sectioned download list: a header row per group, then its downloads. A download row shows the
 * file, its state and progress; in edit mode a check mark replaces the swipe delete button.
 */
public class DownloadAdapter extends c_2<DownloadManageFragment.DownloadSection> {
    /**
     * Type code returned for header entries; rows return 0, which layoutForType leaves to the
     * superclass.
     */
    private static final int SECTION_HEADER = 1;
    private final int headerLayoutResId;
    private final OnButtonClickListener listener;
    /**
     * Search term bound together with the file name; it is final, so a new term needs a new
     * adapter.
     */
    private final String keyword;
    /**
     * When true, rows show the check image, hide the cancel and swipe delete buttons, and turn
     * swiping off.
     */
    private boolean editMode;

    public DownloadAdapter(int layoutResId, int headerLayoutResId, List<DownloadManageFragment.DownloadSection> data,
                           OnButtonClickListener listener, Context context, String keyword) {
        super(layoutResId, data);
        this.headerLayoutResId = headerLayoutResId;
        this.listener = listener;
        this.keyword = keyword;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    protected int itemTypeAt(int index) {
        // Each entry carries its own isHeader flag, so the type is decided per position.
        return n_2.get(index).isHeader ? SECTION_HEADER : 0;
    }

    @Override
    protected int layoutForType(int viewType) {
        return viewType == SECTION_HEADER ? headerLayoutResId : super.layoutForType(viewType);
    }

    @Override
    protected void a(final e_2 helper, DownloadManageFragment.DownloadSection section) {
        // Header entries carry only the group title, and returning here skips every row binding.
        if (section.isHeader) {
            helper.a(R.id.tv_group_title, section.header);
            return;
        }
        final DownloadRecord.ProjDocDownloadItem item = section.t.item;
        // The name gets FileExt appended only when getFileExtension returns null for FileName:
        // FileName "plan" with FileExt "dwg" shows "plan.dwg", while "plan.dwg" is shown as it is.
        String name = FileUtil.getFileExtension(item.FileName) != null ? item.FileName : item.FileName + "." + item.FileExt;
        helper.a(R.id.doc_name_txt, name, keyword);
        TimeFormatUtils.formatText((TextView) helper.a(R.id.doc_name_txt));
        helper.a(R.id.doc_modify_time, item.UpdateTime);
        helper.a(R.id.proj_doc_ic, FileIcons.getIconResId(item.FileExt));
        helper.e(R.id.iv_doc_check, editMode ? View.VISIBLE : View.GONE);
        helper.a(R.id.iv_doc_check, section.t.selected ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck);

        // The status icon follows fileStatus: open for an existing file, stop while downloading,
        // start when paused, the failure icon after a failure, and the download icon for any other
        // state.
        int icon;
        switch (item.fileStatus) {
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
        // Once the file exists, the progress bar is INVISIBLE, so its space is kept; the cancel
        // button is also hidden in edit mode.
        boolean finished = item.fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST;
        ProgressView progressView = helper.a(R.id.doew);
        progressView.setProgress(item.progress);
        progressView.setVisibility(finished ? View.INVISIBLE : View.VISIBLE);
        helper.e(R.id.cancle_down_btn, finished || editMode ? View.INVISIBLE : View.VISIBLE);

        // A tap on the status icon leaves the open, start or stop choice to the listener, which
        // gets both the item and the holder.
        helper.a(R.id.file_status_ic, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemButtonClick(item, helper);
            }
        });
        // One delete handler serves both the cancel button and the swipe delete button; it closes
        // the row's SwipeItemLayout before notifying the listener, so the row is not left swiped
        // open.
        View.OnClickListener delete = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SwipeItemLayout) helper.a()).close();
                listener.onItemDelete(item, helper);
            }
        };
        helper.a(R.id.cancle_down_btn, delete);
        helper.a(R.id.tv_doc_delete, delete);
        // In edit mode the swipe delete button is GONE and swiping is disabled.
        helper.e(R.id.tv_doc_delete, editMode ? View.GONE : View.VISIBLE);
        ((SwipeItemLayout) helper.a()).setSwipeEnable(!editMode);
        helper.a(R.id.doc_detail_ic, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showProjectInfo(toDocInfo(item));
            }
        });
    }

    /**
     * Copies the download item into the BvDocInfo shape that showProjectInfo takes; a null ProjID
     * becomes 0, a null fileType becomes 1, and DocType is narrowed to int.
     */
    private static AddAttachBaseAdapter.BvDocInfo toDocInfo(DownloadRecord.ProjDocDownloadItem item) {
        AddAttachBaseAdapter.BvDocInfo doc = new AddAttachBaseAdapter.BvDocInfo();
        doc.docId = item.DocID;
        doc.fileuuid = item.FileUUID;
        doc.filename = item.FileName;
        doc.extension = item.FileExt;
        doc.filesize = item.fileSize;
        doc.ppid = item.ProjID == null ? 0 : item.ProjID;
        doc.enterpriseId = item.enterpriseId;
        doc.fileType = item.fileType == null ? 1 : item.fileType;
        doc.docType = (int) item.DocType;
        doc.relType = item.RelateInfo;
        doc.weaveTime = item.weaveTime;
        doc.modifyTime = item.UpdateTime;
        doc.modifyUser = item.UpdatePerson;
        doc.tags = item.docTagList;
        doc.thumbnailUuid = item.thumbnailUuid;
        doc.deptId = item.deptId;
        return doc;
    }

    /**
     * Receives all row actions; both callbacks other than showProjectInfo also get the holder of
     * the touched row.
     */
    public interface OnButtonClickListener {
        void showProjectInfo(AddAttachBaseAdapter.BvDocInfo docInfo);

        void onItemButtonClick(DownloadRecord.ProjDocDownloadItem item, e_2 holder);

        void onItemDelete(DownloadRecord.ProjDocDownloadItem item, e_2 holder);
    }
}
