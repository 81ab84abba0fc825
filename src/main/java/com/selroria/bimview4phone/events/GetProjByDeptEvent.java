/*
 * Searches projects within a department: SearchProjInfoParam carries a name filter, a
 * beginUpdateTime, a count and a deptId, and the event returns the matches as ProjectInfo4BV items
 * in result.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

public class GetProjByDeptEvent extends RestInvoker.RestStatus{
    public static class SearchProjInfoParam {
        public String projectName;
        public String beginUpdateTime;
        public Integer count;
        public String deptId;
    }

    public static class ProjectInfo4BV implements Serializable  {
        public Long ppid;
        public String subType;
        public String projName;
        public Integer projType;
        public Integer projMoldel;
        public String modleFileUUID;
        public String modleLbgFileUUID;
        public String thumbnailImageFileUUID;
        public String updateTime;
        public String deptName;
        public String deptId;
        public Boolean hasConstruct;
        public Integer count;

    }

    /**
     * Kept on the event next to result, separately from SearchProjInfoParam.deptId.
     */
    public String deptId;
    public List<ProjectInfo4BV> result;
}
