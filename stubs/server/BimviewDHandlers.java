// Stand-in backend (not part of the app): endpoints called by bimview4phone's patrol, camera
// monitor and web login jobs. Seed data: bvPatrolMarks (marks of each enterprise), bvPatrolPoints
// (points with their tasks), bvPatrolLogs (records), bvCameras, bvWebLogins (web sign-ins waiting
// for the phone), bvQrShares (scanned share codes) and bvDeptLocations.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

class BimviewDHandlers {
    private static final String BV = "LBBV";
    private static final long DAY = 24 * 3600 * 1000L;

    static void register(Router r) {
        // GetEnterpriseMarksJob: the patrol marks of the signed-in enterprise.
        r.add("GET", BV, "rs/bvm/routinginspectionmark/marks", req -> {
            int ep = req.session().enterpriseId;
            JsonArray marks = new JsonArray();
            for (JsonObject m : all(req, "bvPatrolMarks")) {
                if (m.get("epId").getAsInt() == ep) marks.add(pick(m, "rsMarkId", "rsMarkName"));
            }
            return marks;
        });

        // GetCompInfoByUrlJob: what a scanned share code (type 1 component, 2 patrol point, 3 material)
        // stands for, as key/value pairs.
        r.add("GET", BV, "rs/bvm/qrcode/{type}/{id}", req -> {
            req.session();
            JsonObject code = req.store().find("bvQrShares", "id", req.var("id"));
            if (code == null || !code.get("type").getAsString().equals(req.var("type"))) throw new Router.Fail(1000, "二维码已失效");
            JsonArray pairs = new JsonArray();
            for (java.util.Map.Entry<String, JsonElement> e : code.getAsJsonObject("values").entrySet()) {
                JsonObject pair = new JsonObject();
                pair.addProperty("key", e.getKey());
                pair.add("value", e.getValue());
                pairs.add(pair);
            }
            return pairs;
        });

        // GetPatrolDetailJob: a point with its tasks; a task's latest result is that of the day asked for.
        r.add("POST", BV, "rs/bvm/routinginspectionpoint/listRsTasksOfRsPoint", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject p = point(req, arg.get("proxyId").getAsString());
            long day = dayStart(arg.has("dateMillis") && !arg.get("dateMillis").isJsonNull()
                    ? arg.get("dateMillis").getAsLong() : System.currentTimeMillis());
            JsonObject vo = pick(p, "ppId", "ppIdName", "projType", "productId", "floor", "handle", "pointName", "remark");
            JsonArray tasks = new JsonArray();
            JsonArray marks = new JsonArray();
            for (JsonElement e : p.getAsJsonArray("tasks")) {
                JsonObject t = e.getAsJsonObject();
                JsonObject bean = pick(t, "taskId", "taskName", "rsMarkId", "rsMarkName");
                bean.addProperty("latestResult", latestResult(req, p, t.get("rsMarkId").getAsString(), day));
                bean.addProperty("rsMarkStatus", assigned(t, s.username) ? 1 : 0);
                tasks.add(bean);
                JsonObject mark = pick(bean, "rsMarkId", "rsMarkName", "taskId", "rsMarkStatus");
                marks.add(mark);
            }
            vo.add("rsTasks", tasks);
            vo.add("rsMarks", marks);
            return vo;
        });

        // GetPatrolTaskDetailJob: one task with its point's project and its users.
        r.add("GET", BV, "rs/bvm/routinginspectiontask/rstask/{id}", req -> {
            req.session();
            for (JsonObject p : all(req, "bvPatrolPoints")) {
                for (JsonElement e : p.getAsJsonArray("tasks")) {
                    JsonObject t = e.getAsJsonObject();
                    if (!t.get("taskId").getAsString().equals(req.var("id"))) continue;
                    JsonObject vo = pick(t, "taskName", "rsMarkName", "remark", "cycleType", "cycleFrequency", "cycleExactDate",
                            "startTimeMills", "endTimeMills");
                    vo.add("id", t.get("taskId"));
                    vo.add("ppId", p.get("ppId"));
                    vo.add("ppIdName", p.get("ppIdName"));
                    vo.add("rsTaskUserList", t.get("users"));
                    return vo;
                }
            }
            throw new Router.Fail(404, "巡检任务不存在或已删除");
        });

