/*
 * Implements the push channel over a Java-WebSocket client that uses Draft_17 and the headers
 * given to init. startConnect replaces any current client with a new one and connects
 * asynchronously. The inner client's callbacks update the shared state field and tell the
 * registered IPNEvent about opens, messages and unrequested closes. A requested close sets a
 * per-client flag, so late callbacks from that client notify no listener, and PNMgr does not
 * schedule a reconnect after disConnect.
 */
package com.selroria.lbcommon.network.CommonPush;

import static com.selroria.lbcommon.network.CommonPush.PNDataDef.LOG_TAG;

import java.net.URI;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketChannel implements IPNChannel {
    private PNDataDef.ChannelInitArg param = null;
    private PNDataDef.ChannelState state = PNDataDef.ChannelState.DISCONNECT;
    private IPNEvent notify = null;
    private SocketClient client = null;

    @Override
    public void registerNotify(IPNEvent listener) {
        this.notify = listener;
    }

    @Override
    public boolean init(PNDataDef.ChannelInitArg param) {
        this.param = param;
        return true;
    }

    @Override
    public PNDataDef.ChannelState getState() {
        // Live status from the current connection wins over the cached field, and a closing
        // connection counts as DISCONNECT. The field is returned only when the connection reports
        // none of these states.
        WebSocket conn = (this.client != null) ? this.client.getConnection() : null;

        if (conn == null) {
            return PNDataDef.ChannelState.DISCONNECT;
        } else if (conn.isClosed() || conn.isClosing()) {
            return PNDataDef.ChannelState.DISCONNECT;
        } else if (conn.isConnecting()) {
            return PNDataDef.ChannelState.CONNECT_ING;
        } else if (conn.isOpen()) {
            return PNDataDef.ChannelState.CONNECTED;
        }

        return this.state;
    }

    @Override
    public boolean startConnect() {
        boolean ret = true;

        // While a connect is in progress, a second call returns true without starting another
        // client.
        if (this.state == PNDataDef.ChannelState.CONNECT_ING) {
            return ret;
        }

        try {
            // Closing the old client first sets its closed flag, so its later onClose does not
            // fire onDisconnect and trigger an extra reconnect.
            disConnect();

            this.state = PNDataDef.ChannelState.CONNECT_ING;

            printLog(LOG_TAG, "start asy-connect");
            // A connect timeout of 0 is passed to the library. If init was never called, param is
            // null, and the resulting exception is caught below, which makes the method return
            // false.
            this.client = new SocketClient(URI.create(this.param.url), new Draft_17(), param.conHeaders, 0);
            this.client.connect();
            ret = true;
        } catch (Exception e) {
            printLog(LOG_TAG, "startConnect exception " + e.getMessage());

            this.state = PNDataDef.ChannelState.DISCONNECT;
            ret = false;
        }

        return ret;
    }

    @Override
    public void disConnect() {
        if (this.client != null) {
            this.state = PNDataDef.ChannelState.DISCONNECT;
            printLog(LOG_TAG, "pre asy-disconnect");
            this.client.close();
            this.client = null;
        }
    }


    protected void printLog(String tag, String text) {
    }

    private class SocketClient extends WebSocketClient {
        /**
         * Volatile because close runs on the caller's thread, while the library reads the flag in
         * callbacks on its own thread.
         */
        protected volatile boolean isClosedFlag = false;

        public SocketClient(URI serverUri) {
            super(serverUri);
        }

        public SocketClient(URI serverUri, Draft protocolDraft) {
            super(serverUri, protocolDraft);
        }

        public SocketClient(URI serverUri, Draft protocolDraft, Map<String, String> httpHeaders, int connectTimeout) {
            super(serverUri, protocolDraft, httpHeaders, connectTimeout);
        }


        @Override
        public void close() {
            this.isClosedFlag = true;
            super.close();
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            printLog(LOG_TAG, "websocket connect success");

            // An open that arrives after close was requested is shut down again instead of being
            // reported as connected.
            if (this.isClosedFlag) {
                close();
            } else {
                state = PNDataDef.ChannelState.CONNECTED;
                if (notify != null) {
                    notify.onConnect();
                }
            }
        }

        @Override
        public void onMessage(String message) {
            if (message != null) {
                printLog(LOG_TAG, String.format("websocket recv message , msg-len:%d", message.length()));

                if (this.isClosedFlag) {
                    close();
                } else {
                    if (notify != null) {
                        notify.onMessage(message);
                    }
                }
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (reason != null && !reason.isEmpty()) {
                printLog(LOG_TAG, String.format("websocket onClose , %s", reason));
            } else {
                printLog(LOG_TAG, "websocket onClose");
            }


            // Only unrequested closes mark the channel down and call onDisconnect; for a requested
            // close, disConnect has already set DISCONNECT.
            if (!this.isClosedFlag) {
                state = PNDataDef.ChannelState.DISCONNECT;
                if (notify != null) {
                    notify.onDisconnect();
                }
            }
        }

        @Override
        public void onError(Exception ex) {
            printLog(LOG_TAG, "websocket error " + ex.getMessage());
            // Errors update the state but notify no listener; notification is left to onClose.
            state = PNDataDef.ChannelState.DISCONNECT;
            if (this.isClosedFlag) {
                ;
            } else {

            }
        }

        @Override
        public void run() {
            try {
                super.run();
            } catch (AssertionError e) {
                onError(new Exception("java.lang.AssertionError"));
            } catch (Exception e) {
                onError(e);
            }
        }

    }
}
