/*
 * Payload for applying an operation, given as a type code, to the collaboration named by coid. It
 * lists each affected document by uuid with its modifications, and the result adds nothing to the
 * inherited status.
 */
package com.selroria.bimview4phone.events;

import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

public class CollaborationOperationEvent {

    public static class CoOperationDocInfo implements Serializable {
        public String uuid;
        public List<CreateCollaborationEvent.CoDocModifyInfo> modifys;
    }

    public static class DoCollaborationParam {
        public String coid;
        public List<CoOperationDocInfo> docs;
        public Integer operationType;
    }

    public static class DoCollaborationResult extends RestInvoker.RestStatus {
    }
}
