/*
 * A focusable popup showing a checkable class tree built from the caller's node list through
 * CheckTreeAdapter. Tapping a node sets it through the adapter to CHECK_NONE if it was CHECK_ALL,
 * otherwise to CHECK_ALL. Confirm scans the same list the caller passed in and reports it together
 * with whether every node in it reads CHECK_NONE. Showing through show and every dismissal are
 * reported to the optional listener.
 */
package com.selroria.bimview4phone.ui.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.multilevel.treelist.a_2;
import com.multilevel.treelist.b;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.ui.adapter.CheckTreeAdapter;

import java.util.List;

/**
 * Drop-down tree of classes to filter by: a tap checks or unchecks a class (or all of them), and
 * the confirm button hands the tree back with whether nothing is checked.
 */
public class ClassFilterPopup extends PopupWindow {
    public interface ClassFilterListener {
        void onConfirm(List<a_2> nodes, boolean noneSelected);

        void onShow();

        void onDismiss();
    }

    private ClassFilterListener listener;

    public ClassFilterPopup(Activity activity, int width, int height, final List<a_2> nodes) {
        // The third argument makes the popup focusable; together with the background set next and
        // outside touch enabled, a tap outside the popup dismisses it.
        super(LayoutInflater.from(activity).inflate(R.layout.popup_class_filter, null), width, height, true);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        setOutsideTouchable(true);
        RecyclerView treeView = (RecyclerView) getContentView().findViewById(R.id.rv_class_filter);
        treeView.setLayoutManager(new LinearLayoutManager(activity));
        final CheckTreeAdapter adapter = new CheckTreeAdapter(treeView, activity, nodes, 1);
        treeView.setAdapter(adapter);
        adapter.setOnTreeNodeClickListener(new b() {
            @Override
            public void onClick(a_2 node, int position) {
                // The node's value from node.b() is compared with CHECK_ALL: equal gives
                // CHECK_NONE, any other value gives CHECK_ALL, and the result goes to adapter.b
                // with the node.
                adapter.b(node, node.b() == a_2.a_3.CHECK_ALL ? a_2.a_3.CHECK_NONE : a_2.a_3.CHECK_ALL);
            }
        });
        getContentView().findViewById(R.id.tv_class_filter_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts true and is ANDed once per node, so an empty list reports true; e.g.
                // values NONE, ALL, NONE give false, and NONE, NONE give true.
                boolean noneSelected = true;
                for (a_2 node : nodes) {
                    noneSelected &= node.b() == a_2.a_3.CHECK_NONE;
                }
                if (listener != null) listener.onConfirm(nodes, noneSelected);
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) listener.onDismiss();
            }
        });
    }

    public void setListener(ClassFilterListener listener) {
        this.listener = listener;
    }

    /**
     * onShow follows showAsDropDown; the matching onDismiss comes from the dismiss listener set in
     * the constructor, whatever closed the popup.
     */
    public void show(View anchor) {
        showAsDropDown(anchor);
        if (listener != null) listener.onShow();
    }
}
