// Stand-in backend (not part of the app): the approval server "LBprocess" that libco's jobs call.
// Answers are MLCenterResponse envelopes {"success":..,"code":..,"msg":..,"result":..}.
// Approval types ("approvalTypes") carry their flow nodes; node 0 is the creator's start node,
// the others list their approvers. An approval ("approvals") keeps its status, current node
// index, history, copied-to users and the approvers who handled it; a handled step gives it a
// new formTaskId, so an outdated screen cannot act twice.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class LibcoHandlers {
    static final String S = "LBprocess";

    static void register(Router r) {
        r.add("GET", S, "approval/type/list", req -> {
            req.session();
            JsonArray list = new JsonArray();
            for (JsonElement e : req.store().list("approvalTypes")) {
                JsonObject t = new JsonObject();
                t.add("typeId", e.getAsJsonObject().get("typeId"));
                t.add("typeName", e.getAsJsonObject().get("typeName"));
                list.add(t);
            }
            return ok(list);
        });

        r.add("GET", S, "approval/priority/list", req -> {
            req.session();
            return ok(req.store().list("approvalPriorities"));
        });

        r.add("GET", S, "approval/type/{typeId}/nodes", req -> {
            req.session();
            JsonObject type = req.store().find("approvalTypes", "typeId", req.var("typeId"));
            if (type == null) return fail(1032, "审批模板不存在");
            JsonArray list = new JsonArray();
            for (JsonElement n : type.getAsJsonArray("nodes")) {
                JsonObject node = new JsonObject();
                node.add("approvalNodeId", n.getAsJsonObject().get("approvalNodeId"));
                node.add("approvalNodeName", n.getAsJsonObject().get("approvalNodeName"));
                list.add(node);
            }
            return ok(list);
        });

        // AddProcessJob: the creator's approval goes to the first approver node.
        r.add("POST", S, "approval/form/add", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject type = req.store().find("approvalTypes", "typeId", str(arg, "approvalTypeId"));
            if (type == null) return fail(1032, "审批模板不存在");
            if (str(arg, "content").trim().isEmpty()) return fail(1000, "审批内容不能为空");
            JsonObject p = new JsonObject();
            synchronized (req.store()) {
                int seq = req.store().list("approvals").size() + 1;
                p.addProperty("id", "apf-" + System.currentTimeMillis() + "-" + seq);
                p.addProperty("serialNum", String.format("SP%05d", seq));
            }
            for (String f : new String[]{"name", "deptId", "approvalTypeId", "priorityId", "content", "remarks", "ppid",
                    "bindType", "projBinds", "drawingBind", "pictures", "docs", "speech"}) {
                if (arg.has(f)) p.add(f, arg.get(f));
            }
            // A drawing's approval keeps the drawing's name and file, which its detail answers.
            JsonObject dwg = p.has("drawingBind") && p.get("drawingBind").isJsonObject()
                    ? req.store().find("dwgDrawings", "docId", str(p.getAsJsonObject("drawingBind"), "drawingId")) : null;
            if (dwg != null) {
                p.getAsJsonObject("drawingBind").add("drawingName", dwg.get("fileName"));
                p.getAsJsonObject("drawingBind").add("drawingUuid", dwg.get("fileUUID"));
            }
            p.addProperty("creator", s.username);
            p.addProperty("createTime", System.currentTimeMillis());
            p.add("history", new JsonArray());
            p.add("cc", new JsonArray());
            p.add("handled", new JsonArray());
            p.addProperty("status", "in-progress");
            p.addProperty("node", 0);
            step(p, s.username, 1, null, 1, nodes(req, p));
            req.store().add("approvals", p);
            JsonObject res = new JsonObject();
            res.add("processId", p.get("id"));
            res.add("processName", p.get("name"));
            return ok(res);
        });

        // UpdateProcessJob: only the creator, while the approval is back with them.
        r.add("PUT", S, "approval/form/update", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject p = req.store().find("approvals", "id", str(arg, "id"));
            if (p == null) return fail(1032, "审批不存在或已删除");
            if (!str(p, "creator").equalsIgnoreCase(s.username) || !withCreator(p)) return fail(1000, "当前状态不能编辑");
            if (str(arg, "content").isEmpty()) return fail(1000, "审批内容不能为空");
            for (String f : new String[]{"content", "remarks", "priorityId", "ppid", "bindType", "projBinds", "pictures", "docs", "speech"}) {
                if (arg.has(f)) p.add(f, arg.get(f)); else p.remove(f);
            }
            p.addProperty("lastUpdateTime", System.currentTimeMillis());
            return ok(null);
        });

        // GetProcessListJob: processType 1 started by me, 2 waiting for me, 3 handled by me, 4 copied to me.
        r.add("POST", S, "approval/form/list", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            int listType = arg.has("processType") ? arg.get("processType").getAsInt() : 1;
            String key = str(arg, "searchKey");
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : req.store().list("approvals")) {
                JsonObject p = e.getAsJsonObject();
                boolean in = listType == 1 ? str(p, "creator").equalsIgnoreCase(s.username)
                        : listType == 2 ? isApprover(req, p, s.username)
                        : has(p.getAsJsonArray(listType == 3 ? "handled" : "cc"), s.username);
                if (!in || (!key.isEmpty() && !str(p, "name").contains(key) && !str(p, "content").contains(key)
                        && !str(p, "serialNum").contains(key)) || !matchesGroups(p, arg.getAsJsonArray("groups"))) continue;
                found.add(p);
            }
            found.sort((a, b) -> Long.compare(b.get("lastUpdateTime").getAsLong(), a.get("lastUpdateTime").getAsLong()));
            JsonObject page = arg.getAsJsonObject("pageParam");
            int size = page == null || page.get("size").getAsInt() <= 0 ? 12 : page.get("size").getAsInt();
            int number = page == null ? 1 : Math.max(1, page.get("page").getAsInt());
            JsonArray content = new JsonArray();
            for (int i = (number - 1) * size; i < Math.min(found.size(), number * size); i++) content.add(item(req, found.get(i)));
            JsonObject res = new JsonObject();
            int pages = (found.size() + size - 1) / size;
            res.addProperty("first", number == 1);
            res.addProperty("last", number >= pages);
            res.addProperty("number", number);
            res.addProperty("numberOfElements", content.size());
            res.addProperty("size", size);
            res.addProperty("totalElements", found.size());
            res.addProperty("totalPages", pages);
            res.add("content", content);
            return ok(res);
        });

        r.add("GET", S, "approval/form/{processId}/detail", req -> {
            Store.Session s = req.session();
            JsonObject p = req.store().find("approvals", "id", req.var("processId"));
            if (p == null) return fail(1032, "审批不存在或已删除");
            return ok(detail(req, p, s.username));
        });

        r.add("GET", S, "approval/form/{serialNum}/flowchart", req -> {
            req.session();
            JsonObject p = req.store().find("approvals", "serialNum", req.var("serialNum"));
            if (p == null) return fail(1032, "审批不存在或已删除");
            JsonArray list = new JsonArray();
            List<JsonObject> nodes = nodes(req, p);
            for (int i = 0; i < nodes.size(); i++) {
                JsonObject n = new JsonObject();
                n.add("flowNodeId", nodes.get(i).get("approvalNodeId"));
                n.add("flowNodeName", nodes.get(i).get("approvalNodeName"));
                n.addProperty("isOrApproval", nodes.get(i).has("isOrApproval") && nodes.get(i).get("isOrApproval").getAsBoolean());
                n.add("approvalUsers", i == 0 ? users(req, singleton(str(p, "creator"))) : users(req, nodes.get(i).getAsJsonArray("approvers")));
                list.add(n);
            }
            return ok(list);
        });

        // GetCcUserListJob: the people of the enterprise and of the approval's department, by role.
        r.add("POST", S, "approval/form/ccUsers", req -> {
            Store.Session s = req.session();
            JsonObject p = req.store().find("approvals", "serialNum", str(req.json().getAsJsonObject(), "serialNum"));
            if (p == null) return fail(1032, "审批不存在或已删除");
            JsonArray groups = new JsonArray();
            JsonArray people = new JsonArray();
            JsonObject ent = req.store().find("enterprises", "enterpriseId", String.valueOf(s.enterpriseId));
            if (ent != null) people.addAll(ent.getAsJsonArray("members"));
            for (JsonElement e : req.store().list("deptMembers")) {
                if (str(e.getAsJsonObject(), "deptId").equals(str(p, "deptId"))) people.add(e);
            }
            for (JsonElement e : people) {
                String role = str(e.getAsJsonObject(), "roleName"), user = str(e.getAsJsonObject(), "username");
                if (user.equalsIgnoreCase(s.username)) continue;
                JsonObject group = null;
                for (JsonElement g : groups) if (str(g.getAsJsonObject(), "role").equals(role)) group = g.getAsJsonObject();
                if (group == null) {
                    group = new JsonObject();
                    group.addProperty("role", role);
                    group.add("users", new JsonArray());
                    groups.add(group);
                }
                group.getAsJsonArray("users").addAll(users(req, singleton(user)));
            }
            return ok(groups);
        });

        // ProcessSubmitJob: an approver passes the current node on (the last one passes the
        // approval); the creator resubmits an approval that is back with them.
        r.add("POST", S, "approval/task/submit", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject p = req.store().find("approvals", "formTaskId", str(arg, "formTaskId"));
            if (p == null) return fail(1032, "该审批已被处理或不存在");
            List<JsonObject> nodes = nodes(req, p);
            if (withCreator(p) && str(p, "creator").equalsIgnoreCase(s.username)) {
                p.addProperty("status", "in-progress");
                step(p, s.username, 7, str(arg, "message"), 1, nodes);
            } else if (isApprover(req, p, s.username)) {
                addUser(p.getAsJsonArray("handled"), s.username);
                p.addProperty("status", "in-progress");
                step(p, s.username, 2, str(arg, "message"), p.get("node").getAsInt() + 1, nodes);
            } else {
                return fail(1000, "您不是当前节点的审批人");
            }
            return ok(null);
        });

        // ProcessBackJob: an approver sends the approval back to an earlier node.
        r.add("POST", S, "approval/task/back", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject p = req.store().find("approvals", "formTaskId", str(arg, "formTaskId"));
            if (p == null) return fail(1032, "该审批已被处理或不存在");
            if (!isApprover(req, p, s.username)) return fail(1000, "您不是当前节点的审批人");
            List<JsonObject> nodes = nodes(req, p);
            int target = -1;
            for (int i = 0; i < p.get("node").getAsInt(); i++) {
                if (str(nodes.get(i), "approvalNodeId").equals(str(arg, "flowNodeId"))) target = i;
            }
            if (target < 0) return fail(1000, "只能退回到之前的节点");
            addUser(p.getAsJsonArray("handled"), s.username);
            p.addProperty("status", "backed");
            step(p, s.username, 3, str(arg, "message"), target, nodes);
            return ok(null);
        });

        // ProcessCcJob: an approver copies the approval; unknown users are answered as having left.
        r.add("POST", S, "approval/task/cc", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject p = req.store().find("approvals", "formTaskId", str(arg, "formTaskId"));
            if (p == null) return fail(1032, "该审批已被处理或不存在");
            if (!isApprover(req, p, s.username)) return fail(1000, "您不是当前节点的审批人");
            JsonArray left = new JsonArray();
            StringBuilder names = new StringBuilder();
            for (JsonElement u : arg.getAsJsonArray("copyToUsers")) {
                if (realname(req, u.getAsString()) == null) {
                    left.add(u);
                } else {
                    addUser(p.getAsJsonArray("cc"), u.getAsString());
                    names.append(names.length() > 0 ? "、" : "").append(realname(req, u.getAsString()));
                }
            }
            if (names.length() > 0) {
                String msg = str(arg, "message");
                history(p, s.username, 4, "抄送给：" + names + (msg.isEmpty() ? "" : "；" + msg));
            }
            return ok(left);
        });

        // ProcessCommentJob: someone the approval was copied to comments on it.
        r.add("POST", S, "approval/task/comment", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject p = req.store().find("approvals", "formTaskId", str(arg, "formTaskId"));
            if (p == null) return fail(1032, "该审批已被处理或不存在");
            if (!has(p.getAsJsonArray("cc"), s.username)) return fail(1000, "您不是该审批的抄送人");
            if (str(arg, "message").isEmpty()) return fail(1000, "评论内容不能为空");
            history(p, s.username, 5, str(arg, "message"));
            return ok(null);
        });

        // ProcessCancelJob: the creator cancels an approval still under way.
        r.add("POST", S, "approval/form/cancel", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject p = req.store().find("approvals", "serialNum", str(arg, "serialNum"));
            if (p == null) return fail(1032, "审批不存在或已删除");
            if (!str(p, "creator").equalsIgnoreCase(s.username) || withCreator(p) || str(p, "status").equals("passed")) {
                return fail(1000, "当前状态不能撤销");
            }
            p.addProperty("status", "canceled");
            step(p, s.username, 6, str(arg, "message"), 0, nodes(req, p));
            return ok(null);
        });

        // ProcessDeleteJob: the creator deletes an approval that is back with them.
        r.add("DELETE", S, "approval/form/{processId}", req -> {
            Store.Session s = req.session();
            JsonObject p = req.store().find("approvals", "id", req.var("processId"));
            if (p == null) return fail(1032, "审批不存在或已删除");
            if (!str(p, "creator").equalsIgnoreCase(s.username) || !withCreator(p)) return fail(1000, "当前状态不能删除");
            synchronized (req.store()) {
                req.store().list("approvals").remove(p);
            }
            return ok(null);
        });

        // GetApprovalFilterConditionJob: status and type groups; their keys are read by the list.
        r.add("POST", S, "approval/common/queryFilter", req -> {
            req.session();
            JsonArray groups = new JsonArray();
            JsonArray status = new JsonArray();
            String[][] st = {{"in-progress", "处理中"}, {"passed", "已通过"}, {"backed", "已退回"}, {"canceled", "已撤销"}};
            for (String[] x : st) status.add(dynItem("status:" + x[0], x[1]));
            JsonArray types = new JsonArray();
            for (JsonElement e : req.store().list("approvalTypes")) {
                types.add(dynItem("type:" + str(e.getAsJsonObject(), "typeId"), str(e.getAsJsonObject(), "typeName")));
            }
            groups.add(dynGroup("审批状态", status));
            groups.add(dynGroup("审批类型", types));
            return ok(groups);
        });
    }

    /** The approval is back at its creator's start node: canceled, or backed to node 0. */
    private static boolean withCreator(JsonObject p) {
        return str(p, "status").equals("canceled") || (str(p, "status").equals("backed") && p.get("node").getAsInt() == 0);
    }

    private static boolean isApprover(Router.Req req, JsonObject p, String user) {
        int node = p.get("node").getAsInt();
        String status = str(p, "status");
        if (node == 0 || !(status.equals("in-progress") || status.equals("backed"))) return false;
        return has(nodes(req, p).get(node).getAsJsonArray("approvers"), user);
    }

    /** Records the step and moves to node to (past the last node: passed); a new formTaskId. */
    private static void step(JsonObject p, String user, int op, String msg, int to, List<JsonObject> nodes) {
        history(p, user, op, msg);
        if (to >= nodes.size()) {
            p.addProperty("status", "passed");
            p.addProperty("endTime", System.currentTimeMillis());
            to = nodes.size() - 1;
        }
        p.addProperty("node", to);
        p.addProperty("formTaskId", str(p, "id") + "-t" + p.getAsJsonArray("history").size());
    }

    private static void history(JsonObject p, String user, int op, String msg) {
        JsonObject h = new JsonObject();
        h.addProperty("user", user);
        h.addProperty("operationType", op);
        h.addProperty("node", p.get("node").getAsInt());
        h.addProperty("msg", msg == null ? "" : msg);
        h.addProperty("time", System.currentTimeMillis());
        p.getAsJsonArray("history").add(h);
        p.addProperty("lastUpdateTime", System.currentTimeMillis());
    }

    private static List<JsonObject> nodes(Router.Req req, JsonObject p) {
        List<JsonObject> list = new ArrayList<>();
        JsonObject type = req.store().find("approvalTypes", "typeId", str(p, "approvalTypeId"));
        for (JsonElement e : type.getAsJsonArray("nodes")) list.add(e.getAsJsonObject());
        return list;
    }

    private static JsonObject item(Router.Req req, JsonObject p) {
        JsonObject o = new JsonObject();
        JsonObject node = nodes(req, p).get(p.get("node").getAsInt());
        o.add("id", p.get("id"));
        o.add("name", p.get("name"));
        o.add("creator", users(req, singleton(str(p, "creator"))).get(0));
        o.add("createTime", p.get("createTime"));
        o.add("processStatus", p.get("status"));
        o.addProperty("currentFlowNodeName", str(p, "status").equals("passed") ? "归档结束" : str(node, "approvalNodeName"));
        o.add("lastUpdateTime", p.get("lastUpdateTime"));
        o.add("approvalUsers", p.get("node").getAsInt() == 0 ? users(req, singleton(str(p, "creator"))) : users(req, node.getAsJsonArray("approvers")));
        return o;
    }

    private static JsonObject detail(Router.Req req, JsonObject p, String user) {
        List<JsonObject> nodes = nodes(req, p);
        int node = p.get("node").getAsInt();
        JsonObject o = new JsonObject();
        for (String f : new String[]{"id", "formTaskId", "name", "serialNum", "deptId", "createTime", "endTime", "priorityId",
                "content", "remarks", "ppid", "projBinds", "pictures", "docs", "speech"}) {
            if (p.has(f)) o.add(f, p.get(f));
        }
        o.addProperty("bindType", p.has("bindType") ? p.get("bindType").getAsInt() : 0);
        if (p.has("drawingBind")) o.add("drawingBind", p.get("drawingBind"));
        o.add("creatorInfo", users(req, singleton(str(p, "creator"))).get(0));
        JsonObject dept = req.store().find("departments", "deptId", str(p, "deptId"));
        o.addProperty("deptName", dept == null ? "" : str(dept, "deptName"));
        o.add("processStatus", p.get("status"));
        o.add("approvalTypeName", req.store().find("approvalTypes", "typeId", str(p, "approvalTypeId")).get("typeName"));
        JsonObject priority = req.store().find("approvalPriorities", "priorityId", str(p, "priorityId"));
        o.addProperty("priorityName", priority == null ? "" : str(priority, "priorityName"));
        JsonArray roles = new JsonArray();
        if (str(p, "creator").equalsIgnoreCase(user)) roles.add(1);
        if (isApprover(req, p, user)) roles.add(2);
        if (has(p.getAsJsonArray("cc"), user)) roles.add(3);
        o.add("approvalRoles", roles);
        o.addProperty("startFlowNode", node == 0);
        o.add("currentFlowNodeId", nodes.get(node).get("approvalNodeId"));
        o.add("currentFlowNodeName", nodes.get(node).get("approvalNodeName"));
        JsonArray comments = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("history")) {
            JsonObject h = e.getAsJsonObject();
            JsonObject c = new JsonObject();
            c.add("commentator", users(req, singleton(str(h, "user"))).get(0));
            c.add("operationType", h.get("operationType"));
            c.add("flowNodeId", nodes.get(h.get("node").getAsInt()).get("approvalNodeId"));
            c.add("flowNodeName", nodes.get(h.get("node").getAsInt()).get("approvalNodeName"));
            c.add("commentMsg", h.get("msg"));
            c.add("commentTime", h.get("time"));
            comments.add(c);
        }
        o.add("comments", comments);
        return o;
    }

    /** The groups' keys are "status:<status>" or "type:<typeId>"; the keys of one kind are alternatives. */
    private static boolean matchesGroups(JsonObject p, JsonArray groups) {
        if (groups == null) return true;
        List<String> status = new ArrayList<>(), types = new ArrayList<>();
        for (JsonElement g : groups) {
            JsonObject value = g.getAsJsonObject().getAsJsonObject("value");
            String key = value == null ? "" : str(value, "key");
            if (key.startsWith("status:")) status.add(key.substring(7));
            if (key.startsWith("type:")) types.add(key.substring(5));
        }
        return (status.isEmpty() || status.contains(str(p, "status"))) && (types.isEmpty() || types.contains(str(p, "approvalTypeId")));
    }

    /** ApprovalUser records of the usernames; one that is no longer known is marked as having left. */
    private static JsonArray users(Router.Req req, JsonArray names) {
        JsonArray list = new JsonArray();
        for (JsonElement n : names) {
            String realname = realname(req, n.getAsString());
            JsonObject u = new JsonObject();
            u.add("userName", n);
            u.addProperty("realName", realname == null ? n.getAsString() : realname);
            u.addProperty("isLeave", realname == null);
            JsonObject user = req.store().user(n.getAsString());
            if (user != null && user.has("portrait")) u.add("portraitUuid", user.get("portrait"));
            list.add(u);
        }
        return list;
    }

    /** The real name of a user or department member, or null when nobody has that name. */
    static String realname(Router.Req req, String username) {
        JsonObject user = req.store().user(username);
        if (user != null) return str(user, "realname");
        JsonObject member = req.store().find("deptMembers", "username", username);
        return member == null ? null : str(member, "realname");
    }

    private static JsonArray singleton(String s) {
        JsonArray a = new JsonArray();
        a.add(s);
        return a;
    }

    private static boolean has(JsonArray list, String user) {
        for (JsonElement e : list) if (e.getAsString().equalsIgnoreCase(user)) return true;
        return false;
    }

    private static void addUser(JsonArray list, String user) {
        if (!has(list, user)) list.add(user);
    }

    private static JsonObject dynItem(String key, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        o.addProperty("name", name);
        return o;
    }

    private static JsonObject dynGroup(String name, JsonArray items) {
        JsonObject o = new JsonObject();
        o.addProperty("type", 0);
        o.addProperty("name", name);
        o.add("list", items);
        return o;
    }

    private static String str(JsonObject o, String field) {
        return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    /** MLCenterResponse of a success. */
    static JsonObject ok(JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("code", 0);
        o.addProperty("msg", "");
        o.add("result", result);
        return o;
    }

    /** MLCenterResponse of a refusal: the app shows msg; 1032 means the approval is gone. */
    static JsonObject fail(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }
}
