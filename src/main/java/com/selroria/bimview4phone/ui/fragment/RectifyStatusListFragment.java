/*
 * Lists rectify statuses so the user can pick one, and returns the chosen item to the calling
 * activity. The list loads once its header is ready by starting a GetRectifyStatusJob, and the
 * result event replaces the adapter's data.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.AddUpdateEvent;
import com.selroria.bimview4phone.jobs.GetRectifyStatusJob;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.ui.fragment.CommonListBaseFragment;

public class RectifyStatusListFragment extends CommonListBaseFragment<Common.DynamicItem> {
	
	@Override
	protected boolean shouldRegisterEventBus() {
		return true;
	}
	
	@Override
	protected void initView(View view) {
		super.initView(view);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setHeaderInitCompleteListener(new PullToRefreshBase.OnHeaderInitCompleteListener() {
			
			@Override
			public void onFinish() {
				listView.setRefreshing();
			}
		});
	}
	
	@Override
	protected void convert(AdapterHelper helper, Common.DynamicItem item) {
		helper.setText(R.id.tv_common_list, item.name);
	}
	
	/**
	 * Stays false until the first result arrives, so the first job is sent with isRefresh false
	 * and every later pull-down with true.
	 */
	private boolean hasLoaded = false;
	
	@Override
	protected void onPullDown(PullToRefreshBase<ListView> refreshView) {
		AddUpdateEvent.RectifyStatusArg arg = new AddUpdateEvent.RectifyStatusArg();
		arg.isRefresh = hasLoaded;
		startJob(new GetRectifyStatusJob(arg));
	}

	@Override
	protected void onItemClick2(AdapterView<?> parent, View view, int position,
			long id) {
		// position-1 skips the pull-to-refresh header row. The chosen item is returned under
		// choose_result with result code 0, and the activity then closes.
		Common.DynamicItem item = adapter.getData().get(position-1);
		Intent result = new Intent();
		result.putExtra("choose_result", item);
		getActivity().setResult(0, result);
		getActivity().finish();
		
	}
	
	public void onEventMainThread(AddUpdateEvent.RectifyStatusResult event) {
		// The spinner stops and hasLoaded is set even when the request fails; in that case the old
		// data is kept.
		listView.onRefreshComplete();
		if (event.isSucc) {
			adapter.replaceData(event.statuses);
		}
		hasLoaded = true;
	}
}
