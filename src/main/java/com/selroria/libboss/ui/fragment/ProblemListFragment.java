/*
 * Shows a two-column, paged list of problems and keeps the query used to fetch them. A
 * pull-to-refresh or load-more trigger records which kind of request is running, builds a
 * GetProblemListJob from the shared queryCondition, the next page number and the coids already
 * shown. The result comes back through onEventMainThread, which reads that state to replace or
 * append rows and fix the total. The apply* methods change queryCondition and then trigger a
 * refresh from the top. A floating sticky bar shows the scroll position against the total and
 * scrolls back to the top when tapped.
 */
package com.selroria.libboss.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.libboss.R;
import com.selroria.libboss.cache.ProblemCache;
import com.selroria.libboss.events.FollowProblemEvent;
import com.selroria.libboss.events.ProblemEntity;
import com.selroria.libboss.job.GetProblemListJob;
import com.selroria.libboss.ui.adapter.ProblemListAdapter;
import com.selroria.mobileui.fragment.LbBaseFragment;
import com.selroria.mylubancommon.events.LibBossCommonEvent;
import com.selroria.mylubancommon.helper.AppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Description: 问题列表
 */

public class ProblemListFragment extends LbBaseFragment {

    // 层级id，未传入时为-1
    private int layoutId = -1;
    // 是否是我关注的
    private boolean isMine = false;

    /**
     * Read from the fragment arguments in onCreate and copied into queryCondition in initViews;
     * onActivityCreated only auto-refreshes when it holds exactly one entry or no layout id was
     * given.
     */
    private ArrayList<String> priorityList;

    // 取消关注的参数
    private FollowProblemEvent.Arg followArg;

    /**
     * Page to send with the next request: a refresh resets it to 1 and each request then
     * increments it, so it is one ahead of the last requested page.
     */
    private int pageNumber = 1;
    // 已加载问题的coid
    private CopyOnWriteArraySet<String> selectedCoids = new CopyOnWriteArraySet<>();
    // 是否显示结果提示
    private boolean showResultTip;
    // 总记录数
    private int totalCount;

    private LinearLayout stickyLayout;
    private TextView positionText;
    private TextView totalText;
    private TextView totalTipText;
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private ProblemListAdapter adapter;

    /**
     * Built in initViews and then mutated in place by the apply* methods; each request carries
     * this same object and writes its currentPage into it.
     */
    private ProblemEntity.ProblemQueryCondition queryCondition;

    /**
     * Passed to the adapter when it is built in initViews.
     */
    private List<LibBossCommonEvent.Problem> problemList = new ArrayList<>();

    // 当前粘贴定位布局是否顶出
    private boolean stickyMoved;
    /**
     * setUserVisibleHint may run before the views exist; these three flags defer the first
     * auto-refresh until onActivityCreated and make sure it happens only once.
     */
    private boolean activityCreated;
    private boolean pendingAutoRefresh;
    private boolean autoRefreshed;

    /**
     * Set to REFRESH or LOAD by the two listeners just before a request, read by onEventMainThread
     * to choose between replacing and appending rows, then reset to DEFAULT.
     */
    private RefreshState refreshState = RefreshState.DEFAULT;

    public static ProblemListFragment newInstance(ArrayList<String> priority) {
        ProblemListFragment fragment = new ProblemListFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("com.selroria.lbboss.problem.list.fragment.priority",priority);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only in "mine" mode: the shared autoRefresh flag is cleared before refreshing, so it
        // triggers one reload and the next resume does nothing.
        if (refreshLayout != null && isMine && AppState.getInstance().autoRefresh) {
            AppState.getInstance().autoRefresh = false;
            refreshLayout.autoRefresh();
        }
    }

    /**
     * Copies the filter lists into queryCondition rather than replacing the lists, and in "mine"
     * mode forces follow to true. showResultTip is set here and read when the result arrives,
     * which then shows a result-count tip once.
     */
    public void applyQueryCondition(ProblemEntity.ProblemQueryCondition param, List<Integer> projIdList, boolean showResult) {
        // 我的关注中的关注传true，只用来传给后台是否是我的关注使用
        queryCondition.follow = isMine ? true : param.follow;
        // 项目分类
        queryCondition.projTypeList.clear();
        queryCondition.projTypeList.addAll(param.projTypeList);
        // 项目状态
        queryCondition.correlationList.clear();
        queryCondition.correlationList.addAll(param.correlationList);
        // 问题状态
        queryCondition.statusList.clear();
        queryCondition.statusList.addAll(param.statusList);
        // 项目ID
        queryCondition.ppidList = projIdList;
        // 刷新界面
        refreshList();
        showResultTip = showResult;
    }

