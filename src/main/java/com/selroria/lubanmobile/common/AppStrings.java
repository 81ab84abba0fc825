package com.selroria.lubanmobile.common;

/**
 * Messages shown to the user when a request fails without a message of its own.
 */
public class AppStrings {
    public static final String defaultErrorMsg = "请求失败，请稍后重试！";
    public static final String NET_ERROR_HINT = "网络异常，请检查网络后重试！";
    public static final String NO_NETWORK_TIP = "网络不可用，请检查网络设置！";
    public static final String RELOGIN_TIP = "登录已失效，请重新登录！";
}
