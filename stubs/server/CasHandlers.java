// Stand-in backend (not part of the app): the CAS server's endpoints: server list, the CAS login
// form and its post (CasAuthMgr.checkCasAccount), enterprise list and switch, heartbeat, logout.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class CasHandlers {
    static final String LOGGED_IN_PAGE = "<html><body><h2>Log In Successful</h2>"
            + "<p>You have successfully logged into the Central Authentication Service.</p></body></html>";

    /** Login tickets handed out with the form; each one is good for a single post. */
    private static final Set<String> loginTickets = new HashSet<>();

    static void register(Router r) {
        // GetServerUrlJob / LoginJob: every server name, each pointing at this server.
        r.add("GET", "CAS", "rs/casLogin/serverUrl", req -> {
            JsonArray list = new JsonArray();
            for (String name : StubServer.SERVER_NAMES) list.add(serverAddr(name, req.server.urlOf(name)));
            list.add(serverAddr(StubServer.PUSH_NAME, req.server.urlOf(StubServer.PUSH_NAME)));
            return list;
        });

        // CasAuthMgr.getCheckAccountArg: the login form with lt/execution/_eventId, or the
        // "successfully logged into" page while the session cookie is still good.
        r.add("GET", "CAS", "login", req -> {
            if (req.store().session(req.cookie(Store.SESSION_COOKIE)) != null) return Router.Resp.html(LOGGED_IN_PAGE);
            String lt = "LT-" + UUID.randomUUID();
            synchronized (loginTickets) {
                loginTickets.add(lt);
            }
            return Router.Resp.html("<html><body><form method=\"post\" action=\"login\">"
                    + "<input type=\"text\" name=\"username\"/><input type=\"password\" name=\"password\"/>"
                    + "<input type=\"hidden\" name=\"lt\" value=\"" + lt + "\"/>"
                    + "<input type=\"hidden\" name=\"execution\" value=\"e1s1\"/>"
                    + "<input type=\"hidden\" name=\"_eventId\" value=\"submit\"/>"
                    + "<input type=\"submit\" name=\"submit\" value=\"登录\"/></form></body></html>");
        });

        // CasAuthMgr.checkAccount: checks ticket, user and password; sets the session cookie.
        r.add("POST", "CAS", "login", req -> {
            Map<String, String> form = req.form();
            boolean ticketOk;
            synchronized (loginTickets) {
                ticketOk = loginTickets.remove(form.get("lt"));
            }
            if (!ticketOk) throw new Router.Fail(1003, "登录已失效，请重新登录");
            JsonObject user = req.store().user(form.get("username"));
            if (!Store.passwordMatches(user, form.get("password"))) throw new Router.Fail(1003, "用户名或密码错误");
            Store.Session s = req.store().newSession(user.get("username").getAsString());
            return Router.Resp.html(LOGGED_IN_PAGE).header("Set-Cookie", Store.SESSION_COOKIE + "=" + s.id + "; Path=/");
        });

        // CasAuthMgr.getEnterpristList: the enterprises the signed-in user belongs to.
        r.add("POST", "CAS", "rs/casLogin/companyList", req -> {
            Store.Session s = req.session();
            JsonArray list = new JsonArray();
            for (JsonElement e : req.store().list("enterprises")) {
                JsonObject ent = e.getAsJsonObject();
                if (member(ent, s.username) == null) continue;
                JsonObject info = new JsonObject();
                info.add("enterpriseId", ent.get("enterpriseId"));
                info.add("enterpriseName", ent.get("enterpriseName"));
                list.add(info);
            }
            return list;
        });

        // ChangeEnterpriseJob: switches the session's enterprise; 1001 when not a member.
        r.add("GET", "CAS", "rs/casLogin/changeEnterprise/{epid}", req -> {
            Store.Session s = req.session();
            JsonObject ent = req.store().find("enterprises", "enterpriseId", req.var("epid"));
            JsonObject m = ent == null ? null : member(ent, s.username);
            if (m == null) throw new Router.Fail(1001, "您不是该企业的成员");
            s.enterpriseId = ent.get("enterpriseId").getAsInt();
            JsonObject user = req.store().user(s.username);
            JsonObject res = new JsonObject();
            res.add("authCodes", m.get("authCodes"));
            res.add("deployType", ent.get("deployType"));
            res.add("realname", user.get("realname"));
            res.add("roleName", m.get("roleName"));
            res.add("username", user.get("username"));
            res.addProperty("systemCurrentTime", System.currentTimeMillis());
            return res;
        });

        // CasAuthMgr.keepAlive: touching the session keeps it from expiring.
        r.add("GET", "CAS", "rs/casLogin/heartBeat", req -> {
            req.session();
            return "ok";
        });

        // AccountSetLogoutJob: ends the session and clears the cookie.
        r.add("GET", "CAS", "rs/casLogin/logout", req -> {
            req.store().endSession(req.cookie(Store.SESSION_COOKIE));
            return new Router.Resp(200, "text/plain; charset=UTF-8", "ok".getBytes("UTF-8"))
                    .header("Set-Cookie", Store.SESSION_COOKIE + "=; Path=/; Max-Age=0");
        });
    }

    static JsonObject member(JsonObject enterprise, String username) {
        for (JsonElement e : enterprise.getAsJsonArray("members")) {
            if (e.getAsJsonObject().get("username").getAsString().equalsIgnoreCase(username)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject serverAddr(String name, String url) {
        JsonObject o = new JsonObject();
        o.addProperty("serverName", name);
        o.addProperty("serverURL", url);
        return o;
    }
}
