/*
 * Describes project nodal points: NodalPointSearchBVMParam searches them by ppid, searchKey and
 * dynamic groups with modifyTime paging, and ProNodeInfoRes returns them as NodalPointBVMInfo
 * items. Each item carries its create and modify fields as strings, a small picture described by
 * ProjectBVMFileInfo, a model described by LibBimCommonEvent.FileInfo, and floor and level
 * strings.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.LibBimCommonEvent;

import java.util.List;

public class GetProjNodeListEvent {
    public static class ProNodeInfoRes extends RestInvoker.RestStatus {
        public List<NodalPointBVMInfo> proNodeInfos;
    }

    public static class NodalPointBVMInfo{
        public String npid;
        public String name;
        public String createuser;
        public String createtime;
        public String modifyuser;
        public String modifytime;
        public String memo;
        public String anpos;
        public ProjectBVMFileInfo smallPicFileInfo;
        public LibBimCommonEvent.FileInfo modelInfo;
        public String floor;
        public String level;
    }



    public static class ProjectBVMFileInfo {
        public String fileUUID;
        public String fileName;
        public Integer filetype;
        public String md5;
        public Long fileSize;
        public String downloadURL;
        public Integer ppid;
    }

    public static class NodalPointSearchBVMParam {
        public Integer ppid;
        public String searchKey;
        public String modifyTime;
        public Integer count;
        public List<Common.DynamicGroupParam> groups;
        /**
         * Defaults to 0, unlike the other boxed fields in this param, which start null.
         */
        public Integer modifyTimeCount = 0;
    }
}
