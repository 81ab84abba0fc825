/*
 * Carries the request and the outcome of building a drawing list. InitArg bundles the update-check
 * arguments with either a space list request or a project list request. The event returns the
 * built rows of type c, together with the request type and the space id.
 */
package com.selroria.drawings.jobparam;

import com.chad.library.a.a.c.c;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;

/**
 * dwg列表初始化完成事件
 */
public class InitDwgListEvent extends RestInvoker.RestStatus {

    public int type; // 标记请求类型，0代表产品dwg相关，1代表项目dwg相关
    public String deptId; // 代表拉取的空间Id
    public List<c> result = new ArrayList<>();

    public static class InitArg {
        public int type; // 0代表产品dwg，1代表项目dwg
        public CheckDwgUpdateEvent.Arg checkUpdateArg; // 比较是否更新
        public GetDwgFileListEvent.DeptArg dwgListArg;
        public GetDwgFileListEvent.Arg projDwgListArg;

        /**
         * Sets only checkUpdateArg and dwgListArg; projDwgListArg stays null and type stays 0
         * until assigned. The other constructor mirrors this with the project request.
         */
        public InitArg(CheckDwgUpdateEvent.Arg checkUpdateArg, GetDwgFileListEvent.DeptArg dwgListArg) {
            this.checkUpdateArg = checkUpdateArg;
            this.dwgListArg = dwgListArg;
        }

        public InitArg(CheckDwgUpdateEvent.Arg checkUpdateArg, GetDwgFileListEvent.Arg projDwgListArg) {
            this.checkUpdateArg = checkUpdateArg;
            this.projDwgListArg = projDwgListArg;
        }
    }
}
