/*
 * Groups the request and result shapes for the activity feed: a search query, trend results with
 * their documents, an advanced search result, and per-enterprise company news.
 * SearchAllTrendsQueryParam pages by carrying the username, ppid and upload time of the last item
 * already shown, while count caps the page size. CompanyNewsRes echoes its CompanyNewsArg with a
 * request time, so a result can be matched to the query that produced it.
 */
package com.selroria.libmodulebridge.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;

import java.util.List;

public class GetDynamicStateEvent {
    public static class GetCompanyNewsParam {

    }

    public static class SearchAllTrendsQueryParam {
        /**
         * Starts at -1 unless the caller sets an enterprise id.
         */
        public Integer epid = -1;

        /**
         * 返回结果的最大条数
         */
        public Integer count;

        /**
         * 上次最后一条的用户名
         */
        public String lastUsername;

        /**
         * 上次最后一条动态的ppid
         */
        public Integer lastPpid;

        /**
         * 上次最后一条动态的时间
         */
        public String lastUploadTime;

        public List<Common.DynamicGroupParam> groups;

        public String searchKey;
    }

    public static class AdvDynamicStateSearchRes extends RestInvoker.RestStatus {
        public List<Common.DynamicGroup> AdvRes;
    }

    public static class TrendsResult extends RestInvoker.RestStatus {
        public Integer total;
        public List<Trends> trends;
    }

    public static class Trends {
        public long serialVersionUID;
        public String username;
        public String avatar;
        public String avatarUuid;
        public String desc;
        public long ppid;
        public String projectName;
        public String updateTime;
        public String docNames;
        public List<TrendsDoc> docs;
        public String deptId;
        public String deptName;
        public Integer epid;
    }

    public static class TrendsDoc {
        public long serialVersionUID;
        public String uuid;
        public String docid;
        public String docName;
        public String fileType;
        public String downlodUrl;
        public boolean isPreview; //是否可以在线预览
    }

    public static class CompanyNewsRes extends RestInvoker.RestStatus {
        /**
         * Copy of the argument this response answers, kept with reqTime so a stored result can be
         * tied to its query.
         */
        public CompanyNewsArg reqArg;
        public long reqTime;
        public List<CoEnterpriseInfo> list;
    }

    public static class CompanyNewsArg {
        public Integer epid = 0;
        public Integer isAll = 3;

        public CompanyNewsArg() {

        }


        public CompanyNewsArg(int epid, int isAll) {
            this.epid = epid;
            this.isAll = isAll;
        }

        /**
         * Builds a compact key from both fields, for example epid 5 and isAll 3 give "5-3", and
         * the defaults give "0-3".
         */
        @Override
        public String toString(){
            return String.format("%d-%d", epid, isAll);
        }
    }

    public static class CoEnterpriseInfo {
        public Integer enterpriseId;
        public String enterpriseName;
        public Integer coCount;
        public Integer trendsCount;
    }

}
