/*
 * Payloads for paging component handles by name and floor. CompnameHandleParam extends the shared
 * name query with a floor selection, a scroll id and a default page size of 1800. CompHandleResult
 * returns a scroll id, a total, region info and the handles for that page.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;

import java.util.List;

public class ComLocationEvent {
    public static class CompHandleArg {
        public Object resultParam;
        public Object selection;
        public CompnameHandleParam getComHandleArg;
    }

    public static class CompBasicInfo {
        public String subClass;
        public String handle;
    }

    public static class CompHandleResult {
        public String scrollId;
        /**
         * Starts at 0 rather than null, so a result with no total set reads as zero.
         */
        public Integer totalSize = 0;
        public String region;
        public String regionType;
        public List<CompBasicInfo> handleList;
    }

    /**
     * resultParam and selection mirror the same-named fields of CompHandleArg.
     */
    public static class CompHandleRes extends RestInvoker.RestStatus {
        public Object resultParam;
        public Object selection;
        public CompHandleResult comBasicInfo;
    }

    public static class CheckCompRes extends RestInvoker.RestStatus {
        public CompHandleResult comBasicInfo;
    }

    public static class CompnameHandleParam extends Common.CompnameParam {
        public Common.FloorCompname floorCompname;
        public String scrollId;
        public Integer pageSize = 1800;
    }

    public static class CompBlackList {
        public List<String> subclasses;
        public List<String> classes;
    }
}
