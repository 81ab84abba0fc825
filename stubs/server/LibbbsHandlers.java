// Stand-in backend (not part of the app): the project forum of libbbs (myluban): topics of a
// project ("bbsTopics") with paging, filters and sorting, their replies ("bbsReplies"), likes,
// read count, topping (a 项目经理 of the enterprise may), deleting (by the author; a reply also by
// the topic's author). Answers are MlCommonRes envelopes (code 1 = success).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class LibbbsHandlers {

    static void register(Router r) {
        // GetTopicListJob: one page of the project's topics, topped ones first.
        r.add("POST", "myluban", "rest/bbs/project/{epId}/{projectId}/list", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            String keyword = str(arg, "keyword"), author = str(arg, "author");
            long from = day(str(arg, "startDate"), 0), to = day(str(arg, "endDate"), 86400000L - 1);
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : req.store().list("bbsTopics")) {
                JsonObject t = e.getAsJsonObject();
                long time = t.get("addTime").getAsLong();
                if (str(t, "epId").equals(req.var("epId")) && str(t, "projectId").equals(req.var("projectId"))
                        && str(t, "topic").contains(keyword) && (author.isEmpty() || author.equals(str(t, "username")) || author.equals(str(t, "author")))
                        && (from < 0 || time >= from) && (to < 0 || time <= to)) {
                    found.add(t);
                }
            }
            JsonObject page = arg.getAsJsonObject("pageParam");
            Comparator<JsonObject> order = Comparator.comparing(t -> !t.get("top").getAsBoolean());
            if (page.has("orders") && page.get("orders").isJsonArray()) {
                for (JsonElement o : page.getAsJsonArray("orders")) {
                    boolean byReply = str(o.getAsJsonObject(), "property").equals("reply");
                    Comparator<JsonObject> c = Comparator.comparingLong(t -> byReply ? replies(req, t).size() : t.get("addTime").getAsLong());
                    order = order.thenComparing(o.getAsJsonObject().get("direction").getAsInt() == 1 ? c.reversed() : c);
                }
            }
            found.sort(order);
            JsonArray content = new JsonArray();
            int size = page.get("size").getAsInt(), start = (page.get("page").getAsInt() - 1) * size;
            for (int i = Math.max(start, 0); i < Math.min(start + size, found.size()); i++) {
                JsonObject t = found.get(i);
                JsonObject item = new JsonObject();
                for (String f : new String[]{"topicId", "topic", "author", "addTime", "top"}) item.add(f, t.get(f));
                item.addProperty("approveCount", t.getAsJsonArray("approvers").size());
                item.addProperty("replyCount", replies(req, t).size());
                item.addProperty("canDelete", str(t, "username").equalsIgnoreCase(s.username));
                item.addProperty("canTop", manager(req, s, str(t, "epId")));
                content.add(item);
            }
            JsonObject list = new JsonObject();
            list.add("content", content);
            list.addProperty("totalElements", found.size());
            list.addProperty("last", start + size >= found.size());
            return ml(list);
        });

        // GetTopicDetailJob: the topic and one page of its replies, oldest first.
        r.add("POST", "myluban", "rest/bbs/get/detail", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject t = topic(req, str(arg, "topicId"));
            List<JsonObject> all = replies(req, t);
            all.sort(Comparator.comparingLong(x -> x.get("addTime").getAsLong()));
            JsonObject page = arg.getAsJsonObject("param");
            int size = page.get("size").getAsInt(), start = (page.get("page").getAsInt() - 1) * size;
            JsonArray content = new JsonArray();
            for (int i = Math.max(start, 0); i < Math.min(start + size, all.size()); i++) {
                JsonObject view = content(all.get(i), s);
                boolean mine = str(all.get(i), "username").equalsIgnoreCase(s.username) || str(t, "username").equalsIgnoreCase(s.username);
                view.addProperty("canDelete", mine ? 1 : 0);
                content.add(view);
            }
            JsonObject contents = new JsonObject();
            contents.add("content", content);
            contents.addProperty("totalElements", all.size());
            contents.addProperty("first", start <= 0);
            contents.addProperty("last", start + size >= all.size());
            JsonObject res = content(t, s);
            JsonObject view = new JsonObject();
            view.add("title", t.get("topic"));
            view.add("readCount", t.get("readCount"));
            view.add("approveCount", res.get("approveCount"));
            view.add("approved", res.get("approved"));
            view.add("topicContent", res);
            view.add("contents", contents);
            return ml(view);
        });

        r.add("PUT", "myluban", "rest/bbs/readcount/{topicId}", req -> {
            req.session();
            JsonObject t = topic(req, req.var("topicId"));
            t.addProperty("readCount", t.get("readCount").getAsInt() + 1);
            return ml(null);
        });

        // AddTopicJob: a new topic of the project by the signed-in user.
        r.add("POST", "myluban", "rest/bbs/project/{projectId}", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            if (str(arg, "topic").trim().isEmpty()) return fail("主题不能为空");
            JsonObject t = new JsonObject();
            t.addProperty("topicId", nextId(req, "bbsTopics", "topicId"));
            t.add("epId", arg.get("epId"));
            t.addProperty("projectId", req.var("projectId"));
            t.add("topic", arg.get("topic"));
            t.add("content", arg.get("content"));
            t.addProperty("username", s.username);
            t.addProperty("author", realname(req, s.username));
            t.addProperty("addTime", System.currentTimeMillis());
            t.addProperty("top", false);
            t.addProperty("readCount", 0);
            t.add("approvers", new JsonArray());
            req.store().add("bbsTopics", t);
            return ml(new JsonPrimitive(true));
        });

        // AddCommentJob: a reply to the topic; answers the topic's reply count.
        r.add("POST", "myluban", "rest/bbs/replay/{topicId}/{epId}", req -> {
            Store.Session s = req.session();
            JsonObject t = topic(req, req.var("topicId"));
            JsonObject reply = new JsonObject();
            reply.addProperty("replayId", nextId(req, "bbsReplies", "replayId"));
            reply.add("topicId", t.get("topicId"));
            reply.add("content", req.json().getAsJsonObject().get("content"));
            reply.addProperty("username", s.username);
            reply.addProperty("author", realname(req, s.username));
            reply.addProperty("addTime", System.currentTimeMillis());
            reply.add("approvers", new JsonArray());
            req.store().add("bbsReplies", reply);
            return ml(new JsonPrimitive(replies(req, t).size()));
        });

        // DeleteCommentJob: by the reply's or the topic's author.
        r.add("DELETE", "myluban", "rest/bbs/replay/{replayId}", req -> {
            Store.Session s = req.session();
            JsonObject reply = req.store().find("bbsReplies", "replayId", req.var("replayId"));
            if (reply == null) return fail("评论不存在");
            if (!str(reply, "username").equalsIgnoreCase(s.username) && !str(topic(req, str(reply, "topicId")), "username").equalsIgnoreCase(s.username)) {
                return fail("没有删除权限");
            }
            req.store().list("bbsReplies").remove(reply);
            return ml(new JsonPrimitive(true));
        });

        // DeleteTopicJob: by its author, with its replies.
        r.add("DELETE", "myluban", "rest/bbs/{topicId}/{epId}", req -> {
            Store.Session s = req.session();
            JsonObject t = topic(req, req.var("topicId"));
            if (!str(t, "username").equalsIgnoreCase(s.username)) return fail("没有删除权限");
            for (JsonObject reply : replies(req, t)) req.store().list("bbsReplies").remove(reply);
            req.store().list("bbsTopics").remove(t);
            return ml(null);
        });

        // SetDiscussLikeJob, SetTopicLikeJob: approve 1 likes, 0 takes the like back; answers the count.
        r.add("PUT", "myluban", "rest/bbs/reply/{id}/approve/{approve}", req ->
                approve(req, req.store().find("bbsReplies", "replayId", req.var("id"))));
        r.add("PUT", "myluban", "rest/bbs/topic/{id}/approve/{approve}", req ->
                approve(req, topic(req, req.var("id"))));

        // SetTopicTopJob: the body is the new top state.
        r.add("PUT", "myluban", "rest/bbs/{topicId}/top", req -> {
            Store.Session s = req.session();
            JsonObject t = topic(req, req.var("topicId"));
            if (!manager(req, s, str(t, "epId"))) return fail("没有置顶权限");
            t.addProperty("top", req.json().getAsBoolean());
            return ml(null);
        });
    }

    private static Object approve(Router.Req req, JsonObject target) {
        Store.Session s = req.session();
        if (target == null) return fail("内容不存在");
        JsonArray approvers = target.getAsJsonArray("approvers");
        approvers.remove(new JsonPrimitive(s.username));
        if (req.var("approve").equals("1")) approvers.add(s.username);
        return ml(new JsonPrimitive(approvers.size()));
    }

    /** A topic or reply as BbsContentView, without canDelete. */
    private static JsonObject content(JsonObject o, Store.Session s) {
        JsonObject v = new JsonObject();
        v.addProperty("replayId", o.has("replayId") ? o.get("replayId").getAsInt() : 0);
        v.add("content", o.get("content"));
        v.add("addTime", o.get("addTime"));
        JsonObject user = new JsonObject();
        user.add("username", o.get("author"));
        user.addProperty("avatar", "");
        v.add("user", user);
        JsonArray approvers = o.getAsJsonArray("approvers");
        v.addProperty("approveCount", approvers.size());
        v.addProperty("approved", approvers.contains(new JsonPrimitive(s.username)));
        return v;
    }

    private static JsonObject topic(Router.Req req, String topicId) {
        JsonObject t = req.store().find("bbsTopics", "topicId", topicId);
        if (t == null) throw new Router.Fail(1000, "话题不存在");
        return t;
    }

    private static List<JsonObject> replies(Router.Req req, JsonObject topic) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : req.store().list("bbsReplies")) {
            if (str(e.getAsJsonObject(), "topicId").equals(str(topic, "topicId"))) list.add(e.getAsJsonObject());
        }
        return list;
    }

    /** Whether the user is a 项目经理 of the enterprise. */
    private static boolean manager(Router.Req req, Store.Session s, String epId) {
        JsonObject ent = req.store().find("enterprises", "enterpriseId", epId);
        JsonObject member = ent == null ? null : CasHandlers.member(ent, s.username);
        return member != null && str(member, "roleName").equals("项目经理");
    }

    static String realname(Router.Req req, String username) {
        JsonObject user = req.store().user(username);
        return user == null || str(user, "realname").isEmpty() ? username : str(user, "realname");
    }

    static int nextId(Router.Req req, String list, String field) {
        int max = 0;
        for (JsonElement e : req.store().list(list)) max = Math.max(max, e.getAsJsonObject().get(field).getAsInt());
        return max + 1;
    }

    /** The time of "yyyy-MM-dd" plus offset, or -1 when there is no date. */
    private static long day(String date, long offset) throws ParseException {
        return date.isEmpty() ? -1 : new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime() + offset;
    }

    static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    static JsonObject ml(JsonElement data) {
        JsonObject res = new JsonObject();
        res.addProperty("code", 1);
        res.addProperty("msg", "");
        res.add("data", data);
        return res;
    }

    static JsonObject fail(String msg) {
        JsonObject res = new JsonObject();
        res.addProperty("code", 0);
        res.addProperty("msg", msg);
        return res;
    }
}
