/*
 * Carries a patrol task progress query: Arg holds a ppId and a start and end time in milliseconds,
 * and the event itself, a RestInvoker.RestStatus subclass, holds the answer in result. The answer
 * is a RsTaskDayVO with a currentTimeMillis and a list of RsPointDayDoneInfoVO items. Each item
 * pairs a dateMills with a RsPointDayCountVO of taskTotal and doneCount.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

public class GetPatrolTaskProgressEvent extends RestInvoker.RestStatus {
    public RsTaskDayVO result;

    public static class RsTaskDayVO implements Serializable {
        public Long currentTimeMillis;
        public List<RsPointDayDoneInfoVO> rsPointDayDoneInfo;
    }

    public static class RsPointDayDoneInfoVO implements Serializable {
        public Long dateMills;
        public RsPointDayCountVO rsTaskDayCount;

        /**
         * The empty constructor leaves dateMills and rsTaskDayCount null, so readers of a
         * deserialized item can meet either as null.
         */
        public RsPointDayDoneInfoVO() {
        }

        public RsPointDayDoneInfoVO(Long dateMills, RsPointDayCountVO rsTaskDayCount) {
            this.dateMills = dateMills;
            this.rsTaskDayCount = rsTaskDayCount;
        }
    }

    public static class RsPointDayCountVO implements Serializable {
        public Integer taskTotal;
        public Integer doneCount;

        public RsPointDayCountVO() {
        }

        public RsPointDayCountVO(Integer taskTotal, Integer doneCount) {
            this.taskTotal = taskTotal;
            this.doneCount = doneCount;
        }
    }

    public static class Arg {
        public Integer ppId;
        public Long startDateMillis;
        public Long endDateMillis;

        public Arg(Integer ppId, Long startDateMillis, Long endDateMillis) {
            this.ppId = ppId;
            this.startDateMillis = startDateMillis;
            this.endDateMillis = endDateMillis;
        }
    }
}
