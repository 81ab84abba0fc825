/*
 * Stand-in backend (not part of the app): a small working replacement of the app's servers
 * (CAS, LBBV, pdscommon, bimco, feedback, myluban, ...) for running and testing the app here.
 *
 * Start:   java -cp <classes of stubs/server + gson + Java-WebSocket> [-Dserver.port=8090] server.StubServer
 *          (run from the project root, so stubs/server/data.json is found; or have server/data.json
 *          on the class path). Tests: StubServer s = StubServer.start(0); s.getBaseUrl(); s.stop();
 * Settings (system properties): server.port   HTTP port, 0 (default) = a free port
 *                               server.wsPort push WebSocket port, 0 (default) = a free port
 * Point the app at it: type http://127.0.0.1:<port> as the server address on the login screen
 * (LoginActivity strips a trailing "/" and registers it as the "CAS" address). LoginJob then reads
 * rs/casLogin/serverUrl, which gives every server name an address of this server:
 * CAS = http://127.0.0.1:<port>, any other name = http://127.0.0.1:<port>/<name>, and
 * msgPushRealtime = ws://127.0.0.1:<wsPort>/push. The user and password are in data.json.
 *
 * Sign-in (CAS form post) sets the cookie JSESSIONID, which every later call must carry.
 * Errors are answered as the app reads them: HTTP 500 with an LbExceptionInfo body
 * ({"infoCode":..,"message":..}); 1002 = session expired (the app signs in again and retries),
 * 1001 = not a member of that enterprise, 1003 = wrong user or password, 1004 = app is up to date,
 * 1014 = file not found, 1015 = upload address expired, 1000 = any other refusal.
 *
 * Adding endpoints: one class per area with a static register(Router) (see CasHandlers,
 * LbcommonHandlers), called from the constructor below; a new server name goes into SERVER_NAMES.
 * Push messages to a signed-in device: push().send(username, item) (see PushHub).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    /** Every server name the app asks ServerAddrMgr for; each but CAS is served under /<name>. */
    static final String[] SERVER_NAMES = {"CAS", "LBBV", "pdscommon", "bimco", "feedback", "myluban", "boss",
            "LBprocess", "ac", "msgPush"};
    static final String PUSH_NAME = "msgPushRealtime";

    static final Gson GSON = new Gson();

    private final Store store;
    private final Router router = new Router();
    private HttpServer http;
    private ExecutorService executor;
    private PushHub push;

    private StubServer(Store store) {
        this.store = store;
        CasHandlers.register(router);
        LbcommonHandlers.register(router);
        LibmodulebridgeHandlers.register(router);
        MylubanHandlers.register(router);
        MylubancommonHandlers.register(router);
        LibcoHandlers.register(router);
        LibtaskHandlers.register(router);
        LibbbsHandlers.register(router);
        LibfriendHandlers.register(router);
        SurveyHandlers.register(router);
        MineHandlers.register(router);
        DrawingsHandlers.register(router);
        LibbossHandlers.register(router);
        BimviewBHandlers.register(router);
        BimviewCHandlers.register(router);
        BimviewDHandlers.register(router);
        BimviewAHandlers.register(router);
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(Integer.getInteger("server.port", 0));
        System.out.println("StubServer: " + s.getBaseUrl() + "  push: " + s.getPushUrl());
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(Store.load());
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newCachedThreadPool();
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::serve);
        s.http.start();
        int wsPort = Integer.getInteger("server.wsPort", 0);
        if (wsPort == 0) {
            try (ServerSocket probe = new ServerSocket(0)) {
                wsPort = probe.getLocalPort();
            }
        }
        s.push = new PushHub(wsPort, s.store);
        s.push.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try {
            push.stop();
        } catch (Exception ignored) {
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String getPushUrl() {
        return "ws://127.0.0.1:" + push.getPort() + "/push";
    }

    /** The address ServerAddrMgr gets for a server name. */
    public String urlOf(String name) {
        if (name.equals(PUSH_NAME)) return getPushUrl();
        return name.equals("CAS") ? getBaseUrl() : getBaseUrl() + "/" + name;
    }

    public Store store() {
        return store;
    }

    public PushHub push() {
        return push;
    }

    private void serve(HttpExchange ex) throws IOException {
        Router.Resp resp;
        try {
            // The first path segment names the server when it is one; everything else is CAS's.
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            String serverName = "CAS";
            int slash = path.indexOf('/');
            String first = slash < 0 ? path : path.substring(0, slash);
            for (String name : SERVER_NAMES) {
                if (name.equalsIgnoreCase(first) && !name.equals("CAS")) {
                    serverName = name;
                    path = slash < 0 ? "" : path.substring(slash + 1);
                }
            }
            Router.Req req = new Router.Req(this, ex.getRequestMethod(), serverName, path,
                    ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), readAll(ex.getRequestBody()));
            Router.Handler handler = router.match(req);
            resp = handler == null
                    ? new Router.Resp(404, "text/plain; charset=UTF-8", ("no such endpoint: " + ex.getRequestMethod() + " "
                    + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8))
                    : toResp(handler.handle(req));
        } catch (Router.Fail f) {
            resp = error(f.code, f.getMessage());
        } catch (Exception e) {
            resp = error(-1, e.toString());
        }
        for (Map.Entry<String, String> h : resp.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        if (resp.contentType != null) ex.getResponseHeaders().set("Content-Type", resp.contentType);
        byte[] body = resp.body == null ? new byte[0] : resp.body;
        ex.sendResponseHeaders(resp.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
        ex.close();
    }

    private static Router.Resp toResp(Object result) {
        if (result instanceof Router.Resp) return (Router.Resp) result;
        if (result == null) return new Router.Resp(200, null, null);
        if (result instanceof byte[]) return new Router.Resp(200, "application/octet-stream", (byte[]) result);
        if (result instanceof String) return new Router.Resp(200, "text/plain; charset=UTF-8", ((String) result).getBytes(StandardCharsets.UTF_8));
        String json = result instanceof JsonElement ? result.toString() : GSON.toJson(result);
        return new Router.Resp(200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The LbExceptionInfo body RestInvoker and FileDownloader parse from an HTTP 500. */
    static Router.Resp error(int code, String message) {
        JsonObject info = new JsonObject();
        info.addProperty("infoCode", code);
        info.addProperty("infoName", "E" + code);
        info.addProperty("message", message);
        info.addProperty("fitTo", message);
        return new Router.Resp(500, "application/json; charset=UTF-8", info.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Servers called through the app's other converters wrap the payload: MlRestMethod reads
    // MlCommonRes {"code":1,"msg":"","data":..} (success when code is 1), MLCenterRestMethod reads
    // MLCenterResponse {"code":..,"msg":"","success":true,"result":..}.

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
