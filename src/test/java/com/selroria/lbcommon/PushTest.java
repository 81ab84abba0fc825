/*
 * Connects a WebSocketChannel to the backend's push URL and drives it through a PNMgr subclass
 * that records each connect delay before delegating. The dispatcher puts every received message on
 * a queue, so tests wait with timed polls instead of callbacks. One test pushes a message to the
 * user until it arrives. The other signs in with a refused password and expects a first attempt at
 * delay 0, then a retry at delay 1. After each test the channel is disconnected and the manager's
 * timed executor is stopped, so no scheduled retry outlives the test.
 */
package com.selroria.lbcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.selroria.lbcommon.network.CommonPush.CommonPNUtil;
import com.selroria.lbcommon.network.CommonPush.IPNDispatcher;
import com.selroria.lbcommon.network.CommonPush.PNDataDef;
import com.selroria.lbcommon.network.CommonPush.PNMgr;
import com.selroria.lbcommon.network.CommonPush.WebSocketChannel;
import com.selroria.lubanmobile.util.Md5Utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Push messages: WebSocketChannel and PNMgr against the stand-in's push socket. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Filled on the channel's thread and read from the test thread, hence a blocking queue read
     * with a timeout.
     */
    final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    final BlockingQueue<Integer> connectDelays = new LinkedBlockingQueue<>();
    final WebSocketChannel channel = new WebSocketChannel();
    final PNMgr mgr = new PNMgr(channel, new IPNDispatcher() {
        public void onMessageReceived(String data) {
            messages.add(data);
        }
    }) {
        @Override
        protected void connect(int minute) {
            // The delay is recorded before super.connect, so scheduling behaves exactly as in
            // PNMgr.
            connectDelays.add(minute);
            super.connect(minute);
        }
    };

    /** Connects as PushService does: the user name as hex, the password's MD5. */
    void connect(String password) throws Exception {
        PNDataDef.ChannelInitArg arg = new PNDataDef.ChannelInitArg();
        arg.url = Backend.server().getPushUrl() + "?username=" + CommonPNUtil.stringToHexString("demo")
                + "&password=" + Md5Utils.md5(password) + "&productId=28";
        channel.init(arg);
        mgr.checkConnect();
    }

    @After
    public void close() {
        channel.disConnect();
        // timedExecutor can be null when nothing was scheduled; shutdownNow drops any pending
        // retry.
        if (mgr.timedExecutor != null) mgr.timedExecutor.shutdownNow();
    }

    @Test
    public void messagesReachTheDispatcher() throws Exception {
        connect("demo123");
        // Waits up to 100 rounds of 50 ms for the channel to report CONNECTED.
        for (int i = 0; i < 100 && channel.getState() != PNDataDef.ChannelState.CONNECTED; i++) Thread.sleep(50);
        assertEquals(PNDataDef.ChannelState.CONNECTED, channel.getState());
        JsonObject item = new JsonObject();
        item.addProperty("tp", 1);
        item.addProperty("tt", "协作通知");
        item.addProperty("ct", "您有新的协作");
        // Sent again until the server has registered the connection too.
        String message = null;
        for (int i = 0; i < 20 && message == null; i++) {
            // Up to 20 sends, each followed by a half-second wait, so the server gets up to about
            // 10 s to register the connection.
            Backend.server().push().send("demo", item.deepCopy());
            message = messages.poll(500, TimeUnit.MILLISECONDS);
        }
        assertTrue(message, message.contains("您有新的协作"));
    }

    @Test
    public void aRefusedConnectionIsRetriedLater() throws Exception {
        connect("demo124");
        // The first attempt comes from checkConnect with delay 0.
        assertEquals(0, (int) connectDelays.poll(5, TimeUnit.SECONDS));
        // Closed by the server: the next try is scheduled a minute later.
        assertEquals(1, (int) connectDelays.poll(10, TimeUnit.SECONDS));
        assertEquals(PNDataDef.ChannelState.DISCONNECT, channel.getState());
    }
}
