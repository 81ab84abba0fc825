/*
 * Records signature operations. logSignature ignores its JoinPoint and passes the model type as
 * the group label, plus the operation name, to addSignatureLog. It always passes -1 as the id, so
 * these events carry no ppids. The one instance is built in the static initializer and returned by
 * getInstance, which throws NoAspectBoundException if that failed.
 */
package com.selroria.bimview4phone.logaspectj;

import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

import java.util.ArrayList;
import java.util.List;

public class SignatureLog {
    public static SignatureLog INSTANCE;
    
    private static Throwable initError;
    
    private static void init() {
        INSTANCE = new SignatureLog();
    }
    
    public static SignatureLog getInstance() {
        if (INSTANCE == null) {
            // The stored init failure becomes the exception's cause.
            throw new NoAspectBoundException("com.selroria.bimview4phone.logaspectj.SignatureGroup", initError);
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

    public void logSignature(final JoinPoint joinPoint,
                                String modelType,String operation) {
        // -1 is the no-project marker that addSignatureLog checks before adding ppids.
        addSignatureLog(-1, modelType, operation);
    }
    
    private void addSignatureLog(int appID, String strSignatureGroup, String operation){
        SendLogInfoEvent.BVUserOperLog sendLogInfoEvent = new SendLogInfoEvent.BVUserOperLog();
        // The group comes straight from the caller's model type, not from ProjectLogService
        // labels.
        sendLogInfoEvent.functionGroup = strSignatureGroup;
        sendLogInfoEvent.function = operation;
        if (appID != -1) {
            List<Integer> ppids = new ArrayList<Integer>();
            ppids.add(appID);
            sendLogInfoEvent.ppids = ppids;
        }
        ProjectLogService.getInstance().addLog(sendLogInfoEvent);
    }
}
