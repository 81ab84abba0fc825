/*
 * Shows a list of task tags that the user can check, uncheck, search and extend with new tags,
 * then hands the checked tags back to the calling activity. start passes in the preselected tags
 * and a department id, and bindView reads them. initView wires the listeners and either fills the
 * list from TaskCache or starts a refresh, which runs GetTaskTagListJob. The job's result arrives
 * in onEventMainThread, which rebuilds allTags with locally added tags first and fetched tags
 * after them. allTags and selectedTags are handed to the adapter when it is built, and
 * filterSelectedTags trims the selection to tags still in allTags before the result is returned.
 */
package com.selroria.libtask.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libtask.R;
import com.selroria.libtask.filter.TaskCache;
import com.selroria.libtask.jobparam.TaskEntity;
import com.selroria.libtask.jobs.GetTaskTagListJob;
import com.selroria.libtask.ui.adapter.TaskTagAdapter2;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.widget.LubanSmartEditText;
import com.selroria.mylubancommon.helper.SearchHelper;
import com.selroria.lubanmobile.util.TimeUtil;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.BVSmartEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：标签列表页面
 */
public class TaskTagListActivity extends MyLubanBaseActivity {

    /**
     * 标签列表展示
     */
    private TopBar topBar;
    /**
     * Pull-to-refresh container; its listener runs requestTagList, and finishRefresh is called
     * when the result event arrives.
     */
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView tagRecyclerView;
    private TaskTagAdapter2 adapter;

    // 搜索
    private View searchView;
    private BVSmartEditText searchEditText;
    private ImageView clearSearchButton;
    /**
     * Current search text, kept so that each rebuild of allTags reapplies the same filter; it
     * starts empty, so the first filter runs with no search text.
     */
    private String keyword = "";

    // 底部确定、返回
    private RelativeLayout footer;
    private Button confirmButton;
    private Button backButton;

    private ArrayList<String> allTags = new ArrayList<>();
    /**
     * Checked tags: seeded from the intent, toggled by item clicks, and sent back to the caller on
     * confirm.
     */
    private ArrayList<String> selectedTags = new ArrayList<>();
    private String deptId;

    /**
     * Starts with request code 0; the confirm button answers with result code 1, and the extra
     * keys here must match the ones read in bindView.
     */
    public static void start(MyLubanBaseActivity from, ArrayList<String> selectTagList, String deptId) {
        final Intent intent = new Intent(from, TaskTagListActivity.class);
        intent.putExtra("TaskTagListActivity.selectTagList", selectTagList);
        intent.putExtra("TaskTagListActivity.deptId", deptId);
        from.startActivityForResult(intent, 0);
    }

