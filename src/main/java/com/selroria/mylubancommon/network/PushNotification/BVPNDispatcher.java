/*
 * Turns a raw push payload into Android notifications. onMessageReceived hands the JSON text to
 * analysis, which fills a time buffer and a map from message type to its list of beans. The time
 * is then saved per user, and each type's list goes to handleMsg, which routes every bean to one
 * of four builders and, for CO messages, sends one broadcast afterwards. The builders repeat the
 * same steps: a launch Intent with a Bundle of message fields, a separately coded PendingIntent, a
 * notification, a Xiaomi-only adjustment, then notify. PUSH_SCHEME and NOTIFY_ID are state shared
 * across builder calls.
 */
package com.selroria.mylubancommon.network.PushNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.selroria.lbcommon.network.CommonPush.IPNDispatcher;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.database.UserAccount;
import com.selroria.mylubancommon.util.AppPackageUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IPNDispatcher so the common push layer can hand it each message string; the Context
 * given at construction serves for settings, system services, broadcasts and pending intents.
 */
public class BVPNDispatcher implements IPNDispatcher {
    private Context context;

    /**
     * Action of the broadcast sent once after a batch of CO messages has been posted; the
     * broadcast carries no extras.
     */
    public static final String ACTION_PUSH_MESSAGE_COME = "com.selroria.ACTION_PUSH_MESSAGE_COME";

    /**
     * Values of a message's "tp" field; handleMsg switches on them, and types 2 and 3 share one
     * builder.
     */
    public static final int PN_TYPE_CO = 1;  // CO
    public static final int PN_TYPE_OUTPUT = 2;  // 成果
    public static final int PN_TYPE_REFORM = 3; // 成果整改
    public static final int PN_TYPE_PATROL = 4; // 极巡
    public static final int PN_TYPE_PROCESS = 5; // 流程

    /**
     * Scheme of every launch Intent's Uri; it starts as "cloud" and is switched to "entp" the
     * first time an enterprise build posts a notification, after which it stays "entp" for this
     * instance.
     */
    private String PUSH_SCHEME = "cloud";

    /**
     * Id counter shared by all instances, seeded from the low 32 bits of the current time, so the
     * start value can be negative; getAndIncrement wraps from Integer.MAX_VALUE to
     * Integer.MIN_VALUE.
     */
    private static final AtomicInteger NOTIFY_ID = new AtomicInteger((int) System.currentTimeMillis());

    public BVPNDispatcher(Context context) {
        this.context = context;
    }

    @Override
    public void onMessageReceived(String pn) {
        // Null or empty payloads are dropped before parsing or logging.
        if (pn == null || pn.isEmpty()) return;
        CommonPNUtil.log("push", "onMessageReceived : " + pn);
        // analysis fills these two containers; time stays empty when the payload has no "time"
        // field.
        StringBuffer time = new StringBuffer();
        Map<Integer, Object> data = new HashMap<>();
        boolean res = analysis(pn, time, data);
        if (res) {
            String lasttime = time.toString();
            // The push time is stored only after a full parse and before any notification is
            // built, keyed by the last user's name in lower case; a payload without "time" leaves
            // the stored value unchanged.
            if (!lasttime.isEmpty()) {
                PushConfigFile.setLastPushReceviceTime(context, PushConfigFile.getLastUserInfo(context).getUserName().toLowerCase(), lasttime);
            }
            // HashMap gives no set order of types, so batches of different types may be posted in
            // any order, while messages inside one type keep payload order.
            Set<Integer> set = data.keySet();
            for (Integer type : set) {
                // The cast holds because analysis only ever stores LinkedList values in the map.
                handleMsg(type, (List<CommonPNUtil.PNMsgBean>) data.get(type));
            }
        } else {
            // On a failed parse nothing is saved or posted, even if some types were already
            // collected.
            CommonPNUtil.log("push", "BVPNDispatcher analysis message exception");
        }
    }

