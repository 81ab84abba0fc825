/*
 * Patrol point list result that carries dateMillis and a date string besides the points.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetPatrolTaskListEvent extends RestInvoker.RestStatus {

    /**
     * 空数组，不会为空
     */
    public List<RsPointVO> result = new ArrayList<>();
    /**
     * dateMillis is a primitive long and reads 0 when unset.
     */
    public long dateMillis;
    public String date;

    public static class RsPointVO implements Serializable {

        public String pointName;
        public /*Nullable*/Integer ppId;
        public /*Nullable*/String ppIdName;

        public /*Nullable*/String proxyId;

        /**
         * remark starts empty, and latestResult, just below, starts at 0 rather than the -1 code.
         * handle and floor start null.
         */
        public /*Nullable*/String remark = "";

        /**
         * 最新巡检结果（-1——生成中、0——未开始、1——有问题、2——待核查、3——巡检正常、4——已核查）
         */
        public/*Nullable*/Integer latestResult = 0;

        /**
         * 构件handle
         */
        public/*Nullable*/String handle;

        /**
         * 构件楼层
         */
        public/*Nullable*/String floor;
    }
}
