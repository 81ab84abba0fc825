/*
 * Shows the signed-in user's companies as an expandable tree in a RecyclerView. Each company's
 * departments are fetched with a GetEpOrgDeptListJob the first time it is opened, and tapping a
 * member fetches their details with a GetOrgUserInfoJob and shows them in a popup. Jobs are
 * started through startJob, and their results come back in the onEventMainThread overloads. Click
 * handling and those callbacks share nodes, loadingNodes, companyNodes, expandedEpIds and
 * loadingEpIds, which track each enterprise id as placeholder-only, in flight or loaded. Typing in
 * the search box switches to a server-side member search, and clearing it rebuilds the tree from
 * nodes.
 */
package com.selroria.libfriend.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.libfriend.R;
import com.selroria.libfriend.job.GetEpOrgDeptListJob;
import com.selroria.libfriend.job.GetOrgUserInfoJob;
import com.selroria.libfriend.job.SearchAllEpMemberJob;
import com.selroria.libfriend.jobparam.EpOrgDeptListEntity;
import com.selroria.libfriend.jobparam.EpUserEntity;
import com.selroria.libfriend.jobparam.GetFriendInfoEvent;
import com.selroria.libfriend.ui.adapter.OrganizationListAdapter;
import com.selroria.libfriend.ui.view.FriendInfoPopwindow;
import com.selroria.libfriend.ui.view.OrgUserInfoPopwindow;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.selroria.mylubancommon.util.ToastHelper;
import com.multilevel.treelist.a_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OrganizationListFragment extends BVBaseFragment {

    private RecyclerView recyclerView;

    private EditText etSearch;

    private ImageView ivSearchClear;

    private OrganizationListAdapter adapter;

    private List<a_2> nodes;

    /**
     * Non-null while a member popup exists; both loadOrgUserInfo and the result handler check it,
     * so at most one popup is created, and the dismiss callback sets it back to null.
     */
    private OrgUserInfoPopwindow friendInfoPopup;
    /**
     * Placeholder child per enterprise id, built in loadCompanies; the department result handler
     * takes it from here to remove it from nodes.
     */
    private Map<Integer, a_2> loadingNodes = new HashMap<>();

    /**
     * Company node per enterprise id; its size drives the single-company auto-expand, and a failed
     * department load removes that node from the adapter.
     */
    private Map<Integer, a_2> companyNodes = new HashMap<>();

    /**
     * Enterprise ids whose departments loaded successfully; later clicks on these companies only
     * toggle expansion and never refetch.
     */
    private List<Integer> expandedEpIds = new ArrayList<>();

    /**
     * Enterprise ids with a department request in flight; repeated clicks are ignored until the
     * result handler removes the id, on success or failure.
     */
    private List<Integer> loadingEpIds = new ArrayList<>();

    /**
     * True while the search box holds any text; the result handlers use it to drop late search
     * results and to leave the tree adapter untouched.
     */
    private boolean searching;

    /**
     * Cleared after the single automatic expand, so later visibility changes start no second load.
     */
    private boolean autoExpandPending = true;

    public static OrganizationListFragment newInstance() {
        return new OrganizationListFragment();
    }

    /**
     * setupViews also calls this directly for enterprise products, so the adapter null check keeps
     * it from acting before the view exists. With exactly one company, position 0 is that company:
     * it is toggled, marked in flight and its departments are requested.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // With a single company, expand it and load its departments once
        if (isVisibleToUser && autoExpandPending && companyNodes.size() == 1 && adapter != null && adapter.getEmptyMode() == 0) {
            // companyNodes holds exactly one key here, so the loop only fetches that key, and
            // break stops it after one pass.
            for (Integer epId : companyNodes.keySet()) {
                adapter.toggleExpand(0);
                loadingEpIds.add(epId);
                loadDepartments(0, UUID.randomUUID().toString(), epId);
                autoExpandPending = false;
                break;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_organizationlist, container, false);

        bindViews(view);
        setupViews();

        return view;
    }

    private void bindViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_organizationlist);
        etSearch = (EditText) rootView.findViewById(R.id.et_search);
        ivSearchClear = (ImageView) rootView.findViewById(R.id.iv_search_clear);
    }

    /**
     * The order matters: nodes must be created and filled by loadCompanies before the adapter is
     * built from it, and the adapter must exist before setUserVisibleHint(true) can auto-expand.
     */
    private void setupViews() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 1 is RecyclerView.SCROLL_STATE_DRAGGING, so the keyboard hides as soon as the
                // user starts dragging the list.
                if (newState == 1) {
                    DensityUtil.hideSoftInput(OrganizationListFragment.this.getActivity());
                }
            }
        });
        nodes = new ArrayList<>();
        // nodes is rebuilt here, so the loaded set is reset to match a tree that holds only
        // companies and placeholders.
        expandedEpIds.clear();
        loadCompanies();
        adapter = new OrganizationListAdapter(recyclerView, getContext() ,nodes, 0);
        // With no companies, the search box is hidden and the adapter shows an empty-state message
        // instead.
        if (nodes.isEmpty()) {
            etSearch.setVisibility(View.GONE);
            adapter.showErrorView(R.drawable.hint_content_empty, "暂无企业数据", null);
        }
        // Enterprise builds auto-expand right away instead of waiting for a visibility change.
        if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE) {
            setUserVisibleHint(true);
        }
        recyclerView.setAdapter(adapter);
        adapter.setOnTreeNodeClickListener(new com.multilevel.treelist.b() {
            @Override
            public void onClick(a_2 node, int adapterPosition) {
                if (node.a instanceof LoginEvent.CompanyInfo) {
                    // loadCompanies gives each company node the string form of its enterprise id,
                    // which is parsed back to an int here.
                    int epid = Integer.parseInt((String) node.c());

                    // Once a company is loaded, or while the search box has text, a click only
                    // toggles expansion; like every toggle here, this happens only when
                    // getEmptyMode() returns 0.
                    if (expandedEpIds.contains(epid) || searching) {
                        if (adapter.getEmptyMode() == 0) {
                            adapter.toggleExpand(adapterPosition);
                        }
                        return;
                    }
                    if (loadingEpIds.contains(epid)) {
                        return ;
                    }
                    // The id is marked in flight before the job starts, so a second tap during the
                    // request returns early above.
                    loadingEpIds.add(epid);
                    if (adapter.getEmptyMode() == 0) {
                        adapter.toggleExpand(adapterPosition);
                    }
                    String allNodeId = UUID.randomUUID().toString();
                    loadDepartments(adapterPosition, allNodeId, epid);
                } else if (node.a instanceof EpOrgDeptListEntity.EpOrgDeptAllBean) {
                    if (adapter.getEmptyMode() == 0) {
                        adapter.toggleExpand(adapterPosition);
                    }

                } else if (node.a instanceof EpUserEntity.EpUserBean) {
                    // Member rows request full details; the popup opens later in the
                    // OrgUserInfoResult handler.
                    EpUserEntity.EpUserBean epUserBean = (EpUserEntity.EpUserBean) node.a;
                    loadOrgUserInfo(epUserBean);
                    DensityUtil.hideSoftInput(OrganizationListFragment.this.getActivity());
                } else {
                    if (adapter.getEmptyMode() == 0) {
                        adapter.toggleExpand(adapterPosition);
                    }
                }
            }
        });
        etSearch.setSingleLine();
        etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                // Any non-empty text turns on search mode, even spaces only; the key is trimmed,
                // so "  " sends an empty key to the server.
                if (text.length() > 0) {
                    OrganizationListFragment.this.searching = true;
                    ivSearchClear.setVisibility(View.VISIBLE);
                    String key = text.toString().trim();

                    searchOrgs(key);

                } else {
                    // Empty text clears the highlight keyword and rebuilds the tree from nodes,
                    // which also holds departments that loaded during the search.
                    OrganizationListFragment.this.searching = false;
                    ivSearchClear.setVisibility(View.GONE);
                    adapter.setKeyword("");
                    adapter.a(nodes, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search action repeats the search with the current trimmed text,
                // skipping an empty key. Returning false leaves the event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String key = etSearch.getText().toString().trim();
                    if (!key.isEmpty()) {
                        searchOrgs(key);
                    }
                    DensityUtil.hideSoftInput(OrganizationListFragment.this.getActivity());
                }
                return false;
            }
        });

        ivSearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires onTextChanged, which leaves search mode and restores
                // the tree.
                etSearch.setText("");
                DensityUtil.hideSoftInput(OrganizationListFragment.this.getActivity());
            }
        });
    }

    /**
     * Every text change starts a new job; results arrive in
     * onEventMainThread(SearchAllEpMemberResult).
     */
    private void searchOrgs(String key) {
        SearchAllEpMemberJob job = new SearchAllEpMemberJob(key);
        startJob(job);
    }

    /**
     * Results that arrive after the box was cleared are dropped. An empty match list shows an
     * empty-state message; matches go to setData with mode 1 and the search key. Failures show a
     * toast unless the job marked the error as handled.
     */
    public void onEventMainThread(EpUserEntity.SearchAllEpMemberResult result) {
        if (!searching) {
            return;
        }
        if (result.isSucc) {
            if (result.nodeList == null || result.nodeList.isEmpty()) {
                adapter.a(new ArrayList<a_2>(), 0);
                adapter.showErrorView(R.drawable.hint_content_empty, "未搜索到匹配的成员", null);
                return;
            }
            adapter.setData(result.nodeList, 1, result.searchKey);
        } else {
            if (!result.isExceptionHandled) {
                ToastHelper.show(getContext(), result.getErrMsg());
            }
        }
    }

    /**
     * position and allNodeId travel in the request param; the result handler finds its company
     * again through result.epId.
     */
    private void loadDepartments(int position ,String allNodeId, Integer epid) {
        EpOrgDeptListEntity.EpOrgDeptListParam param = new EpOrgDeptListEntity.EpOrgDeptListParam();
        param.position = position;
        param.epid = epid;
        param.allNodeId = allNodeId;
        GetEpOrgDeptListJob job = new GetEpOrgDeptListJob(param);
        startJob(job);
    }
    /**
     * The in-flight mark is cleared first, so a failed load can be retried by clicking again. On
     * success the id counts as loaded and the placeholder leaves nodes. Any departments are added
     * to nodes even during a search, so clearing the search shows them, but the adapter is updated
     * only when not searching.
     */
    public void onEventMainThread(final EpOrgDeptListEntity.EpOrgDeptListResult result) {
        loadingEpIds.remove(result.epId);
        a_2 companyNode = companyNodes.get(result.epId);
        if (result.isSucc) {
            expandedEpIds.add(result.epId);
            a_2 loadingNode = loadingNodes.get(result.epId);
            nodes.remove(loadingNode);
            if (result.nodeList == null || result.nodeList.isEmpty()) {
                if (!searching) {
                    adapter.b(loadingNode);
                    adapter.a(new ArrayList<a_2>());
                }
                ToastHelper.show(getActivity(), "暂无该企业组织数据");
                return;
            }
            nodes.addAll(result.nodeList);
            if (searching) {
                return ;
            }
            adapter.b(loadingNode);
            adapter.a(result.nodeList);
        } else {
            if (!result.isExceptionHandled) {
                ToastHelper.show(getActivity(), result.getErrMsg());
            }
            if (searching) {
                return;
            }
            // On failure, the company node is removed from the adapter only, not from nodes, so
            // rebuilding the tree after a search shows the company again.
            if (adapter.getEmptyMode() == 0) {
                adapter.removeNode(companyNode);
            }
        }
    }

    /**
     * Maps the org user record onto the shared popup model: the display name falls back to
     * username when realName is null, addFrom is -1, and edit and delete are disabled.
     */
    private GetFriendInfoEvent.FriendInfo convertToFriendInfo(EpOrgDeptListEntity.OrgUserInfoBean userInfoBean) {
        GetFriendInfoEvent.FriendInfo friendInfo = new GetFriendInfoEvent.FriendInfo();
        friendInfo.company = userInfoBean.enterpriseName;
        friendInfo.companyAddress = userInfoBean.enterpriseAddress;
        friendInfo.email = userInfoBean.email;
        friendInfo.friendName = userInfoBean.realName != null ? userInfoBean.realName : userInfoBean.username;
        friendInfo.friendUsername = userInfoBean.username;
        friendInfo.mobile = userInfoBean.mobile;
        friendInfo.post = userInfoBean.role;
        friendInfo.addFrom = -1;
        friendInfo.canDelete = false;
        friendInfo.canEdit = false;
        friendInfo.canAdd = userInfoBean.isCanAdd;
        friendInfo.isCheckAccount = userInfoBean.isCheckAccount;
        friendInfo.epid = userInfoBean.enterpriseId;
        friendInfo.deptId = userInfoBean.deptId;
        friendInfo.uid = userInfoBean.userId;
        friendInfo.iconUrl = userInfoBean.portraitId;
        return friendInfo;
    }
    /**
     * Appends each company node and then its placeholder child to nodes. For companies 12 and 34,
     * nodes becomes [12, placeholder, 34, placeholder], with the placeholders parented by "12" and
     * "34". A null or empty list leaves nodes untouched and is returned as is.
     */
    private List<LoginEvent.CompanyInfo> loadCompanies() {
        List<LoginEvent.CompanyInfo> results = SessionManager.getInstance().getCompanyList();
        if (results == null || results.isEmpty()) {
            return results;
        }
        for (int i = 0; i < results.size(); i++ ) {
            LoginEvent.CompanyInfo companyInfo = results.get(i);
            int epid = companyInfo.enterpriseId;
            // Company nodes hang under a fixed root parent id
            a_2 companyNode = new a_2<>("" + epid, "-564616", companyInfo.enterpriseName, companyInfo);
            nodes.add(companyNode);
            String id = UUID.randomUUID().toString();


            // Placeholder child shown until the company's departments are loaded
            a_2 loadingNode = new a_2<>(id, "" + epid, "正在加载", new EpOrgDeptListEntity.LoadingItemBean());
            nodes.add(loadingNode);
            loadingNodes.put(companyInfo.enterpriseId, loadingNode);

            companyNodes.put(epid, companyNode);
        }
        return results;
    }

    private void loadOrgUserInfo(EpUserEntity.EpUserBean node) {
        // While a popup exists, no request is started. A null deptId is sent as "-1".
        if (friendInfoPopup == null) {
            EpOrgDeptListEntity.OrgUserInfoParam param = new EpOrgDeptListEntity.OrgUserInfoParam();
            param.epid = node.enterpriseId;
            if (node.deptId == null) {
                param.deptId = "-1";
            } else {
                param.deptId = node.deptId;
            }
            param.username = node.username;
            param.portraitId = node.portraitId;
            startJob(new GetOrgUserInfoJob(param));
        }
    }

    /**
     * A popup is built only when none exists and the server returned user data; its dismiss
     * callback clears friendInfoPopup so the next tap can request again. Errors show a toast
     * unless they are already handled or errCode is 1000, using the event's own errMsg when it is
     * non-empty.
     */
    public void onEventMainThread(EpOrgDeptListEntity.OrgUserInfoResult event) {
        if (event.isSucc) {
            if (friendInfoPopup == null) {
                if (event.orgUserInfo != null) {
                    GetFriendInfoEvent.FriendInfo info = convertToFriendInfo(event.orgUserInfo);
                    friendInfoPopup = new OrgUserInfoPopwindow(getActivity(), info);
                    if (recyclerView != null) {
                        friendInfoPopup.show(getActivity(), recyclerView);
                        friendInfoPopup.setCallback(new FriendInfoPopwindow.FriendInfoCallback() {
                            @Override
                            public void onDismissed() {
                                friendInfoPopup = null;
                            }

                            @Override
                            public void onEditRequested() {

                            }

                            @Override
                            public void onDeleteSucceeded() {

                            }

                            @Override
                            public void onEditSucceeded() {

                            }
                        });
                    }
                } else {
                    ToastHelper.show(getActivity(), "无该用户信息");
                    return ;
                }

            }
        } else {
            if (!event.isExceptionHandled && event.errCode != 1000) {
                String msg = (event.errMsg != null && !event.errMsg.isEmpty() )?event.errMsg : event.getErrMsg();
                ToastHelper.show(getActivity(), msg);
            }
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

}
