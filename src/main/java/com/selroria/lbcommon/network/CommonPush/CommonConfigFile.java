/*
 * Reads and writes push-message settings in one SharedPreferences file named push_message_config:
 * the push server address, the offline-message pull address, whether push messages are received,
 * per-type message counts and two per-type time strings. Every accessor opens the file with
 * MODE_PRIVATE plus MODE_MULTI_PROCESS. Every setter writes synchronously with commit and returns
 * its success flag. When a key is absent, getters return an empty string for addresses and times,
 * true for receiving, and 0 for counts.
 */
package com.selroria.lbcommon.network.CommonPush;

import android.content.Context;
import android.content.SharedPreferences;

public class CommonConfigFile {
    public static final boolean IS_MULTI_PROCESS_SAFE = false;
    public static final String PUSH_MESSAGE_PREF_NAME = "push_message_config";

    //key define
    public static final String PREF_KEY_PUSH_SERVER_ADDR = "push_server_addr";
    public static final String PREF_KEY_PULL_OFFLINE_MESSAGE_ADDR = "pull_offline_message_addr";
    public static final String PREF_KEY_IS_RECV_PUSH_MESSAGE = "is_recv_push_message";

    public static String getPushAddr(Context ctx) {
        return ctx.getSharedPreferences(
                PUSH_MESSAGE_PREF_NAME,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
                .getString(PREF_KEY_PUSH_SERVER_ADDR, "");
    }

    public static boolean setPushAddr(Context ctx, String addr) {
        SharedPreferences pref = ctx.getSharedPreferences(
                PUSH_MESSAGE_PREF_NAME,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS
        );
        return pref.edit().putString(PREF_KEY_PUSH_SERVER_ADDR, addr).commit();
    }

    public static String getPullOfflineMessageAddr(Context ctx) {
        return ctx.getSharedPreferences(
                PUSH_MESSAGE_PREF_NAME,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
                .getString(PREF_KEY_PULL_OFFLINE_MESSAGE_ADDR, "");
    }

    public static boolean setPullOfflineMessageAddr(Context ctx, String addr) {
        SharedPreferences pref = ctx.getSharedPreferences(
                PUSH_MESSAGE_PREF_NAME,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS
        );
        return pref.edit().putString(PREF_KEY_PULL_OFFLINE_MESSAGE_ADDR, addr).commit();
    }

    /**
     * Defaults to true, so a device that has never stored the flag is treated as receiving push
     * messages.
     */
    public static boolean isRecvPushMessage(Context ctx){
        return ctx.getSharedPreferences(
                PUSH_MESSAGE_PREF_NAME,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
                .getBoolean(PREF_KEY_IS_RECV_PUSH_MESSAGE,true);
    }

    public static boolean setRecvPushMessage(Context ctx,boolean recvable){
        SharedPreferences pref = ctx.getSharedPreferences(
                PUSH_MESSAGE_PREF_NAME,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS
        );
        return pref.edit().putBoolean(PREF_KEY_IS_RECV_PUSH_MESSAGE, recvable).commit();
    }

    /**
     * The caller's typekey is used directly as the preference key, so it shares one namespace with
     * the fixed PREF_KEY_ names and the derived "_time1"/"_time2" keys; reusing one of those names
     * would clash with that setting.
     */
    public static int getMsgNum(Context ctx, String typekey){
        return ctx.getSharedPreferences(
                PUSH_MESSAGE_PREF_NAME,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
                .getInt(typekey,0);
    }

    public static boolean setMsgNum(Context ctx, String typekey,int num){
        SharedPreferences pref = ctx.getSharedPreferences(
                PUSH_MESSAGE_PREF_NAME,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS
        );
        return pref.edit().putInt(typekey,num).commit();
    }

    /**
     * The key is the type followed by "_time1", e.g. type "notice" reads "notice_time1", the same
     * key setUpDateTime writes; a null type gives "null_time1".
     */
    public static String getUpDateTime(Context ctx, String type) {
        return ctx.getSharedPreferences(
                PUSH_MESSAGE_PREF_NAME,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
                .getString(String.format("%s_time1",type), "");
    }

    public static boolean setUpDateTime(Context ctx,String type,String time){
        SharedPreferences pref = ctx.getSharedPreferences(
                PUSH_MESSAGE_PREF_NAME,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS
        );
        return pref.edit().putString(String.format("%s_time1",type), time).commit();
    }

    /**
     * Uses the suffix "_time2", so for the same type this value is kept apart from the update
     * time, e.g. "notice_time2" next to "notice_time1".
     */
    public static boolean setLastPushReceviceTime(Context ctx,String type,String time){
        SharedPreferences pref = ctx.getSharedPreferences(
                PUSH_MESSAGE_PREF_NAME,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS
        );
        return pref.edit().putString(String.format("%s_time2",type), time).commit();
    }

    public static String getLastPushReceviceTime(Context ctx, String type) {
        return ctx.getSharedPreferences(
                PUSH_MESSAGE_PREF_NAME,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
                .getString(String.format("%s_time2",type), "");
    }
}
