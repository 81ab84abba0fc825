/*
 * Payloads for searching components by name across floors. SearchFloorRes returns per-floor name
 * and component counts plus a map of first-page subitems. SearchFloorCompNameArg asks for the name
 * lists of chosen floors with page info, and SearchFloorCompNameRes returns them with a job tag.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;

import java.util.List;
import java.util.Map;

public class CompSearchEvent {

    public static class CompnameFloorResult {
        public Integer compnameSize;
        public Integer compSize;
        public String floor;
        public String name;
    }

    public static class CompnameInfo {
        public String compname;
        public String subcompclass;
        public Integer size;
    }

    public static class CompnameInfoResult {
        public String floor;
        public String name;
        public List<CompnameInfo> compnames;
    }

    public static class SearchFloorRes extends RestInvoker.RestStatus {
        public List<CompnameFloorResult> floors;
        public Map<String, CompnameInfoResult> firstPageSubitems;
    }

    public static class SearchFloorArg extends Common.CompnameParam {
        /**
         * Builds a plain CompnameParam holding only ppid, groups and searchKey. groups is the same
         * object, not a copy.
         */
        public Common.CompnameParam convert() {
            Common.CompnameParam arg = new Common.CompnameParam();
            arg.ppid = this.ppid;
            arg.groups = this.groups;
            arg.searchKey = this.searchKey;
            return arg;
        }
    }

    public static class SearchFloorCompNameArg extends SearchFloorArg {
        public List<String> floorList;
        public Common.BasicPage page;

        /**
         * Takes the same three fields from an existing floor query, leaving floorList and page for
         * the caller to set.
         */
        public void fill(SearchFloorArg floorArg) {
            this.ppid = floorArg.ppid;
            this.searchKey = floorArg.searchKey;
            this.groups = floorArg.groups;
        }
    }

    public static class SearchFloorCompNameRes extends RestInvoker.RestStatus {
        public String jobTag;
        public List<CompnameInfoResult> list;
        public List<String> floorList;
    }

    public static class SearchFloorCompNameResEx extends RestInvoker.RestStatus {
        public SearchFloorCompNameRes result;
    }

    public static final int PAGE_SIZE = 20;
}
