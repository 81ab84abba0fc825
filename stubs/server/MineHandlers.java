// Stand-in backend (not part of the app): endpoints called by the mine module's jobs (LBBV):
// following or unfollowing departments (the list and the topping are MylubanHandlers'), and the
// customer service chat: its address, and a plain chat page served at that address.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class MineHandlers {

    static void register(Router r) {
        // SetAttentionDeptJob: follows or unfollows each listed department; 1005 for an unknown one.
        r.add("POST", "LBBV", "rs/bvm/attentionDepartment/attentionDepartment", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            boolean attention = arg.has("attention") && arg.get("attention").getAsBoolean();
            synchronized (req.store()) {
                for (JsonElement id : arg.getAsJsonArray("deptIds")) {
                    JsonObject d = req.store().find("departments", "deptId", id.getAsString());
                    if (d == null || d.get("epid").getAsInt() != s.enterpriseId) throw new Router.Fail(1005, "该项目部已被删除");
                }
                for (JsonElement id : arg.getAsJsonArray("deptIds")) {
                    for (JsonElement e : req.store().list("deptAttentions")) {
                        JsonObject m = e.getAsJsonObject();
                        if (m.get("username").getAsString().equalsIgnoreCase(s.username) && m.get("deptId").getAsString().equals(id.getAsString())) {
                            req.store().list("deptAttentions").remove(m);
                            break;
                        }
                    }
                    if (attention) {
                        JsonObject m = new JsonObject();
                        m.addProperty("username", s.username);
                        m.addProperty("deptId", id.getAsString());
                        m.addProperty("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
                        req.store().add("deptAttentions", m);
                    }
                }
            }
            return new JsonObject();
        });

        // GetIMCCWebChatAddressJob: the address of the chat page for the signed-in user.
        r.add("GET", "LBBV", "rs/imcc/webChatAddress", req ->
                req.server.urlOf("LBBV") + "/imcc/chat?user=" + java.net.URLEncoder.encode(req.session().username, "UTF-8"));

        // The chat page the web view loads.
        r.add("GET", "LBBV", "imcc/chat", req -> Router.Resp.html("<html><head><meta charset=\"utf-8\"><title>在线客服</title></head>"
                + "<body><h3>在线客服</h3><p>您好，" + req.query.getOrDefault("user", "").replace("<", "&lt;")
                + "，请描述您的问题。</p><input type=\"file\" accept=\"image/*\"></body></html>"));
    }
}
