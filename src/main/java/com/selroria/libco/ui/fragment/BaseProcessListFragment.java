/*
 * Shows one type of process as a pull-to-refresh list that loads more pages as the user scrolls. A
 * refresh or a load-more sets loadMode, and requestPage then sends a GetProcessListJob built from
 * page, processType and any stored filter. The result comes back on the main thread through
 * onEventMainThread. There, loadMode decides whether the items replace the list or are appended
 * after de-duplication by id, and page only advances after a successful load-more. The hosting
 * activity drives reloads and filters through refreshList and applyFilter, and tapping a row opens
 * ProcessDetailActivity with the row's name and id.
 */
package com.selroria.libco.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.d.a_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.libco.R;
import com.selroria.libco.job.GetProcessListJob;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.libco.ui.activity.ProcessDetailActivity;
import com.selroria.libco.ui.adapter.ProcessListAdapter;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;
import com.selroria.mylubancommon.ui.view.RvWrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class BaseProcessListFragment extends BVLazyLoadingFragment {
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ProcessListAdapter listAdapter;

    private Common.FilterParam filterParam;
    private boolean hasFilter;
    /**
     * Read from the arguments in setupList and stays 0 if none were set; it tags both the request
     * and the results this list accepts.
     */
    private int processType;

    private SearchEnums.LoadMode loadMode = SearchEnums.LoadMode.DEFAULT;
    /**
     * The last page merged into the list: a refresh asks for page itself, and a load-more asks for
     * page + 1.
     */
    private int page = 1;

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    public static BaseProcessListFragment newInstance(int processType) {
        BaseProcessListFragment fragment = new BaseProcessListFragment();
        Bundle args = new Bundle();
        args.putInt("processType", processType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_processlist, container ,false);
        initViews(rootView);
        setupList();
        return rootView;
    }

    private void initViews(View v) {
       refreshLayout = (MaterialRefreshLayout) v.findViewById(R.id.mrl_deptinfo_list);
       recyclerView = (RecyclerView) v.findViewById(R.id.rv_deptinfo_list);
    }

    private void setupList() {
        Bundle args = getArguments();
        if (args != null) {
            processType = args.getInt("processType");
        }

        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                loadMode = SearchEnums.LoadMode.REFRESH;
                // Reset before the request so a refresh always fetches page 1, and later
                // load-mores count on from there.
                page = 1;
                requestPage();
            }
        });
        recyclerView.setLayoutManager(new RvWrapContentLinearLayoutManager(getActivity()));
        // Starts with an empty list; items arrive only through the result handler.
        listAdapter = new ProcessListAdapter(R.layout.rvitem_processlist, processType, new ArrayList<ProcessEntity.ProcessItem>());
        recyclerView.setAdapter(listAdapter);
        listAdapter.d(2);
        listAdapter.a(new c_2.e() {
            @Override
            public void a() {
                loadMode = SearchEnums.LoadMode.LOAD;
                requestPage();
            }
        });
        listAdapter.a(new a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                // A null row is ignored, so no detail screen opens for it.
                ProcessEntity.ProcessItem processItem = (ProcessEntity.ProcessItem) adapter.c(position);
                if (processItem != null) {
                    ProcessDetailActivity.launch(getActivity(), processItem.name, processItem.id);
                }
            }
        });
    }

    @Override
    public void initData() {
        // The first lazy load uses the same entry point the activity uses for reloads.
        refreshList();
    }

    public void refreshList() {
        // The activity may call this before the view exists, for example on restart or on a tab
        // change; then nothing happens here and initData loads the list later.
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

    private void requestPage() {
        // For example, after a refresh page is 1, so the next load-more asks for page 2. On
        // success page becomes 2, and the load-more after that asks for 3. A failed load-more
        // leaves page alone, so a retry asks for the same page.
        ProcessEntity.ProcessListParam param = new ProcessEntity.ProcessListParam();
        ProcessEntity.PageParam pageParam = new ProcessEntity.PageParam();
        if (loadMode == SearchEnums.LoadMode.REFRESH) {
            pageParam.page = page;
        } else {
            pageParam.page = page + 1;
        }
        // The page size of 12 matches the 12 in the result handler that decides whether to fetch
        // another page at once.
        pageParam.size = 12;
        param.pageParam = pageParam;
        param.requestSource = 2;
        param.processType = processType;
        // The search key and groups are sent only while a filter is active and a parameter was
        // given.
        if (hasFilter && filterParam != null) {
           param.searchKey = filterParam.searchKey;
           param.groups = filterParam.groupParamList;
        }
        startJob(new GetProcessListJob(param));
    }

    public void onEventMainThread(ProcessEntity.GetProcessListResult event) {
        // every list of the screen gets every result: take only the one asked for by this list
        if (event.processType != processType) {
            return;
        }
        // The spinner stops on success and on failure alike.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (event.isSucc) {
            // page advances before the items are checked, so an empty load-more still counts its
            // page.
            if (loadMode == SearchEnums.LoadMode.LOAD) {
                page++;
            }
            if (event.processListEntity != null && event.processListEntity.content != null && !event.processListEntity.content.isEmpty()) {
                if (loadMode == SearchEnums.LoadMode.REFRESH) {
                    // A refresh replaces the whole list with the new page.
                    listAdapter.a(event.processListEntity.content);
                    if (event.processListEntity.last) {
                        listAdapter.d();
                    }
                } else if (loadMode == SearchEnums.LoadMode.LOAD) {
                    // For example, if 12 items come back and 5 are already listed, 7 are appended;
                    // 7 is under 12, so the next page is requested without waiting for a scroll.
                    List<ProcessEntity.ProcessItem> items = filterNewItems(event.processListEntity.content);
                    listAdapter.b(items);
                    if (event.processListEntity.last) {
                        listAdapter.d();
                    } else if (items.size() < 12){
                        // fewer new items than a page: fetch the next page right away
                        requestPage();
                    } else {
                        listAdapter.e();
                    }
                }
            } else {
                if (loadMode == SearchEnums.LoadMode.REFRESH) {
                    // An empty first page clears the list and shows the empty-content hint.
                    listAdapter.a((List<ProcessEntity.ProcessItem>) null);
                    listAdapter.a(getActivity(), R.drawable.hint_content_empty, "暂无内容",null);
                } else if (loadMode == SearchEnums.LoadMode.LOAD) {
                    listAdapter.d();
                }
            }
        } else {
            // When the failure was already handled elsewhere, this list shows nothing more.
            if (!event.isExceptionHandled) {
                if (loadMode == SearchEnums.LoadMode.REFRESH) {
                    // With no rows, the failure replaces the list with an error hint whose
                    // callback retries through refreshList; with rows shown, a toast appears and
                    // the rows stay visible.
                    if (listAdapter.g().isEmpty()) {
                        listAdapter.a(getActivity(), R.drawable.hint_net_error, event.getErrMsg(), new c_2.b() {
                            @Override
                            public void a() {
                                refreshList();
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), event.getErrMsg(), Toast.LENGTH_SHORT).show();
                    }
                } else if (loadMode == SearchEnums.LoadMode.LOAD) {
                    listAdapter.f();
                    Toast.makeText(getActivity(), event.getErrMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // drops items whose id is already shown in the list
    private List<ProcessEntity.ProcessItem> filterNewItems(List<ProcessEntity.ProcessItem> current) {
        // Null or empty input gives an empty list. Otherwise the old ids are collected first and
        // each new item is checked with List.contains, so the cost grows with the old count times
        // the new count.
        List<ProcessEntity.ProcessItem> itemList = new ArrayList<>();
        if (current != null && !current.isEmpty()) {
            List<ProcessEntity.ProcessItem> oldList = listAdapter.g();
            List<Object> oldIds = new ArrayList<>();
            for(int i = 0; i < oldList.size(); i++) {
                oldIds.add(oldList.get(i).id);
            }
            for (int i = 0; i < current.size(); i++) {
                ProcessEntity.ProcessItem item = current.get(i);
                if (item == null) {
                    itemList.add(item);
                } else if(!oldIds.contains(item.id)) {
                    itemList.add(item);
                }
            }
        }
        return itemList;
    }

    public void applyFilter(Common.FilterParam param, boolean hasFilter, boolean show) {
        // The filter is stored even when the list does not reload, so a later refresh or load-more
        // on this list sends it.
        filterParam = param;
        this.hasFilter = hasFilter;
        if (param != null) {
            // The adapter's search key changes only for a non-empty key.
            if (!TextUtils.isEmpty(param.searchKey)) {
                listAdapter.setSearchKey(param.searchKey);
            }
        }
        // Only the visible list reloads here; the activity passes show as false for the others.
        if (show) {
            refreshList();
        }
    }
}
