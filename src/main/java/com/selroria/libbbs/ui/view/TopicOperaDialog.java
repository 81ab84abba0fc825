/*
 * Shows a small dialog listing post actions and reports the chosen label back. The static show
 * method puts a BbsData into the fragment arguments and sets the listener. onCreate reads the
 * BbsData back into operateOptions. createContentView then builds the label list from those flags
 * and wires each row click to the listener. The dialog dismisses itself after any pick.
 */
package com.selroria.libbbs.ui.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.libbbs.R;
import com.selroria.libbbs.model.BbsData;
import com.selroria.mylubancommon.ui.view.BaseRiseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作帖子菜单
 */

public class TopicOperaDialog extends BaseRiseDialog {
    private RecyclerView recyclerView;
    private TopicOperaDialog.OnOperaSelectedListener listener;
    /**
     * Holds the canTop, top and canDelete flags that decide which rows appear; it is null until
     * onCreate finds arguments.
     */
    private BbsData operateOptions;

    public void setListener(TopicOperaDialog.OnOperaSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnOperaSelectedListener {
        void onItemSelected(String selected);
    }

    /**
     * The listener is stored only in the field, while the options travel through the argument
     * bundle under the key that onCreate reads.
     */
    public static TopicOperaDialog show(FragmentActivity activity, BbsData operateNameList, TopicOperaDialog.OnOperaSelectedListener listener) {
        TopicOperaDialog dialog = new TopicOperaDialog();
        Bundle dialogBundle = new Bundle();
        dialogBundle.putSerializable("operateNameList", operateNameList);
        dialog.setArguments(dialogBundle);
        dialog.setListener(listener);
        dialog.show(activity.getSupportFragmentManager(),"TextCommentDialog");
        return dialog;
    }

    /**
     * Reads operateOptions, so it must run after onCreate has restored it. The pin or unpin entry
     * always comes before delete. With canTop and canDelete both false the list is empty.
     */
    private List<String> buildOperaItems() {
        List<String> items = new ArrayList<>();
        if(operateOptions.canTop) {
            if(operateOptions.top) {
                items.add("取消置顶");
            }else {
                items.add("置顶");
            }
        }
        if(operateOptions.canDelete) {
            items.add("删除");
        }
        return items;
    }

    class OperaAdapter extends h<String> {

        public OperaAdapter(int layoutResId, @Nullable List<String> data) {
            super(layoutResId, data);
        }

        @Override
        protected void a(e_2 helper, String item) {
            helper.a(R.id.tv_title, item);
            // The divider is hidden when the row's layout position equals the size of the list
            // from g() minus one. For example, with two labels, row 1 gets GONE and row 0 gets
            // VISIBLE.
            helper.e(R.id.divider, helper.getLayoutPosition() == g().size()-1 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle dialogBundle = getArguments();
        if(dialogBundle != null) {
            // The key must match the one written in show; with no arguments, operateOptions stays
            // as it was.
            operateOptions = (BbsData) dialogBundle.getSerializable("operateNameList");
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_topic_opera, container, false);
        recyclerView  = (RecyclerView) view.findViewById(R.id.rv_taskOperate);
        // The row labels are built here, at view creation, so they reflect operateOptions as
        // restored in onCreate.
        initRecycler();

        return view;
    }

    private void initRecycler() {
        // The layout manager's context is the current activity from AppContext's stack, not the
        // dialog's own context.
        Activity context = AppContext.getActivityStack().getCurrentActivity();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        final OperaAdapter adapter = new OperaAdapter(R.layout.listitem_topic_opera, buildOperaItems());
        recyclerView.setAdapter(adapter);

        adapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 baseAdapter, View view, int position) {
                // The selected string is the label itself, for example "删除", so listeners compare
                // on that text. The dialog closes on every click, even with no listener set.
                if(listener != null) {
                    listener.onItemSelected(adapter.g().get(position));
                }
                dismiss();
            }
        });
    }

    @Override
    protected boolean isFullWidth() {
        return false;
    }
}
