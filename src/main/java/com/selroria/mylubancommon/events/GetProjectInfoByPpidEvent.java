/*
 * Response shape for looking up one project by its ppid. The result extends RestInvoker.RestResult
 * and holds a single ProjectCoInfo, which reuses LibBimCommonEvent.FileInfo for its model.
 */
package com.selroria.mylubancommon.events;

import com.selroria.lubanmobile.job.RestInvoker;

public class GetProjectInfoByPpidEvent {

    public static class GetProjectInfoByPpidResult extends RestInvoker.RestResult{
        public ProjectCoInfo projectCoInfo;
    }


    public static class ProjectCoInfo{
        /**
         * ppid is an Integer here, while LibBimCommonEvent.ProjectBVMInfo declares it as Long.
         */
        public Integer ppid;
        public Integer productId; // 项目产品
        public String projName; // 项目名称
        public Integer projType;
        public LibBimCommonEvent.FileInfo modelInfo; //模型信息 可能为空
        public String updateTime; // 项目近期更新时间
        public Integer projModle; //类型
        public String deptId;    //分公司Id
        public String deptName;    //分公司名称
        public String subType; //项目专业
    }
}
