// Stand-in backend (not part of the app): endpoints called by libboss's jobs: problems (markers,
// stats, list, detail, trends, follow; server "boss"), the organisation and project tree
// (pdscommon), output value per node and the project departments' locations (boss), and progress
// photos with their node types and the progress map (LBBV).
// Output values are kept per project and time type ("outputFunds"); an organisation's or
// department's value is the sum of its projects'.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class LibbossHandlers {

    static void register(Router r) {
        //region problems (boss)
        r.add("GET", "boss", "rs/problem/conditions", req -> {
            req.session();
            return req.store().list("problemConditions");
        });

        // GetOverviewDataJob: open problems (status 5 is closed) per marker and priority.
        r.add("GET", "boss", "rs/problem/overview", req -> {
            Store.Session s = req.session();
            JsonArray stats = new JsonArray();
            for (JsonObject marker : of(req, "problemMarkers", s.enterpriseId)) {
                JsonObject st = marker.deepCopy();
                JsonObject counts = new JsonObject();
                for (String level : new String[]{"1", "2", "3"}) {
                    int n = 0;
                    for (JsonObject p : of(req, "problems", s.enterpriseId)) {
                        if (p.get("markerId").getAsInt() == marker.get("markerid").getAsInt()
                                && level.equals(p.get("priority").getAsString()) && p.get("status").getAsInt() != 5) n++;
                    }
                    counts.addProperty(level, n);
                }
                st.add("statsMap", counts);
                stats.add(st);
            }
            JsonObject res = new JsonObject();
            res.add("problemStatsList", stats);
            res.add("groups", req.store().list("problemConditions"));
            res.add("limit", req.store().object("bossSettings").get("limit"));
            return res;
        });

        // GetProblemAppendJob: per marker the priority-1 problems created since the user's last
        // search; refresh moves the last search to now.
        r.add("GET", "boss", "rs/problem/appends/{refresh}", req -> {
            Store.Session s = req.session();
            synchronized (req.store()) {
                JsonObject last = req.store().find("problemSearchTimes", "username", s.username);
                long lastTime = last == null ? 0 : last.get("time").getAsLong();
                JsonArray list = new JsonArray();
                for (JsonObject marker : of(req, "problemMarkers", s.enterpriseId)) {
                    JsonObject a = marker.deepCopy();
                    int n = 0;
                    for (JsonObject p : of(req, "problems", s.enterpriseId)) {
                        if (p.get("markerId").getAsInt() == marker.get("markerid").getAsInt()
                                && "1".equals(p.get("priority").getAsString()) && p.get("createTimeDate").getAsLong() > lastTime) n++;
                    }
                    a.addProperty("lastSearchTime", lastTime);
                    a.addProperty("priority1Append", n);
                    list.add(a);
                }
                if (Boolean.parseBoolean(req.var("refresh"))) {
                    if (last == null) {
                        last = req.store().add("problemSearchTimes", new JsonObject());
                        last.addProperty("username", s.username);
                    }
                    last.addProperty("time", System.currentTimeMillis());
                }
                return list;
            }
        });

        // GetProblemListJob: one page of the enterprise's problems (with follow, the user's followed
        // ones); empty or missing lists do not filter. orderBy 2 sorts by deadline, else newest first.
        r.add("POST", "boss", "rs/problem/list", req -> {
            Store.Session s = req.session();
            JsonObject c = req.json().getAsJsonObject();
            List<JsonObject> hits = new ArrayList<>();
            for (JsonObject p : of(req, "problems", s.enterpriseId)) {
                if (has(c, "markerid") && c.get("markerid").getAsInt() != p.get("markerId").getAsInt()) continue;
                boolean follow = has(c, "follow") && c.get("follow").getAsBoolean();
                // a deleted problem stays only in the lists of its followers, who may remove it
                if (follow ? !contains(p.getAsJsonArray("followers"), s.username) : p.get("modifyStatus").getAsInt() == 1) continue;
                if (!in(c, "priorityList", p.get("priority")) || !in(c, "statusList", p.get("status"))
                        || !in(c, "projTypeList", p.get("projType")) || !in(c, "correlationList", p.get("projStatus"))
                        || !in(c, "ppidList", p.get("ppid"))) continue;
                hits.add(p);
            }
            boolean byDeadline = has(c, "orderBy") && c.get("orderBy").getAsInt() == 2;
            hits.sort(byDeadline ? Comparator.comparingLong(p -> has(p, "deadlineDate") ? p.get("deadlineDate").getAsLong() : Long.MAX_VALUE)
                    : Comparator.comparingLong((JsonObject p) -> -p.get("createTimeDate").getAsLong()));
            int size = has(c, "pageSize") ? c.get("pageSize").getAsInt() : 12;
            int from = (has(c, "currentPage") ? c.get("currentPage").getAsInt() - 1 : 0) * size;
            JsonArray page = new JsonArray();
            for (int i = Math.max(from, 0); i < Math.min(from + size, hits.size()); i++) {
                page.add(problem(hits.get(i), s.username, false));
            }
            JsonObject res = new JsonObject();
            res.addProperty("total", hits.size());
            res.add("problemList", page);
            return res;
        });

        r.add("GET", "boss", "rs/problem/detail/{coid}", req -> problem(problemOf(req), req.session().username, true));

        r.add("GET", "boss", "rs/problem/trends/{coid}", req -> {
            JsonArray trends = problemOf(req).getAsJsonArray("trends").deepCopy();
            for (JsonElement e : trends) {
                JsonObject t = e.getAsJsonObject();
                t.addProperty("operationTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t.get("operationDateTime").getAsLong())));
            }
            return trends;
        });

        r.add("POST", "boss", "rs/problem/follow/{coid}/{markerid}/{follow}", req -> {
            String username = req.session().username;
            boolean follow = Boolean.parseBoolean(req.var("follow"));
            JsonObject p = req.store().find("problems", "coid", req.var("coid"));
            // a deleted problem can only be unfollowed (removed from the followed list)
            if (follow || p == null || p.get("epid").getAsInt() != req.session().enterpriseId) p = problemOf(req);
            synchronized (req.store()) {
                JsonArray followers = p.getAsJsonArray("followers");
                followers.remove(new JsonPrimitive(username));
                if (follow) followers.add(username);
            }
            return "ok";
        });
        //endregion

        //region organisation tree, output values, department locations
        // GetProjectTreeJob: organisations (type 0), departments (1) and projects (2, value ppid).
        r.add("GET", "pdscommon", "rs/org/getOrgAndProjectTree", req -> {
            Store.Session s = req.session();
            JsonArray tree = new JsonArray();
            JsonObject root = rootOrg(req, s.enterpriseId);
            if (root != null) tree.add(treeNode(req, s.enterpriseId, 0, root.get("orgId").getAsString(), root.get("orgName").getAsString(), null));
            return tree;
        });

        // GetOutTypeDataJob: the child nodes of a node ("-1" is the enterprise) with their
        // amounts per time type: organisations -1, departments 0, projects 1.
        r.add("GET", "boss", "rs/output/nodeFunds/{nodeType}/{parNodeId}", req -> {
            Store.Session s = req.session();
            String parent = req.var("parNodeId");
            if ("-1".equals(parent)) {
                JsonObject root = rootOrg(req, s.enterpriseId);
                parent = root == null ? "" : root.get("orgId").getAsString();
            }
            JsonArray list = new JsonArray();
            for (String[] child : children(req, s.enterpriseId, parent)) {
                JsonObject n = new JsonObject();
                n.addProperty("nodeId", child[0]);
                n.addProperty("nodeName", child[1]);
                n.addProperty("nodeType", Integer.parseInt(child[2]));
                n.addProperty("hasChildren", !children(req, s.enterpriseId, child[0]).isEmpty());
                n.addProperty("sortType", 1);
                n.add("funds", funds(req, s.enterpriseId, child[0]));
                list.add(n);
            }
            return list;
        });

        // GetOutputGeneralDataJob: the enterprise's amounts of this year (time type 6).
        r.add("GET", "boss", "rs/output/general", req -> {
            Store.Session s = req.session();
            JsonObject root = rootOrg(req, s.enterpriseId);
            JsonObject res = new JsonObject();
            res.addProperty("allPlanMoney", 0d);
            res.addProperty("allFaceMoney", 0d);
            for (JsonElement e : root == null ? new JsonArray() : funds(req, s.enterpriseId, root.get("orgId").getAsString())) {
                if (e.getAsJsonObject().get("timeType").getAsInt() == 6) {
                    res.add("allPlanMoney", e.getAsJsonObject().get("planMoney"));
                    res.add("allFaceMoney", e.getAsJsonObject().get("factMoney"));
                }
            }
            return res;
        });

        r.add("GET", "boss", "rs/deptMap/getAllDeptInfos", req -> depts(req, req.session().enterpriseId));
        //endregion

        //region progress map and node types (LBBV)
        r.add("GET", "LBBV", "rs/bvm/progress/map/ProessMap", req -> {
            JsonArray depts = depts(req, req.session().enterpriseId);
            double ratio = 0;
            int completed = 0;
            for (JsonElement e : depts) {
                ratio += e.getAsJsonObject().get("progressRatio").getAsDouble();
                if (e.getAsJsonObject().get("status").getAsInt() == 2) completed++;
            }
            JsonObject res = new JsonObject();
            res.add("deptInfos", depts);
            res.addProperty("allDeptCount", depts.size());
            res.addProperty("completedDeptCount", completed);
            res.addProperty("progressTotalRatio", depts.size() == 0 ? 0 : ratio / depts.size());
            return res;
        });

        r.add("GET", "LBBV", "rs/bvm/progress/map/filterCondition", req -> {
            req.session();
            return req.store().list("progressMapFilters");
        });

        r.add("GET", "LBBV", "rs/bvm/progress/map/slideshow/deptId/{deptId}", req -> {
            JsonArray uuids = new JsonArray();
            for (JsonObject photo : photos(req, req.var("deptId"), null, null)) {
                if (uuids.size() < 5) uuids.add(photo.get("attachmentId"));
            }
            return uuids;
        });

        r.add("GET", "LBBV", "rs/bvm/progress/nodeType/deptId/{deptId}", req -> {
            dept(req, req.var("deptId"));
            JsonArray list = new JsonArray();
            for (JsonElement e : req.store().list("progressNodeTypes")) {
                if (e.getAsJsonObject().get("deptId").getAsString().equals(req.var("deptId"))) list.add(e);
            }
            return list;
        });

        r.add("POST", "LBBV", "rs/bvm/progress/nodeType", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            dept(req, arg.get("deptId").getAsString());
            synchronized (req.store()) {
                for (JsonElement e : req.store().list("progressNodeTypes")) {
                    JsonObject n = e.getAsJsonObject();
                    if (n.get("deptId").equals(arg.get("deptId")) && n.get("nodeTypeName").equals(arg.get("nodeTypeName"))) {
                        throw new Router.Fail(1000, "节点已存在");
                    }
                }
                JsonObject n = new JsonObject();
                n.addProperty("nodeTypeId", "nt-" + UUID.randomUUID());
                n.add("nodeTypeName", arg.get("nodeTypeName"));
                n.add("deptId", arg.get("deptId"));
                req.store().add("progressNodeTypes", n);
            }
            return new JsonObject();
        });

        r.add("DELETE", "LBBV", "rs/bvm/progress/nodeType/nodeTypeId/{nodeTypeId}", req -> {
            JsonObject n = req.store().find("progressNodeTypes", "nodeTypeId", req.var("nodeTypeId"));
            if (n == null) throw new Router.Fail(1000, "节点类型不存在");
            dept(req, n.get("deptId").getAsString());
            synchronized (req.store()) {
                req.store().list("progressNodeTypes").remove(n);
            }
            return new JsonObject();
        });
        //endregion

        //region progress photos (LBBV)
        r.add("POST", "LBBV", "rs/bvm/progress/photo/upload", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            Store.Session s = req.session();
            dept(req, arg.get("deptId").getAsString());
            checkFiles(req, arg);
            arg.addProperty("progressId", "pg-" + UUID.randomUUID());
            arg.addProperty("epid", s.enterpriseId);
            arg.addProperty("username", s.username);
            arg.addProperty("updateTime", System.currentTimeMillis());
            return req.store().add("progressPhotos", arg).get("progressId").getAsString();
        });

        r.add("POST", "LBBV", "rs/bvm/progress/photo/update", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject p = ownProgress(req, arg.get("progressId").getAsString());
            checkFiles(req, arg);
            synchronized (req.store()) {
                for (String f : new String[]{"ppid", "nodeId", "photoDesc", "photoDate", "location", "attachments"}) p.add(f, arg.get(f));
                p.addProperty("updateTime", System.currentTimeMillis());
            }
            return "ok";
        });

        r.add("DELETE", "LBBV", "rs/bvm/progress/photo/deleteProgress/{progressId}", req -> {
            JsonObject p = ownProgress(req, req.var("progressId"));
            synchronized (req.store()) {
                req.store().list("progressPhotos").remove(p);
            }
            return "ok";
        });

        // GetProgressPhotoInfoJob: 1006 (no retry) once the record is gone.
        r.add("GET", "LBBV", "rs/bvm/progress/photo/progressPhotoDetail/{progressId}", req -> {
            JsonObject p = req.store().find("progressPhotos", "progressId", req.var("progressId"));
            if (p == null) throw new Router.Fail(1006, "该进度照片已被删除");
            dept(req, p.get("deptId").getAsString());
            JsonObject d = p.deepCopy();
            JsonObject project = req.store().find("projects", "ppid", p.get("ppid").getAsString());
            JsonObject node = req.store().find("progressNodeTypes", "nodeTypeId", p.get("nodeId").getAsString());
            d.add("projName", project == null ? null : project.get("projName"));
            d.add("deptName", req.store().find("departments", "deptId", p.get("deptId").getAsString()).get("deptName"));
            d.add("nodeName", node == null ? null : node.get("nodeTypeName"));
            d.add("photoPeople", p.get("username"));
            d.addProperty("photoPeopleRealName", realname(req, p.get("username").getAsString()));
            return d;
        });

        // GetProgressMineListJob: the user's records of the department, latest change first,
        // older than lastUpdateTime when it is given.
        r.add("POST", "LBBV", "rs/bvm/progress/photo/myProgressPhotoList", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            String username = req.session().username;
            List<JsonObject> mine = new ArrayList<>();
            for (JsonElement e : req.store().list("progressPhotos")) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("deptId").equals(arg.get("deptId")) && p.get("username").getAsString().equalsIgnoreCase(username)
                        && (!has(arg, "lastUpdateTime") || p.get("updateTime").getAsLong() < arg.get("lastUpdateTime").getAsLong())) mine.add(p);
            }
            mine.sort(Comparator.comparingLong((JsonObject p) -> -p.get("updateTime").getAsLong()));
            JsonArray list = new JsonArray();
            for (JsonObject p : mine.subList(0, Math.min(mine.size(), arg.get("size").getAsInt()))) {
                JsonObject m = new JsonObject();
                m.add("progressId", p.get("progressId"));
                m.add("updateTime", p.get("updateTime"));
                JsonArray photos = new JsonArray();
                for (JsonElement a : p.getAsJsonArray("attachments")) photos.add(photo(p, a.getAsJsonObject()));
                m.add("photoList", photos);
                list.add(m);
            }
            return list;
        });

        r.add("POST", "LBBV", "rs/bvm/progress/photo/timerShaftPhotoView", req -> page(req, req.json().getAsJsonObject(), null, null));

        r.add("POST", "LBBV", "rs/bvm/progress/photo/groupPhotoList", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            return page(req, arg, groupField(arg.get("type").getAsInt()), arg.get("groupId").getAsString());
        });

        // GetProgressTypePhotoJob: photos grouped by node type (type 2) or project (type 1), the
        // group with the latest photo first, at most groupNum photos each.
        r.add("GET", "LBBV", "rs/bvm/progress/photo/progressGroupList/deptId/{deptId}/type/{type}/groupNum/{groupNum}", req -> {
            String field = groupField(Integer.parseInt(req.var("type")));
            Map<String, JsonObject> groups = new LinkedHashMap<>();
            for (JsonObject photo : photos(req, req.var("deptId"), null, null)) {
                String id = photo.get(field).getAsString();
                JsonObject g = groups.get(id);
                if (g == null) {
                    JsonObject named = "ppid".equals(field) ? req.store().find("projects", "ppid", id) : req.store().find("progressNodeTypes", "nodeTypeId", id);
                    g = new JsonObject();
                    g.addProperty("groupId", id);
                    g.add("groupName", named == null ? null : named.get("ppid".equals(field) ? "projName" : "nodeTypeName"));
                    g.add("photoList", new JsonArray());
                    groups.put(id, g);
                }
                if (g.getAsJsonArray("photoList").size() < Integer.parseInt(req.var("groupNum"))) g.getAsJsonArray("photoList").add(strip(photo));
            }
            JsonArray list = new JsonArray();
            for (JsonObject g : groups.values()) list.add(g);
            return list;
        });
        //endregion
    }

    private static String groupField(int type) {
        return type == 1 ? "ppid" : "nodeId";
    }

    /** One page of photos, latest photo date (then change) first, from the given last one on (inclusive). */
    private static JsonArray page(Router.Req req, JsonObject arg, String field, String groupId) {
        JsonArray list = new JsonArray();
        for (JsonObject photo : photos(req, arg.get("deptId").getAsString(), field, groupId)) {
            if (has(arg, "lastPhotoDate") && (photo.get("photoDate").getAsLong() > arg.get("lastPhotoDate").getAsLong()
                    || photo.get("photoDate").getAsLong() == arg.get("lastPhotoDate").getAsLong()
                    && has(arg, "lastUpdateTime") && photo.get("updateTime").getAsLong() > arg.get("lastUpdateTime").getAsLong())) continue;
            if (list.size() < arg.get("size").getAsInt()) list.add(strip(photo));
        }
        return list;
    }

    /** The department's photos (one per attachment, with its record's group fields), latest first. */
    private static List<JsonObject> photos(Router.Req req, String deptId, String field, String groupId) {
        dept(req, deptId);
        List<JsonObject> out = new ArrayList<>();
        synchronized (req.store()) {
            for (JsonElement e : req.store().list("progressPhotos")) {
                JsonObject p = e.getAsJsonObject();
                if (!p.get("deptId").getAsString().equals(deptId) || field != null && !p.get(field).getAsString().equals(groupId)) continue;
                for (JsonElement a : p.getAsJsonArray("attachments")) {
                    JsonObject photo = photo(p, a.getAsJsonObject());
                    photo.add("ppid", p.get("ppid"));
                    photo.add("nodeId", p.get("nodeId"));
                    out.add(photo);
                }
            }
        }
        out.sort(Comparator.comparingLong((JsonObject o) -> -o.get("photoDate").getAsLong())
                .thenComparingLong(o -> -o.get("updateTime").getAsLong()));
        return out;
    }

    private static JsonObject photo(JsonObject record, JsonObject attachment) {
        JsonObject photo = new JsonObject();
        for (String f : new String[]{"attachmentId", "thumbUuid", "fileName"}) photo.add(f, attachment.get(f));
        for (String f : new String[]{"progressId", "photoDate", "updateTime"}) photo.add(f, record.get(f));
        return photo;
    }

    private static JsonObject strip(JsonObject photo) {
        JsonObject p = photo.deepCopy();
        p.remove("ppid");
        p.remove("nodeId");
        return p;
    }

    /** The record if the session's user made it; 1006 once it is gone, 1000 for another's. */
    private static JsonObject ownProgress(Router.Req req, String progressId) {
        JsonObject p = req.store().find("progressPhotos", "progressId", progressId);
        if (p == null) throw new Router.Fail(1006, "该进度照片已被删除");
        if (!p.get("username").getAsString().equalsIgnoreCase(req.session().username)) throw new Router.Fail(1000, "只能修改自己上传的照片");
        return p;
    }

    private static void checkFiles(Router.Req req, JsonObject arg) {
        for (JsonElement a : arg.getAsJsonArray("attachments")) {
            if (req.store().file(a.getAsJsonObject().get("attachmentId").getAsString()) == null) throw new Router.Fail(1014, "文件不存在");
        }
    }

    /** The department of the session's enterprise, else a refusal. */
    private static JsonObject dept(Router.Req req, String deptId) {
        JsonObject d = req.store().find("departments", "deptId", deptId);
        if (d == null || d.get("epid").getAsInt() != req.session().enterpriseId) throw new Router.Fail(1000, "无权访问该项目部");
        return d;
    }

    /** The enterprise's departments with their place, dates, state and progress ("bossDepts"). */
    private static JsonArray depts(Router.Req req, int epid) {
        JsonArray list = new JsonArray();
        for (JsonObject d : of(req, "departments", epid)) {
            JsonObject info = req.store().find("bossDepts", "id", d.get("deptId").getAsString());
            if (info == null) continue;
            info = info.deepCopy();
            info.add("name", d.get("deptName"));
            info.addProperty("epid", epid);
            list.add(info);
        }
        return list;
    }

    private static JsonObject problemOf(Router.Req req) {
        JsonObject p = req.store().find("problems", "coid", req.var("coid"));
        if (p == null || p.get("epid").getAsInt() != req.session().enterpriseId || p.get("modifyStatus").getAsInt() == 1) {
            throw new Router.Fail(1017, "该问题已被删除");
        }
        return p;
    }

    /** A problem as the list shows it, or with detail, contacts and follow state of the user. */
    private static JsonObject problem(JsonObject p, String username, boolean detail) {
        JsonObject o = p.deepCopy();
        for (String f : new String[]{"epid", "followers", "trends", "projType", "projStatus", "ppid"}) o.remove(f);
        if (detail) {
            o.addProperty("follow", contains(p.getAsJsonArray("followers"), username));
        } else {
            for (String f : new String[]{"desc", "createTime", "attachment", "contractList", "location", "problemLocations"}) o.remove(f);
        }
        return o;
    }

    private static JsonObject rootOrg(Router.Req req, int epid) {
        for (JsonObject o : of(req, "orgs", epid)) {
            if (o.get("type").getAsInt() == -1) return o;
        }
        return null;
    }

    /** Child nodes of an organisation or department: {id, name, output node type}. */
    private static List<String[]> children(Router.Req req, int epid, String parent) {
        List<String[]> out = new ArrayList<>();
        for (JsonObject o : of(req, "orgs", epid)) {
            if (o.get("parentId").getAsString().equals(parent) && !o.get("orgId").getAsString().equals(parent)) {
                out.add(new String[]{o.get("orgId").getAsString(), o.get("orgName").getAsString(), "-1"});
            }
        }
        for (JsonObject d : of(req, "departments", epid)) {
            if (d.get("orgId").getAsString().equals(parent)) out.add(new String[]{d.get("deptId").getAsString(), d.get("deptName").getAsString(), "0"});
        }
        for (JsonElement e : req.store().list("projects")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("deptId").getAsString().equals(parent)) out.add(new String[]{p.get("ppid").getAsString(), p.get("projName").getAsString(), "1"});
        }
        return out;
    }

    private static JsonObject treeNode(Router.Req req, int epid, int type, String value, String name, String parId) {
        JsonObject n = new JsonObject();
        n.addProperty("name", name);
        n.addProperty("value", value);
        n.addProperty("type", type);
        n.addProperty("parId", parId);
        JsonArray kids = new JsonArray();
        for (String[] c : children(req, epid, value)) {
            kids.add(treeNode(req, epid, "-1".equals(c[2]) ? 0 : "0".equals(c[2]) ? 1 : 2, c[0], c[1], value));
        }
        n.add("children", kids);
        return n;
    }

    /** Plan and actual amounts per time type 1..6 of the projects under the node. */
    private static JsonArray funds(Router.Req req, int epid, String node) {
        double[] plan = new double[7], fact = new double[7];
        addFunds(req, epid, node, plan, fact);
        JsonArray list = new JsonArray();
        for (int t = 1; t <= 6; t++) {
            JsonObject m = new JsonObject();
            m.addProperty("timeType", t);
            m.addProperty("planMoney", plan[t]);
            m.addProperty("factMoney", fact[t]);
            list.add(m);
        }
        return list;
    }

    private static void addFunds(Router.Req req, int epid, String node, double[] plan, double[] fact) {
        for (JsonElement e : req.store().list("outputFunds")) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("ppid").getAsString().equals(node)) {
                plan[f.get("timeType").getAsInt()] += f.get("planMoney").getAsDouble();
                fact[f.get("timeType").getAsInt()] += f.get("factMoney").getAsDouble();
            }
        }
        for (String[] c : children(req, epid, node)) addFunds(req, epid, c[0], plan, fact);
    }

    private static String realname(Router.Req req, String username) {
        JsonObject u = req.store().user(username);
        if (u == null) u = req.store().find("deptMembers", "username", username);
        return u == null ? username : u.get("realname").getAsString();
    }

    private static List<JsonObject> of(Router.Req req, String list, int epid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : req.store().list(list)) {
            if (e.getAsJsonObject().get("epid").getAsInt() == epid) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static boolean has(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull();
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    /** Whether the value is in the condition's list; a missing or empty list lets every value in. */
    private static boolean in(JsonObject c, String list, JsonElement value) {
        if (!has(c, list) || c.getAsJsonArray(list).size() == 0) return true;
        return value != null && contains(c.getAsJsonArray(list), value.getAsString());
    }
}
