/*
 * Data holders for quantity queries and their results: request parameters, result envelopes that
 * extend RestInvoker.RestResult, and nested value objects. Results nest in levels.
 * ProjectQuantityAzVO holds ProjectQuantityAzCcVO entries, which hold ProjectQuantityAzCcSccVO
 * entries. ProjectQuantityCcVO holds ProjectQuantityCcSccVO entries. Each level repeats the total,
 * fsCount and ctFsCount counters. QuantityLevel1 to QuantityLevel3 form a three-level tree whose
 * item types are the QUANTITY_LEVEL constants.
 */
package com.selroria.bimview4phone.events;

import com.chad.library.a.a.c.a_2;
import com.chad.library.a.a.c.c;
import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QualityEntity {

    /**
     * isAZ starts false, and param and azParam stay null until a caller sets them. Nothing in this
     * class ties the flag to either field.
     */
    public static class GetQualityParam {
        public boolean isAZ = false;
        public QueryCcCompleteInfoParam param;
        public QueryAzCcCompleteInfoParam azParam;
    }

    public static class QueryCcCompleteInfoParam {
        public List<QueryCcBasicParam> ccBasicList;
        public Integer ppId;
        /**
         * The bounds are boxed Longs, so either one may be left null when unset.
         */
        public Long startDateMillis;
        public Long endDateMillis;
    }

    public static class QueryAzCcCompleteInfoParam {
        public List<QueryCcBasicParam> azCcBasicList;
        public Integer ppId;
        public Long startDateMillis;
        public Long endDateMillis;
    }

    public static class QuerySccCompleteInfoParam implements Serializable {
        public Integer ppId;
        public Long startDateMillis;
        public Long endDateMillis;
        public String scc;
        public ArrayList<QueryCcBasicParam> projectQuantityCcSccEx2;
    }

    /**
     * Serializable is needed because QuerySccCompleteInfoParam is Serializable and holds a list of
     * these, and Java serialization fails on any element that is not Serializable.
     */
    public static class QueryCcBasicParam implements Serializable {
        public String fl; // 分类
        public String zy; // 专业
        public String cc;
    }

    /**
     * ccList and azList carry the raw value objects. quantityList is typed by the interface c,
     * which the QuantityLevel classes implement.
     */
    public static class GetQualityResult extends RestInvoker.RestResult {
        public List<c> quantityList;
        public List<ProjectQuantityCcVO> ccList;
        public List<ProjectQuantityAzVO> azList;
    }

    public static class GetCompQualityResult extends RestInvoker.RestResult {
        public List<ProjectQuantityFsCpVO> fsCpVOs;
    }

    public static class ProjectQuantityAzVO {
        public String name;
        public Integer total;
        public Integer fsCount;
        public Integer ctFsCount;
        public ArrayList<ProjectQuantityAzCcVO> projectQuantityAzCcList;
    }

    public static class ProjectQuantityCcVO {
        public String name;
        public Integer total;
        public Integer fsCount;
        public Integer ctFsCount;
        public ArrayList<ProjectQuantityCcSccVO> projectQuantityCcSccList;
    }

    /**
     * Item type codes returned by getItemType of the three level classes. They start at 0 and
     * match what getLevel returns on QuantityLevel1 and QuantityLevel2.
     */
    public static final int QUANTITY_LEVEL_1 = 0;
    public static final int QUANTITY_LEVEL_2 = 1;
    public static final int QUANTITY_LEVEL_3 = 2;

    /**
     * Top level of the tree. Its type argument names QuantityLevel2 as the child type, and both
     * overrides return 0.
     */
    public static class QuantityLevel1 extends a_2<QuantityLevel2> implements c {

        public String name;

        public Integer total;
        public Integer fsCount;
        public Integer ctFsCount;

        @Override
        public int getLevel() {
            return 0;
        }

        @Override
        public int getItemType() {
            return QUANTITY_LEVEL_1;
        }
    }

    /**
     * Middle level, with QuantityLevel3 as the child type and a key field that level one lacks.
     * Both overrides return 1.
     */
    public static class QuantityLevel2 extends a_2<QuantityLevel3> implements c {

        public String name;
        public String key;

        public Integer total;
        public Integer fsCount;
        public Integer ctFsCount;

        @Override
        public int getLevel() {
            return 1;
        }

        @Override
        public int getItemType() {
            return QUANTITY_LEVEL_2;
        }
    }

    /**
     * Leaf level. It has no child type parameter and overrides only getItemType, which returns 2.
     */
    public static class QuantityLevel3 implements c {

        public String name;
        public String key;

        public Integer total;
        public Integer fsCount;
        public Integer ctFsCount;

        @Override
        public int getItemType() {
            return QUANTITY_LEVEL_3;
        }
    }

    public static class ProjectQuantityCcSccVO {
        public String scc;

        public Integer total;
        public Integer fsCount;
        public Integer ctFsCount;

        public ArrayList<QueryCcBasicParam> projectQuantityCcSccEx1;
    }

    public static class ProjectQuantityAzCcVO {
        public String name;

        public Integer total;
        public Integer fsCount;
        public Integer ctFsCount;

        public ArrayList<ProjectQuantityAzCcSccVO> projectQuantityAzCcSccList;
    }

    public static class ProjectQuantityAzCcSccVO {
        public String scc;

        public Integer total;
        public Integer fsCount;
        public Integer ctFsCount;

        public ArrayList<QueryCcBasicParam> projectQuantityAzCcSccEx1;
    }

    /**
     * count and finishDate are boxed, so either may arrive as null.
     */
    public static class ProjectQuantityFsCpVO {
        public String cpName;
        public Integer count;

        public Long finishDate;
    }

}
