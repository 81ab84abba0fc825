/*
 * Re-establishes an expired session by replaying the CAS 302 authentication against a target URL,
 * with at most three attempts. doExecute hands the HandleSessionArg to handleSession, which builds
 * a fresh LbOKClient for each attempt. On failure it asks a BVRestMethod to classify the response,
 * which decides whether to retry. The returned HandleSessionRes carries success, an error message
 * and whether that message should be shown.
 */
package com.selroria.mylubancommon.jobs;

import com.selroria.lbcommon.business.rest.LbOKClient;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.exception.LbExceptionHandler;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;

import okhttp3.Response;

/**
 * 处理认证失效
 * @see com.selroria.mylubancommon.events.Common.HandleSessionArg
 * @see com.selroria.mylubancommon.events.Common.HandleSessionRes
 */

public class HandleSessionJob extends ParamJob {
    public HandleSessionJob(Common.HandleSessionArg param) {
        super(param);
    }

    protected Common.HandleSessionRes handleSession(Object param) throws Throwable {
        Common.HandleSessionArg arg = (Common.HandleSessionArg) param;
        Common.HandleSessionRes result = new Common.HandleSessionRes();


        // The post-increment compares before adding, so the loop runs with 0, 1 and 2: three
        // attempts at most.
        int retryCount = 0;
        while (retryCount++ < 3) {
            LbOKClient httpClient = new LbOKClient();
            Response onlineResponse = httpClient.handle302Auth(arg.targetURL, arg.casAuthURL);

            if (httpClient.isTryRequest()) {
                result.isSucc = true;
                break;
            } else {
                RestInvoker restMethod = new LbRestMethodProxy.BVRestMethod("", new LbExceptionHandler());

                RestInvoker.RestResult calResult = new RestInvoker.RestResult();
                // When handleHttpExceptionImpl returns true the next attempt starts with a new
                // client. Otherwise calResult is inspected and the loop ends.
                if (restMethod.handleHttpExceptionImpl(onlineResponse, onlineResponse.body(), null, calResult)) {
                    continue;
                } else {
                    // Error code 1007 clears showErrMsg so the caller knows not to display the
                    // message. isSucc stays false and errMsg is still set below.
                    if (calResult.errCode == 1007) {
                        result.showErrMsg = false;
                    }
                    break;
                }
            }
        }

        if (!result.isSucc) {
            result.errMsg = "handle session expire faild !";
        }

        return result;
    }

    @Override
    protected Object doExecute(Object eventArg) throws Throwable {
        return handleSession(eventArg);
    }
}
