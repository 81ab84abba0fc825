/*
 * Records save-flow operations. logSaveFlow ignores its JoinPoint and forwards the operation type,
 * source flag, file size and project id to addSaveFlowLog. That builder fills a BVUserOperLog with
 * the SAVE_FLOW operation label as function, the SAVE_FLOW module label as group, and extend
 * beans, then hands it to ProjectLogService. The single instance comes from the static initializer
 * via getInstance.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

import java.util.ArrayList;
import java.util.List;

public class SaveFlowLog {
    public static SaveFlowLog INSTANCE;
    
    private static Throwable initError;
    
    private static void init() {
        INSTANCE = new SaveFlowLog();
    }
    
    public static SaveFlowLog getInstance() {
        // A failure of the static construction is reported here, with initError as the cause.
        if (INSTANCE == null) {
            throw new NoAspectBoundException("com.selroria.bimview4phone.logaspectj.SaveFlowGroup", initError);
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

    public void logSaveFlow(final JoinPoint joinPoint,
                                String operType, boolean fromLocal, long fileSize, int ppid) {
        addSaveFlowLog(operType, fromLocal, fileSize, ppid);
    }
      
   private void addSaveFlowLog(String operType, boolean fromLocal, long fileSize, int ppid) {
       List<Integer> ppids = new ArrayList<Integer>();
       List<SendLogInfoEvent.LogBean> extendinfos = new ArrayList<SendLogInfoEvent.LogBean>();
       // The ppid is recorded without any -1 check, unlike the builders that treat -1 as no
       // project.
       ppids.add(ppid);
       SendLogInfoEvent.BVUserOperLog userOperLog = new SendLogInfoEvent.BVUserOperLog();
       userOperLog.function = ProjectLogService.OperationType.SAVE_FLOW.getLabel();
       userOperLog.ppids = ppids;
       userOperLog.functionGroup = ProjectLogService.FunctionModule.SAVE_FLOW.getLabel();

       SendLogInfoEvent.LogBean logBean1 = new SendLogInfoEvent.LogBean();
       logBean1.key = ProjectLogService.LogParamKey.OPERTYPE.getKey();
       logBean1.value = operType;
       extendinfos.add(logBean1);

       SendLogInfoEvent.LogBean logBean2 = new SendLogInfoEvent.LogBean();
       logBean2.key = ProjectLogService.LogParamKey.SELECTTYPE.getKey();
       // fromLocal false gives SELECTTYPE "1" plus a FILESIZE bean, while true gives "2" and no
       // size. For example, false with fileSize 2048 produces OPERTYPE, FILESIZE "2048" and
       // SELECTTYPE "1", in that order.
       if(!fromLocal) {
           logBean2.value = "1";
           SendLogInfoEvent.LogBean logBean3 = new SendLogInfoEvent.LogBean();
           logBean3.key = ProjectLogService.LogParamKey.FILESIZE.getKey();
           logBean3.value = String.valueOf(fileSize);
           extendinfos.add(logBean3);
       } else {
           logBean2.value = "2";
       }
       // Added after the optional size bean, so SELECTTYPE is last in the list in both branches.
       extendinfos.add(logBean2);
       
       userOperLog.extendInfos = extendinfos;
       ProjectLogService.getInstance().addLog(userOperLog);
   }
}
