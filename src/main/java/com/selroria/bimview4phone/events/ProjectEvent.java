/*
 * Covers project lookups: CheckProjectUpdateArg sends ppids and CheckProjectUpdateRes returns
 * ProjectUpdateInfo items with model, picture, ppStatus and subtype. ProjectSearchBVMParam pages a
 * search by count, beginUpdateTime and modifyTimeCount. RecentlyProjectBVMInfo records a recently
 * opened project with a PROJECT_STATUS, and ProjectInfo wraps a LibBimCommonEvent.ProjectBVMInfo
 * as a list item.
 */
package com.selroria.bimview4phone.events;

import com.chad.library.a.a.c.c;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.LibBimCommonEvent;

import java.util.List;

public class ProjectEvent {

    public enum PROJECT_STATUS {
        // 未知 或 代表该项目正常打开
        UNKNOWN_OR_UPDATE,
        // 已删除
        DELETED,
        // 没有权限
        NO_PERMISSION,
    }

    public static class CheckProjectUpdateArg {
        public List<Integer> ppids;
    }

    public static class CheckProjectUpdateRes extends RestInvoker.RestStatus {
        public List<ProjectUpdateInfo> projectInfos;
    }

    public static class ProjectUpdateInfo {
        public LibBimCommonEvent.FileInfo modelInfo;
        public LibBimCommonEvent.ProjectPicFileInfo picFileInfo;
        public Integer ppStatus;
        public Integer ppid;
        public String subtype;
    }

    public static class ProjectSearchBVMParam {

        public Integer count;
        public String beginUpdateTime;
        /**
         * Unlike the modifyTimeCount fields of the other search params, this one has no default,
         * so it stays null unless set.
         */
        public Integer modifyTimeCount;
        public List<Common.DynamicGroupParam> groups;
        // 查询的关键字
        public String searchKey;
    }

    /**
     * 最近打开的项目
     */
    public static class RecentlyProjectBVMInfo {
        /**
         * ppid is a Long here, while ProjectUpdateInfo and CheckProjectUpdateArg use Integer
         * ppids.
         */
        public Long ppid;
        public Integer projType;
        public Integer projModle;
        public String projName;
        public Common.ProjectBVMFileInfo smallPicFileInfo;
        public Common.ProjectBVMFileInfo bigPicFileInfo;
        public String updateTime;
        public String modelFileUUID;
        public String subType;
        public String lastOpenTime;
        public String deptName;
        public String deptId;
        public Integer productId;
        /**
         * 项目状态
         */
        public PROJECT_STATUS status;
    }

    /**
     * getItemType returns whatever type was given to the constructor, so one list can mix
     * TYPE_PROJECT, TYPE_EMPTY and TYPE_ERROR rows; the value is not checked against these three
     * constants.
     */
    public static class ProjectInfo implements c {

        public static final int TYPE_PROJECT = 1;
        public static final int TYPE_EMPTY = 2;
        public static final int TYPE_ERROR = 3;

        public int type;

        public LibBimCommonEvent.ProjectBVMInfo info;

        public ProjectInfo(int type, LibBimCommonEvent.ProjectBVMInfo info) {
            this.type = type;
            this.info = info;
        }

        @Override
        public int getItemType() {
            return type;
        }

    }
}
