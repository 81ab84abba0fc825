/*
 * Holds request and response shapes for browsing and searching project documents. ProjDocRes
 * returns documents as AddAttachBaseAdapter.BvDocInfo items together with folder nodes of type
 * ProLabelEvent.Node. The parameter classes page through results by modifyTime, modifyTimeCount
 * and a page size or count. The InDept subclasses add only a deptId, so they reuse every paging
 * field of their base.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;

import java.util.List;

public class GetProjDocEvent {

    public static class ProjDocRes extends RestInvoker.RestStatus{
        public List<AddAttachBaseAdapter.BvDocInfo> DocRes;
        public List<ProLabelEvent.Node> folderNodes;
    }

    public static class SearchByPathParam {
        public String pathId;
        public String modifyTime;
        public Integer ppid;
        /**
         * Starts at 0 rather than null, so an untouched param carries zero here alongside a null
         * modifyTime.
         */
        public Integer modifyTimeCount = 0;
        public Integer pageSize;
    }

    public static class SearchByPathParamInDept extends SearchByPathParam{
        public String deptId;
    }

    public static class SearchDocInfoByProjectMobileParam {
        public Integer ppid;
        public Integer epid;
        public List<String> docids;
        public Integer count;
        public String modifyTime;
        public Integer modifyTimeCount = 0;
        public List<Common.DynamicGroupParam> groups;
        // 查询的关键字
        public String searchKey;
    }

    public static class SearchDocInfoInDept extends SearchDocInfoByProjectMobileParam{
        public String deptId;
    }

    // 文档标签
    public static class DocTag extends RestInvoker.RestStatus{
        public String tagId;
        public String tagName;
    }

}
