/*
 * A REST status result with no fields beyond the inherited status.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

public class CheckOutEvent extends RestInvoker.RestStatus {

	public CheckOutEvent() {
	}
}
