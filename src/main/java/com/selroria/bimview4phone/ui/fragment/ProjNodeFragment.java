/*
 * Shows a paged, pull-to-refresh list of project nodes that match a keyword and a set of group
 * filters, and opens a node's detail screen when a row is tapped. Pulling down sets pageMode to 1
 * and calls requestNodes with no time. Pulling up sets it to 2 and passes the last loaded item's
 * modifytime. requestNodes fills the shared searchParam and starts a GetProjNodeListJob. The
 * result comes back on the main thread through the event bus in onEventMainThread, which replaces
 * or appends to nodeInfos depending on pageMode. Arguments from newInstance are read in onCreate
 * before onCreateView builds the list, and the first load starts once the list header has finished
 * initializing.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetProjNodeListEvent;
import com.selroria.bimview4phone.jobs.GetProjNodeListJob;
import com.selroria.bimview4phone.ui.activity.BVSearchActivity;
import com.selroria.bimview4phone.ui.activity.GraphNodeDetailActivity;
import com.selroria.bimview4phone.ui.adapter.NodeInfoAdapter;
import com.selroria.bimview4phone.ui.view.LabelPanel;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.LibBimCommonEvent;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;

import java.util.ArrayList;
import java.util.List;

public class ProjNodeFragment extends BVBaseFragment implements
		PullToRefreshBase.OnRetryListener {
	private PullToRefreshListView listView;
	protected NodeInfoAdapter adapter;
	/**
	 * Filter groups sent with every request. The list is created in initList, and setData also
	 * uses listView, so setData can only be called after onCreateView.
	 */
	public List<Common.DynamicGroupParam> groups; 
	// 1: reload from the start, 2: load the next page
	private int pageMode = 0;
	private boolean hasMoreData = false;
	/**
	 * Project id. It comes from the arguments when they exist, otherwise from the host intent, and
	 * is -1 when that extra is missing.
	 */
	private long ppid;
	private String searchKey = "";
	private BVSearchActivity.GroupParamHolder groupParam;
	private BVSearchActivity.RefreshCallback callback;

	public void setCallback(BVSearchActivity.RefreshCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * A null groups keeps the current filters, while the keyword is always replaced. Forcing
	 * PULL_FROM_START before setRefreshing makes the refresh go through onPullDownToRefresh, so
	 * the list reloads from the first page.
	 */
	public void setData(List<Common.DynamicGroupParam> groups, String searchKey) {
		if (groups != null) {
			this.groups.clear();
			this.groups.addAll(groups);
		}
		this.searchKey = searchKey;
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setRefreshing();
	}

	/**
	 * Set in onCreate when arguments exist, so that initViews keeps the ppid taken from them
	 * instead of reading the activity intent.
	 */
	private boolean hasArguments;
	/**
	 * ppid is stored with putInt and read back with getInt in onCreate, then widened into the long
	 * field.
	 */
	public static ProjNodeFragment newInstance(BVSearchActivity.GroupParamHolder 
			groupParam, String searchKey, int ppid) {
		ProjNodeFragment fragment = new ProjNodeFragment();
		Bundle bundle = new Bundle();
		bundle.putString("BVSearchActivity.keyword", searchKey);
		bundle.putSerializable("BVSearchActivity.DynamicGroupParam", groupParam);
		bundle.putInt("ProjNodeFragment.ppid", ppid);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	protected boolean shouldRegisterEventBus() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			searchKey = args.getString("BVSearchActivity.keyword");
			groupParam = (BVSearchActivity.GroupParamHolder) 
					args.getSerializable("BVSearchActivity.DynamicGroupParam");
			hasArguments = true;
			ppid = args.getInt("ProjNodeFragment.ppid");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_proj_node_list,
				container, false);
		initViews(rootView);
		initList();
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts the first load only once the header reports that it is ready. Because the mode is
		// still pull-from-start at that point, the first request is a page-1 reload.
		listView.setHeaderInitCompleteListener(new PullToRefreshBase.OnHeaderInitCompleteListener() {
			
			@Override
			public void onFinish() {
				listView.setRefreshing();
			}
		});
	}

	private void initViews(View rootView) {
		if (!hasArguments) {
			ppid = getActivity().getIntent().getLongExtra("com.luban.ProjNavigationActivity.id", -1L);
		}
		listView = (PullToRefreshListView) rootView.findViewById(R.id.plv_node_list);
	}

	/**
	 * Loaded nodes in list order. They are handed to the adapter and changed in place, with
	 * notifyDataSetChanged called after each result.
	 */
	private List<GetProjNodeListEvent.NodalPointBVMInfo> nodeInfos;
	/**
	 * A single request object is reused for every request, and requestNodes overwrites all of its
	 * fields each time.
	 */
	private GetProjNodeListEvent.NodalPointSearchBVMParam searchParam;
	
	private void initList() {
		groups = new ArrayList<>();
		if (groupParam != null && groupParam.groupParams != null) {
			groups.addAll(groupParam.groupParams);
		}
		nodeInfos = new ArrayList<>();
		searchParam = new GetProjNodeListEvent.NodalPointSearchBVMParam();
		// Both the adapter and the click handler read proj_ducid from the host intent, defaulting
		// to 12 when the extra is absent.
		adapter = new NodeInfoAdapter(getActivity(), nodeInfos, 
				getActivity().getIntent().getIntExtra("proj_ducid", 12));
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				pageMode = 1;
				requestNodes(null);
				
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				pageMode = 2;
				// With no items there is no last modifytime to page from, so a pull-up sends no
				// request.
				if(!nodeInfos.isEmpty()) {
					requestNodes(nodeInfos.get(nodeInfos.size()-1).modifytime);
				}
				
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LibBimCommonEvent.FileInfo info = null;
				String name = "";
				// The pull-to-refresh list puts its header row at position 0, so the first node is
				// at position 1 and the position is shifted down by one.
				position--;
				if (nodeInfos != null && nodeInfos.size() > 0) {
					info = nodeInfos.get(position).modelInfo;
					name = nodeInfos.get(position).name;
				}

				Intent intent = new Intent(getActivity(),
						GraphNodeDetailActivity.class);
				intent.putExtra(GraphNodeDetailActivity.NODE_INFO_KEY, info);
				intent.putExtra("luban.nodename", name);
				intent.putExtra("luban.ppid", ppid);
				intent.putExtra("proj_ducid", getActivity().getIntent().getIntExtra("proj_ducid", 12));
				((MyLubanBaseActivity) getActivity()).startGraphActivity(intent);
			}

		});
	}
	
	/**
	 * A null modifyTime asks for the first page and sends modifyTimeCount 0. A non-null one asks
	 * for the next 12 items after that time, together with how many loaded items at the end of the
	 * list share it.
	 */
	private void requestNodes(String modifyTime) {
		DensityUtil.hideSoftInput(getActivity());
		searchParam.ppid = (int) ppid;
		searchParam.groups = groups;
		searchParam.searchKey = searchKey;
		searchParam.count = 12;
		searchParam.modifyTime = modifyTime;
		searchParam.modifyTimeCount = modifyTime == null ? 0 : countSameTime();
		startJob(new GetProjNodeListJob(searchParam));
	}
	
	/**
	 * Counts the run of items at the end of nodeInfos whose modifytime equals the last item's, the
	 * last item included. For times [a, b, b, b], i starts at 4 and compares index 2 (b, count 2),
	 * then index 1 (b, count 3), then stops at index 0 (a), returning 3. The list must not be
	 * empty; requestNodes only calls it when a last item exists.
	 */
	private int countSameTime() {
		String modifyTime = nodeInfos.get(nodeInfos.size()-1).modifytime;
		int count = 1;
		for (int i = nodeInfos.size(); i > 0; i--) {
			if (i - 2 < 0) {
				break;
			}
			if (nodeInfos.get(i - 2).modifytime.equals(modifyTime)) {
				count ++;
			} else {
				break;
			}
		}
		return count;
	}

	/**
	 * The spinner is stopped first whether the request succeeded or failed. The callback is
	 * notified at the end in both cases.
	 */
	public void onEventMainThread(GetProjNodeListEvent.ProNodeInfoRes res) {
		if (listView.isRefreshing()) {
			listView.onRefreshComplete();
		}
		if (res.isSucc) {
			listView.clearErrorMsg();

			// A reload replaces the whole list. An empty result shows the empty hint and leaves
			// only pull-down enabled.
			if (pageMode == 1) {
				nodeInfos.clear();
				nodeInfos.addAll(res.proNodeInfos);
				if (nodeInfos.isEmpty()) {
					listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					listView.setErrorMsg(R.drawable.hint_content_empty, "没有搜索到节点信息", null);
				} else {
					updateRefreshMode(nodeInfos.size());
					listView.clearErrorMsg();
				}
				adapter.setSearchKey(searchKey);
			} else if (pageMode == 2) {
				// Whether more pages exist is judged from the size of this page alone. For
				// example, 12 loaded items followed by a 5-item page turns pull-up off.
				updateRefreshMode(res.proNodeInfos.size());
				nodeInfos.addAll(res.proNodeInfos);
			}

			adapter.notifyDataSetChanged();
		} else {
			if (!res.isExceptionHandled) {
				// Error 1005 shows the empty-content image with no retry listener. Other errors
				// show the network-error image with this fragment as the listener, so a retry
				// reaches onNetRetry. When items are already shown, a toast is used instead and
				// the list stays as it is.
				if (res.errCode == 1005) {
					if (nodeInfos.isEmpty()) {
						listView.setErrorMsg(R.drawable.hint_content_empty, res.getErrMsg(), null);
					} else {
						Toast.makeText(getActivity(), res.getErrMsg(), Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					if (nodeInfos.isEmpty()) {
						listView.setErrorMsg(R.drawable.hint_net_error, res.getErrMsg(), this);
					} else {
						((LbBaseActivity) getActivity()).showCenterToast(res.getErrMsg());
					}
				}
			}
		}
		if (callback != null) {
			callback.onRefresh();
		}
	}

	public LabelPanel getAdapterSelection() {
		return adapter.getNavigationView();
	}

	/**
	 * 12 is the page size set in requestNodes. A shorter page means the end was reached, so only
	 * pull-down remains; a full page enables both directions.
	 */
	private void updateRefreshMode(int realSize) {
		if (realSize < 12) {
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		} else {
			listView.setMode(PullToRefreshBase.Mode.BOTH);
		}
	}

	/**
	 * Called from the error view. setRefreshing starts a fresh pull-down reload.
	 */
	@Override
	public void onNetRetry() {
		listView.setRefreshing();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
