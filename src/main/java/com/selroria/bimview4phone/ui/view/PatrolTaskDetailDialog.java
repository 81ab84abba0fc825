package com.selroria.bimview4phone.ui.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.selroria.bimview4phone.events.GetPatrolTaskDetailEvent;

/**
 * Shows a patrol task's details (the same block as above a task's log list) in a popup; a tap
 * outside closes it.
 */
public class PatrolTaskDetailDialog extends PopupWindow {
    private final PatrolTaskLogListHeaderView detailView;

    public PatrolTaskDetailDialog(Activity activity) {
        super(new PatrolTaskLogListHeaderView(activity), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        detailView = (PatrolTaskLogListHeaderView) getContentView();
        detailView.setEmptyViewVisible(false);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));
        setOutsideTouchable(true);
    }

    public void show(View anchor, GetPatrolTaskDetailEvent.RsTaskVO task) {
        detailView.setData(task);
        showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
