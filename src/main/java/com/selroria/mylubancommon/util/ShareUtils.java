/*
 * Registers ShareSDK settings for the WeChat, QQ and SMS platforms and shares content through
 * them. initPlatformConfig must run after AppPackageUtils.setProductType, because the WeChat and
 * QQ credentials are picked from the product type; when it is neither CLOUD nor ENTERPRISE, those
 * maps get no AppId. Each share method builds a ShareParams, fetches the platform by name,
 * attaches the optional listener, and calls share.
 */
package com.selroria.mylubancommon.util;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.selroria.mylubancommon.commondata.ProductType;

import java.util.HashMap;

public class ShareUtils {

    /**
     * The three calls are independent; each sends its own map to setPlatformDevInfo.
     */
    public static void initPlatformConfig() {
        initWechatConfig();
        initQqConfig();
        initSmsConfig();
    }

    public static void shareToWechat(String title, String url, String text,
            String path, PlatformActionListener platformActionListener) {
        //分享网页给微信好友
        Platform.ShareParams sp = new Platform.ShareParams();
        // SHARE_WEBPAGE makes url the link that is shared, with title and text describing it.
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(title);
        sp.setUrl(url);
        sp.setText(text);
        if (path != null) {
            // path is an image path given to setImagePath and is optional; when null no image is
            // set.
            sp.setImagePath(path);
        }
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        // A null listener means no listener is set on the platform for this share.
        if (platformActionListener != null) {
            wechat.setPlatformActionListener(platformActionListener);
        }
        wechat.share(sp);
    }

    public static void shareToQq(String title, String titleUrl, String text,
            String url, PlatformActionListener platformActionListener) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(title);
        // titleUrl is the link opened from the title; the url parameter below is used only as the
        // image URL.
        sp.setTitleUrl(titleUrl);
        sp.setText(text);
        if (url != null) {
            sp.setImageUrl(url);
        }
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        if (platformActionListener != null) {
            qq.setPlatformActionListener(platformActionListener);
        }
        qq.share(sp);
    }

    public static void shareBySms(String text, PlatformActionListener platformActionListener) {
        Platform.ShareParams sp = new Platform.ShareParams();
        // Only the text is sent; no title, link or image is set.
        sp.setText(text);
        Platform sms = ShareSDK.getPlatform(ShortMessage.NAME);
        if (platformActionListener != null) {
            sms.setPlatformActionListener(platformActionListener);
        }
        sms.share(sp);
    }

    private static void initWechatConfig() {
        HashMap<String, Object> wechatMap = new HashMap<>();
        if (AppPackageUtils.getProductType() == ProductType.CLOUD) {
            // Credentials differ per product type, so the value read from AppPackageUtils at call
            // time decides which ones are registered.
            wechatMap.put("AppId", "YOUR_WECHAT_CLOUD_APP_ID");
            wechatMap.put("AppSecret", "YOUR_WECHAT_CLOUD_APP_SECRET");
        } else if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE) {
            wechatMap.put("AppId", "YOUR_WECHAT_ENTERPRISE_APP_ID");
            wechatMap.put("AppSecret", "YOUR_WECHAT_ENTERPRISE_APP_SECRET");
        }
        wechatMap.put("BypassApproval", "false");
        wechatMap.put("Enable", "true");
        // Id and SortId are 1, 2 and 3 across the WeChat, QQ and SMS maps, giving each platform a
        // distinct id and sort position.
        wechatMap.put("Id", "1");
        wechatMap.put("SortId", "1");
        ShareSDK.setPlatformDevInfo(Wechat.NAME, wechatMap);
    }

    private static void initQqConfig() {
        HashMap<String, Object> qzoneMap = new HashMap<>();
        if (AppPackageUtils.getProductType() == ProductType.CLOUD) {
            qzoneMap.put("AppId", "YOUR_QQ_CLOUD_APP_ID");
            qzoneMap.put("AppKey", "YOUR_QQ_CLOUD_APP_KEY");
        } else if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE) {
            qzoneMap.put("AppId", "YOUR_QQ_ENTERPRISE_APP_ID");
            qzoneMap.put("AppKey", "YOUR_QQ_ENTERPRISE_APP_KEY");
        }
        qzoneMap.put("Enable", "true");
        // ShareByAppClient is set to "true" for QQ, asking ShareSDK to share through the installed
        // QQ client.
        qzoneMap.put("ShareByAppClient", "true");
        qzoneMap.put("Id", "2");
        qzoneMap.put("SortId", "2");
        ShareSDK.setPlatformDevInfo(QQ.NAME, qzoneMap);
    }

    private static void initSmsConfig() {
        HashMap<String, Object> smsMap = new HashMap<>();
        // SMS needs no credentials, so only enable, id and sort position are registered.
        smsMap.put("Enable", "true");
        smsMap.put("Id", "3");
        smsMap.put("SortId", "3");
        ShareSDK.setPlatformDevInfo(ShortMessage.NAME, smsMap);
    }
}
