/*
 * SetSupportChannelResult adds no fields and carries only what RestInvoker.RestStatus holds.
 */
package com.selroria.mylubancommon.events;

import com.selroria.lubanmobile.job.RestInvoker;

public class PushEntity {

    public static class SetSupportChannelResult extends RestInvoker.RestStatus {

    }

}
