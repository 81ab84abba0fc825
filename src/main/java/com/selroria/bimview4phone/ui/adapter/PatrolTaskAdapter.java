/*
 * Binds RsTaskBean rows for one patrol point. setTaskData records two day flags before passing the
 * tasks on, and each bind reads them to relabel unstarted tasks and to decide whether to show the
 * add-record button. A tap on that button goes to OnTaskClickListener with an index looked up at
 * tap time.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.view.View;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.AddPatrolEvent;
import com.selroria.bimview4phone.events.PatrolEntity;

import java.util.List;

/**
 * Tasks of a patrol point: name, mark and latest result; on today's plan an assigned task
 * (status 1) offers its own add-record button.
 */
public class PatrolTaskAdapter extends c_2<PatrolEntity.RsTaskBean> {

    public interface OnTaskClickListener {
        void onTaskClick(int pos, PatrolEntity.RsTaskBean task);
    }

    private OnTaskClickListener listener;
    /**
     * Set when the viewed day lies before today; a READY task is then labelled as expired.
     */
    private boolean isLessThanToday;
    /**
     * Set when the viewed day is today; the add-record button can appear only then.
     */
    private boolean today;

    public PatrolTaskAdapter(int layoutResId, List<PatrolEntity.RsTaskBean> data) {
        super(layoutResId, data);
    }

    public void setOnTaskClickListener(OnTaskClickListener listener) {
        this.listener = listener;
    }

    public void setTaskData(List<PatrolEntity.RsTaskBean> tasks, boolean isLessThanToday, boolean today) {
        this.isLessThanToday = isLessThanToday;
        this.today = today;
        a(tasks);
    }

    @Override
    protected void a(final e_2 holder, final PatrolEntity.RsTaskBean task) {
        // A READY task on a past day shows "已过期" instead of its state name.
        String state = AddPatrolEvent.PatrolState.getName(task.latestResult);
        if (task.latestResult == AddPatrolEvent.PatrolState.READY.valueOf() && isLessThanToday) {
            state = "已过期";
        }
        // The add-record button is VISIBLE only when today is set and rsMarkStatus is 1.
        holder.a(R.id.tv_patrol_taskname, task.taskName)
                .a(R.id.tv_patrol_info_mark, task.rsMarkName)
                .a(R.id.tv_patrol_info_state, state)
                .e(R.id.tv_add_patrol_record, today && task.rsMarkStatus == 1 ? View.VISIBLE : View.GONE)
                .a(R.id.tv_add_patrol_record, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is looked up when tapped, not captured at bind time, so it
                        // follows list changes made after binding.
                        if (listener != null) {
                            listener.onTaskClick(g().indexOf(task), task);
                        }
                    }
                });
    }
}
