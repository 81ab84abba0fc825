/*
 * Request and result types for getting a document preview URL: the file name and uuid form the
 * request body, and the result adds the URL to the REST status.
 */
package com.selroria.lbcommon.business.previewdoc;

import com.selroria.lubanmobile.job.RestInvoker;

public class GetDocPreviewUrlEvent {

	public static class TrendsViewInfo {

		public String fileName;
		public String uuid;
	}

	public static class GetDocPreviewUrlResult extends RestInvoker.RestStatus {

		public String docPreviewUrl;
	}

	public static class GetDocPreviewUrlArg {

		public TrendsViewInfo info;
	}
}
