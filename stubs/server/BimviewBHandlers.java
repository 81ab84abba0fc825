// Stand-in backend (not part of the app): bimview4phone's collaboration, consumption, materials and
// document-dynamics endpoints (bimco, LBBV). Errors: 1005 = the collaboration does not exist or was
// deleted (the screens then drop it from their lists), 1000 = any other refusal.
// Collaborations ("collaborations") are listed to their creator, coordinator and related users,
// newest change first; pass, reject and end change the status and mark the user signed.
// Consumption records ("consumptions") keep their items, attachments and operation log; the
// statistics sum item quantities by name and unit over records whose date range meets the query's.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers request handlers on the Router under the two service keys; the handlers read and
 * change the JSON lists that req.store() returns. Nearly every handler first calls req.session()
 * and then filters a store list with the shared helpers. str and arr turn absent or null fields
 * into an empty string or array, scope expands an id through the org tree to department ids, and
 * matchGroups applies the filter groups, whose leading empty-key item from group matches
 * everything. List endpoints sort newest first and page either by a time cursor that skips rows of
 * that same time already shown, or by page number.
 */
class BimviewBHandlers {
    static final String CO = "bimco", BV = "LBBV";
    static final int GROUP_CO_TYPE = 801, GROUP_CO_STATUS = 802, GROUP_CO_PRIORITY = 803,
            GROUP_PROJECT = 105, GROUP_CONSUMPTION_TYPE = 106;

    static void register(Router r) {
        r.add("GET", CO, "rs/co/coTypes", req -> listOf(req, "coTypes"));
        r.add("GET", CO, "rs/co/priorities", req -> listOf(req, "coPriorities"));
        r.add("GET", CO, "rs/co/rectifyStatus", req -> listOf(req, "rectifyStatuses"));
        r.add("GET", BV, "rs/PicMarkers", req -> listOf(req, "picMarkers"));
        r.add("GET", CO, "rs/dangerlib/listDangerFactor", req -> listOf(req, "dangerFactors"));
        r.add("GET", CO, "rs/dangerlib/listDangerLib/factorId/{factorId}", req -> {
            req.session();
            JsonArray list = new JsonArray();
            for (JsonElement e : req.store().list("dangerLibs")) {
                if (str(e.getAsJsonObject(), "factorId").equals(req.var("factorId"))) list.add(e);
            }
            return list;
        });

        // GetFormListJob: the PDF form templates of a collaboration type (all types when null).
        r.add("POST", CO, "rs/co/templates", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonArray list = new JsonArray();
            for (JsonElement e : req.store().list("coTemplates")) {
                JsonObject t = e.getAsJsonObject();
                if (!str(arg, "typeId").isEmpty() && !str(t, "typeId").equals(str(arg, "typeId"))) continue;
                if (!str(arg, "suffix").isEmpty() && !str(t, "suffix").equalsIgnoreCase(str(arg, "suffix"))) continue;
                JsonObject file = req.store().file(str(t, "uuid"));
                JsonObject node = new JsonObject();
                for (String f : new String[]{"name", "uuid", "suffix", "uploader", "uploadTime"}) node.add(f, t.get(f));
                node.add("md5", file.get("fileMD5"));
                node.addProperty("size", file.get("fileSize").getAsString());
                list.add(node);
            }
            return list;
        });

