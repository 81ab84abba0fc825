// Stand-in backend (not part of the app): endpoints called by myluban's jobs and screens: the
// department tree, department list, followed departments, topping and combined search (LBBV;
// department details are LibmodulebridgeHandlers'), and the pass account server "ac": register,
// set password, forgotten password.
// The verification code an SMS would carry is the setting server.smsCode, else random; it is
// printed and kept in the store's "smsCodes" list.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Random;
import java.util.UUID;

class MylubanHandlers {

    static void register(Router r) {
        // GetDeptsJob: the organisation tree of the session's enterprise, departments as type 1.
        r.add("GET", "LBBV", "rs/bvm/projectinfo/listEpOrgInfo", req -> {
            Store.Session s = req.session();
            JsonArray list = new JsonArray();
            for (JsonObject org : of(req, "orgs", s.enterpriseId)) {
                JsonObject node = new JsonObject();
                node.add("orgId", org.get("orgId"));
                node.add("orgName", org.get("orgName"));
                node.add("parentId", org.get("parentId"));
                node.add("type", org.get("type"));
                node.addProperty("epid", s.enterpriseId);
                list.add(node);
            }
            for (JsonObject d : of(req, "departments", s.enterpriseId)) {
                JsonObject node = new JsonObject();
                node.add("orgId", d.get("deptId"));
                node.add("orgName", d.get("deptName"));
                node.add("parentId", d.get("orgId"));
                node.addProperty("type", 1);
                node.addProperty("epid", s.enterpriseId);
                JsonObject info = new JsonObject();
                info.add("uuid", d.get("uuid"));
                info.add("hasNew", d.get("hasNew"));
                info.addProperty("hasAuth", true);
                JsonObject att = mark(req, "deptAttentions", s.username, d.get("deptId").getAsString());
                info.addProperty("attention", att != null);
                if (att != null) info.add("attentionTime", att.get("time"));
                node.add("deptInfo", info);
                list.add(node);
            }
            return list;
        });

        // GetDeptsJob.searchDepts: the departments grouped by the organisation holding them.
        r.add("GET", "LBBV", "rs/bvm/projectinfo/listEpDeptInfo", req -> {
            Store.Session s = req.session();
            JsonArray list = new JsonArray();
            for (JsonObject org : of(req, "orgs", s.enterpriseId)) {
                JsonArray depts = new JsonArray();
                for (JsonObject d : of(req, "departments", s.enterpriseId)) {
                    if (d.get("orgId").getAsString().equals(org.get("orgId").getAsString())) depts.add(deptWeb(req, s, d));
                }
                if (depts.size() == 0) continue;
                JsonObject comp = new JsonObject();
                comp.add("orgName", org.get("orgName"));
                comp.add("title", org.get("orgName"));
                comp.add("orgId", org.get("orgId"));
                comp.addProperty("epid", s.enterpriseId);
                comp.add("depts", depts);
                list.add(comp);
            }
            return list;
        });

        // GetDeptsJob: the departments of this enterprise the user follows, latest first.
        r.add("GET", "LBBV", "rs/bvm/attentionDepartment/getAttentionDepartments", req -> {
            Store.Session s = req.session();
            JsonArray list = new JsonArray();
            JsonArray marks = req.store().list("deptAttentions");
            for (int i = marks.size() - 1; i >= 0; i--) {
                JsonObject m = marks.get(i).getAsJsonObject();
                if (!m.get("username").getAsString().equalsIgnoreCase(s.username)) continue;
                JsonObject d = dept(req, s, m.get("deptId").getAsString());
                if (d == null) continue;
                JsonObject a = new JsonObject();
                a.add("deptName", d.get("deptName"));
                a.add("deptId", d.get("deptId"));
                a.add("hasNew", d.get("hasNew"));
                a.add("uuid", d.get("uuid"));
                a.addProperty("hasAuth", true);
                a.addProperty("topping", mark(req, "deptToppings", s.username, d.get("deptId").getAsString()) != null);
                list.add(a);
            }
            return list;
        });

        // DeptToppingJob: tops or untops each listed department for this user; 1005 for an unknown one.
        r.add("POST", "LBBV", "rs/bvm/deptTopping/toppingDept", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            boolean topping = arg.has("topping") && arg.get("topping").getAsBoolean();
            synchronized (req.store()) {
                for (JsonElement id : arg.getAsJsonArray("deptIds")) {
                    if (dept(req, s, id.getAsString()) == null) throw new Router.Fail(1005, "该项目部已被删除");
                }
                for (JsonElement id : arg.getAsJsonArray("deptIds")) {
                    JsonObject m = mark(req, "deptToppings", s.username, id.getAsString());
                    if (m != null) req.store().list("deptToppings").remove(m);
                    if (topping) {
                        m = new JsonObject();
                        m.addProperty("username", s.username);
                        m.addProperty("deptId", id.getAsString());
                        m.addProperty("time", System.currentTimeMillis());
                        req.store().add("deptToppings", m);
                    }
                }
            }
            return new JsonObject();
        });

