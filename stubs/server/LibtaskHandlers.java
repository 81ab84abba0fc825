// Stand-in backend (not part of the app): the task endpoints of the "myluban" server that
// libtask's jobs call. Answers are MlCommonRes envelopes {"code":1,"msg":"","data":..}; code 0
// is a refusal whose msg the app shows. Tasks ("tasks") belong to a project (department); a
// user sees the tasks they created, are responsible for or take part in. Dates are days in
// GMT+8, as the app shows them.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

class LibtaskHandlers {
    static final String S = "myluban";
    static final long DAY = 24 * 3600 * 1000L;

    static void register(Router r) {
        // GetTaskListJob: cls 1 collection box, 2 today, 3 tomorrow, 4 next step (classification 2,
        // 0, 0, 1, open tasks), 6 waiting for others, 7 completed, 8 all I created.
        r.add("POST", S, "rest/task/list/{cls}", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            int cls = Integer.parseInt(req.var("cls"));
            long today = dayStart(System.currentTimeMillis());
            String name = str(arg, "taskName");
            long from = day(str(arg, "fromDate")), to = day(str(arg, "toDate"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject t : visible(req, s.username)) {
                int status = t.get("status").getAsInt(), classification = t.get("classification").getAsInt();
                long start = t.get("startTimestamp").getAsLong();
                boolean in;
                switch (cls) {
                    case 1: in = status == 0 && classification == 2; break;
                    case 2: in = status == 0 && classification == 0 && start < today + DAY; break;
                    case 3: in = status == 0 && classification == 0 && start >= today + DAY && start < today + 2 * DAY; break;
                    case 4: in = status == 0 && classification == 1; break;
                    case 6: in = status == 0 && !user(t, "responsibleUser").equalsIgnoreCase(s.username); break;
                    case 7: in = status == 1; break;
                    case 8: in = user(t, "createUser").equalsIgnoreCase(s.username); break;
                    default: in = false;
                }
                long created = t.get("createTime").getAsLong();
                if (in && str(t, "projectId").equals(str(arg, "projectId")) && (name.isEmpty() || str(t, "taskName").contains(name))
                        && (from < 0 || created >= from) && (to < 0 || created < to + DAY)) {
                    found.add(t);
                }
            }
            Comparator<JsonObject> order = Comparator.comparing(t -> !t.get("urgent").getAsBoolean());
            if (arg.has("orders") && arg.get("orders").isJsonArray()) {
                for (JsonElement e : arg.getAsJsonArray("orders")) {
                    JsonObject o = e.getAsJsonObject();
                    String property = str(o, "property");
                    if (!property.equals("priority") && !property.equals("createTime")) continue;
                    Comparator<JsonObject> c = Comparator.comparingLong(t -> t.get(property).getAsLong());
                    order = order.thenComparing(str(o, "direction").equals("1") ? c.reversed() : c);
                }
            }
            found.sort(order.thenComparing(Comparator.<JsonObject>comparingLong(t -> t.get("createTime").getAsLong()).reversed()));
            int size = arg.has("size") && arg.get("size").getAsInt() > 0 ? arg.get("size").getAsInt() : 12;
            int page = arg.has("page") ? Math.max(1, arg.get("page").getAsInt()) : 1;
            JsonArray content = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) content.add(listItem(req, found.get(i), s.username));
            JsonObject res = new JsonObject();
            int pages = (found.size() + size - 1) / size;
            res.addProperty("totalElements", found.size());
            res.addProperty("numberOfElements", content.size());
            res.addProperty("totalPages", pages);
            res.addProperty("number", page);
            res.addProperty("size", size);
            res.addProperty("first", page == 1);
            res.addProperty("last", page >= pages);
            res.add("content", content);
            return ok(res);
        });

        r.add("GET", S, "rest/task/{taskId}/detail", req -> {
            Store.Session s = req.session();
            JsonObject t = task(req, s.username);
            if (t == null) return fail("任务不存在或已删除");
            JsonObject d = listItem(req, t, s.username);
            for (String f : new String[]{"projectName", "remarks", "classification", "attachments", "createUser", "participants"}) d.add(f, t.get(f));
            return ok(d);
        });

