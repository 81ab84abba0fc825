/*
 * REST status that returns a department's project details, such as dates, location, manager and
 * the participating organisations, for the deptId given in Arg. DeptDetails is Serializable so the
 * whole result can travel through Java serialization.
 */
package com.selroria.libmodulebridge.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;

public class GetDeptDetailEvent extends RestInvoker.RestStatus {
    public DeptDetails result;

    public static class DeptDetails implements Serializable{
        public String name;
        public String startDateStr;
        public String endDateStr;
        public String location;
        public String managerName;
        public String area;

        public String buildOrg;  //建设单位
        public String surveyOrg;//勘察机构
        public String designOrg;//设计机构
        public String supervisorOrg;//监理机构
        public String costConsultation;//造价机构
        public String constructionOrg;//施工单位
        public String proxyOrg;//代理机构
        public String bimConsultation;//BIM咨询单位
        public String remarks; //备注

    }

    /**
     * Request argument; deptId selects the department whose details come back in result.
     */
    public static class Arg {
        public String deptId;
    }
}
