/*
 * Reads and writes app settings in the private SharedPreferences file "bimview4phone_pref". Each
 * method opens the file afresh and commits its own edit synchronously, and the boolean setters
 * return the result of that commit. Some keys are fixed global flags; others are scoped by joining
 * the server URL, user name and sometimes the enterprise id with hyphens, so the save, get and
 * clear methods for one value must build the key in exactly the same way. The last user info is
 * stored as Gson JSON and is also handed to PushConfigFile. The status list is stored as a size
 * entry plus one string per index.
 */
package com.selroria.mylubancommon.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.commondata.UserInfoExt;
import com.selroria.mylubancommon.network.PushNotification.PushConfigFile;

import java.util.ArrayList;
import java.util.List;

public class AppPrefs {

    /**
     * 清除部门选择记录
     */
    public static void clearLastLoginDept() {
        // The key is built the same way as in saveLastLoginDept and getLastLoginDept, from session
        // values read now; e.g. server "srv", user "u1", enterprise 7 gives
        // "srv-u1-7-last_login_dept", so only the department of the current enterprise is cleared.
        final SharedPreferences preferences = AppContext.getContext()
                .getSharedPreferences("bimview4phone_pref", Context.MODE_PRIVATE);
        String serverUrl = AppHelper.getServerUrl();
        String userName = SessionManager.getInstance().getUsername();
        int entId = SessionManager.getInstance().getCurrentEnterpriseId();
        String lastLoginDept = serverUrl + "-" + userName + "-" + entId
                + "-last_login_dept";
        // When the key is absent, nothing is edited or committed.
        if (preferences.contains(lastLoginDept)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(lastLoginDept);
            editor.commit();
        }
    }

    public static boolean saveLastUserInfo(UserInfoExt userInfo) {
        // The push module's copy is written first; the returned boolean reflects only the commit
        // to this preferences file.
        PushConfigFile.setLastUserInfo(AppContext.getContext(), userInfo);
        SharedPreferences.Editor
                editor = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                      Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        // The whole object is serialized with Gson, and getLastUserInfo parses it back with
        // UserInfoExt.class, so only what survives that round trip is restored.
        String gsonUserInfo = gson.toJson(userInfo);
        editor.putString("last_user_info", gsonUserInfo);
        return editor.commit();
    }

