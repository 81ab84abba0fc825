/*
 * Shows a paged feed of Trends entries. It can stand alone with its top bar and filter button, or
 * sit inside a search screen with the bar hidden. Arguments set the search flag, the keyword and
 * the first group filters. onCreateView builds the views, the adapter and every listener, and
 * onActivityCreated starts the first refresh after a short delay. Pull-to-refresh and load-more
 * both go through loadTrends, which fills the shared queryParam and starts a GetDynamicStateJob.
 * loadType records which kind of request is in flight, so onEventMainThread knows whether to
 * replace the list or append to it, and it is reset after each result. The filter panel and
 * updateSearchParams replace groupParams and the keyword, then refresh. User actions are logged
 * through collectLog, which builds an AspectJ join point from the static part prepared once in the
 * static initializer.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.d.a_2;
import com.cjj.MaterialRefreshLayout;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.jobs.GetDyFilterConditionJob;
import com.selroria.bimview4phone.jobs.GetDynamicStateJob;
import com.selroria.bimview4phone.logaspectj.DynamicStateLog;
import com.selroria.bimview4phone.ui.activity.BVSearchActivity;
import com.selroria.bimview4phone.ui.activity.ProjDocActivity;
import com.selroria.bimview4phone.ui.adapter.DynamicStateAdapter;
import com.selroria.mylubancommon.ui.view.FilterPanel;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.GetDynamicStateEvent.SearchAllTrendsQueryParam;
import com.selroria.libmodulebridge.events.GetDynamicStateEvent.Trends;
import com.selroria.libmodulebridge.events.GetDynamicStateEvent.TrendsDoc;
import com.selroria.libmodulebridge.events.GetDynamicStateEvent.TrendsResult;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.ui.activity.BaseActivity;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.commondata.DyEventBean;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.helper.FilterController;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;
import com.selroria.mylubancommon.ui.view.TipView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class MyDynamicStateFragment extends BVBaseFragment {

    private MaterialRefreshLayout refreshLayout;//下拉刷新组件
    private RecyclerView recyclerView;//列表
    private DynamicStateAdapter adapter;

    /**
     * Created in setupListeners and reused; every loadTrends call overwrites its fields instead of
     * building a new object.
     */
    private SearchAllTrendsQueryParam queryParam;
    private TopBar topBar;
    private BVSearchActivity.RefreshCallback searchCallback;
    /**
     * The same list instance is given to the adapter. Refresh clears and refills it in place, and
     * load-more and item clicks read from it by index.
     */
    private List<Trends> trendsList;
    private BVSearchActivity.GroupParamHolder groupParam;
    private List<Common.DynamicGroupParam> groupParams;
    private boolean isDynamicSearch;
    private FilterController filterController;
    private TipView tipView;
    /**
     * Set when a filter with conditions is applied, and used up by the next refresh result to show
     * the total-count tip once.
     */
    private boolean showResultTip;

    /**
     * DEFAULT at rest; the refresh listener sets REFRESH and the load-more callback sets LOAD just
     * before a request, and onEventMainThread sets DEFAULT again after each result.
     */
    private SearchEnums.LoadMode loadType = SearchEnums.LoadMode.DEFAULT;
    boolean firstRefresh = false;
    private String searchKeyword = "";

    /**
     * These keys must match between newInstance and onCreate.
     */
    private static final String ARG_SEARCHKEY = "BVSearchActivity.keyword";
    private static final String ARG_DYNAMIC_GROUP = "BVSearchActivity.DynamicGroupParam";
    private static final String ARG_DYNAMIC_SERCHER = "dynamic_sercher";

    public static MyDynamicStateFragment newInstance(BVSearchActivity.GroupParamHolder groupParam, String keyword, boolean isDynmaicSercher) {
        MyDynamicStateFragment fragment = new MyDynamicStateFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_DYNAMIC_SERCHER, isDynmaicSercher);
        args.putString(ARG_SEARCHKEY, keyword);
        args.putSerializable(ARG_DYNAMIC_GROUP, groupParam);
        fragment.setArguments(args);
        return fragment;
    }

    public void setSearchCallback(BVSearchActivity.RefreshCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mBundle = getArguments();
        // Without arguments, isDynamicSearch stays false and groupParam stays null, so the top bar
        // shows and no starting groups are applied.
        if (mBundle != null) {
            isDynamicSearch = mBundle.getBoolean(ARG_DYNAMIC_SERCHER);
            searchKeyword = mBundle.getString(ARG_SEARCHKEY);
            groupParam = (BVSearchActivity.GroupParamHolder) mBundle.getSerializable(ARG_DYNAMIC_GROUP);
        }
    }

    /**
     * groupParams is created in setupListeners, so this works only after onCreateView has run.
     * Null groups keep the current filters, but the keyword is always replaced.
     */
    public void updateSearchParams(List<Common.DynamicGroupParam> groups, String keyword) {
        if (groups != null) {
            // Edited in place because loadTrends puts this same list into queryParam.groups.
            groupParams.clear();
            groupParams.addAll(groups);
        }
        this.searchKeyword = keyword;
        refreshLayout.autoRefresh();
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts 200 ms later through autoRefresh, so it takes the same REFRESH
        // path as a pull.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                firstRefresh = true;
                refreshLayout.autoRefresh();
            }
        }, 200);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dynamic_state, container, false);
        initViews(view);
        setupListeners();
        return view;
    }

    /**
     * Built once in the static block and shared by every collectLog call.
     */
    private static JoinPoint.StaticPart collectLogJoinPoint;

    static {
        initJoinPoints();
    }

    /**
     * Describes collectLog(String) for the join point that collectLog hands to DynamicStateLog.
     * These signature strings must stay in step with collectLog.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("MyDynamicStateFragment.java", MyDynamicStateFragment.class);
        collectLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.fragment.MyDynamicStateFragment", "java.lang.String", "function", "", "void"), 398);
    }

    private void initViews(View view) {
        refreshLayout = (MaterialRefreshLayout) view.findViewById(R.id.mrl_content);
        recyclerView = (RecyclerView) view.findViewById(R.id.lv_dynamic_list);
        topBar = (TopBar) view.findViewById(R.id.fragment_head);
        // With the bar hidden there is no filter button, so in search mode filters change only
        // through updateSearchParams.
        if (isDynamicSearch) {
            topBar.setVisibility(View.GONE);
        }
        tipView = new TipView(getActivity());
    }

    private void setupListeners() {
        // Created before any request can run, so loadTrends always has a list; it starts with the
        // argument's groups when there are any.
        groupParams = new ArrayList<Common.DynamicGroupParam>();
        if (groupParam != null && groupParam.groupParams != null) {
            groupParams.addAll(groupParam.groupParams);
        }

        topBar.init(-1, -1, R.drawable.topbar_unfilter_selector2, "动态", R.drawable.topbar_bg2);

        queryParam = new SearchAllTrendsQueryParam();

        topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener() {
            @Override
            public void onClick() {
                // The controller and its panel are built on the first tap and reused; later taps
                // only call load.
                if (filterController == null) {
                    filterController = new FilterController(ModuleType.DYNAMIC);
                    // Assumes the first child of the activity's content view is a RelativeLayout;
                    // any other layout throws a ClassCastException.
                    RelativeLayout rootView = (RelativeLayout) ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
                    FilterPanel filterPopup = new FilterPanel(getActivity(), rootView, ModuleType.DYNAMIC);
                    filterController.setFilterView(filterPopup);
                    FilterConditionEvent.DynamicFilterParam param = new FilterConditionEvent.DynamicFilterParam();
                    param.groupKey = 609;
                    param.deptId = SessionManager.getInstance().currentEnterpriseId;
                    filterController.setRequestParam(param);
                    filterController.setSearchJob(new GetDyFilterConditionJob(param));
                    filterController.setCallback(new FilterController.FilterListener() {
                        @Override
                        public void onFilter(Common.FilterParam param, boolean isCondition) {
                            // Applying a filter replaces groups and keyword and triggers a
                            // refresh. isCondition picks the filtered icon and sets the result
                            // tip; a filter without conditions does not clear a tip that is
                            // already set.
                            updateSearchParams(param.groupParamList, param.searchKey);
                            topBar.setThirdBtnUI(isCondition ? R.drawable.topbar_filtered_selector2 : R.drawable.topbar_unfilter_selector2);
                            if (isCondition) {
                                showResultTip = true;
                            }
                            collectLog(ProjectLogService.OperationType.SEARCH_DY.getLabel());
                        }
                    });
                }
                filterController.load();
                // Logged on every tap; the SEARCH_DY entry is logged separately when a filter is
                // applied.
                collectLog(ProjectLogService.OperationType.FILTER_DRAWING.getLabel());
            }
        });

        trendsList = new ArrayList<Trends>();
        adapter = new DynamicStateAdapter(R.layout.listitem_dynamic_info, trendsList);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));//纵向布局
        recyclerView.setAdapter(adapter);

        refreshLayout.setMaterialRefreshListener(new com.cjj.MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // Set before the request so the result handler replaces the list instead of
                // appending.
                loadType = SearchEnums.LoadMode.REFRESH;
                loadTrends(searchKeyword, null, null, -1, -1);
            }
        });

        adapter.d(2);
        adapter.a(new c_2.e() {
            @Override
            public void a() {
                // The last entry's username, updateTime, ppid and epid are the cursor for the next
                // page; with a single entry both branches read index 0. An empty list sends no
                // request.
                loadType = SearchEnums.LoadMode.LOAD;
                //加载更多数据
                String username = null;
                String uploadTime = null;
                Integer ppid = -1;
                int epid = -1;
                if (!trendsList.isEmpty()) {
                    if (trendsList.size() == 1) {
                        username = trendsList.get(0).username;
                        uploadTime = trendsList.get(0).updateTime;
                        ppid = (int) trendsList.get(0).ppid;
                        epid = trendsList.get(0).epid;
                    } else {
                        username = trendsList.get(trendsList.size() - 1).username;
                        uploadTime = trendsList.get(trendsList.size() - 1).updateTime;
                        ppid = (int) trendsList.get(trendsList.size() - 1).ppid;
                        epid = trendsList.get(trendsList.size() - 1).epid;
                    }
                    loadTrends(searchKeyword, username, uploadTime, ppid, epid);
                }
            }
        });

        adapter.a(new a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                // The title extra joins deptName and projectName with no separator, and the
                // entry's doc ids from getDocIds go under the search_doc_arg key.
                Trends trends = trendsList.get(position);
                Intent intent = new Intent(getActivity(), ProjDocActivity.class);
                intent.putExtra("com.luban.ProjNavigationActivity.id", trends.ppid);
                intent.putExtra("key_dy_epid", trends.epid);
                intent.putExtra("key_dy_deptid", trends.deptId);
                intent.putExtra("com.luban.ProjNavigationActivity.title", trends.deptName + trends.projectName);
                intent.putStringArrayListExtra("DocDyActivity.search_doc_arg", getDocIds(position));
                startActivity(intent);
                collectLog(ProjectLogService.OperationType.LOOK_DY_DETAIL.getLabel());
            }
        });
    }

    //显示或加载动态列表
    private void loadTrends(String searchKey, String lastUsername, String lastUploadTime, Integer lastPpid, int epid) {
        // The soft keyboard is hidden before every request, whether refresh or load-more.
        DensityUtil.hideSoftInput(getActivity());

        queryParam.searchKey = searchKey;
        queryParam.lastUsername = lastUsername;
        queryParam.lastUploadTime = lastUploadTime;
        // The page size is 12; onEventMainThread compares a refresh result's size to the same 12,
        // so both values must change together.
        queryParam.count = 12;
        // Holds a reference to groupParams, not a copy, so in-place edits from updateSearchParams
        // carry into the next request.
        queryParam.groups = groupParams;
        queryParam.lastPpid = lastPpid;
        queryParam.epid = epid;

        startJob(new GetDynamicStateJob(queryParam));
    }


    @SuppressWarnings("unused")
    public void onEventMainThread(TrendsResult result) {
        // Called for every result, whether from a refresh or a load-more.
        refreshLayout.finishRefresh();

        if (result.isSucc) {
            // A DyEventBean is posted on every successful result of either kind.
            EventBus.getDefault().post(new DyEventBean());
            if (loadType == SearchEnums.LoadMode.REFRESH) {//下拉刷新请求
                // Replaced in place so the adapter keeps the same list instance.
                trendsList.clear();
                trendsList.addAll(result.trends);
                if (trendsList.isEmpty()) {
                    adapter.a(getActivity(), R.drawable.hint_content_empty, "没有搜索到动态信息", null);
                } else {
                    // Each entry with docs gets docNames from buildDocNames; for example, docs
                    // named A gives "A", and docs A and B give "A" plus the more-suffix.
                    for (int i = 0; i < result.trends.size(); i++) {
                        List<TrendsDoc> trendsDocs = result.trends.get(i).docs;
                        if (trendsDocs != null && !trendsDocs.isEmpty()) {
                            for (int j = 0; j < trendsDocs.size(); j++) {
                                result.trends.get(i).docNames = buildDocNames(result.trends.get(i));
                            }
                        }
                    }

                }
                adapter.setSearchKey(searchKeyword);
                adapter.a(trendsList);
                // A page shorter than the requested 12, such as 7 entries, takes this branch; a
                // page of exactly 12 does not, even if nothing follows.
                if (result.trends.size() < 12) {
                    adapter.d();
                }

                // The tip shows result.total, is added once per filter with conditions, and is
                // removed on the main handler after 2000 ms.
                if (showResultTip) {
                    showResultTip = false;
                    tipView.setText("共找到" + result.total + "条结果");
                    adapter.b(tipView);
                    AppContext.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.e(tipView);
                        }
                    }, 2000);
                }

            } else if (loadType == SearchEnums.LoadMode.LOAD) {//加载更多请求
                adapter.e();
                // An empty load-more page takes the else branch; otherwise the new entries get
                // docNames the same way as on refresh before they go to the adapter.
                if (!result.trends.isEmpty()) {
                    for (int i = 0; i < result.trends.size(); i++) {
                        List<TrendsDoc> trendsDocs = result.trends.get(i).docs;
                        if (trendsDocs != null && !trendsDocs.isEmpty()) {
                            for (int j = 0; j < trendsDocs.size(); j++) {
                                result.trends.get(i).docNames = buildDocNames(result.trends.get(i));
                            }
                        }
                    }

                    adapter.b(result.trends);
                } else {
                    adapter.d();
                }
            }
        } else if (!result.isExceptionHandled) {
            // Only a failed load-more calls adapter.f() before the error is shown.
            if (loadType == SearchEnums.LoadMode.LOAD) {
                adapter.f();
            }
            // Error code 1005 shows its message with no callback when the list is empty, or as a
            // toast otherwise. Any other error shows the net-error drawable with a callback that
            // runs autoRefresh, or a centered toast through BaseActivity when entries are already
            // on screen.
            if (result.errCode == 1005) {
                if (trendsList.isEmpty()) {
                    adapter.a(getActivity(), R.drawable.hint_content_empty, result.getErrMsg(), null);
                } else {
                    Toast.makeText(getActivity(), result.getErrMsg(), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (trendsList.isEmpty()) {
                    adapter.a(getActivity(), R.drawable.hint_net_error, result.getErrMsg(), new c_2.b() {
                        @Override
                        public void a() {
                            refreshLayout.autoRefresh();
                        }
                    });
                } else {
                    ((BaseActivity) getActivity()).showCenterToast(result.getErrMsg());
                }
            }
        }
        // Reset after success, handled exceptions and failures, so the next result needs a fresh
        // REFRESH or LOAD to be applied.
        loadType = SearchEnums.LoadMode.DEFAULT;

        // The search host is told after each result of any kind, including one whose exception was
        // already handled.
        if (searchCallback != null) {
            searchCallback.onRefresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * trends.docs must not be null; both callers check before calling. With more than one doc, the
     * break keeps only the first name and adds the suffix, so docs A, B and C give "A   更多".
     */
    private String buildDocNames(Trends trends) {
        StringBuffer buffer = new StringBuffer();
        if (trends.docs.size() == 1) {
            buffer.append(trends.docs.get(0).docName);
        } else {
            for (TrendsDoc trendsDoc : trends.docs) {
                buffer.append(trendsDoc.docName);
                buffer.append("   更多");
                break;
            }

        }
        return buffer.toString();
    }

    // 获取传输到ProjDocActivity的参数
    private ArrayList<String> getDocIds(int position) {
        // Gathers each doc's docid in order; null docs gives an empty list rather than null.
        ArrayList<String> ppids = new ArrayList<>();
        List<TrendsDoc> docs = trendsList.get(position).docs;
        if (docs == null) {
            return ppids;
        }
        for (TrendsDoc trendsDoc : docs) {
            ppids.add(trendsDoc.docid);
        }
        return ppids;
    }

    /**
     * Wraps the label in a runtime join point, with this fragment as both this and target, using
     * the static part from initJoinPoints, then passes both to DynamicStateLog.
     */
    private void collectLog(String event) {
        JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this, event);
        DynamicStateLog.getInstance().logOperation(joinPoint, event);
    }
}
