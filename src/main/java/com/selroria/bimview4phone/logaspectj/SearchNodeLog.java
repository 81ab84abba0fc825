/*
 * Records searches in the PROJ tree. logSearchNode ignores its JoinPoint and passes the long
 * configId, the dynamic-group conditions and the search text to addSearchNodeLog. That builder
 * joins the types of conditions that have a non-empty value key into a comma list. It classifies
 * the search into SEARCHTYPE 1–4 by whether the name and the list are empty, attaches the matching
 * SEARCHKEY and SEARCHCOND beans, and sends the event under the PROJ module group. The single
 * instance is made at class load and returned by getInstance.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

import java.util.ArrayList;
import java.util.List;

public class SearchNodeLog {
    public static SearchNodeLog INSTANCE;
    
    private static Throwable initError;
    
    private static void init() {
        INSTANCE = new SearchNodeLog();
    }
    
    /**
     * Throws NoAspectBoundException, with initError as its cause, if the static construction
     * failed.
     */
    public static SearchNodeLog getInstance() {
        if (INSTANCE == null) {
            throw new NoAspectBoundException("com.selroria.bimview4phone.logaspectj.NodeGroup", initError);
        }
        return INSTANCE;
    }
    
    static {
        try {
            init();
        } catch (Throwable t) {
            initError = t;
        }
    }
    
    /**
     * PROJ树查询
     */
    public void logSearchNode(final JoinPoint joinPoint,
                                    long configId, List<Common.DynamicGroupParam> params, String searchName) {
        addSearchNodeLog(configId, params, searchName);
    }
    
    /**
     * PROJ树查询日志
     */
    private void addSearchNodeLog(long appID, List<Common.DynamicGroupParam> params, String searchName) {
        ArrayList<Integer> ppids = new ArrayList<Integer>();
        List<SendLogInfoEvent.LogBean> extendinfos = new ArrayList<SendLogInfoEvent.LogBean>();
        StringBuilder queryBuilder = new StringBuilder("");
        // 动态分组查询
        if (params != null) {
            // Each qualifying condition adds its type and a comma, so two give "A,B,". Entries
            // with a null or empty key add nothing, and each param.value must itself be non-null.
            for (Common.DynamicGroupParam param : params) {
                if (param.value.key != null && !param.value.key.equals("")) {
                    queryBuilder.append(param.type + ",");
                }
            }
        }
        SendLogInfoEvent.BVUserOperLog sendLogInfoEvent = new SendLogInfoEvent.BVUserOperLog();
        
        // Narrowing keeps the low 32 bits, and there is no -1 check, so the id is always recorded.
        ppids.add((int)appID);
        sendLogInfoEvent.ppids = ppids;
        sendLogInfoEvent.function = ProjectLogService.OperationType.SEARCH_NODE.getLabel();
        
        SendLogInfoEvent.LogBean searchTypeBean = new SendLogInfoEvent.LogBean();
        SendLogInfoEvent.LogBean searchKeyBean = new SendLogInfoEvent.LogBean();
        SendLogInfoEvent.LogBean searchCondBean = new SendLogInfoEvent.LogBean();
        
        searchTypeBean.key = ProjectLogService.LogParamKey.SEARCHTYPE.getKey();
        // searchName must be non-null. The name "wall" with no qualifying conditions gives type 1
        // and SEARCHKEY "wall", while an empty name with no conditions gives type 3 and no key
        // bean.
        if (!searchName.equals("") && queryBuilder.toString().equals("")) {
            searchTypeBean.value = "1";
            searchKeyBean.key = ProjectLogService.LogParamKey.SEARCHKEY.getKey();
            searchKeyBean.value = searchName;
            extendinfos.add(searchKeyBean);
        } else if (searchName.equals("") && !queryBuilder.toString().equals("")) {
            searchTypeBean.value = "2";
            searchKeyBean.key = ProjectLogService.LogParamKey.SEARCHCOND.getKey();
            // Cuts the trailing comma; this branch runs only with a non-empty builder, so the end
            // index is never negative.
            searchKeyBean.value = queryBuilder.toString().substring(0, queryBuilder.length() - 1);
            extendinfos.add(searchKeyBean);
        } else if (searchName.equals("") && queryBuilder.toString().equals("")) {
            searchTypeBean.value = "3";
        } else if (!searchName.equals("") && !queryBuilder.toString().equals("")) {
            searchTypeBean.value = "4";
            searchKeyBean.key = ProjectLogService.LogParamKey.SEARCHKEY.getKey();
            searchKeyBean.value = searchName;
            searchCondBean.key = ProjectLogService.LogParamKey.SEARCHCOND.getKey();
            searchCondBean.value = queryBuilder.toString().substring(0, queryBuilder.length() - 1);
            extendinfos.add(searchKeyBean);
            extendinfos.add(searchCondBean);
        }
        // SEARCHTYPE goes last, and because the four branches cover every case it always has a
        // value.
        extendinfos.add(searchTypeBean);
        sendLogInfoEvent.extendInfos = extendinfos;
        // The group is the PROJ module label alone.
        sendLogInfoEvent.functionGroup = ProjectLogService.FunctionModule.PROJ.getLabel();
        ProjectLogService.getInstance().addLog(sendLogInfoEvent);
    }
}
