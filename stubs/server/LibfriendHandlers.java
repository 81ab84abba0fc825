// Stand-in backend (not part of the app): contacts of libfriend. myluban: the user's friends
// ("partners", by owner), friend requests ("friendMessages", to a user: status 0 waiting, 1
// agreed, 2 refused; readStatus 1 unread, 2 read) and the pass account check; adding by pass
// account sends a request, adding by mobile adds at once. LBBV: an enterprise's organisations
// and departments ("orgs", "departments"), its members ("deptMembers" and the enterprise's
// members) and one member's details.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static server.LibbbsHandlers.fail;
import static server.LibbbsHandlers.ml;
import static server.LibbbsHandlers.nextId;
import static server.LibbbsHandlers.realname;
import static server.LibbbsHandlers.str;

class LibfriendHandlers {
    private static final String[] FIELDS = {"friendName", "nickName", "friendUsername", "mobile", "post", "email", "company", "companyAddress"};

    static void register(Router r) {
        // GetFriendListJob: the user's friends whose name or mobile holds searchKey.
        r.add("POST", "myluban", "rest/partner/list", req -> {
            Store.Session s = req.session();
            String key = str(req.json().getAsJsonObject(), "searchKey");
            JsonArray content = new JsonArray();
            for (JsonObject p : partners(req, s.username)) {
                if (str(p, "friendName").contains(key) || str(p, "mobile").contains(key)) content.add(p);
            }
            JsonObject bean = new JsonObject();
            bean.add("content", content);
            return ml(bean);
        });

        // GetFriendInfoJob
        r.add("GET", "myluban", "rest/partner/get/{friendId}", req -> {
            JsonObject info = partner(req, req.var("friendId")).deepCopy();
            info.addProperty("canEdit", true);
            info.addProperty("canDelete", true);
            return ml(info);
        });

        r.add("DELETE", "myluban", "rest/partner/delete/{friendId}", req -> {
            req.store().list("partners").remove(partner(req, req.var("friendId")));
            return ml(new JsonPrimitive(true));
        });

        // EditFriendJob.checkAccount: the pass account (Base64) may be added: it exists, is not
        // the user and not yet a friend.
        r.add("GET", "myluban", "rest/partner/exist/account/{account}", req -> {
            Store.Session s = req.session();
            String account = new String(Base64.getDecoder().decode(req.var("account")), StandardCharsets.UTF_8);
            if (req.store().user(account) == null && req.store().find("deptMembers", "username", account) == null) return fail("该通行证账号不存在");
            if (account.equalsIgnoreCase(s.username)) return fail("不能添加自己为好友");
            for (JsonObject p : partners(req, s.username)) {
                if (str(p, "friendUsername").equalsIgnoreCase(account)) return fail("对方已是您的好友");
            }
            return ml(new JsonPrimitive(account));
        });

        // EditFriendJob (add)
        r.add("POST", "myluban", "rest/partner/add", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            if (str(arg, "friendUsername").isEmpty()) {
                addPartner(req, s.username, arg, 0);
                return ml(new JsonPrimitive(true));
            }
            JsonObject m = new JsonObject();
            int seq = nextId(req, "friendMessages", "seq");
            m.addProperty("seq", seq);
            m.addProperty("mqId", "mq-" + seq);
            m.add("to", arg.get("friendUsername"));
            m.addProperty("sendUsername", s.username);
            m.addProperty("sendRealName", realname(req, s.username));
            m.addProperty("content", "请求添加您为好友");
            m.addProperty("sendTime", System.currentTimeMillis());
            m.addProperty("status", 0);
            m.addProperty("readStatus", 1);
            m.add("friend", arg);
            req.store().add("friendMessages", m);
            return ml(new JsonPrimitive(true));
        });

