/*
 * Holds the request argument and the response shapes for node funds output data, and
 * MnodeFundsInfo adds a list item type and an ordering. A request names a node type and a parent
 * node. The response carries a flat NodeFundsInfo list plus MnodeFundsInfo lists keyed by Integer.
 */
package com.selroria.libboss.events;

import com.chad.library.a.a.c.c;
import com.selroria.lubanmobile.job.RestInvoker;

import java.text.Collator;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SpecificOutputParam {

    public static class Arg {

        public String parNodeId;

        public Integer nodeType;

        public Arg(Integer nodeType, String parNodeId) {
            this.nodeType = nodeType;
            this.parNodeId = parNodeId;
        }
    }

    public static class SpecificOutputRes extends RestInvoker.RestStatus {
        public String parNodeId;
        public List<NodeFundsInfo> resList;
        public Map<Integer, List<MnodeFundsInfo>> listMap;
    }

    public static class NodeFundsMoney {

        public Integer timeType;

        public double factMoney;

        public double planMoney;
    }

    public static class NodeFundsInfo {

        /**
         * 节点名称
         */
        public String nodeName;

        /**
         * 节点ID
         */
        public String nodeId;

        /**
         * 节点类型
         */
        public Integer nodeType;

        public boolean hasChildren;

        /**
         * 面板金额
         */
        public List<NodeFundsMoney> funds;

        public Map<String, Double> dataMap;

        public double allPlanMoney;

        public double allFaceMoney;

        /**
         * 排序规则
         */
        public Integer sortType;
    }

    /**
     * Orders by sortType ascending, then by completion percent descending, then by Chinese pinyin
     * collation of nodeName.
     */
    public static class MnodeFundsInfo extends NodeFundsInfo implements c, Comparable<MnodeFundsInfo> {

        public int itemType = 0;

        public MnodeFundsInfo(int type) {
            itemType = type;
        }

        @Override
        public int getItemType() {
            return itemType;
        }

        @Override
        public int compareTo(MnodeFundsInfo o) {
            // The difference of the two unboxed sortType values is the first key, and a nonzero
            // result decides the order without reading dataMap.
            int sortType = this.sortType - o.sortType;
            if (sortType == 0) {
                //若：childfaceOutput，childPlanOutput 存在0值时，为防止Nan出现，故再此校验
                long fact1 = 0, fact2 = 0;
                // The percent is face output over plan output times 100, rounded to a whole number
                // by the format. For example, 30 over 40 gives 75, and a zero on either side
                // leaves the percent at 0.
                if (dataMap.get("childfaceOutput") != 0 && dataMap.get("childPlanOutput") != 0) {
                    double val1 = dataMap.get("childfaceOutput") / dataMap.get("childPlanOutput");
                    fact1 = Long.parseLong(new DecimalFormat("######0").format(100 * val1));
                }

                if (o.dataMap.get("childfaceOutput") != 0 && o.dataMap.get("childPlanOutput") != 0) {
                    double val = o.dataMap.get("childfaceOutput") / o.dataMap.get("childPlanOutput");
                    fact2 = Long.parseLong(new DecimalFormat("######0").format(100 * val));
                }

                // With 75 here and 50 in o, cha is 25 and the method returns -25, so the item with
                // the higher percent sorts first.
                long cha = fact1 - fact2;
                //比较完成情况
                if (cha == 0) {
                    //按照中文拼音的顺序
                    sortType = Collator.getInstance(Locale.CHINA).getCollationKey(this.nodeName)
                            .compareTo(Collator.getInstance(Locale.CHINA).getCollationKey(o.nodeName));
                } else {
                    //优先级倒置
                    sortType = (int) -cha;
                }
            }
            return sortType;
        }
    }

}
