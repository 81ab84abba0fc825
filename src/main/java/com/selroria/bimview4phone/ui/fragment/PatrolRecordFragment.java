/*
 * Shows patrol records on a calendar: the user picks a day in a ScheduleLayout, and the fragment
 * requests that day's patrol point list and the task progress for the visible week or month, which
 * drives the task hint points. Requests go out as jobs and come back through the onEventMainThread
 * handlers. List responses are kept only if their date key still matches the selected day. Filters
 * are held in filterGroups and sent with every request. When a project is set, its ppid is
 * appended as an extra group of type 105 instead of the department id. The last full point list is
 * kept in taskPoints so the state popup can filter it locally, and updateTaskHint keeps
 * PatrolCountCache and the calendar dots in step with each list result.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.jeek.calendar.widget.calendar.c;
import com.jeek.calendar.widget.calendar.schedule.ScheduleLayout;
import com.jeek.calendar.widget.calendar.schedule.d;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.PatrolCountCache;
import com.selroria.bimview4phone.events.AddPatrolEvent;
import com.selroria.bimview4phone.events.GetPatrolTaskDetailEvent;
import com.selroria.bimview4phone.events.GetPatrolTaskListEvent;
import com.selroria.bimview4phone.events.GetPatrolTaskProgressEvent;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.jobs.GetDeptPatrolTaskListJob;
import com.selroria.bimview4phone.jobs.GetDeptPatrolTaskProgressJob;
import com.selroria.bimview4phone.ui.activity.PatrolDetailActivity;
import com.selroria.bimview4phone.ui.adapter.PatrolPointListAdapter;
import com.selroria.bimview4phone.ui.view.PatrolStatePopup;
import com.selroria.bimview4phone.ui.view.PatrolTaskDetailDialog;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;
import com.selroria.mylubancommon.ui.view.RvWrapContentLinearLayoutManager;
import com.selroria.mylubancommon.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;

/**
 * 巡检记录
 */
public class PatrolRecordFragment extends BVLazyLoadingFragment implements c, ScheduleLayout.a_2 {

    /**
     * The list shows patrolAdapter, whose items come from either a full list response or a
     * state-filtered subset of taskPoints.
     */
    private RecyclerView contentRecyclerView;

    private ImageView todayButton;
    private PatrolPointListAdapter patrolAdapter;
    private TextView dateText;
    private TextView weekText;
    /**
     * Holds the start date: the initial date passed in arguments, or the moment this fragment was
     * created. isSelectedToday compares the selection against it, so "today" there means this
     * stored date, not the live clock.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * The complete, unfiltered points of the last successful list response. The state popup
     * filters this list, so picking "全部" after a narrower state brings every point back without a
     * new request.
     */
    private List<GetPatrolTaskListEvent.RsPointVO> taskPoints = new ArrayList<>();
    /**
     * Key of the selected day built by BvPhoneTool.joinDate with a zero-based month, the same form
     * sent as param.date and matched against event.date.
     */
    private String selectedDateKey;
    private ScheduleLayout scheduleLayout;
    /**
     * Stays false until the first load has run. Calendar click callbacks are ignored while it is
     * false, so no request is made before the widget holds its initial date.
     */
    private boolean calendarReady = false;
    private TextView stateText;
    private LinearLayout filterLayout;
    private RelativeLayout titleLayout;
    private View dividerView;

