/*
 * Patrol task detail result holding a single RsTaskVO.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

public class GetPatrolTaskDetailEvent extends RestInvoker.RestStatus {
    public RsTaskVO result;

    public static class RsTaskVO {
        public String id;
        public /*Nullable*/Integer ppId;
        public /*Nullable*/String ppIdName;

        /**
         * The string fields taskName, remark, cycleExactDate and rsMarkName start empty. cycleType
         * starts at 0, and cycleFrequency starts at -1, a value outside its documented 0 to 2
         * codes.
         */
        public String taskName = "";

        public /*Nullable*/String remark = "";

        /**
         * 巡检频率类型（0——单次任务、1——重复任务
         */
        public Integer cycleType = 0;

        /**
         * 巡检频率类型为重复任务时，详细频率信息（0——每天、1——每周、2——每月）
         */
        public /*Nullable*/Integer cycleFrequency = -1;

        /**
         * 巡检频率类型为重复任务时，具体日期，每周对应周一、周三、周四等，每月对应1日、2日、5日、10日等
         */

        public /*Nullable*/String cycleExactDate = "";

        /**
         * The start and end times are nullable Longs with no default.
         */
        public /*Nullable*/Long startTimeMills;

        public /*Nullable*/Long endTimeMills;

        public /*Nullable*/List<PatrolEntity.RsTaskUserVO> rsTaskUserList;

        public String rsMarkName = "";
    }
}
