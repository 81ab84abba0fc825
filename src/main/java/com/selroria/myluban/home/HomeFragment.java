/*
 * Runs the home screen: a pull-to-refresh list of department and project nodes, a header with
 * module entries and a horizontal breadcrumb path, and a top bar for switching enterprise,
 * searching and QR scanning. A refresh starts a GetDeptsJob. Its GetDeptsEvent handler picks the
 * current department in BranchCache, stores the flat node list in items and shows the root level
 * built by getChildNodes. Tapping a node drills down by parentId and pushes it onto
 * breadcrumbNodes, and tapping the path pops back. Attention toggles go through the mine service,
 * and the result handler edits items and the adapter's list in place, keeping a synthetic "my
 * attention project" group in step.
 */
package com.selroria.myluban.home;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.c.c;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lbcommon.business.enterprise.ChangeEnterpriseEvent;
import com.selroria.lbcommon.business.enterprise.ChangeEnterpriseJob;
import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.module.service.IMineService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.myluban.R;
import com.selroria.myluban.colligatesearch.ColligateSearchActivity;
import com.selroria.myluban.common.SearchType;
import com.selroria.myluban.commonui.view.HomeTopbar;
import com.selroria.myluban.commonui.view.SelectEnpTopbar;
import com.selroria.myluban.useroplog.HomePageLogAspect;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.events.BranchCompNode;
import com.selroria.mylubancommon.events.LibMineCommonEvent;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.helper.HighLightGuide;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.module.ModuleRecyclerView;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;
import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeMenuRecyclerView;
import com.selroria.mylubancommon.util.AppPrefs;
import com.selroria.mylubancommon.util.ToastHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The adapter reports attention, branch and info taps back through the BranchCompListener methods
 * below.
 */
public class HomeFragment extends BVBaseFragment implements BranchCompAdapter.BranchCompListener {
    private MaterialRefreshLayout refreshLayout;
    private SelectEnpTopbar topbar;
    private SwipeMenuRecyclerView mRecyclerView;
    private BranchCompAdapter mAdapter;
    private View moduleHedaer;
    /**
     * Marks the first refresh after creation, which sends isRefresh false; every later pull sends
     * true.
     */
    private boolean firstLoad = true;
    /**
     * Flat list of every node from the last successful load, plus attention entries added locally.
     * Every element is cast to BranchCompNode, and levels are rebuilt from parentId and orgId
     * links rather than from nesting.
     */
    public List<c> items = new ArrayList<>(); // 全部项目信息
    /**
     * Path from the root to the level being shown; empty means the root level is shown, which the
     * attention handlers check before editing the adapter's list. horizontalAdapter holds this
     * same list, so it is cleared and trimmed in place and never reassigned.
     */
    public List<BranchCompNode> breadcrumbNodes = new ArrayList<>(); // 导航栏子部门信息
    private ModuleRecyclerView moduleRecyclerView;
    private RecyclerView horizontalRecyclerView;
    private TextView rootNodeView;
    private BranchPathAdapter horizontalAdapter;
    /**
     * Node whose attention toggle was sent last; the SetAttentionDeptResult handler and the dialog
     * read it, so it must be set before that result arrives.
     */
    private BranchCompNode currentNode;


