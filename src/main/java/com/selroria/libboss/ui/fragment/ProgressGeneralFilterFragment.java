/*
 * Shows a list of filter groups where each group stores its checked option positions, and reports
 * the chosen option keys per group type when the user confirms. Group data arrives as a
 * serializable argument, is shown by a FilterGroupAdapter, and is edited in place on the shared
 * item objects. A per-type copy of the last confirmed positions is kept so restoreSelections can
 * discard edits that were never confirmed.
 */
package com.selroria.libboss.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selroria.libboss.R;
import com.selroria.libboss.events.ProgressEntity.FilterGroupListItem;
import com.selroria.libboss.ui.adapter.FilterGroupAdapter;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgressGeneralFilterFragment extends BVBaseFragment {

    /**
     * Set in newInstance only and not stored in the arguments; confirm does nothing while it is
     * null.
     */
    private FilterCallback callback;
    private List<FilterGroupListItem> filterGroups;
    private FilterGroupAdapter filterAdapter;
    // 每组已确认的选中位置，用于恢复
    private Map<Integer, List<Integer>> checkedPositions = new HashMap<>();
    private RecyclerView filterRecyclerView;
    private Button resetButton;
    private Button confirmButton;

    public interface FilterCallback {
        void onFilterConfirmed(List<Pair<Integer, List<String>>> resultTypeKeys);
    }

    public static ProgressGeneralFilterFragment newInstance(List<FilterGroupListItem> filterGroupList
            , FilterCallback callback) {
        final ProgressGeneralFilterFragment fragment = new ProgressGeneralFilterFragment();
        fragment.setCallback(callback);
        Bundle args = new Bundle();
        args.putSerializable("filterGroupList", (Serializable) filterGroupList);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(FilterCallback callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_progressgeneral, container, false);
        initViews(rootView);
        setupFilters();
        return rootView;
    }

    private void initViews(View rootView) {
        filterRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_filter_main);
        resetButton = (Button) rootView.findViewById(R.id.btn_reset_filter);
        confirmButton = (Button) rootView.findViewById(R.id.btn_yes_filter);
    }

    private void setupFilters() {
        if (getArguments() != null) {
            // The cast is unchecked; newInstance requires the list to be Serializable, since a
            // list that is not makes that cast throw ClassCastException.
            filterGroups = (List<FilterGroupListItem>) getArguments().getSerializable("filterGroupList");
            if (filterGroups != null) {
                for (int i = 0; i < filterGroups.size(); i++) {
                    FilterGroupListItem item = filterGroups.get(i);
                    checkedPositions.put(item.type, copyPositions(item.checkedPosList));
                }
            }
        }
        filterRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        filterAdapter = new FilterGroupAdapter(R.layout.rvitem_progressgeneral_filter, filterGroups);
        filterRecyclerView.setAdapter(filterAdapter);

        // Reset clears only the items' positions, not checkedPositions, so restoreSelections after
        // a reset brings back the last confirmed state.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<FilterGroupListItem> items = filterAdapter.g();
                if (items != null && !items.isEmpty()) {
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).checkedPosList = new ArrayList<>();
                    }
                    filterAdapter.notifyDataSetChanged();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onFilterConfirmed(collectSelections());
                }
            }
        });
    }

    /**
     * Maps each checked position to its option key, e.g. positions [0, 2] give the keys of list
     * entries 0 and 2, paired with the group type. It also records those positions as the new
     * confirmed state, so calling it counts as confirming.
     */
    public List<Pair<Integer, List<String>>> collectSelections() {
        List<Pair<Integer, List<String>>> typeKeyList = new ArrayList<>();
        List<FilterGroupListItem> items = filterAdapter.g();
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                FilterGroupListItem item = items.get(i);
                List<String> keyList = new ArrayList<>();
                for (int k = 0; k < item.checkedPosList.size(); k++) {
                    String key = item.list.get(item.checkedPosList.get(k)).key;
                    keyList.add(key);
                }
                typeKeyList.add(new Pair<>(item.type, keyList));
                checkedPositions.put(item.type, copyPositions(item.checkedPosList));
            }
        }
        return typeKeyList;
    }

    /**
     * Null or empty input gives a new empty list, so a type with no saved entry is restored as
     * having nothing checked.
     */
    private List<Integer> copyPositions(List<Integer> checkedPosList) {
        List<Integer> result = new ArrayList<>();
        if (checkedPosList != null && !checkedPosList.isEmpty()) {
            for (int i = 0; i < checkedPosList.size(); i++) {
                result.add(checkedPosList.get(i));
            }
        }
        return result;
    }

    /**
     * Does nothing before onCreateView has built the adapter; afterwards it overwrites each item
     * with a fresh copy of its confirmed positions and redraws the list.
     */
    public void restoreSelections() {
        if (filterAdapter != null) {
            List<FilterGroupListItem> items = filterAdapter.g();
            for (int i = 0; i < items.size(); i++) {
                FilterGroupListItem item = items.get(i);
                item.checkedPosList = copyPositions(checkedPositions.get(item.type));
            }
            filterAdapter.notifyDataSetChanged();
        }
    }
}