        // GetColligateSearchListJob: departments and projects of this enterprise whose name holds the key.
        r.add("POST", "LBBV", "rs/bvm/projectinfo/colligatesearch", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            String key = arg.has("keyWord") && !arg.get("keyWord").isJsonNull() ? arg.get("keyWord").getAsString().toLowerCase() : "";
            JsonArray depts = new JsonArray();
            for (JsonObject d : of(req, "departments", s.enterpriseId)) {
                if (d.get("deptName").getAsString().toLowerCase().contains(key)) depts.add(deptWeb(req, s, d));
            }
            JsonArray projects = new JsonArray();
            for (JsonElement e : req.store().list("projects")) {
                JsonObject p = e.getAsJsonObject();
                if (dept(req, s, p.get("deptId").getAsString()) != null && p.get("projName").getAsString().toLowerCase().contains(key)) {
                    projects.add(p);
                }
            }
            JsonObject res = new JsonObject();
            res.add("departmentInfoList", depts);
            res.add("projectInfoList", projects);
            return res;
        });

        // RegisterActivity / ForgetPasswordActivity: the picture captcha; its cookie marks the
        // device as having asked (the slider check itself runs in the page on the device).
        Router.Handler captcha = req -> new Router.Resp(200, "application/json; charset=UTF-8", ok(null).toString().getBytes("UTF-8"))
                .header("Set-Cookie", "CAPTCHA=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
        r.add("POST", "ac", "rs/rest/user/captcha/fastReg/process", captcha);
        r.add("POST", "ac", "rs/rest/user/captcha/resetPassword/process", captcha);

        // RegisterActivity: a free user name for the mobile number; refused when the number has an account.
        r.add("GET", "ac", "rs/rest/user/reg/genUsername/{mobile}", req -> {
            String mobile = req.var("mobile");
            if (req.store().find("userMobiles", "mobile", mobile) != null) return fail("该手机号已注册");
            String name = "m" + mobile;
            for (int i = 1; req.store().user(name) != null; i++) name = "m" + mobile + "_" + i;
            return ok(name);
        });

        // RegisterActivity: sends the registration code to the number.
        r.add("GET", "ac", "rs/rest/user/reg/sms/fastReg/{mobile}", req -> {
            if (req.store().find("userMobiles", "mobile", req.var("mobile")) != null) return fail("该手机号已注册");
            sendCode(req, req.var("mobile"), "register");
            return ok(null);
        });

        // RegisterActivity: checks the code and creates the account (its password is set next).
        r.add("GET", "ac", "rs/rest/user/reg/fastReg/{mobile}/{username}/{code}", req -> {
            String mobile = req.var("mobile");
            String name = req.var("username");
            synchronized (req.store()) {
                if (!useCode(req, mobile, "register", req.var("code"))) return fail("验证码错误或已失效");
                if (req.store().user(name) != null || req.store().find("userMobiles", "mobile", mobile) != null) return fail("该账号已注册");
                JsonObject user = new JsonObject();
                user.addProperty("username", name);
                user.addProperty("password", "");
                user.addProperty("realname", name);
                req.store().add("users", user);
                JsonObject um = new JsonObject();
                um.addProperty("username", name);
                um.addProperty("userId", req.store().list("userMobiles").size() + 1);
                um.addProperty("mobile", mobile);
                req.store().add("userMobiles", um);
            }
            return ok(null);
        });

        // SetPasswordActivity: sets the password (as sent, the app's MD5) of a new account, or
        // changes it when the old one matches.
        r.add("PUT", "ac", "rs/rest/user/pwd", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            synchronized (req.store()) {
                JsonObject user = req.store().user(str(arg, "username"));
                if (user == null) return fail("账号不存在");
                String current = user.get("password").getAsString();
                if (!current.isEmpty() && !Store.passwordMatches(user, str(arg, "oldPassword"))) return fail("原密码错误");
                user.addProperty("password", str(arg, "newPassword"));
            }
            return ok(null);
        });

        // ForgetPasswordActivity: the accounts bound to a mobile number.
        r.add("GET", "ac", "rs/rest/user/userinfos/mobile/{mobile}", req -> {
            JsonObject um = req.store().find("userMobiles", "mobile", req.var("mobile"));
            if (um == null) return fail("该手机号未绑定账号");
            JsonArray list = new JsonArray();
            JsonObject info = new JsonObject();
            info.add("userId", um.get("userId"));
            info.add("username", um.get("username"));
            list.add(info);
            return ok(list);
        });

        // ForgetPasswordActivity: sends the reset code to the mobile number of the user id in the body.
        r.add("POST", "ac", "rs/rest/user/pwd/sms", req -> {
            JsonObject um = req.store().find("userMobiles", "userId", req.text().trim());
            if (um == null) return fail("账号不存在");
            sendCode(req, um.get("mobile").getAsString(), "reset");
            return ok(null);
        });

        // ForgetPasswordActivity: trades a valid reset code for a one-time token.
        r.add("GET", "ac", "rs/rest/user/pwd/token/{code}", req -> {
            synchronized (req.store()) {
                for (JsonElement e : req.store().list("smsCodes")) {
                    JsonObject c = e.getAsJsonObject();
                    if (c.get("purpose").getAsString().equals("reset") && c.get("code").getAsString().equals(req.var("code"))) {
                        req.store().list("smsCodes").remove(c);
                        JsonObject um = req.store().find("userMobiles", "mobile", c.get("mobile").getAsString());
                        JsonObject t = new JsonObject();
                        t.addProperty("token", UUID.randomUUID().toString());
                        t.add("username", um.get("username"));
                        req.store().add("pwdTokens", t);
                        return ok(t.get("token").getAsString());
                    }
                }
            }
            return fail("验证码错误或已失效");
        });

        // ResetPasswordActivity: sets the new password of the token's user; the token is used up.
        r.add("POST", "ac", "rs/rest/user/pwd", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            synchronized (req.store()) {
                JsonObject t = req.store().find("pwdTokens", "token", str(arg, "token"));
                if (t == null) return fail("重置链接已失效，请重新获取验证码");
                req.store().list("pwdTokens").remove(t);
                req.store().user(t.get("username").getAsString()).addProperty("password", str(arg, "newPassword"));
            }
            return ok(null);
        });
    }

    /** The records of a list that belong to the enterprise (field epid). */
    private static java.util.List<JsonObject> of(Router.Req req, String list, int epid) {
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        for (JsonElement e : req.store().list(list)) {
            if (e.getAsJsonObject().get("epid").getAsInt() == epid) out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** The department if it belongs to the session's enterprise, else null. */
    private static JsonObject dept(Router.Req req, Store.Session s, String deptId) {
        JsonObject d = req.store().find("departments", "deptId", deptId);
        return d != null && d.get("epid").getAsInt() == s.enterpriseId ? d : null;
    }

    /** The user's record for the department in a per-user list (follows, toppings), or null. */
    private static JsonObject mark(Router.Req req, String list, String username, String deptId) {
        for (JsonElement e : req.store().list(list)) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("username").getAsString().equalsIgnoreCase(username) && m.get("deptId").getAsString().equals(deptId)) return m;
        }
        return null;
    }

    /** A department as GetDeptsEvent.DeptEntityWeb. */
    private static JsonObject deptWeb(Router.Req req, Store.Session s, JsonObject d) {
        String id = d.get("deptId").getAsString();
        JsonObject top = mark(req, "deptToppings", s.username, id);
        JsonObject w = new JsonObject();
        w.add("uuid", d.get("uuid"));
        w.add("deptName", d.get("deptName"));
        w.add("deptId", d.get("deptId"));
        w.add("hasNew", d.get("hasNew"));
        w.addProperty("topping", top != null);
        w.addProperty("toppingTime", top == null ? 0 : top.get("time").getAsLong());
        w.addProperty("attention", mark(req, "deptAttentions", s.username, id) != null);
        w.addProperty("hasAuth", true);
        return w;
    }

    private static void sendCode(Router.Req req, String mobile, String purpose) {
        String code = System.getProperty("server.smsCode", String.format("%06d", new Random().nextInt(1000000)));
        synchronized (req.store()) {
            JsonArray codes = req.store().list("smsCodes");
            for (int i = codes.size() - 1; i >= 0; i--) {
                JsonObject c = codes.get(i).getAsJsonObject();
                if (c.get("mobile").getAsString().equals(mobile) && c.get("purpose").getAsString().equals(purpose)) codes.remove(i);
            }
            JsonObject c = new JsonObject();
            c.addProperty("mobile", mobile);
            c.addProperty("purpose", purpose);
            c.addProperty("code", code);
            codes.add(c);
        }
        System.out.println("StubServer: SMS to " + mobile + " (" + purpose + "): " + code);
    }

    /** Uses up the code sent to the number for that purpose; false when it does not match. */
    private static boolean useCode(Router.Req req, String mobile, String purpose, String code) {
        for (JsonElement e : req.store().list("smsCodes")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("mobile").getAsString().equals(mobile) && c.get("purpose").getAsString().equals(purpose)
                    && c.get("code").getAsString().equals(code)) {
                req.store().list("smsCodes").remove(c);
                return true;
            }
        }
        return false;
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    /** MlCommonRes as the pass account pages read it: code 1 is success. */
    private static JsonObject ok(Object data) {
        JsonObject res = new JsonObject();
        res.addProperty("code", 1);
        res.addProperty("msg", "");
        res.add("data", data == null ? JsonNull.INSTANCE : data instanceof JsonElement ? (JsonElement) data : StubServer.GSON.toJsonTree(data));
        return res;
    }

    private static JsonObject fail(String msg) {
        JsonObject res = new JsonObject();
        res.addProperty("code", 0);
        res.addProperty("msg", msg);
        return res;
    }
}