    // 通过标识条件查询
    public void applyFilter(ProblemEntity.ProblemFilter filter) {
        // A null filter clears the marker fields and falls back to the type ids of the first
        // cached filter, the same default initViews uses.
        if (filter != null) {
            queryCondition.markerName = filter.markerName;
            queryCondition.markerColor = filter.markerColor;
            queryCondition.markerid = filter.markerid;
            queryCondition.typeIdList = filter.typeIdList;
        } else {
            queryCondition.markerName = null;
            queryCondition.markerColor = null;
            queryCondition.markerid = null;
            if (ProblemCache.getInstance().filters != null && !ProblemCache.getInstance().filters.isEmpty()) {
                queryCondition.typeIdList = ProblemCache.getInstance().filters.get(0).typeIdList;
            }
        }
        refreshList();
    }

    // 通过优先级条件查询
    public void applyPriority(ProblemEntity.DynamicItem item) {
        if (item != null) {
            // A picked item narrows the query to its single key; null removes the priority
            // restriction.
            queryCondition.priorityList = Collections.singletonList(item.key);
        } else {
            queryCondition.priorityList = null;
        }
        refreshList();
    }

    // 通过排序条件查询
    public void applyOrder(ProblemEntity.DynamicItem item) {
        // A null item leaves the order unchanged and triggers no refresh; a non-numeric key makes
        // parseInt throw NumberFormatException.
        if (item != null) {
            queryCondition.orderBy = Integer.parseInt(item.key);
            refreshList();
        }
    }

    public void refreshList() {
        // Scrolls to the top first, then autoRefresh fires the refresh listener, which sets
        // REFRESH and calls requestProblems.
        recyclerView.scrollToPosition(0);
        refreshLayout.autoRefresh();
    }