    /**
     * Project-scoped instance: requests carry the project's ppid as a type 105 group. dateMillis
     * chooses the initial day, and 0 keeps the current date.
     */
    public static PatrolRecordFragment newInstance(CreateCollaborationEvent.ProjInfo projInfo, long dateMillis) {
        PatrolRecordFragment fragment = new PatrolRecordFragment();

        Bundle args = new Bundle();
        args.putSerializable("arg1", projInfo);
        args.putLong("arg2", dateMillis);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Department-scoped instance: with no project, requests send deptId directly together with
     * filterGroups.
     */
    public static PatrolRecordFragment newInstance(String deptId) {
        PatrolRecordFragment fragment = new PatrolRecordFragment();

        Bundle args = new Bundle();
        args.putString("arg3", deptId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the refresh, so one raised flag causes exactly one reload of
        // the selected day.
        if (AppState.getInstance().needRefreshPatrolList) {
            AppState.getInstance().needRefreshPatrolList = false;
            refreshSelectedDate();
        }
    }

    /**
     * 应用筛选条件
     */
    public void applyFilter(Common.FilterParam filterParam) {
        // A null parameter or a null group list leaves the current filters and data unchanged.
        if (null == filterParam || null == filterParam.groupParamList) {
            return;
        }

        // The groups are replaced, not merged, so filters from an earlier call do not remain.
        filterGroups.clear();
        filterGroups.addAll(filterParam.groupParamList);
        patrolAdapter.a(new ArrayList<>());

        // true makes reloadTasks clear the calendar hint points and request the selected day's
        // list again, along with the visible range's progress.
        reloadTasks(true);
    }

    /**
     * 重置筛选,默认传当前用户数据
     */
    public void resetFilter() {
        filterGroups.clear();
        patrolAdapter.a(new ArrayList<>());
        // Clearing the groups alone would keep an old deptId, so it is reset to the id from the
        // branch cache config.
        deptId = BranchCache.getInstance().getConfig().id;
        reloadTasks(true);
    }

    private CreateCollaborationEvent.ProjInfo projInfo;
    /**
     * Unboxed in applyInitialDate, where any nonzero value triggers the delayed select on the
     * calendar.
     */
    private Long initialDateMillis; // 初始日期; 0表示不需要处理该日期
    /**
     * Sent as arg.deptId only when projInfo is null, and also used as the PatrolCountCache key
     * when no ppid can be found.
     */
    private String deptId;
    private LocalBroadcastManager localBroadcastManager;
    private UpdateUiReceiver updateReceiver;
    private ArrayList<Common.DynamicGroupParam> filterGroups = new ArrayList<>(); // 筛选
    /**
     * The two label sets differ only in the second entry. filterPoints treats "未巡检" and "已过期" the
     * same way.
     */
    private static final String[] stateFilterItems = new String[]{"全部", "未巡检", "异常", "正常"};
    private static final String[] expiredStateFilterItems = new String[]{"全部", "已过期", "异常", "正常"};

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (null != args) {
            projInfo = (CreateCollaborationEvent.ProjInfo) args.getSerializable("arg1");
            // A missing "arg2" gives 0, which applyInitialDate reads as "no initial date".
            initialDateMillis = args.getLong("arg2", 0);
            deptId = args.getString("arg3");
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_patrol_record, container, false);
        // Views must be bound first because initEvents attaches listeners and the adapter to them.
        bindViews(rootView);
        initEvents();
        return rootView;
    }

    private void initEvents() {
        // The receiver registered here is unregistered in onDestroy. Each registration needs that
        // matching unregister call.
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("OfflineTaskActivity.UPDATE_UI_BROADCAST");
        updateReceiver = new UpdateUiReceiver();
        localBroadcastManager.registerReceiver(updateReceiver, iFilter);

        // 今日按钮点击事件
        todayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 还原日历到今日
                scheduleLayout.getMonthCalendar().setTodayToView(Calendar.getInstance());
                // The -1 values are not read by b, which only reloads the progress of whichever
                // week or month range is visible after the jump.
                b(-1, -1, -1);
            }
        });

        // 日历选中事件和月视图展开/折叠事件
        scheduleLayout.setOnCalendarClickListener(this);
        scheduleLayout.setOnStateChangeListener(this);

        // The adapter starts empty. Items arrive when a list response or the state popup calls
        // setPointList.
        patrolAdapter = new PatrolPointListAdapter(R.layout.rvitem_patrol_pointlist, new ArrayList<>());
        contentRecyclerView.setLayoutManager(new RvWrapContentLinearLayoutManager(getActivity()));
        contentRecyclerView.setAdapter(patrolAdapter);
        // A tapped item position goes to openPatrolDetail, which checks it against the adapter's
        // current item list before use.
        patrolAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 baseQuickAdapter, View view, int i) {
                openPatrolDetail(i);
            }
        });

        // 状态过滤器
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true when the selected day is before today, in which case the popup shows the
                // label set with "已过期".
                boolean isExpired = isSelectedDateValid();
                new PatrolStatePopup(getActivity())
                        .setOnStateSelectListener(new PatrolStatePopup.OnStateSelectListener() {
                            @Override
                            public void onStateSelected(int position, String state) {
                                stateText.setText(state);

                                // Filters the cached full list rather than the adapter's items, so
                                // switching from a narrow state to a wider one still finds every
                                // point.
                                List<GetPatrolTaskListEvent.RsPointVO> filterList = filterPoints(taskPoints, state);
                                patrolAdapter.setPointList(filterList, isSelectedDateValid());

                                // When the filter leaves no items, the empty hint is shown instead
                                // of an empty list.
                                if (patrolAdapter.g().isEmpty()) {
                                    showEmptyView();
                                } else {
                                    patrolAdapter.n();
                                }
                            }
                        })
                        .showStateMenu(isExpired ? expiredStateFilterItems : stateFilterItems, (TextView) v.findViewById(R.id.tv_patrol_state));
            }
        });
    }

    /**
     * 打开巡检任务详情
     */
    private void openPatrolDetail(int position) {
        // Rejects positions outside the adapter's current items, for example a tap that arrives
        // after the list was replaced.
        if (position < 0 || position >= patrolAdapter.g().size()) {
            return;
        }

        GetPatrolTaskListEvent.RsPointVO currentPointVO = patrolAdapter.g().get(position);
        long dateMillis = getSelectedDateMillis();
        boolean groupResultAll = false;
        // The loop does not break, so if several type 1104 groups have a value, the last one
        // decides. Without any such group the flag stays false.
        for (int i = 0; i < filterGroups.size(); i++) {
            Common.DynamicGroupParam dgp = filterGroups.get(i);
            if (dgp.type == 1104) {
                if (dgp.value != null) {
                    groupResultAll = TextUtils.equals(dgp.value.key, "all");
                }
            }
        }
        // The day passed is midnight of the selected date from getSelectedDateMillis. The two
        // flags come from the stored start date and from whether the selection is before today.
        PatrolDetailActivity.start(getActivity(), currentPointVO, 1, isSelectedToday(), dateMillis, isSelectedDateValid(), groupResultAll);
    }

    /**
     * 判断当前选中的日期是否有效
     */
    private boolean isSelectedDateValid() {
        // The calendar gives a zero-based month, so +1 turns it into the one-based month that
        // DateUtils.isBeforeToday receives. Before the layout is bound the result is false.
        return scheduleLayout == null ? false : DateUtils.isBeforeToday(scheduleLayout.getCurrentSelectYear(),
                scheduleLayout.getCurrentSelectMonth() + 1, scheduleLayout.getCurrentSelectDay());
    }

    /**
     * 判断当前选中的日期是否与calendar的日期相同
     */
    private boolean isSelectedToday() {
        // The fields are compared one by one. Both sides use the zero-based Calendar month, so no
        // offset is needed.
        return this.calendar.get(Calendar.YEAR) == scheduleLayout.getCurrentSelectYear()
                && this.calendar.get(Calendar.MONTH) == scheduleLayout.getCurrentSelectMonth()
                && this.calendar.get(Calendar.DAY_OF_MONTH) == scheduleLayout.getCurrentSelectDay();
    }

    @Override
    public void initData() {
        // All first data loading starts from the initial date setup.
        applyInitialDate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initEvents.
        localBroadcastManager.unregisterReceiver(updateReceiver);
    }

    private void bindViews(View rootView) {
        contentRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_content);
        todayButton = (ImageView) rootView.findViewById(R.id.iv_today);
        dateText = (TextView) rootView.findViewById(R.id.tv_date);
        weekText = (TextView) rootView.findViewById(R.id.tv_week);
        scheduleLayout = (ScheduleLayout) rootView.findViewById(R.id.slSchedule);
        stateText = (TextView) rootView.findViewById(R.id.tv_patrol_state);
        filterLayout = (LinearLayout) rootView.findViewById(R.id.lnly_filter);
        titleLayout = (RelativeLayout) rootView.findViewById(R.id.rlly_title);
        dividerView = rootView.findViewById(R.id.view_divider);
    }

    @Override
    public void a(int year, int month, int day) {
        // Clicks during the delayed initial select are dropped, because loadWeekData makes the
        // first request once the widget is ready.
        if (!calendarReady) {
            return;
        }

        // 过滤重复点击日历区域的事件
        if (selectedDateKey.equals(BvPhoneTool.joinDate(year, month, day))) {
            return;
        }
        // The key keeps the zero-based month. For day 5 of the third month the key uses 2, while
        // the date text below shows 3.
        selectedDateKey = BvPhoneTool.joinDate(year, month, day);


        dateText.setText(BvPhoneTool.joinDate(year, month + 1, day));
        weekText.setText(com.jeek.calendar.widget.calendar.a_2.a(year, month, day));

        // Only the day's list is requested here. Hint points for the range come from b or from a
        // state change.
        requestTaskList(year, month, day);
    }

    private void refreshSelectedDate() {
        // The layout is null until bindViews has run, so a resume before the view exists does
        // nothing.
        if (scheduleLayout == null)
            return;

        requestTaskList(scheduleLayout.getCurrentSelectYear(),
                scheduleLayout.getCurrentSelectMonth(),
                scheduleLayout.getCurrentSelectDay());
    }

    @Override
    public void b(int year, int month, int day) {
        // Same readiness guard as the day click, so the initial delayed load is not duplicated.
        if (!calendarReady) {
            return;
        }
        reloadTasks(false);
    }

    @Override
    public void a(d state) {
        // A change of layout state switches between week and month view, and reloadTasks picks the
        // range from the view that now applies. This callback has no readiness guard.
        reloadTasks(false);
    }

    /**
     * 初始化加载当天、以及当前日历所有显示项目的数据（主要为可见Week中的日期 ）
     */
    private void loadWeekData() {
        // 获取选中日期所在的星期
        Calendar calendar = Calendar.getInstance();
        // Each field is set separately and the time is zeroed afterward, so the result is midnight
        // of the selected day in the default time zone.
        calendar.set(Calendar.YEAR, scheduleLayout.getCurrentSelectYear());
        calendar.set(Calendar.MONTH, scheduleLayout.getCurrentSelectMonth());
        calendar.set(Calendar.DAY_OF_MONTH, scheduleLayout.getCurrentSelectDay());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        DateTime date = new DateTime(calendar.getTimeInMillis());
        // Joda numbers Monday as 1 through Sunday as 7, and the unary minus applies before %. A
        // Wednesday gives -3 % 7 = -3 and steps back to Sunday. A Sunday gives -7 % 7 = 0 and
        // stays put, so weeks run Sunday to Saturday.
        DateTime beginOfWeek = date.plusDays(-(date.getDayOfWeek()) % 7);
        // The end is midnight at the start of Saturday, not the end of that day.
        DateTime endOfWeek = beginOfWeek.plusDays(6);

        // Progress for the week fills the hint points, and the list request below fills the item
        // list.
        requestTaskProgress(beginOfWeek.getMillis(), endOfWeek.getMillis());

        // 获取当天数据
        requestTaskList(scheduleLayout.getCurrentSelectYear(),
                scheduleLayout.getCurrentSelectMonth(),
                scheduleLayout.getCurrentSelectDay());
    }

    /**
     * 请求巡检任务进度，用于日历上的任务提示点
     */
    private void requestTaskProgress(long beginMillis, long endMillis) {
        PatrolEntity.GetDeptPatrolTaskProgressParam param = new PatrolEntity.GetDeptPatrolTaskProgressParam();
        PatrolEntity.GetDeptPatrolTaskProgressArg arg = new PatrolEntity.GetDeptPatrolTaskProgressArg();
        // With no project, arg.groups refers to the filterGroups field itself. With a project, the
        // groups are copied first, so appending the ppid group never adds to filterGroups and
        // repeated requests do not pile up extra type 105 entries.
        if (null == projInfo) {
            // 只有当projInfo 不存在时添加部门参数
            arg.groups = this.filterGroups;
            arg.deptId = this.deptId;
        } else {
            // 复制filterGroups
            arg.groups = new ArrayList<>();
            arg.groups.addAll(this.filterGroups);
            // 追加工程参数
            Common.DynamicGroupParam dynamicGroupParamPpid = new Common.DynamicGroupParam();
            dynamicGroupParamPpid.type = 105;
            Common.DynamicItemParam dynamicItemParam = new Common.DynamicItemParam();
            // A null ppid is sent as an empty key, not skipped.
            dynamicItemParam.key = projInfo.ppid == null ? "" : ("" + projInfo.ppid);
            dynamicGroupParamPpid.value = dynamicItemParam;
            // 所属工程
            arg.groups.add(dynamicGroupParamPpid);
        }
        arg.startDateMillis = beginMillis;
        arg.endDateMillis = endMillis;

        param.arg = arg;
        startJob(new GetDeptPatrolTaskProgressJob(param));
    }

    private long getSelectedDateMillis() {
        // set(year, month, day) keeps the current time of day, which is why the following lines
        // zero it.
        Calendar calendar = Calendar.getInstance();
        calendar.set(scheduleLayout.getCurrentSelectYear(),
                scheduleLayout.getCurrentSelectMonth(),
                scheduleLayout.getCurrentSelectDay());

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * 请求当天任务列表
     */
    private void requestTaskList(int year, int month, int day) {
        // Starts at the current moment so the check below compares the requested day with the
        // device's real date before cld is overwritten.
        Calendar cld = Calendar.getInstance();

        PatrolEntity.GetDeptPatrolTaskListParam param = new PatrolEntity.GetDeptPatrolTaskListParam();
        // The zero-based-month key sent here comes back in event.date and is checked against the
        // selection when the response arrives.
        param.date = BvPhoneTool.joinDate(year, month, day);
        if (cld.get(Calendar.YEAR) == year && cld.get(Calendar.MONTH) == month && cld.get(Calendar.DAY_OF_MONTH) == day) {
            param.isTodayTask = true;
        }

        // This must follow the today check, since it replaces the current date fields that the
        // check reads.
        cld.set(year, month, day);
        cld.set(Calendar.HOUR_OF_DAY, 0);
        cld.set(Calendar.MINUTE, 0);
        cld.set(Calendar.SECOND, 0);
        cld.set(Calendar.MILLISECOND, 0);
        long dateMillis = cld.getTimeInMillis();

        PatrolEntity.GetDeptPatrolTaskListArg arg = new PatrolEntity.GetDeptPatrolTaskListArg();
        arg.dateMillis = dateMillis;
        // Builds the same scope as requestTaskProgress: deptId plus the shared filter list, or a
        // copied list with the project's type 105 group appended.
        if (null == projInfo) {
            // 只有当projInfo 不存在时添加部门参数
            arg.deptId = this.deptId;
            arg.groups = this.filterGroups;
        } else {
            // 复制filterGroups
            arg.groups = new ArrayList<>();
            arg.groups.addAll(this.filterGroups);
            // 追加工程参数
            Common.DynamicGroupParam dynamicGroupParamPpid = new Common.DynamicGroupParam();
            dynamicGroupParamPpid.type = 105;
            Common.DynamicItemParam dynamicItemParam = new Common.DynamicItemParam();
            dynamicItemParam.key = projInfo.ppid == null ? "" : ("" + projInfo.ppid);
            dynamicGroupParamPpid.value = dynamicItemParam;
            // 所属工程
            arg.groups.add(dynamicGroupParamPpid);
        }

        param.arg = arg;
        startJob(new GetDeptPatrolTaskListJob(param));
    }

    public void onEventMainThread(GetPatrolTaskListEvent event) {
        // Handles the response to requestTaskList, which may be sent by a day click, a refresh, a
        // filter change, the broadcast receiver or the retry callback.
        if (event.isSucc) {

            String currentDateKey = BvPhoneTool.joinDate(scheduleLayout.getCurrentSelectYear(),
                    scheduleLayout.getCurrentSelectMonth(), scheduleLayout.getCurrentSelectDay());

            // Rebuilds the selected key in the same zero-based form as param.date, so a slow
            // response for a day the user has left is dropped.
            if (!currentDateKey.equals(event.date)) {
                // 与当前选中天不同，则忽略
                return;
            }

            if (event.result != null && !event.result.isEmpty()) {
                titleLayout.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);

                // A selected day before today is what the adapter receives as its flag.
                boolean isShowProgressIcon = isSelectedDateValid();

                // The full result is cached before it is displayed, so the state popup can filter
                // it later.
                this.taskPoints.clear();
                this.taskPoints.addAll(event.result);
                patrolAdapter.setPointList(event.result, isShowProgressIcon);

                // The popup filter is reset because the adapter now shows the unfiltered result.
                stateText.setText("全部");
                // Having points here means the day has tasks, so the calendar dot is added if the
                // cache says otherwise.
                updateTaskHint(event.dateMillis, true);
            } else {
                titleLayout.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);

                // 空页面
                showEmptyView();
                // An empty result clears a cached count above zero and removes the day's dot.
                updateTaskHint(event.dateMillis, false);
            }
        } else {
            // Errors already handled elsewhere leave the view as it is. Otherwise the list is
            // cleared and an error hint is shown whose retry callback requests the currently
            // selected day again.
            if (!event.isExceptionHandled) {
                titleLayout.setVisibility(View.GONE);
                patrolAdapter.a(new ArrayList<>());

                patrolAdapter.a(getActivity(), R.drawable.hint_net_error, event.getErrMsg(), new c_2.b() {
                    @Override
                    public void a() {
                        requestTaskList(scheduleLayout.getCurrentSelectYear(),
                                scheduleLayout.getCurrentSelectMonth(),
                                scheduleLayout.getCurrentSelectDay());
                    }
                });
            }
        }
    }

    private void reloadTasks(boolean isFilterBranch) {
        long beginDate, endDate;
        // When the layout state equals d.CLOSE the week view's range is used, otherwise the month
        // view's range, matching where handleProgress will place the points.
        if (scheduleLayout.getState() == d.CLOSE) {

            beginDate = scheduleLayout.getWeekCalendar().getCurrentWeekView().getStartDate().a();
            endDate = scheduleLayout.getWeekCalendar().getCurrentWeekView().getEndDate().a();
        } else {

            beginDate = scheduleLayout.getMonthCalendar().getCurrentMonthView().getStartDate().a();
            endDate = scheduleLayout.getMonthCalendar().getCurrentMonthView().getEndDate().a();
        }

        // Progress is always refreshed. The day's list is requested only for a filter change.
        requestTaskProgress(beginDate, endDate);

        if (isFilterBranch) {
            // Old dots are cleared from both views first, so dots from the previous filter do not
            // remain while the new progress is loading.
            scheduleLayout.getWeekCalendar().getCurrentWeekView().setTaskHintPoint(new ArrayList<>());
            scheduleLayout.getMonthCalendar().getCurrentMonthView().setTaskHintPoint(new ArrayList<>());
            requestTaskList(scheduleLayout.getCurrentSelectYear(),
                    scheduleLayout.getCurrentSelectMonth(),
                    scheduleLayout.getCurrentSelectDay());
        }
    }

    public void onEventMainThread(GetPatrolTaskProgressEvent event) {
        ((com.selroria.mobileui.activity.LbBaseActivity) getActivity()).dismissBusyIndicator();
        // The busy indicator is dismissed before the result is checked, so it also closes on
        // failure. Failures change nothing else.
        if (event.isSucc) {
            List<com.jeek.calendar.widget.calendar.week.b.a_2> taskHintPoints = new ArrayList<>();
            List<GetPatrolTaskProgressEvent.RsPointDayDoneInfoVO> infoList = event.result.rsPointDayDoneInfo;
            if (null != infoList && !infoList.isEmpty()) {
                for (GetPatrolTaskProgressEvent.RsPointDayDoneInfoVO rsPointDayDoneInfoVO : infoList) {
                    // Only days with a non-null count and taskTotal above zero get a point. Null
                    // entries are skipped.
                    if (rsPointDayDoneInfoVO != null && rsPointDayDoneInfoVO.rsTaskDayCount != null && rsPointDayDoneInfoVO.rsTaskDayCount.taskTotal > 0) {
                        Calendar calendar = Calendar.getInstance();
                        // Month and day are read in the device's default time zone. The year is
                        // not part of the point.
                        calendar.setTimeInMillis(rsPointDayDoneInfoVO.dateMills);
                        int month = calendar.get(Calendar.MONTH);
                        int day = calendar.get(Calendar.DATE);
                        com.jeek.calendar.widget.calendar.week.b.a_2 hintPoint =
                                new com.jeek.calendar.widget.calendar.week.b.a_2(month, day, -1);
                        taskHintPoints.add(hintPoint);
                    }
                }
            }

            // The points go only to the view that matches the current state, the same view whose
            // range reloadTasks requested.
            if (scheduleLayout.getState() == d.CLOSE) {
                scheduleLayout.getWeekCalendar().getCurrentWeekView().setTaskHintPoint(taskHintPoints);
            } else {
                scheduleLayout.getMonthCalendar().getCurrentMonthView().setTaskHintPoint(taskHintPoints);
            }
        }
    }

    /**
     * 初始化日期
     */
    private void applyInitialDate() {
        // Zero means no initial date. A nonzero value moves the widget to that day after a 100 ms
        // post, and loading and readiness wait for that move.
        if (initialDateMillis != 0) {
            calendar.setTimeInMillis(initialDateMillis);
            scheduleLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleLayout.a(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    loadWeekData();
                    // Readiness is set after loadWeekData, so any calendar callback caused by the
                    // select above is ignored.
                    calendarReady = true;
                }
            }, 100);

        } else {
            loadWeekData();
            calendarReady = true;
        }

        // These run at once, before the delayed select, and read the field calendar, which already
        // holds the initial date or the creation time.
        selectedDateKey = BvPhoneTool.joinDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // The month is shown one-based, while selectedDateKey above keeps it zero-based.
        dateText.setText(BvPhoneTool.joinDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));

        weekText.setText(com.jeek.calendar.widget.calendar.a_2.a(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)));
    }

    public void onEventMainThread(GetPatrolTaskDetailEvent event) {
        ((com.selroria.mobileui.activity.LbBaseActivity) getActivity()).dismissBusyIndicator();
        // A successful detail response opens a dialog. A failure shows the error only when nothing
        // else has handled it.
        if (event.isSucc) {
            showTaskDetail(event.result);
        } else {
            if (!event.isExceptionHandled) {
                showToast(event.getErrMsg());
            }
        }
    }

    /**
     * 显示任务详情
     */
    private void showTaskDetail(GetPatrolTaskDetailEvent.RsTaskVO result) {
        // The dialog is shown relative to the activity window's decor view.
        PatrolTaskDetailDialog dialog = new PatrolTaskDetailDialog(getActivity());
        dialog.show(getActivity().getWindow().getDecorView(), result);
    }

    private void showEmptyView() {
        // Clears the items and shows the empty-day hint with no retry callback.
        patrolAdapter.a(new ArrayList<>());
        if (patrolAdapter != null) {
            patrolAdapter.a(getActivity(), R.drawable.hint_content_empty, "当天没有巡检任务", null);
        }
    }

    /**
     * 过滤点位
     */
    private List<GetPatrolTaskListEvent.RsPointVO> filterPoints(List<GetPatrolTaskListEvent.RsPointVO> points, String state) {
        List<GetPatrolTaskListEvent.RsPointVO> result = new ArrayList<>();
        // Null or empty input gives a new empty list, never null.
        if (null == points || points.isEmpty()) {
            return result;
        }

        // "全部" returns a copy of all points. Any label not matched below also gives an empty list.
        if (state.equals("全部")) {
            result.addAll(points);
        } else {
            for (int i = 0; i < points.size(); i++) {
                GetPatrolTaskListEvent.RsPointVO pointVO = points.get(i);
                // Each label selects one latestResult value. "已过期" selects READY, the same as
                // "未巡检", because the two label sets differ only in how a past day's unchecked
                // points are named.
                switch (state) {
                    case "未巡检":
                        if (pointVO.latestResult == AddPatrolEvent.PatrolState.READY.valueOf()) {
                            result.add(pointVO);
                        }
                        break;
                    case "已过期":
                        if (pointVO.latestResult == AddPatrolEvent.PatrolState.READY.valueOf()) {
                            result.add(pointVO);
                        }
                        break;
                    case "异常":
                        if (pointVO.latestResult == AddPatrolEvent.PatrolState.ERROR.valueOf()) {
                            result.add(pointVO);
                        }
                        break;
                    case "正常":
                        if (pointVO.latestResult == AddPatrolEvent.PatrolState.PASS.valueOf()) {
                            result.add(pointVO);
                        }
                        break;
                }
            }
        }

        // The result is always a new list, so the cached taskPoints are never changed by
        // filtering.
        return result;
    }

    /**
     * 更新日历图标
     */
    private void updateTaskHint(long dateMillis, boolean isHasTask) {
        // -1 means no project id was found, in which case the cache is keyed by deptId.
        int ppid = -1;
        if (null != projInfo) {
            if (null != projInfo.ppid) {
                ppid = projInfo.ppid;
            }
        } else if (null != filterGroups && !filterGroups.isEmpty()) {
            for (int i = 0; i < filterGroups.size(); i++) {
                Common.DynamicGroupParam dynamicGroupParam = filterGroups.get(i);
                // Only the first type 105 group with a non-empty key is used. A key that is not a
                // number leaves ppid at -1 and still ends the search.
                if (dynamicGroupParam.type == 105) {
                    if (!TextUtils.isEmpty(dynamicGroupParam.value.key)) {
                        try {
                            ppid = Integer.parseInt(dynamicGroupParam.value.key);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }

        GetPatrolTaskProgressEvent.RsPointDayCountVO dayCount;
        // The cache key must match the scope of the request, either project or department, so dots
        // for one scope do not affect another.
        if (ppid != -1) {
            dayCount = PatrolCountCache.getInstance().getDayCount(ppid, dateMillis);
        } else {
            dayCount = PatrolCountCache.getInstance().getDayCount(deptId, dateMillis);
        }

        // The cache and both views are touched only when the list result disagrees with the cached
        // count. With tasks and a missing or zero count, a count of (1, 0) is stored and a point
        // for that month and day is given to the week view and the month view.
        if (isHasTask) {
            if (dayCount == null || dayCount.taskTotal <= 0) {
                if (ppid != -1) {
                    PatrolCountCache.getInstance().putDayCount(ppid, dateMillis, new GetPatrolTaskProgressEvent.RsPointDayCountVO(1, 0));
                } else {
                    PatrolCountCache.getInstance().putDayCount(deptId, dateMillis, new GetPatrolTaskProgressEvent.RsPointDayCountVO(1, 0));
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(dateMillis);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DATE);
                com.jeek.calendar.widget.calendar.week.b.a_2 hintPoint =
                        new com.jeek.calendar.widget.calendar.week.b.a_2(month, day, -1);
                scheduleLayout.getWeekCalendar().getCurrentWeekView().a(hintPoint);
                scheduleLayout.getMonthCalendar().getCurrentMonthView().a(hintPoint);
            }
        } else {
            // With no tasks but a cached count above zero, the count is set to (0, 0) and the same
            // month and day point goes to the other method on both views.
            if (dayCount != null && dayCount.taskTotal > 0) {
                if (ppid != -1) {
                    PatrolCountCache.getInstance().putDayCount(ppid, dateMillis, new GetPatrolTaskProgressEvent.RsPointDayCountVO(0, 0));
                } else {
                    PatrolCountCache.getInstance().putDayCount(deptId, dateMillis, new GetPatrolTaskProgressEvent.RsPointDayCountVO(0, 0));
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(dateMillis);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DATE);
                com.jeek.calendar.widget.calendar.week.b.a_2 hintPoint =
                        new com.jeek.calendar.widget.calendar.week.b.a_2(month, day, -1);
                scheduleLayout.getWeekCalendar().getCurrentWeekView().b(hintPoint);
                scheduleLayout.getMonthCalendar().getCurrentMonthView().b(hintPoint);
            }
        }
    }

    /**
     * Receives the local broadcast registered in initEvents.
     */
    class UpdateUiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action is ignored. The matching action reloads only the selected day's list
            // and leaves the calendar progress as it is.
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("OfflineTaskActivity.UPDATE_UI_BROADCAST")) {
                    requestTaskList(scheduleLayout.getCurrentSelectYear(),
                            scheduleLayout.getCurrentSelectMonth(),
                            scheduleLayout.getCurrentSelectDay());
                }
            }
        }
    }

}
