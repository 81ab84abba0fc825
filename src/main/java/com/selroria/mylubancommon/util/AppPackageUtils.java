/*
 * Keeps the process-wide product type and package name in static fields, and uses a product type
 * to pick one of two fixed package names that it checks with the package manager for installation
 * and version name. setProductType has to run before getProductType is read, because ProjDocUtils
 * chooses its FileProvider authority and ShareUtils its platform credentials from that value.
 * versionToInt turns a dotted version string into one integer.
 */
package com.selroria.mylubancommon.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.selroria.mylubancommon.commondata.ProductType;

public class AppPackageUtils {

    /**
     * Null until setProductType is called; in that state ProjDocUtils uses its enterprise
     * FileProvider authority and ShareUtils sets no AppId.
     */
    private static ProductType productType;
    private static String packageName;

    /**
     * 设置当前安装包类型
     */
    public static void setProductType(ProductType productType) {
        AppPackageUtils.productType = productType;
    }

    /**
     * 获取当前安装包类型
     */
    public static ProductType getProductType() {
        return productType;
    }

    public static String getPackageName() {
        return packageName;
    }

    /**
     * Only stored and returned here; the lookups below derive their package name from the
     * ProductType argument, not from this field.
     */
    public static void setPackageName(String packageName) {
        AppPackageUtils.packageName = packageName;
    }

    /**
     * 指定类型的应用是否安装
     *
     * @param context 上下文
     * @param type    安装包类型
     * @return true：安装；false：未安装
     */
    public static boolean isAppInstalled(Context context, ProductType type) {
        boolean installed = false;
        // getPackageNameFor returns a non-empty name for every non-null type, so the empty check
        // below passes for each of them; a null type throws NullPointerException in its switch.
        String packageName = getPackageNameFor(type);
        if (!TextUtils.isEmpty(packageName)) {
            try {
                // A NameNotFoundException is the only not-installed signal;
                // GET_UNINSTALLED_PACKAGES also lets the lookup find an app removed with its data
                // kept.
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
        }
        return installed;
    }

    /**
     * 指定类型的安装包的版本号码
     *
     * @param context 上下文
     * @param type    安装包类型
     */
    public static String getAppVersionName(Context context, ProductType type) {
        String versionName = null;
        String packageName = getPackageNameFor(type);
        PackageManager packMgr = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // A missing package prints the stack trace and leaves packageInfo null, so the method
            // returns null.
            packageInfo = packMgr.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }
        return versionName;
    }

    private static String getPackageNameFor(ProductType type) {
        String packageName;
        // ENTERPRISE maps to the ".entp" package; CLOUD and every other value share the base
        // package.
        switch (type) {
            case CLOUD:
                packageName = "com.selroria.bimview4phone";
                break;
            case ENTERPRISE:
                packageName = "com.selroria.bimview4phone.entp";
                break;
            default:
                packageName = "com.selroria.bimview4phone";
                break;
        }
        return packageName;
    }

    /**
     * Pads every part after the first to two digits and parses the joined digits, so "1.2.3"
     * gives 10203 and "5.10.0" gives 51000; parts of up to two digits keep their order. A null
     * string throws NullPointerException, and a non-numeric part throws NumberFormatException.
     */
    public static int versionToInt(String versionStr) {
        String[] parts = versionStr.split("\\.");
        // The first part is never padded, so "10.1" gives 1001; a result above Integer.MAX_VALUE,
        // such as "1.2.3.4.5.6" giving 10203040506, makes parseInt throw NumberFormatException.
        StringBuilder digits = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            digits.append(parts[i].length() == 1 ? "0" + parts[i] : parts[i]);
        }
        return Integer.parseInt(digits.toString());
    }
}