    public void refreshProblemItem(String coid) {
        if (!TextUtils.isEmpty(coid)) {
            // For each row whose coid matches, the index is looked up inside the delayed Runnable,
            // so it is taken after the one-second delay, not when the task is posted.
            for (final LibBossCommonEvent.Problem problem : adapter.g()) {
                if (problem.coid.equals(coid)) {
                    AppContext.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyItemChanged(adapter.g().indexOf(problem));
                        }
                    }, 1000);
                }
            }
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !autoRefreshed) {
            if (!activityCreated) {
                pendingAutoRefresh = true;
            } else {
                refreshLayout.autoRefresh();
                autoRefreshed = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null){
            priorityList = bundle.getStringArrayList("com.selroria.lbboss.problem.list.fragment.priority");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_problem_list, container, false);
        initViews(view);
        bindListeners();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (pendingAutoRefresh) {
            // The pending refresh runs here only when no layout id was passed or priorityList has
            // exactly one entry; activityCreated is set afterwards either way, so later visibility
            // changes refresh directly.
            if (layoutId == -1 || priorityList.size() == 1) {
                refreshLayout.autoRefresh();
                autoRefreshed = true;
            }
        }
        activityCreated = true;
    }

    private void initViews(View view) {
        // Marker id, level id and the "mine" flag come from the host activity's intent, not from
        // the fragment arguments.
        int filterId = getActivity().getIntent().getIntExtra("com.selroria.lbboss.constant.marker.id", -1);
        layoutId = getActivity().getIntent().getIntExtra("com.selroria.lbboss.constant.level.id", -1);
        queryCondition = new ProblemEntity.ProblemQueryCondition();
        // 按传入的标识id查找标识
        ProblemEntity.ProblemFilter filter = ProblemCache.getInstance().findFilter(filterId);
        if (filter != null) {
            queryCondition.markerName = filter.markerName;
            queryCondition.markerColor = filter.markerColor;
            queryCondition.markerid = filter.markerid;
            queryCondition.typeIdList = filter.typeIdList;
        } else if (ProblemCache.getInstance().filters != null && !ProblemCache.getInstance().filters.isEmpty()) {
            // 默认使用第一个
            queryCondition.typeIdList = ProblemCache.getInstance().filters.get(0).typeIdList;
        }
        // The result handler compares realNum against 12 to detect the last page, so changing the
        // page size here means changing those checks too.
        queryCondition.pageSize = 12;
        queryCondition.priorityList = priorityList;

        isMine = getActivity().getIntent().getBooleanExtra("com.selroria.lbboss.constant.is.mine", false);
        // 按范围筛选所有条件
        ProblemEntity.makeDefaultConditions(queryCondition, isMine, layoutId);

        stickyLayout = (LinearLayout) view.findViewById(R.id.llyt_problem_stick);
        positionText = (TextView) view.findViewById(R.id.text_problem_current_position);
        totalText = (TextView) view.findViewById(R.id.text_problem_total);
        totalTipText = (TextView) view.findViewById(R.id.text_problem_total_tip);

        refreshLayout = (MaterialRefreshLayout) view.findViewById(R.id.mrl_problem);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_problem);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ProblemListAdapter(R.layout.item_problem, isMine, problemList, new ProblemListAdapter.ProblemRemoveListener() {
            @Override
            public void onRemove(LibBossCommonEvent.Problem problem) {
                // The unfollow argument is kept in a field and sent with the next request (the
                // refresh started here); the result handler clears it after a successful response.
                followArg = new FollowProblemEvent.Arg(problem.coid, false, problem.markerId);
                refreshList();
                if (isMine) {
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void bindListeners() {
        // 点击后滚动回顶部
        stickyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to position 10 first so the smooth scroll back to 0 only animates across
                // about ten items, not the whole list.
                recyclerView.scrollToPosition(10);
                recyclerView.smoothScrollToPosition(0);
            }
        });

        // RecyclerView滚动事件回调
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 当前最后一个可见项的位置
                int position = layoutManager.findLastVisibleItemPosition();
                if (position >= adapter.g().size()) {
                    position = adapter.g().size();
                } else {
                    position += 1;
                }
                // 设置当前位置
                positionText.setText(String.valueOf(position));
                // 移动口粘贴出现或者注销
                if (!stickyMoved && position >= 10) {
                    stickyLayout.animate().translationY(-DensityUtil.dp2px(getActivity(), 88)).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                    stickyMoved = true;
                } else if (stickyMoved && position < 10) {
                    stickyLayout.animate().translationY(0).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                    stickyMoved = false;
                }
            }
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // While idle the bar shows only its background; during any scroll it switches
                // background and shows the position and total counts.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    stickyLayout.setBackgroundResource(R.drawable.iv_problem_stick_bg);
                    positionText.setVisibility(View.GONE);
                    totalText.setVisibility(View.GONE);
                } else {
                    stickyLayout.setBackgroundResource(R.drawable.iv_problem_position_bg);
                    positionText.setVisibility(View.VISIBLE);
                    totalText.setVisibility(View.VISIBLE);
                }
            }
        });

        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                refreshState = RefreshState.REFRESH;
                requestProblems();
            }
        });

        // The adapter's d(4) and a(...) hooks both lead to a LOAD request through requestProblems.
        adapter.d(4); // 当前数据多少个后在加载，则提前去加载
        adapter.a(new c_2.e() {
            @Override
            public void a() {
                refreshState = RefreshState.LOAD;
                requestProblems();
            }
        });
    }

    /**
     * 获取问题列表
     */
    private void requestProblems() {
        ProblemEntity.GetProblemListArg arg = new ProblemEntity.GetProblemListArg();
        arg.param = queryCondition;
        arg.followArg = followArg;
        // 收集已加载项
        collectLoadedCoids();

        if (refreshState == RefreshState.REFRESH) {
            // 刷新页码重置
            pageNumber = 1;
            selectedCoids.clear();
            // Zeroing the total lets the handler take the server total from the first refreshed
            // page.
            totalCount = 0;
        }
        // 设置页码
        arg.param.currentPage = pageNumber;
        // 页码加1
        pageNumber++;
        // 设置已加载项
        arg.coids = selectedCoids;

        startJobWithBusyIndicator(new GetProblemListJob(arg));
    }

    // 收集当前加载的coid
    private void collectLoadedCoids() {
        selectedCoids.clear();
        for (LibBossCommonEvent.Problem problem : adapter.g()) {
            selectedCoids.add(problem.coid);
        }
    }

    // 刷新总记录数
    private void updateTotalCount(int total, int realNum) {
        // 大于之前的总记录数
        if (adapter.g().size() > totalCount) {
            if (total >= adapter.g().size()) {
                totalCount = total;
            } else {
                totalCount = adapter.g().size() + realNum;
            }
        }
    }

    public void onEventMainThread(LibBossCommonEvent.GetProblemListResult result) {
        // 结束刷新动画
        if (refreshLayout.isRefreshing()) {
            // The handler runs for both refresh and load results, so the refresh animation is
            // stopped only when one is showing.
            refreshLayout.finishRefresh();
        }
        // Resets the grey background of the empty and error states; the branches below set it
        // again if they apply.
        recyclerView.setBackgroundColor(Color.WHITE);
        if (result.isSucc) {
            // Zero means a refresh just reset it (or nothing has loaded yet), so the server total
            // is taken as the starting value.
            if (totalCount == 0) {
                totalCount = result.result.total;
            }
            // 刷新总记录数
            updateTotalCount(result.result.total, result.result.problemList.size());
            totalText.setText(String.valueOf(totalCount));

            // Success means the unfollow sent with this request is done; clearing it stops it
            // being sent again with later pages.
            if (followArg != null) { // 移除关注
                followArg = null;
                if (isMine) { // 在自己的列表中取消关注，记录关注状态已变化
                    AppState.getInstance().followChanged = true;
                }
            }
            // 是否显示结果提示信息
            if (showResultTip) {
                showResultTip = false;
                // Text reads "found N results" in total; it appears fully opaque, then after two
                // seconds fades out over one second.
                totalTipText.setText("共找到" + result.result.total + "条结果");
                totalTipText.setAlpha(1F);
                totalTipText.setVisibility(View.VISIBLE);
                AppContext.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        totalTipText.animate().alpha(0F).setDuration(1000).start();
                    }
                }, 2000);
            }

            if (refreshState == RefreshState.REFRESH) {
                if (result.result.problemList.isEmpty()) { // 刷新结果为空
                    // 提示语
                    adapter.a(getActivity(), R.drawable.hint_content_empty, "暂无相关问题",null);
                    recyclerView.setBackgroundColor(Color.parseColor("#e5e5e5"));
                }
                // 设置新数据
                adapter.a(result.result.problemList);
                // Fewer than the page size of 12 means this is the last page.
                if (result.realNum < 12) {
                    adapter.d();
                }
            } else if (refreshState == RefreshState.LOAD) {
                adapter.e();
                adapter.b(result.result.problemList);
                if (result.realNum < 12) {
                    adapter.d();
                    // 设置为实际显示的记录数
                    totalText.setText(String.valueOf(adapter.g().size()));
                }
            }
        } else if (!result.isExceptionHandled) {
            if (refreshState == RefreshState.LOAD) {
                // A page that did not load is requested again on the next load-more.
                pageNumber--;
                adapter.f();
            }
            // With no rows the error goes into the list with a retry action that refreshes again;
            // with rows already shown it is only a toast, so they stay visible.
            if (adapter.g().isEmpty()) {
                recyclerView.setBackgroundColor(Color.parseColor("#e5e5e5"));
                adapter.a(getActivity(), R.drawable.hint_net_error, result.getErrMsg(),new c_2.b() {
                    @Override
                    public void a() {
                        refreshLayout.autoRefresh();
                    }
                });
            } else {
                Toast.makeText(getActivity(), result.errMsg, Toast.LENGTH_SHORT).show();
            }
        }
        // Back to DEFAULT after every result; a result arriving with no request marked neither
        // replaces nor appends rows.
        refreshState = RefreshState.DEFAULT;
    }

    // 刷新的时候操作
    private enum RefreshState {
        //默认状态
        DEFAULT,
        //下拉刷新
        REFRESH,
        //上拉加载
        LOAD
    }
}
