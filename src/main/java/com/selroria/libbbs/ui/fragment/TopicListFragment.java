/*
 * Shows a paged, pull-to-refresh list of forum topics for the current enterprise and project, and
 * opens a topic's detail screen when a row is tapped. initData builds one request object, listArg,
 * wrapping searchParam; refresh, load-more, applyFilter and switchProject all change it in place
 * and never rebuild listArg. Each load sets loadMode, then loadNextPage picks the page and starts
 * a GetTopicListJob. The result comes back to onEventMainThread, which uses loadMode to decide
 * between replacing the list, appending to it or showing an error, and then resets the mode to
 * DEFAULT. AppState.needRefreshTopicList lets the detail view ask for a reload on the next
 * onResume.
 */
package com.selroria.libbbs.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.libbbs.R;
import com.selroria.libbbs.aspect.BbsLogAspect;
import com.selroria.libbbs.job.GetTopicListJob;
import com.selroria.libbbs.jobparam.TopicEntity;
import com.selroria.libbbs.model.BbsData;
import com.selroria.libbbs.ui.adapter.TopicListAdapter;
import com.selroria.libbbs.ui.activity.TopicDetailActivity;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;
import com.selroria.mylubancommon.ui.view.TipView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class TopicListFragment extends BVLazyLoadingFragment {

    // Join point metadata for collectLog, handed to the BBS log aspect
    private static JoinPoint.StaticPart collectLogStaticPart;

    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TopicListAdapter adapter;

    private LoadMode loadMode = LoadMode.DEFAULT;
    /**
     * The next page number to request, starting at 1. It advances as soon as a request is sent,
     * not when the result succeeds, and steps back when a load-more request fails.
     */
    private int page = 1;
    private TopicEntity.GetBbsTopicListArg listArg;
    private TopicEntity.BbsTopicSearchParam searchParam;

    private TipView tipView;
    private boolean hasFilterTip;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        // The static join point for collectLog is built once in the class initializer, so each tap
        // only has to create a per-call join point from it.
        Factory factory = new Factory("TopicListFragment.java", TopicListFragment.class);
        collectLogStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectLog", "com.selroria.libbbs.ui.fragment.TopicListFragment", "", "", "", "void"), 251);
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshLayout is null until the content view exists. needRefreshTopicList is raised by
        // TopicDetailWebview after a comment is deleted and is cleared here, so each deletion
        // causes only one reload.
        if (refreshLayout != null && AppState.getInstance().needRefreshTopicList) {
            // Scrolling to the top first keeps the reloaded first page in view instead of leaving
            // the user partway down the old list.
            layoutManager.scrollToPosition(0);
            refreshLayout.autoRefresh();
            AppState.getInstance().needRefreshTopicList = false;
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_topic_list, null);
        initViews(contentView);
        setListeners();
        return contentView;
    }

    @Override
    public void initData() {
        // refreshLayout must already exist when autoRefresh is called at the end, so this relies
        // on createContentView having run before it.
        listArg = new TopicEntity.GetBbsTopicListArg();
        listArg.epId = SessionManager.getInstance().getCurrentEnterpriseId();
        listArg.projectId = BranchCache.getInstance().getConfig().id;
        searchParam = new TopicEntity.BbsTopicSearchParam();
        searchParam.author = "";
        searchParam.startDate = null;
        searchParam.endDate = null;
        searchParam.keyword = "";
        searchParam.pageParam = new TopicEntity.PageParam();
        // page is 1 here; loadNextPage writes the real page number into pageParam before every
        // request anyway.
        searchParam.pageParam.page = page;
        // Each request asks for 12 topics, sorted on addTime with direction 1.
        searchParam.pageParam.size = 12;
        searchParam.pageParam.orders = new ArrayList<>();
        TopicEntity.SortParam sortParam = new TopicEntity.SortParam();
        sortParam.direction = 1;
        sortParam.property = "addTime";
        searchParam.pageParam.orders.add(sortParam);
        // listArg.param and searchParam are the same object, so later edits to searchParam fields
        // are picked up by the next GetTopicListJob.
        listArg.param = searchParam;
        refreshLayout.autoRefresh();
    }

    private void initViews(View contentView) {
        refreshLayout = (MaterialRefreshLayout) contentView.findViewById(R.id.mrl_topic_list);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_topic_list);
        tipView = new TipView(getActivity());
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty and is filled only by the result handler.
        adapter = new TopicListAdapter(R.layout.listitem_topic_list, new ArrayList<>());
        recyclerView.setAdapter(adapter);
    }

    private void setListeners() {
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // REFRESH makes loadNextPage restart at page 1 and tells the result handler to
                // replace the list rather than append.
                loadMode = LoadMode.REFRESH;
                loadNextPage();
            }
        });
        adapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                collectLog();
                TopicEntity.BbsTopicItem item =
                        (TopicEntity.BbsTopicItem) adapter.c(position);
                BbsData data = new BbsData();
                data.title = item.topic;
                data.canDelete = item.canDelete;
                data.canTop = item.canTop;
                data.top = item.top;
                // addTime is read as epoch milliseconds and formatted as yyyy.MM.dd, so a topic
                // added on 5 March 2020 gets a subtitle of its author, the fixed label and
                // 2020.03.05.
                data.subtitle = item.author + "创建于"
                        + new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(new Date(item.addTime));
                data.approveCount = item.approveCount;
                data.topicId = item.topicId;
                TopicDetailActivity.start(data);
            }
        });
        adapter.d(2);
        adapter.a(new c_2.e() {
            @Override
            public void a() {
                // LOAD makes the handler append the result and, if the request fails, step page
                // back by one.
                loadMode = LoadMode.LOAD;
                loadNextPage();
            }
        });
    }

    /**
     * page is advanced before the result arrives. After the first refresh, page is 2. A load-more
     * sends 2 and leaves page at 3. If that load fails, the handler sets page back to 2, so the
     * next load asks for page 2 again. A refresh always sends 1 and leaves page at 2.
     */
    private void loadNextPage() {
        if (loadMode == LoadMode.REFRESH) {
            page = 1;
        }
        searchParam.pageParam.page = page;
        page++;
        startJobWithBusyIndicator(new GetTopicListJob(listArg));
    }

    public void applyFilter(TopicEntity.TopicFilterParam filterParam, boolean isScreen) {
        searchParam.keyword = filterParam.searchKey;
        searchParam.author = filterParam.author;
        searchParam.startDate = filterParam.startDate;
        searchParam.endDate = filterParam.endDate;
        // The filter's orders list replaces the sort orders directly, so the filter object and the
        // request share that list.
        listArg.param.pageParam.orders = filterParam.orders;
        // Only a filter with isScreen true sets the one-shot flag that shows the result count
        // after the next refresh. False leaves any pending flag unchanged.
        if (isScreen) {
            hasFilterTip = true;
        }
        layoutManager.scrollToPosition(0);
        // page is not reset here; the refresh started through autoRefresh sets REFRESH, and
        // loadNextPage then restarts at page 1.
        refreshLayout.autoRefresh();
    }

    public void switchProject(String projectId) {
        // Nothing happens before the first data load.
        if (isDataLoaded) {
            listArg.projectId = projectId;
            searchParam.author = "";
            searchParam.startDate = null;
            searchParam.endDate = null;
            searchParam.keyword = "";
            searchParam.pageParam = new TopicEntity.PageParam();
            // Uses whatever page currently holds; the refresh below overwrites it with 1 before
            // the request is sent.
            searchParam.pageParam.page = page;
            searchParam.pageParam.size = 12;
            searchParam.pageParam.orders = new ArrayList<>();
            TopicEntity.SortParam sortParam = new TopicEntity.SortParam();
            sortParam.direction = 1;
            sortParam.property = "addTime";
            searchParam.pageParam.orders.add(sortParam);
            listArg.param = searchParam;
            adapter.a((List) null);
            adapter.g(null);
            refreshLayout.autoRefresh();
        }
    }

    /**
     * Refresh is finished first, so the spinner stops whatever the outcome.
     */
    public void onEventMainThread(TopicEntity.GetBbsTopicListResult result) {
        refreshLayout.finishRefresh();
        if (result.isSucc) {
            if (result.bbsTopicList != null && result.bbsTopicList != null) {
                // The current search keyword goes to the adapter with every successful result.
                adapter.setKeyword(searchParam.keyword);
                if (loadMode == LoadMode.REFRESH) {
                    // hasFilterTip is cleared as soon as it is used, so the count appears once per
                    // filter. The count is totalElements, the server's total across all pages, not
                    // the size of this page.
                    if (hasFilterTip) {
                        hasFilterTip = false;
                        tipView.setText("共找到" + result.bbsTopicList.totalElements + "条结果");
                        adapter.b(tipView);
                        // A runnable posted on the main handler runs 2000 ms later and passes the
                        // same tipView back to the adapter.
                        AppContext.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.e(tipView);
                            }
                        }, 2000);
                    }
                    // An empty first page gets the empty-content hint, with no retry action.
                    if (result.bbsTopicList.content.isEmpty()) {
                        adapter.a(getActivity(),
                                R.drawable.hint_content_empty, "暂无话题", null
                        );
                    }
                    adapter.a(result.bbsTopicList.content);
                    // last marks the final page on the server side, so no further load-more should
                    // be requested after it.
                    if (result.bbsTopicList.last) {
                        adapter.d();
                    }
                } else if (loadMode == LoadMode.LOAD) {
                    adapter.e();
                    adapter.b(result.bbsTopicList.content);
                    if (result.bbsTopicList.last) {
                        adapter.d();
                    }
                }
            }
        } else if (!result.isExceptionHandled) {
            if (loadMode == LoadMode.LOAD) {
                adapter.f();
            }
            // With no rows to show, the error becomes a full empty-state view whose retry action
            // starts a fresh refresh from page 1. If rows already exist, they stay in place and
            // the error is only toasted.
            if (adapter.g().isEmpty()) {
                adapter.a(getActivity(),
                        R.drawable.hint_net_error,
                        result.getErrMsg(), new c_2.b() {
                            @Override
                            public void a() {
                                refreshLayout.autoRefresh();
                            }
                        }
                );
            } else {
                Toast.makeText(getActivity(), result.getErrMsg(), Toast.LENGTH_SHORT).show();
            }
        }
        // Only a failed load-more steps page back; a failed refresh already left page at 2, as set
        // by loadNextPage.
        if (!result.isSucc && loadMode == LoadMode.LOAD) {
            page--;
        }
        // The mode goes back to DEFAULT after every result, so a later result arriving without a
        // new request matches neither the REFRESH nor the LOAD branch.
        loadMode = LoadMode.DEFAULT;
    }

    // Reports the topic click to the BBS log aspect
    private void collectLog() {
        JoinPoint joinPoint = Factory.makeJP(collectLogStaticPart, this, this);
        BbsLogAspect.getInstance().onLookTopic(joinPoint);
    }

    private enum LoadMode {
        DEFAULT,
        REFRESH,
        LOAD
    }

}
