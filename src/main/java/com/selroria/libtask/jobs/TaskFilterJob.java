/*
 * Builds the filter condition groups for the task list from values held in TaskCache, with no
 * network call. filter assembles two DynamicGroups. The first is built from sortOptions and
 * labelled with the first groupOptions entry; the second is built from timeOptions and labelled
 * with the third. Both are returned together with the department id from the TaskFilterParam.
 */
package com.selroria.libtask.jobs;

import android.util.SparseArray;

import com.selroria.libtask.filter.TaskCache;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.jobs.FilterConditionJob;

import java.util.ArrayList;
import java.util.List;

public class TaskFilterJob extends FilterConditionJob {
    public TaskFilterJob(Object param) {
        super(param);
    }

    @Override
    protected FilterConditionEvent.FilterResult filter(Object param) throws Throwable {
        FilterConditionEvent.FilterResult result = new FilterConditionEvent.FilterResult();
        List<Common.DynamicGroup> groups = new ArrayList<>();
        FilterConditionEvent.TaskFilterParam taskFilterParam = (FilterConditionEvent.TaskFilterParam)param;
        // ****** first group ******
        groups.add(buildFirstGroup());

        // second group
        groups.add(buildSecondGroup());

        result.isSucc = true;
        result.depId = taskFilterParam.deptId;
        result.dynamicGroups = groups;
        return result;
    }

    private Common.DynamicGroup buildFirstGroup() {
        Common.DynamicGroup dynamicGroup = new Common.DynamicGroup();
        SparseArray<String> items = TaskCache.getInstance().sortOptions;
        // SparseArray keyAt and valueAt index by position in ascending key order, so index 0 is
        // the entry with the smallest key, and groupOptions must not be empty.
        dynamicGroup.type = TaskCache.getInstance().groupOptions.keyAt(0);
        dynamicGroup.name = TaskCache.getInstance().groupOptions.valueAt(0);
        List<Common.DynamicItem> dynamicItemList = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Common.DynamicItem dynamicItem = new Common.DynamicItem();
            // Each option's int key becomes a string key, e.g. key 3 gives "3". Items keep the
            // ascending key order of sortOptions.
            dynamicItem.key = items.keyAt(i) + "";
            dynamicItem.name = items.valueAt(i);
            dynamicItemList.add(dynamicItem);
        }
        dynamicGroup.list = dynamicItemList;
        return dynamicGroup;
    }

    private Common.DynamicGroup buildSecondGroup() {
        Common.DynamicGroup dynamicGroup = new Common.DynamicGroup();
        SparseArray<String> items = TaskCache.getInstance().timeOptions;
        // Position 2 is the third entry of groupOptions by ascending key, so groupOptions needs at
        // least three entries; position 1 is not used here.
        dynamicGroup.type = TaskCache.getInstance().groupOptions.keyAt(2);
        dynamicGroup.name = TaskCache.getInstance().groupOptions.valueAt(2);
        List<Common.DynamicItem> dynamicItemList = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Common.DynamicItem dynamicItem = new Common.DynamicItem();
            // Keys are stringified the same way as in the first group, in ascending key order of
            // timeOptions.
            dynamicItem.key = items.keyAt(i) + "";
            dynamicItem.name = items.valueAt(i);
            dynamicItemList.add(dynamicItem);
        }
        dynamicGroup.list = dynamicItemList;
        return dynamicGroup;
    }
}
