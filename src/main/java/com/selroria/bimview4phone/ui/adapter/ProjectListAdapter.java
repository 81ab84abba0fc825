/*
 * Binds ProjectInfo entries of three types registered in the constructor. Empty and error entries
 * share the hint layout and differ only in their text, while project entries bind the inner
 * ProjectBVMInfo. searchKey is kept non-null and is read at bind time for the name highlight.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.widget.ImageView;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.g;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ProjectEvent;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mylubancommon.events.LibBimCommonEvent;
import com.selroria.mylubancommon.ui.view.HighlightTextView;
import com.selroria.mylubancommon.util.AppHelper;

import java.util.List;

/**
 * The project list: project rows (name with the search key marked, department, type icon and
 * thumbnail), the "no project" row and the retry row.
 */
public class ProjectListAdapter extends g<ProjectEvent.ProjectInfo> {
    private String searchKey = "";

    public ProjectListAdapter(List<ProjectEvent.ProjectInfo> data) {
        super(data);
        a(ProjectEvent.ProjectInfo.TYPE_PROJECT, R.layout.listitem_project);
        a(ProjectEvent.ProjectInfo.TYPE_EMPTY, R.layout.listitem_project_hint);
        a(ProjectEvent.ProjectInfo.TYPE_ERROR, R.layout.listitem_project_hint);
    }

    public void setSearchKey(String searchKey) {
        // Null becomes empty, so binding never passes null as the highlight key; no refresh
        // happens here.
        this.searchKey = searchKey == null ? "" : searchKey;
    }

    @Override
    protected void a(e_2 helper, ProjectEvent.ProjectInfo item) {
        // The hint types return before item.info is read, so they need no project info.
        if (item.type == ProjectEvent.ProjectInfo.TYPE_EMPTY) {
            helper.a(R.id.tv_project_hint, "没有搜索到相应工程");
            return;
        }
        if (item.type == ProjectEvent.ProjectInfo.TYPE_ERROR) {
            helper.a(R.id.tv_project_hint, "加载失败，点击重试");
            return;
        }
        // The shown name is projName plus a suffix built by AppHelper from projModle, highlighted
        // with searchKey.
        LibBimCommonEvent.ProjectBVMInfo info = item.info;
        ((HighlightTextView) helper.a(R.id.tv_project_name)).setHighlightText(
                AppHelper.appendProjectSuffix(info.projName, info.projModle), searchKey);
        helper.a(R.id.tv_project_dept_name, info.deptName);
        // A null projType gets the unmatched-type icon without calling AppHelper.
        helper.a(R.id.iv_project_type, info.projType == null ? R.drawable.project_type_unmatch_ic : AppHelper.projectTypeIcon(info.projType));
        ImageView cover = helper.a(R.id.iv_project_cover);
        // Without a small picture the default cover is set directly, so a recycled row does not
        // keep another project's picture.
        if (info.picFileInfo != null && info.picFileInfo.smallPicFileInfo != null) {
            ImageLoaderHelper.getInstance().displayImage(info.picFileInfo.smallPicFileInfo.fileUUID, cover,
                    ImageLoaderHelper.createDiskOptions(R.drawable.default_myluban_104x80, R.drawable.default_myluban_104x80));
        } else {
            cover.setImageResource(R.drawable.default_myluban_104x80);
        }
    }
}
