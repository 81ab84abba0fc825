// Stand-in backend (not part of the app): the route table and the request/response types of the
// stand-in server. A route is a server name, an HTTP method and a path pattern with {vars}.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Router {

    public interface Handler {
        /** Returns a Resp, a String (text), byte[], null (empty 200) or anything Gson writes. */
        Object handle(Req req) throws Exception;
    }

    /** Thrown by a handler: answered as HTTP 500 with an LbExceptionInfo body, as the app reads it. */
    public static class Fail extends RuntimeException {
        public final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static class Resp {
        public int status = 200;
        public String contentType;
        public byte[] body;
        public final Map<String, String> headers = new HashMap<>();

        public Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Resp html(String html) {
            return new Resp(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public Resp header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public static class Req {
        public final StubServer server;
        public final String method;
        public final String serverName;
        public final String path;
        public final Map<String, String> vars = new HashMap<>();
        public final Map<String, String> query;
        public final Headers headers;
        public final byte[] body;

        Req(StubServer server, String method, String serverName, String path, String rawQuery, Headers headers, byte[] body) {
            this.server = server;
            this.method = method;
            this.serverName = serverName;
            this.path = path;
            this.query = parseForm(rawQuery);
            this.headers = headers;
            this.body = body;
        }

        public Store store() {
            return server.store();
        }

        public String var(String name) {
            return vars.get(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JsonElement json() {
            try {
                return new JsonParser().parse(text());
            } catch (RuntimeException e) {
                throw new Fail(1000, "请求数据格式错误");
            }
        }

        public Map<String, String> form() {
            return parseForm(text());
        }

        public String cookie(String name) {
            List<String> values = headers.get("Cookie");
            if (values == null) return null;
            for (String line : values) {
                for (String pair : line.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && pair.substring(0, eq).trim().equals(name)) return pair.substring(eq + 1).trim();
                }
            }
            return null;
        }

        /** The signed-in session; code 1002 makes the app sign in again and retry. */
        public Store.Session session() {
            Store.Session s = store().session(cookie(Store.SESSION_COOKIE));
            if (s == null) throw new Fail(1002, "会话已过期，请重新登录");
            return s;
        }
    }

    private static class Route {
        String method;
        String server;
        String[] parts;
        Handler handler;
    }

    private final List<Route> routes = new ArrayList<>();

    public void add(String method, String server, String pattern, Handler handler) {
        Route r = new Route();
        r.method = method;
        r.server = server.toLowerCase();
        r.parts = pattern.split("/");
        r.handler = handler;
        routes.add(r);
    }

    /** Finds the handler and fills req.vars, or returns null. */
    Handler match(Req req) {
        String[] parts = req.path.split("/");
        for (Route r : routes) {
            if (!r.method.equals(req.method) || !r.server.equals(req.serverName.toLowerCase()) || r.parts.length != parts.length) {
                continue;
            }
            Map<String, String> vars = new HashMap<>();
            boolean ok = true;
            for (int i = 0; i < parts.length && ok; i++) {
                String p = r.parts[i];
                if (p.startsWith("{") && p.endsWith("}")) {
                    vars.put(p.substring(1, p.length() - 1), decode(parts[i]));
                } else {
                    ok = p.equals(parts[i]);
                }
            }
            if (ok) {
                req.vars.putAll(vars);
                return r.handler;
            }
        }
        return null;
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) map.put(decode(pair), "");
            else map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return map;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
