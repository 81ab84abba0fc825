/*
 * Binds combined search results into one list with three row kinds: section titles, organisations
 * and projects. Each item is chosen by getItemType() and cast to its matching class. Row clicks go
 * to a SearchItemListener given through setListener. That field is read at click time, so the
 * listener may be set or replaced after rows are bound. Organisation and project names pass
 * through highlightText, which colours the first case-insensitive match of the keyword from
 * setKeyword.
 */
package com.selroria.myluban.colligatesearch;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.g;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.myluban.R;
import com.selroria.myluban.common.SearchType;
import com.selroria.myluban.home.GetDeptsEvent;
import com.selroria.mylubancommon.events.LibBimCommonEvent;
import com.selroria.mylubancommon.util.AppHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

/**
 * 综合搜索Adapter
 */
public class ColligateSearchAdapter extends g<c> {

    /**
     * Null until setListener is called; every click handler checks it, so clicks before then do
     * nothing.
     */
    private SearchItemListener listener;


    private DisplayImageOptions deptImageOptions;
    private final DisplayImageOptions projectImageOptions;


    public ColligateSearchAdapter(List<c> data) {
        super(data);
        // 1：标题，2：组织，3：项目
        a(1, R.layout.listitem_multiplesearch_title);
        a(2, R.layout.listitem_multiplesearch_dept);
        a(3, R.layout.listitem_multiplesearch_proj);
        // Each call passes the same drawable for both images; the dept options serve organisation
        // icons and the project options serve project covers.
        deptImageOptions = ImageLoaderHelper.createOptions(R.drawable.ic_default_dept, R.drawable.ic_default_dept);
        projectImageOptions = ImageLoaderHelper.createOptions(R.drawable.default_myluban_104x80, R.drawable.default_myluban_104x80);
    }

    public void setListener(SearchItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected void a(e_2 helper, final c item) {
        // A null item binds nothing.
        if (item != null) {
            switch (item.getItemType()) {
                case 1:
                    // The cast relies on every item that reports type 1 being a
                    // SearchDataTitleItem; a mismatch throws ClassCastException, and the same
                    // holds for types 2 and 3.
                    final ColligateSearchEvent.SearchDataTitleItem titleItem = (ColligateSearchEvent.SearchDataTitleItem) item;
                    helper.a(R.id.tv_title_name, titleItem.titleNmae);
                    helper.e(R.id.tv_more, titleItem.isShowMoreView ? View.VISIBLE : View.GONE);
                    // The more-click handler is attached only when the more link is visible, so a
                    // hidden link gets no new handler.
                    if (titleItem.isShowMoreView) {
                        helper.a(R.id.tv_more, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onMoreClick(titleItem.searchType);
                                }
                            }
                        });
                    }
                    // The divider is hidden only for the row at layout position 0, so the list
                    // never starts with a separator line above the first title.
                    helper.e(R.id.divider_group, helper.getLayoutPosition() == 0 ? View.GONE : View.VISIBLE);
                    break;
                case 2:
                    final GetDeptsEvent.DeptEntityWeb deptItem = (GetDeptsEvent.DeptEntityWeb) item;
                    TextView name = (TextView) helper.a(R.id.tv_name);
                    highlightText(name, deptItem.deptName);

                    // A followed organisation shows the two-line unfollow label; any other shows
                    // the single follow label.
                    String attentionText = deptItem.attention ? "取消\n关注" : "关注";
                    helper.a(R.id.tv_search_attention, attentionText);
                    ImageView iv_icon = (ImageView) helper.a(R.id.iv_icon);
                    // An empty or null uuid skips the loader and sets the default icon directly;
                    // otherwise the uuid is passed as the image URI.
                    if (!TextUtils.isEmpty(deptItem.uuid)) {
                        ImageLoaderHelper.getInstance().displayImage(deptItem.uuid, iv_icon, deptImageOptions);
                    } else {
                        iv_icon.setImageResource(R.drawable.ic_default_dept);
                    }

                    // Three areas of the row each report a different action (the whole row, the
                    // follow button area and the info area), and each passes the same deptItem.
                    helper.a(R.id.ll_search_dept,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        listener.onDeptClick(deptItem);
                                    }
                                }
                            });
                    helper.a(R.id.rlly_search_attention,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        listener.onAttentionClick(deptItem);
                                    }
                                }
                            });
                    helper.a(R.id.rlly_deptInfo,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        listener.onDeptInfoClick(deptItem);
                                    }
                                }
                            });
                    break;
                case 3:
                    LibBimCommonEvent.ProjectBVMInfo projectItem = (LibBimCommonEvent.ProjectBVMInfo) item;
                    TextView tv_all_project_name = (TextView) helper.a(R.id.tv_all_project_name);
                    highlightText(tv_all_project_name, projectItem.projName);
                    helper.a(R.id.tv_all_project_department_name, projectItem.deptName);

                    ImageView coverView = (ImageView) helper.a(R.id.iv_all_project_cover);
                    // Each link of the picFileInfo chain is checked before fileUUID is read, so a
                    // project without picture info gets the default cover instead of throwing.
                    if (projectItem.picFileInfo != null && projectItem.picFileInfo.smallPicFileInfo != null && !TextUtils.isEmpty(projectItem.picFileInfo.smallPicFileInfo.fileUUID)) {
                        ImageLoaderHelper.getInstance().displayImage(projectItem.picFileInfo.smallPicFileInfo.fileUUID, coverView, projectImageOptions);
                    } else {
                        coverView.setImageResource(R.drawable.default_myluban_104x80);
                    }

                    // projType is a boxed Integer, and intValue() on null would throw; a null type
                    // therefore gets the unmatch icon.
                    if (projectItem.projType == null) {
                        helper.a(R.id.iv_all_project_type, R.drawable.project_type_unmatch_ic);
                    } else {
                        helper.a(R.id.iv_all_project_type, AppHelper.projectTypeIcon(projectItem.projType.intValue()));
                    }
                default:
                    break;
            }
        }
    }

    public interface SearchItemListener {
        void onMoreClick(SearchType searchType);

        void onAttentionClick(GetDeptsEvent.DeptEntityWeb dept);

        void onDeptClick(GetDeptsEvent.DeptEntityWeb dept);

        void onDeptInfoClick(GetDeptsEvent.DeptEntityWeb dept);
    }

    private String keyword;

    /**
     * Only rows bound after this call use the new keyword; rows already bound keep their old
     * highlight until they are bound again.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * 高亮显示文本中第一个匹配的关键词（忽略大小写）
     */
    private void highlightText(TextView textView, String originText) {
        // Null or empty text or keyword sets the text unchanged, and no span is built.
        if (originText == null || originText.isEmpty() || keyword == null || keyword.isEmpty()) {
            textView.setText(originText);
            return;
        }

        // Both strings are lowercased so the match ignores case, while the span is applied to the
        // original text to keep its casing. Example: keyword "ab" in "XAbc" gives "xabc", start 1,
        // end 3, so "Ab" is coloured.
        String lowerOriginText = originText.toLowerCase();
        String lowerKeyword = keyword.toLowerCase();
        // Only the first occurrence is coloured; later matches stay plain.
        if (lowerOriginText.contains(lowerKeyword)) {
            SpannableStringBuilder spannable = new SpannableStringBuilder(originText);
            int start = lowerOriginText.indexOf(lowerKeyword);
            int end = start + lowerKeyword.length();
            // SPAN_EXCLUSIVE_EXCLUSIVE stops the colour from spreading to text inserted at either
            // edge of the match.
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#FF3F71")),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            textView.setText(spannable);
        } else {
            textView.setText(originText);
        }
    }

}
