/*
 * Helpers for token-carrying REST calls and for acting on an app update check. callMethodForToken
 * builds a JSON token from the cached branch config id and the session's current enterprise id,
 * then passes it with the method and arguments to LbRestMethodProxy. handleEnterpriseUpdate
 * decides, from the offered version, the degrade and forced flags and the installed cloud app's
 * version, whether to run the upgrade directly, mark that app for uninstall first, or offer to
 * launch it.
 */
package com.selroria.mylubancommon.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.Gson;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.business.update.CheckAppUpdateParam;
import com.selroria.lbcommon.business.upgrade.AppUpgradeService;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.commondata.MylubanToken;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.selroria.mylubancommon.util.ToastHelper;

import java.lang.reflect.Method;

public class RestUtil {

    /**
     * Serializes the token and the enterprise id, as its decimal string, into one JSON object
     * through MylubanToken; for example id 12 is stored as "12".
     */
    public static String convertToken(String token, int enterpriseId) {
        Gson gson = new Gson();
        MylubanToken mylubanToken = new MylubanToken(token, String.valueOf(enterpriseId));
        return gson.toJson(mylubanToken);
    }

    /**
     * 调用Mlweb方法并携带Token信息
     */
    public static RestInvoker.RestResult callMethodForToken(Class<?> charset, Method method, Object... args) {
        // The enterprise id is read at call time, so each call uses whichever enterprise the
        // session currently holds.
        int enterpriseId = SessionManager.getInstance().getCurrentEnterpriseId();
        return LbRestMethodProxy.callMLWebMethodWithToken(charset, method, convertToken(BranchCache.getInstance().getConfig().id, enterpriseId), args);
    }

    /**
     * 云部署/本地部署 区管理
     */
    public static void handleEnterpriseUpdate(final Activity context, final CheckAppUpdateParam.CheckAppUpdateRes checkAppUpdateRes) {

        // Holds the offered version from the update result on the versionToInt integer scale;
        // every comparison below uses that scale.
        int aPackageInstalledVersion = AppPackageUtils.versionToInt(checkAppUpdateRes.version);
        // 允许降级
        if (checkAppUpdateRes.degrade && checkAppUpdateRes.forced) {
            // Only a forced downgrade reaches this check; an offered version above 40501 upgrades
            // directly, while lower ones first look at the installed cloud app.
            if (aPackageInstalledVersion > 40501) {
                AppUpgradeService.doUpgrade(context, checkAppUpdateRes, StorageHelper.getUserDataPath());
            } else {
                String cloudApkVersion = AppPackageUtils.getAppVersionName(context, ProductType.CLOUD);
                if (cloudApkVersion != null) {
                    // A cloud app that is newer than the offered version, or below 3.0.0, is marked
                    // for uninstall and the offered package is installed.
                    if (AppPackageUtils.versionToInt(cloudApkVersion) > aPackageInstalledVersion || AppPackageUtils.versionToInt(cloudApkVersion) < 30000) {
                        checkAppUpdateRes.degrade = true;
                        // uninstallApk is set in package: URI form before doUpgrade runs, so the
                        // upgrade receives it with the result.
                        checkAppUpdateRes.uninstallApk = String.format("package:%s", "com.selroria.bimview4phone");
                        AppUpgradeService.doUpgrade(context, checkAppUpdateRes, StorageHelper.getUserDataPath());
                    } else {
                        // Here the cloud app's version lies between 30000 and the offered version,
                        // and the user is asked whether to open it; cancelling or touching outside
                        // only closes the dialog.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("提示").setMessage("是否启用本地云部署版本应用？")
                                .setPositiveButton("启用", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.selroria.bimview4phone");
                                        // The launch intent can be null when the package has no
                                        // launchable entry, and then only a toast is shown.
                                        if (null != launchIntent) {
                                            context.startActivity(launchIntent);
                                        } else {
                                            ToastHelper.show(context, "未找到相关应用");
                                        }
                                    }
                                }).setNegativeButton("取消", null).create();
                        alertDialog.setCanceledOnTouchOutside(true);
                        alertDialog.show();
                    }
                } else {
                    // Without a cloud version name the upgrade proceeds as usual.
                    AppUpgradeService.doUpgrade(context, checkAppUpdateRes, StorageHelper.getUserDataPath());
                }
            }
        } else {
            // Any update that is not both a downgrade and forced is installed directly.
            AppUpgradeService.doUpgrade(context, checkAppUpdateRes, StorageHelper.getUserDataPath());
        }
    }
}
