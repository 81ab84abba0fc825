/*
 * Reusable list screen built on a RecyclerView inside a MaterialRefreshLayout; it extends
 * BVBaseFragment, so that class's guide hooks also run. onCreateView inflates the layout. initView
 * attaches a vertical LinearLayoutManager and an adapter of type h over items, with layoutResId as
 * the item layout. initListener forwards refresh to onRefresh2 and the adapter's click callback to
 * onItemChildClick. showMessage shows text as a toast, or passes it to the adapter together with
 * an error drawable and a retry callback.
 */
package com.selroria.mylubancommon.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.mylubancommon.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 这是一个通用的list页面
 */
public abstract class CommonRecyclerBaseFragment<T> extends BVBaseFragment {

    /**
     * Read only in initView, so setLayoutId must run before onCreateView; non-positive ids are
     * ignored.
     */
    protected int layoutResId;
    protected List<T> items = new ArrayList<>();
    protected MaterialRefreshLayout refreshLayout;
    protected RecyclerView recyclerView;
    protected h<T> adapter;

    public CommonRecyclerBaseFragment() {
        super();
        setLayoutId(R.layout.listitem_common_list);
    }

    public void setLayoutId(int layoutRes) {
        if (layoutRes > 0) {
            this.layoutResId = layoutRes;
        }
    }

    public void showMessage(String info, boolean isToast) {
        if (isToast) {
            Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
        } else {
            // Needs adapter, so it is valid only after onCreateView. The retry callback calls
            // autoRefresh on refreshLayout.
            adapter.a(getActivity(), R.drawable.hint_net_error, info, new c_2.b() {
                @Override
                public void a() {
                    refreshLayout.autoRefresh();
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_recycler, container, false);
        initView(view);
        initListener();
        return view;
    }

    protected void initView(View view) {
        refreshLayout = (MaterialRefreshLayout) view.findViewById(R.id.mrl_common_recycler);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_common_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The override of a forwards each holder and item to this fragment's abstract convert.
        adapter = new h<T>(layoutResId, items) {
            @Override
            protected void a(e_2 holder, T data) {
                CommonRecyclerBaseFragment.this.convert(holder, data);
            }
        };
        recyclerView.setAdapter(adapter);
    }

    protected void initListener() {
        // Both listeners need refreshLayout and adapter, which is why onCreateView calls initView
        // first.
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                onRefresh2(materialRefreshLayout);
            }
        });
        adapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                onItemChildClick(adapter, view, position);
            }
        });
    }

    protected abstract void convert(final e_2 holder, final T data);

    protected void onRefresh2(MaterialRefreshLayout materialRefreshLayout){}

    protected abstract void onItemChildClick(c_2 adapter, View view, int position);
}
