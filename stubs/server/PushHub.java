// Stand-in backend (not part of the app): the realtime push channel (server name msgPushRealtime).
// The app's WebSocketChannel connects to ws://127.0.0.1:<wsPort>/push?username=<hex of the
// lower-case name>&password=...&productId=..&clientVersion=..&machinecode=..&isNew=true and sends
// nothing itself; it receives {"time":"<ms>","datas":[{tp,ct,en,tt,ru,ei,et}]} messages, which
// BVPNDispatcher reads (tp 1 CO, 2 output, 3 reform, 4 patrol, 5 process).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushHub extends WebSocketServer {
    private final Store store;
    private final Map<WebSocket, String> users = new ConcurrentHashMap<>();

    public PushHub(int port, Store store) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.store = store;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Map<String, String> q = Router.parseForm(URI.create(handshake.getResourceDescriptor()).getRawQuery());
        String username = fromHex(q.get("username"));
        if (username != null && Store.passwordMatches(store.user(username), q.get("password"))) {
            users.put(conn, username.toLowerCase());
        } else {
            conn.close(CloseFrame.POLICY_VALIDATION, "invalid user or password");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        users.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // The client sends no frames of its own; keep-alive is done with WebSocket ping/pong.
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null) users.remove(conn);
    }

    /**
     * Records one message for the user (store list "pushMessages") and sends it to the user's open
     * connections. item holds the PNMsgBean fields: tp, tt (title), ct (text), en, ei, et.
     */
    public void send(String username, JsonObject item) {
        item.addProperty("ru", username);
        JsonObject msg = new JsonObject();
        msg.addProperty("time", String.valueOf(System.currentTimeMillis()));
        JsonArray datas = new JsonArray();
        datas.add(item);
        msg.add("datas", datas);
        JsonObject record = msg.deepCopy();
        record.addProperty("username", username);
        store.add("pushMessages", record);
        for (Map.Entry<WebSocket, String> e : users.entrySet()) {
            if (e.getValue().equalsIgnoreCase(username) && e.getKey().isOpen()) e.getKey().send(msg.toString());
        }
    }

    /** Inverse of CommonPNUtil.stringToHexString. */
    static String fromHex(String hex) {
        if (hex == null || hex.isEmpty() || hex.length() % 2 != 0) return null;
        try {
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            return new String(b, StandardCharsets.UTF_8);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
