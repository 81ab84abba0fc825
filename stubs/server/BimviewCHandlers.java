// Stand-in backend (not part of the app): endpoints called by bimview4phone's document jobs:
// folder trees, document search, folder pages and a component's documents, the document filter,
// document upload, the enterprise's document tags (LBBV) and the user's signature image (bimco).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class BimviewCHandlers {
    private static final List<String> PICTURES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "mov", "avi", "3gp");

    static void register(Router r) {
        // GetProjLabelJob, GetDeptLabelJob, GetUserTagTreeJob: the folder tree of a project or a
        // department (a department's tree holds its projects' folders too).
        r.add("GET", "LBBV", "rs/bvm/docinfo/projTagTree/{ppid}", req -> folders(req, "ppid", req.var("ppid")));
        r.add("GET", "LBBV", "rs/bvm/docinfo/deptTagTree/{deptId}", req -> folders(req, "deptId", req.var("deptId")));
        r.add("GET", "LBBV", "rs/bvm/docinfo/userTagTree/{deptId}", req -> folders(req, "deptId", req.var("deptId")));

        // GetProjDocJob: one page of a project's or a department's documents, newest first. A
        // keyword search also lists, on its first page, the folders whose names hold the keyword.
        r.add("POST", "LBBV", "rs/bvm/docinfo/searchDocInfoByProjectMobile", req -> search(req, "ppid"));
        r.add("POST", "LBBV", "rs/bvm/docinfo/searchDocInfoInDept", req -> search(req, "deptId"));

        // GetDocByProjForlderJob, GetDocByDeptForlderJob: one page of the documents of a folder.
        r.add("POST", "LBBV", "rs/bvm/docinfo/searchByPath", req -> byPath(req, "ppid"));
        r.add("POST", "LBBV", "rs/bvm/docinfo/searchByPathInDept", req -> byPath(req, "deptId"));

        // SearchDocByHandleJob: one page of the project's documents related to a component (by its
        // floor and handle in the relList of an upload), newest first; the cursor is
        // lastModifyTimeStamp and how many listed at it (offset).
        r.add("POST", "LBBV", "rs/pds/docinfos/SearchByComponent", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject comp = arg.getAsJsonObject("handle");
            String key = str(arg, "searchKey").toLowerCase();
            List<JsonObject> docs = new ArrayList<>();
            for (JsonElement e : req.store().list("projDocs")) {
                JsonObject d = e.getAsJsonObject();
                if (!str(d, "ppid").equals(str(arg, "ppid")) || !d.has("relList") || !d.get("relList").isJsonArray()) continue;
                if (!(str(d, "filename") + "." + str(d, "extension")).toLowerCase().contains(key) || !matchesGroups(d, arg)) continue;
                for (JsonElement rel : d.getAsJsonArray("relList")) {
                    JsonObject c = rel.getAsJsonObject();
                    if (str(c, "floor").equals(str(comp, "floor")) && str(c, "handle").equals(str(comp, "handle"))) {
                        docs.add(d);
                        break;
                    }
                }
            }
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            JsonObject cursor = new JsonObject();
            if (arg.has("lastModifyTimeStamp")) cursor.addProperty("modifyTime", time.format(new Date(arg.get("lastModifyTimeStamp").getAsLong())));
            cursor.add("modifyTimeCount", arg.get("offset"));
            cursor.add("pageSize", arg.get("pageSize"));
            JsonArray res = page(req, docs, cursor, "pageSize");
            for (JsonElement row : res) {
                row.getAsJsonObject().addProperty("modifyTimeStamp", time.parse(str(row.getAsJsonObject(), "modifyTime")).getTime());
            }
            return res;
        });

        // GetDocFilterConditionJob: filter by kind of file (401, "1" = all) and by tag (402).
        r.add("GET", "LBBV", "rs/bvm/docinfo/docQueryFilter/{deptId}", req -> {
            Store.Session s = req.session();
            JsonArray kinds = new JsonArray();
            String[][] names = {{"1", "全部"}, {"2", "文档"}, {"3", "图片"}, {"4", "视频"}};
            for (String[] n : names) kinds.add(item(n[0], n[1]));
            JsonArray tags = new JsonArray();
            for (JsonObject t : tags(req, s)) tags.add(item(str(t, "tagId"), str(t, "tagName")));
            JsonArray res = new JsonArray();
            res.add(group(401, "资料类型", kinds));
            res.add(group(402, "标签", tags));
            return res;
        });

        // UploadDocJob: the uploaded files become documents of the chosen folder.
        r.add("POST", "LBBV", "rs/bvm/docinfo/uploadDoc", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            String pathId = str(arg, "pathId");
            if (pathId.isEmpty() || !arg.has("files") || arg.getAsJsonArray("files").size() == 0) {
                throw new Router.Fail(1000, "请选择上传目录和文件");
            }
            if (!hasFolder(req.store().list("docFolders"), pathId)) throw new Router.Fail(1014, "上传目录不存在");
            String deptId = str(arg, "deptId");
            JsonObject proj = req.store().find("projects", "ppid", str(arg, "ppid"));
            if (deptId.isEmpty() && proj != null) deptId = str(proj, "deptId");
            JsonArray tags = new JsonArray();
            if (arg.has("tagList")) {
                for (JsonElement id : arg.getAsJsonArray("tagList")) {
                    JsonObject t = req.store().find("docTags", "tagId", id.getAsString());
                    if (t != null) tags.add(item2(t));
                }
            }
            String now = now();
            JsonArray created = new JsonArray();
            synchronized (req.store()) {
                for (JsonElement e : arg.getAsJsonArray("files")) {
                    JsonObject f = e.getAsJsonObject();
                    String ext = str(f, "extension");
                    String name = str(f, "fileName");
                    if (!ext.isEmpty() && name.toLowerCase().endsWith("." + ext.toLowerCase())) {
                        name = name.substring(0, name.length() - ext.length() - 1);
                    }
                    JsonObject doc = new JsonObject();
                    doc.addProperty("docId", String.valueOf(LibbbsHandlers.nextId(req, "projDocs", "docId")));
                    doc.addProperty("fileuuid", str(f, "uuid"));
                    doc.addProperty("ppid", arg.has("ppid") && !arg.get("ppid").isJsonNull() ? arg.get("ppid").getAsLong() : 0);
                    doc.addProperty("enterpriseId", s.enterpriseId);
                    doc.addProperty("deptId", deptId);
                    doc.addProperty("pathId", pathId);
                    doc.addProperty("filename", name);
                    doc.addProperty("extension", ext);
                    doc.add("filesize", f.get("size"));
                    doc.addProperty("fileType", 1);
                    doc.addProperty("docType", 1);
                    doc.add("relType", arg.get("relType"));
                    doc.add("relList", arg.get("relList"));
                    doc.addProperty("thumbnailUuid", str(f, "thumbnailUuid"));
                    doc.addProperty("weaveTime", now);
                    doc.addProperty("createUser", s.username);
                    doc.addProperty("createTime", now);
                    doc.addProperty("modifyUser", s.username);
                    doc.addProperty("modifyTime", now);
                    doc.add("tags", tags.deepCopy());
                    req.store().add("projDocs", doc);
                    created.add(doc.get("docId"));
                }
            }
            return created;
        });

        // GetTagListJob and OperaLableJob: the enterprise's tags; add answers the new tag's id.
        r.add("GET", "LBBV", "rs/bvm/tag", req -> {
            JsonArray res = new JsonArray();
            for (JsonObject t : tags(req, req.session())) res.add(item2(t));
            return res;
        });
        r.add("POST", "LBBV", "rs/bvm/tag", req -> {
            Store.Session s = req.session();
            String name = req.text().trim();
            if (name.isEmpty()) throw new Router.Fail(1000, "标签不能为空");
            synchronized (req.store()) {
                for (JsonObject t : tags(req, s)) {
                    if (str(t, "tagName").equals(name)) throw new Router.Fail(1000, "标签已存在");
                }
                JsonObject t = new JsonObject();
                t.addProperty("tagId", "tag-" + UUID.randomUUID().toString().substring(0, 8));
                t.addProperty("tagName", name);
                t.addProperty("enterpriseId", s.enterpriseId);
                req.store().add("docTags", t);
                return str(t, "tagId");
            }
        });
        r.add("PUT", "LBBV", "rs/bvm/tag/{tagId}", req -> {
            String name = req.text().trim();
            if (name.isEmpty()) throw new Router.Fail(1000, "标签不能为空");
            synchronized (req.store()) {
                JsonObject t = tag(req, req.session(), req.var("tagId"));
                t.addProperty("tagName", name);
                for (JsonElement d : req.store().list("projDocs")) {
                    for (JsonObject dt : docTags(d.getAsJsonObject())) {
                        if (str(dt, "tagId").equals(req.var("tagId"))) dt.addProperty("tagName", name);
                    }
                }
            }
            return null;
        });
        r.add("DELETE", "LBBV", "rs/bvm/tag/{tagId}", req -> {
            synchronized (req.store()) {
                JsonObject t = tag(req, req.session(), req.var("tagId"));
                req.store().list("docTags").remove(t);
                for (JsonElement d : req.store().list("projDocs")) {
                    JsonObject doc = d.getAsJsonObject();
                    if (!doc.has("tags")) continue;
                    Iterator<JsonElement> it = doc.getAsJsonArray("tags").iterator();
                    while (it.hasNext()) {
                        if (str(it.next().getAsJsonObject(), "tagId").equals(req.var("tagId"))) it.remove();
                    }
                }
            }
            return null;
        });

        // AddSignatureJob registers an uploaded signature image; GetSignatureJob reads the user's
        // latest one (1014 when there is none).
        r.add("POST", "bimco", "rs/co/signature", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            if (str(arg, "uuid").isEmpty() || req.store().file(str(arg, "uuid")) == null) {
                throw new Router.Fail(1014, "签名图片不存在");
            }
            JsonObject sign = arg.deepCopy();
            sign.addProperty("username", s.username);
            sign.addProperty("time", System.currentTimeMillis());
            req.store().add("signatures", sign);
            return sign;
        });
        r.add("GET", "bimco", "rs/co/signature", req -> {
            Store.Session s = req.session();
            JsonObject last = null;
            for (JsonElement e : req.store().list("signatures")) {
                if (str(e.getAsJsonObject(), "username").equalsIgnoreCase(s.username)) last = e.getAsJsonObject();
            }
            if (last == null) throw new Router.Fail(1014, "尚未设置签名");
            JsonObject info = new JsonObject();
            info.addProperty("uuid", str(last, "uuid"));
            info.addProperty("md5", str(last, "md5"));
            info.addProperty("size", str(last, "size"));
            info.addProperty("url", req.server.urlOf("pdscommon") + "/file/" + str(last, "uuid"));
            JsonObject res = new JsonObject();
            res.add("signatureInfo", info);
            res.addProperty("signPath", "");
            return res;
        });
    }

    private static JsonArray folders(Router.Req req, String field, String value) {
        req.session();
        JsonArray res = new JsonArray();
        for (JsonElement e : req.store().list("docFolders")) {
            JsonObject f = e.getAsJsonObject();
            if (str(f, field).equals(value)) res.add(node(f));
        }
        return res;
    }

    private static boolean hasFolder(JsonArray folders, String value) {
        for (JsonElement e : folders) {
            JsonObject f = e.getAsJsonObject();
            if (str(f, "value").equals(value) || f.has("children") && hasFolder(f.getAsJsonArray("children"), value)) return true;
        }
        return false;
    }

    private static JsonObject node(JsonObject f) {
        JsonObject n = new JsonObject();
        n.add("value", f.get("value"));
        n.add("type", f.get("type"));
        n.add("name", f.get("name"));
        // A leaf is sent with an empty list: the folder screens add an open node's children as they are.
        JsonArray children = new JsonArray();
        if (f.has("children")) {
            for (JsonElement c : f.getAsJsonArray("children")) children.add(node(c.getAsJsonObject()));
        }
        n.add("children", children);
        return n;
    }

    private static JsonArray search(Router.Req req, String scope) {
        Store.Session s = req.session();
        JsonObject arg = req.json().getAsJsonObject();
        String key = str(arg, "searchKey").toLowerCase();
        List<String> ids = new ArrayList<>();
        if (arg.has("docids") && arg.get("docids").isJsonArray()) {
            for (JsonElement id : arg.getAsJsonArray("docids")) ids.add(id.getAsString());
        }
        List<JsonObject> docs = new ArrayList<>();
        for (JsonElement e : req.store().list("projDocs")) {
            JsonObject d = e.getAsJsonObject();
            if (!str(d, scope).equals(str(arg, scope))) continue;
            if (!str(arg, "epid").isEmpty() && !str(d, "enterpriseId").equals(str(arg, "epid"))) continue;
            if (!ids.isEmpty() && !ids.contains(str(d, "docId"))) continue;
            if (!key.isEmpty() && !(str(d, "filename") + "." + str(d, "extension")).toLowerCase().contains(key)) continue;
            if (matchesGroups(d, arg)) docs.add(d);
        }
        JsonArray res = new JsonArray();
        if (!key.isEmpty() && ids.isEmpty() && str(arg, "modifyTime").isEmpty()) {
            for (JsonElement e : req.store().list("docFolders")) {
                addMatchingFolders(res, e.getAsJsonObject(), scope, str(arg, scope), key);
            }
        }
        res.addAll(page(req, docs, arg, "count"));
        return res;
    }

    private static void addMatchingFolders(JsonArray res, JsonObject f, String scope, String value, String key) {
        if (!str(f, scope).equals(value)) return;
        List<JsonObject> stack = new ArrayList<>();
        stack.add(f);
        while (!stack.isEmpty()) {
            JsonObject n = stack.remove(0);
            if (str(n, "name").toLowerCase().contains(key)) {
                JsonObject row = new JsonObject();
                row.addProperty("type", 1);
                row.add("filename", n.get("name"));
                row.add("tagid", n.get("value"));
                res.add(row);
            }
            if (n.has("children")) {
                for (JsonElement c : n.getAsJsonArray("children")) stack.add(c.getAsJsonObject());
            }
        }
    }

    private static JsonArray byPath(Router.Req req, String scope) {
        req.session();
        JsonObject arg = req.json().getAsJsonObject();
        List<JsonObject> docs = new ArrayList<>();
        for (JsonElement e : req.store().list("projDocs")) {
            JsonObject d = e.getAsJsonObject();
            if (str(d, "pathId").equals(str(arg, "pathId")) && str(d, scope).equals(str(arg, scope))) docs.add(d);
        }
        return page(req, docs, arg, "pageSize");
    }

    /**
     * Newest first. The page starts after the cursor: documents changed later than modifyTime and
     * the first modifyTimeCount of those changed at modifyTime are skipped.
     */
    private static JsonArray page(Router.Req req, List<JsonObject> docs, JsonObject arg, String sizeField) {
        docs.sort((a, b) -> {
            int c = str(b, "modifyTime").compareTo(str(a, "modifyTime"));
            return c != 0 ? c : str(a, "docId").compareTo(str(b, "docId"));
        });
        String cursor = str(arg, "modifyTime");
        int skip = arg.has("modifyTimeCount") && !arg.get("modifyTimeCount").isJsonNull() ? arg.get("modifyTimeCount").getAsInt() : 0;
        int size = arg.has(sizeField) && !arg.get(sizeField).isJsonNull() ? arg.get(sizeField).getAsInt() : 12;
        JsonArray res = new JsonArray();
        for (JsonObject d : docs) {
            if (!cursor.isEmpty()) {
                int c = str(d, "modifyTime").compareTo(cursor);
                if (c > 0) continue;
                if (c == 0 && skip-- > 0) continue;
            }
            if (res.size() == size) break;
            res.add(docRow(req, d));
        }
        return res;
    }

    private static JsonObject docRow(Router.Req req, JsonObject d) {
        JsonObject row = d.deepCopy();
        row.addProperty("type", 3);
        JsonObject file = req.store().file(str(d, "fileuuid"));
        if (file != null) {
            row.add("filesize", file.get("fileSize"));
            row.add("fileMd5", file.get("fileMD5"));
        }
        return row;
    }

    private static boolean matchesGroups(JsonObject d, JsonObject arg) {
        if (!arg.has("groups") || !arg.get("groups").isJsonArray()) return true;
        String ext = str(d, "extension").toLowerCase();
        for (JsonElement g : arg.getAsJsonArray("groups")) {
            JsonObject group = g.getAsJsonObject();
            String key = group.has("value") && group.get("value").isJsonObject() ? str(group.getAsJsonObject("value"), "key") : "";
            if (key.isEmpty()) continue;
            int type = group.get("type").getAsInt();
            if (type == 401 && !key.equals("1")) {
                String kind = PICTURES.contains(ext) ? "3" : VIDEOS.contains(ext) ? "4" : "2";
                if (!kind.equals(key)) return false;
            } else if (type == 402) {
                boolean tagged = false;
                for (JsonObject t : docTags(d)) tagged |= str(t, "tagId").equals(key);
                if (!tagged) return false;
            }
        }
        return true;
    }

    private static List<JsonObject> tags(Router.Req req, Store.Session s) {
        List<JsonObject> res = new ArrayList<>();
        for (JsonElement e : req.store().list("docTags")) {
            if (str(e.getAsJsonObject(), "enterpriseId").equals(String.valueOf(s.enterpriseId))) res.add(e.getAsJsonObject());
        }
        return res;
    }

    private static JsonObject tag(Router.Req req, Store.Session s, String tagId) {
        for (JsonObject t : tags(req, s)) {
            if (str(t, "tagId").equals(tagId)) return t;
        }
        throw new Router.Fail(1014, "标签不存在");
    }

    private static List<JsonObject> docTags(JsonObject doc) {
        List<JsonObject> res = new ArrayList<>();
        if (doc.has("tags")) {
            for (JsonElement t : doc.getAsJsonArray("tags")) res.add(t.getAsJsonObject());
        }
        return res;
    }

    private static JsonObject item(String key, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        o.addProperty("name", name);
        return o;
    }

    private static JsonObject item2(JsonObject tag) {
        JsonObject o = new JsonObject();
        o.add("tagId", tag.get("tagId"));
        o.add("tagName", tag.get("tagName"));
        return o;
    }

    private static JsonObject group(int type, String name, JsonArray list) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("name", name);
        o.add("list", list);
        return o;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }
}