    public static HomeFragment newInstance() {
        return new HomeFragment();
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params are not resolved against container.
        View v = inflater.inflate(R.layout.fragment_home, null);
        refreshLayout = v.findViewById(R.id.refresh);
        mRecyclerView = v.findViewById(R.id.content);
        topbar = v.findViewById(R.id.topbar);
        // setupViews needs the three views above already bound, and it ends by starting an
        // automatic refresh.
        setupViews();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Module entries are reloaded on every resume; the null check covers a resume before
        // setupViews has run.
        if(moduleRecyclerView != null)
            moduleRecyclerView.refreshModules();

        // needRefresh is a shared flag: whichever of onResume or onHiddenChanged sees it first
        // clears it and starts one refresh, so one request does not load twice.
        if (refreshLayout != null && AppState.getInstance().needRefresh) {
            AppState.getInstance().needRefresh = false;
            refreshLayout.autoRefresh();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Same check as onResume, for when the fragment is shown again without being resumed.
        if (!hidden && refreshLayout != null && AppState.getInstance().needRefresh) {
            AppState.getInstance().needRefresh = false;
            refreshLayout.autoRefresh();
        }
    }

    private void setupViews() {
        topbar.setOnPopShowListener(new HomeTopbar.PopShowListener() {
            @Override
            public void onPopShowChanged(boolean isShow) {
            }
        });

        // Switching enterprise runs a ChangeEnterpriseJob under a busy indicator; the
        // ChangeEnterpriseEvent handler dismisses it and reloads.
        topbar.setOnSelectListener(new SelectEnpTopbar.OnSelectListener() {
            @Override
            public void onCompanySelected(final LoginEvent.CompanyInfo companyInfo) {
                // 切换企业
                ChangeEnterpriseJob changeEnterpriseJob = new ChangeEnterpriseJob(companyInfo.enterpriseId);
                startJobWithBusyIndicator(changeEnterpriseJob, "正在切换企业", null);
            }
        });

        topbar.setOnSecondBtnClickListener(new HomeTopbar.SecondBtnClickListener() {
            @Override
            public void onSecondBtnClick() {
                // Opens combined search with SearchType.All, an empty keyword and an empty list,
                // then logs the click through collectLog.
                ColligateSearchActivity.launch(getActivity(),SearchType.All,"",new ArrayList<>());
                collectLog(ProjectLogService.MainTab.HOME.getLabel(), ProjectLogService.OperationType.CLICK_MULSEARCH.getLabel());
            }
        });

        topbar.setOnThirdBtnClickListener(new HomeTopbar.ThirdBtnClickListener() {
            @Override
            public void onThirdBtnClick() {
                // The BIM service may be absent from ServiceLocator, in which case the scan button
                // does nothing.
                IBimService bimService = ServiceLocator.getBimService();
                if(bimService!=null){
                    bimService.openQrScanner();
                }
            }
        });

        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                GetDeptsEvent.Arg arg = new GetDeptsEvent.Arg();
                // firstLoad is still true for the pull started at the end of setupViews and flips
                // to false only after the job starts, so every later pull, autoRefresh calls
                // included, is sent as a refresh.
                arg.isRefresh = !firstLoad;
                GetDeptsJob getDeptsJob = new GetDeptsJob(arg);
                startJob(getDeptsJob);

                firstLoad = false;
            }
        });

        // The header holds the module list, the breadcrumb row and the root node view.
        moduleHedaer = LayoutInflater.from(getContext()).inflate(R.layout.view_moduler_info, null);
        moduleRecyclerView = moduleHedaer.findViewById(R.id.rv_moduler);
        horizontalRecyclerView = moduleHedaer.findViewById(R.id.rv_horizontal);
        rootNodeView = moduleHedaer.findViewById(R.id.iv_root_node);
        setupBreadcrumb(horizontalRecyclerView, rootNodeView);
        // The header stays hidden until a load succeeds, so a failed first load shows no module
        // area.
        moduleHedaer.setVisibility(View.GONE);
        // The adapter gets the items list by reference; the load handler later replaces items with
        // a new list and hands it over through setItems, so the two must be kept in step.
        mAdapter = new BranchCompAdapter(items, this);
        mAdapter.b(moduleHedaer);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
        // Starts the first load through the refresh listener set above.
        triggerAutoRefresh();
    }

    private void triggerAutoRefresh() {
        // The null check lets event handlers call this even when no view has been created.
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

    /**
     * Stops the refresh spinner and any busy indicator first, whatever the outcome. On success it
     * settles BranchCache's current department, swaps in the new node list, resets the path and
     * shows the root level; on failure it shows a full-page error only when nothing is listed yet.
     */
    public void onEventMainThread(GetDeptsEvent event) {

        refreshLayout.finishRefresh();
        // The cast assumes the host is an LbBaseActivity; any other host throws
        // ClassCastException.
        if (((LbBaseActivity) getActivity()).getBusyIndicator() != null) {
            ((LbBaseActivity) getActivity()).dismissBusyIndicator();
        }

        if (event.isSucc) {

            if (!TextUtils.isEmpty(event.attentionErrMsg)) {
                // 提示刷新的结果
                ToastHelper.show(getActivity(), event.attentionErrMsg);
            }

            moduleHedaer.setVisibility(View.VISIBLE);
            moduleRecyclerView.setupAdapter();

            // 刷新接口会返回新数据，如果当前部门存在移除了，需要更换当前的部门信息(默认选第一个)
            if (!BranchCache.getInstance().getCompList().isEmpty()) {
                CompInfo currentComp = BranchCache.getInstance().getCompList().get(0);
                CompInfo.CompItem currentDept = currentComp.items.get(0);

                // The first item of the first company is the fallback. Example: if the saved id
                // matches no item in any company, needSetDefaultDept stays false, so the fallback
                // is saved to AppPrefs and set as config; if it matches, that item becomes config
                // and the saved id is kept.
                String lastLoginDeptId = AppPrefs.getLastLoginDept();
                if (!TextUtils.isEmpty(lastLoginDeptId)) {
                    boolean needSetDefaultDept = false;
                    for (CompInfo compInfo : BranchCache.getInstance().getCompList()) {
                        for (CompInfo.CompItem compItem : compInfo.items) {
                            if (compItem.id.equals(lastLoginDeptId)) {
                                BranchCache.getInstance().setConfig(compItem);
                                needSetDefaultDept = true;
                                break;
                            }
                        }
                    }
                    // A null config or no match both fall back to the first department and
                    // overwrite the saved id.
                    if (BranchCache.getInstance().getConfig() == null || !needSetDefaultDept) {
                        AppPrefs.saveLastLoginDept(currentDept.id);
                        BranchCache.getInstance().setConfig(currentDept);
                    }
                } else {
                    // With no saved id the fallback is used but not saved to AppPrefs.
                    BranchCache.getInstance().setConfig(currentDept);
                }
            }

            // 刷新成功后处理
            items = event.items;
            // The old path is dropped because the new list may not contain its nodes, and the root
            // level is shown again below.
            breadcrumbNodes.clear();

            // 刷新导航栏
            horizontalAdapter.notifyDataSetChanged();
            // 设置数据
            mAdapter.setExpanded(true);
            // setExpanded(true) runs before the getChildNodes call below because that method reads
            // isExpanded to decide whether attention projects follow their group at the root.
            mAdapter.setItems(items);
            mAdapter.a(getChildNodes(event.items, "-1"));
            // With no end arrow the drawable marks the root level as shown; the drill-down
            // handlers add the arrow back.
            rootNodeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.root_node, 0, 0, 0);
        } else {
            if (!event.isExceptionHandled) {
                // The full-page error appears only when the adapter's g() list is empty, so data
                // already on screen is kept and only a toast is shown.
                if (mAdapter.g().isEmpty())
                    showNetworkError();
                else
                    ToastHelper.show(getActivity(), event.errMsg);
            }
        }

    }

    // 显示网络错误
    private void showNetworkError() {
        // Hides the header and passes null to the adapter, then registers a retry callback that
        // calls autoRefresh and so re-enters the GetDeptsJob path.
        moduleHedaer.setVisibility(View.GONE);
        mAdapter.a((List) null);
        mAdapter.a(getActivity(), R.drawable.hint_net_error, "请检查网络连接", new c_2.b() {
            @Override
            public void a() {
                refreshLayout.autoRefresh();
            }
        });
    }

    // 设置项目目录导航
    private void setupBreadcrumb(RecyclerView breadcrumbView, TextView rootNodeView) {
        //设置RecyclerView
        //初始化布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(newInstance().getActivity());
        //设置布局管理器
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // The horizontal layout lays the path out as a single row that scrolls sideways.
        breadcrumbView.setLayoutManager(layoutManager);
        //设置Adapter
        horizontalAdapter = new BranchPathAdapter(breadcrumbNodes, getContext());
        // The adapter shares breadcrumbNodes, so every change to it must be followed by
        // notifyDataSetChanged.
        breadcrumbView.setAdapter(horizontalAdapter);

        // 进入相应的子目录
        horizontalAdapter.setOnItemClickListener(new BranchPathAdapter.OnPathClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(BranchCompNode node) {
                // 从末尾倒数删除数据，直到当前节点，不包括当前节点
                int index = breadcrumbNodes.indexOf(node);
                // Trims every node after the tapped one. Example: path [A, B, C] with a tap on A
                // gives index 0 and itemCount 2; C and then B are removed, leaving [A], and the
                // list shows A's children. A node not in the path gives index -1, which clears the
                // whole path.
                int itemCount = breadcrumbNodes.size() - 1;
                while (itemCount > index) {
                    breadcrumbNodes.remove(itemCount--);
                }
                horizontalRecyclerView.scrollToPosition(breadcrumbNodes.size() - 1);
                horizontalAdapter.notifyDataSetChanged();
                mAdapter.a(getChildNodes(items, node.orgId));
                // The end arrow marks that a level below the root is shown.
                rootNodeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.root_node, 0, R.drawable.arrow_right_nor_output, 0);
            }
        });

        // 点击导航栏第一个按钮，显示根目录的数据
        rootNodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the root: the arrow is removed, the root level is rebuilt from items
                // and the path is emptied.
                rootNodeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.root_node, 0, 0, 0);
                mAdapter.a(getChildNodes(items, "-1"));
                breadcrumbNodes.clear();
                horizontalAdapter.notifyDataSetChanged();
            }
        });

        // While a finger is down on the breadcrumb row the outer list is told not to intercept
        // touches, so sideways swipes scroll the path; lifting the finger releases it.
        breadcrumbView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {    //判断手指是否抬起
                    mRecyclerView.requestDisallowInterceptTouchEvent(false);  //滑动冲突修改点，当手指松开时恢复外层列表滚动
                } else {
                    mRecyclerView.requestDisallowInterceptTouchEvent(true);   //其它情况禁止外层列表滚动
                }
                // Returning false lets the breadcrumb row go on handling the touch itself; this
                // listener only changes whether the outer list may intercept.
                return false;
            }
        });

    }

    //根据parentID来获取子节点
    private List<c> getChildNodes(List<c> items, String parentID) {
        // Builds the list for one level from the flat items. For "-1" it returns the attention
        // group node, then, when the adapter is expanded, the projects under that group, then the
        // children of the root node. For any other id it returns the nodes whose parentId matches.
        // The normal children are sorted by item type and the attention entries are put in front
        // unsorted.
        List<c> childNodes = new ArrayList<>();
        List<c> specialChildNodes = new ArrayList<>();

        // "-1" stands for the root level.
        if (parentID.equals("-1")) {

            // 人为生成数据
            for (c item : items) {
                // Only the first group node is taken; break stops at it.
                if (((BranchCompNode) item).orgId.equals("my attention project")) {
                    specialChildNodes.add(item);
                    break;
                }
            }

            //关注项目展开时，添加其下的项目
            if (mAdapter.isExpanded()) {
                for (c item : items) {
                    BranchCompNode node = (BranchCompNode) item;
                    // The group node is its own parent, so the orgId check keeps it from being
                    // added twice.
                    if (!node.orgId.equals("my attention project") && node.parentId.equals("my attention project")) {
                        specialChildNodes.add(item);
                    }
                }
            }


            // 如果存在根节点,则查找根节点下面的节点
            BranchCompNode parent = null;
            for (c item : items) {
                // A node whose orgId equals its parentId marks the root; the attention group built
                // in the attention handler is also self-parented, with both ids set to the group
                // id.
                if (((BranchCompNode) item).orgId.equals(((BranchCompNode) item).parentId)
                        && ((BranchCompNode) item).orgId != "my attention project") {
                    parent = (BranchCompNode) item;
                    break;
                }
            }
            if (parent != null) {  // 根节点不为空，查找到其子节点
                for (c childNode : items) {
                    BranchCompNode node = (BranchCompNode) childNode;
                    // The root is self-parented, so the orgId check keeps it out of its own
                    // children.
                    if (node.parentId.equals(parent.orgId) && !node.orgId.equals(parent.orgId)) {  // 不添加根节点
                        childNodes.add(childNode);
                    }
                }
            }
        } else {
            // 取出当前节点的子节点信息
            for (c childNode : items) {
                if (((BranchCompNode) childNode).parentId.equals(parentID)) {
                    childNodes.add(childNode);
                }
            }
        }

        // 按item的type升序排序
        Collections.sort(childNodes, new Comparator<c>() {
            @Override
            public int compare(c o1, c o2) {
                // Subtraction gives ascending type order; e.g. types 2 and 0 give 2, so the type 0
                // node sorts first. Collections.sort is stable, so nodes of equal type keep their
                // order from items.
                return o1.getItemType() - o2.getItemType();
            }
        });

        //将特定的数据添加到childNodes
        childNodes.addAll(0, specialChildNodes);
        // The attention entries were inserted at index 0 after sorting, so they stay at the top
        // whatever their type.
        return childNodes;
    }


    /**
     * On success this clears the selected department, retitles the top bar from the session's
     * current company, empties the adapter, hides the header and reloads. The host activity is
     * told if it implements OnEnterpriseChangedListener, and the BIM service, when present, gets
     * an enterprise marks job.
     */
    public void onEventMainThread(ChangeEnterpriseEvent event) {
        ((LbBaseActivity) getActivity()).dismissBusyIndicator();
        if (event.isSucc) {

            //清空当前选中的部门
            BranchCache.getInstance().setConfig(null);

            if (topbar != null) {
                topbar.setTitle(SessionManager.getInstance().getCurrentCompany().enterpriseName);
            }

            // 清空数据，直接进行刷新
            if (mAdapter != null && moduleHedaer != null) {
                mAdapter.a((List) null);
                mAdapter.n();
                moduleHedaer.setVisibility(View.GONE);
            }
            // The reload goes through the refresh listener, so by now it is sent as a refresh.
            triggerAutoRefresh();

            if (getActivity() instanceof OnEnterpriseChangedListener)
                ((OnEnterpriseChangedListener) getActivity()).onEnterpriseChanged();

            IBimService bimService = ServiceLocator.getBimService();
            if (bimService != null) {
                startJob(bimService.createEnterpriseMarksJob());
            }
        } else {
            if (!event.isExceptionHandled) {
                ToastHelper.show(getActivity(), event.errMsg);
            }
        }
    }


    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void onAttentionClick(BranchCompNode node) {
        // Stores the node for the result handler and asks for the opposite of its current
        // attention flag; with no mine service nothing is sent, but currentNode still changes.
        currentNode = node;
        List<String> attentionProjectList = new ArrayList<>();
        attentionProjectList.add(node.orgId);
        IMineService mineService = ServiceLocator.getMineService();
        if(mineService != null) {
            startJob(mineService.createSetAttentionJob(attentionProjectList, !node.deptInfo.attention));
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void onBranchClick(BranchCompNode node) {
        // Nodes without children do nothing. The attention group folds in place: collapsing
        // removes its projects from the adapter's list, expanding inserts them at index 1, right
        // after the group, which assumes the group sits at index 0. Any other node drills down and
        // is pushed onto the path.
        if (hasChildNodes(node)) {
            if (node.orgId.equals("my attention project")) {

                // 展开查看
                List<c> newChildDepartmentList;
                newChildDepartmentList = mAdapter.g();

                if (mAdapter.isExpanded()) {
                    //收起的关注项目
                    for (c item : items) {
                        BranchCompNode n = (BranchCompNode) item;
                        // The check on parentId against orgId skips the self-parented group node
                        // itself.
                        if (n.parentId.equals("my attention project") && !n.parentId.equals(n.orgId)) {
                            newChildDepartmentList.remove(item);
                        }
                    }
                } else {

                    // Collects the group's projects in items order, then adds them after the group
                    // in one addAll.
                    List<c> attentionProjectList = new ArrayList<>();
                    // 关注项目
                    for (c item : items) {
                        BranchCompNode n = (BranchCompNode) item;
                        if (n.parentId.equals("my attention project") && !n.parentId.equals(n.orgId)) {
                            attentionProjectList.add(item);
                        }
                    }

                    //展开关注项目
                    if (attentionProjectList != null && !attentionProjectList.isEmpty())
                        newChildDepartmentList.addAll(1, attentionProjectList);
                }

                //切换展开状态
                mAdapter.setExpanded(!mAdapter.isExpanded());
                mAdapter.a(newChildDepartmentList);

            } else {
                mAdapter.a(getChildNodes(items, node.orgId));
                // contains keeps the same node from being pushed twice when it is tapped again.
                if (!breadcrumbNodes.contains(node)) {
                    breadcrumbNodes.add(node);
                    horizontalAdapter.notifyDataSetChanged();
                    horizontalRecyclerView.scrollToPosition(breadcrumbNodes.size() - 1);
                    rootNodeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.root_node, 0, R.drawable.arrow_right_nor_output, 0);
                }
            }
        }
    }

    /**
     * 判断节点是否拥有子节点
     */
    private boolean hasChildNodes(BranchCompNode currentNode) {
        // Self-parented nodes are skipped so a root or group is not counted as its own child; e.g.
        // the attention group has children only when some project has the group id as its
        // parentId.
        boolean hasChild = false;
        for (c item : items) {
            BranchCompNode itemNode = (BranchCompNode) item;
            if (!itemNode.parentId.equals(itemNode.orgId) && itemNode.parentId.equals(currentNode.orgId)) {
                hasChild = true;
                break;
            }
        }
        return hasChild;
    }

    /**
     * currentNode's attention flag still holds the state before the request: false means a follow
     * was sent, true an unfollow. Both branches edit items and the adapter's g() list directly,
     * then notify.
     */
    public void onEventMainThread(LibMineCommonEvent.SetAttentionDeptResult event) {
        if (event.isSucc && event.isAttention) {
            //弹出取消关注的引导页
            HighLightGuide.getInstance().showGuideOnce("is_first_enter_cancelattention", 50000, R.layout.newfunction_gravity_cancelattention);
        }

        if (!currentNode.deptInfo.attention) {
            //关注项目
            if (event.isSucc) {
                // A copy of the followed node is made under the attention group, so the project
                // appears twice in items: once in its branch and once as an attention entry,
                // linked by orgId.
                BranchCompNode attentionProject = new BranchCompNode();
                attentionProject.parentId = "my attention project";
                attentionProject.orgId = currentNode.orgId;
                attentionProject.orgName = currentNode.orgName;
                attentionProject.type = currentNode.type;

                BranchCompNode.DeptInfo deptInfo = new BranchCompNode.DeptInfo();
                // Copied before the flag is set to true below, so the copy's flag is forced true
                // when it is inserted.
                deptInfo.attention = currentNode.deptInfo.attention;
                deptInfo.uuid = currentNode.deptInfo.uuid;
                deptInfo.isRead = currentNode.deptInfo.isRead;
                deptInfo.hasAuth = currentNode.deptInfo.hasAuth;
                attentionProject.deptInfo = deptInfo;

                List<c> newChildDepartmentList = mAdapter.g();
                boolean isFirst = true;

                //判断是否已存在我的关注项目节点
                for (c item : items) {
                    BranchCompNode n = (BranchCompNode) item;
                    if (n.orgId.equals("my attention project")) {
                        isFirst = false;
                        break;
                    }
                }
                if (isFirst) {
                    //将我的关注项目添加到所有数据
                    BranchCompNode myAttentionGroup = new BranchCompNode();
                    myAttentionGroup.orgId = "my attention project";
                    myAttentionGroup.orgName = "我关注的项目";
                    myAttentionGroup.parentId = "my attention project";
                    myAttentionGroup.type = -1;
                    // The group goes to index 0 of items and each new entry to index 1, right
                    // after it, which is the order getChildNodes and onBranchClick rely on.
                    items.add(0, myAttentionGroup);

                    //将模拟的根节点添加到第一层
                    if (breadcrumbNodes.isEmpty()) {
                        // Only the root level shows the group, so the adapter's list gets it only
                        // when the path is empty.
                        newChildDepartmentList.add(0, myAttentionGroup);
                    }
                }

                //添加到我的关注项目
                attentionProject.deptInfo.attention = true;
                items.add(1, attentionProject);

                //将关注按钮切换为已关注
                currentNode.deptInfo.attention = true;

                //在根目录且关注项目展开时，显示新关注的项目
                if (breadcrumbNodes.isEmpty()) {
                    // The new entry is shown at once only at the root with the group expanded;
                    // elsewhere only items changes, and the entry appears on returning to the
                    // root.
                    if (mAdapter.isExpanded())
                        newChildDepartmentList.add(1, attentionProject);
                }

                // 更新完成更新数据
                mAdapter.notifyDataSetChanged();
                ToastHelper.show(getActivity(), "关注成功");
                collectLog(ProjectLogService.FunctionModule.ATTENTION_PROJECT_LIST.getLabel(), ProjectLogService.OperationType.CLICK_ATTENTION.getLabel());
            } else {
                ToastHelper.show(getActivity(), event.errMsg);
                // For these two codes the node is dropped from items and the adapter's list, so it
                // cannot be tapped again.
                if (event.errCode == 1001 || event.errCode == 1005) {
                    //没有权限关注或者该项目部已经删除，都移除数据。
                    items.remove(currentNode);
                    mAdapter.g().remove(currentNode);
                    mAdapter.notifyDataSetChanged();
                }
            }
        } else {
            //取消关注
            if (event.isSucc) {
                // Unfollow from within a branch: the attention copy is found by orgId and group
                // parent. break right after remove stops the for-each from going on over the
                // changed list.
                if (!currentNode.parentId.equals("my attention project")) {
                    //子节点下面去除关注项目成功
                    List<c> newChildDepartmentList = mAdapter.g();

                    // 移除关注项目 和 从关注列表移除数据，移除关注项目
                    for (c item : items) {
                        BranchCompNode n = (BranchCompNode) item;
                        if (n.orgId.equals(currentNode.orgId) && n.parentId.equals("my attention project")) {
                            items.remove(n);   //移除 关注项目的数据
                            if (breadcrumbNodes.isEmpty()) {
                                newChildDepartmentList.remove(n);
                            }
                            break;
                        }
                    }

                    //判断是否存在我的关注项目下面的节点
                    boolean isClear = true;
                    // When no project is left under the group, the group node itself is removed
                    // too.
                    for (c item : items) {
                        BranchCompNode n = (BranchCompNode) item;
                        if (!n.orgId.equals(n.parentId) && n.parentId.equals("my attention project")) {
                            isClear = false;  //存在项目
                            break;
                        }
                    }
                    //当己经取消的项目已经为空，清除我的关注项目
                    if (isClear) {
                        //遍历获取整个的根节点
                        for (c item : items) {
                            BranchCompNode n = (BranchCompNode) item;
                            if (n.orgId.equals("my attention project")) {
                                items.remove(n);   // items中移除 关注项目节点
                                if (breadcrumbNodes.isEmpty()) {
                                    newChildDepartmentList.remove(n);
                                }
                                break;
                            }
                        }
                    }

                    //将关注按钮更改到原来的状态
                    currentNode.deptInfo.attention = false;
                    // The branch node's flag is reset only after both lists are edited, then the
                    // adapter redraws.
                    mAdapter.notifyDataSetChanged();
                } else {
                    // 在我的关注项目下取消关注
                    List<c> newChildDepartmentList = mAdapter.g();

                    //移除自身数据
                    items.remove(currentNode);
                    // Unfollow from inside the group: currentNode is the copy itself and is
                    // removed by reference; the branch original is then found by orgId and
                    // unmarked in items and in the adapter's list.
                    newChildDepartmentList.remove(currentNode);

                    //判断是否存在我的关注项目下面的节点
                    boolean isClear = true;
                    for (c item : items) {
                        BranchCompNode n = (BranchCompNode) item;
                        if (!n.orgId.equals(n.parentId) && n.parentId.equals("my attention project")) {
                            isClear = false;  //存在项目
                            break;
                        }
                    }
                    //当己经取消的项目已经为空，清除我的关注项目
                    if (isClear) {
                        //遍历获取整个的根节点
                        for (c item : items) {
                            BranchCompNode n = (BranchCompNode) item;
                            if (n.orgId.equals("my attention project")) {
                                items.remove(n);   // items中移除 关注项目节点
                                newChildDepartmentList.remove(n);
                                break;
                            }
                        }
                    }

                    //取消关注 将子节点的中的关注更换为未关注
                    for (c item : items) {
                        // Both lists are scanned because the adapter's list may hold node objects
                        // that are not in items.
                        BranchCompNode n = (BranchCompNode) item;   //我的关注项目之外的同一项目更新为未关注
                        if (n.orgId.equals(currentNode.orgId) && !n.parentId.equals("my attention project")) {
                            n.deptInfo.attention = false;
                        }
                    }

                    //取消关注 将子节点的中的关注更换为未关注
                    for (c item : newChildDepartmentList) {
                        BranchCompNode n = (BranchCompNode) item;   //我的关注项目之外的同一项目更新为未关注
                        if (n.orgId.equals(currentNode.orgId) && !n.parentId.equals("my attention project")) {
                            n.deptInfo.attention = false;
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
                ToastHelper.show(getActivity(), "取消关注成功");
            } else {
                if (event.errCode == 1001) {
                    // Asks after 200 ms on the main handler whether to keep following despite the
                    // lost access; showCancelAttentionDialog handles the answer.
                    AppContext.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showCancelAttentionDialog("您失去了该项目部访问权限，仍然关注该项目？");
                        }
                    }, 200);
                } else if (event.errCode == 1005) {
                    //移除数据
                    for (int i = 0; i < items.size(); i++) {
                        // Index loop with i-- after each remove, so every node with that orgId,
                        // the branch node and its attention copy, is removed without skipping.
                        // Example: matches at 1 and 2; removing 1 shifts the second to 1, and i--
                        // makes the loop check index 1 again.
                        BranchCompNode n = (BranchCompNode) items.get(i);
                        if (n.orgId.equals(currentNode.orgId)) {
                            items.remove(i);
                            if (breadcrumbNodes.isEmpty()) {
                                mAdapter.g().remove(n);
                            }
                            i--;
                        }
                    }
                    ToastHelper.show(getActivity(), event.errMsg);
                } else {
                    ToastHelper.show(getActivity(), event.errMsg);
                }
            }
        }
    }

    @Override
    public void onDeptInfoClick(BranchCompNode node) {
        DeptInfoActivity.start(getActivity(), node.orgId);
    }

    // 显示是否关注的dialog
    private void showCancelAttentionDialog(String title) {
        // The positive button resends through onAttentionClick, which asks for the opposite of the
        // still-true flag, an unfollow, then removes every node with that orgId from items and, at
        // the root, from the adapter's list. The negative button keeps the follow and marks the
        // attention copy hasAuth false.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setPositiveButton("取消关注", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 取消关注
                        onAttentionClick(currentNode);

                        //清楚items中列表中移除节点 只针对根目录
                        for (int i = 0; i < items.size(); i++) {
                            BranchCompNode node = (BranchCompNode) items.get(i);
                            if (node.orgId.equals(currentNode.orgId)) {
                                items.remove(i);
                                if (breadcrumbNodes.isEmpty()) {
                                    mAdapter.g().remove(node);
                                }
                                i--;
                            }
                        }
                    }
                })
                .setNegativeButton("关注", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (c item : items) {
                            BranchCompNode n = (BranchCompNode) item;
                            if (n.orgId.equals(currentNode.orgId) && n.parentId.equals("my attention project")) {
                                n.deptInfo.hasAuth = false;
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }).create();

        dialog.show();
        // Button colors are set after show because AlertDialog's getButton returns the buttons
        // only once the dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#A772FF"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#A2A2A8"));
    }

    /**
     * The host activity implements this to hear of a successful enterprise switch.
     */
    public interface OnEnterpriseChangedListener {
        public void onEnterpriseChanged();
    }

    /**
     * Static join point for collectLog's execution, built once when the class loads and reused by
     * each log call.
     */
    private static JoinPoint.StaticPart collectLogJoinPoint = null;


    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory joinPointFactory =
                new Factory("HomeFragment.java", HomeFragment.class);
        collectLogJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("2", "collectLog", "com.selroria.myluban.home.HomeFragment", "java.lang.String:java.lang.String", "functionGroup:function", "", "void"), 843);
    }

    /**
     * Builds a runtime join point from the static part and both arguments and passes it to
     * HomePageLogAspect together with the group and function labels.
     */
    private void collectLog(String functionGroup, String function) {
        JoinPoint joinPoint = Factory.makeJP(
                collectLogJoinPoint, this, this, functionGroup, function);
        HomePageLogAspect.getInstance().logGroupAction(joinPoint, functionGroup, function);
    }
}
