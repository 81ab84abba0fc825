// Stand-in backend (not part of the app): endpoints called by mylubancommon's jobs: the module
// list, contacts, document details, component attribute filter and edits (LBBV, bimco), the
// cloud document addresses (myluban), patch check and patch download addresses (pdscommon) and
// the offline push messages (msgPush).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class MylubancommonHandlers {

    static void register(Router r) {
        // GetModuleJob: every module of the list, icons as download addresses of their files; a
        // group is authorised where the data file says so or the member's authModules name it.
        r.add("GET", "LBBV", "rs/bvm/module/listModule", req -> {
            Store.Session s = req.session();
            JsonObject ent = req.store().find("enterprises", "enterpriseId", String.valueOf(s.enterpriseId));
            JsonObject member = ent == null ? null : CasHandlers.member(ent, s.username);
            String granted = member == null ? "" : str(member, "authModules");
            JsonArray list = new JsonArray();
            for (JsonElement e : req.store().list("modules")) {
                JsonObject m = e.getAsJsonObject().deepCopy();
                m.addProperty("iconUrl", fileUrl(req, str(m, "icon")));
                m.remove("icon");
                JsonObject parent = m.getAsJsonObject("parentModule");
                parent.addProperty("iconUrl", fileUrl(req, str(parent, "icon")));
                parent.remove("icon");
                String path = str(parent, "recommendPath");
                parent.addProperty("recommendUrl", path.isEmpty() ? "" : req.server.urlOf("myluban") + "/" + path);
                parent.remove("recommendPath");
                if (Arrays.asList(granted.split(";")).contains(str(parent, "moduleId"))) parent.addProperty("isAuth", true);
                list.add(m);
            }
            return list;
        });

        // The introduction page of a recommended module group, opened in WebActivity.
        r.add("GET", "myluban", "guide/{moduleId}", req -> {
            JsonObject parent = null;
            StringBuilder names = new StringBuilder();
            for (JsonElement e : req.store().list("modules")) {
                JsonObject p = e.getAsJsonObject().getAsJsonObject("parentModule");
                if (!str(p, "moduleId").equals(req.var("moduleId"))) continue;
                parent = p;
                names.append("<li>").append(str(e.getAsJsonObject(), "moduleName")).append("</li>");
            }
            if (parent == null) throw new Router.Fail(1014, "页面不存在");
            return Router.Resp.html("<html><head><meta charset=\"utf-8\"></head><body><h2>" + str(parent, "moduleName")
                    + "</h2><p>开通后可使用以下功能：</p><ul>" + names + "</ul><p>请联系企业管理员开通。</p></body></html>");
        });

        // GetContactsJob: the enterprise's members and the department's members, grouped by role,
        // filtered by searchText on user name or real name.
        r.add("POST", "bimco", "rs/co/userList", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            String deptId = str(arg, "deptId");
            String key = str(arg, "searchText");
            Map<String, JsonArray> roles = new LinkedHashMap<>();
            Set<String> seen = new HashSet<>();
            JsonObject ent = req.store().find("enterprises", "enterpriseId", String.valueOf(s.enterpriseId));
            JsonArray people = new JsonArray();
            if (ent != null) people.addAll(ent.getAsJsonArray("members"));
            for (JsonElement e : req.store().list("deptMembers")) {
                if (str(e.getAsJsonObject(), "deptId").equals(deptId)) people.add(e);
            }
            for (JsonElement e : people) {
                JsonObject p = e.getAsJsonObject();
                String username = str(p, "username");
                JsonObject user = req.store().user(username);
                String realname = user != null ? str(user, "realname") : str(p, "realname");
                if (!seen.add(username.toLowerCase())) continue;
                if (!key.isEmpty() && !username.contains(key) && !realname.contains(key)) continue;
                JsonObject u = new JsonObject();
                u.addProperty("uuid", UUID.nameUUIDFromBytes(username.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString());
                u.addProperty("username", username);
                u.addProperty("realname", realname);
                u.addProperty("role", str(p, "roleName"));
                roles.computeIfAbsent(str(p, "roleName"), k -> new JsonArray()).add(u);
            }
            JsonArray res = new JsonArray();
            for (Map.Entry<String, JsonArray> role : roles.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("role", role.getKey());
                o.add("users", role.getValue());
                res.add(o);
            }
            return res;
        });

        // GetDocDetailJob: a project document, with the size and md5 of its stored file.
        r.add("GET", "LBBV", "rs/bvm/docinfo/getDocDetail/{docid}", req -> {
            req.session();
            JsonObject doc = req.store().find("projDocs", "docId", req.var("docid"));
            if (doc == null) throw new Router.Fail(1014, "文档不存在");
            JsonObject res = doc.deepCopy();
            JsonObject file = req.store().file(str(doc, "fileuuid"));
            if (file != null) {
                res.add("filesize", file.get("fileSize"));
                res.add("fileMd5", file.get("fileMD5"));
            }
            return res;
        });

        // GetAttrRemoteJob: the attribute catalogue of the project type and the user's filter for
        // the project, else the user's default (ppid -1), else everything shown.
        r.add("GET", "LBBV", "rs/sl/comp/revitUserAttrs/{ppid}/{projtype}", req -> {
            Store.Session s = req.session();
            String projtype = req.var("projtype").toLowerCase();
            JsonObject set = attrSetting(req, s.username, req.var("ppid"), projtype);
            if (set == null) set = attrSetting(req, s.username, "-1", projtype);
            JsonObject res = new JsonObject();
            res.addProperty("showBlank", set == null || set.get("showBlank").getAsBoolean());
            res.add("noSelectIds", set == null ? new JsonArray() : set.get("noSelectIds"));
            res.add("attrList", attrGroups(req, projtype));
            res.addProperty("isUserSetAttr", set != null);
            return res;
        });

        // SaveAttrRemoteJob: ids are the attributes kept; the rest of the catalogue is stored as
        // not selected.
        r.add("POST", "LBBV", "rs/sl/comp/revitUserAttrs", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            String ppid = str(arg, "ppid");
            String projtype = str(arg, "projtype").toLowerCase();
            if (ppid.isEmpty() || projtype.isEmpty()) throw new Router.Fail(1000, "参数错误");
            Set<String> kept = new HashSet<>();
            if (arg.has("ids") && arg.get("ids").isJsonArray()) {
                for (JsonElement id : arg.getAsJsonArray("ids")) kept.add(id.getAsString());
            }
            JsonArray noSelect = new JsonArray();
            for (JsonElement g : attrGroups(req, projtype)) {
                for (JsonElement a : g.getAsJsonObject().getAsJsonArray("revitAttrs")) {
                    if (!kept.contains(str(a.getAsJsonObject(), "id"))) noSelect.add(a.getAsJsonObject().get("id"));
                }
            }
            synchronized (req.store()) {
                JsonObject set = attrSetting(req, s.username, ppid, projtype);
                if (set == null) {
                    set = new JsonObject();
                    set.addProperty("username", s.username);
                    set.addProperty("ppid", ppid);
                    set.addProperty("projtype", projtype);
                    req.store().add("revitUserAttrSettings", set);
                }
                set.addProperty("showBlank", !arg.has("showBlank") || arg.get("showBlank").isJsonNull() || arg.get("showBlank").getAsBoolean());
                set.add("noSelectIds", noSelect);
            }
            return null;
        });

        // ModifyAttrJob: each attribute value is set on each component handle of the project.
        r.add("POST", "LBBV", "rs/sl/comp/multiupdatecompInfo", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonArray handles = arg.has("handleInfos") && arg.get("handleInfos").isJsonArray() ? arg.getAsJsonArray("handleInfos") : new JsonArray();
            JsonArray mods = arg.has("modifyInfoList") && arg.get("modifyInfoList").isJsonArray() ? arg.getAsJsonArray("modifyInfoList") : new JsonArray();
            if (handles.size() == 0 || mods.size() == 0) throw new Router.Fail(1000, "没有要修改的属性");
            String ppid = str(arg, "ppid");
            synchronized (req.store()) {
                for (JsonElement h : handles) {
                    for (JsonElement m : mods) {
                        String handle = str(h.getAsJsonObject(), "handle");
                        JsonObject mod = m.getAsJsonObject();
                        JsonObject value = null;
                        for (JsonElement e : req.store().list("compAttrValues")) {
                            JsonObject v = e.getAsJsonObject();
                            if (str(v, "ppid").equals(ppid) && str(v, "handle").equals(handle)
                                    && str(v, "pk").equals(str(mod, "pk")) && str(v, "ik").equals(str(mod, "ik"))) value = v;
                        }
                        if (value == null) {
                            value = new JsonObject();
                            value.addProperty("ppid", ppid);
                            value.addProperty("handle", handle);
                            value.addProperty("pk", str(mod, "pk"));
                            value.addProperty("ik", str(mod, "ik"));
                            req.store().add("compAttrValues", value);
                        }
                        value.addProperty("projType", str(arg, "projType"));
                        value.add("floor", h.getAsJsonObject().get("floor"));
                        value.add("it", mod.get("it"));
                        value.add("iv", mod.get("iv"));
                    }
                }
                // the components' own attributes, as bimview4phone reads them back
                for (JsonElement h : handles) { JsonObject c = BimviewAHandlers.comp(req, ppid, str(h.getAsJsonObject(), "floor"), str(h.getAsJsonObject(), "handle")); if (c != null) BimviewAHandlers.setAttrs(c, mods); }
            }
            return null;
        });

        // MlDownloadUrlJob: the download address of a stored file.
        r.add("GET", "myluban", "rest/document/head/get/{fileId}", req -> {
            req.session();
            JsonObject file = req.store().file(req.var("fileId"));
            if (file == null) return ml(0, "文件不存在", null);
            return ml(1, "", new com.google.gson.JsonPrimitive(fileUrl(req, req.var("fileId"))));
        });

        // MlUploadUrlJob: a file already stored with the same md5 and size is a quick upload,
        // whose address answers its id; otherwise the upload goes through the chunked upload.
        r.add("POST", "myluban", "rest/document/uploadUrl/get", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            String md5 = str(arg, "fileMd5");
            JsonObject data = new JsonObject();
            for (JsonElement e : req.store().list("files")) {
                JsonObject f = e.getAsJsonObject();
                if (str(f, "fileMD5").equalsIgnoreCase(md5) && str(f, "fileSize").equals(str(arg, "fileSize"))) {
                    data.addProperty("isQuick", true);
                    data.addProperty("uploadUrl", req.server.urlOf("myluban") + "/rest/document/quick/" + str(f, "fileUUID"));
                    return ml(1, "", data);
                }
            }
            data.addProperty("isQuick", false);
            data.addProperty("uploadUrl", req.server.urlOf("pdscommon") + "/upload");
            return ml(1, "", data);
        });
        r.add("GET", "myluban", "rest/document/quick/{uuid}", req -> {
            if (req.store().file(req.var("uuid")) == null) throw new Router.Fail(1014, "文件不存在");
            return req.var("uuid");
        });

        // CheckPatchUpdateJob: the patches of the product and platform.
        r.add("POST", "pdscommon", "rs/common/clientupdate/checkPatchUpdate", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonArray res = new JsonArray();
            for (JsonObject p : patches(req, arg)) {
                JsonObject info = new JsonObject();
                info.add("title", p.get("title"));
                info.add("description", p.get("description"));
                info.add("fileSize", req.store().file(str(p, "file")).get("fileSize"));
                info.addProperty("isForcedUpdate", false);
                info.addProperty("descriptionVisible", true);
                info.add("fileVersion", p.get("fileVersion"));
                res.add(info);
            }
            return res;
        });

        // QueryPatchDownloadUrlsJob: the file of the asked patch version with its download address.
        r.add("POST", "pdscommon", "rs/common/clientupdate/queryPatchDownloadUrls", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonArray files = new JsonArray();
            for (JsonObject p : patches(req, arg)) {
                if (!str(p, "fileVersion").equals(str(arg, "fileVersion"))) continue;
                JsonObject file = req.store().file(str(p, "file"));
                JsonObject info = new JsonObject();
                info.add("filename", file.get("fileName"));
                info.add("fileVersion", p.get("fileVersion"));
                info.add("fileSize", file.get("fileSize"));
                info.add("fileMD5", file.get("fileMD5"));
                info.addProperty("relativeDirAtClient", "");
                JsonArray urls = new JsonArray();
                urls.add(fileUrl(req, str(p, "file")));
                info.add("downloadURLList", urls);
                files.add(info);
            }
            JsonObject res = new JsonObject();
            res.addProperty("totalCount", files.size());
            res.add("patchFileInfoList", files);
            return res;
        });

        // CommonPNUtil.getOffLineMsg: the user's pushed messages newer than the time last
        // confirmed through /time, in PushHub's message form; empty when there are none.
        r.add("POST", "msgPush", "offline", req -> {
            String username = pushUser(req);
            long acked = Long.parseLong(pushAck(req, username));
            JsonArray datas = new JsonArray();
            String last = null;
            for (JsonElement e : req.store().list("pushMessages")) {
                JsonObject m = e.getAsJsonObject();
                if (!str(m, "username").equalsIgnoreCase(username) || Long.parseLong(str(m, "time")) <= acked) continue;
                datas.addAll(m.getAsJsonArray("datas"));
                last = str(m, "time");
            }
            if (last == null) return "";
            JsonObject res = new JsonObject();
            res.addProperty("time", last);
            res.add("datas", datas);
            return res;
        });

        // CommonPNUtil.sendLastTimeToServer: the time of the last message the device received.
        r.add("POST", "msgPush", "time", req -> {
            String username = pushUser(req);
            String time = PushHub.fromHex(req.form().get("time"));
            if (time == null || !time.matches("\\d+")) throw new Router.Fail(1000, "时间格式错误");
            synchronized (req.store()) {
                JsonObject ack = req.store().find("pushAcks", "username", username);
                if (ack == null) {
                    ack = new JsonObject();
                    ack.addProperty("username", username);
                    req.store().add("pushAcks", ack);
                }
                ack.addProperty("time", time);
            }
            return null;
        });
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static String fileUrl(Router.Req req, String uuid) {
        return uuid.isEmpty() ? "" : req.server.urlOf("pdscommon") + "/file/" + uuid;
    }

    /** The envelope MlRestMethod reads: success when code is 1. */
    private static JsonObject ml(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", data);
        return o;
    }

    private static JsonObject attrSetting(Router.Req req, String username, String ppid, String projtype) {
        for (JsonElement e : req.store().list("revitUserAttrSettings")) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "username").equalsIgnoreCase(username) && str(o, "ppid").equals(ppid) && str(o, "projtype").equals(projtype)) return o;
        }
        return null;
    }

    private static JsonArray attrGroups(Router.Req req, String projtype) {
        JsonArray res = new JsonArray();
        for (JsonElement e : req.store().list("revitAttrGroups")) {
            JsonObject g = e.getAsJsonObject();
            if (!projtype.contains(str(g, "projtype"))) continue;
            JsonObject o = new JsonObject();
            o.add("attrTypeName", g.get("attrTypeName"));
            o.add("revitAttrs", g.get("revitAttrs"));
            res.add(o);
        }
        return res;
    }

    private static java.util.List<JsonObject> patches(Router.Req req, JsonObject arg) {
        java.util.List<JsonObject> res = new java.util.ArrayList<>();
        for (JsonElement e : req.store().list("patches")) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "productId").equals(str(arg, "productId")) && str(p, "platform").equalsIgnoreCase(str(arg, "platform"))) res.add(p);
        }
        return res;
    }

    /** The push calls name the user in hex with the password; 1003 when they do not match. */
    private static String pushUser(Router.Req req) {
        Map<String, String> form = req.form();
        String username = PushHub.fromHex(form.get("username"));
        if (username == null || !Store.passwordMatches(req.store().user(username), form.get("password"))) {
            throw new Router.Fail(1003, "用户名或密码错误");
        }
        return username.toLowerCase();
    }

    private static String pushAck(Router.Req req, String username) {
        JsonObject ack = req.store().find("pushAcks", "username", username);
        return ack == null ? "0" : str(ack, "time");
    }
}
