/*
 * Lets the user pick a hazard type and a content entry for one element, then returns them to the
 * caller with request code 30. A pull-to-refresh runs GetCoTroubleTypeListJob, and its result
 * event triggers applyKeywordFilter. The filter reads the type list from TroubleConfig's
 * troubleTypeMap for elementId, not from the result object. A search action filters that stored
 * list locally with no new request. Tapping a content row sends back its parent type's id and name
 * together with the content and description.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.config.TroubleConfig;
import com.selroria.bimview4phone.events.CollaborationEvent;
import com.selroria.bimview4phone.jobs.GetCoTroubleTypeListJob;
import com.selroria.bimview4phone.ui.adapter.CoTroubleTypeAdapter;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.ClearEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择隐患种类
 *
 */
public class ChooseCoTroubleTypeActivity extends MyLubanBaseActivity {

    private TopBar topBar;
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ClearEditText searchInput;

    private CoTroubleTypeAdapter adapter;

    /**
     * Key into TroubleConfig's troubleTypeMap and the first argument of the list job's parameter.
     */
    private String elementId;
    /**
     * The first refresh passes false as the job parameter's second argument and every later
     * refresh passes true.
     */
    private boolean firstLoad = true;
    /**
     * Taken from the search box on each search action and on each refresh, so a refresh applies
     * the text currently typed.
     */
    private String keyword;

