/*
 * RestInvoker.RestStatus subclass whose only added field is the coid string.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

public class DeleteCoEvent extends RestInvoker.RestStatus {
    public String coid;
}
