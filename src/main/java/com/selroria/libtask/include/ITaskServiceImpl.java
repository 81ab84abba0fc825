/*
 * Task module's implementation of the bridge service. It opens task creation, creates and
 * refreshes the task list fragment, hands contact picking to the BIM service when one is
 * registered, and runs the filter panel. showFilter builds one FilterController lazily, wired to
 * an ExpandableSortView and to a TaskFilterJob seeded with the current branch id. On every call it
 * installs a callback that turns the chosen group options into a TaskListFilterParam and applies
 * it to the fragment last returned by createListFragment. createListFragment and refreshList both
 * null the controller, so the next showFilter rebuilds the panel.
 */
package com.selroria.libtask.include;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.libmodulebridge.module.base.FilterCallback;
import com.selroria.libmodulebridge.module.base.ModuleInit;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.module.service.ITaskService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.libtask.filter.TaskCache;
import com.selroria.libtask.jobparam.TaskListEvent;
import com.selroria.libtask.jobs.TaskFilterJob;
import com.selroria.libtask.ui.activity.CreateTaskActivity;
import com.selroria.libtask.ui.fragment.TaskListFragment;
import com.selroria.libtask.ui.view.ExpandableSortView;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.commondata.ContactEntity;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.helper.FilterController;
import com.selroria.mylubancommon.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class ITaskServiceImpl implements ModuleInit,
        ITaskService {

    /**
     * The service is looked up through ServiceLocator rather than returned as this object, so
     * callers get whatever instance is registered there.
     */
    public static ITaskService getTaskService() {
        return ServiceLocator.getTaskService();
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void openCreateTask() {
        // Task creation starts from whatever activity is on top of the app's activity stack.
        CreateTaskActivity.start(AppContext.getActivityStack().getCurrentActivity());
    }

    /**
     * Only the latest fragment is kept; earlier fragments stop receiving refresh and filter calls.
     */
    private TaskListFragment taskListFragment;

    @Override
    public Fragment createListFragment() {
        // Dropping the controller ties filter state to the new fragment, so the next showFilter
        // builds a fresh panel instead of reusing choices made for an older list.
        filterDialog = null;

        taskListFragment = new TaskListFragment();
        return taskListFragment;
    }

    @Override
    public void refreshList() {
        // Clearing the controller here also resets the filter choices, and isFilterChecked reports
        // false until showFilter runs again.
        filterDialog = null;

        if (null != taskListFragment) {
            taskListFragment.refresh();
        }
    }

    @Override
    public void chooseContacts(ContactEntity.ChooseContactsArg chooseContactsArg, String token) {
        IBimService bimService = ServiceLocator.getBimService();
        // When no BIM service is registered, the call silently does nothing.
        if(bimService!=null){
            bimService.openChooseContacts(chooseContactsArg,token);
        }
    }

    @Override
    public void clearCache() {
        // Only the TaskCache singleton is cleared; the filter controller and fragment held here
        // are untouched.
        TaskCache.clearInstance();
    }

    /**
     * 筛选栏弹窗
     */
    private FilterController filterDialog;

    @Override
    public boolean isFilterChecked(ModuleType moduleType) {
        // Returns false both when no panel has been built and when the panel reports no active
        // filter; the moduleType argument is not read.
        return filterDialog != null ? filterDialog.isFilterChecked() : false;
    }

    @Override
    public void showFilter(ModuleType moduleType, final FilterCallback callback) {
        // The controller is built once per lifetime, so repeated calls reuse the same view,
        // request param and search job, and earlier choices persist.
        if (filterDialog == null) {
            filterDialog = new FilterController(ModuleType.TASK);
            Activity context = AppContext.getActivityStack().getCurrentActivity();

            // The first child of the activity's content frame is cast to RelativeLayout and handed
            // to the sort view as its host.
            RelativeLayout rootView = (RelativeLayout) ((ViewGroup) context.findViewById(android.R.id.content)).getChildAt(0);
            ExpandableSortView sv = new ExpandableSortView(context, rootView, ModuleType.TASK);
            filterDialog.setFilterView(sv);

            FilterConditionEvent.TaskFilterParam defaultParam = new FilterConditionEvent.TaskFilterParam();
            // The default department is the current branch config id, read once when the
            // controller is built.
            defaultParam.deptId = BranchCache.getInstance().getConfig().id;
            filterDialog.setRequestParam(defaultParam);

            TaskFilterJob taskFilterJob = new TaskFilterJob(defaultParam);
            filterDialog.setSearchJob(taskFilterJob);
        }

        // The listener is replaced on every call, so the latest FilterCallback receives results
        // even when the controller is reused.
        filterDialog.setCallback(new FilterController.FilterListener() {

            @Override
            public void onFilter(Common.FilterParam filterParam, boolean isChecked) {
                // Each filter event gets a fresh param, so fields for group types missing from
                // groupParamList stay null instead of keeping earlier values.
                TaskListEvent.TaskListFilterParam param = new TaskListEvent.TaskListFilterParam();

                param.taskName = filterParam.searchKey;

                for (Common.DynamicGroupParam groupParam : filterParam.groupParamList) {
                    TaskListEvent.OrdersBean leftOrder;
                    TaskListEvent.OrdersBean rightOrder;
                    Pair<String, String> rangeDate;
                    String groupItemKey = groupParam.value.key;     // 分组项
                    // Type values match the group option keys in TaskCache: 100 for sort, 101 for
                    // responsible user and 102 for creation time; other types are skipped.
                    switch (groupParam.type) {
                        case 100:
                            List<TaskListEvent.OrdersBean> bean = new ArrayList<>();

                            leftOrder = new TaskListEvent.OrdersBean();
                            rightOrder = new TaskListEvent.OrdersBean();
                            // Each sort key yields two orders: the chosen field first, then the
                            // other field as a tie-breaker. For example, "1004" gives createTime
                            // with direction 1, followed by priority with direction 1. An
                            // unmatched key still adds two OrdersBean objects whose property and
                            // direction are null.
                            switch (groupItemKey) {
                                case "1001"://优先级--创建时间
                                    leftOrder.ignoreCase = false;
                                    leftOrder.property = "priority";
                                    leftOrder.direction = 0;

                                    rightOrder.ignoreCase = false;
                                    rightOrder.property = "createTime";
                                    rightOrder.direction = 1;
                                    break;
                                case "1002"://优先级降序
                                    leftOrder.ignoreCase = false;
                                    leftOrder.property = "priority";
                                    leftOrder.direction = 1;

                                    rightOrder.ignoreCase = false;
                                    rightOrder.property = "createTime";
                                    rightOrder.direction = 1;

                                    break;
                                case "1003":
                                    leftOrder.ignoreCase = false;
                                    leftOrder.property = "createTime";
                                    leftOrder.direction = 0;

                                    rightOrder.ignoreCase = false;
                                    rightOrder.property = "priority";
                                    rightOrder.direction = 1;
                                    break;
                                case "1004"://按创建时间降序↓
                                    leftOrder.ignoreCase = false;
                                    leftOrder.property = "createTime";
                                    leftOrder.direction = 1;

                                    rightOrder.ignoreCase = false;
                                    rightOrder.property = "priority";
                                    rightOrder.direction = 1;
                                    break;

                            }

                            bean.add(leftOrder);
                            bean.add(rightOrder);
                            param.orders = bean;
                            break;
                        case 101://负责人
                            // The option key itself is sent as the responsible user value.
                            param.responsibleUser = groupItemKey;
                            break;
                        case 102://时间段 10天,30天,60天
                            // For example, "1023" asks DateUtils for a 30-day range, whose first
                            // and second values become fromDate and toDate; "1021" or an unknown
                            // key clears both dates.
                            switch (groupItemKey) {
                                case "1021":
                                    rangeDate = null;
                                    break;
                                case "1022"://10天
                                    rangeDate = DateUtils.dateRangeDaysAgo(10);

                                    break;
                                case "1023"://30天
                                    rangeDate = DateUtils.dateRangeDaysAgo(30);
                                    break;
                                case "1024"://60天
                                    rangeDate = DateUtils.dateRangeDaysAgo(60);
                                    break;
                                default:
                                    rangeDate = null;
                            }

                            if (null != rangeDate) {
                                param.fromDate = rangeDate.first;
                                param.toDate = rangeDate.second;
                            } else {
                                param.fromDate = null;
                                param.toDate = null;
                            }


                            break;
                    }
                }

                // The fragment applies the filter before the caller is told, and both receive
                // isChecked unchanged.
                taskListFragment.applyFilter(param, isChecked);

                if (null != callback) {
                    callback.onResult(isChecked);
                }
            }
        });

        // load is called on every showFilter call, including when the controller is reused.
        filterDialog.load();
    }
}
