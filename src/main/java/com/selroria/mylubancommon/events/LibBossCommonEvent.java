/*
 * Response shapes for a problem list and for following a problem. GetProblemListResult carries a
 * ProblemListResult, with a total and a list of Problem records, next to a separate realNum.
 * FollowProblemResult adds two flags.
 */
package com.selroria.mylubancommon.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

public class LibBossCommonEvent {
    public static class GetProblemListResult extends RestInvoker.RestStatus {
        public ProblemListResult result;
        public int realNum;
    }

    public static class ProblemListResult {
        public Integer total;
        public List<Problem> problemList;
    }

    public static class Problem implements Serializable {
        public Integer status;
        public int markerId;
        public String statusStr;
        public String name;
        public String priorityStr;
        public String priority;
        public String coid;
        public List<String> pictureList;
        public String deadline;
        /**
         * deadlineDate and createTimeDate are boxed Long values, so they can be null. markerId and
         * modifyStatus are primitives that default to 0.
         */
        public Long deadlineDate;
        public Long createTimeDate;
        public int modifyStatus;
    }

    public static class FollowProblemResult extends RestInvoker.RestStatus {
        public boolean isFollow;
        public boolean jump;
    }
}