    public static UserInfoExt getLastUserInfo() {
        SharedPreferences
                pre = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                   Context.MODE_PRIVATE);
        // The empty-string default makes "never saved" fall into the else branch, so this method
        // returns null in that case and callers must handle null.
        String gsonStr = pre.getString("last_user_info", "");
        UserInfoExt userinfo = null;
        if (!TextUtils.isEmpty(gsonStr)) {
            Gson gson = new Gson();
            userinfo = gson.fromJson(gsonStr, UserInfoExt.class);
            // A record without a loginKey gets the user name as its loginKey; this changes only
            // the returned object, not the stored JSON.
            if (TextUtils.isEmpty(userinfo.loginKey)) {
                userinfo.loginKey = userinfo.getUserName();
            }
        } else {
            //如果用户没有登录过，那么last_user_info可能就是1个空字符串
            Logger.log("garin", "last login userInfo is empty!");
        }
        return userinfo;
    }

    public static boolean saveStatusList(List<String> names) {
        SharedPreferences
                .Editor editor = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                              Context.MODE_PRIVATE)
                                           .edit();
        // The size is stored alongside the items, and reads stop at it; e.g. saving 5 names and
        // then 3 leaves Status_3 and Status_4 in the file, but getStatusList returns 3 items.
        editor.putInt("Status_size", names.size());
        for (int i = 0; i < names.size(); i++) {
            editor.remove("Status_" + i);
            editor.putString("Status_" + i, names.get(i));
        }
        return editor.commit();
    }

    public static List<String> getStatusList() {
        SharedPreferences
                pre = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                   Context.MODE_PRIVATE);
        List<String> list = new ArrayList<String>();
        // A missing size reads as 0 and gives an empty list; a missing index entry adds null to
        // the list.
        int listSize = pre.getInt("Status_size", 0);
        for (int i = 0; i < listSize; i++) {
            String statusName = pre.getString("Status_" + i, null);
            list.add(statusName);
        }
        return list;
    }

    public static boolean clearLastUserPassword() {
        // This assumes a user was saved before: with none, getLastUserInfo returns null and the
        // next line throws NullPointerException.
        UserInfoExt userInfo = getLastUserInfo();
        userInfo.setPassword("");
        // Saving goes through saveLastUserInfo, so the PushConfigFile copy also loses the
        // password.
        return saveLastUserInfo(userInfo);
    }

    public static boolean saveLastEntId(String serverUrl, String lastLoginEmail, int entId) {
        SharedPreferences.Editor editor = AppContext.getContext()
                .getSharedPreferences("bimview4phone_pref", Context.MODE_PRIVATE).edit();
        // The key holds the server URL and the given email but no enterprise; saveCurrentEntId
        // uses the same pattern with the session user name, so both write one entry only when that
        // name equals the email passed here.
        editor.putInt(serverUrl + "-" + lastLoginEmail + "-last_login_entId", entId);
        return editor.commit();
    }

    public static boolean saveCurrentEntId(int entId) {
        SharedPreferences.Editor editor = AppContext.getContext()
                .getSharedPreferences("bimview4phone_pref", Context.MODE_PRIVATE).edit();
        String serverUrl = AppHelper.getServerUrl();
        String userName = SessionManager.getInstance().getUsername();
        editor.putInt(serverUrl + "-" + userName + "-last_login_entId", entId);
        return editor.commit();
    }

    public static int getLastEntId(String serverUrl, String lastLoginEmail) {
        SharedPreferences
                pre = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                   Context.MODE_PRIVATE);
        // -100 is returned when no enterprise id has been stored for this server and email pair.
        return pre.getInt(serverUrl + "-" + lastLoginEmail + "-last_login_entId", -100);
    }

    public static boolean isDiskSpaceTipEnabled() {
        SharedPreferences
                sp = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                  Context.MODE_PRIVATE);
        // Defaults to true, so the tip is enabled until setDiskSpaceTipEnabled(false) is stored.
        return sp.getBoolean("tip_disk_space_not_enough", true);
    }

    public static void setDiskSpaceTipEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = AppContext.getContext()
                .getSharedPreferences("bimview4phone_pref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("tip_disk_space_not_enough", isEnabled);
        editor.commit();
    }

    /**
     * 设置GPS上传按钮是否可用
     */
    public static boolean setGpsButtonEnabled(boolean enabled) {
        SharedPreferences.Editor editor = AppContext.getContext()
                .getSharedPreferences("bimview4phone_pref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_open_gps_btn", enabled);
        return editor.commit();
    }

    /**
     * GPS上传按钮是否可用
     */
    public static boolean isGpsButtonEnabled() {
        SharedPreferences
                sp = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                  Context.MODE_PRIVATE);
        // Unlike most flags here, this one defaults to false until the setter stores true.
        return sp.getBoolean("is_open_gps_btn", false);
    }

    /**
     * 设置设备为无wifi状态下允许流量下载的文件大小
     */
    public static boolean setNoWifiFileLimitSize(int size) {
        // The size is clamped to 0..25 before it is stored; e.g. -3 is stored as 0, 40 as 25, and
        // 10 unchanged.
        size = Math.min(Math.max(size, 0), 25);
        SharedPreferences.Editor editor = AppContext.getContext()
                .getSharedPreferences("bimview4phone_pref", Context.MODE_PRIVATE).edit();
        editor.putInt("noWify_File_Limit_Size", size);
        return editor.commit();
    }

    /**
     * 获取设备为无wifi状态下允许流量下载的文件大小
     */
    public static int getNoWifiFileLimitSize() {
        SharedPreferences
                sp = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                  Context.MODE_PRIVATE);
        // Returns 1 when never set; the key spelling "noWify" must match the setter's key exactly.
        return sp.getInt("noWify_File_Limit_Size", 1);
    }

    /**
     * 是否是首次安装app
     *
     * @param isFirstInstall
     */
    public static boolean setFirstInstall(boolean isFirstInstall) {
        SharedPreferences.Editor editor = AppContext.getContext()
                .getSharedPreferences("bimview4phone_pref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_first_install_app", isFirstInstall);
        return editor.commit();
    }

    public static boolean isFirstInstall() {
        SharedPreferences
                sp = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                  Context.MODE_PRIVATE);
        return sp.getBoolean("is_first_install_app", true);
    }

    /**
     * 是否是第一次点击图纸加载模式按钮
     *
     * @param isFirstClick
     */
    public static boolean setFirstClickGraphLoadModeBtn(boolean isFirstClick) {
        SharedPreferences.Editor editor = AppContext.getContext()
                .getSharedPreferences("bimview4phone_pref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_first_click_graph_load_mode_btn", isFirstClick);
        return editor.commit();
    }

    public static boolean isFirstClickGraphLoadModeBtn() {
        SharedPreferences
                sp = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                  Context.MODE_PRIVATE);
        return sp.getBoolean("is_first_click_graph_load_mode_btn", true);
    }

    /**
     * The caller's string is used directly as the key, in the same namespace as the fixed keys
     * above; a flag that was never set reads as true.
     */
    public static boolean isFlagEnabled(String flag) {
        SharedPreferences
                sp = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                  Context.MODE_PRIVATE);
        return sp.getBoolean(flag, true);
    }

    public static boolean setFlag(String flag, boolean enabled) {
        SharedPreferences.Editor editor = AppContext.getContext()
                .getSharedPreferences("bimview4phone_pref", Context.MODE_PRIVATE).edit();
        editor.putBoolean(flag, enabled);
        return editor.commit();
    }

    /**
     * 设置pdf文件的字体大小
     */
    public static boolean setPdfFontSize(int size) {
        SharedPreferences.Editor editor = AppContext.getContext()
                .getSharedPreferences("bimview4phone_pref", Context.MODE_PRIVATE).edit();
        editor.putInt("pdf_font_size", size);
        return editor.commit();
    }

    /**
     * 获取pdf文件字体大小，默认字体大小为12
     */
    public static int getPdfFontSize() {
        SharedPreferences
                sp = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                  Context.MODE_PRIVATE);
        return sp.getInt("pdf_font_size", 12);
    }

    public static boolean isFirstEnterHomepage() {
        SharedPreferences
                sp = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                  Context.MODE_PRIVATE);
        return sp.getBoolean("is_first_enter_homepage", true);
    }

    /**
     * Each page or module has its own first-visit key, and each reads true until its setter stores
     * false.
     */
    public static boolean setFirstEnterMainPage(boolean isFirstClick) {
        SharedPreferences.Editor editor = AppContext.getContext()
                .getSharedPreferences("bimview4phone_pref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_first_enter_mainpage", isFirstClick);
        return editor.commit();
    }

    public static boolean isFirstEnterMainPage() {
        SharedPreferences
                sp = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                  Context.MODE_PRIVATE);
        return sp.getBoolean("is_first_enter_mainpage", true);
    }

    public static boolean setFirstEnterTaskPage(boolean isFirstClick) {
        SharedPreferences.Editor editor = AppContext.getContext()
                .getSharedPreferences("bimview4phone_pref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_first_enter_taskPage", isFirstClick);
        return editor.commit();
    }

    public static boolean setFirstEnterMoreModule(boolean isFirstClick) {
        SharedPreferences.Editor editor = AppContext.getContext()
                .getSharedPreferences("bimview4phone_pref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_first_enter_moremodule", isFirstClick);
        return editor.commit();
    }

    public static boolean setFirstEnterEditModule(boolean isFirstClick) {
        SharedPreferences.Editor editor = AppContext.getContext()
                .getSharedPreferences("bimview4phone_pref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_first_enter_editmodule", isFirstClick);
        return editor.commit();
    }

    public static boolean isFirstEnterTaskPage() {
        SharedPreferences
                sp = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                  Context.MODE_PRIVATE);
        return sp.getBoolean("is_first_enter_taskPage", true);
    }

    public static boolean isFirstEnterMoreModule() {
        SharedPreferences
                sp = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                  Context.MODE_PRIVATE);
        return sp.getBoolean("is_first_enter_moremodule", true);
    }

    public static boolean isFirstEnterEditModule() {
        SharedPreferences
                sp = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                  Context.MODE_PRIVATE);
        return sp.getBoolean("is_first_enter_editmodule", true);
    }

    /**
     * 保存上次登录的部门
     */
    public static boolean saveLastLoginDept(String lastLoginDept) {
        SharedPreferences.Editor editor = AppContext.getContext()
                .getSharedPreferences("bimview4phone_pref", Context.MODE_PRIVATE).edit();
        String serverUrl = AppHelper.getServerUrl();
        String userName = SessionManager.getInstance().getUsername();
        int entId = SessionManager.getInstance().getCurrentEnterpriseId();
        // Including the enterprise id lets each enterprise under the same server and user keep its
        // own department.
        editor.putString(serverUrl + "-" + userName + "-" + entId + "-last_login_dept",
                         lastLoginDept);
        return editor.commit();
    }

    public static String getLastLoginDept() {
        SharedPreferences
                sp = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                  Context.MODE_PRIVATE);
        String serverUrl = AppHelper.getServerUrl();
        String userName = SessionManager.getInstance().getUsername();
        int entId = SessionManager.getInstance().getCurrentEnterpriseId();
        // The session values are read at call time, so switching enterprise or user changes which
        // entry is read; "" is returned when none is saved.
        return sp.getString(serverUrl + "-" + userName + "-" + entId + "-last_login_dept", "");
    }

    /**
     * 保存补丁版本
     *
     * @param version
     */
    public static boolean setPatchVersion(String version) {
        SharedPreferences.Editor editor = AppContext.getContext()
                .getSharedPreferences("bimview4phone_pref", Context.MODE_PRIVATE).edit();
        editor.putString("patch_version", version);
        return editor.commit();
    }

    public static String getPatchVersion() {
        SharedPreferences
                sp = AppContext.getContext().getSharedPreferences("bimview4phone_pref",
                                                                  Context.MODE_PRIVATE);
        // With no saved version, the default is the package name followed by ".0".
        return sp.getString("patch_version", AppPackageUtils.getPackageName() + ".0");
    }

}
