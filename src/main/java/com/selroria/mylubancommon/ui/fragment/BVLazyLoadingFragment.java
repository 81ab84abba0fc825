/*
 * Defers data loading until the fragment's view exists and it is visible, then calls initData at
 * most once until isDataLoaded is reset. setUserVisibleHint and onActivityCreated each record one
 * half of that condition and call lazyLoad, so whichever arrives last triggers the load.
 * Subclasses supply the view through createContentView and fill it in initData. onUserInvisible is
 * a hook called whenever the hint turns false.
 */
package com.selroria.mylubancommon.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BVLazyLoadingFragment extends BVBaseFragment {

    private static String TAG = "BVLazyLoadingFragment";
    //是否已经加载数据
    protected boolean isDataLoaded = false;
    //标记fragment是否可见
    private boolean isUserVisible;
    //标记是否调用过setUserVisibleHint
    private boolean isVisibleHintSet;
    //Fragment的View加载完毕的标记
    private boolean isViewCreated;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        isVisibleHintSet = true;
        // getUserVisibleHint reads back the value super just stored, so it matches
        // isVisibleToUser. onUserInvisible runs even if the view was never created.
        if (getUserVisibleHint()) {
            isUserVisible = true;
            lazyLoad();
        } else {
            isUserVisible = false;
            onUserInvisible();
        }
        Log.i(TAG, "setUserVisibleHint: " + isVisibleToUser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: ");
        // super.onCreateView is not called, so the subclass's createContentView supplies the whole
        // view.
        return createContentView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "onActivityCreated: ");
        isViewCreated = true;
        lazyLoad();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach: ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
    }

    /**
     * View已创建且可见时只加载一次数据
     */
    protected void lazyLoad() {
        Log.i(TAG, "lazyLoad: ");
        // If setUserVisibleHint was never called, visibility is assumed and the load happens in
        // onActivityCreated. Example: hint false followed by onActivityCreated returns here, and a
        // later hint true then loads.
        if (!isViewCreated || (isVisibleHintSet && !isUserVisible)) {
            return;
        }

        if (isDataLoaded) {
            return;
        }

        isDataLoaded = true;
        Log.i(TAG, "initData: ");
        initData();
    }

    /**
     * 不可见时调用
     */
    protected void onUserInvisible() {

    }

    /**
     * 必须重写该方法，用于创建布局文件:不包含数据
     */
    public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * 重写该方法用于填充数据
     */
    public abstract void initData();
}
