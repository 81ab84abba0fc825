/*
 * Request wrapper and status result for updating a component's details by component name. The
 * parameter adds a subtype, lists of multi-attribute and single-node edits, and a singleCompnent
 * flag to the inherited name parameters.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.ModifyAttrEvent;
import com.selroria.mylubancommon.events.ModifySingleAttrEvent;

import java.util.List;

public class UpdateCompInfoByCompNameEvent {

    public static class Arg {
        public CompDetailUpdateParam param;
    }

    public static class Res extends RestInvoker.RestStatus {
    }

    public static class CompDetailUpdateParam extends Common.CompnameResultParam {
        public String subType;
        public List<ModifyAttrEvent.AttrModify> multiModify;
        public List<ModifySingleAttrEvent.AttrNodeModify> simpleModify;
        public boolean singleCompnent;
    }
}