    /**
     * The caller receives the choice in onActivityResult under request code 30, with extras keyed
     * by the ChooseCoTroubleTypeActivity. prefix.
     */
    public static void start(Activity activity, String elementId) {
        Intent intent = new Intent(activity, ChooseCoTroubleTypeActivity.class);
        intent.putExtra("ChooseCoTroubleTypeActivity.elementId", elementId);
        activity.startActivityForResult(intent, 30);
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void bindView() {
        // The layout is set here, and elementId is read before the views are looked up; initView
        // depends on elementId being set.
        setContentView(R.layout.activity_choose_co_trouble_type);

        elementId = getIntent().getStringExtra("ChooseCoTroubleTypeActivity.elementId");

        topBar = (TopBar) findViewById(R.id.topbar_choose_co_trouble_type);
        refreshLayout = (MaterialRefreshLayout) findViewById(R.id.mrl_choose_co_trouble_type);
        recyclerView = (RecyclerView) findViewById(R.id.rv_choose_co_trouble_type);
        searchInput = (ClearEditText) findViewById(R.id.bvedt_search);
    }

    @Override
    protected void initView() {
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "选择隐患", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        searchInput.setHint("请输入隐患类别/隐患内容关键字");
        // Only the IME search action filters. Returning false leaves the action unconsumed for any
        // further handling.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if( actionId == EditorInfo.IME_ACTION_SEARCH ) {
                    keyword = searchInput.getText().toString();
                    applyKeywordFilter();
                }
                return false;
            }
        });

        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                keyword = searchInput.getText().toString();
                startJob(new GetCoTroubleTypeListJob(new CollaborationEvent.GetCoTroubleTypeListParam(elementId, !firstLoad)));
                firstLoad = false;
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CoTroubleTypeAdapter(null);
        recyclerView.setAdapter(adapter);

        // Type-0 items are CoTroubleType headers, and the branch picks adapter.b or adapter.a from
        // the header's isExpanded flag. Type-1 items are CoTroubleContent rows.
        adapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {

                c multiItemEntity = (c) adapter.c(position);

                switch (multiItemEntity.getItemType()) {
                    case 0:
                        //展开二级节点
                        CollaborationEvent.CoTroubleType lv0 = (CollaborationEvent.CoTroubleType) multiItemEntity;
                        if (lv0.isExpanded()) {
                            adapter.b(position, false);
                        } else {
                            adapter.a(position, false);
                        }
                        break;
                    case 1:
                        //完成选择动作= 返回数据并finish
                        CollaborationEvent.CoTroubleContent lv1 = (CollaborationEvent.CoTroubleContent) multiItemEntity;
                        Intent intent = new Intent();
                        // The parent header is found from the child's position. If it is null, no
                        // result is set and the screen stays open.
                        CollaborationEvent.CoTroubleType parent = (CollaborationEvent.CoTroubleType) adapter.c(adapter.d(lv1));
                        if (null != parent) {
                            intent.putExtra("ChooseCoTroubleTypeActivity.typeId", parent.dangerTypeId);
                            intent.putExtra("ChooseCoTroubleTypeActivity.typeName", parent.dangerTypeName);
                            intent.putExtra("ChooseCoTroubleTypeActivity.content", lv1.content);
                            intent.putExtra("ChooseCoTroubleTypeActivity.desc", lv1.description);
                            ChooseCoTroubleTypeActivity.this.setResult(RESULT_OK, intent);
                            ChooseCoTroubleTypeActivity.this.finish();
                        }
                        break;
                }

            }
        });

        // Starts the first load, which runs the list job through the refresh listener.
        refreshLayout.autoRefresh();
    }

    /**
     * With no keyword, every type is kept collapsed with all its dangerLibs. Otherwise a type
     * whose name contains the keyword is kept whole and collapsed. Any other type is kept expanded
     * with only its matching contents, which are added right after it in the flat list. Example:
     * keyword "fire" and type "Electrical" with contents "fire exit blocked" and "cable loose"
     * give [Electrical, fire exit blocked]. Matching is a case-sensitive substring test.
     */
    private void applyKeywordFilter() {
        if( TextUtils.isEmpty(keyword) ) {
            keyword = "";
        }
        List<CollaborationEvent.CoTroubleType> list = TroubleConfig.getInstance().troubleTypeMap.get(elementId);
        List<c> tmpList = new ArrayList<>();
        for(CollaborationEvent.CoTroubleType type : list) {
            if( TextUtils.isEmpty(keyword) ) {
                type.setExpanded(false);
                type.setSubItems(type.dangerLibs);
                tmpList.add(type);
            } else {
                if( type.dangerTypeName.contains(keyword) ) {
                    type.setExpanded(false);
                    type.setSubItems(type.dangerLibs);
                    tmpList.add(type);
                } else {
                    List<CollaborationEvent.CoTroubleContent> tmpContentList = new ArrayList<>();
                    for (CollaborationEvent.CoTroubleContent content : type.dangerLibs) {
                        if (content.content.contains(keyword)) {
                            tmpContentList.add(content);
                        }
                    }
                    if(!tmpContentList.isEmpty()) {
                        type.setExpanded(true);
                        type.setSubItems(tmpContentList);
                        tmpList.add(type);
                        tmpList.addAll(tmpContentList);
                    }
                }
            }
        }
        adapter.setSearchKeyword(keyword);
        // No match at all clears the list and shows the empty-search hint.
        if( tmpList.isEmpty() ) {
            adapter.a((List) null);
            adapter.a(this, R.drawable.hint_content_empty, "没有搜索到相关内容", null);
        } else {
            adapter.a(tmpList);
        }
    }

    /**
     * Always ends the refresh animation first. A success with an empty list shows the empty hint
     * with the result's message. A success with a null list falls into the failure branch. For a
     * failure that was not already handled, if adapter.g() is empty, the network-error state is
     * shown with a callback that refreshes again; otherwise only a toast is shown.
     */
    public void onEventMainThread(CollaborationEvent.GetCoTroubleTypeListResult result) {
        refreshLayout.finishRefresh();
        if( result.isSucc && null != result.typeList ) {
            if( result.typeList.isEmpty() ) {
                adapter.a(this, R.drawable.hint_content_empty, result.getErrMsg(), null);
            } else {
                applyKeywordFilter();
            }
        } else {
            if( !result.isExceptionHandled ) {
                if( adapter.g().isEmpty() ) {
                    adapter.a(this, R.drawable.hint_net_error, result.getErrMsg(), new c_2.b() {
                        @Override
                        public void a() {
                            refreshLayout.autoRefresh();
                        }
                    });
                } else {
                    showToast(result.getErrMsg());
                }
            }
        }
    }

}
