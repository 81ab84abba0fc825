/*
 * Event and parameter shapes for editing component states. typeEvent starts at -1, which matches
 * neither DELETE_EVENT (1) nor ADDOREDIT_EVENT (2). Updates reach components either through a
 * compname-based parameter or through explicit floor handles and a ppid, and each lists state keys
 * to delete and CompStateParam entries to write.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;

import java.io.Serializable;
import java.util.List;

public class EditCompStateEvent extends RestInvoker.RestStatus {
    public static final int ADDOREDIT_EVENT = 2;
    public static final int DELETE_EVENT = 1;
    public int typeEvent = -1;

    public static class CompStateParam implements Serializable {
        public String stateKey;
        public int type;
        public GetCompStateEvent.CompStateLife stateDate;
    }
    
    public static class CompStateByCompnameUpdateParam extends Common.CompnameResultParam {
        public /*Nullable*/List<String> delStateKeys;
        public /*Nullable*/List<CompStateParam> stateUpdate;
    }
    
    public static class CompStateByHandleUpdateParam {
        public List<Common.FloorHandle> handles;
        public List<String> delStateKeys;
        public /*Nullable*/List<CompStateParam> stateUpdate;
        public Integer ppid;
    }
}
