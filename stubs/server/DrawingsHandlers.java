// Stand-in backend (not part of the app): endpoints called by the drawings module's jobs: DWG
// drawings of a project or department (list, version check, saving an edited drawing), PDF
// drawings, their filter conditions (LBBV), the collaborations placed on a drawing and their
// positions (bimco), and the approvals bound to a drawing (LBprocess, MLCenter envelope).
// DWG and PDF drawings carry the uuid of a stored file; size and md5 are read from the store.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

class DrawingsHandlers {

    static void register(Router r) {
        // GetDwgFileListJob: a page of the project's DWG drawings.
        r.add("POST", "LBBV", "rs/pds/docinfos/listconstructiondrawing", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            String ppid = str(arg, "ppid");
            return dwgPage(req, arg, d -> str(d, "ppId").equals(ppid));
        });

        // GetDwgFileListJob: a page of the department's DWG drawings (of one project when ppid is given).
        r.add("POST", "LBBV", "rs/pds/docinfos/project", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            String deptId = str(arg, "deptId"), ppid = str(arg, "ppid");
            return dwgPage(req, arg, d -> str(d, "deptId").equals(deptId) && (ppid.isEmpty() || str(d, "ppId").equals(ppid)));
        });

        // CheckDwgUpdateJob: the current state of the listed DWG drawings; deleted ones are left out.
        r.add("POST", "LBBV", "rs/pds/docinfos/constructiondrawing", req -> {
            req.session();
            JsonArray res = new JsonArray();
            for (JsonElement id : req.json().getAsJsonObject().getAsJsonArray("docIdList")) {
                JsonObject d = req.store().find("dwgDrawings", "docId", id.getAsString());
                if (d != null) res.add(dwgInfo(req, d));
            }
            return res;
        });

        // UploadDwgFileJob: the uploaded file becomes the drawing's content (uploadType 0) or a new
        // drawing named by the request (1); answers the drawing's docId.
        r.add("POST", "LBBV", "rs/pds/docinfos/editconstructiondrawing", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            synchronized (req.store()) {
                JsonObject d = req.store().find("dwgDrawings", "docId", str(arg, "docId"));
                if (d == null) throw new Router.Fail(1014, "图纸不存在");
                if (req.store().file(str(arg, "uuid")) == null) throw new Router.Fail(1014, "文件不存在");
                if (arg.get("uploadType").getAsInt() == 1) {
                    d = d.deepCopy();
                    d.addProperty("docId", "dwg-" + UUID.randomUUID().toString().substring(0, 8));
                    d.add("fileName", arg.get("fileName"));
                    d.addProperty("createUser", s.username);
                    d.addProperty("createTimeMills", System.currentTimeMillis());
                    req.store().add("dwgDrawings", d);
                }
                d.add("fileUUID", arg.get("uuid"));
                d.addProperty("modifyUser", s.username);
                d.addProperty("modifyTimeMills", System.currentTimeMillis());
                return str(d, "docId");
            }
        });

        // GetPdfDrawingListJob: a page of the department's PDF drawings (group 410 = project), or
        // the drawings of the listed pdfKeys.
        r.add("POST", "LBBV", "rs/pds/docinfos/listPdfDrawing", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            List<JsonObject> found = new ArrayList<>();
            if (arg.has("pdfKeyList") && arg.get("pdfKeyList").isJsonArray()) {
                for (JsonElement key : arg.getAsJsonArray("pdfKeyList")) {
                    JsonObject p = req.store().find("pdfDrawings", "pdfKey", key.getAsString());
                    if (p != null) found.add(p);
                }
                return pdfInfos(req, found);
            }
            String deptId = str(arg, "deptId"), ppid = groupKey(arg, 410), key = str(arg, "searchKey");
            for (JsonElement e : req.store().list("pdfDrawings")) {
                JsonObject p = e.getAsJsonObject();
                if (str(p, "deptId").equals(deptId) && (ppid.isEmpty() || str(p, "ppid").equals(ppid)) && str(p, "pdfName").contains(key)) {
                    found.add(p);
                }
            }
            return pdfInfos(req, page(found, arg, "modifyTime"));
        });

        // GetDrawingConditionJob: the filter groups of the drawing list: the projects (410).
        r.add("POST", "LBBV", "rs/pds/docinfos/drawingCondition", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            String deptId = str(arg, "deptId"), ppid = str(arg, "ppid");
            if (deptId.isEmpty()) {
                JsonObject p = req.store().find("projects", "ppid", ppid);
                deptId = p == null ? "" : str(p, "deptId");
            }
            JsonArray items = new JsonArray();
            for (JsonElement e : req.store().list("projects")) {
                JsonObject p = e.getAsJsonObject();
                if (!str(p, "deptId").equals(deptId)) continue;
                JsonObject item = new JsonObject();
                item.addProperty("key", str(p, "ppid"));
                item.add("name", p.get("projName"));
                items.add(item);
            }
            JsonObject group = new JsonObject();
            group.addProperty("type", 410);
            group.addProperty("name", "工程");
            group.add("list", items);
            JsonArray res = new JsonArray();
            res.add(group);
            return res;
        });

        // GetDwgCoListJob: the collaborations placed on a DWG drawing.
        r.add("GET", "bimco", "rs/co/doc/{docid}", req -> {
            req.session();
            return cos(req, req.var("docid"));
        });

        // GetPdfDrawingCoListJob: the collaborations placed on a PDF drawing (by its pdfKey).
        r.add("POST", "bimco", "rs/co/listCollaborationByDrawing", req -> {
            req.session();
            return cos(req, str(req.json().getAsJsonObject(), "drawingId"));
        });

        // EditDwgCoPosLocationJob: moves collaborations on their drawing; 1005 for an unknown one.
        r.add("POST", "bimco", "rs/co/updatelocationbatch", req -> {
            req.session();
            JsonArray list = req.json().getAsJsonArray();
            synchronized (req.store()) {
                for (JsonElement e : list) {
                    if (drawingCo(req, str(e.getAsJsonObject(), "coid")) == null) {
                        throw new Router.Fail(1005, "协作已被删除");
                    }
                }
                for (JsonElement e : list) {
                    JsonObject loc = e.getAsJsonObject();
                    JsonObject co = drawingCo(req, str(loc, "coid"));
                    for (String f : new String[]{"xaxis", "yaxis", "zaxis"}) co.add(f, loc.get(f));
                    co.addProperty("updateTime", System.currentTimeMillis());
                }
            }
            return new JsonObject();
        });

        // GetDwgProcessListJob: the approvals bound to a point of the drawing (LibcoHandlers' approvals, drawingBind).
        r.add("POST", "LBprocess", "approval/common/listApprovalLocationByDrawing", req -> {
            req.session();
            String drawingId = str(req.json().getAsJsonObject(), "drawingId");
            JsonArray list = new JsonArray();
            for (JsonElement e : req.store().list("approvals")) {
                JsonObject a = e.getAsJsonObject();
                if (!a.has("drawingBind") || !a.get("drawingBind").isJsonObject()) continue;
                JsonObject bind = a.getAsJsonObject("drawingBind");
                if (!str(bind, "drawingId").equals(drawingId)) continue;
                JsonObject loc = new JsonObject();
                loc.add("formId", a.get("id"));
                loc.add("formName", a.get("name"));
                for (String f : new String[]{"xaxis", "yaxis", "zaxis"}) loc.add(f, bind.get(f));
                list.add(loc);
            }
            JsonObject res = new JsonObject();
            res.addProperty("code", 0);
            res.addProperty("msg", "");
            res.addProperty("success", true);
            res.add("result", list);
            return res;
        });
    }

    private static JsonArray dwgPage(Router.Req req, JsonObject arg, Predicate<JsonObject> scope) {
        String key = str(arg, "searchKey"), ppid = groupKey(arg, 410);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : req.store().list("dwgDrawings")) {
            JsonObject d = e.getAsJsonObject();
            if (scope.test(d) && (ppid.isEmpty() || str(d, "ppId").equals(ppid)) && str(d, "fileName").contains(key)) found.add(d);
        }
        JsonArray res = new JsonArray();
        for (JsonObject d : page(found, arg, "modifyTimeMills")) res.add(dwgInfo(req, d));
        return res;
    }

    /** Newest first; after lastTime (skipping the count items already shown at exactly lastTime); pageSize items. */
    private static List<JsonObject> page(List<JsonObject> items, JsonObject arg, String timeField) {
        items.sort((a, b) -> Long.compare(b.get(timeField).getAsLong(), a.get(timeField).getAsLong()));
        long last = arg.has("lastTime") && !arg.get("lastTime").isJsonNull() ? arg.get("lastTime").getAsLong() : -1;
        int skip = arg.has("count") && !arg.get("count").isJsonNull() ? arg.get("count").getAsInt() : 0;
        int size = arg.has("pageSize") && !arg.get("pageSize").isJsonNull() ? arg.get("pageSize").getAsInt() : Integer.MAX_VALUE;
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : items) {
            long t = o.get(timeField).getAsLong();
            if (last != -1 && t > last) continue;
            if (last != -1 && t == last && skip-- > 0) continue;
            if (out.size() < size) out.add(o);
        }
        return out;
    }

    private static JsonObject dwgInfo(Router.Req req, JsonObject d) {
        JsonObject info = d.deepCopy();
        info.remove("deptId");
        JsonObject file = req.store().file(str(d, "fileUUID"));
        if (file != null) {
            info.add("fileSize", file.get("fileSize"));
            info.add("fileMD5", file.get("fileMD5"));
        }
        return info;
    }

    private static JsonArray pdfInfos(Router.Req req, List<JsonObject> list) {
        JsonArray res = new JsonArray();
        for (JsonObject p : list) {
            JsonObject info = p.deepCopy();
            info.remove("deptId");
            JsonObject file = req.store().file(str(p, "pdfKey"));
            if (file != null) {
                info.add("pdfSize", file.get("fileSize"));
                info.add("pdfMd5", file.get("fileMD5"));
            }
            res.add(info);
        }
        return res;
    }

    /** A collaboration on a drawing: a seeded one, or one made on a DWG drawing (BimviewBHandlers). */
    private static JsonObject drawingCo(Router.Req req, String coid) {
        JsonObject co = req.store().find("drawingCos", "coid", coid);
        return co != null ? co : req.store().find("collaborations", "coid", coid);
    }

    private static JsonObject cos(Router.Req req, String drawingId) {
        JsonArray list = new JsonArray();
        for (JsonElement e : req.store().list("drawingCos")) {
            if (str(e.getAsJsonObject(), "drawingId").equals(drawingId)) list.add(e);
        }
        for (JsonElement e : req.store().list("collaborations")) {   // those made on a DWG drawing (BimviewBHandlers)
            JsonObject co = e.getAsJsonObject(), info = new JsonObject();
            if (!str(co, "bindType").equals("4") || !str(co, "docId").equals(drawingId)) continue;
            for (String f : new String[]{"coid", "name", "typeId", "status", "xaxis", "yaxis", "zaxis", "createTime", "updateTime"}) info.add(f, co.get(f));
            info.addProperty("url", req.server.urlOf(BimviewBHandlers.CO) + "/coopdetail/" + str(co, "coid"));
            list.add(info);
        }
        JsonObject res = new JsonObject();
        res.addProperty("total", list.size());
        res.add("list", list);
        return res;
    }

    /** The key of the filter group of that type, or "". */
    private static String groupKey(JsonObject arg, int type) {
        if (!arg.has("groups") || !arg.get("groups").isJsonArray()) return "";
        for (JsonElement g : arg.getAsJsonArray("groups")) {
            JsonObject group = g.getAsJsonObject();
            if (group.has("type") && group.get("type").getAsInt() == type && group.has("value")) {
                return str(group.getAsJsonObject("value"), "key");
            }
        }
        return "";
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }
}
