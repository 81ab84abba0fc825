package com.selroria.lubanmobile.network;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The shared OkHttp client. Every client built from DefaultBuilder keeps its cookies in the one
 * java.net.CookieManager, so a session opened by one request is sent by all the others.
 */
public class OkHttpClientMgr {
    private static final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    private static final CookieJar cookieJar = new CookieJar() {
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            List<String> values = new ArrayList<>();
            for (Cookie cookie : cookies) {
                values.add(cookie.toString());
            }
            try {
                cookieManager.put(url.uri(), Collections.singletonMap("Set-Cookie", values));
            } catch (IOException e) {
                // CookieManager.put only throws for a null argument
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = new ArrayList<>();
            try {
                Map<String, List<String>> headers = cookieManager.get(url.uri(), Collections.<String, List<String>>emptyMap());
                List<String> values = headers.get("Cookie");
                if (values != null) {
                    for (String value : values) {
                        for (String pair : value.split(";")) {
                            int eq = pair.indexOf('=');
                            if (eq <= 0) {
                                continue;
                            }
                            String val = pair.substring(eq + 1).trim();
                            if (val.length() > 1 && val.startsWith("\"") && val.endsWith("\"")) {
                                val = val.substring(1, val.length() - 1);
                            }
                            cookies.add(new Cookie.Builder().name(pair.substring(0, eq).trim())
                                    .value(val).domain(url.host()).build());
                        }
                    }
                }
            } catch (IOException e) {
                // CookieManager.get only throws for a null argument
            }
            return cookies;
        }
    };
    private static final OkHttpClientMgr instance = new OkHttpClientMgr();

    private final OkHttpClient okHttpClient;

    private OkHttpClientMgr() {
        okHttpClient = DefaultBuilder().build();
    }

    public static OkHttpClientMgr Instance() {
        return instance;
    }

    /**
     * A builder with the app's timeouts and the shared cookie jar, for clients that need more
     * settings of their own.
     */
    public static OkHttpClient.Builder DefaultBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .cookieJar(cookieJar);
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    /**
     * The first cookie that a request to url would carry, or null if there is none.
     */
    public Cookie getHttpCookieByUrl(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }
        List<Cookie> cookies = cookieJar.loadForRequest(httpUrl);
        return cookies.isEmpty() ? null : cookies.get(0);
    }

    public void resetAllCookies() {
        cookieManager.getCookieStore().removeAll();
    }

    /**
     * Drops the cookies stored for host and those whose domain covers it.
     */
    public void resetCookieByDomain(String host) {
        CookieStore store = cookieManager.getCookieStore();
        for (URI uri : store.getURIs()) {
            for (HttpCookie cookie : store.get(uri)) {
                if (host.equalsIgnoreCase(uri.getHost()) || host.equalsIgnoreCase(cookie.getDomain())
                        || HttpCookie.domainMatches(cookie.getDomain(), host)) {
                    store.remove(uri, cookie);
                }
            }
        }
    }
}