        // GetCollaborationInfoJob: a page of the user's collaborations, newest change first. The
        // page after modifyTime skips the modifyTimeCount rows of that time already shown.
        r.add("POST", CO, "rs/co/MyLubanAppCollaborationList", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            Set<String> depts = Boolean.FALSE.equals(bool(arg, "onlyDept")) ? enterpriseDepts(req, s.enterpriseId) : scope(req, str(arg, "deptId"));
            String key = str(arg, "searchKey");
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : req.store().list("collaborations")) {
                JsonObject co = e.getAsJsonObject();
                if (!depts.contains(str(co, "deptId")) || !involved(co, s.username)) continue;
                if (!key.isEmpty() && !str(co, "name").contains(key) && !str(co, "desc").contains(key)) continue;
                if (arg.has("ppid") && !str(arg, "ppid").equals(str(co, "ppid"))) continue;
                if (arg.has("handle") && !hasBind(co, str(arg, "handle"), str(arg, "floor"))) continue;
                if (!matchGroups(arg.getAsJsonArray("groups"), GROUP_CO_TYPE, str(co, "typeId"))
                        || !matchGroups(arg.getAsJsonArray("groups"), GROUP_CO_STATUS, str(co, "status"))
                        || !matchGroups(arg.getAsJsonArray("groups"), GROUP_CO_PRIORITY, str(co, "priority"))) continue;
                found.add(co);
            }
            found.sort((a, b) -> Long.compare(b.get("updateTime").getAsLong(), a.get("updateTime").getAsLong()));
            int count = arg.has("count") ? arg.get("count").getAsInt() : found.size();
            int skip = arg.has("modifyTimeCount") ? arg.get("modifyTimeCount").getAsInt() : 0;
            JsonArray list = new JsonArray();
            for (JsonObject co : found) {
                long time = co.get("updateTime").getAsLong();
                if (arg.has("modifyTime")) {
                    long cursor = arg.get("modifyTime").getAsLong();
                    if (time > cursor) continue;
                    if (time == cursor && skip-- > 0) continue;
                }
                if (list.size() < count) list.add(listItem(req, co, s.username));
            }
            JsonObject res = new JsonObject();
            res.addProperty("total", found.size());
            res.add("list", list);
            return res;
        });

        // GetCoFilterConditionJob: type, status and priority groups.
        r.add("POST", CO, "rs/co/coQueryFilter", req -> {
            req.session();
            JsonArray groups = new JsonArray();
            JsonArray types = new JsonArray(), status = new JsonArray(), priorities = new JsonArray();
            for (JsonElement e : req.store().list("coTypes")) types.add(item(str(e.getAsJsonObject(), "typeId"), str(e.getAsJsonObject(), "name")));
            for (String st : new String[]{"处理中", "已通过", "已拒绝", "已结束"}) status.add(item(st, st));
            for (JsonElement e : req.store().list("coPriorities")) priorities.add(item(str(e.getAsJsonObject(), "code"), str(e.getAsJsonObject(), "name")));
            groups.add(group(GROUP_CO_TYPE, "协作类型", types));
            groups.add(group(GROUP_CO_STATUS, "协作状态", status));
            groups.add(group(GROUP_CO_PRIORITY, "优先级", priorities));
            return groups;
        });

        // CreateCollaborationJob: the new collaboration's id as text.
        r.add("POST", CO, "rs/co/createCollaboration", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            if (str(arg, "name").trim().isEmpty()) throw new Router.Fail(1000, "协作主题不应为空");
            if (req.store().find("coTypes", "typeId", str(arg, "typeId")) == null) throw new Router.Fail(1000, "协作类型不存在");
            JsonObject co = arg.deepCopy();
            // one made on a DWG drawing keeps the drawing, which its binding answers
            JsonObject dwg = str(co, "bindType").equals("4") ? req.store().find("dwgDrawings", "docId", str(co, "docId")) : null;
            if (dwg != null) {
                JsonObject doc = new JsonObject();
                doc.add("ppid", dwg.get("ppId"));
                doc.add("docId", dwg.get("docId"));
                doc.add("docName", dwg.get("fileName"));
                doc.add("uuid", dwg.get("fileUUID"));
                co.add("docInfo", doc);
            }
            synchronized (req.store()) {
                co.addProperty("coid", "co-" + System.currentTimeMillis() + "-" + (req.store().list("collaborations").size() + 1));
            }
            long now = System.currentTimeMillis();
            co.addProperty("status", "处理中");
            co.addProperty("creator", s.username);
            co.addProperty("createTime", now);
            co.addProperty("updateTime", now);
            JsonArray readBy = new JsonArray();
            readBy.add(s.username);
            co.add("readBy", readBy);
            co.add("signedBy", new JsonArray());
            req.store().add("collaborations", co);
            return str(co, "coid");
        });

        r.add("DELETE", CO, "rs/co/deleteCollaboration/{coid}", req -> {
            Store.Session s = req.session();
            JsonObject co = co(req);
            if (!s.username.equals(str(co, "creator")) && !s.username.equals(str(co, "collaborator"))) {
                throw new Router.Fail(1000, "无权删除他人的协作");
            }
            req.store().list("collaborations").remove(co);
            return null;
        });

        // CollaborationOperationJob: 6 pass, 7 reject (by a related user), 8 end (by the creator or
        // the coordinator); 4 sign only marks the user signed.
        r.add("POST", CO, "rs/co/doCollaboration", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject co = req.store().find("collaborations", "coid", str(arg, "coid"));
            if (co == null) throw new Router.Fail(1005, "当前协作不存在或已删除");
            int op = arg.get("operationType").getAsInt();
            if (!str(co, "status").equals("处理中")) throw new Router.Fail(1000, "协作已" + str(co, "status").substring(1) + "，不能再操作");
            if (op == 8 && !s.username.equals(str(co, "creator")) && !s.username.equals(str(co, "collaborator"))) {
                throw new Router.Fail(1000, "只有发起人或负责人可以结束协作");
            }
            if ((op == 6 || op == 7 || op == 4) && !involved(co, s.username)) throw new Router.Fail(1000, "您不是该协作的相关人");
            if (op == 6) co.addProperty("status", "已通过");
            if (op == 7) co.addProperty("status", "已拒绝");
            if (op == 8) co.addProperty("status", "已结束");
            if (!has(co.getAsJsonArray("signedBy"), s.username)) co.getAsJsonArray("signedBy").add(s.username);
            co.addProperty("updateTime", System.currentTimeMillis());
            return null;
        });

        r.add("GET", CO, "rs/co/getShareUrl/{coid}", req -> {
            req.session();
            JsonObject co = co(req);
            JsonObject res = new JsonObject();
            res.addProperty("url", req.server.urlOf(CO) + "/coopdetail/" + str(co, "coid"));
            res.addProperty("maker", realname(req, str(co, "creator")));
            res.add("desc", co.get("desc"));
            res.add("name", co.get("name"));
            return res;
        });
        r.add("GET", CO, "rs/co/getCoShareDetails/{coid}", req -> listItem(req, co(req), req.session().username));
        r.add("GET", CO, "rs/co/coCollaborator/{coid}", req -> listItem(req, co(req), req.session().username));

        // AddUpdateJob: an update (comment) with its photos and speech; a rectify status given with
        // it becomes the collaboration's.
        r.add("POST", CO, "rs/co/commentToCollaboration", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject co = req.store().find("collaborations", "coid", str(arg, "coid"));
            if (co == null) throw new Router.Fail(1005, "当前协作不存在或已删除");
            JsonObject comment = arg.getAsJsonObject("comment").deepCopy();
            comment.addProperty("commentator", s.username);
            comment.addProperty("commentTime", System.currentTimeMillis());
            if (!co.has("comments")) co.add("comments", new JsonArray());
            co.getAsJsonArray("comments").add(comment);
            if (arg.has("status")) co.add("rectifyStatus", arg.get("status"));
            JsonArray readBy = new JsonArray();
            readBy.add(s.username);
            co.add("readBy", readBy);
            co.addProperty("updateTime", System.currentTimeMillis());
            return null;
        });

        // CheckOutJob / CheckInJob: one editor at a time.
        r.add("POST", CO, "rs/co/checkOut/{coid}", req -> {
            Store.Session s = req.session();
            JsonObject co = co(req);
            String editor = str(co, "editor");
            if (!editor.isEmpty() && !editor.equals(s.username)) throw new Router.Fail(1000, realname(req, editor) + "正在编辑该协作，请稍后再试");
            co.addProperty("editor", s.username);
            return null;
        });
        r.add("POST", CO, "rs/co/checkIn/{coid}", req -> {
            Store.Session s = req.session();
            JsonObject co = co(req);
            if (s.username.equals(str(co, "editor"))) co.remove("editor");
            return null;
        });

        // GetLocationInfoJob: where the collaboration is bound, its files, pictures and updates.
        r.add("POST", CO, "rs/co/coBind", req -> {
            req.session();
            JsonObject co = req.store().find("collaborations", "coid", str(req.json().getAsJsonObject(), "coid"));
            if (co == null) throw new Router.Fail(1005, "当前协作不存在或已删除");
            JsonObject res = new JsonObject();
            JsonObject project = req.store().find("projects", "ppid", str(co, "ppid"));
            if (project != null) {
                res.add("coInfo", BimviewAHandlers.projectInfo(req, project));
                res.add("productId", project.get("productId"));
            }
            int bindType = co.has("bindType") ? co.get("bindType").getAsInt() : 0;
            JsonArray binds = new JsonArray();
            for (JsonElement e : arr(co, "binds")) {
                JsonObject b = e.getAsJsonObject().deepCopy();
                b.addProperty("bindType", bindType);
                binds.add(b);
            }
            if (binds.size() == 0) {
                JsonObject b = new JsonObject();
                b.addProperty("bindType", bindType);
                binds.add(b);
            }
            res.add("coBind", binds);
            res.addProperty("bindType", bindType);
            if (co.has("docInfo")) {
                res.add("docInfo", co.get("docInfo"));
                for (String f : new String[]{"xaxis", "yaxis", "zaxis"}) res.add(f, co.get(f));
            }
            JsonArray docs = new JsonArray(), pictures = new JsonArray();
            for (JsonElement e : arr(co, "docs")) docs.add(e);
            for (JsonElement e : arr(co, "pictures")) {
                JsonObject pic = e.getAsJsonObject().deepCopy();
                pic.addProperty("fileUrl", req.server.urlOf("pdscommon") + "/file/" + str(pic, "uuid"));
                pictures.add(pic);
            }
            res.add("docs", docs);
            res.add("pictures", pictures);
            res.add("comments", arr(co, "comments"));
            return res;
        });

        // The collaboration detail page the detail screen shows in its web view.
        r.add("GET", CO, "coopdetail/{coid}", req -> {
            JsonObject co = co(req);
            return Router.Resp.html("<html><head><meta charset=\"utf-8\"></head><body><h3>" + str(co, "name") + "</h3><p>"
                    + str(co, "status") + "</p><p>" + str(co, "desc") + "</p><p><a href=\"bvco://action?param="
                    + URLEncoder.encode("{\"optType\":1,\"coid\":\"" + str(co, "coid") + "\"}", "UTF-8") + "\">关联位置</a></p></body></html>");
        });

        registerConsumption(r);
        registerOthers(r);
    }

    private static void registerConsumption(Router r) {
        r.add("GET", BV, "rs/bvm/consumptionattr/list/{consumptionType}", req -> {
            Store.Session s = req.session();
            JsonArray list = new JsonArray();
            for (JsonElement e : req.store().list("consumptionAttrs")) {
                JsonObject a = e.getAsJsonObject();
                if (str(a, "consumptionType").equals(req.var("consumptionType")) && a.get("epId").getAsInt() == s.enterpriseId) list.add(a);
            }
            return list;
        });
        r.add("POST", BV, "rs/bvm/consumptionattr/create", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            for (JsonElement e : req.store().list("consumptionAttrs")) {
                JsonObject a = e.getAsJsonObject();
                if (str(a, "consumptionType").equals(str(arg, "consumptionType")) && str(a, "type").equals(str(arg, "type"))
                        && str(a, "attrName").equals(str(arg, "attrName")) && a.get("epId").getAsInt() == s.enterpriseId) {
                    throw new Router.Fail(1000, "名称已存在，不能重复添加");
                }
            }
            JsonObject a = arg.deepCopy();
            a.addProperty("id", "ca-" + System.nanoTime());
            a.addProperty("isCustom", 1);
            a.addProperty("epId", s.enterpriseId);
            req.store().add("consumptionAttrs", a);
            return str(a, "id");
        });
        r.add("POST", BV, "rs/bvm/consumptionattr/update", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject a = customAttr(req, str(arg, "id"));
            a.add("attrName", arg.get("attrName"));
            return null;
        });
        r.add("POST", BV, "rs/bvm/consumptionattr/delete", req -> {
            req.session();
            List<JsonObject> remove = new ArrayList<>();
            for (JsonElement id : req.json().getAsJsonObject().getAsJsonArray("ids")) remove.add(customAttr(req, id.getAsString()));
            for (JsonObject a : remove) req.store().list("consumptionAttrs").remove(a);
            return null;
        });

        // AddConsumptionJob: a new record of the project; its id as text.
        r.add("POST", BV, "rs/bvm/consumption/create", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject project = req.store().find("projects", "ppid", str(arg, "ppId"));
            if (project == null) throw new Router.Fail(1000, "请选择工程");
            checkItems(arg);
            JsonObject c = new JsonObject();
            c.addProperty("id", "cs-" + System.nanoTime());
            c.add("ppId", arg.get("ppId"));
            c.add("deptId", project.get("deptId"));
            c.add("consumptionType", arg.get("consumptionType"));
            c.addProperty("username", s.username);
            c.addProperty("createTimeMills", System.currentTimeMillis());
            c.add("operations", new JsonArray());
            apply(c, arg, "attechmentList", s.username, 0);
            req.store().add("consumptions", c);
            return str(c, "id");
        });
        r.add("POST", BV, "rs/bvm/consumption/update", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject c = consumption(req, str(arg, "id"));
            checkItems(arg);
            apply(c, arg, "attachmentList", s.username, 3);
            return null;
        });
        r.add("GET", BV, "rs/bvm/consumption/detail/{id}", req -> {
            req.session();
            return detail(req, consumption(req, req.var("id")), null, null);
        });
        r.add("GET", BV, "rs/bvm/consumption/operation/{id}", req -> {
            req.session();
            JsonArray list = new JsonArray();
            for (JsonElement e : consumption(req, req.var("id")).getAsJsonArray("operations")) {
                JsonObject op = e.getAsJsonObject().deepCopy();
                op.addProperty("realname", realname(req, str(op, "username")));
                JsonObject user = req.store().user(str(op, "username"));
                if (user != null) op.add("uuid", user.get("portrait"));
                list.add(op);
            }
            return list;
        });

        // GetConsumptionDynamicListJob: newest change first; the page after lastTime skips the
        // count rows of that time already shown.
        r.add("POST", BV, "rs/bvm/consumption/dynamicList", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            List<JsonObject> found = new ArrayList<>();
            String key = str(arg, "keyWords");
            for (JsonObject c : consumptions(req, str(arg, "deptId"), arg.getAsJsonArray("groups"))) {
                String name = realname(req, str(c, "username"));
                if (!key.isEmpty() && !name.contains(key) && !str(c, "username").contains(key)) continue;
                found.add(c);
            }
            found.sort((a, b) -> Long.compare(b.get("updateTimeMills").getAsLong(), a.get("updateTimeMills").getAsLong()));
            int size = arg.has("pageSize") ? arg.get("pageSize").getAsInt() : found.size();
            int skip = arg.has("count") ? arg.get("count").getAsInt() : 0;
            JsonArray list = new JsonArray();
            for (JsonObject c : found) {
                long time = c.get("updateTimeMills").getAsLong();
                if (arg.has("lastTime")) {
                    long cursor = arg.get("lastTime").getAsLong();
                    if (time > cursor) continue;
                    if (time == cursor && skip-- > 0) continue;
                }
                if (list.size() >= size) break;
                JsonObject d = new JsonObject();
                for (String f : new String[]{"id", "consumptionType", "ppId", "username", "createTimeMills", "updateTimeMills"}) d.add(f, c.get(f));
                d.addProperty("realname", realname(req, str(c, "username")));
                JsonObject user = req.store().user(str(c, "username"));
                if (user != null) d.add("uuid", user.get("portrait"));
                d.addProperty("groupNumber", c.getAsJsonArray("consumptionItemList").size());
                list.add(d);
            }
            return list;
        });
        r.add("POST", BV, "rs/bvm/consumption/projStatistic", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            List<JsonObject> records = new ArrayList<>();
            for (JsonElement e : req.store().list("consumptions")) {
                if (str(e.getAsJsonObject(), "ppId").equals(str(arg, "ppId"))) records.add(e.getAsJsonObject());
            }
            return statistic(records, arg);
        });
        r.add("POST", BV, "rs/bvm/consumption/deptStatistic", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            return statistic(consumptions(req, str(arg, "deptId"), arg.getAsJsonArray("groups")), arg);
        });

        // GetMultiConsumptionDetailJob: the records holding the named item, each with only its
        // items of that name and unit, newest change first, paged.
        r.add("POST", BV, "rs/bvm/consumption/multiQueryConsumeDetail", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject c : consumptions(req, str(arg, "deptId"), arg.getAsJsonArray("groups"))) {
                if (!inRange(c, arg) || (arg.has("consumptionType") && !str(c, "consumptionType").equals(str(arg, "consumptionType")))) continue;
                if (detail(req, c, str(arg, "consumptionName"), str(arg, "consumptionUnit")).getAsJsonArray("consumptionItemList").size() == 0) continue;
                found.add(c);
            }
            found.sort((a, b) -> Long.compare(b.get("updateTimeMills").getAsLong(), a.get("updateTimeMills").getAsLong()));
            int size = arg.has("pageSize") ? arg.get("pageSize").getAsInt() : found.size();
            int page = arg.has("pageNum") ? Math.max(1, arg.get("pageNum").getAsInt()) : 1;
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
                list.add(detail(req, found.get(i), str(arg, "consumptionName"), str(arg, "consumptionUnit")));
            }
            return list;
        });
        r.add("POST", BV, "rs/bvm/consumption/filterCondition", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonArray groups = new JsonArray();
            if (!str(arg, "deptId").isEmpty()) {
                JsonArray projects = new JsonArray();
                for (JsonElement e : req.store().list("projects")) {
                    JsonObject p = e.getAsJsonObject();
                    if (scope(req, str(arg, "deptId")).contains(str(p, "deptId"))) projects.add(item(str(p, "ppid"), str(p, "projName")));
                }
                groups.add(group(GROUP_PROJECT, "工程", projects));
            }
            JsonArray types = new JsonArray();
            for (String[] t : new String[][]{{"1", "人工"}, {"2", "材料"}, {"3", "机械（租赁）"}, {"4", "机械（折旧）"}}) types.add(item(t[0], t[1]));
            groups.add(group(GROUP_CONSUMPTION_TYPE, "消耗类型", types));
            return groups;
        });

        // GetConsumptionQuantityJob: the model quantity of the referenced components.
        r.add("POST", BV, "rs/bvm/consumption/quantity", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            double sum = 0;
            for (JsonElement e : req.store().list("compQuantities")) {
                JsonObject q = e.getAsJsonObject();
                if (str(q, "ppid").equals(str(arg, "ppId")) && refMatches(arg.getAsJsonArray("consumptionRefModelList"), q)) {
                    sum += q.get("quantity").getAsDouble();
                }
            }
            return new JsonPrimitive(sum);
        });

        // GetCompConsumptionJob: consumption of the given components, summed by type, name and unit.
        r.add("POST", BV, "rs/bvm/consumption/multilevelcountconsumption", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            List<JsonObject> comps = new ArrayList<>();
            for (JsonElement e : arg.getAsJsonArray("compParam")) {
                JsonObject p = e.getAsJsonObject();
                for (JsonObject c : components(req, str(arg, "ppid"))) {
                    boolean floorOk = arg.has("allFloor") && arg.get("allFloor").getAsBoolean() || str(c, "floor").equals(str(arg, "floor"));
                    if (floorOk && str(c, "subclass").equals(str(p, "subClass")) && (str(p, "compClass").isEmpty() || str(c, "compclass").equals(str(p, "compClass")))) comps.add(c);
                }
            }
            return compConsumption(req, str(arg, "ppid"), comps);
        });
        r.add("POST", BV, "rs/bvm/consumption/multicompcountconsumption", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            List<JsonObject> comps = new ArrayList<>();
            for (JsonElement e : arg.getAsJsonArray("handles")) {
                for (JsonObject c : components(req, str(arg, "ppId"))) {
                    if (str(c, "handle").equals(str(e.getAsJsonObject(), "handle"))) comps.add(c);
                }
            }
            return compConsumption(req, str(arg, "ppId"), comps);
        });
    }

    private static void registerOthers(Router r) {
        r.add("POST", BV, "rs/sl/comp/compMaterialInfo", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            for (JsonElement e : req.store().list("compMaterials")) {
                JsonObject m = e.getAsJsonObject();
                if (str(m, "ppid").equals(str(arg, "ppid")) && str(m, "handle").equals(str(arg, "handle"))) return m;
            }
            JsonObject empty = new JsonObject();
            empty.add("attr", new JsonObject());
            return empty;
        });
        r.add("GET", BV, "rs/material/{ppid}/columns", req -> listOf(req, "materialColumns"));
        r.add("GET", BV, "rs/material/{ppid}/materials/{id}", req -> {
            req.session();
            JsonObject m = req.store().find("materials", "id", req.var("id"));
            if (m == null || !str(m, "ppid").equals(req.var("ppid"))) throw new Router.Fail(1000, "材料不存在");
            return m;
        });

        // GetDynamicStateJob: the enterprise's document trends, newest first, after the cursor row.
        r.add("POST", BV, "rs/bvm/trends/searchAllTrends", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            int epid = arg.has("epid") && arg.get("epid").getAsInt() != -1 ? arg.get("epid").getAsInt() : s.enterpriseId;
            String key = str(arg, "searchKey");
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : req.store().list("trends")) {
                JsonObject t = e.getAsJsonObject();
                if (t.get("epid").getAsInt() != epid || !matchGroups(arg.getAsJsonArray("groups"), GROUP_PROJECT, str(t, "ppid"))) continue;
                if (!key.isEmpty() && !str(t, "desc").contains(key) && !str(t, "projectName").contains(key) && !str(t, "username").contains(key)) continue;
                found.add(t);
            }
            found.sort((a, b) -> str(b, "updateTime").compareTo(str(a, "updateTime")));
            int start = 0;
            for (int i = 0; i < found.size() && arg.has("lastUploadTime"); i++) {
                JsonObject t = found.get(i);
                if (str(t, "updateTime").equals(str(arg, "lastUploadTime")) && str(t, "username").equals(str(arg, "lastUsername"))
                        && str(t, "ppid").equals(str(arg, "lastPpid"))) start = i + 1;
            }
            int count = arg.has("count") ? arg.get("count").getAsInt() : found.size();
            JsonArray trends = new JsonArray();
            for (int i = start; i < Math.min(found.size(), start + count); i++) trends.add(found.get(i));
            JsonObject res = new JsonObject();
            res.addProperty("total", found.size());
            res.add("trends", trends);
            return res;
        });
        r.add("GET", BV, "rs/bvm/trends/filterCondition/{epid}/{groupKey}", req -> {
            req.session();
            JsonArray projects = new JsonArray();
            for (String dept : enterpriseDepts(req, Integer.parseInt(req.var("epid")))) {
                for (JsonElement e : req.store().list("projects")) {
                    JsonObject p = e.getAsJsonObject();
                    if (str(p, "deptId").equals(dept)) projects.add(item(str(p, "ppid"), str(p, "projName")));
                }
            }
            JsonArray groups = new JsonArray();
            groups.add(group(GROUP_PROJECT, "工程", projects));
            return groups;
        });
    }

    //region collaborations
    private static JsonObject co(Router.Req req) {
        JsonObject co = req.store().find("collaborations", "coid", req.var("coid"));
        if (co == null) throw new Router.Fail(1005, "当前协作不存在或已删除");
        return co;
    }

    private static boolean involved(JsonObject co, String user) {
        if (user.equals(str(co, "creator")) || user.equals(str(co, "collaborator"))) return true;
        for (JsonElement c : arr(co, "contracts")) {
            if (str(c.getAsJsonObject(), "username").equals(user)) return true;
        }
        return false;
    }

    private static boolean hasBind(JsonObject co, String handle, String floor) {
        for (JsonElement b : arr(co, "binds")) {
            if (str(b.getAsJsonObject(), "handle").equals(handle) && (floor.isEmpty() || str(b.getAsJsonObject(), "floor").equals(floor))) return true;
        }
        return false;
    }

    /** The collaboration as the user sees it in lists (BVCollaborationInfo). */
    private static JsonObject listItem(Router.Req req, JsonObject co, String user) {
        JsonObject i = new JsonObject();
        for (String f : new String[]{"coid", "name", "status", "updateTime", "typeId"}) i.add(f, co.get(f));
        if (!str(co, "markerid").isEmpty()) i.addProperty("markerId", Integer.parseInt(str(co, "markerid")));
        i.addProperty("isRead", has(co.getAsJsonArray("readBy"), user));
        i.addProperty("isCreator", user.equals(str(co, "creator")));
        i.addProperty("isCollaborator", user.equals(str(co, "collaborator")));
        i.addProperty("isSign", has(co.getAsJsonArray("signedBy"), user) ? 1 : 0);
        i.addProperty("url", req.server.urlOf(CO) + "/coopdetail/" + str(co, "coid"));
        return i;
    }
    //endregion

    //region consumption
    private static JsonObject consumption(Router.Req req, String id) {
        JsonObject c = req.store().find("consumptions", "id", id);
        if (c == null) throw new Router.Fail(1000, "该组消耗量不存在或已删除");
        return c;
    }

    private static JsonObject customAttr(Router.Req req, String id) {
        JsonObject a = req.store().find("consumptionAttrs", "id", id);
        if (a == null) throw new Router.Fail(1000, "属性不存在");
        if (a.get("isCustom").getAsInt() == 0) throw new Router.Fail(1000, "系统属性不能修改");
        return a;
    }

    private static void checkItems(JsonObject arg) {
        JsonArray items = arr(arg, "consumptionItemList");
        if (items.size() == 0) throw new Router.Fail(1000, "请至少录入一组消耗量");
        for (JsonElement e : items) {
            JsonObject i = e.getAsJsonObject();
            if (str(i, "consumptionName").isEmpty() || str(i, "consumptionUnit").isEmpty() || !i.has("quantity")
                    || i.get("quantity").getAsDouble() <= 0) {
                throw new Router.Fail(1000, "消耗量名称、单位和数量不能为空");
            }
        }
    }

    /** Writes the dates, items and attachments and logs the operation (0 entered, 3 edited). */
    private static void apply(JsonObject c, JsonObject arg, String attachments, String user, int op) {
        long now = System.currentTimeMillis();
        c.add("startDateMillis", arg.get("startDateMillis"));
        c.add("endDateMillis", arg.get("endDateMillis"));
        c.add("consumptionItemList", arg.get("consumptionItemList"));
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(arg, attachments)) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            a.addProperty("id", str(a, "uuid"));
            list.add(a);
        }
        c.add("attachmentList", list);
        c.addProperty("updateTimeMills", now);
        JsonObject log = new JsonObject();
        log.addProperty("username", user);
        log.addProperty("operationType", op);
        log.addProperty("createTimeMills", now);
        c.getAsJsonArray("operations").add(log);
    }

    /** Records of the department (with its sub-organisations) matching the project and type groups. */
    private static List<JsonObject> consumptions(Router.Req req, String deptId, JsonArray groups) {
        Set<String> depts = deptId.isEmpty() ? null : scope(req, deptId);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : req.store().list("consumptions")) {
            JsonObject c = e.getAsJsonObject();
            if ((depts == null || depts.contains(str(c, "deptId"))) && matchGroups(groups, GROUP_PROJECT, str(c, "ppId"))
                    && matchGroups(groups, GROUP_CONSUMPTION_TYPE, str(c, "consumptionType"))) {
                list.add(c);
            }
        }
        return list;
    }

    private static boolean inRange(JsonObject c, JsonObject arg) {
        return (!arg.has("endDateMillis") || c.get("startDateMillis").getAsLong() <= arg.get("endDateMillis").getAsLong())
                && (!arg.has("startDateMillis") || c.get("endDateMillis").getAsLong() >= arg.get("startDateMillis").getAsLong());
    }

    private static JsonArray statistic(List<JsonObject> records, JsonObject arg) {
        Map<String, JsonObject> sums = new LinkedHashMap<>();
        for (JsonObject c : records) {
            if (!inRange(c, arg) || (arg.has("consumptionType") && !str(c, "consumptionType").equals(str(arg, "consumptionType")))) continue;
            for (JsonElement e : c.getAsJsonArray("consumptionItemList")) {
                JsonObject i = e.getAsJsonObject();
                String key = str(i, "consumptionName") + "\n" + str(i, "consumptionUnit");
                JsonObject sum = sums.get(key);
                if (sum == null) {
                    sum = new JsonObject();
                    sum.add("consumptionName", i.get("consumptionName"));
                    sum.add("consumptionUnit", i.get("consumptionUnit"));
                    sum.addProperty("quantity", 0d);
                    sums.put(key, sum);
                }
                sum.addProperty("quantity", sum.get("quantity").getAsDouble() + i.get("quantity").getAsDouble());
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject sum : sums.values()) list.add(sum);
        return list;
    }

    /** ConsumptionDetail; with a name, only the items of that name and unit. */
    private static JsonObject detail(Router.Req req, JsonObject c, String name, String unit) {
        JsonObject d = new JsonObject();
        for (String f : new String[]{"id", "startDateMillis", "endDateMillis", "consumptionType", "attachmentList"}) d.add(f, c.get(f));
        d.add("ppid", c.get("ppId"));
        JsonObject project = req.store().find("projects", "ppid", str(c, "ppId"));
        if (project != null) d.add("projName", project.get("projName"));
        JsonArray items = new JsonArray();
        for (JsonElement e : c.getAsJsonArray("consumptionItemList")) {
            JsonObject i = e.getAsJsonObject();
            if (name == null || (str(i, "consumptionName").equals(name) && str(i, "consumptionUnit").equals(unit))) items.add(i);
        }
        d.add("consumptionItemList", items);
        return d;
    }

    /** A component record matches when every field a reference model gives equals the record's. */
    private static boolean refMatches(JsonArray refs, JsonObject comp) {
        for (JsonElement e : refs) {
            boolean all = true;
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                if (!f.getValue().isJsonNull() && !f.getValue().getAsString().isEmpty() && !f.getValue().getAsString().equals(str(comp, f.getKey()))) all = false;
            }
            if (all) return true;
        }
        return false;
    }

    private static List<JsonObject> components(Router.Req req, String ppid) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : req.store().list("compQuantities")) {
            if (str(e.getAsJsonObject(), "ppid").equals(ppid)) list.add(e.getAsJsonObject());
        }
        return list;
    }

    /** Items of the project whose reference models take in one of the components, summed by type, name and unit. */
    private static JsonArray compConsumption(Router.Req req, String ppid, List<JsonObject> comps) {
        Map<String, JsonObject> sums = new LinkedHashMap<>();
        for (JsonElement e : req.store().list("consumptions")) {
            JsonObject c = e.getAsJsonObject();
            if (!str(c, "ppId").equals(ppid)) continue;
            for (JsonElement ie : c.getAsJsonArray("consumptionItemList")) {
                JsonObject i = ie.getAsJsonObject();
                boolean hit = false;
                for (JsonObject comp : comps) hit |= refMatches(arr(i, "consumptionRefModelList"), comp);
                if (!hit) continue;
                String key = str(c, "consumptionType") + "\n" + str(i, "consumptionName") + "\n" + str(i, "consumptionUnit");
                JsonObject sum = sums.get(key);
                if (sum == null) {
                    sum = new JsonObject();
                    sum.add("consumptionType", c.get("consumptionType"));
                    sum.add("consumptionName", i.get("consumptionName"));
                    sum.add("consumptionUnit", i.get("consumptionUnit"));
                    sum.addProperty("quantity", 0d);
                    sums.put(key, sum);
                }
                sum.addProperty("quantity", sum.get("quantity").getAsDouble() + i.get("quantity").getAsDouble());
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject sum : sums.values()) list.add(sum);
        return list;
    }
    //endregion

    //region shared
    private static JsonArray listOf(Router.Req req, String name) {
        req.session();
        return req.store().list(name);
    }

    /** The departments under an id: the department itself, or every department of an organisation and its sub-organisations. */
    private static Set<String> scope(Router.Req req, String id) {
        Set<String> orgs = new HashSet<>();
        orgs.add(id);
        for (boolean grew = true; grew; ) {
            grew = false;
            for (JsonElement e : req.store().list("orgs")) {
                JsonObject o = e.getAsJsonObject();
                if (orgs.contains(str(o, "parentId")) && orgs.add(str(o, "orgId"))) grew = true;
            }
        }
        Set<String> depts = new HashSet<>();
        for (JsonElement e : req.store().list("departments")) {
            JsonObject d = e.getAsJsonObject();
            if (orgs.contains(str(d, "deptId")) || orgs.contains(str(d, "orgId"))) depts.add(str(d, "deptId"));
        }
        return depts;
    }

    private static Set<String> enterpriseDepts(Router.Req req, int epid) {
        Set<String> depts = new HashSet<>();
        for (JsonElement e : req.store().list("departments")) {
            if (e.getAsJsonObject().get("epid").getAsInt() == epid) depts.add(str(e.getAsJsonObject(), "deptId"));
        }
        return depts;
    }

    /** True when no group of the type is given or its key equals the value (an empty key matches all). */
    private static boolean matchGroups(JsonArray groups, int type, String value) {
        if (groups == null) return true;
        for (JsonElement e : groups) {
            JsonObject g = e.getAsJsonObject();
            if (!g.has("type") || g.get("type").getAsInt() != type || !g.has("value")) continue;
            String key = str(g.getAsJsonObject("value"), "key");
            if (!key.isEmpty() && !key.equals(value)) return false;
        }
        return true;
    }

    private static String realname(Router.Req req, String username) {
        JsonObject user = req.store().user(username);
        if (user != null) return str(user, "realname");
        JsonObject member = req.store().find("deptMembers", "username", username);
        return member == null ? username : str(member, "realname");
    }

    private static JsonObject item(String key, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        o.addProperty("name", name);
        return o;
    }

    /** A filter group; its first item, "全部" with an empty key, is the panel's default choice. */
    private static JsonObject group(int type, String name, JsonArray list) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("name", name);
        JsonArray items = new JsonArray();
        items.add(item("", "全部"));
        items.addAll(list);
        o.add("list", items);
        return o;
    }

    private static boolean has(JsonArray a, String v) {
        if (a != null) for (JsonElement e : a) if (e.getAsString().equals(v)) return true;
        return false;
    }

    private static JsonArray arr(JsonObject o, String f) {
        return o.has(f) && o.get(f).isJsonArray() ? o.getAsJsonArray(f) : new JsonArray();
    }

    private static Boolean bool(JsonObject o, String f) {
        return o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsBoolean() : null;
    }

    private static String str(JsonObject o, String f) {
        return o != null && o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsString() : "";
    }
    //endregion
}
