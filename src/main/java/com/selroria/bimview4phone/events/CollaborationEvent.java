/*
 * Payloads for searching collaborations and for picking trouble descriptions. The search filters
 * by department, keyword, floor, handle, ppid, groups and modify time, and the result wraps a
 * total plus a list of collaboration infos. Trouble data comes in levels: a list of elements, then
 * trouble types for one element id, with each type holding its content entries.
 */
package com.selroria.bimview4phone.events;

import com.chad.library.a.a.c.a_2;
import com.chad.library.a.a.c.c;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.events.Common;

import java.util.ArrayList;
import java.util.List;

public class CollaborationEvent {

    //协同的搜索参数
    public static class SearchCollaborationQueryParamMA {

        public String deptId;
        public String searchKey;
        public Boolean onlyDept;
        public Integer count;
        /**
         * searchType, queryFromBV and modifyTimeCount start at 0, false and 0, while the other
         * filters start null.
         */
        public Integer searchType = 0;
        public Long modifyTime;
        public Boolean queryFromBV = false;
        public Integer modifyTimeCount = 0;
        public String handle;
        public Integer ppid;
        public String floor;

        public List<Common.DynamicGroupParam> groups;
    }

    //协同的搜索结果
    public static class MyLubanAppCollaborationInfo {
        public Integer total;
        public List<CollaborationEntity.BVCollaborationInfo> list;
    }

    public static class SearchCollaborationResult extends RestInvoker.RestStatus {
        public MyLubanAppCollaborationInfo info;
    }

    public static class CoTroubleElement {
        public String id;
        public String name;

        public CoTroubleElement(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class GetCoTroubleElementListResult extends RestInvoker.RestStatus {
        public List<CoTroubleElement> elementList = new ArrayList<>();
    }

    /**
     * 故障描述类别
     */
    public static class CoTroubleType extends a_2<CoTroubleContent> implements c {
        public String dangerTypeId;
        public String dangerTypeName;
        public ArrayList<CoTroubleContent> dangerLibs;

        @Override
        public int getLevel() {
            return 0;
        }

        /**
         * CoTroubleType returns 0 here and CoTroubleContent returns 1, so code that reads
         * getItemType can tell a type row from a content row. getLevel also reports 0.
         */
        @Override
        public int getItemType() {
            return 0;
        }
    }

    /**
     * 故障描述内容
     */
    public static class CoTroubleContent implements c {
        public String id;
        public String content;
        public String description;

        @Override
        public int getItemType() {
            return 1;
        }
    }

    public static class GetCoTroubleTypeListParam {
        public String elementId;
        public boolean refresh;

        public GetCoTroubleTypeListParam(String elementId, boolean refresh) {
            this.elementId = elementId;
            this.refresh = refresh;
        }
    }

    public static class GetCoTroubleTypeListResult extends RestInvoker.RestStatus {
        public List<CoTroubleType> typeList;
    }
}
