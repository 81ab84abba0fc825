/*
 * A REST status result with one extra boolean, isReloadUrl.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

public class CheckInEvent extends RestInvoker.RestStatus {
	public boolean isReloadUrl;
}