        // EditFriendJob (edit)
        r.add("PUT", "myluban", "rest/partner/update", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject p = partner(req, str(arg, "friendId"));
            for (String f : FIELDS) {
                if (!f.equals("friendUsername") && arg.has(f)) p.add(f, arg.get(f));
            }
            return ml(new JsonPrimitive(true));
        });

        // GetFriendRequestListJob: requests to the user, newest first; readStatus 0 lists all.
        r.add("POST", "myluban", "rest/message/list", req -> {
            Store.Session s = req.session();
            int readStatus = req.json().getAsJsonObject().get("readStatus").getAsInt();
            JsonArray content = new JsonArray();
            for (JsonObject m : messages(req, s.username)) {
                if (readStatus == 0 || m.get("readStatus").getAsInt() == readStatus) content.add(m);
            }
            JsonObject bean = new JsonObject();
            bean.add("content", content);
            return ml(bean);
        });

        // AgreeAddFriendJob: each becomes the other's friend.
        r.add("PUT", "myluban", "rest/message/inviteAgree/{messageId}", req -> {
            Store.Session s = req.session();
            JsonObject m = message(req, s.username, req.var("messageId"));
            if (m.get("status").getAsInt() != 0) return fail("该申请已处理");
            m.addProperty("status", 1);
            JsonObject sender = new JsonObject();
            sender.add("friendName", m.get("sendRealName"));
            sender.add("friendUsername", m.get("sendUsername"));
            addPartner(req, s.username, sender, 0);
            addPartner(req, str(m, "sendUsername"), m.getAsJsonObject("friend"), 0);
            return ml(null);
        });

        r.add("PUT", "myluban", "rest/message/inviteRefuse/{messageId}", req -> {
            Store.Session s = req.session();
            JsonObject m = message(req, s.username, req.var("messageId"));
            if (m.get("status").getAsInt() != 0) return fail("该申请已处理");
            m.addProperty("status", 2);
            return ml(null);
        });

        // DeleteFriendReqestJob, ReviseReadStatusJob: the body is the list of message ids.
        r.add("POST", "myluban", "rest/message/messages", req -> {
            Store.Session s = req.session();
            for (JsonElement id : req.json().getAsJsonArray()) req.store().list("friendMessages").remove(message(req, s.username, id.getAsString()));
            return ml(null);
        });
        r.add("PUT", "myluban", "rest/message/readStatus", req -> {
            Store.Session s = req.session();
            for (JsonElement id : req.json().getAsJsonArray()) message(req, s.username, id.getAsString()).addProperty("readStatus", 2);
            return ml(null);
        });

        // GetEpOrgDeptListJob: one bean per department with its organisation, one per organisation
        // without departments; the top organisation has parentId "-1", a department it holds
        // directly has its orgId as parentId.
        r.add("GET", "LBBV", "rs/bvm/projectinfo/listEpOrgDeptInfo/{epid}", req -> {
            int epid = member(req, req.var("epid"));
            JsonArray list = new JsonArray();
            for (JsonObject org : of(req, "orgs", epid)) {
                boolean top = org.get("type").getAsInt() == -1;
                JsonObject bean = new JsonObject();
                bean.addProperty("enterpriseId", epid);
                bean.add("orgId", org.get("orgId"));
                bean.add("orgName", org.get("orgName"));
                bean.addProperty("parentId", top ? "-1" : str(org, "parentId"));
                if (top) {
                    list.add(bean.deepCopy());
                    bean.add("parentId", org.get("orgId"));
                }
                boolean hasDept = false;
                for (JsonObject d : of(req, "departments", epid)) {
                    if (!str(d, "orgId").equals(str(org, "orgId"))) continue;
                    JsonObject dept = bean.deepCopy();
                    dept.add("deptId", d.get("deptId"));
                    dept.add("deptName", d.get("deptName"));
                    list.add(dept);
                    hasDept = true;
                }
                if (!top && !hasDept) list.add(bean);
            }
            return list;
        });

        // GetEpUserListJob: the department members, then the enterprise's members without a department.
        r.add("GET", "LBBV", "rs/bvm/projectinfo/listEpUserOrgInfo/{epid}", req -> {
            int epid = member(req, req.var("epid"));
            JsonArray list = new JsonArray();
            List<String> inDept = new ArrayList<>();
            for (JsonObject d : of(req, "departments", epid)) {
                for (JsonElement e : req.store().list("deptMembers")) {
                    JsonObject m = e.getAsJsonObject();
                    if (!str(m, "deptId").equals(str(d, "deptId"))) continue;
                    list.add(user(epid, str(m, "username"), str(m, "realname"), d));
                    inDept.add(str(m, "username"));
                }
            }
            for (JsonElement e : req.store().find("enterprises", "enterpriseId", epid + "").getAsJsonArray("members")) {
                String username = str(e.getAsJsonObject(), "username");
                if (!inDept.contains(username)) list.add(user(epid, username, realname(req, username), null));
            }
            return list;
        });

        // GetOrgUserInfoJob: a member's details; 1000 when the enterprise has no such member.
        r.add("GET", "LBBV", "rs/bvm/projectinfo/getOrgUserInfo/{epid}/{deptId}/{username}", req -> {
            int epid = member(req, req.var("epid"));
            JsonObject ent = req.store().find("enterprises", "enterpriseId", epid + "");
            String username = req.var("username");
            JsonObject m = CasHandlers.member(ent, username);
            String role = m == null ? "" : str(m, "roleName"), realName = realname(req, username);
            for (JsonElement e : req.store().list("deptMembers")) {
                JsonObject dm = e.getAsJsonObject();
                if (str(dm, "username").equalsIgnoreCase(username) && str(dm, "deptId").equals(req.var("deptId"))) {
                    m = dm;
                    role = str(dm, "roleName");
                    realName = str(dm, "realname");
                }
            }
            if (m == null) throw new Router.Fail(1000, "无该用户信息");
            JsonObject mobile = req.store().find("userMobiles", "username", username);
            JsonObject info = new JsonObject();
            info.addProperty("userId", mobile == null ? 0 : mobile.get("userId").getAsInt());
            info.addProperty("username", username);
            info.addProperty("realName", realName);
            info.addProperty("role", role);
            info.addProperty("mobile", mobile == null ? "" : str(mobile, "mobile"));
            info.addProperty("email", "");
            info.addProperty("enterpriseId", epid);
            info.add("enterpriseName", ent.get("enterpriseName"));
            info.addProperty("enterpriseAddress", "");
            return info;
        });
    }

    private static JsonObject user(int epid, String username, String realName, JsonObject dept) {
        JsonObject u = new JsonObject();
        u.addProperty("username", username);
        u.addProperty("realName", realName);
        u.addProperty("enterpriseId", epid);
        if (dept != null) {
            u.add("orgId", dept.get("orgId"));
            u.add("deptId", dept.get("deptId"));
        }
        return u;
    }

    /** The enterprise id, when the signed-in user is one of its members; else 1001. */
    private static int member(Router.Req req, String epid) {
        Store.Session s = req.session();
        JsonObject ent = req.store().find("enterprises", "enterpriseId", epid);
        if (ent == null || CasHandlers.member(ent, s.username) == null) throw new Router.Fail(1001, "您不是该企业的成员");
        return ent.get("enterpriseId").getAsInt();
    }

    private static List<JsonObject> of(Router.Req req, String list, int epid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : req.store().list(list)) {
            if (e.getAsJsonObject().get("epid").getAsInt() == epid) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static List<JsonObject> partners(Router.Req req, String owner) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : req.store().list("partners")) {
            if (str(e.getAsJsonObject(), "owner").equalsIgnoreCase(owner)) out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** The signed-in user's friend with this id. */
    private static JsonObject partner(Router.Req req, String friendId) {
        Store.Session s = req.session();
        JsonObject p = req.store().find("partners", "friendId", friendId);
        if (p == null || !str(p, "owner").equalsIgnoreCase(s.username)) throw new Router.Fail(1000, "好友不存在");
        return p;
    }

    private static void addPartner(Router.Req req, String owner, JsonObject arg, int addFrom) {
        JsonObject p = new JsonObject();
        p.addProperty("friendId", nextId(req, "partners", "friendId"));
        p.addProperty("owner", owner);
        for (String f : FIELDS) p.addProperty(f, str(arg, f));
        p.addProperty("friendHeadUrl", "");
        p.addProperty("addFrom", addFrom);
        req.store().add("partners", p);
    }

    private static List<JsonObject> messages(Router.Req req, String to) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray all = req.store().list("friendMessages");
        for (int i = all.size() - 1; i >= 0; i--) {
            if (str(all.get(i).getAsJsonObject(), "to").equalsIgnoreCase(to)) out.add(all.get(i).getAsJsonObject());
        }
        return out;
    }

    private static JsonObject message(Router.Req req, String to, String mqId) {
        JsonObject m = req.store().find("friendMessages", "mqId", mqId);
        if (m == null || !str(m, "to").equalsIgnoreCase(to)) throw new Router.Fail(1000, "该申请不存在");
        return m;
    }
}
