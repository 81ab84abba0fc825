/*
 * Keeps a push channel connected and passes its messages to a dispatcher. The constructor
 * registers this object as the channel's event listener. Disconnect events schedule a reconnect
 * with a growing delay, and a connect event resets the retry count. checkConnect starts an
 * immediate reconnect when the channel reports DISCONNECT.
 */
package com.selroria.lbcommon.network.CommonPush;

import static com.selroria.lbcommon.network.CommonPush.PNDataDef.LOG_TAG;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PNMgr implements IPNEvent {
    protected IPNChannel channel;
    protected IPNDispatcher dispatcher;
    protected int retryCount = 0;
    public ScheduledExecutorService timedExecutor;

    public PNMgr(IPNChannel channel, IPNDispatcher dispatcher) {
        this.channel = channel;
        this.channel.registerNotify(this);

        this.dispatcher = dispatcher;
    }

    public void checkConnect() {
        if (this.channel.getState() == PNDataDef.ChannelState.DISCONNECT) {
            printLog(LOG_TAG, "checkConnect status DISCONNECT");
            this.connect(0);
        } else {
            printLog(LOG_TAG, "checkConnect status CONNECTED");
        }
    }

    public IPNChannel getChannel() {
        return channel;
    }

    public IPNDispatcher getDispatcher() {
        return dispatcher;
    }

    public void onConnect() {
        retryCount = 0;
    }

    /**
     * For retryCount 1 to 5 the delays are 1, 2, 4, 8 and 16 minutes. The sixth consecutive
     * disconnect wraps the count back to 1, so the cycle restarts at 1 minute instead of growing
     * further.
     */
    public void onDisconnect() {
        retryCount++;
        if (retryCount >= 6)
            retryCount = 1;
        connect((int) Math.pow(2, retryCount - 1));
    }

    /**
     * The single-thread scheduler is created on first use; synchronized keeps two callers from
     * each creating one.
     */
    protected synchronized void connect(final int minute) {
        if (timedExecutor == null) {
            timedExecutor = Executors.newScheduledThreadPool(1);
        }

        timedExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                channel.startConnect();
            }
        }, minute, TimeUnit.MINUTES);
    }

    public void onMessage(String data) {
        if (dispatcher != null) {
            dispatcher.onMessageReceived(data);
        }
    }

    /**
     * Has an empty body, so the log calls in this class print nothing unless a subclass overrides
     * it.
     */
    protected void printLog(String tag, String text) {

    }
}