    // 数据解析
    private boolean analysis(String message, StringBuffer time, Map<Integer, Object> data) {
        if (message == null || time == null || data == null) {
            return false;
        }
        try {
            Gson gson = new Gson();
            JSONObject jsonObject = new JSONObject(message);
            // A missing or JSON-null "time" leaves the buffer untouched.
            if (!jsonObject.isNull("time")) {
                time.append(jsonObject.getString("time"));
            }
            if (!jsonObject.isNull("datas")) {
                JSONArray jsonArray = jsonObject.getJSONArray("datas");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonTemp = jsonArray.getJSONObject(i);
                    // Entries without "tp" are skipped; the key is parsed from its string form, so
                    // a non-numeric value throws and the whole call returns false.
                    if (!jsonTemp.isNull("tp")) {
                        Integer type = Integer.parseInt(jsonTemp.getString("tp"));
                        // Gson maps the same entry onto the bean, so its tp, et and text fields
                        // come straight from the entry.
                        CommonPNUtil.PNMsgBean bean = gson.fromJson(jsonTemp.toString(), CommonPNUtil.PNMsgBean.class);

                        // Entries of one type are grouped in arrival order; for example tp values
                        // "1", "1", "2" give {1: [first, second], 2: [third]}.
                        if (data.containsKey(type)) {
                            List<CommonPNUtil.PNMsgBean> list = (List<CommonPNUtil.PNMsgBean>) data.get(type);
                            list.add(bean);
                        } else {
                            List<CommonPNUtil.PNMsgBean> list = new LinkedList<>();
                            list.add(bean);
                            data.put(type, list);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any JSON, number or Gson error ends the parse and reports failure to
            // onMessageReceived.
            CommonPNUtil.log("push", e.getMessage());
            return false;
        }
        return true;
    }

    // 消息处理
    private void handleMsg(int type, List<CommonPNUtil.PNMsgBean> pnsMsg) {

        // An empty list posts nothing and, for CO, sends no broadcast.
        if (pnsMsg == null || pnsMsg.isEmpty()) return;

        // Only the last bean of a list is posted with isLast true, so sound or vibration plays
        // once per type batch; a list of three gives false, false, true. Types outside 1 to 5
        // match no case and are ignored.
        for (int i = 0; i < pnsMsg.size(); i++)
            switch (type) {
                case PN_TYPE_CO:
                    sendCoNotified(pnsMsg.get(i), i == pnsMsg.size() - 1);
                    break;
                case PN_TYPE_OUTPUT:
                    sendBossNotified(pnsMsg.get(i), i == pnsMsg.size() - 1);
                    break;
                case PN_TYPE_REFORM:
                    sendBossNotified(pnsMsg.get(i), i == pnsMsg.size() - 1);
                    break;
                case PN_TYPE_PATROL:
                    sendPatrolNotified(pnsMsg.get(i), i == pnsMsg.size() - 1);
                    break;
                case PN_TYPE_PROCESS:
                    sendProcessNotified(pnsMsg.get(i), i == pnsMsg.size() - 1);
                    break;
            }
        // 发出广播通知
        if (type == PN_TYPE_CO) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PUSH_MESSAGE_COME);
            context.sendBroadcast(intent);
        }

    }

    // CO消息通知
    private void sendCoNotified(CommonPNUtil.PNMsgBean bean, boolean isLast) {

        // The coid becomes the notification tag with id 0, so a later message for the same coid
        // replaces the earlier notification instead of adding one.
        String id = bean.et.get("coid");
        if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE) {
            PUSH_SCHEME = "entp";
        }
        // Each builder uses this same action and a fixed-host Uri whose scheme follows the product
        // type, plus startup_type 1 and the msg_info Bundle below.
        Intent intent = new Intent("com.myluban.push");
        intent.setData(Uri.parse(PUSH_SCHEME + "://abc"));
        intent.putExtra("startup_type", 1);

        Bundle info = new Bundle();
        info.putInt("pushtype", PN_TYPE_CO);
        info.putString("en_name", bean.en);
        info.putString("enterprise_id", bean.ei);
        info.putString("receiver_name", bean.ru);
        info.putString("co_id", bean.et.get("coid"));

        // last_user is added only when a stored account exists.
        UserAccount userAccount = PushConfigFile.getLastUserInfo(context);
        if (userAccount != null) {
            info.putString("last_user", userAccount.getUserName());
        }
        intent.putExtra("msg_info", info);

        // A random request code makes each PendingIntent practically distinct, so
        // FLAG_CANCEL_CURRENT does not cancel another notification's intent and each keeps its own
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        // From Android O a channel id is required, and the app-name string is passed as that id;
        // older versions use the constructor without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, "我的鲁班");
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        // Icon and fallback title follow the product type: cloud builds get the cloud icon and
        // name, any other type the enterprise ones.
        int iconResId = AppPackageUtils.getProductType() == ProductType.CLOUD ? R.drawable.notifi_ic_cloud : R.drawable.notifi_ic_entp;
        String appName = AppPackageUtils.getProductType() == ProductType.CLOUD ? "我的鲁班" : "我的鲁班企业版";

        // An empty message title falls back to the app name; the content text also serves as the
        // ticker, and tapping fires the pending intent and dismisses the notification.
        builder.setContentTitle(TextUtils.isEmpty(bean.tt) ? appName : bean.tt).setContentText(bean.ct).setTicker(bean.ct).setAutoCancel(true).setContentIntent(pendingIntent).setSmallIcon(iconResId);
        // Only the last message of a batch sets defaults: vibration alone while the app is in the
        // foreground, all defaults (sound, vibration, lights) in the background; earlier ones post
        // without them.
        if (isLast) {
            if (CommonPNUtil.isAppForeground(context)) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            } else {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
        }
        Notification notification = builder.build();
        // The Xiaomi step changes the built Notification, so it must come after build and before
        // notify.
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            sendTiXiaoMi(notification);
        }
        notificationManager.notify(id, 0, notification);
    }

    // REPORT 消息通知
    private void sendPatrolNotified(CommonPNUtil.PNMsgBean bean, boolean isLast) {

        if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE) {
            PUSH_SCHEME = "entp";
        }
        Intent intent = new Intent("com.myluban.push");
        intent.setData(Uri.parse(PUSH_SCHEME + "://abc"));
        intent.putExtra("startup_type", 1);

        Bundle info = new Bundle();
        info.putInt("pushtype", PN_TYPE_PATROL);
        info.putString("en_name", bean.en);
        info.putString("enterprise_id", bean.ei);
        info.putString("receiver_name", bean.ru);
        // Patrol messages need ppid and tt in et as numeric strings; a missing or non-numeric
        // value throws here, outside analysis's catch, and ends handling of the rest of the
        // payload.
        info.putInt("ppid", Integer.parseInt(bean.et.get("ppid"))); // 上报记录ID
        info.putLong("task_time", Long.parseLong(bean.et.get("tt"))); // 时间戳
        info.putString("dept_id", bean.et.get("di")); // 部门id
        info.putString("dept_name", bean.et.get("dn")); // 部门name

        UserAccount userAccount = PushConfigFile.getLastUserInfo(context);
        if (userAccount != null) {
            info.putString("last_user", userAccount.getUserName());
        }
        intent.putExtra("msg_info", info);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, "我的鲁班");
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        int iconResId = AppPackageUtils.getProductType() == ProductType.CLOUD ? R.drawable.notifi_ic_cloud : R.drawable.notifi_ic_entp;
        String appName = AppPackageUtils.getProductType() == ProductType.CLOUD ? "我的鲁班" : "我的鲁班企业版";

        builder.setContentTitle(TextUtils.isEmpty(bean.tt) ? appName : bean.tt).setContentText(bean.ct).setTicker(bean.ct).setAutoCancel(true).setContentIntent(pendingIntent).setSmallIcon(iconResId);
        if (isLast) {
            if (CommonPNUtil.isAppForeground(context)) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            } else {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
        }

        Notification notification = builder.build();
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            sendTiXiaoMi(notification);
        }
        // Patrol ids are random in 0 to 6665, so two patrol notifications can share an id and the
        // later one then replaces the earlier.
        notificationManager.notify(new Random().nextInt(6666), notification);
    }


    // 成果/成果整改 消息通知
    private void sendBossNotified(CommonPNUtil.PNMsgBean bean, boolean isLast) {

        if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE) {
            PUSH_SCHEME = "entp";
        }
        Intent intent = new Intent("com.myluban.push");
        intent.setData(Uri.parse(PUSH_SCHEME + "://abc"));
        intent.putExtra("startup_type", 1);

        Bundle info = new Bundle();
        // pushtype comes from the message itself, so output and reform messages keep their own
        // value, 2 or 3, though they share this builder.
        info.putInt("pushtype", Integer.parseInt(bean.tp));
        info.putString("en_name", bean.en);
        info.putString("enterprise_id", bean.ei);
        info.putString("receiver_name", bean.ru);
        // Each et field is copied only when present; mid and ntp must be numeric strings because
        // they are parsed to int.
        if (bean.et.containsKey("coid")) {
            info.putString("co_id", bean.et.get("coid"));
        }
        if (bean.et.containsKey("mid")) {
            info.putInt("maker_id", Integer.parseInt(bean.et.get("mid")));
        }
        if (bean.et.containsKey("pn")) {
            info.putString("node_name", bean.et.get("pn"));
        }
        if (bean.et.containsKey("pid")) {
            info.putString("par_id", bean.et.get("pid"));
        }
        if (bean.et.containsKey("ntp")) {
            info.putInt("node_id", Integer.parseInt(bean.et.get("ntp")));
        }

        UserAccount userAccount = PushConfigFile.getLastUserInfo(context);
        if (userAccount != null) {
            info.putString("last_user", userAccount.getUserName());
        }
        intent.putExtra("msg_info", info);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, "我的鲁班");
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        int iconResId = AppPackageUtils.getProductType() == ProductType.CLOUD ? R.drawable.notifi_ic_cloud : R.drawable.notifi_ic_entp;
        String appName = AppPackageUtils.getProductType() == ProductType.CLOUD ? "我的鲁班" : "我的鲁班企业版";

        builder.setContentTitle(TextUtils.isEmpty(bean.tt) ? appName : bean.tt).setContentText(bean.ct).setTicker(bean.ct).setAutoCancel(true).setContentIntent(pendingIntent).setSmallIcon(iconResId);
        if (isLast) {
            if (CommonPNUtil.isAppForeground(context)) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            } else {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
        }
        Notification notification = builder.build();
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            sendTiXiaoMi(notification);
        }
        // Each message takes the next id from a shared counter, so messages posted in the same
        // millisecond keep separate notifications.
        notificationManager.notify(NOTIFY_ID.getAndIncrement(), notification);
    }


    // 流程扭转 消息通知
    private void sendProcessNotified(CommonPNUtil.PNMsgBean bean, boolean isLast) {

        if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE) {
            PUSH_SCHEME = "entp";
        }
        Intent intent = new Intent("com.myluban.push");
        intent.setData(Uri.parse(PUSH_SCHEME + "://abc"));
        intent.putExtra("startup_type", 1);

        Bundle info = new Bundle();
        // pushtype is taken from tp, which handleMsg has already matched as 5.
        info.putInt("pushtype", Integer.parseInt(bean.tp));
        info.putString("en_name", bean.en);
        info.putString("enterprise_id", bean.ei);
        info.putString("receiver_name", bean.ru);
        // Process id and name are optional and kept as strings.
        if (bean.et.containsKey("id")) {
            info.putString("processId", bean.et.get("id"));
        }
        if (bean.et.containsKey("nm")) {
            info.putString("processName", bean.et.get("nm"));
        }

        UserAccount userAccount = PushConfigFile.getLastUserInfo(context);
        if (userAccount != null) {
            info.putString("last_user", userAccount.getUserName());
        }
        intent.putExtra("msg_info", info);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, "我的鲁班");
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        int iconResId = AppPackageUtils.getProductType() == ProductType.CLOUD ? R.drawable.notifi_ic_cloud : R.drawable.notifi_ic_entp;
        String appName = AppPackageUtils.getProductType() == ProductType.CLOUD ? "我的鲁班" : "我的鲁班企业版";

        builder.setContentTitle(TextUtils.isEmpty(bean.tt) ? appName : bean.tt).setContentText(bean.ct).setTicker(bean.ct).setAutoCancel(true).setContentIntent(pendingIntent).setSmallIcon(iconResId);
        if (isLast) {
            if (CommonPNUtil.isAppForeground(context)) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            } else {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
        }
        Notification notification = builder.build();
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            sendTiXiaoMi(notification);
        }
        // Process messages draw ids from the same shared counter as output messages.
        notificationManager.notify(NOTIFY_ID.getAndIncrement(), notification);
    }


    // 针对小米手机，显示应用消息提示数
    private void sendTiXiaoMi(Notification notification) {
        try {
            // Reads the extraNotification field by reflection and calls its setMessageCount with
            // -1; where these members are absent the exception is printed and the notification is
            // still posted unchanged.
            Object miuiNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
            miuiNotification.getClass().getDeclaredMethod("setMessageCount", int.class).invoke(miuiNotification, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
