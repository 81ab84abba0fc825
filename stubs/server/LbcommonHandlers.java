// Stand-in backend (not part of the app): endpoints called by lbcommon's jobs: app update check,
// file download (address + bytes), chunked upload (address + data), feedback, document preview,
// PDF annotations, user operation logs and the user's head icon.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LbcommonHandlers {

    static void register(Router r) {
        // CheckAppUpdateJob (also from LoginJob): the update when data.json's version is newer
        // than the client's, else 1004, which the job counts as "checked, nothing new".
        Router.Handler checkUpdate = req -> {
            JsonObject arg = req.json().getAsJsonObject();
            JsonObject up = req.store().object("appUpdate");
            String client = arg.has("clientVersion") && !arg.get("clientVersion").isJsonNull() ? arg.get("clientVersion").getAsString() : null;
            if (up == null || !isNewer(up.get("version").getAsString(), client)) throw new Router.Fail(1004, "当前已是最新版本");
            JsonObject res = up.deepCopy();
            res.remove("file");
            res.add("versionDownloadInfo", meta(req, req.store().file(up.get("file").getAsString()), null));
            return res;
        };
        r.add("POST", "pdscommon", "rs/common/clientupdate/checkAppUpdate", checkUpdate);
        r.add("POST", "LBBV", "rs/sl/clientupdate/checkAppUpdate", checkUpdate);

        // ApplyDownloadUrlJob / LbDownloadAdapter: FileMetaInfo with download addresses for known uuids.
        r.add("POST", "pdscommon", "rs/fileaddress/downloadURLs", req -> {
            req.session();
            JsonObject arg = req.json().getAsJsonObject();
            JsonArray list = new JsonArray();
            for (JsonElement id : arg.getAsJsonArray("fileUUIDList")) {
                JsonObject f = req.store().file(id.getAsString());
                if (f != null) list.add(meta(req, f, arg.get("fileType")));
            }
            return list;
        });

        // FileDownloader / AppUpgradeService: the file bytes, resumed from "Range: bytes=N-".
        r.add("GET", "pdscommon", "file/{uuid}", req -> {
            byte[] bytes = req.store().bytes(req.var("uuid"));
            if (bytes == null) throw new Router.Fail(1014, "文件不存在");
            String range = req.headers.getFirst("Range");
            long from = 0;
            if (range != null && range.startsWith("bytes=")) from = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (from == 0) return bytes;
            if (from >= bytes.length) return new Router.Resp(416, null, null);
            return new Router.Resp(206, "application/octet-stream", Arrays.copyOfRange(bytes, (int) from, bytes.length))
                    .header("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        });

        // ApplyUploadUrlJob / LbUploadAdapter: an upload address per file, with the offset already
        // received when an unfinished upload of the same md5 and size exists.
        r.add("POST", "pdscommon", "rs/file/upload", req -> {
            req.session();
            JsonArray res = new JsonArray();
            Store store = req.store();
            for (JsonElement e : req.json().getAsJsonArray()) {
                JsonObject info = e.getAsJsonObject();
                String md5 = info.get("fileMd5").getAsString();
                long size = info.get("fileSize").getAsLong();
                Store.Upload up = null;
                synchronized (store) {
                    for (Store.Upload u : store.uploads.values()) {
                        if (u.md5.equalsIgnoreCase(md5) && u.size == size) up = u;
                    }
                    if (up == null) {
                        up = new Store.Upload();
                        up.uuid = UUID.randomUUID().toString();
                        up.md5 = md5;
                        up.size = size;
                        up.fileName = info.has("fileName") ? info.get("fileName").getAsString() : up.uuid;
                        store.uploads.put(up.uuid, up);
                    }
                }
                JsonObject addr = new JsonObject();
                addr.addProperty("uuid", up.uuid);
                addr.addProperty("fileMd5", md5);
                addr.addProperty("url", req.server.urlOf("pdscommon") + "/upload/" + up.uuid);
                addr.addProperty("offset", up.data.size());
                res.add(addr);
            }
            return res;
        });

        // ChunkHttpUploader: one multipart part per chunk, named by its offset; answers
        // {"offset":n} until the file is complete, then {"uuid":..}.
        r.add("POST", "pdscommon", "upload/{uuid}", req -> {
            Store store = req.store();
            Part p = part(req);
            synchronized (store) {
                Store.Upload up = store.uploads.get(req.var("uuid"));
                if (up == null) throw new Router.Fail(1015, "上传地址已失效");
                long offset = p.name != null && p.name.matches("\\d+") ? Long.parseLong(p.name) : up.data.size();
                if (offset == up.data.size()) up.data.write(p.bytes);
                JsonObject res = new JsonObject();
                if (up.data.size() < up.size) {
                    res.addProperty("offset", up.data.size());
                    return res;
                }
                store.uploads.remove(up.uuid);
                byte[] bytes = up.data.toByteArray();
                if (bytes.length != up.size || !Store.md5(bytes).equalsIgnoreCase(up.md5)) throw new Router.Fail(1000, "文件校验失败");
                store.addFile(up.uuid, up.fileName, bytes);
                res.addProperty("uuid", up.uuid);
                return res;
            }
        });

        // CommitFeedbackJob's fixed upload address, and the one MlUploadUrlJob hands out (AddTopicJob,
        // AddCommentJob): each post is a whole file.
        Router.Handler wholeFile = req -> {
            Part p = part(req);
            if (p.bytes.length == 0) throw new Router.Fail(1000, "附件为空");
            String uuid = UUID.randomUUID().toString();
            req.store().addFile(uuid, p.fileName != null ? p.fileName : uuid, p.bytes);
            JsonObject res = new JsonObject();
            res.addProperty("uuid", uuid);
            return res;
        };
        r.add("POST", "feedback", "rest/feedback/pdsclient/attach", wholeFile);
        r.add("POST", "pdscommon", "upload", wholeFile);

        // GetFeedbackTypeListJob.
        r.add("GET", "feedback", "rest/feedback/pdsclient/problem/type/{productId}", req -> req.store().list("feedbackTypes"));

        // CommitFeedbackJob: stores the problem with its attachments (uploaded before).
        r.add("POST", "feedback", "rest/feedback/pdsclient/problem", req -> {
            Store.Session s = req.session();
            JsonObject p = req.json().getAsJsonObject();
            Store store = req.store();
            if (!p.has("content") || p.get("content").getAsString().trim().isEmpty()) throw new Router.Fail(1000, "反馈内容不能为空");
            if (!p.has("type") || store.find("feedbackTypes", "typeId", p.get("type").getAsString()) == null) {
                throw new Router.Fail(1000, "反馈类型无效");
            }
            if (p.has("attachs")) {
                for (JsonElement a : p.getAsJsonArray("attachs")) {
                    if (store.file(a.getAsJsonObject().get("fileId").getAsString()) == null) throw new Router.Fail(1014, "附件不存在");
                }
            }
            synchronized (store) {
                p.addProperty("id", store.list("feedbacks").size() + 1);
                p.addProperty("username", s.username);
                p.addProperty("createTime", System.currentTimeMillis());
                store.add("feedbacks", p);
            }
            return p;
        });

        // GetDocPreviewUrlJob: the preview address as plain text (read by the String converter).
        r.add("POST", "pdscommon", "rs/fileaddress/viewUrl", req -> {
            req.session();
            JsonObject info = req.json().getAsJsonObject();
            String uuid = info.has("uuid") ? info.get("uuid").getAsString() : null;
            if (req.store().file(uuid) == null) throw new Router.Fail(1014, "文件不存在");
            return req.server.urlOf("pdscommon") + "/preview/" + uuid;
        });

        // The page behind a preview address.
        r.add("GET", "pdscommon", "preview/{uuid}", req -> {
            JsonObject f = req.store().file(req.var("uuid"));
            if (f == null) return new Router.Resp(404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            String name = escape(f.get("fileName").getAsString());
            return Router.Resp.html("<html><head><meta charset=\"UTF-8\"><title>" + name + "</title></head><body><h3>" + name
                    + "</h3><p>" + f.get("fileSize").getAsLong() + " B</p><a href=\"" + req.server.urlOf("pdscommon") + "/file/"
                    + f.get("fileUUID").getAsString() + "\">下载</a></body></html>");
        });

        // GetDocModifysJob / InitPDFInfoJob: the annotations and signatures of a document in a CO.
        r.add("GET", "bimco", "rs/co/docModifys/{coid}/{uuid}", req -> {
            req.session();
            JsonArray res = new JsonArray();
            for (JsonElement e : req.store().list("coDocModifys")) {
                JsonObject m = e.getAsJsonObject();
                if (m.get("coid").getAsString().equals(req.var("coid")) && m.get("docUuid").getAsString().equalsIgnoreCase(req.var("uuid"))) {
                    res.add(m);
                }
            }
            return res;
        });

        // LogService: user operation logs, kept in the store list "operLogs".
        r.add("POST", "pdscommon", "rs/log/addOperLog", req -> {
            Store.Session s = req.session();
            for (JsonElement e : req.json().getAsJsonArray()) {
                JsonObject log = e.getAsJsonObject();
                log.addProperty("username", s.username);
                log.addProperty("enterpriseId", s.enterpriseId);
                log.addProperty("time", System.currentTimeMillis());
                req.store().add("operLogs", log);
            }
            return null;
        });

        // Head icon (lbcommon.ui.usericon): the FileMetaInfo of the user's portrait.
        r.add("GET", "pdscommon", "rs/userInfo/portraitInfo/{username}", req -> {
            req.session();
            JsonObject user = req.store().user(req.var("username"));
            JsonObject f = user == null || !user.has("portrait") ? null : req.store().file(user.get("portrait").getAsString());
            if (f == null) throw new Router.Fail(1014, "未设置头像");
            return meta(req, f, null);
        });

        // AccountSetUploadPhotoJob: the uploaded file becomes the signed-in user's portrait.
        r.add("POST", "pdscommon", "rs/userInfo/portraitInfo", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            String uuid = arg.has("fileUUID") ? arg.get("fileUUID").getAsString() : null;
            if (req.store().file(uuid) == null) throw new Router.Fail(1014, "文件不存在");
            req.store().user(s.username).addProperty("portrait", uuid);
            return null;
        });
    }

    /** A stored file as the app's FileMetaInfo, with its download address. */
    static JsonObject meta(Router.Req req, JsonObject file, JsonElement fileType) {
        JsonObject m = file.deepCopy();
        if (!m.has("fileType") && fileType != null && !fileType.isJsonNull()) m.add("fileType", fileType);
        JsonArray urls = new JsonArray();
        urls.add(req.server.urlOf("pdscommon") + "/file/" + file.get("fileUUID").getAsString());
        m.add("downloadUrls", urls);
        return m;
    }

    private static final Pattern VERSION = Pattern.compile("^[vV]?(\\d+(?:\\.\\d+)*)");

    /** Dotted versions ("2.1.0", "v2.1-beta") compared number by number; a client value that is not a version is never older. */
    static boolean isNewer(String latest, String client) {
        Matcher a = VERSION.matcher(latest);
        Matcher b = VERSION.matcher(client == null ? "" : client.trim());
        if (!a.find() || !b.find()) return false;
        String[] x = a.group(1).split("\\.");
        String[] y = b.group(1).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length ? Long.parseLong(x[i]) : 0;
            long v = i < y.length ? Long.parseLong(y[i]) : 0;
            if (u != v) return u > v;
        }
        return false;
    }

    static class Part {
        String name;
        String fileName;
        byte[] bytes;
    }

    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"?([^\";\\r\\n]*)\"?");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"?([^\";\\r\\n]*)\"?");

    /** The first part of a multipart body (the app sends one), or the whole body otherwise. */
    static Part part(Router.Req req) {
        Part p = new Part();
        String type = req.headers.getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/") || !type.contains("boundary=")) {
            p.bytes = req.body;
            return p;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replaceAll("[\";].*$", "").replace("\"", "");
        byte[] body = req.body;
        int start = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        int headEnd = start < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int end = headEnd < 0 ? -1 : indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
        if (end < 0) throw new Router.Fail(1000, "上传数据格式错误");
        String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
        Matcher m = NAME.matcher(head);
        if (m.find()) p.name = m.group(1).trim();
        m = FILE_NAME.matcher(head);
        if (m.find()) p.fileName = m.group(1).trim();
        p.bytes = Arrays.copyOfRange(body, headEnd + 4, end);
        return p;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = from; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
