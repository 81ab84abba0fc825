/*
 * Prepares patrol task data for display, by filtering checked tasks down to one per mark id and by
 * formatting a point's floor text.
 */
package com.selroria.bimview4phone.helper;

import com.selroria.bimview4phone.events.PatrolEntity;

import java.util.ArrayList;
import java.util.List;

public class PatrolTaskUtil {

    /**
     * 筛选rsMarkStatus为1的任务，并按rsMarkId去重
     */
    public static List<PatrolEntity.RsTaskBean> distinctCheckedTasks(List<PatrolEntity.RsTaskBean> rsCheckedTasks){
        List<PatrolEntity.RsTaskBean> result = new ArrayList<>();
        if (rsCheckedTasks == null || rsCheckedTasks.isEmpty())
            return result;

        List<String> rsMarkIds = new ArrayList<>();
        for (int i = 0 ;i< rsCheckedTasks.size();i++){
            PatrolEntity.RsTaskBean rsTaskBean = rsCheckedTasks.get(i);
            // Keeps the first task for each rsMarkId in list order; later duplicates and tasks
            // with any status other than 1 are dropped.
            if (rsTaskBean.rsMarkStatus == 1 && !rsMarkIds.contains(rsTaskBean.rsMarkId)){
                result.add(rsTaskBean);
                rsMarkIds.add(rsTaskBean.rsMarkId);
            }
        }

        return result;
    }

    public static String formatFloor(PatrolEntity.RsPointVO rsPointVO){
        if (rsPointVO == null)
            return "";

        List<Integer> projTypeList = new ArrayList<>();
        projTypeList.add(1);
        projTypeList.add(2);
        projTypeList.add(3);
        projTypeList.add(8);
        projTypeList.add(9);
        // Appends 层 only for productId 12 with projType 1, 2, 3, 8 or 9, so floor "5" becomes
        // "5层"; every other combination returns the floor unchanged.
        return rsPointVO.productId == 12 && (projTypeList.contains(rsPointVO.projType)) ? rsPointVO.floor + "层" : rsPointVO.floor;
    }
}
