/*
 * Bridges the forum module into the host app: it hands out the topic list fragment, opens topic
 * creation behind a permission check, and drives a lazily built FilterController. The controller's
 * selections are translated into a TopicFilterParam for the fragment. topicListFragment and
 * filterController are shared state: createFragment must run before onProjectChanged or a filter
 * result, since both use the fragment. createFragment and onProjectChanged clear the controller so
 * the next showFilter rebuilds it for the current department id.
 */
package com.selroria.libbbs.include;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.libbbs.job.BbsSearchJob;
import com.selroria.libbbs.jobparam.TopicEntity;
import com.selroria.libbbs.option.BbsFilterOptions;
import com.selroria.libbbs.ui.activity.CreateTopicActivity;
import com.selroria.libbbs.ui.fragment.TopicListFragment;
import com.selroria.libbbs.ui.view.TopicSortPopup;
import com.selroria.libmodulebridge.module.base.FilterCallback;
import com.selroria.libmodulebridge.module.base.ModuleInit;
import com.selroria.libmodulebridge.module.service.IBBSService;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.helper.FilterController;
import com.selroria.mylubancommon.util.DateUtils;

import java.util.ArrayList;

public class IBBSServiceImpl implements ModuleInit, IBBSService {

    private TopicListFragment topicListFragment;
    private FilterController filterController;


    @Override
    public void init(Context context) {

    }

    @Override
    public void onCreateNew() {
        Activity activity = AppContext.getActivityStack().getCurrentActivity();
        // Only starts CreateTopicActivity when the feature permission for this label passes; the
        // activity is looked up again from the stack when starting.
        if (FeaturePermission.getInstance().checkPermission(activity, "新建话题")) {
            CreateTopicActivity.start(AppContext.getActivityStack().getCurrentActivity());
        }
    }

    @Override
    public Fragment createFragment() {
        filterController = null;
        topicListFragment = new TopicListFragment();
        return topicListFragment;
    }

    @Override
    public void onProjectChanged() {
        // Clearing the controller forces showFilter to rebuild its request parameters with the new
        // BranchCache id.
        topicListFragment.switchProject(BranchCache.getInstance().getConfig().id);
        filterController = null;
    }

    @Override
    public void release() {
        BbsFilterOptions.release();
    }

    @Override
    public boolean isFilterChecked(ModuleType moduleType) {
        // False until showFilter has built a controller for the current fragment and project.
        return filterController != null && filterController.isFilterChecked();
    }

    @Override
    public void showFilter(ModuleType moduleType, FilterCallback callback) {
        // Built once per fragment or project; later calls reuse its selections and only swap the
        // callback.
        if (filterController == null) {
            filterController = new FilterController(ModuleType.BBS);
            Activity activity = AppContext.getActivityStack().getCurrentActivity();
            // android.R.id.content ==> id = 16908290
            ViewGroup contentGroup = (ViewGroup) activity.findViewById(android.R.id.content);
            View contentView = contentGroup.getChildAt(0);
            // The activity's layout root must be a RelativeLayout, or this cast throws
            // ClassCastException.
            RelativeLayout rootView = (RelativeLayout) contentView;
            TopicSortPopup sortPopup = new TopicSortPopup(activity, rootView, ModuleType.BBS);
            filterController.setFilterView(sortPopup);
            FilterConditionEvent.BbsFilterParam bbsFilterParam = new FilterConditionEvent.BbsFilterParam();
            bbsFilterParam.deptId = BranchCache.getInstance().getConfig().id;
            filterController.setRequestParam(bbsFilterParam);
            BbsSearchJob bbsFilterJob = new BbsSearchJob(bbsFilterParam);
            filterController.setSearchJob(bbsFilterJob);
        }
        // Replaced on every call so results go to the latest FilterCallback.
        filterController.setCallback(new FilterController.FilterListener() {
            @Override
            public void onFilter(Common.FilterParam filterParam, boolean hasValue) {
                TopicEntity.TopicFilterParam param = new TopicEntity.TopicFilterParam();
                param.searchKey = filterParam.searchKey;
                // Group types match the keys in BbsFilterOptions.sortKeys (100, 101, 102); any
                // other type is ignored.
                for (Common.DynamicGroupParam groupParam : filterParam.groupParamList) {
                    String key = groupParam.value.key;
                    switch (groupParam.type) {
                        case 100:
                            TopicEntity.SortParam sortParam = new TopicEntity.SortParam();
                            // Descending labels (↓) set direction 1 and ascending ones (↑)
                            // direction 0, on property addTime or reply. Any other key still adds
                            // one SortParam with its default fields, replacing earlier orders.
                            switch (key) {
                                case "按创建时间降序↓":
                                    sortParam.ignoreCase = false;
                                    sortParam.property = "addTime";
                                    sortParam.direction = 1;
                                    break;
                                case "按创建时间升序↑":
                                    sortParam.ignoreCase = false;
                                    sortParam.property = "addTime";
                                    sortParam.direction = 0;
                                    break;
                                case "按回复数量降序↓":
                                    sortParam.ignoreCase = false;
                                    sortParam.property = "reply";
                                    sortParam.direction = 1;
                                    break;
                                case "按回复数量升序↑":
                                    sortParam.ignoreCase = false;
                                    sortParam.property = "reply";
                                    sortParam.direction = 0;
                                    break;
                            }
                            ArrayList<TopicEntity.SortParam> sortParams = new ArrayList<>();
                            sortParams.add(sortParam);
                            param.orders = sortParams;
                            break;
                        case 101:
                            // A selected child key wins. Otherwise the value "全部" becomes an empty
                            // author and any other key is used as is, so key "X" with no child
                            // gives author "X".
                            if (groupParam.value.child != null && groupParam.value.child.key != null) {
                                param.author = groupParam.value.child.key;
                            } else {
                                param.author = groupParam.value.key.equals("全部") ? "" : key;
                            }
                            break;
                        case 102:
                            Pair<String, String> datePair = null;
                            // Only the 30, 60 and 90 day labels give a range from DateUtils. Any
                            // other key, such as the first entry of BbsFilterOptions.timeOptions,
                            // leaves datePair null, so startDate and endDate stay unset.
                            switch (key) {
                                case "近30天":
                                    datePair = DateUtils.dateRangeDaysAgo(30);
                                    break;
                                case "近60天":
                                    datePair = DateUtils.dateRangeDaysAgo(60);
                                    break;
                                case "近90天":
                                    datePair = DateUtils.dateRangeDaysAgo(90);
                                    break;
                            }
                            if (datePair != null) {
                                param.startDate = datePair.first;
                                param.endDate = datePair.second;
                            }
                            break;

                    }
                }
                // The fragment is filtered before the caller learns whether any condition is set.
                topicListFragment.applyFilter(param, hasValue);
                if (callback != null) {
                    callback.onResult(hasValue);
                }
            }
        });
        // Runs on each call, whether or not the controller was just built.
        filterController.load();
    }


}
