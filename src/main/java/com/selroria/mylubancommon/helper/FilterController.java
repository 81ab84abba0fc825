/*
 * Loads filter groups for one module, from FilterCache when present or else by running a job, and
 * shows them in a FilterPanel whose confirm button passes the chosen parameters to a
 * FilterListener. Each controller registers its own EventBus at construction; onEventMainThread
 * takes the result from it, stores a success in the cache and shows it. The setters must run
 * before load, and any module other than DYNAMIC needs a request parameter.
 */
package com.selroria.mylubancommon.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.widget.BusyIndicator;
import com.selroria.mylubancommon.cache.FilterCache;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.jobs.FilterConditionJob;
import com.selroria.mylubancommon.ui.view.DynamicFilterLayout;
import com.selroria.mylubancommon.ui.view.FilterPanel;
import com.path.android.jobqueue.CancelResult;
import com.path.android.jobqueue.TagConstraint;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.UUID;

/**
 * 筛选控制器
 */
public class FilterController {

    private Activity context;

    private EventBus eventBus;

    private ModuleType moduleType;

    private FilterConditionEvent.BaseFilterRequestParam requestParam;

    private FilterPanel filterView;
    private FilterListener callback;

    private BusyIndicator loadingDialog;

    private FilterConditionJob searchJob;

    /**
     * Cleared once groups are shown; after that, load only reopens the panel without fetching or
     * replacing groups.
     */
    private boolean firstLoad = true;

    /**
     * Set when the user cancels the loading dialog so a result that still arrives is dropped;
     * reset at each start.
     */
    private boolean searchCancelled;

    public FilterController(final ModuleType moduleType){
        this.moduleType = moduleType;
        // A separate bus, so this controller only receives events posted to its own bus rather
        // than the default one.
        eventBus = EventBus.builder().build();
        eventBus.register(this);
        // Dialogs use whichever activity is on top when the controller is built.
        this.context = AppContext.getActivityStack().getCurrentActivity();
        loadingDialog = new BusyIndicator(this.context);
    }

    public FilterController setFilterView(final FilterPanel panel){
        if(panel!=null){
            filterView = panel;
            filterView.setOnSureBtnClickListener(new DynamicFilterLayout.OnSureClickListener(){

                @Override
                public void onClick() {
                    if(callback!=null) {
                        Common.FilterParam params = panel.getFilterParamList();
                        // Reads the panel's values at click time; nothing happens if no callback
                        // was set.
                        callback.onFilter(params, panel.hasChanges());
                    }
                }
            });
        }
        return this;
    }

    public FilterController setRequestParam(FilterConditionEvent.BaseFilterRequestParam param){
        if(param!=null) {
            this.requestParam = param;
        }
        return this;
    }

    public FilterController setSearchJob(FilterConditionJob job){
        if(job!=null){
            this.searchJob = job;
        }
        return this;
    }

    public FilterController setCallback(FilterListener callback){
        if(callback!=null) {
            this.callback = callback;
        }
        return this;
    }

    public boolean isFilterChecked(){
        return filterView!=null ? filterView.hasChanges() : false;
    }

    public void load(){
        // DYNAMIC never consults the cache: its first load always runs the job.
        if(moduleType==ModuleType.DYNAMIC){
            if(firstLoad){
                startSearchJob();
            }else {
                if(filterView!=null){
                    filterView.show();
                }
            }
        }else {
            // Null means nothing is cached for this department, so the job runs even after earlier
            // loads.
            List<Common.DynamicGroup> groups = FilterCache.getInstance().getGroups(moduleType, requestParam.deptId);
            if(groups==null){
                startSearchJob();
            }else {
                if(firstLoad) {
                    showGroups(groups);
                }else {
                    if(filterView!=null){
                        filterView.show();
                    }
                }
            }
        }
        DensityUtil.hideSoftInput(context);
    }

    public void showGroups(List<Common.DynamicGroup> groups){
        this.firstLoad = false;
        if(filterView!=null){
            filterView.setGroups(groups);
            filterView.show();
        }
    }

    private void startSearchJob(){
        if(searchJob!=null) {
            String jobTag = UUID.randomUUID().toString();
            searchJob.setEventBus(eventBus);
            searchCancelled = false;
            AppContext.getJobManager().addJob(searchJob);
            // Dismissing the dialog marks the search cancelled first, so a late result is ignored,
            // then cancels by tag in the background unless the job already reports cancelled.
            loadingDialog.show("正在加载中...", new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    searchCancelled = true;
                    if (!searchJob.isCancelled()) {
                        AppContext.getJobManager().cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
                            @Override
                            public void onCancelled(CancelResult cancelResult) {

                            }
                        }, TagConstraint.ALL, jobTag);
                    }
                }
            });
        }
    }

    /**
     * Called on the main thread for each FilterResult on this bus; the dialog is dismissed before
     * the cancel check so it closes either way.
     */
    public void onEventMainThread(FilterConditionEvent.FilterResult result){
        loadingDialog.dismiss();
        if(searchCancelled) {
            return;
        }
        if(result.isSucc) {
            FilterCache.getInstance().saveResult(result, moduleType);
            // Reads back by the result's department id, not the request's, so what is shown is
            // exactly what was stored.
            showGroups(FilterCache.getInstance().getGroups(moduleType, result.depId));
        }else {
            // Retry reruns the same job instance through startSearchJob.
            if(!result.isExceptionHandled) {
                new AlertDialog.Builder(context).setTitle("提示").setMessage(result.getErrMsg())
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startSearchJob();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show().setCanceledOnTouchOutside(true);
            }
        }
    }

    /**
     * 筛选监听
     */
    public interface FilterListener {
        /**
         * 筛选点击回调
         */
        void onFilter(Common.FilterParam params, boolean isChecked);
    }
}
