/*
 * Static entry points that look up the endpoint ServerAddrMgr assigns to a service method and run
 * that method through one of three RestInvoker subclasses. Each doExecute builds a fresh
 * LbOKClient and Retrofit instance, invokes the interface method by reflection, executes the
 * returned Call synchronously and copies the outcome into the RestResult. The subclasses differ in
 * how they read the body: BVRestMethod keeps the converted body as is, while MLCenterRestMethod
 * and MlRestMethod unpack an envelope whose own fields decide success. A false return from
 * doExecute marks a call whose redirect walk set isTryRequest or whose HTTP error the handler took
 * over.
 */
package com.selroria.lbcommon.business.rest;

import com.selroria.lbcommon.exception.LbExceptionHandler;
import com.selroria.lbcommon.network.UnifiedAuth.ServerAddrMgr;
import com.selroria.lubanmobile.handler.DefaultErrorHandler;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.lubanmobile.job.RestInvoker.RestResult;
import com.selroria.lubanmobile.job.StringConverterFactory;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * http API 的调用代理类
 */
public class LbRestMethodProxy {
    public static RestResult callMethod(Class<?> serviceClass, Method method, Object... args) {
        String serverAddress = ServerAddrMgr.Instance().getRestEndpoint(method);
        // Each call gets a new LbExceptionHandler, left at its default settings.
        BVRestMethod rest = new BVRestMethod(serverAddress,new LbExceptionHandler());
        return rest.run(serviceClass, method, args);
    }
    /**
     * The handler is created with setShowErrors(false). When the last exception has infoCode 1000,
     * the result is marked unhandled so the caller deals with it.
     */
    public static RestResult callMethodV2(Class<?> serviceClass, Method method, Object... args) {
        String serverAddress = ServerAddrMgr.Instance().getRestEndpoint(method);
        LbExceptionHandler exceptionHandler = new LbExceptionHandler();
        exceptionHandler.setShowErrors(false);
        BVRestMethod rest = new BVRestMethod(serverAddress,exceptionHandler);
        RestResult result = rest.run(serviceClass, method, args);
        // Other infoCodes, or no recorded exception, leave isExceptionHandled as run set it.
        if (result != null && rest.getLastException() != null) {
            if (rest.getLastException().infoCode == 1000) {
                result.isExceptionHandled = false;
            }
        }
        return result;
    }
    public static RestResult callMethodWithoutHandleException(Class<?> serviceClass, Method method, Object... args) {
        String serverAddress = ServerAddrMgr.Instance().getRestEndpoint(method);
        // No error handler is passed here, unlike the other entry points, which each pass a new
        // LbExceptionHandler.
        return new BVRestMethod(serverAddress,null).run(serviceClass, method, args);
    }


    public static RestResult callMethodForLogin(Class<?> serviceClass, Method method, Object... args) {
        String serverAddress = ServerAddrMgr.Instance().getRestEndpoint(method);
        RestResult result = new BVRestMethod(serverAddress,new LbExceptionHandler()).run(serviceClass, method, args);
        if (result.httpStatusCode == HttpURLConnection.HTTP_NOT_FOUND && serverAddress.contains("/lbbv")) {
            String newAddress = serverAddress.replaceAll("lbbv", "pds");
            result = new BVRestMethod(newAddress,new LbExceptionHandler()).run(serviceClass, method, args);
        }
        return result;
    }

    /**
     * 调用ML的Web方法
     *
     * @param serviceClass 接口方法对应的class
     * @param method       接口方法
     * @param args         接口调用参数
     * @return 接口调用结果解析后的对应对象
     */
    public static RestResult callMLWebMethod(Class<?> serviceClass, Method method, Object... args) {
        // A null token means MlRestMethod sends no token header.
        return callMLWebMethodWithToken(serviceClass, method, null, args);
    }

    /**
     * 调用ML的Web方法,需要传tokenValue
     *
     * @param serviceClass 接口方法对应的class
     * @param method       接口方法
     * @param tokenValue   请求头token的值, 为null时不添加
     * @param args         接口调用参数
     */
    public static RestResult callMLWebMethodWithToken(Class<?> serviceClass, Method method, String tokenValue, Object... args) {
        String serverAddress = ServerAddrMgr.Instance().getRestEndpoint(method);
        return new MlRestMethod(serverAddress,new LbExceptionHandler(), tokenValue).run(serviceClass, method, args);
    }

    /**
     * 调用ML Center的方法
     *
     * @param serviceClass 接口方法对应的class
     * @param method       接口方法
     * @param args         接口调用参数
     * @return 接口调用结果解析后的对应对象
     */
    public static RestResult callMLCenterMethod(Class<?> serviceClass, Method method, Object... args) {
        String serverAddress = ServerAddrMgr.Instance().getRestEndpoint(method);
        return new MLCenterRestMethod(serverAddress,new LbExceptionHandler()).run(serviceClass, method, args);
    }

    /**
     * Keeps the converted body as the result; StringConverterFactory is registered before Gson, so
     * Retrofit asks it first for each return type.
     */
    public static class BVRestMethod extends RestInvoker {

        public BVRestMethod(String endpoint) {
            super(endpoint);
        }

        public BVRestMethod(String endpoint, DefaultErrorHandler errorHandler) {
            super(endpoint,errorHandler);
        }


