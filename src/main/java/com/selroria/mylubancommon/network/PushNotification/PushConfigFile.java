/*
 * Stores push settings in one SharedPreferences file named "push_message_config". It holds the
 * last signed-in account as Gson JSON, the push and offline-message server addresses, the on/off
 * switch for receiving pushes, and two times per account. Each method opens the preferences
 * itself, and each setter writes with commit(), which blocks until written and returns whether it
 * succeeded. Because IS_MULTI_PROCESS_SAFE is false, every call opens the file in
 * MODE_MULTI_PROCESS. The time entries are keyed by account, and the callers shown pass the
 * lowercase username.
 */
package com.selroria.mylubancommon.network.PushNotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.selroria.mylubancommon.database.UserAccount;

public class PushConfigFile {
    public static final String PREF_KEY_PUSH_SERVER_ADDR = "push_server_addr";
    public static final String PREF_KEY_PULL_OFFLINE_MESSAGE_ADDR = "pull_offline_message_addr";
    /**
     * Selects the mode in every getSharedPreferences call below: false picks MODE_MULTI_PROCESS,
     * true would pick MODE_PRIVATE.
     */
    private static final boolean IS_MULTI_PROCESS_SAFE = false;

    public static final String PUSH_MESSAGE_PREF_NAME = "push_message_config";
    public static final String PREF_KEY_IS_RECV_PUSH_MESSAGE = "is_recv_push_message";
    public static final String PREF_KEY_USER_INFO = "user_info";

    /**
     * Serializes the whole account with Gson, so the password is stored with the username and
     * later read back by the HTTP calls and by the websocket link.
     */
    public static boolean setLastUserInfo(Context context, UserAccount userAccount)
    {
        Gson gson = new Gson();
        String userStr = gson.toJson(userAccount);
        SharedPreferences sp = context.getSharedPreferences(PUSH_MESSAGE_PREF_NAME, IS_MULTI_PROCESS_SAFE ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREF_KEY_USER_INFO, userStr);
        return editor.commit();
    }

    /**
     * Returns null when nothing was saved and logs it; PushService.onCreate skips linking in that
     * case.
     */
    public static UserAccount getLastUserInfo(Context context)
    {

        SharedPreferences sp = context.getSharedPreferences(PUSH_MESSAGE_PREF_NAME, IS_MULTI_PROCESS_SAFE ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String userStr = sp.getString(PREF_KEY_USER_INFO, "");

        UserAccount user = null;
        if(!TextUtils.isEmpty(userStr)) {
            Gson gson = new Gson();
            user = gson.fromJson(userStr, UserAccount.class);
        }else {
            CommonPNUtil.log("push","PushConfigFile getLastUserInfo is null !!");
        }
        return user;
    }

    public static String getPushAddr(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PUSH_MESSAGE_PREF_NAME, IS_MULTI_PROCESS_SAFE ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        return sp.getString(PREF_KEY_PUSH_SERVER_ADDR, "");
    }

    public static boolean setPushAddr(Context context, String addr) {
        SharedPreferences sp = context.getSharedPreferences(PUSH_MESSAGE_PREF_NAME, IS_MULTI_PROCESS_SAFE ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREF_KEY_PUSH_SERVER_ADDR, addr);
        return editor.commit();
    }

    public static String getPullOfflineMessageAddr(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PUSH_MESSAGE_PREF_NAME, IS_MULTI_PROCESS_SAFE ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        return sp.getString(PREF_KEY_PULL_OFFLINE_MESSAGE_ADDR, "");
    }

    public static boolean setPullOfflineMessageAddr(Context context, String addr) {
        SharedPreferences sp = context.getSharedPreferences(PUSH_MESSAGE_PREF_NAME, IS_MULTI_PROCESS_SAFE ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREF_KEY_PULL_OFFLINE_MESSAGE_ADDR, addr);
        return editor.commit();
    }

    /**
     * Defaults to true, so pushes are received until false is stored, which PushService.stop does.
     */
    public static boolean isRecvPushMessage(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PUSH_MESSAGE_PREF_NAME, IS_MULTI_PROCESS_SAFE ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        return sp.getBoolean(PREF_KEY_IS_RECV_PUSH_MESSAGE, Boolean.TRUE);
    }

    public static boolean setRecvPushMessage(Context context, boolean isRecv) {
        SharedPreferences sp = context.getSharedPreferences(PUSH_MESSAGE_PREF_NAME, IS_MULTI_PROCESS_SAFE ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PREF_KEY_IS_RECV_PUSH_MESSAGE, isRecv);
        return editor.commit();
    }

    /**
     * Time last uploaded successfully for the account, stored under "<account>_time1", e.g.
     * "user1_time1"; empty string if never uploaded.
     */
    public static String getUpDateTime(final Context context, final String account)
    {
        SharedPreferences sp = context.getSharedPreferences(PUSH_MESSAGE_PREF_NAME, IS_MULTI_PROCESS_SAFE ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        return sp.getString(String.format("%s_time1", account), "");
    }

    public static boolean setUpDateTime(final Context context, final String account, String time)
    {
        SharedPreferences sp = context.getSharedPreferences(PUSH_MESSAGE_PREF_NAME, IS_MULTI_PROCESS_SAFE ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(String.format("%s_time1", account), time);
        return editor.commit();
    }

    /**
     * Time of the last received push for the account, stored under "<account>_time2". PushReceiver
     * and BVPnMgr upload it when it differs from the "_time1" value.
     */
    public static boolean setLastPushReceviceTime(final Context context, final String account, String time)
    {
        SharedPreferences sp = context.getSharedPreferences(PUSH_MESSAGE_PREF_NAME, IS_MULTI_PROCESS_SAFE ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(String.format("%s_time2", account), time);
        return editor.commit();
    }

    /**
     * Returns an empty string when absent, and callers treat that as nothing to upload.
     */
    public static String getLastPushReceviceTime(final Context context, final String account)
    {
        SharedPreferences sp = context.getSharedPreferences(PUSH_MESSAGE_PREF_NAME, IS_MULTI_PROCESS_SAFE ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        return sp.getString(String.format("%s_time2", account), "");

    }
}