        // AddTaskJob: the project comes with the request; dates are "yyyy-MM-dd" or "0000-00-00" for none.
        r.add("POST", S, "rest/task/add", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            if (str(arg, "taskName").trim().isEmpty()) return fail("主题不能为空");
            JsonObject dept = req.store().find("departments", "deptId", str(arg, "projectId"));
            if (dept == null) return fail("项目不存在");
            JsonObject t = new JsonObject();
            synchronized (req.store()) {
                int max = 0;
                for (JsonElement e : req.store().list("tasks")) max = Math.max(max, e.getAsJsonObject().get("taskId").getAsInt());
                t.addProperty("taskId", String.valueOf(max + 1));
            }
            t.add("projectId", arg.get("projectId"));
            t.add("projectName", dept.get("deptName"));
            t.add("createUser", userBean(req, s.username, s.enterpriseId));
            t.addProperty("createTime", System.currentTimeMillis());
            t.addProperty("status", 0);
            t.addProperty("urgent", false);
            t.add("attachments", new JsonArray());
            t.add("comments", new JsonArray());
            t.add("logs", new JsonArray());
            apply(req, t, arg, s.enterpriseId);
            log(req, t, s, "创建了任务");
            req.store().add("tasks", t);
            return ok(null);
        });

        r.add("PUT", S, "rest/task/{taskId}", req -> {
            Store.Session s = req.session();
            JsonObject t = task(req, s.username);
            if (t == null) return fail("任务不存在或已删除");
            if (!canEdit(t, s.username)) return fail("没有编辑该任务的权限");
            JsonObject arg = req.json().getAsJsonObject();
            if (str(arg, "taskName").trim().isEmpty()) return fail("主题不能为空");
            apply(req, t, arg, s.enterpriseId);
            log(req, t, s, "编辑了任务");
            return ok(null);
        });

        r.add("GET", S, "rest/task/delete/{taskId}", req -> {
            Store.Session s = req.session();
            JsonObject t = task(req, s.username);
            if (t == null) return fail("任务不存在或已删除");
            if (!user(t, "createUser").equalsIgnoreCase(s.username)) return fail("只有任务的创建人才能删除任务");
            synchronized (req.store()) {
                req.store().list("tasks").remove(t);
            }
            return ok(null);
        });

        // CompleteTaskJob: the responsible user completes the task, a participant their own part.
        r.add("GET", S, "rest/task/{taskId}/complete", req -> {
            Store.Session s = req.session();
            JsonObject t = task(req, s.username);
            if (t == null) return fail("任务不存在或已删除");
            if (t.get("status").getAsInt() != 0 || !canComplete(t, s.username)) return fail("该任务不能进行完成操作");
            for (JsonElement e : t.getAsJsonArray("participants")) {
                JsonObject p = e.getAsJsonObject();
                if (str(p.getAsJsonObject("participant"), "passport").equalsIgnoreCase(s.username)) {
                    p.addProperty("compeleted", true);
                    p.addProperty("compeleteTime", System.currentTimeMillis());
                }
            }
            if (user(t, "responsibleUser").equalsIgnoreCase(s.username)) t.addProperty("status", 1);
            log(req, t, s, "完成了任务");
            return ok(null);
        });

        r.add("GET", S, "rest/task/{taskId}/active", req -> {
            Store.Session s = req.session();
            JsonObject t = task(req, s.username);
            if (t == null) return fail("任务不存在或已删除");
            if (t.get("status").getAsInt() != 1 || !user(t, "responsibleUser").equalsIgnoreCase(s.username)) return fail("只有任务的负责人才能激活任务");
            t.addProperty("status", 0);
            log(req, t, s, "激活了任务");
            return ok(null);
        });

        r.add("PUT", S, "rest/task/top/{taskId}/{top}", req -> {
            Store.Session s = req.session();
            JsonObject t = task(req, s.username);
            if (t == null) return fail("任务不存在或已删除");
            t.addProperty("urgent", Boolean.parseBoolean(req.var("top")));
            log(req, t, s, Boolean.parseBoolean(req.var("top")) ? "置顶了任务" : "取消置顶了任务");
            return ok(null);
        });

        // GetTaskDetailAndCommentListJob: the comments by commentTime (direction 1 newest first); size 0 = all.
        r.add("POST", S, "rest/task/{taskId}/comments", req -> {
            Store.Session s = req.session();
            JsonObject t = task(req, s.username);
            if (t == null) return fail("任务不存在或已删除");
            return ok(page(t.getAsJsonArray("comments"), "date", req.json().getAsJsonObject()));
        });

        // AddCommentJob: the comment text is the plain body.
        r.add("PUT", S, "rest/task/{taskId}/comments", req -> {
            Store.Session s = req.session();
            JsonObject t = task(req, s.username);
            if (t == null) return fail("任务不存在或已删除");
            if (req.text().trim().isEmpty()) return fail("评论内容不能为空");
            JsonObject c = new JsonObject();
            c.add("commenter", userBean(req, s.username, s.enterpriseId));
            c.addProperty("content", req.text());
            c.addProperty("date", System.currentTimeMillis());
            t.getAsJsonArray("comments").add(c);
            return ok(null);
        });

        r.add("POST", S, "rest/task/{taskId}/operatelogs", req -> {
            Store.Session s = req.session();
            JsonObject t = task(req, s.username);
            if (t == null) return fail("任务不存在或已删除");
            JsonObject arg = req.json().getAsJsonObject();
            return ok(page(t.getAsJsonArray("logs"), "operateTime", arg.has("pageParam") ? arg.getAsJsonObject("pageParam") : new JsonObject()));
        });

        // GetTaskTagListJob: the tags of the project's tasks and the project's own tags.
        r.add("GET", S, "rest/task/tag/{projId}", req -> {
            req.session();
            TreeSet<String> tags = new TreeSet<>();
            for (JsonElement e : req.store().list("taskTags")) {
                if (str(e.getAsJsonObject(), "projectId").equals(req.var("projId"))) tags.add(str(e.getAsJsonObject(), "tag"));
            }
            for (JsonElement e : req.store().list("tasks")) {
                if (!str(e.getAsJsonObject(), "projectId").equals(req.var("projId"))) continue;
                for (JsonElement tag : e.getAsJsonObject().getAsJsonArray("tags")) tags.add(tag.getAsString());
            }
            JsonArray list = new JsonArray();
            for (String tag : tags) list.add(tag);
            return ok(list);
        });
    }

    /** Fills a task from an add or edit body: name, remarks, priority, class, dates, tags, people. */
    private static void apply(Router.Req req, JsonObject t, JsonObject arg, int enterpriseId) {
        t.add("taskName", arg.get("taskName"));
        t.addProperty("remarks", str(arg, "remarks"));
        t.addProperty("priority", arg.has("priority") && !arg.get("priority").isJsonNull() ? arg.get("priority").getAsInt() : 0);
        t.addProperty("classification", arg.has("classification") && !arg.get("classification").isJsonNull() ? arg.get("classification").getAsInt() : 2);
        t.addProperty("startTimestamp", Math.max(0, day(str(arg, "startDate"))));
        t.addProperty("endTimestamp", Math.max(0, day(str(arg, "endDate"))));
        t.add("tags", arg.has("tags") ? arg.get("tags") : new JsonArray());
        String responsible = str(arg.getAsJsonObject("responsibleUser"), "passport");
        t.add("responsibleUser", userBean(req, responsible, enterpriseId));
        JsonArray participants = new JsonArray();
        List<String> seen = new ArrayList<>();
        JsonArray old = t.has("participants") ? t.getAsJsonArray("participants") : new JsonArray();
        for (JsonElement e : arg.getAsJsonArray("participants")) {
            String passport = str(e.getAsJsonObject(), "passport");
            if (passport.isEmpty() || seen.contains(passport.toLowerCase())) continue;
            seen.add(passport.toLowerCase());
            JsonObject p = null;
            for (JsonElement o : old) {
                if (str(o.getAsJsonObject().getAsJsonObject("participant"), "passport").equalsIgnoreCase(passport)) p = o.getAsJsonObject();
            }
            if (p == null) {
                p = new JsonObject();
                p.add("participant", userBean(req, passport, enterpriseId));
                p.addProperty("compeleted", false);
                p.addProperty("compeleteTime", 0);
            }
            participants.add(p);
        }
        t.add("participants", participants);
    }

    private static JsonObject listItem(Router.Req req, JsonObject t, String user) {
        JsonObject o = new JsonObject();
        for (String f : new String[]{"taskId", "projectId", "taskName", "responsibleUser", "startTimestamp", "endTimestamp",
                "tags", "status", "priority", "urgent"}) {
            o.add(f, t.get(f));
        }
        boolean open = t.get("status").getAsInt() == 0;
        o.addProperty("canTop", true);
        o.addProperty("canDelete", user(t, "createUser").equalsIgnoreCase(user));
        o.addProperty("canComplete", open && canComplete(t, user));
        o.addProperty("canEdit", canEdit(t, user));
        o.addProperty("canActive", !open && user(t, "responsibleUser").equalsIgnoreCase(user));
        o.addProperty("forward", false);
        return o;
    }

    private static boolean canEdit(JsonObject t, String user) {
        return t.get("status").getAsInt() == 0 && (user(t, "createUser").equalsIgnoreCase(user) || user(t, "responsibleUser").equalsIgnoreCase(user));
    }

    private static boolean canComplete(JsonObject t, String user) {
        if (user(t, "responsibleUser").equalsIgnoreCase(user)) return true;
        for (JsonElement e : t.getAsJsonArray("participants")) {
            JsonObject p = e.getAsJsonObject();
            if (str(p.getAsJsonObject("participant"), "passport").equalsIgnoreCase(user) && !p.get("compeleted").getAsBoolean()) return true;
        }
        return false;
    }

    /** The tasks the user created, is responsible for or takes part in. */
    private static List<JsonObject> visible(Router.Req req, String user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : req.store().list("tasks")) {
            JsonObject t = e.getAsJsonObject();
            boolean in = user(t, "createUser").equalsIgnoreCase(user) || user(t, "responsibleUser").equalsIgnoreCase(user);
            for (JsonElement p : t.getAsJsonArray("participants")) {
                in |= str(p.getAsJsonObject().getAsJsonObject("participant"), "passport").equalsIgnoreCase(user);
            }
            if (in) list.add(t);
        }
        return list;
    }

    private static JsonObject task(Router.Req req, String user) {
        for (JsonObject t : visible(req, user)) if (str(t, "taskId").equals(req.var("taskId"))) return t;
        return null;
    }

    private static void log(Router.Req req, JsonObject t, Store.Session s, String content) {
        JsonObject l = new JsonObject();
        l.addProperty("content", content);
        l.addProperty("operateTime", System.currentTimeMillis());
        l.add("operator", userBean(req, s.username, s.enterpriseId));
        t.getAsJsonArray("logs").add(l);
    }

    /** A page of records sorted on field: {page (1-based), size (0 = all), orders [{direction}]}. */
    private static JsonObject page(JsonArray records, String field, JsonObject arg) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : records) list.add(e.getAsJsonObject());
        boolean desc = false;
        if (arg.has("orders") && arg.get("orders").isJsonArray() && arg.getAsJsonArray("orders").size() > 0) {
            desc = str(arg.getAsJsonArray("orders").get(0).getAsJsonObject(), "direction").equals("1");
        }
        Comparator<JsonObject> c = Comparator.comparingLong(o -> o.get(field).getAsLong());
        list.sort(desc ? c.reversed() : c);
        int size = arg.has("size") && arg.get("size").getAsInt() > 0 ? arg.get("size").getAsInt() : Math.max(1, list.size());
        int page = arg.has("page") ? Math.max(1, arg.get("page").getAsInt()) : 1;
        JsonArray content = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) content.add(list.get(i));
        int pages = (list.size() + size - 1) / size;
        JsonObject res = new JsonObject();
        res.addProperty("totalPages", pages);
        res.addProperty("totalElements", list.size());
        res.addProperty("last", page >= pages);
        res.addProperty("size", size);
        res.addProperty("number", page);
        res.addProperty("numberOfElements", content.size());
        res.addProperty("first", page == 1);
        res.add("content", content);
        return res;
    }

    private static JsonObject userBean(Router.Req req, String username, int enterpriseId) {
        JsonObject u = new JsonObject();
        String realname = LibcoHandlers.realname(req, username);
        u.addProperty("passport", username);
        u.addProperty("enterpriseId", enterpriseId);
        u.addProperty("showname", realname == null ? username : realname);
        u.addProperty("selectFrom", 0);
        return u;
    }

    private static String user(JsonObject t, String field) {
        return t.has(field) && t.get(field).isJsonObject() ? str(t.getAsJsonObject(field), "passport") : "";
    }

    /** Start of the GMT+8 day of "yyyy-MM-dd", or -1 for none ("", "0000-00-00", unreadable). */
    private static long day(String date) {
        if (date.isEmpty() || date.startsWith("0000")) return -1;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        try {
            return f.parse(date).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    private static long dayStart(long time) {
        long offset = 8 * 3600 * 1000L;
        return (time + offset) / DAY * DAY - offset;
    }

    private static String str(JsonObject o, String field) {
        return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject res = new JsonObject();
        res.addProperty("code", 1);
        res.addProperty("msg", "");
        res.add("data", data == null ? JsonNull.INSTANCE : data);
        return res;
    }

    private static JsonObject fail(String msg) {
        JsonObject res = new JsonObject();
        res.addProperty("code", 0);
        res.addProperty("msg", msg);
        return res;
    }
}