        @Override
        protected boolean doExecute(RestResult restResult, Class<?> serviceClass, Method method, Object... args) throws Exception {
            // A new client per call keeps isTryRequest scoped to this request alone.
            LbOKClient lbOKClient = new LbOKClient();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(toRelativeURL(endpoint))
                    .client(lbOKClient.getOkHttpClient())
                    .addConverterFactory(StringConverterFactory.getFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            Object obj = retrofit.create(serviceClass);

            // The service method must return a Retrofit Call; execute runs it on the calling
            // thread.
            Response response = method.getParameterTypes().length == 0
                    ? ((Call) method.invoke(obj)).execute()
                    : ((Call) method.invoke(obj, args)).execute();

            restResult.isSucc = response.isSuccessful();
            if (restResult.isSucc) {
                restResult.result = response.body();
            } else {
                // On an HTTP failure, false is returned when the redirect walk ended at the target
                // or session address, or when handleHttpException reports it handled; a successful
                // response returns true even if isTryRequest is set.
                if (lbOKClient.isTryRequest() || handleHttpException(response, method, restResult)) {
                    return false;
                } else {
                    return true;
                }
            }
            return true;
        }
    }

    /**
     * Success, result, code and message come from the MLCenterResponse envelope rather than from
     * the HTTP status.
     */
    public static class MLCenterRestMethod extends RestInvoker {


        public MLCenterRestMethod(String endpoint) {
            super(endpoint);
        }

        public MLCenterRestMethod(String endpoint, DefaultErrorHandler errorHandler) {
            super(endpoint,errorHandler);
        }

        @Override
        protected boolean doExecute(RestResult restResult, Class<?> serviceClass, Method method, Object... args) throws Exception{
            LbOKClient lbOKClient = new LbOKClient();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(toRelativeURL(endpoint))
                    .client(lbOKClient.getOkHttpClient())
                    .addConverterFactory(MLCenterGsonConverterFactory.create())
                    .build();
            Object obj = retrofit.create(serviceClass);

            Response response = method.getParameterTypes().length == 0
                    ? (((Call) method.invoke(obj)).execute())
                    : (((Call) method.invoke(obj, args)).execute());
            // Retrofit gives no body for a non-2xx status, so in that case the RestResult fields
            // keep the values they had on entry.
            if (response != null && response.body() != null) {
                MLCenterResponse centerResponse = (MLCenterResponse) response.body();
                restResult.isSucc = centerResponse.success;
                restResult.result = centerResponse.result;
                restResult.errCode = centerResponse.code;
                restResult.errMsg = centerResponse.msg;
            }
            // Returns false if the redirect walk set isTryRequest or the overridden
            // handleHttpException handled a 500; true otherwise, including for envelope-level
            // failures.
            return !lbOKClient.isTryRequest() && !handleHttpException(response, method, restResult);
        }


        @Override
        public boolean handleHttpException(Response response, Method method, RestResult restResult) throws Exception{
            // Only a failed call with status 500 goes to the base handler; any other failure is
            // left in the RestResult and reported as not handled.
            if (!restResult.isSucc && response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                return super.handleHttpException(response, method, restResult);
            }
            return false;
        }

    }

    /**
     * Reads the MlCommonRes envelope and sends extra headers built from tokenValue.
     */
    public static class MlRestMethod extends RestInvoker {

        private String tokenValue;

        public MlRestMethod(String endpoint, DefaultErrorHandler errorHandler, String tokenValue) {
            super(endpoint,errorHandler);
            this.tokenValue = tokenValue;
        }


        @Override
        protected boolean doExecute(RestResult restResult, Class<?> serviceClass, final Method method, Object... args) throws Exception {
            // Locking on the class makes all MlRestMethod calls in the process run one at a time,
            // network round trip included.
            synchronized (MlRestMethod.class) {
                List<LbOKClient.LbHeader> lbHeaders = new ArrayList<>();
                // Every request carries LBClient: mobile; the token header is added only for a
                // non-null tokenValue.
                LbOKClient.LbHeader clientHeader = new LbOKClient.LbHeader("LBClient", "mobile");
                lbHeaders.add(clientHeader);
                if (tokenValue != null) {
                    LbOKClient.LbHeader tokenHeader = new LbOKClient.LbHeader("token", tokenValue);
                    lbHeaders.add(tokenHeader);
                }
                LbOKClient lbOKClient = new LbOKClient(lbHeaders);

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(toRelativeURL(endpoint))
                        .client(lbOKClient.getOkHttpClient())
                        .addConverterFactory(MylubanGsonConverterFactory.create())
                        .build();
                Object obj = retrofit.create(serviceClass);

                Response response = method.getParameterTypes().length == 0
                        ? ((Call) method.invoke(obj)).execute()
                        : ((Call) method.invoke(obj, args)).execute();
                if (response != null && response.body() != null) {
                    MlCommonRes commonRes = (MlCommonRes) response.body();
                    // Envelope code 1 means success; errCode is copied in either case, so a
                    // success also has errCode 1.
                    restResult.isSucc = commonRes.code == 1;
                    restResult.result = commonRes.data;
                    restResult.errCode = commonRes.code;
                    restResult.errMsg = commonRes.msg;
                }

                // Same outcome rule as MLCenterRestMethod: false for a redirect-walk stop or a
                // handled 500.
                return !lbOKClient.isTryRequest() && !(handleHttpException(response, method, restResult));
            }

        }
        @Override
        public boolean handleHttpException(Response response, Method method, RestResult restResult) throws Exception{
            // Only a failed 500 reaches the base handler; other failures return false and keep the
            // envelope's code and message.
            if (!restResult.isSucc && response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                return super.handleHttpException(response, method, restResult);
            }
            return false;
        }
    }
}
