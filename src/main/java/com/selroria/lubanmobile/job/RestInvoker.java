/*
 * Calls a Retrofit service interface method by reflection and packs the outcome in a RestResult.
 * run builds a fresh Retrofit client for the endpoint on each attempt, invokes the given Method on
 * its proxy, executes the call synchronously and fills the result, for up to maxTryCount attempts.
 * A connect failure, or an error the exception handler accepts, leads to another attempt; other
 * exceptions and unhandled HTTP errors end the loop. A failure is also recorded in lastException,
 * either as the server's parsed error for status 500 or as one built from the final message.
 */
package com.selroria.lubanmobile.job;

import android.util.Log;

import com.google.gson.Gson;
import com.selroria.lubanmobile.common.AppStrings;
import com.selroria.lubanmobile.entity.LbExceptionInfo;
import com.selroria.lubanmobile.handler.DefaultErrorHandler;
import com.selroria.lubanmobile.network.OkHttpClientMgr;
import com.selroria.lubanmobile.util.Logger;

import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestInvoker {
    protected static final String TAG = "RestMethod";

    /**
     * Holds the outcome of a call. httpStatusCode starts at 200 and changes only when an HTTP
     * error response is parsed.
     */
    public static class RestStatus {
        public boolean isExceptionHandled = false;
        public boolean isSucc = false;
        public String errMsg = "";
        public int errCode = 0;
        public int httpStatusCode = HttpURLConnection.HTTP_OK;

        public void MethodStatus() {
            reset();
        }

        public void reset() {
            isExceptionHandled = false;

            isSucc = false;
            errMsg = "";
            errCode = 0;
            httpStatusCode = HttpURLConnection.HTTP_OK;
        }

        /**
         * Copies every status field from another instance; a RestResult's result field is not
         * copied.
         */
        public void fill(RestStatus status) {
            isExceptionHandled = status.isExceptionHandled;

            isSucc = status.isSucc;
            errMsg = status.errMsg;
            errCode = status.errCode;
            httpStatusCode = status.httpStatusCode;
        }

        /**
         * 获取错误信息
         */
        public String getErrMsg() {
            // Falls back to the app's default message when errMsg is null or empty.
            return (null == errMsg || errMsg.isEmpty()) ? AppStrings.defaultErrorMsg : errMsg;
        }
    }

    public static class RestResult extends RestStatus {
        public Object result;

        @Override
        public void reset() {
            super.reset();

            this.result = null;
        }
    }

    protected String endpoint;
    protected boolean enableHandleLbException;
    protected DefaultErrorHandler exceptionHandler;
    protected int maxTryCount;
    /**
     * Set from a parsed status-500 reply or, after a failed run, built from the final error
     * message; read it with getLastException.
     */
    protected LbExceptionInfo lastException;

    public RestInvoker(final String endpoint) {
        // With no handler, status-500 errors are still parsed but never passed to a handler.
        init(endpoint, null);
    }

    public RestInvoker(final String endpoint, final DefaultErrorHandler errorHandler) {
        init(endpoint, errorHandler);
    }

    public void enableHandleException(final Boolean enable) {
        this.enableHandleLbException = enable;
    }

    public void init(final String endpoint, final DefaultErrorHandler errorHandler) {
        this.enableHandleLbException = true;
        // Each run makes up to three attempts by default.
        this.maxTryCount = 3;

        setExceptionHandler(errorHandler);
        setEndpoint(endpoint);
    }

    public boolean setExceptionHandler(final DefaultErrorHandler exceptionHandler) {
        // A null handler is ignored, and any earlier handler stays in place.
        if (exceptionHandler == null)
            return false;

        this.exceptionHandler = exceptionHandler;
        return true;
    }

    public boolean setEndpoint(final String endpoint) {
        // An empty endpoint is rejected, and the previous one, if any, is kept.
        if (endpoint.isEmpty()) {
            Logger.error(TAG, "设置的rest接口地址为空！" + getClass().getSimpleName());
            return false;
        }

        this.endpoint = endpoint;
        return true;
    }

    public LbExceptionInfo getLastException() {
        return lastException;
    }

    public RestResult run(final Class<?> serviceClazz, final Object param, final Method method) {
        // Passes the single param as the only vararg element.
        return run(serviceClazz, method, param);
    }

    //region static helper method
    public static RestInvoker.RestResult callMethod(final String endpoint, final Class<?> service, final Object param, final Method method) {
        // Each call builds a new invoker with a DefaultErrorHandler, so that invoker's
        // lastException can't be read afterwards.
        return new RestInvoker(endpoint, new DefaultErrorHandler()).run(service, param, method);
    }

    public static Method getMethod(final Class<?> clazz, final String methodName, final Object param) {
        Method method = null;
        try {
            // The lookup uses the parameter's exact runtime class, so a method declared with a
            // supertype parameter is not found. Any lookup failure returns null.
            method = null != param
                    ? clazz.getMethod(methodName, param.getClass())
                    : clazz.getMethod(methodName);
        }
        catch (Exception e) {
            e.toString();
        }
        return method;
    }

    public static Method getMethod(final Class<?> clazz, final String methodName, final Class<?> paramClazz) {
        Method method = null;
        try {
            method = null != paramClazz
                    ? clazz.getMethod(methodName, paramClazz)
                    : clazz.getMethod(methodName);
        }
        catch (Exception e) {
            e.toString();
        }
        return method;
    }

    public static Method getMethodEx(final Class<?> clazz, final String methodName, final Class<?>... paramClazzs) {
        Method method = null;
        try {
            // A null array selects the no-argument method.
            method = null != paramClazzs
                    ? clazz.getMethod(methodName, paramClazzs)
                    : clazz.getMethod(methodName);
        }
        catch (Exception e) {
            e.toString();
        }
        return method;
    }
    //endregion
    public RestResult run(final Class<?> service, final Method method, Object... params) {
        RestResult result = new RestResult();
        result.isSucc = false;
        result.errMsg = "";
        result.result = null;

        if (null == service || null == method) {
            Logger.error(TAG, "the input param of 'service' or 'method' is null！\n" + Log.getStackTraceString(new Throwable()));
            result.errMsg = "传入的service或method对象为空！";
            return result;
        }

        // With maxTryCount 3, tryCount takes the values 1, 2 and 3 inside the loop and reaches 4
        // only if no attempt breaks out.
        int tryCount = 0;
        while (++tryCount <= maxTryCount) {
            try {
                // Each attempt starts from a clean result and no recorded exception, so only the
                // last attempt's state survives.
                result.reset();
                lastException = null;
                // doExecute returns true when the call finished, whether it succeeded or failed
                // with an unhandled HTTP error. It returns false when the error handler accepted a
                // server exception, and that causes another attempt.
                if (doExecute(result, service, method, params)) {
                    break;
                }
            } catch (ConnectException e) {
                Logger.error(TAG, method.getName() + " executed exception , reason:" + e.toString());
                // There is no break here: a connect failure leads to another attempt, and if the
                // last attempt also fails this message remains.
                result.errMsg = AppStrings.NET_ERROR_HINT;
            } catch (Exception e) {
                Logger.error(TAG, method.getName() + " executed exception , reason:" + e.toString());
                result.errMsg = AppStrings.defaultErrorMsg;
                // Any other exception, including reflection and response-reading errors, ends the
                // attempts at once.
                break;
            }
        }

        if (tryCount > maxTryCount)
            Logger.error(TAG, "reach max retry count: " + maxTryCount);

        if (!result.isSucc) {
            // lastException is cleared at the start of each attempt. It is only filled here when no
            // parsed server exception exists.
            if (null == lastException) {
                // A status-500 exception parsed during the last attempt is kept; otherwise one is
                // built from the final error message.
                lastException = new LbExceptionInfo();
                lastException.message = result.errMsg;
            }
        } else {
            Logger.info(TAG, method.getName() + " executed ok.");
        }

        return result;
    }

    /**
     * Makes one attempt, building a new Retrofit client with the shared OkHttp client.
     * StringConverterFactory is added before Gson because Retrofit tries converters in order, so
     * methods returning String get the raw body instead of having Gson parse it.
     */
    protected boolean doExecute(RestResult result, Class<?> service, Method method, Object... params) throws Exception {
        //region 创建动态代理
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(toRelativeURL(this.endpoint))
                .client(OkHttpClientMgr.Instance().getOkHttpClient())
                .addConverterFactory(StringConverterFactory.getFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        Object proxyService = retrofit.create(service);
        //endregion

        //region 执行目标方法的调用
        Call<?> call = null;
        // A method without parameters is invoked without the params array, so any params passed
        // are ignored.
        if (method.getParameterTypes().length == 0) {
            call = (Call) method.invoke(proxyService);
        } else {
            call = (Call) method.invoke(proxyService, params);
        }
        // Runs the request synchronously on the calling thread.
        Response<?> response = call.execute();
        //endregion

        //region 解析调用结果
        result.isSucc = response.isSuccessful();
        if (result.isSucc) {
            result.result = response.body();
        } else {
            // A handled server exception makes this attempt return false, so run tries again. An
            // unhandled error returns true and ends the loop with isSucc false.
            if (handleHttpException(response, method, result))
                return false;
        }
        //endregion

        return true;
    }

    //region 处理 retrofit2 调用异常
    public boolean handleHttpException(final Response response, final Method method, final RestResult restResult) throws Exception {
        // A null response or result counts as not handled.
        if (response == null || restResult == null) return false;
        return handleHttpExceptionImpl(response.raw(), response.errorBody(), method, restResult);
    }

    public boolean handleHttpExceptionImpl(okhttp3.Response response, ResponseBody errorBody, final Method method, final RestResult restResult) throws Exception {
        if (response == null) return false;

        int httpStatusCode = response.code();
        // The HTTP reason phrase serves as the message until a case below replaces it.
        restResult.errMsg = response.message();
        restResult.httpStatusCode = response.code();
        String responseContent = "";

        // Reads the whole error body as text; an OkHttp response body can be read only once.
        if ( errorBody != null)
            responseContent = errorBody.string();
        Logger.error("RestMethod", "response of server:\n" + responseContent);

        switch (httpStatusCode) {
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                try {
                    // A status-500 body is parsed as JSON into a server exception. If parsing
                    // throws or yields null, the field access below throws, the catch logs it, and
                    // the reason phrase stays as the message.
                    this.lastException = new Gson().fromJson(responseContent, LbExceptionInfo.class);
                    // When infoCode is -1, the default message replaces the server's message.
                    restResult.errMsg = (lastException.infoCode != -1) ? lastException.message : AppStrings.defaultErrorMsg;
                    restResult.errCode = this.lastException.infoCode;

                    if (this.enableHandleLbException && this.exceptionHandler != null) {
                        // The handler receives the parsed exception and the result; returning true
                        // marks this attempt as handled.
                        boolean isHandled = this.exceptionHandler.handle(this.lastException, restResult);
                        if (isHandled) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "deserialize response of server to LbException object failed!\n" + e.getMessage());
                }
                break;
            default:
                Logger.error(TAG, "unable to handle http status code: " + httpStatusCode);
                // Any other status gets the default message and is not retried.
                restResult.errMsg = AppStrings.defaultErrorMsg;
        }

        return false;
    }
    //endregion

    protected String toRelativeURL(final String url) {
        // Retrofit requires a base URL ending in a slash; for example, "api/v1" becomes "api/v1/".
        return url.endsWith("/") ? url : (url + "/");
    }
}