        // GetDeptPatrolTaskListJob: the points with a task of the signed-in user on that day, in the
        // department or (type 105 group) the project.
        r.add("POST", BV, "rs/bvm/routinginspectiontask/dept/rspoints", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            long day = dayStart(arg.get("dateMillis").getAsLong());
            JsonArray points = new JsonArray();
            for (JsonObject p : points(req, s, arg, day)) {
                JsonObject vo = pick(p, "pointName", "ppId", "ppIdName", "proxyId", "remark", "handle", "floor");
                int result = -1;
                for (JsonElement e : p.getAsJsonArray("tasks")) {
                    result = Math.max(result, latestResult(req, p, e.getAsJsonObject().get("rsMarkId").getAsString(), day));
                }
                vo.addProperty("latestResult", result);
                points.add(vo);
            }
            return points;
        });

        // GetDeptPatrolTaskProgressJob: for each day of the range, how many points have tasks and how
        // many of them were patrolled.
        r.add("POST", BV, "rs/bvm/routinginspectiontask/dept/progress", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonArray days = new JsonArray();
            for (long day = dayStart(arg.get("startDateMillis").getAsLong()); day <= arg.get("endDateMillis").getAsLong(); day = dayStart(day + DAY + 3600 * 1000L)) {
                int total = 0, done = 0;
                for (JsonObject p : points(req, s, arg, day)) {
                    total++;
                    if (!logsOf(req, p.get("proxyId").getAsString(), null, day).isEmpty()) done++;
                }
                JsonObject count = new JsonObject();
                count.addProperty("taskTotal", total);
                count.addProperty("doneCount", done);
                JsonObject info = new JsonObject();
                info.addProperty("dateMills", day);
                info.add("rsTaskDayCount", count);
                days.add(info);
            }
            JsonObject vo = new JsonObject();
            vo.addProperty("currentTimeMillis", System.currentTimeMillis());
            vo.add("rsPointDayDoneInfo", days);
            return vo;
        });

        // GetPatrolFilterConditionJob: filter groups of the department's patrols (its projects).
        r.add("GET", BV, "rs/bvm/routinginspectiontask/routindinspectioncondition/{deptId}", req -> {
            req.session();
            JsonArray items = new JsonArray();
            for (JsonObject p : all(req, "projects")) {
                if (!p.get("deptId").getAsString().equals(req.var("deptId"))) continue;
                JsonObject item = new JsonObject();
                item.addProperty("key", p.get("ppid").getAsString());
                item.add("name", p.get("projName"));
                items.add(item);
            }
            JsonObject group = new JsonObject();
            group.addProperty("type", 105);
            group.addProperty("name", "所属工程");
            group.add("list", items);
            JsonArray groups = new JsonArray();
            groups.add(group);
            return groups;
        });

        // AddPatrolJob: stores one record per mark; answers the ids of normal (n) and abnormal (y) ones.
        // A mark that is not the enterprise's is refused with 1005.
        r.add("POST", BV, "rs/bvm/routinginspectionlog/rslog", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject p = point(req, arg.get("proxyId").getAsString());
            JsonObject user = req.store().user(s.username);
            JsonArray n = new JsonArray(), y = new JsonArray();
            synchronized (req.store()) {
                List<JsonObject> logs = new ArrayList<>();
                for (JsonElement e : arg.getAsJsonArray("rsLogDatas")) {
                    JsonObject d = e.getAsJsonObject();
                    JsonObject mark = null;
                    for (JsonObject m : all(req, "bvPatrolMarks")) {
                        if (m.get("epId").getAsInt() == s.enterpriseId && m.get("rsMarkId").getAsString().equals(d.get("rsMarkId").getAsString())) mark = m;
                    }
                    if (mark == null) throw new Router.Fail(1005, "巡检项已变更，请重新选择");
                    JsonObject log = new JsonObject();
                    log.addProperty("id", UUID.randomUUID().toString());
                    log.add("proxyId", p.get("proxyId"));
                    log.add("ppId", p.get("ppId"));
                    log.add("rsMarkId", mark.get("rsMarkId"));
                    log.add("rsMarkName", mark.get("rsMarkName"));
                    log.add("result", d.get("result"));
                    log.add("rsLogRemark", d.get("remark"));
                    log.add("rsLogAttachmentList", d.get("rsLogAttachmentList"));
                    log.add("origin", arg.get("origin"));
                    log.add("address", arg.get("address"));
                    log.add("latitude", arg.get("latitude"));
                    log.add("longitude", arg.get("longitude"));
                    log.addProperty("userName", s.username);
                    log.add("realName", user.get("realname"));
                    log.add("clientCreateTimeMills", arg.get("clientCreateTime"));
                    log.addProperty("creatAtMills", System.currentTimeMillis());
                    JsonArray atts = d.getAsJsonArray("rsLogAttachmentList");
                    if (atts != null && atts.size() > 0) log.add("thumbnailUuid", atts.get(0).getAsJsonObject().get("thumbnailUuid"));
                    logs.add(log);
                    (d.get("result").getAsInt() == 1 ? y : n).add(log.get("id"));
                }
                for (JsonObject log : logs) req.store().add("bvPatrolLogs", log);
            }
            JsonObject ids = new JsonObject();
            ids.add("nRsLogIds", n);
            ids.add("yRsLogIds", y);
            return ids;
        });

        // SavePatrolCoJob: ties records to the collaboration started for them.
        r.add("POST", BV, "rs/bvm/routinginspectionlog/rslogsco", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            synchronized (req.store()) {
                for (JsonElement id : arg.getAsJsonArray("rsLogIds")) log(req, id.getAsString()).add("coId", arg.get("coId"));
            }
            return null;
        });

        // GetPatrolLogListJob: records of a point, newest first, filtered by mark and result, paged
        // after (lastTime, count of records with that time already shown).
        r.add("POST", BV, "rs/bvm/routinginspectionlog/listrslog", req -> {
            req.session();
            JsonObject q = req.json().getAsJsonObject();
            List<JsonObject> logs = logsOf(req, q.get("proxyId").getAsString(), str(q, "rsMarkId"), -1);
            logs.sort((a, b) -> Long.compare(b.get("clientCreateTimeMills").getAsLong(), a.get("clientCreateTimeMills").getAsLong()));
            int result = q.has("result") && !q.get("result").isJsonNull() ? q.get("result").getAsInt() : -1;
            long lastTime = q.has("lastTime") && !q.get("lastTime").isJsonNull() ? q.get("lastTime").getAsLong() : Long.MAX_VALUE;
            int skip = q.has("count") && !q.get("count").isJsonNull() && lastTime != Long.MAX_VALUE ? q.get("count").getAsInt() : 0;
            int size = q.has("pageSize") && !q.get("pageSize").isJsonNull() ? q.get("pageSize").getAsInt() : 12;
            JsonArray page = new JsonArray();
            for (JsonObject l : logs) {
                long t = l.get("clientCreateTimeMills").getAsLong();
                if ((result != -1 && l.get("result").getAsInt() != result) || t > lastTime) continue;
                if (t == lastTime && skip > 0) {
                    skip--;
                    continue;
                }
                if (page.size() < size) page.add(l);
            }
            return page;
        });

        // GetPatrolLogDetailJob / DeletePatrolLogJob: one record; only its author deletes it.
        r.add("GET", BV, "rs/bvm/routinginspectionlog/rslog/{id}", req -> {
            req.session();
            return log(req, req.var("id"));
        });
        r.add("DELETE", BV, "rs/bvm/routinginspectionlog/rslog/{id}", req -> {
            Store.Session s = req.session();
            synchronized (req.store()) {
                JsonObject l = log(req, req.var("id"));
                if (!l.get("userName").getAsString().equals(s.username)) throw new Router.Fail(1000, "只能删除自己的巡检记录");
                req.store().list("bvPatrolLogs").remove(l);
            }
            return null;
        });

        // GetCameraMonitorListJob: cameras of a project or a department, by name keyword, paged.
        r.add("POST", BV, "rs/bvm/camera/monitor/listCamera", req -> {
            req.session();
            JsonObject q = req.json().getAsJsonObject();
            String key = str(q, "searchKey");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject c : all(req, "bvCameras")) {
                boolean inScope = q.has("ppid") && !q.get("ppid").isJsonNull()
                        ? c.get("ppid").getAsInt() == q.get("ppid").getAsInt()
                        : c.get("deptId").getAsString().equals(str(q, "deptId"));
                if (inScope && (key == null || c.get("cameraName").getAsString().contains(key))) found.add(c);
            }
            int size = q.has("pageSize") && !q.get("pageSize").isJsonNull() ? q.get("pageSize").getAsInt() : 20;
            int no = q.has("pageNo") && !q.get("pageNo").isJsonNull() ? q.get("pageNo").getAsInt() : 1;
            JsonArray page = new JsonArray();
            for (int i = (no - 1) * size; i < Math.min(found.size(), no * size); i++) page.add(found.get(i));
            return page;
        });

        // CapturePicUrlJob: the snapshot address of each camera asked for.
        r.add("POST", BV, "rs/bvm/camera/monitor/capturePicUrl", req -> {
            req.session();
            JsonObject q = req.json().getAsJsonObject();
            JsonArray urls = new JsonArray();
            for (JsonElement k : q.getAsJsonArray("camerasKeys")) {
                JsonObject c = camera(req, k.getAsString());
                JsonObject u = pick(c, "cameraKey", "ppid", "picUrl");
                urls.add(u);
            }
            return urls;
        });

        // GetCameraMonitorHlsUrlJob: the live stream address of a camera (plain text).
        r.add("GET", BV, "rs/bvm/camera/monitor/cameraHLS/{ppid}/{cameraKey}", req -> {
            req.session();
            JsonObject c = camera(req, req.var("cameraKey"));
            if (!Boolean.TRUE.equals(c.get("onlineSattu").getAsBoolean())) throw new Router.Fail(1000, "摄像头不在线");
            return c.get("hlsUrl").getAsString();
        });

        // LocationJob: the departments of the enterprise in the user's county, as a filter group.
        r.add("POST", BV, "rs/bvm/projectinfo/searchDepartment", req -> {
            Store.Session s = req.session();
            JsonObject q = req.json().getAsJsonObject();
            JsonArray items = new JsonArray();
            for (JsonObject l : all(req, "bvDeptLocations")) {
                if (l.get("epid").getAsInt() != s.enterpriseId || !l.get("countyName").getAsString().equals(str(q, "countyName"))) continue;
                JsonObject d = req.store().find("departments", "deptId", l.get("deptId").getAsString());
                JsonObject item = new JsonObject();
                item.add("key", d.get("deptId"));
                item.add("name", d.get("deptName"));
                items.add(item);
            }
            JsonObject group = new JsonObject();
            group.addProperty("type", 0);
            group.addProperty("name", str(q, "countyName"));
            group.add("list", items);
            return group;
        });

        // WebLoginJob / WebLoginConfirmJob / WebLoginCancelJob (myluban envelope, code 1 = success): a
        // web page shows a code holding a token; the phone scans it, then authorizes the web sign-in
        // with the user's password, or cancels it.
        r.add("GET", "myluban", "rest/qrcodelogin/qrcode/qrshare/{token}/5", req -> {
            req.session();
            JsonObject w = req.store().find("bvWebLogins", "token", req.var("token"));
            if (w == null || !"waiting".equals(w.get("status").getAsString())) return ml(0, "二维码已失效，请刷新网页后重新扫描", null);
            w.addProperty("status", "scanned");
            return ml(1, "", new JsonPrimitive(req.var("token")));
        });
        r.add("POST", "myluban", "rest/qrcodelogin/qrcode/authorize", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject w = req.store().find("bvWebLogins", "token", str(arg, "token"));
            if (w == null || !"scanned".equals(w.get("status").getAsString())) return ml(0, "二维码已失效，请刷新网页后重新扫描", null);
            if (!Store.passwordMatches(req.store().user(s.username), str(arg, "password"))) return ml(0, "密码已修改，请重新登录", null);
            w.addProperty("status", "authorized");
            w.addProperty("username", s.username);
            return ml(1, "", new JsonPrimitive(true));
        });
        r.add("GET", "myluban", "rest/qrcodelogin/qrcode/cancle/{token}", req -> {
            req.session();
            JsonObject w = req.store().find("bvWebLogins", "token", req.var("token"));
            if (w == null) return ml(0, "二维码已失效，请刷新网页后重新扫描", null);
            w.addProperty("status", "cancelled");
            return ml(1, "", new JsonPrimitive(true));
        });
    }

    private static JsonObject ml(int code, String msg, JsonElement data) {
        JsonObject res = new JsonObject();
        res.addProperty("code", code);
        res.addProperty("msg", msg);
        if (data != null) res.add("data", data);
        return res;
    }

    private static List<JsonObject> all(Router.Req req, String list) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (req.store()) {
            for (JsonElement e : req.store().list(list)) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static JsonObject pick(JsonObject o, String... fields) {
        JsonObject out = new JsonObject();
        for (String f : fields) if (o.has(f)) out.add(f, o.get(f));
        return out;
    }

    private static String str(JsonObject o, String f) {
        return o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsString() : null;
    }

    private static long dayStart(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static JsonObject point(Router.Req req, String proxyId) {
        JsonObject p = req.store().find("bvPatrolPoints", "proxyId", proxyId);
        if (p == null) throw new Router.Fail(404, "巡检点不存在或已删除");
        return p;
    }

    private static JsonObject log(Router.Req req, String id) {
        JsonObject l = req.store().find("bvPatrolLogs", "id", id);
        if (l == null) throw new Router.Fail(404, "巡检记录不存在或已删除");
        return l;
    }

    private static JsonObject camera(Router.Req req, String key) {
        JsonObject c = req.store().find("bvCameras", "cameraKey", key);
        if (c == null) throw new Router.Fail(404, "摄像头不存在");
        return c;
    }

    private static boolean assigned(JsonObject task, String username) {
        for (JsonElement u : task.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("userName").getAsString().equals(username)) return true;
        }
        return false;
    }

    /** Records of a point (and mark, when given) made on that day (any day for -1). */
    private static List<JsonObject> logsOf(Router.Req req, String proxyId, String markId, long day) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : all(req, "bvPatrolLogs")) {
            long t = l.get("clientCreateTimeMills").getAsLong();
            if (l.get("proxyId").getAsString().equals(proxyId) && (markId == null || l.get("rsMarkId").getAsString().equals(markId))
                    && (day == -1 || (t >= day && t < day + DAY))) out.add(l);
        }
        return out;
    }

    /** -1 not yet patrolled that day, else the result of the day's latest record of the mark. */
    private static int latestResult(Router.Req req, JsonObject point, String markId, long day) {
        long latest = -1;
        int result = -1;
        for (JsonObject l : logsOf(req, point.get("proxyId").getAsString(), markId, day)) {
            if (l.get("clientCreateTimeMills").getAsLong() > latest) {
                latest = l.get("clientCreateTimeMills").getAsLong();
                result = l.get("result").getAsInt();
            }
        }
        return result;
    }

    /** Points with a task of the user running on that day, in the asked department or project. */
    private static List<JsonObject> points(Router.Req req, Store.Session s, JsonObject arg, long day) {
        String ppid = null;
        if (arg.has("groups") && arg.get("groups").isJsonArray()) {
            for (JsonElement g : arg.getAsJsonArray("groups")) {
                JsonObject group = g.getAsJsonObject();
                if (group.get("type").getAsInt() == 105 && group.has("value") && str(group.getAsJsonObject("value"), "key") != null
                        && !str(group.getAsJsonObject("value"), "key").isEmpty()) ppid = str(group.getAsJsonObject("value"), "key");
            }
        }
        String deptId = str(arg, "deptId");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : all(req, "bvPatrolPoints")) {
            if (ppid != null ? !p.get("ppId").getAsString().equals(ppid) : deptId != null && !p.get("deptId").getAsString().equals(deptId)) continue;
            for (JsonElement e : p.getAsJsonArray("tasks")) {
                JsonObject t = e.getAsJsonObject();
                if (assigned(t, s.username) && t.get("startTimeMills").getAsLong() <= day + DAY - 1 && t.get("endTimeMills").getAsLong() >= day) {
                    out.add(p);
                    break;
                }
            }
        }
        return out;
    }
}
