/*
 * Shows the operation history of one task as a vertical timeline. newInstance stores the task id
 * and an initial record list in the arguments, onCreate reads them back, and that list seeds the
 * adapter before any request is made. Becoming visible or pulling down calls requestRecords, and
 * the GetTaskLogListJob result arrives in onEventMainThread, which passes on new records, an empty
 * hint or an error with retry. RecordAdapter binds each record's operator avatar and name, its
 * description, and the operation time split into a date and a time in GMT+8.
 */
package com.selroria.libtask.ui.fragment;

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
import com.selroria.libtask.R;
import com.selroria.libtask.jobparam.TaskOperateRecordEvent;
import com.selroria.libtask.jobs.GetTaskLogListJob;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mobileui.widget.CircleImageView;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 任务操作记录Fragment
 */
public class TaskOperateRecordFragment extends BVBaseFragment {

    private MaterialRefreshLayout refreshLayout;
    private RecyclerView recordList;
    private RecordAdapter recordAdapter;

    /**
     * The list is cast to Serializable for the Bundle, so the caller must pass a serializable List
     * implementation or the cast throws ClassCastException. The taskId must be numeric for
     * requestRecords to parse it.
     */
    public static TaskOperateRecordFragment newInstance(String taskId, List<TaskOperateRecordEvent.RecordBean> recordList) {
        TaskOperateRecordFragment fragment = new TaskOperateRecordFragment();
        Bundle arguments = new Bundle();
        arguments.putString("taskId", taskId);
        arguments.putSerializable("recordList", (Serializable) recordList);
        fragment.setArguments(arguments);
        return fragment;
    }

    private String taskId;
    private List<TaskOperateRecordEvent.RecordBean> records;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before onCreateView has run, refreshLayout is null and visibility changes are ignored;
        // after that, the log is reloaded each time the page becomes visible.
        if (isVisibleToUser) {
            if (refreshLayout != null){
                refreshLayout.autoRefresh();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments, taskId and records stay null, and the null records list is handed to
        // the adapter as is.
        if (arguments != null) {
            taskId = arguments.getString("taskId");
            records = (List<TaskOperateRecordEvent.RecordBean>) arguments.getSerializable("recordList");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_taskoperate_record, container, false);
        bindViews(rootView);
        setupViews();
        return rootView;
    }

    private void bindViews(View rootView) {
        recordList = (RecyclerView) rootView.findViewById(R.id.rv_taskOperateList);
        refreshLayout = (MaterialRefreshLayout) rootView.findViewById(R.id.mrly_refresh);
    }

    private void setupViews() {
        recordList.setLayoutManager(new LinearLayoutManager(getActivity()));
        recordAdapter = new RecordAdapter(R.layout.listitem_taskoperate_record, records);
        recordList.setAdapter(recordAdapter);
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout refreshLayout) {
                requestRecords();
            }
        });
    }

    private void requestRecords() {
        TaskOperateRecordEvent.TaskOperateRecordParam recorsParam = new TaskOperateRecordEvent.TaskOperateRecordParam();
        // Integer.parseInt throws NumberFormatException for a null or non-numeric taskId.
        recorsParam.taskId = Integer.parseInt(taskId);
        TaskOperateRecordEvent.TaskLogListParamBody param = new TaskOperateRecordEvent.TaskLogListParamBody();
        TaskOperateRecordEvent.PageParam pageParam = new TaskOperateRecordEvent.PageParam();
        // Page and size are both sent as 0, and the single sort order is on operateTime.
        pageParam.size = 0;
        pageParam.page = 0;
        List<TaskOperateRecordEvent.OrdersBean> orders = new ArrayList<>();
        orders.add(new TaskOperateRecordEvent.OrdersBean(1, false, "operateTime"));
        pageParam.orders = orders;
        param.pageParam = pageParam;
        recorsParam.pageParam = param;
        startJob(new GetTaskLogListJob(recorsParam));
    }

    public void onEventMainThread(TaskOperateRecordEvent event) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        // The spinner is stopped first, whatever the outcome. Null or empty content passes the
        // empty-content drawable and message to the adapter instead of calling updateRecords.
        if (event.isSucc) {
            if (event.operateRecord != null && event.operateRecord.content != null && !event.operateRecord.content.isEmpty()) {
                updateRecords(event.operateRecord.content);
            } else {
                recordAdapter.a(getActivity(), R.drawable.hint_content_empty, "暂无操作日志", null);
            }
        } else {
            // On failure, the error view with a retry that calls requestRecords directly is used
            // only when g() is empty; otherwise a toast appears unless the error was already
            // handled.
            if (recordAdapter.g().isEmpty()) {
                recordAdapter.a(getActivity(), R.drawable.hint_net_error, event.getErrMsg(), new c_2.b() {
                    @Override
                    public void a() {
                        requestRecords();
                    }
                });
            } else if (!event.isExceptionHandled) {
                Toast.makeText(getActivity(), event.getErrMsg(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Does nothing before setupViews has created the adapter.
     */
    public void updateRecords(List<TaskOperateRecordEvent.RecordBean> records) {
        if (recordAdapter != null) {
            recordAdapter.a(records);
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    class RecordAdapter extends h<TaskOperateRecordEvent.RecordBean> {

        /**
         * The same placeholder is used while loading and on failure; the options are built once
         * per adapter.
         */
        private DisplayImageOptions avatarOptions = ImageLoaderHelper.createDiskOptions(R.drawable.dyna_ph, R.drawable.dyna_ph);

        public RecordAdapter(int layoutResId, List<TaskOperateRecordEvent.RecordBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void a(e_2 holder, TaskOperateRecordEvent.RecordBean item) {
            CircleImageView civ_type = (CircleImageView) holder.a(R.id.civ_operationTypeIcon);
            // A missing operator, a missing head or an empty head string shows the placeholder
            // instead of loading an image.
            if (item.operator != null && item.operator.head != null && !item.operator.head.isEmpty()) {
                ImageLoader.getInstance().displayImage(item.operator.head, civ_type, avatarOptions);
            } else {
                civ_type.setImageResource(R.drawable.dyna_ph);
            }
            // A null operator gets an empty name, so a reused row does not keep the previous
            // operator's name.
            if (item.operator != null) {
                holder.a(R.id.tv_operater, item.operator.showname);
            } else {
                holder.a(R.id.tv_operater, "");
            }
            // The connector lines form the timeline: the first row hides the top line and the row
            // at index g().size() - 1 hides the bottom one. With three rows, row 0 shows only the
            // bottom line, row 2 only the top line and row 1 both.
            holder.a(R.id.tv_describe, item.content)
                    .a(R.id.tv_date, formatDate(item.operateTime))
                    .a(R.id.tv_time, formatTime(item.operateTime))
                    .e(R.id.topVerticalLine, (holder.getLayoutPosition() == 0) ? View.INVISIBLE : View.VISIBLE)
                    .e(R.id.bottomVerticalLine, (holder.getLayoutPosition() == g().size() - 1) ? View.INVISIBLE : View.VISIBLE);
        }

        /**
         * A new formatter is made on each call with a fixed GMT+8 zone, so the output ignores the
         * device's time zone.
         */
        private String formatDate(long longDate) {
            Date date = new Date(longDate);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            return dateFormat.format(date.getTime());
        }

        /**
         * Uses the same zone as formatDate; e.g. an operateTime of 3600000 ms prints "09:00:00"
         * rather than the UTC "01:00:00".
         */
        private String formatTime(long longDate) {
            Date date = new Date(longDate);
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            return dateFormat.format(date.getTime());
        }
    }
}
