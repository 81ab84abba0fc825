/*
 * Declares the result shape for filter conditions and a family of request params. All the request
 * params extend BaseFilterRequestParam, which carries the organisation id. Subclasses add only
 * what their area needs: refresh flags, project and type ids, or a type code.
 */
package com.selroria.mylubancommon.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterConditionEvent {
    /**
     * 获取筛选条件结果
     */
    public static class FilterResult extends RestInvoker.RestStatus {
        /**
         * An int, so it reads 0 when not provided; dynamicGroups holds the filter data itself.
         */
        public int groupKey;
        public String depId;
        public List<Common.DynamicGroup> dynamicGroups;//筛选条件数据
    }

    /**
     * 获取筛选条件参数
     */
    public static class FilterArg {
    }

    //-----基本请求参数-------

    /**
     * 基本参数
     */
    public static class BaseFilterRequestParam implements Serializable {
        /**
         * Inherited by every filter param below; subclasses that add nothing still send this id.
         */
        public String deptId; //组织id
    }

    /**
     * 招议标动态筛选
     */
    public static class BimFilterParam extends BaseFilterRequestParam {
    }

    /**
     * 协调动态筛选
     */
    public static class CollaborationFilterParam extends BaseFilterRequestParam {
    }

    /**
     * 任务动态筛选
     */
    public static class TaskFilterParam extends BaseFilterRequestParam {
        public boolean isRefresh;
    }

    /**
     * 帖子动态筛选
     */
    public static class BbsFilterParam extends BaseFilterRequestParam {
    }

    //消耗量过滤条件
    public static class DeptConsumptionFilterParam extends BaseFilterRequestParam {
        public Integer ppid;
        /**
         * Starts as an empty ArrayList, so callers can add project types without a null check.
         */
        public ArrayList<Integer> projTypes = new ArrayList<>();
        public Integer type;
    }

    /**
     * 协同动态筛选
     */
    public static class GetDrawingFilterConditionParam extends BaseFilterRequestParam {
        public Integer ppid;
        public Integer type;

    }


    /**
     * 巡检动态筛选
     */
    public static class PatrolFilterParam extends BaseFilterRequestParam {
        public boolean isProj; //参数为true
    }

    /**
     * 动态筛选
     */
    public static class DynamicFilterParam extends BaseFilterRequestParam {
        public int epid; //动态筛选的值
        /**
         * This int deptId hides the inherited String deptId. Which field is read or written
         * depends on the static type of the reference used, so base-class code sees the String
         * one.
         */
        public int deptId; //组织id(（这个就是使用局id）)
        public int groupKey;
    }

    /**
     * 协同动态筛选
     */
    public static class DeptDwgFilterParam extends BaseFilterRequestParam {
        /**
         * Defaults to 0 until a caller sets another drawing type.
         */
        public int type = 0;//图纸类型
    }
}
