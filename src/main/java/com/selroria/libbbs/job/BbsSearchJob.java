/*
 * Builds the filter panel's three topic groups from the BbsFilterOptions singleton and returns
 * them at once, with no server request. filter builds each group through group, which looks up the
 * group's name in sortKeys by its type. filter then adds the author choices by hand and echoes the
 * caller's department id into a successful FilterResult.
 */
package com.selroria.libbbs.job;

import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.libbbs.option.BbsFilterOptions;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;
import com.selroria.mylubancommon.jobs.FilterConditionJob;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the topic filter groups from BbsFilterOptions: sort (100), author (101: all or the
 * signed-in user's own topics) and time (102). No request is made.
 */
public class BbsSearchJob extends FilterConditionJob {

    public BbsSearchJob(Object param) {
        super(param);
    }

    @Override
    protected FilterConditionEvent.FilterResult filter(Object param) throws Throwable {
        BbsFilterOptions options = BbsFilterOptions.getInstance();
        List<Common.DynamicGroup> groups = new ArrayList<>();
        groups.add(group(100, options.sortOptions));
        // Starts with no labels so the two author items can be added with their own key and label;
        // the second item's key is the signed-in username.
        Common.DynamicGroup authors = group(101, new ArrayList<String>());
        authors.list.add(new Common.DynamicItem("全部", "全部"));
        authors.list.add(new Common.DynamicItem(SessionManager.getInstance().getLoginParam().username, "我发起的"));
        groups.add(authors);
        groups.add(group(102, options.timeOptions));
        FilterConditionEvent.FilterResult result = new FilterConditionEvent.FilterResult();
        result.isSucc = true;
        // param must be a FilterConditionEvent.BbsFilterParam, or this cast throws.
        result.depId = ((FilterConditionEvent.BbsFilterParam) param).deptId;
        result.dynamicGroups = groups;
        return result;
    }

    private static Common.DynamicGroup group(int type, List<String> labels) {
        Common.DynamicGroup group = new Common.DynamicGroup();
        group.type = type;
        group.name = BbsFilterOptions.getInstance().sortKeys.get(type);
        group.list = new ArrayList<>();
        for (String label : labels) {
            group.list.add(new Common.DynamicItem(label, label));
        }
        return group;
    }
}
