/*
 * Runs an organisation search for a keyword and puts the caller's existing organisations at the
 * head of the result list. doExecute hands its argument, which must be a
 * ColligateSearchEvent.GetDeptListParam, to searchDepartments. That method calls
 * GetDeptsJob.searchDepts and then merges the existing list with the search results.
 */
package com.selroria.myluban.colligatesearch;

import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.myluban.home.GetDeptsEvent;
import com.selroria.myluban.home.GetDeptsJob;

import java.util.ArrayList;
import java.util.List;

/**
 * 按关键词搜索组织列表
 */
public class GetDeptListTask extends ParamJob {

    @Override
    protected Object doExecute(Object would) throws Throwable {
        return searchDepartments(would);
    }

    public GetDeptListTask(Object o) {
        super(o);
    }

    /**
     * 根据搜索关键词，搜索组织架构；已有的组织排在前面，搜索结果中与其重复的组织被去掉
     *
     * @param param 搜索参数
     */
    protected ColligateSearchEvent.GetDeptListResult searchDepartments(Object param) throws Throwable {
        ColligateSearchEvent.GetDeptListParam getDeptListParam = (ColligateSearchEvent.GetDeptListParam) param;
        // Ids are collected from non-null entries only; the later contains check compares deptId
        // values with equals.
        List haveIds = new ArrayList<>();
        if (getDeptListParam.haveDeptList != null && !getDeptListParam.haveDeptList.isEmpty()) {
            for (int i = 0; i < getDeptListParam.haveDeptList.size(); i++) {
                GetDeptsEvent.DeptEntityWeb entityWeb = getDeptListParam.haveDeptList.get(i);
                if (entityWeb != null) {
                    haveIds.add(entityWeb.deptId);
                }
            }
        }
        ColligateSearchEvent.GetDeptListResult result = GetDeptsJob.searchDepts(getDeptListParam.searchKey);
        List<GetDeptsEvent.DeptEntityWeb> resultDeptList = result.departmentInfoList;
        // Merging happens only when there are existing ids and a non-empty search result.
        // Otherwise the search result is returned untouched, so an empty search does not bring
        // back the existing list. Example: existing [A(1), B(2)] and results [B(2), C(3)] become
        // [A, B, C].
        if (!haveIds.isEmpty() && resultDeptList != null && !resultDeptList.isEmpty()) {
            List<GetDeptsEvent.DeptEntityWeb> newList = new ArrayList<>();
            // The whole existing list is copied, including any null entries that were skipped when
            // collecting ids.
            newList.addAll(getDeptListParam.haveDeptList);
            for (GetDeptsEvent.DeptEntityWeb deptEntityWeb : resultDeptList) {
                if (!haveIds.contains(deptEntityWeb.deptId)) {
                    newList.add(deptEntityWeb);
                }
            }
            result.departmentInfoList = newList;
        }
        return result;
    }
}
