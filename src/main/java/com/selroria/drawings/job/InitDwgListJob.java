/*
 * Builds the flat row list for the drawing list screen in two steps: DwgSyncJob.checkDwgUpdate
 * reconciles local downloads, then the server list is fetched by type. Each step's outcome is
 * copied in with result.fill and checked through result.isSucc before going on. Rows are a title
 * followed by its items: first a recent group built from the local check, then an all-drawings
 * group built from the server list.
 */
package com.selroria.drawings.job;

import com.selroria.drawings.jobparam.CheckDwgUpdateEvent;
import com.selroria.drawings.jobparam.GetDwgFileListEvent;
import com.selroria.drawings.jobparam.InitDwgListEvent;
import com.selroria.drawings.storage.DrawingUtils;
import com.selroria.drawings.ui.adapter.DwgListAdapter2;
import com.selroria.lubanmobile.job.ParamJob;

import java.util.ArrayList;
import java.util.List;

/**
 * 初始化dwg图纸列表
 */
public class InitDwgListJob extends ParamJob<Object> {

    /**
     * MUST
     */
    public InitDwgListJob(Object o) {
        super(o);
    }

    @Override
    protected Object doExecute(Object o) throws Throwable {
        return initDwgList(o);
    }

    protected InitDwgListEvent initDwgList(Object o) throws Throwable {

        InitDwgListEvent result = new InitDwgListEvent();
        InitDwgListEvent.InitArg arg = (InitDwgListEvent.InitArg) o;

        result.deptId = arg.checkUpdateArg.deptId;
        result.type = arg.type;

        // 检测服务端的图纸状态
        CheckDwgUpdateEvent checkUpdateEvent = DwgSyncJob.checkDwgUpdate(arg.checkUpdateArg);
        // Only this first failure sets an error message; a failed server list fetch returns with
        // isSucc false and no errMsg from this method.
        result.fill(checkUpdateEvent);
        if (!result.isSucc) {
            //检查图纸更新状态失败
            result.errMsg = "检查图纸更新状态失败！";
            return result;
        } else {
            // 获取服务端dwg图纸列表
            GetDwgFileListEvent dwgListEvent = null;
            // Type 1 fetches by project and type 2 by department; any other value leaves
            // dwgListEvent null when it reaches fill.
            if (arg.type == 1) {
                //根据项目获取dwg列表
                dwgListEvent = GetDwgFileListJob.queryFileListByArg(arg.projDwgListArg);
            } else if (arg.type == 2) {
                //定制的获取dwg列表
                dwgListEvent = GetDwgFileListJob.queryFileListByDept(arg.dwgListArg);
            }
            result.fill(dwgListEvent);
            if (result.isSucc) {
                //组装图纸列表
                List menuList = new ArrayList();
                // Holds one entry for every locally downloaded drawing, whatever its NORMAL,
                // UPDATE or DELETE status.
                List<GetDwgFileListEvent.DwgInfo> updateOrNewList = checkUpdateEvent.result;
                if (!updateOrNewList.isEmpty()) { //最近打开
                    DwgListAdapter2.MenuTitleItem title = new DwgListAdapter2.MenuTitleItem();
                    title.groupId = DwgListAdapter2.RECENT_GROUP;
                    title.title = "最近打开";
                    menuList.add(title);
                    for (GetDwgFileListEvent.DwgInfo dwgInfo : updateOrNewList) {
                        DwgListAdapter2.DwgItem dwgItem = new DwgListAdapter2.DwgItem(dwgInfo);
                        dwgItem.groupId = DwgListAdapter2.RECENT_GROUP;
                        menuList.add(dwgItem);
                    }
                }

                //更新图纸UI状态
                List<GetDwgFileListEvent.DwgInfo> dwgInfoList = dwgListEvent.dwgInfos;
                if (!dwgInfoList.isEmpty()) {
                    //加入全部图纸
                    DwgListAdapter2.MenuTitleItem title = new DwgListAdapter2.MenuTitleItem();
                    title.groupId = DwgListAdapter2.LOCAL_GROUP;
                    title.title = "全部图纸";
                    menuList.add(title);

                    // Server items are wrapped by DrawingUtils.wrapDwgItems while recent items are
                    // wrapped one by one above; both are tagged with their group id.
                    List normalList = DrawingUtils.wrapDwgItems(dwgInfoList, DwgListAdapter2.LOCAL_GROUP);
                    menuList.addAll(normalList);
                }

                // Appends to whatever result.result already holds.
                result.result.addAll(menuList);
            }
        }

        return result;
    }

}
