/*
 * Shows drawing files as a two-type list: title rows (type 1, MenuTitleItem) head groups and file
 * rows (type 2, DwgItem) carry a DwgInfo and a group id, with RECENT_GROUP and LOCAL_GROUP telling
 * groups apart. Binding a file row combines its name, highlighted where it matches searchKeyword,
 * with the modify time, a download icon and progress taken from ProjDocUtils and
 * ProjDocDownloadMgr, and, for recent rows only, an update badge. Taps on the row's buttons go to
 * the DwgActionListener when one is set. updateRecentList and removeDocItem select title and file
 * rows by type and groupId within the item list reached through g().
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

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.g;
import com.selroria.drawings.R;
import com.selroria.drawings.jobparam.GetDwgFileListEvent;
import com.selroria.drawings.storage.DrawingUtils;
import com.selroria.lbcommon.fileicon.FileIcons;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord.PROJ_DOC_STATUS;
import com.selroria.mylubancommon.ui.view.ProgressView;
import com.selroria.mylubancommon.util.DateUtils;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.util.ArrayList;
import java.util.List;

public class DwgListAdapter2 extends g<com.chad.library.a.a.c.c> {

    /** 最近打开分组 */
    public static int RECENT_GROUP = 0;
    /**
     * Group id for local files; getDwgFiles and removeDocItem read this group.
     */
    public static int LOCAL_GROUP = 1;

    private Context context;
    /**
     * Read by bindDocName when a row is bound, so a new keyword reaches rows only as they are
     * bound again.
     */
    private String searchKeyword;
    private List<com.chad.library.a.a.c.c> dataList = new ArrayList<>();
    private DwgActionListener listener;

    public DwgListAdapter2(List<com.chad.library.a.a.c.c> data, Context context, DwgActionListener listener) {
        super(data);
        this.context = context;
        this.listener = listener;

        // View type 1 is paired with the menu title layout and type 2 with the file layout,
        // matching the getItemType values of MenuTitleItem and DwgItem.
        this.a(1, R.layout.listitem_menu_dwg);
        this.a(2, R.layout.listitem_dwg_file);
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    /**
     * 更新最近打开的数据
     */
    public void updateRecentList(List<com.chad.library.a.a.c.c> recentList) {
        // Walks from the last index down to 0 and passes to b every row, title or file, whose
        // groupId is RECENT_GROUP; rows of other groups are left alone.
        for (int i = g().size() - 1; i > -1; i--) {
            com.chad.library.a.a.c.c item = g().get(i);
            if (item.getItemType() == 1 && ((MenuTitleItem) item).groupId == RECENT_GROUP) {
                b(i);
            }
            if (item.getItemType() == 2 && ((DwgItem) item).groupId == RECENT_GROUP) {
                b(i);
            }
        }

        // An empty recentList adds nothing, not even the title; otherwise the files and then the
        // title are each passed to a at index 0, the title last.
        if (!recentList.isEmpty()) {
            a(0, recentList);
            a(0, new MenuTitleItem(RECENT_GROUP, "最近打开"));
        }
    }

    public void removeDocItem(String docId) {
        for (int i = g().size() - 1; i > -1; i--) {
            com.chad.library.a.a.c.c item = g().get(i);
            // Each file row's dwgInfo.docId must be non-null, since equals is called on it; rows
            // with the given docId are matched in any group.
            if (item.getItemType() == 2 && ((DwgItem) item).dwgInfo.docId.equals(docId)) {
                b(i);
            }
        }

        // When no recent files remain, only index 0 is checked for the recent title row.
        if (DrawingUtils.extractDwgInfos(g(), RECENT_GROUP).size() == 0 && !g().isEmpty()) {
            com.chad.library.a.a.c.c item = g().get(0);
            if (item.getItemType() == 1 && ((MenuTitleItem) item).groupId == RECENT_GROUP) {
                b(0);
            }
        }
        // Once no local files remain, the local title is looked for across the whole list.
        if (DrawingUtils.extractDwgInfos(g(), LOCAL_GROUP).isEmpty()) {
            for (int i = g().size() - 1; i > -1; i--) {
                com.chad.library.a.a.c.c item = g().get(i);
                if (item.getItemType() == 1 && ((MenuTitleItem) item).groupId == LOCAL_GROUP) {
                    b(i);
                }
            }
        }

        // With no rows left, an empty list goes to a, and the hint image and the empty-search text
        // go to the four-argument a.
        if (g() == null || g().isEmpty()) {
            a(new ArrayList<>());
            this.a(context, R.drawable.hint_content_empty, "没有搜索到DWG图纸资料", null);
        }

    }

    @Override
    protected void a(final e_2 holder, com.chad.library.a.a.c.c item) {
        // Title rows only need their title text; a type other than 1 or 2 binds nothing.
        switch (item.getItemType()) {
            case 1:
                MenuTitleItem titleItem = (MenuTitleItem) item;
                holder.a(R.id.tv_menu_dwg, titleItem.title);
                break;
            case 2:
                final DwgItem dwgItem = (DwgItem) item;
                final GetDwgFileListEvent.DwgInfo info = dwgItem.dwgInfo;

                String docId = info.docId;
                // The extension is stripped only when the name contains a dot followed by
                // info.extension anywhere: "plan.dwg" with extension "dwg" qualifies, while "plan"
                // is shown unchanged.
                String displayName = info.fileName;
                //没有后缀名
                if (!TextUtils.isEmpty(displayName) && displayName.contains("." + info.extension)) {
                    displayName = FileUtil.getFileNameWithoutExtension(displayName);
                }
                String formatName = info.extension;
                String openInfo = DateUtils.formatTimeMillis(info.modifyTimeMills, true);

                bindDocName(holder, displayName);

                // -1 stands for no known progress; it is replaced only when the file is
                // downloading or paused and the download manager has a record for docId.
                int progress = -1;
                PROJ_DOC_STATUS docStatus = ProjDocUtils.getDocStatusChecked(dwgItem.groupId, info.docId, info.fileUUID);
                if (docStatus == PROJ_DOC_STATUS.FILE_DOWNLOAD_ING
                        || docStatus == PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP) {
                    DownloadRecord.ProjDocDownloadItem downloadItem =
                            com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr.Instance().getFileDownloadInfoByDocId(docId);
                    progress = downloadItem != null ? downloadItem.progress : -1;
                }
                this.updateDownloadState(holder, docStatus, progress);

                // The open-time view is always hidden here; the modify time takes its place.
                holder.e(R.id.time_open, View.GONE);

                holder.e(R.id.doc_modify_time, View.VISIBLE);
                holder.a(R.id.doc_modify_time, openInfo);
                // An empty formatted time disables the detail icon, so onDetailClick can only fire
                // for rows with a time.
                if (TextUtils.isEmpty(openInfo)) {
                    holder.a(R.id.doc_detail_ic, 0.5f);
                    holder.a(R.id.doc_detail_ic).setEnabled(false);
                } else {
                    holder.a(R.id.doc_detail_ic, 255.0f);
                    holder.a(R.id.doc_detail_ic).setEnabled(true);
                    holder.a(R.id.doc_detail_ic, new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            if (listener != null) {
                                listener.onDetailClick(info);
                            }
                        }
                    });
                }

                holder.a(R.id.proj_doc_ic, FileIcons.getIconResId(formatName));
                // The click handlers capture info, dwgItem and holder, so a tap reports the data
                // this holder was last bound with.
                holder.a(R.id.file_status_ic, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        if (listener != null) {
                            listener.onFileOpen(dwgItem.groupId, info, holder.a());
                        }
                    }
                });
                holder.a(R.id.cancle_down_btn, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        if (listener != null) {
                            listener.onCancelDownload(info, holder);
                        }
                    }
                });

                // The badge is shown only for recent rows: NORMAL hides it, UPDATE shows "new" and
                // DELETE shows "delete"; rows of other groups always hide it.
                if (dwgItem.groupId == RECENT_GROUP) {
                    //显示更新状态
                    switch (info.updateStatus) {
                        case NORMAL:
                            holder.e(R.id.tv_dwg_modify, View.GONE);
                            break;
                        case UPDATE:
                            holder.e(R.id.tv_dwg_modify, View.VISIBLE);
                            holder.a(R.id.tv_dwg_modify, "new");
                            break;
                        case DELETE:
                            holder.e(R.id.tv_dwg_modify, View.VISIBLE);
                            holder.a(R.id.tv_dwg_modify, "delete");
                            break;
                    }
                } else {
                    holder.e(R.id.tv_dwg_modify, View.GONE);
                }
                break;
        }
    }

    /**
     * Returns the local group's file infos only, as extracted by DrawingUtils from the current
     * rows.
     */
    public List<GetDwgFileListEvent.DwgInfo> getDwgFiles() {
        return DrawingUtils.extractDwgInfos(g(), LOCAL_GROUP);
    }

    /**
     * Does nothing for a null view or status; a status outside the five listed leaves the current
     * icon as it is.
     */
    private void updateStatusIcon(ImageView statusIc, PROJ_DOC_STATUS status) {
        if (statusIc == null || status == null) {
            return;
        }

        switch (status) {
            case FILE_EXIST:
                statusIc.setImageResource(R.drawable.project_open_selector2);
                break;
            case FILE_ENABLE_DOWNLOAD:
                statusIc.setImageResource(R.drawable.download_alldoc_selector);
                break;
            case FILE_DOWNLOAD_ING:
                statusIc.setImageResource(R.drawable.download_stop_selector);
                break;
            case FILE_DOWNLOAD_STOP:
                statusIc.setImageResource(R.drawable.download_start_selector);
                break;
            case FILE_DOWNLOAD_FAILD:
                statusIc.setImageResource(R.drawable.download_faild_selector);
                break;
        }
    }

    /**
     * Binding calls this with -1 when no download record applies. The progress view shows only
     * while downloading or paused and is otherwise INVISIBLE, keeping its space; the cancel button
     * hides only for FILE_EXIST and FILE_ENABLE_DOWNLOAD, so it shows for downloading, paused,
     * failed and null status.
     */
    public void updateDownloadState(final e_2 holder, PROJ_DOC_STATUS status, int progress) {
        ImageView statusIc = holder.a(R.id.file_status_ic);
        updateStatusIcon(statusIc, status);

        if (status == PROJ_DOC_STATUS.FILE_DOWNLOAD_ING
                || status == PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP) {
            holder.e(R.id.doew, View.VISIBLE);
            ProgressView downloadView = holder.a(R.id.doew);
            downloadView.setProgress(progress);
        } else {
            holder.e(R.id.doew, View.INVISIBLE);
        }

        holder.a(R.id.cancle_down_btn).setVisibility(status == PROJ_DOC_STATUS.FILE_EXIST
                || status == PROJ_DOC_STATUS.FILE_ENABLE_DOWNLOAD ? android.view.View.INVISIBLE : android.view.View.VISIBLE);
    }

    /**
     * Matching is case-insensitive and only the first occurrence is coloured. Example: name
     * "FloorPlan" with keyword "plan": the lowered name "floorplan" holds it at index 5, so
     * characters 5 to 9 of the original, "Plan", take the highlight colour.
     */
    private void bindDocName(e_2 holder, String origName) {
        //搜索关键字加颜色显示
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(origName);
        if (searchKeyword != null && !searchKeyword.isEmpty()) {
            origName = origName.toLowerCase();
            String searchKeyLower = searchKeyword.toLowerCase();
            if (origName.contains(searchKeyLower)) {
                int start = origName.indexOf(searchKeyLower);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.common_highlight_text_color));
                spanBuilder.setSpan(colorSpan, start, start + searchKeyLower.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView view = holder.a(R.id.doc_name_txt);
                view.setText(spanBuilder);
            } else {
                holder.a(R.id.doc_name_txt, spanBuilder.toString());
            }
        } else {
            holder.a(R.id.doc_name_txt, spanBuilder.toString());
        }
    }

    /**
     * A group header at level 0 and of type 1; groupId tells which group it heads.
     */
    public static class MenuTitleItem extends com.chad.library.a.a.c.a_2<DwgListAdapter2.DwgItem> implements com.chad.library.a.a.c.c {
        public int groupId;
        public String title;
        public MenuTitleItem() {

        }
        public MenuTitleItem(int groupId, String title) {
            this.groupId = groupId;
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

        /**
         * Ignores the argument and always passes true, so a header stays expanded.
         */
        @Override
        public void setExpanded(boolean expanded) {
            super.setExpanded(true);
        }
    }

    public static class DwgItem implements com.chad.library.a.a.c.c {
        public int groupId;
        public GetDwgFileListEvent.DwgInfo dwgInfo;

        /**
         * groupId is not set here and stays 0, the initial value of RECENT_GROUP, until the caller
         * assigns it.
         */
        public DwgItem(GetDwgFileListEvent.DwgInfo dwgInfo) {
            this.dwgInfo = dwgInfo;
        }

        @Override
        public int getItemType() {
            return 2;
        }
    }

    /**
     * onFileOpen also receives the row's group id and the view from holder.a(), and
     * onCancelDownload receives the holder itself.
     */
    public interface DwgActionListener {
        void onFileOpen(int groupId, GetDwgFileListEvent.DwgInfo dwgInfo, android.view.View statusBtn);
        void onDetailClick(GetDwgFileListEvent.DwgInfo dwgInfo);
        void onCancelDownload(GetDwgFileListEvent.DwgInfo dwgInfo, e_2 holder);
    }
}
