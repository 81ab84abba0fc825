/*
 * Operation history result whose list starts empty. Each ConsumptionOperationInfo records who
 * acted, the operation code and the time in milliseconds.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetConsumptionOperationEvent extends RestInvoker.RestStatus {

    public List<ConsumptionOperationInfo> consumpOperationInfoList = new ArrayList<>();

    public static class ConsumptionOperationInfo implements Serializable {

        public String username;

        public String realname;
        /**
         * 操作类型（1——查看、2——增加、3——编辑、4——删除
         */
        public int operationType;
        public long createTimeMills;

        public String uuid;

        /**
         * The constructor fills only username, operationType and createTimeMills; realname and
         * uuid stay null until assigned.
         */
        public ConsumptionOperationInfo(String username, int operationType, long createTimeMills) {
            this.username = username;
            this.operationType = operationType;
            this.createTimeMills = createTimeMills;
        }
    }
}
