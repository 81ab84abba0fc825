/*
 * Wraps the result type for a document-analysis call, adding the HTML string to the fields
 * inherited from RestInvoker.RestStatus.
 */
package com.selroria.mylubancommon.events;

import com.selroria.lubanmobile.job.RestInvoker;

public class AnalyzeDocEvent {
    public static class AnalyzeDocResult extends RestInvoker.RestStatus{
        public String htmlStr;
    }
}