    /**
     * Opts into event bus delivery, which onEventMainThread needs in order to receive the job
     * result.
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void bindView() {
        super.bindView();

        setContentView(R.layout.activity_task_tag_list);

        // The caller must supply the tag list extra, because addAll cannot take a null list; start
        // always puts one in.
        selectedTags.addAll(getIntent().getStringArrayListExtra("TaskTagListActivity.selectTagList"));
        deptId = getIntent().getStringExtra("TaskTagListActivity.deptId");

        topBar = (TopBar) getViewById(R.id.topbar_task_tag_list);

        refreshLayout = (MaterialRefreshLayout) getViewById(R.id.mrl_task_tag_list);
        tagRecyclerView = (RecyclerView) getViewById(R.id.rv_task_tag_list);

        // 搜索
        searchView = getViewById(R.id.search);
        footer = (RelativeLayout) getViewById(R.id.rlyt_footer);
        confirmButton = (Button) getViewById(R.id.btn_confirm);
        backButton = (Button) getViewById(R.id.btn_back);
    }

    @Override
    protected void initView() {
        super.initView();

        // Runs before the adapter exists, but its listeners fire only on later text changes, by
        // which time adapter has been assigned.
        initSearch();

        topBar.init(R.drawable.topbar_back_selector, -1,
                R.drawable.topbar_create_co_selector2, "标签", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                // 新建标签
                showAddTagDialog();
            }
        });

        // 标签列表展示
        tagRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new TaskTagAdapter2(R.layout.listitem_task_tag_list, allTags, selectedTags);

        tagRecyclerView.setAdapter(adapter);

        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                requestTagList();
            }
        });

        // An empty cached tagList means no earlier load, so autoRefresh triggers onRefresh and the
        // job; otherwise the cached tags, with locally added tags first, are shown without a
        // request.
        if (TaskCache.getInstance().tagList.isEmpty()) {
            refreshLayout.autoRefresh();
        } else {
            allTags.addAll(TaskCache.getInstance().addedTags);
            allTags.addAll(TaskCache.getInstance().tagList);
            adapter.filter(keyword, allTags);
            footer.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.VISIBLE);
        }

        // Toggles a tag's membership in selectedTags and swaps the checkbox image on the clicked
        // view. For example, with ["a"] selected, tapping "a" removes it and tapping "b" appends
        // it.
        adapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                ImageView checkbox = (ImageView) view.findViewById(R.id.iv_tag_check);
                String tag = (String) adapter.c(position);
                if (selectedTags.contains(tag)) {
                    selectedTags.remove(tag);
                    checkbox.setImageResource(R.drawable.picture_unselected);
                } else {
                    selectedTags.add(tag);
                    checkbox.setImageResource(R.drawable.pictures_selected);
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 返回选择的标签列表
                filterSelectedTags();
                Intent intent = new Intent();
                intent.putExtra("TaskTagListActivity.selectTagList", selectedTags);
                setResult(1, intent);
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sets up the search box: typing filters the list, and submitting saves the keyword to the
     * search history.
     */
    private void initSearch() {
        searchEditText = (BVSmartEditText) getViewById(R.id.edt_search_et);
        clearSearchButton = (ImageView) getViewById(R.id.iv_search_clear);
        searchEditText.setHint("搜索标签");

        // Empties the box, keeps focus in it and reopens the keyboard so that a new term can be
        // typed at once.
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
                searchEditText.requestFocus();
                // 键盘弹起
                DensityUtil.showKeyboard(TaskTagListActivity.this, searchEditText);
            }
        });

        searchEditText.setAfterTextChangedListener(new BVSmartEditText.AfterTextChangedListener() {
            @Override
            public void onChanged(Editable s) {
                // 显示清除按钮
                clearSearchButton.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
                // The whole of allTags is filtered again on every change; the empty-state hint is
                // set only when adapter.g() is empty afterwards.
                keyword = s.toString();

                adapter.filter(keyword, allTags);

                if (adapter.g().isEmpty()) {
                    adapter.a(TaskTagListActivity.this, R.drawable.hint_content_empty,
                            "没有搜索到相应标签信息，可新增标签", null);
                }
            }
        });

        searchEditText.setOnSearchListener(new LubanSmartEditText.SearchListener() {
            @Override
            public void onKeywordChanged(String keyword) {
                // 保存关键字
                SearchHelper.saveKeyword(searchEditText.getLowerCaseKeyword(), 15);
                // 键盘收起
                DensityUtil.hideSoftInput(TaskTagListActivity.this, searchEditText);
            }

            @Override
            public void onInputChanged() {
                // 显示匹配的搜索记录
                searchEditText.setData(SearchHelper.searchKeywords(searchEditText.getLowerCaseKeyword(), 15));
            }
        });
    }

    /**
     * Keeps each selected tag that also appears in allTags, in allTags order. For example, allTags
     * [x,y,z] with selected [z,q,x] becomes [x,z]: q is dropped and the order follows the list.
     */
    private void filterSelectedTags() {
        List<String> tmp = new ArrayList<>();

        for (String tag : allTags) {
            for (String selectedTag : selectedTags) {
                if (selectedTag.equals(tag)) {
                    tmp.add(selectedTag);
                }
            }
        }

        selectedTags.clear();
        selectedTags.addAll(tmp);
    }

    private void showAddTagDialog() {
        View view = getLayoutInflater().inflate(R.layout.view_edt_add, null);
        final EditText editText = (EditText) view.findViewById(R.id.edt_add);

        // Null button listeners together with the later getButton overrides keep the dialog open
        // on invalid input, because the default handler would dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("新建标签")
                .setView(view)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // getButton returns null until the dialog is shown, so these listeners are attached only
        // after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is checked in this order: empty, special characters, then an
                // exact, case-sensitive duplicate in allTags.
                if (editText.getText().toString().trim().isEmpty()) {
                    Toast.makeText(TaskTagListActivity.this, "标签不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // 判断是否包含非法字符
                    if (!TimeUtil.containsSpecialChar(editText.getText().toString().trim())) {
                        // 判断是否存在该标签
                        for (String tag : allTags) {
                            if (tag.equals(editText.getText().toString().trim())) {
                                Toast.makeText(TaskTagListActivity.this, "标签已经存在", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        // The new tag goes to index 0 in allTags, the adapter and
                        // TaskCache.addedTags. Because onEventMainThread prepends addedTags, it
                        // stays first after a refresh. It is not selected automatically.
                        allTags.add(0, editText.getText().toString().trim());
                        adapter.a(0, editText.getText().toString().trim());
                        TaskCache.getInstance().addedTags.add(0, editText.getText().toString().trim());
                        // The list now holds at least one tag, so the search box and footer are
                        // shown even if a failed load had hidden them.
                        footer.setVisibility(View.VISIBLE);
                        searchView.setVisibility(View.VISIBLE);

                        dialog.dismiss();
                    } else {
                        Toast.makeText(TaskTagListActivity.this, "标签包含非法字符，请重新填写", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Posting defers focus and the keyboard until the dialog's view is attached.
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                DensityUtil.showKeyboard(TaskTagListActivity.this, editText);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Hides the keyboard on every dismissal, including cancel by an outside touch.
                DensityUtil.hideSoftInput(TaskTagListActivity.this);
            }
        });
    }

    private void requestTagList() {
        // The department id given at start limits the request; the outcome comes back as a
        // GetTaskTagListResult event.
        startJob(new GetTaskTagListJob(deptId));
    }

    public void onEventMainThread(TaskEntity.GetTaskTagListResult event) {
        // Called first so the spinner stops on both success and failure.
        refreshLayout.finishRefresh();
        if (event.isSucc) {
            // Rebuilds the list from scratch. For example, addedTags [n] and fetched [a,b] give
            // allTags [n,a,b].
            allTags.clear();
            allTags.addAll(TaskCache.getInstance().addedTags);
            allTags.addAll(event.tagList);

            adapter.filter(keyword, allTags);

            // With no tags there is nothing to search or confirm, so the search box and footer are
            // hidden and the add-tag hint is shown.
            if (allTags.isEmpty()) {
                footer.setVisibility(View.GONE);
                searchView.setVisibility(View.GONE);
                adapter.a(TaskTagListActivity.this, R.drawable.hint_content_empty,
                        "没有搜索到相应标签信息，可新增标签", null);
            } else {
                footer.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.VISIBLE);
            }
        } else {
            // When isExceptionHandled is set, nothing beyond stopping the refresh happens here.
            if (!event.isExceptionHandled) {
                // 异常未被处理
                if (allTags.isEmpty()) {
                    // 加载列表失败
                    searchView.setVisibility(View.GONE);
                    footer.setVisibility(View.GONE);
                    adapter.a(TaskTagListActivity.this, R.drawable.hint_net_error,
                            event.errMsg, new c_2.b() {
                                @Override
                                public void a() {
                                    refreshLayout.autoRefresh();
                                }
                            });
                } else {
                    // 加载更新失败
                    searchView.setVisibility(View.VISIBLE);
                    footer.setVisibility(View.VISIBLE);
                    Toast.makeText(TaskTagListActivity.this, event.errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
