/*
 * Reusable pull-to-refresh list screen. onCreateView inflates a fixed layout, initView binds a
 * SimpleAdapter over items using layoutResId as the row layout, and initListener routes pull and
 * item-click events to overridable hooks. Subclasses render rows in convert, answer clicks in
 * onItemClick2, and may override onPullDown and onPullUp. showMessage reports text either as a
 * toast or as an error view on the list with a retry action.
 */
package com.selroria.mylubancommon.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mobileui.adapter.SimpleAdapter;
import com.selroria.mobileui.fragment.LbBaseFragment;
import com.selroria.mylubancommon.R;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonListBaseFragment<T> extends LbBaseFragment {

    /**
     * Row layout id, read only when initView builds the adapter, so setLayoutId must be called
     * before onCreateView to take effect.
     */
    protected int layoutResId;
    /**
     * The list handed to the adapter in initView; subclasses put row data here.
     */
    protected List<T> items = new ArrayList<>();
    protected PullToRefreshListView listView;
    protected SimpleAdapter<T> adapter;

    public CommonListBaseFragment() {
        super();
        setLayoutId(R.layout.listitem_common_list);
    }

    public void setLayoutId(int layoutRes) {
        // Ids of zero or below are ignored and the previous layout is kept, which starts as the
        // default set in the constructor.
        if (layoutRes > 0) {
            this.layoutResId = layoutRes;
        }
    }

    public void showMessage(String info, boolean isToast) {
        if (isToast) {
            Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
        } else {
            // This branch uses listView, so onCreateView must have run first. The retry re-enables
            // pulling from the start and starts a refresh.
            listView.setErrorMsg(R.drawable.hint_net_error, info, new PullToRefreshBase.OnRetryListener() {
                @Override
                public void onNetRetry() {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    listView.setRefreshing();

                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_list, container, false);
        initView(view);
        initListener();
        return view;
    }

    protected void initView(View view) {
        listView = (PullToRefreshListView) view.findViewById(R.id.plv_common_list);
        // The anonymous adapter forwards each row to this fragment's abstract convert.
        adapter = new SimpleAdapter<T>(getActivity(), layoutResId, items) {
            @Override
            protected void convert(AdapterHelper holder, T data) {
                CommonListBaseFragment.this.convert(holder, data);
            }
        };
        listView.setAdapter(adapter);
        // Pull gestures stay off until a subclass, or the retry in showMessage, sets a mode.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    protected void initListener() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                onPullDown(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                onPullUp(refreshView);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClick2(parent, view, position, id);
            }
        });
    }

    protected abstract void convert(final AdapterHelper holder, final T data);

    protected void onPullDown(PullToRefreshBase<ListView> refreshView) {
    }

    protected void onPullUp(PullToRefreshBase<ListView> refreshView) {
    }

    protected abstract void onItemClick2(AdapterView<?> parent, View view, int position, long id);

}
