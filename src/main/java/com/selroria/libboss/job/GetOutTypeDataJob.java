/*
 * Fetches the funds of each child node under a parent node from the boss server and reshapes them
 * into six tables, one per time type. doExecute calls fetchNodeFunds and copies the REST status
 * into a SpecificOutputRes. Only on success does it store the raw list, the tables from
 * buildListMap and a cache entry keyed by parNodeId. fetchNodeFunds is static and package-visible,
 * and GetOverviewDataJob calls it as well.
 */
package com.selroria.libboss.job;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libboss.cache.FundsCache;
import com.selroria.libboss.events.SpecificOutputParam;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 某节点下各子节点的产值，按时间类型（1~6）分组并缓存到 FundsCache
 */
public class GetOutTypeDataJob extends ParamJob {

    public GetOutTypeDataJob(SpecificOutputParam.Arg param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        SpecificOutputParam.Arg arg = (SpecificOutputParam.Arg) param;
        SpecificOutputParam.SpecificOutputRes res = new SpecificOutputParam.SpecificOutputRes();
        // Set before the request, so even a failed result names its parent node.
        res.parNodeId = arg.parNodeId;
        RestInvoker.RestResult restResult = fetchNodeFunds(arg);
        res.fill(restResult);
        if (res.isSucc) {
            res.resList = (List<SpecificOutputParam.NodeFundsInfo>) restResult.result;
            res.listMap = buildListMap(res.resList);
            // Wraps this parent's tables in a one-entry map keyed by parNodeId for
            // putAllMnodeFunds.
            Map<String, Map<Integer, List<SpecificOutputParam.MnodeFundsInfo>>> funds = new HashMap<>();
            funds.put(arg.parNodeId, res.listMap);
            FundsCache.getInstance().putAllMnodeFunds(funds);
        }
        return res;
    }

    static RestInvoker.RestResult fetchNodeFunds(SpecificOutputParam.Arg arg) {
        // getMethodEx is given the two parameter types to find getNodeFunds; nodeType and
        // parNodeId then fill the URL path in that order.
        return LbRestMethodProxy.callMethodV2(Rest.class, RestInvoker.getMethodEx(Rest.class, "getNodeFunds",
                Integer.class, String.class), arg.nodeType, arg.parNodeId);
    }

    /**
     * Per time type: first a row of itemType 1 without a name holding the totals of the parent
     * node, then one row per child node with its amounts in dataMap, in MnodeFundsInfo order.
     */
    private static Map<Integer, List<SpecificOutputParam.MnodeFundsInfo>> buildListMap(List<SpecificOutputParam.NodeFundsInfo> nodes) {
        Map<Integer, List<SpecificOutputParam.MnodeFundsInfo>> listMap = new HashMap<>();
        // All six time types are built, each with its own total and row objects; when nodes is
        // null or empty, each list holds only the total row.
        for (int timeType = 1; timeType <= 6; timeType++) {
            SpecificOutputParam.MnodeFundsInfo total = new SpecificOutputParam.MnodeFundsInfo(1);
            List<SpecificOutputParam.MnodeFundsInfo> rows = new ArrayList<>();
            for (SpecificOutputParam.NodeFundsInfo node : nodes == null ? new ArrayList<SpecificOutputParam.NodeFundsInfo>() : nodes) {
                SpecificOutputParam.MnodeFundsInfo row = new SpecificOutputParam.MnodeFundsInfo(0);
                row.nodeId = node.nodeId;
                row.nodeName = node.nodeName;
                row.nodeType = node.nodeType;
                row.hasChildren = node.hasChildren;
                // A null sortType is stored as 0.
                row.sortType = node.sortType == null ? 0 : node.sortType;
                // funds keeps the entries of every time type, not just this one, and all six rows
                // of a node share that same list.
                row.funds = node.funds;
                if (node.funds != null) {
                    for (SpecificOutputParam.NodeFundsMoney money : node.funds) {
                        // Entries with a null timeType are skipped. For timeType 2 with funds
                        // {type 2: fact 5, plan 8}, {type 2: fact 3, plan 2} and {type 3: fact 9,
                        // plan 9}, the row gets allFaceMoney 8 and allPlanMoney 10.
                        if (money.timeType != null && money.timeType == timeType) {
                            row.allFaceMoney += money.factMoney;
                            row.allPlanMoney += money.planMoney;
                        }
                    }
                }
                row.dataMap = new HashMap<>();
                row.dataMap.put("childfaceOutput", row.allFaceMoney);
                row.dataMap.put("childPlanOutput", row.allPlanMoney);
                // The parent's totals are summed from its rows, so children with fact 8 and 4 give
                // a total row with 12.
                total.allFaceMoney += row.allFaceMoney;
                total.allPlanMoney += row.allPlanMoney;
                rows.add(row);
            }
            // Sorts by MnodeFundsInfo's natural order before the total is inserted, so the total
            // row stays first whatever it would compare as.
            Collections.sort(rows);
            rows.add(0, total);
            listMap.put(timeType, rows);
        }
        return listMap;
    }

    public interface Rest {
        @ServerName("boss")
        @GET("rs/output/nodeFunds/{nodeType}/{parNodeId}")
        Call<List<SpecificOutputParam.NodeFundsInfo>> getNodeFunds(@Path("nodeType") Integer nodeType,
                                                                   @Path("parNodeId") String parNodeId);
    }
}
