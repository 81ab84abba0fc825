/*
 * Tests push handling under Robolectric with a StubServer that also serves a push channel. The
 * first test saves demo as last user, points PushConfigFile at the server's push addresses and
 * queues one message. It then starts PushService and polls the notification manager until the
 * queued message arrives by offline pull and a second arrives over the realtime connection. It
 * also checks that confirming the receive time empties the offline queue. The second test binds an
 * XG account, checks receiver log lines, and checks the manifest receivers for two vendor push
 * actions.
 */
package com.selroria.mylubancommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.selroria.lbcommon.network.UnifiedAuth.ServerAddrMgr;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.myluban.login.StartupActivity;
import com.selroria.mylubancommon.commondata.UserInfoExt;
import com.selroria.mylubancommon.network.PushNotification.BVPNDispatcher;
import com.selroria.mylubancommon.network.PushNotification.CommonPNUtil;
import com.selroria.mylubancommon.network.PushNotification.PushConfigFile;
import com.selroria.mylubancommon.network.PushNotification.PushService;
import com.selroria.mylubancommon.network.PushNotification.xinge.MZMessageReceiver;
import com.selroria.mylubancommon.network.PushNotification.xinge.XMMessageReceiver;
import com.selroria.mylubancommon.util.AppPrefs;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import server.StubServer;

/** PushService as the home screen starts it: offline messages pulled at connect, realtime messages over the push channel, the notifications and the screen they open. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Builds a type-1 push payload for enterprise 101. tt becomes the notification title, and
     * et.coid is the tag the notification is looked up by.
     */
    static JsonObject coMessage(String coid, String title) {
        JsonObject item = new JsonObject();
        item.addProperty("tp", "1");
        item.addProperty("tt", title);
        item.addProperty("ct", "请查看协作");
        item.addProperty("en", "星筑示范建设集团");
        item.addProperty("ei", "101");
        JsonObject et = new JsonObject();
        et.addProperty("coid", coid);
        item.add("et", et);
        return item;
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 seconds, for the notification with this tag and id
     * 0. When resend is given it runs on the first pass and every 20th, about once a second.
     */
    static Notification waitForNotification(ShadowNotificationManager manager, String tag, Runnable resend) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (resend != null && i % 20 == 0) resend.run();
            Backend.idle();
            Notification n = manager.getNotification(tag, 0);
            if (n != null) return n;
            Thread.sleep(50);
        }
        throw new AssertionError("no notification " + tag);
    }

    @Test
    public void offlineAndRealtimeMessagesAreNotified() throws Exception {
        Backend.signIn(server);
        Context context = AppContext.getContext();
        UserInfoExt user = new UserInfoExt();
        user.setUserName("demo");
        user.setPassword(Md5Utils.md5("demo123"));
        // The saved last user comes back as last_user in the notification's bundle.
        AppPrefs.saveLastUserInfo(user);
        // Both push addresses are taken from ServerAddrMgr, under msgPushRealtime and msgPush.
        PushConfigFile.setPushAddr(context, ServerAddrMgr.Instance().get("msgPushRealtime"));
        PushConfigFile.setPullOfflineMessageAddr(context, ServerAddrMgr.Instance().get("msgPush"));
        // Queued before the service starts, so it can only arrive through the offline pull.
        server.push().send("demo", coMessage("co-1001", "新协作"));

        // Flags 0 and start id 1 run onStartCommand as a normal start would. The finally block
        // destroys the service so its connection does not outlive the test.
        ServiceController<PushService> service = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        try {
            ShadowNotificationManager manager = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
            Notification offline = waitForNotification(manager, "co-1001", null);
            assertEquals("新协作", offline.extras.getString(Notification.EXTRA_TITLE));
            // Once a message has arrived, a receive time is stored for the user.
            String time = PushConfigFile.getLastPushReceviceTime(context, "demo");
            assertFalse(time.isEmpty());
            // The saved intent is resolved through the package manager, so the check covers the
            // manifest declaration and not only the intent's class.
            Intent opens = shadowOf(offline.contentIntent).getSavedIntent();
            assertEquals(StartupActivity.class.getName(), context.getPackageManager().resolveActivity(opens, 0).activityInfo.name);
            Bundle info = opens.getBundleExtra("msg_info");
            assertEquals(BVPNDispatcher.PN_TYPE_CO, info.getInt("pushtype"));
            assertEquals("co-1001", info.getString("co_id"));
            assertEquals("demo", info.getString("last_user"));

            // Realtime: sent again until the push channel has connected; the same coid keeps one notification.
            Notification realtime = waitForNotification(manager, "co-2002", () -> server.push().send("demo", coMessage("co-2002", "协作更新")));
            // Realtime messages for the same coid share one notification, looked up here by the
            // tag co-2002.
            assertEquals("协作更新", realtime.extras.getString(Notification.EXTRA_TITLE));
            // A realtime message is also broadcast to the application with
            // ACTION_PUSH_MESSAGE_COME.
            assertTrue(shadowOf(AppContext.getInstance()).getBroadcastIntents().stream().anyMatch(i -> BVPNDispatcher.ACTION_PUSH_MESSAGE_COME.equals(i.getAction())));

            // Once the device confirms the last time, the server has no offline messages older than it.
            String last = PushConfigFile.getLastPushReceviceTime(context, "demo");
            // The update time read back equal to the sent value shows the send was stored. An
            // offline pull with the md5 of the password then returns an empty string.
            CommonPNUtil.sendLastTimeToServer(context, last, false);
            assertEquals(last, PushConfigFile.getUpDateTime(context, "demo"));
            assertEquals("", CommonPNUtil.getOffLineMsg(context, "demo", Md5Utils.md5("demo123")));
        } finally {
            service.destroy();
        }
    }

    /** The push clients' receivers are declared for what the clients send: XG's binding feedback and message reach MessageReceiver. */
    @Test
    public void pushClientsDeliverToTheirReceivers() {
        Context context = AppContext.getContext();
        // Set only for the duration of bindAccount and cleared in finally, even if the call
        // throws, so no later test sees it.
        System.setProperty("stub.push.message", "新协作");
        try {
            XGPushManager.bindAccount(context, "cloud_demo", null);
        } finally {
            System.clearProperty("stub.push.message");
        }
        Backend.idle();
        List<String> logs = new ArrayList<>();
        // Delivery is checked through log lines under tag zt, not through a notification.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("zt")) logs.add(item.msg);
        assertTrue(logs.toString(), logs.contains("--------------------onRegisterResult--------------------"));
        assertTrue(logs.toString(), logs.contains("--------------------onTextMessage--------------------"));

        PackageManager pm = context.getPackageManager();
        // Each pair holds a broadcast action and the receiver class that must handle it in this
        // package.
        String[][] expected = {{MzPushMessageReceiver.ACTION_MESSAGE, MZMessageReceiver.class.getName()},
                {"com.xiaomi.mipush.RECEIVE_MESSAGE", XMMessageReceiver.class.getName()}};
        for (String[] e : expected) {
            List<ResolveInfo> found = pm.queryBroadcastReceivers(new Intent(e[0]).setPackage(context.getPackageName()), 0);
            // Exactly one receiver may match each action, and it must be the expected class.
            assertTrue(e[0], found.size() == 1 && found.get(0).activityInfo.name.equals(e[1]));
        }
    }
}
