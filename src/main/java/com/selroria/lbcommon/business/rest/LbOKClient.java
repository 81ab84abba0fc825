/*
 * Builds OkHttp clients that never follow redirects on their own: LbRestInterceptor catches each
 * redirect response and handle302Auth walks the Location chain by hand, re-requesting a CAS login
 * address while its body asks for a relogin. When the walk lands on the originally requested URL,
 * or on an address with jsessionid but no ticket, the client sets isTryRequest, which callers read
 * after the call completes. The list-taking constructor adds a second interceptor that puts the
 * given headers on every request.
 */
package com.selroria.lbcommon.business.rest;

import com.selroria.lbcommon.network.UnifiedAuth.CasAuthMgr;
import com.selroria.lubanmobile.network.OkHttpClientMgr;
import com.selroria.lubanmobile.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 自定义拦截器 处理302重定向鉴权
 */
public class LbOKClient {

    /**
     * Name/value pair for the header interceptor; addHeader appends, so a name listed twice is
     * sent twice.
     */
    public static class LbHeader {

        public String key;
        public String value;

        public LbHeader(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    private OkHttpClient client;

    public LbOKClient() {
        OkHttpClient.Builder builder = OkHttpClientMgr.DefaultBuilder();
        // Automatic redirects are off so every 3xx response reaches LbRestInterceptor, which
        // resolves the chain itself.
        builder.followRedirects(false).followSslRedirects(false)
                .addInterceptor(new LbRestInterceptor());
        client = builder.build();
    }

    public LbOKClient(final List<LbHeader> lbHeaders) {
        OkHttpClient.Builder builder = OkHttpClientMgr.DefaultBuilder();
        builder.followRedirects(false).followSslRedirects(false)
                .addInterceptor(new LbRestInterceptor()).addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder();

                // A null or empty list leaves the request unchanged.
                if (lbHeaders != null && !lbHeaders.isEmpty()) {
                    for (LbHeader lbHeader : lbHeaders) {
                        requestBuilder.addHeader(lbHeader.key, lbHeader.value);
                    }
                }
                Request newRequest = requestBuilder.build();
                return chain.proceed(newRequest);
            }
        }).build();
        client = builder.build();
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    /**
     * Only ever set to true, so once a walk ends on the target or a session address, every later
     * call on this instance reports it too.
     */
    private boolean isTryRequest = false;

    public boolean isTryRequest() {
        return isTryRequest;
    }

    /**
     * 处理302请求
     *
     * @param url get请求目标的路径
     * @param ssotoken 重定向的Location地址
     */
    public Response handle302Auth(String url, String ssotoken) throws IOException {
        if (url == null || ssotoken == null) {
            return null;
        }
        Response resultResponse = null;
        // Lowercased so that the containment check below, which also lowercases the address,
        // ignores case.
        String casBaseLoginUrl = CasAuthMgr.Instance().getCasLoginURL().toLowerCase();
        url.toLowerCase();

        int nTryCount = 0;
        // This client is built without LbRestInterceptor, so responses fetched during the walk are
        // not walked a second time.
        OkHttpClient.Builder builder = OkHttpClientMgr.DefaultBuilder();
        builder.followRedirects(false).followSslRedirects(false);
        OkHttpClient client = builder.build();

        boolean canContinue = true;
        while (canContinue && nTryCount < 20) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(new URL(ssotoken));

            Request request = requestBuilder.build();

            if (resultResponse != null) {
                // The previous hop is closed before it is replaced, so only the last response
                // stays open for the caller.
                resultResponse.close();
            }
            resultResponse = client.newCall(request).execute();
            nTryCount++;
            // While the address still contains the CAS login URL and the body asks for a relogin,
            // the same address is requested again; each pass counts toward the 20.
            // isCasNeedRelogin peeks at the body without consuming it.
            if (ssotoken.toLowerCase().indexOf(casBaseLoginUrl) != -1 && isCasNeedRelogin(resultResponse)) {
                continue;
            }
            canContinue = resultResponse.isRedirect();
            if (canContinue) {
                ssotoken = new URL(new URL(ssotoken), resultResponse.header("Location")).toString();
            }

            if (ssotoken.equals(url) || (ssotoken.toLowerCase().contains("jsessionid") && !ssotoken.toLowerCase().contains("ticket"))) {
                isTryRequest = true;
                break;
            }
        }

        return resultResponse;
    }

    protected boolean isCasNeedRelogin(Response response) {
        boolean isLogin = false;
        try {
            // peekBody buffers a copy, so the body stays readable for the caller; any failure is
            // logged and counts as no relogin.
            InputStream inputStream = response.peekBody(Long.MAX_VALUE).byteStream();
            isLogin = CasAuthMgr.Instance().checkCasSession(inputStream);
        } catch (Exception e) {
            Logger.error("network", e);
        }
        return isLogin;
    }

    protected class LbRestInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String url = request.url().toString();
            Response response = chain.proceed(request);// response为请求后服务器返回的响应结果

            if (response.isRedirect()) {
                String ssotoken = response.header("Location");
                // A relative Location is made absolute against the request URL; with no Location
                // header, handle302Auth returns null and the redirect response itself is passed
                // on.
                Response ssoTokenResponse = handle302Auth(url, ssotoken == null ? null : new URL(new URL(url), ssotoken).toString());
                if (ssoTokenResponse != null) {
                    response.close();
                    response = ssoTokenResponse;
                }
            }
            return response;
        }
    }
}
