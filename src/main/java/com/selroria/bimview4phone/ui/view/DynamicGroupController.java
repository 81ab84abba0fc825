/*
 * Loads the filter groups for one search type and ppid, then shows them in a filter panel over the
 * navigation layout of the current activity. loadDynamicGroups asks DynamicGroupManager for
 * groups. When it gets null, startLoadJob queues a job on the application job manager that posts
 * its result to this controller's own EventBus. The onEventMainThread handlers store that result
 * and call loadDynamicGroups again, which builds the panel once and shows it. The panel's sure
 * button passes the chosen parameters and its isChanged flag to the registered
 * OnFilterSureListener, and unregisterBus undoes the bus registration made in the constructors.
 */
package com.selroria.bimview4phone.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.widget.RelativeLayout;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.jobs.DynamicGroupJob;
import com.selroria.bimview4phone.manager.DynamicGroupManager;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.libmodulebridge.module.service.IDrawingService;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.widget.BusyIndicator;
import com.selroria.mylubancommon.helper.SearchEnums;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.DynamicGroupEvent;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.ui.view.DateFilterListView;
import com.selroria.mylubancommon.ui.view.DynamicFilterLayout;
import com.path.android.jobqueue.CancelResult;
import com.path.android.jobqueue.TagConstraint;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DynamicGroupController {

    /**
     * Each controller builds its own bus, and every job queued here is given this bus through
     * setEventBus, so the handlers below receive results only for loads this controller started.
     */
    protected EventBus eventBus;
    private BusyIndicator progressDialog;
    private OnFilterSureListener filterListener;
    private DynamicFilterLayout filterView;

    private FragmentManager fragmentManager;
    private SearchEnums.SearchType searchType;
    /**
     * Lookup key used with searchType. It is set from conditionParam in the constructors and
     * replaced by event.ppid after a successful DynamicGroupResult.
     */
    private int ppid;
    /**
     * Read as one of CompConditionParam, ProjDocConditionParam, ProNodeConditionParam or DwgArg.
     * Any other type, or null, leaves ppid at 0 and fills no field of the load argument.
     */
    private Object conditionParam;
    /**
     * Set when the user cancels the busy indicator, so a result that arrives afterwards is
     * dropped. It is reset at the start of each load.
     */
    private boolean loadCancelled;

    private RelativeLayout navigationLayout;
    private Activity activity;

    public DynamicGroupController(SearchEnums.SearchType searchType, Object conditionParam) {
        eventBus = EventBus.builder().build();
        eventBus.register(this);

        // The activity is captured once, and the busy indicator, the dialogs and the panel all
        // keep using it even if another activity later comes to the top of the stack.
        activity = AppContext.getActivityStack().getCurrentActivity();
        progressDialog = new BusyIndicator(activity);
        navigationLayout = (RelativeLayout) activity.findViewById(R.id.pro_navigation);

        this.searchType = searchType;
        this.conditionParam = conditionParam;
        // The instanceof checks are independent, so ppid comes from whichever supported type
        // conditionParam has.
        if(conditionParam instanceof DynamicGroupEvent.CompConditionParam){
            ppid = ((DynamicGroupEvent.CompConditionParam) conditionParam).ppid;
        }
        if(conditionParam instanceof DynamicGroupEvent.ProjDocConditionParam){
            ppid = ((DynamicGroupEvent.ProjDocConditionParam) conditionParam).ppid;
        }
        if(conditionParam instanceof DynamicGroupEvent.ProNodeConditionParam){
            ppid = ((DynamicGroupEvent.ProNodeConditionParam) conditionParam).ppid;
        }
        if(conditionParam instanceof DynamicGroupEvent.DwgArg){
            ppid = ((DynamicGroupEvent.DwgArg) conditionParam).ppid;
        }
    }

    /**
     * Does the same setup as the two-argument constructor and also keeps the FragmentManager. For
     * both drawing search types it is passed to DateFilterListView, which gets null when the other
     * constructor is used.
     */
    public DynamicGroupController(SearchEnums.SearchType searchType, Object conditionParam,FragmentManager fragmentManager) {
        this.fragmentManager= fragmentManager;
        eventBus = EventBus.builder().build();
        eventBus.register(this);

        activity = AppContext.getActivityStack().getCurrentActivity();
        progressDialog = new BusyIndicator(activity);
        navigationLayout = (RelativeLayout) activity.findViewById(R.id.pro_navigation);

        this.searchType = searchType;
        this.conditionParam = conditionParam;
        if(conditionParam instanceof DynamicGroupEvent.CompConditionParam){
            ppid = ((DynamicGroupEvent.CompConditionParam) conditionParam).ppid;
        }
        if(conditionParam instanceof DynamicGroupEvent.ProjDocConditionParam){
            ppid = ((DynamicGroupEvent.ProjDocConditionParam) conditionParam).ppid;
        }
        if(conditionParam instanceof DynamicGroupEvent.ProNodeConditionParam){
            ppid = ((DynamicGroupEvent.ProNodeConditionParam) conditionParam).ppid;
        }
        if(conditionParam instanceof DynamicGroupEvent.DwgArg){
            ppid = ((DynamicGroupEvent.DwgArg) conditionParam).ppid;
        }
    }

    public void unregisterBus(){
        eventBus.unregister(this);
    }

    public void setFilterListener(OnFilterSureListener listener) {
        this.filterListener = listener;
    }

    /**
     * Shows stored groups if the manager has any, otherwise starts a load. Example: the first call
     * for SEARCH_DOC with ppid 12 and nothing stored starts a job and returns. When the result
     * arrives, the handler saves it and calls this method again to build and show the panel. The
     * soft keyboard is hidden on both paths.
     */
    public void loadDynamicGroups() {
        List<Common.DynamicGroup> dynamicGroups = DynamicGroupManager.getInstance().getDynamicGroups(searchType, ppid);
        if (dynamicGroups == null) {
            //无筛选条件数据
            startLoadJob();
        } else {
            // The panel is created only on the first call that has groups. Later calls just show
            // the existing panel, which keeps the groups it was built with.
            if (filterView == null) {
                if (searchType == SearchEnums.SearchType.SEARCH_DOC && conditionParam instanceof DynamicGroupEvent.ProjDocConditionParam) {
                    if (((DynamicGroupEvent.ProjDocConditionParam) conditionParam).isSingleComp) {
                        excludeDefaultItems(dynamicGroups);
                    }
                    // For a single-component document search, the panel receives groups in which
                    // type-402 groups have lost their items keyed "1".
                    filterView = new DynamicFilterLayout(this.activity, navigationLayout, ((DynamicGroupEvent.ProjDocConditionParam) conditionParam).isSingleComp ? excludeDefaultItems(dynamicGroups) : dynamicGroups);
                }else if(searchType == SearchEnums.SearchType.SEARCH_DWG){
                    // SEARCH_DWG and SEARCH_PDF_DRAWING both use the date list view, which also
                    // takes fragmentManager.
                    filterView = new DateFilterListView(this.activity, navigationLayout,dynamicGroups,fragmentManager);
                }else if(searchType == SearchEnums.SearchType.SEARCH_PDF_DRAWING){
                    filterView = new DateFilterListView(this.activity, navigationLayout,dynamicGroups,fragmentManager);
                }else
                filterView = new DynamicFilterLayout(this.activity, navigationLayout, dynamicGroups);

                // filterListener is read at click time, so setFilterListener may be called before
                // or after the panel exists. With no listener set, the click does nothing.
                filterView.setOnSureBtnClickListener(new DynamicFilterLayout.OnSureClickListener() {
                    @Override
                    public void onClick() {
                        List<Common.DynamicGroupParam> filterParamList = filterView.getFilterParamList();
                        if (filterListener != null)
                            filterListener.onClick(filterParamList, filterView.isChanged());
                    }
                });
            }
            filterView.show();
        }
        //收起键盘
        DensityUtil.hideSoftInput(this.activity);
    }

    /**
     * Wraps conditionParam in a DynamicGroupArg field chosen by its type, queues one job and shows
     * a cancellable busy indicator. Because each call resets loadCancelled, a Retry after a cancel
     * delivers its result normally.
     */
    private void startLoadJob() {
        loadCancelled = false;
        String cacheId = UUID.randomUUID().toString();
        DynamicGroupEvent.DynamicGroupArg arg = new DynamicGroupEvent.DynamicGroupArg();

        if (conditionParam instanceof DynamicGroupEvent.CompConditionParam) {
            arg.compDynamicGroupParam = (DynamicGroupEvent.CompConditionParam) conditionParam;
        }
        if (conditionParam instanceof DynamicGroupEvent.ProjDocConditionParam) {
            arg.proDocConditionParam = (DynamicGroupEvent.ProjDocConditionParam) conditionParam;
        }
        if (conditionParam instanceof DynamicGroupEvent.ProNodeConditionParam) {
            arg.proNodeConditionParam = (DynamicGroupEvent.ProNodeConditionParam) conditionParam;
        }
        if(conditionParam instanceof DynamicGroupEvent.DwgArg){
            arg.dwgArg=(DynamicGroupEvent.DwgArg) conditionParam;
        }
        ParamJob currentJob=null;
        ParamJob jobs=null;

        // Drawing searches use the job from the drawing service when ServiceLocator returns one
        // and fall back to DynamicGroupJob otherwise. These branches read arg.dwgArg.ppid, so for
        // these search types conditionParam has to be a DwgArg.
        if(searchType == SearchEnums.SearchType.SEARCH_DWG){
            IDrawingService drawingService = ServiceLocator.getDrawingService();
            if (drawingService != null) {
                jobs = drawingService.createDrawingConditionJob(arg.dwgArg.ppid, arg.dwgArg.type);
            }else{
                jobs = new DynamicGroupJob(arg, searchType);
            }
        }else if(searchType==SearchEnums.SearchType.SEARCH_PDF_DRAWING){
            IDrawingService drawingService = ServiceLocator.getDrawingService();
            if (drawingService != null) {
                jobs = drawingService.createDrawingConditionJob(arg.dwgArg.ppid, arg.dwgArg.type);
            }else{
                jobs = new DynamicGroupJob(arg, searchType);
            }
        }else {
            jobs = new DynamicGroupJob(arg, searchType);
        }
        // Giving the job this controller's bus is how its result reaches the onEventMainThread
        // handlers.
        jobs.setEventBus(eventBus);
        AppContext.getJobManager().addJob(jobs);
        currentJob=jobs;

        final ParamJob currentJob1 = currentJob;
        // Cancelling the busy indicator asks the job manager to cancel, in the background, jobs
        // with the cacheId tag, unless currentJob1 is already cancelled. The result of a cancelled
        // load is ignored.
        progressDialog.show("正在加载中...", new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                loadCancelled = true;
                if (!currentJob1.isCancelled()) {
                    AppContext.getJobManager().cancelJobsInBackground(
                            new CancelResult.AsyncCancelCallback() {
                                @Override
                                public void onCancelled(CancelResult cancelResult) {
                                }
                            }, TagConstraint.ALL, cacheId);
                }
            }
        });
    }

    /**
     * Runs on the main thread. The busy indicator is dismissed first, even for a cancelled load
     * whose result is then ignored. On success the event's ppid replaces the current one before
     * the result is saved and shown. On failure a dialog shows event.errMsg unless the event is
     * marked as already handled, and its Retry button starts a new load with the same condition.
     */
    public void onEventMainThread(DynamicGroupEvent.DynamicGroupResult event) {
        progressDialog.dismiss();
        if (loadCancelled) {
            return;
        }
        if (event.isSucc) {
            this.ppid = event.ppid;
            DynamicGroupManager.getInstance().saveGroupResult(event,searchType);
            loadDynamicGroups();
        } else {
            //有异常全局handle
            if (!event.isExceptionHandled)
                new AlertDialog.Builder(this.activity)
                        .setTitle("提示")
                        .setMessage(event.errMsg)
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startLoadJob();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show().setCanceledOnTouchOutside(true);
        }
    }

    public void onEventMainThread(FilterConditionEvent.FilterResult event){
        progressDialog.dismiss();
        if (loadCancelled) {
            return;
        }
        if (event.isSucc) {
            // Groups are saved under the DwgArg's ppid and the search type only when
            // conditionParam is a DwgArg. loadDynamicGroups then runs on every successful result.
            if(conditionParam instanceof DynamicGroupEvent.DwgArg){
                DynamicGroupEvent.DwgArg arg=(DynamicGroupEvent.DwgArg) conditionParam;
                DynamicGroupManager.getInstance().saveDynamicGroups(arg.ppid,event.dynamicGroups,searchType);
            }
            loadDynamicGroups();
        } else {
            //有异常全局handle
            if (!event.isExceptionHandled)
                new AlertDialog.Builder(this.activity)
                        .setTitle("提示")
                        .setMessage(event.errMsg)
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startLoadJob();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show().setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Receives the panel's filter parameter list and its isChanged flag when the sure button is
     * pressed.
     */
    public interface OnFilterSureListener {
        void onClick(List<Common.DynamicGroupParam> params, boolean isChanged);
    }

    /**
     * Stays null until loadDynamicGroups has built the panel from a non-null group list.
     */
    public DynamicFilterLayout getFilterView() {
        return filterView;
    }

    //类型为402的分组中排除key为"1"的项
    private List<Common.DynamicGroup> excludeDefaultItems(List<Common.DynamicGroup> dynamicGroups) {
        // Returns a new list and leaves the input list unchanged. Groups of other types are added
        // as the same objects, while each type-402 group is replaced by a copy with the same type
        // and name and the remaining items. Example: a 402 group with keys "1", "2" and "3"
        // becomes a copy holding "2" and "3", and a 401 group passes through unchanged.
        List<Common.DynamicGroup> ret = new ArrayList<>();
        for (Common.DynamicGroup group : dynamicGroups) {
            Common.DynamicGroup retGroup = new Common.DynamicGroup();
            if (group.type.intValue() == 402) {
                retGroup.type = group.type;
                retGroup.name = group.name;
                retGroup.list = new ArrayList<>();

                for (Common.DynamicItem item : group.list) {
                    // The match is an exact string comparison, so a key such as "01" or " 1" is
                    // kept.
                    if (item.key.equals("1"))
                        continue;
                    retGroup.list.add(item);
                }
                group = retGroup;
            }
            ret.add(group);

        }
        return ret;
    }
}
