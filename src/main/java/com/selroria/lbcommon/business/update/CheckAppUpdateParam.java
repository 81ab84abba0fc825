/*
 * Holds the request and response shapes for the update check. CheckAppUpdatArg is the posted body,
 * often copied from login data. CheckAppUpdateRes is the server's answer, which is Serializable so
 * it can be passed around or stored.
 */
package com.selroria.lbcommon.business.update;

import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lubanmobile.entity.FileMetaInfo;

import java.io.Serializable;

public class CheckAppUpdateParam {
    public static class CheckAppUpdatArg {
        public String userName;
        public String password;
        public Integer productId;
        public String clientVersion;// 客户端版本号
        public String platform;// 平台标识

        public CheckAppUpdatArg() {
        }

        /**
         * Copies the five login fields one by one; a null arg throws NullPointerException.
         */
        public CheckAppUpdatArg(LoginEvent.LoginArg arg) {
            userName = arg.username;
            password = arg.password;
            productId = arg.productId;
            clientVersion = arg.version;
            platform = arg.platform;
        }
    }

    /**
     * AppUpgradeService reads this; degrade picks the uninstall flow instead of the download flow.
     */
    public static class CheckAppUpdateRes implements Serializable {
        public String version;//最新客户端版本号
        public FileMetaInfo versionDownloadInfo;// 版本文件信息
        public boolean forced;//是否强制更新
        public String description;//描述信息
        public boolean degrade;// 是否需要降级
        public String uninstallApk;//降级时要卸载的Apk 若为空 则卸载本应用
        public String title;//标题
        public long publishTime;//发布时间
    }
}
