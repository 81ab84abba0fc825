/*
 * Records component searches and QR-code component lookups as user-operation events for
 * ProjectLogService. logSearchComp flattens the dynamic-group conditions into a comma list of
 * types and classifies the search as name-only, condition-only, neither or both. It then attaches
 * the matching SEARCHKEY, SEARCHCOND and SEARCHTYPE beans under the PROJ→COMP group. logQrCodeComp
 * receives its values as strings, parses the project id and project type, and records usage time,
 * success and a type label under the PROJ module group. Both ignore the JoinPoint; the one
 * instance is built at class load and returned by getInstance.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

import java.util.ArrayList;
import java.util.List;

public class SearchCompLog {
    /**
     * Singleton assigned by the static initializer; it stays null if construction threw.
     */
    public static SearchCompLog INSTANCE;
    
    private static Throwable initError;
    
    private static void init() {
        INSTANCE = new SearchCompLog();
    }
    
    /**
     * Throws NoAspectBoundException, with the stored init failure as its cause, when the static
     * construction failed.
     */
    public static SearchCompLog getInstance() {
        if (INSTANCE == null) {
            throw new NoAspectBoundException("com.selroria.bimview4phone.logaspectj.SearchCompGroup", initError);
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
     * 构件查询
     */
    public void logSearchComp(final JoinPoint joinPoint,
                                    List<Common.DynamicGroupParam> cond, String searchName,Integer ppid) {
        addSearchCompLog(cond, searchName, ppid);
    }
    public void logQrCodeComp(final JoinPoint joinPoint,
                              String ppid, String usageTime,String success,String projType) {
        addQrCodeCompLog(ppid, usageTime,success,projType);
    }
    /**
     * 构件查询日志
     */
    private void addSearchCompLog(List<Common.DynamicGroupParam> cond, String searchName,Integer ppid) {
        ArrayList<Integer> ppids = new ArrayList<Integer>();
        List<SendLogInfoEvent.LogBean> extendinfos = new ArrayList<SendLogInfoEvent.LogBean>();
        StringBuilder queryBuilder = new StringBuilder("");
        // 动态分组查询
        if (cond != null) {
            // Only conditions whose value.key is non-null and non-empty count, and each adds its
            // type plus a trailing comma, so types A and B give "A,B,". A null cond list leaves
            // the builder empty, and each param.value must be non-null.
            for (Common.DynamicGroupParam param : cond) {
                if (param.value.key != null && !param.value.key.equals("")) {
                    queryBuilder.append(param.type + ",");
                }
            }
        }
        SendLogInfoEvent.BVUserOperLog sendLogInfoEvent = new SendLogInfoEvent.BVUserOperLog();
        
        // The ppid is added as given, so a null Integer ends up as a null element in the list.
        ppids.add(ppid);
        sendLogInfoEvent.ppids = ppids;
        sendLogInfoEvent.function = ProjectLogService.OperationType.SEARCH_COMP.getLabel();
        
        SendLogInfoEvent.LogBean searchTypeBean = new SendLogInfoEvent.LogBean();
        SendLogInfoEvent.LogBean searchKeyBean = new SendLogInfoEvent.LogBean();
        SendLogInfoEvent.LogBean searchCondBean = new SendLogInfoEvent.LogBean();
        
        searchTypeBean.key = ProjectLogService.LogParamKey.SEARCHTYPE.getKey();
        // searchName must be non-null since equals is called on it. The four branches cover every
        // pairing of empty or non-empty name with empty or non-empty condition list, so SEARCHTYPE
        // always gets a value from 1 to 4.
        if (!searchName.equals("") && queryBuilder.toString().equals("")) {
            searchTypeBean.value = "1";
            searchKeyBean.key = ProjectLogService.LogParamKey.SEARCHKEY.getKey();
            searchKeyBean.value = searchName;
            extendinfos.add(searchKeyBean);
        } else if (searchName.equals("") && !queryBuilder.toString().equals("")) {
            searchTypeBean.value = "2";
            searchKeyBean.key = ProjectLogService.LogParamKey.SEARCHCOND.getKey();
            // Drops the trailing comma, so "A,B," becomes "A,B"; this branch requires a non-empty
            // builder, so the end index is never negative.
            searchKeyBean.value = queryBuilder.toString().substring(0, queryBuilder.length() - 1);
            extendinfos.add(searchKeyBean);
        } else if (searchName.equals("") && queryBuilder.toString().equals("")) {
            // Type 3 adds no key or condition bean, only SEARCHTYPE.
            searchTypeBean.value = "3";
        } else if (!searchName.equals("") && !queryBuilder.toString().equals("")) {
            // When both are present, the name goes under SEARCHKEY and the trimmed condition list
            // under SEARCHCOND, in that order.
            searchTypeBean.value = "4";
            searchKeyBean.key = ProjectLogService.LogParamKey.SEARCHKEY.getKey();
            searchKeyBean.value = searchName;
            searchCondBean.key = ProjectLogService.LogParamKey.SEARCHCOND.getKey();
            searchCondBean.value = queryBuilder.toString().substring(0, queryBuilder.length() - 1);
            extendinfos.add(searchKeyBean);
            extendinfos.add(searchCondBean);
        }
        // SEARCHTYPE is appended last, after whichever key beans the branch added.
        extendinfos.add(searchTypeBean);
        sendLogInfoEvent.extendInfos = extendinfos;
        sendLogInfoEvent.functionGroup = ProjectLogService.joinWithArrow(ProjectLogService.MainTab.PROJ.getLabel(), ProjectLogService.FunctionModule.COMP.getLabel());
        ProjectLogService.getInstance().addLog(sendLogInfoEvent);
    }
    /**
     * 构件扫二维码查询日志
     */
    private void addQrCodeCompLog(String ppid,String usageTime,String success,String projType) {
        ArrayList<Integer> ppids = new ArrayList<Integer>();
        List<SendLogInfoEvent.LogBean> extendinfos = new ArrayList<SendLogInfoEvent.LogBean>();
        
        ppids.clear();
        extendinfos.clear();
       
        SendLogInfoEvent.BVUserOperLog sendLogInfoEvent = new SendLogInfoEvent.BVUserOperLog();
        
        sendLogInfoEvent.function = ProjectLogService.OperationType.QRCODE_COMP.getLabel();
        
        // A null ppid leaves ppids unassigned. A non-numeric string makes Integer.valueOf throw
        // NumberFormatException, so no event is sent.
        if (ppid != null) {
            ppids.add(Integer.valueOf(ppid));
            sendLogInfoEvent.ppids = ppids;
        }
        
        SendLogInfoEvent.LogBean usageTimeBean = new SendLogInfoEvent.LogBean();
        SendLogInfoEvent.LogBean successBean = new SendLogInfoEvent.LogBean();
        SendLogInfoEvent.LogBean projTypeBean = new SendLogInfoEvent.LogBean();
        
        usageTimeBean.key = ProjectLogService.LogParamKey.USAGETIME.getKey();
        // usageTime and success are copied as strings without parsing, so null inputs become null
        // bean values.
        usageTimeBean.value = usageTime;
        extendinfos.add(usageTimeBean);
        successBean.key = ProjectLogService.LogParamKey.SUCCESS.getKey();
        successBean.value = success;
        extendinfos.add(successBean);
        projTypeBean.key = ProjectLogService.LogParamKey.PROJTYPE.getKey();
        // A null projType skips the PROJTYPE bean entirely; a non-numeric one throws from parseInt
        // before the event is sent.
        if (projType != null) {
            // Codes map to category labels: -1, 0–2 and 3–6 each share one label, while 7, 8 and 9
            // each have their own, so "4" and "6" give the same label. A code outside -1..9
            // matches no case, which leaves the value null while the bean is still added.
            switch (Integer.parseInt(projType)) {
                case -1:
                    projTypeBean.value = "其它";
                    break;
                case 0:
                case 1:
                case 2:
                    projTypeBean.value = "土建";
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    projTypeBean.value = "安装";
                    break;
                case 7:
                    projTypeBean.value = "钢筋";
                    break;
                case 8:
                    projTypeBean.value = "Revit";
                    break;
                case 9:
                    projTypeBean.value = "tekla";
                    break;
            }
            extendinfos.add(projTypeBean);
        }
        sendLogInfoEvent.extendInfos = extendinfos;
        // Uses the PROJ module label alone, unlike the PROJ→COMP pair used for component searches.
        sendLogInfoEvent.functionGroup = ProjectLogService.FunctionModule.PROJ.getLabel();
        ProjectLogService.getInstance().addLog(sendLogInfoEvent);
    }
    
}
