/*
 * Binds one task row per ContentBean. The row shows the name, the responsible user's showname
 * (empty when there is none), a start-end date span, a status image, and an urgent flag. Dates go
 * through formatDate, which turns missing stamps into 无. A tap on the status image passes an
 * adjusted position to the ItemClickListener.
 */
package com.selroria.libtask.ui.adapter;

import android.view.View;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.libtask.R;
import com.selroria.libtask.jobparam.TaskListEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 任务列表：状态按钮（status 1 为已完成）、任务名称、负责人、起止日期、置顶标记
 */
public class TaskListAdapter extends h<TaskListEvent.ContentBean> {

    public interface ItemClickListener {
        void onStatusClick(int position);
    }

    /**
     * Optional. When it is null, status taps are ignored.
     */
    private ItemClickListener itemClickListener;

    public TaskListAdapter(int layoutResId, List<TaskListEvent.ContentBean> data) {
        super(layoutResId, data);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    protected void a(final e_2 holder, TaskListEvent.ContentBean item) {
        // If both dates are missing, the span is a single 无. If only one is missing, 无 stands on
        // that side of the dash, e.g. a start date followed by "-无".
        String start = formatDate(item.startTimestamp), end = formatDate(item.endTimestamp);
        holder.a(R.id.tv_task_name, item.taskName)
                .a(R.id.tv_task_person, item.responsibleUser == null ? "" : item.responsibleUser.showname)
                .a(R.id.tv_task_time, start.equals("无") && end.equals("无") ? "无" : start + "-" + end)
                .a(R.id.iv_task_status, item.status == 1 ? R.drawable.btn_task_complete : R.drawable.btn_task_uncomplete)
                .e(R.id.iv_task_top, item.urgent ? View.VISIBLE : View.GONE)
                .a(R.id.iv_task_status, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            // The position is read at tap time rather than bind time, so it still
                            // matches the row after items move.
                            itemClickListener.onStatusClick(holder.getLayoutPosition() - h());
                        }
                    }
                });
    }

    private String formatDate(long date) {
        // Zero and negative timestamps both count as no date.
        if (date <= 0) return "无";
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
        // The fixed GMT+8 zone gives the same text on every device. A stamp at 20:00 UTC shows the
        // next day's date.
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(new Date(date));
    }
}
