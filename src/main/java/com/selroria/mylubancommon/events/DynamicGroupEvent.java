/*
 * Collects the argument and result shapes for fetching component filter groups. DynamicGroupArg
 * bundles optional per-area condition objects for project nodes, documents, drawings and
 * components, plus an organisation context. DynamicGroupResult returns a separate list of
 * Common.DynamicGroup for each area. DeptConsumptionArg is a standalone argument for
 * organisation-level consumption filters.
 */
package com.selroria.mylubancommon.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DynamicGroupEvent {
    //获取构件条件过滤器group参数
    public static class DynamicGroupArg {
        /**
         * The four condition fields are independent references that start null, so a request only
         * carries the ones a caller assigns.
         */
        public ProNodeConditionParam proNodeConditionParam; //项目节点
        public ProjDocConditionParam proDocConditionParam;
        public DwgArg dwgArg;
        //构件条件过滤器参数
        public CompConditionParam compDynamicGroupParam;
        public QueryFromBVToPC queryFrom;


    }


    /**
     * 协同动态筛选
     */
    public static class DwgArg implements Serializable {
        public Integer ppid; //项目id
        public Integer type; //项目类型

        public DwgArg(Integer ppid, Integer type) {
            this.ppid = ppid;
            this.type = type;
        }
    }


    public static class QueryFromBVToPC {
        public Boolean queryBvToPc = false;
        public String deptId; //组织id

        /**
         * Only deptId is set here; queryBvToPc keeps its initializer value of false unless changed
         * afterwards.
         */
        public QueryFromBVToPC(String deptId) {
            this.deptId = deptId;
        }
    }


    /**
     * 项目节点
     */
    public static class ProNodeConditionParam implements Serializable {
        public Integer ppid;

        public ProNodeConditionParam(Integer ppid) {
            this.ppid = ppid;
        }

    }


    /**
     * 项目文档
     */
    public static class ProjDocConditionParam implements Serializable {
        public Integer ppid; //项目id
        public ArrayList<String> docIds;//关联项目的id
        public boolean isSingleComp;//文档库为false


        /**
         * The arguments come as (ppid, ids) while the fields are declared the other way round;
         * isSingleComp is left at false.
         */
        public ProjDocConditionParam(Integer ppid, ArrayList<String> proConditionBvIds) {
            this.docIds = proConditionBvIds;
            this.ppid = ppid;
        }

    }

    //构件条件过滤器参数
    public static class CompConditionParam implements Serializable {
        public Integer ppid;//项目id
        public Integer projType;//项目类型

        public CompConditionParam(Integer ppid, Integer projType) {
            this.ppid = ppid;
            this.projType = projType;
        }
    }


    //获取构件条件过滤器group返回
    public static class DynamicGroupResult extends RestInvoker.RestStatus {
        /**
         * An int, so it reads 0 rather than null when absent; each list below stays null unless
         * filled.
         */
        public int ppid;
        public List<Common.DynamicGroup> dynamicGroups;
        public List<Common.DynamicGroup> dwgDynamicGroups;
        public List<Common.DynamicGroup> projectDynamicGroups;//项目节点数据
        public List<Common.DynamicGroup> docDynamicGroups;
        public List<Common.DynamicGroup> nodeDynamicGroups;
        public List<Common.DynamicGroup> compDynamicGroups;
        public List<Common.DynamicGroup> consumptionDynamicGroups;//构件消耗量多个属性
        public List<Common.DynamicGroup> collaborationDynamicGroups;
    }

    public static class DeptConsumptionArg{
        public String deptId;
        public Integer ppid;
        public Integer type;
        public ArrayList<Integer> projTypes;
        /**
         * The argument order (deptId, projTypes, ppid, type) differs from the field order, and
         * both ppid and type are Integer, so swapping them still compiles.
         */
        public DeptConsumptionArg(String deptId, ArrayList<Integer> projTypes, Integer ppid, Integer type) {
            this.deptId = deptId;
            this.projTypes = projTypes;
            this.ppid = ppid;
            this.type = type;
        }
    }
}
