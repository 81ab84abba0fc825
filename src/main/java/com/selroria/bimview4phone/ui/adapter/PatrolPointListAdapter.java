/*
 * Binds RsPointVO rows. setPointList stores whether result icons are shown before passing the
 * points on, and each bind turns the latest result into a state name and one of three icons.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.view.View;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.AddPatrolEvent;
import com.selroria.bimview4phone.events.GetPatrolTaskListEvent;

import java.util.List;

/**
 * Patrol points of a day: name, project and latest result; the result icon is shown only when
 * asked for.
 */
public class PatrolPointListAdapter extends c_2<GetPatrolTaskListEvent.RsPointVO> {
    private boolean showProgressIcon;

    public PatrolPointListAdapter(int layoutResId, List<GetPatrolTaskListEvent.RsPointVO> data) {
        super(layoutResId, data);
    }

    /**
     * The flag is set before the data call so that rows bound by that call already see the new
     * value.
     */
    public void setPointList(List<GetPatrolTaskListEvent.RsPointVO> points, boolean showProgressIcon) {
        this.showProgressIcon = showProgressIcon;
        a(points);
    }

    @Override
    protected void a(e_2 holder, GetPatrolTaskListEvent.RsPointVO point) {
        // A null latestResult counts as READY; if PatrolState.getName returns null, the state text
        // is empty.
        int result = point.latestResult == null ? AddPatrolEvent.PatrolState.READY.valueOf() : point.latestResult;
        String state = AddPatrolEvent.PatrolState.getName(result);
        // ERROR gives the error drawable and PASS the pass drawable; any other result, READY
        // included, gets the ready drawable. The icon is GONE unless showProgressIcon is set.
        holder.a(R.id.tv_patrol_name, point.pointName)
                .a(R.id.tv_patrol_project, point.ppIdName)
                .a(R.id.tv_patrol_state, state == null ? "" : state)
                .e(R.id.iv_patrol_history_status, showProgressIcon ? View.VISIBLE : View.GONE)
                .a(R.id.iv_patrol_history_status, result == AddPatrolEvent.PatrolState.ERROR.valueOf()
                        ? R.drawable.patrol_state_error : result == AddPatrolEvent.PatrolState.PASS.valueOf()
                        ? R.drawable.patrol_state_pass : R.drawable.patrol_state_ready);
    }
}
