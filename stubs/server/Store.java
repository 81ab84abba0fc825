// Stand-in backend (not part of the app): the in-memory store of the stand-in server, seeded from
// data.json (class path resource server/data.json, else the file stubs/server/data.json).
// Lists are kept as Gson trees, so handlers read and write the records the app's classes mirror.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Store {
    public static final String SESSION_COOKIE = "JSESSIONID";
    /** Idle minutes before a session expires; the app is told 20 minutes at sign-in (LoginInfo). */
    static final long SESSION_IDLE_MS = 20 * 60 * 1000L;

    public static class Session {
        public final String id;
        public final String username;
        public int enterpriseId = -100;
        long lastAccess = System.currentTimeMillis();

        Session(String id, String username) {
            this.id = id;
            this.username = username;
        }
    }

    /** A chunked upload in progress: announced by md5/size, filled at offset, stored when complete. */
    static class Upload {
        String uuid;
        String md5;
        long size;
        String fileName;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private final JsonObject data;
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();

    public Store(JsonObject data) {
        this.data = data;
        // Seed files carry their bytes as "content" (text) or "base64"; md5 and size are worked out here.
        for (JsonElement e : list("files")) {
            JsonObject f = e.getAsJsonObject();
            byte[] bytes = f.has("base64")
                    ? Base64.getDecoder().decode(f.remove("base64").getAsString())
                    : f.remove("content").getAsString().getBytes(StandardCharsets.UTF_8);
            f.addProperty("fileMD5", md5(bytes));
            f.addProperty("fileSize", bytes.length);
            blobs.put(f.get("fileUUID").getAsString(), bytes);
        }
    }

    public static Store load() throws IOException {
        InputStream in = Store.class.getClassLoader().getResourceAsStream("server/data.json");
        if (in == null) in = new FileInputStream(new File("stubs/server/data.json"));
        try {
            return new Store(new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } finally {
            in.close();
        }
    }

    public synchronized JsonObject object(String name) {
        return data.getAsJsonObject(name);
    }

    /** The named list; created empty if the data file has none. */
    public synchronized JsonArray list(String name) {
        if (!data.has(name)) data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    /** First record of the list whose field equals value (ignoring case), or null. */
    public synchronized JsonObject find(String list, String field, String value) {
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equalsIgnoreCase(value)) return o;
        }
        return null;
    }

    public synchronized JsonObject add(String list, JsonObject record) {
        list(list).add(record);
        return record;
    }

    public JsonObject user(String username) {
        return username == null ? null : find("users", "username", username);
    }

    /** The data file holds the plain password; the app may send it plain or as its MD5 hex. */
    public static boolean passwordMatches(JsonObject user, String password) {
        if (user == null || password == null) return false;
        String plain = user.get("password").getAsString();
        return plain.equals(password) || md5(plain.getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(password);
    }

    //region sessions
    public synchronized Session newSession(String username) {
        Session s = new Session(UUID.randomUUID().toString().replace("-", ""), username);
        sessions.put(s.id, s);
        return s;
    }

    public synchronized Session session(String id) {
        Session s = id == null ? null : sessions.get(id);
        if (s == null) return null;
        long now = System.currentTimeMillis();
        if (now - s.lastAccess > SESSION_IDLE_MS) {
            sessions.remove(id);
            return null;
        }
        s.lastAccess = now;
        return s;
    }

    public synchronized void endSession(String id) {
        if (id != null) sessions.remove(id);
    }
    //endregion

    //region files
    public synchronized JsonObject file(String uuid) {
        return uuid == null ? null : find("files", "fileUUID", uuid);
    }

    public synchronized byte[] bytes(String uuid) {
        return blobs.get(uuid);
    }

    public synchronized JsonObject addFile(String uuid, String fileName, byte[] bytes) {
        JsonObject f = new JsonObject();
        f.addProperty("fileUUID", uuid);
        f.addProperty("fileName", fileName);
        f.addProperty("fileMD5", md5(bytes));
        f.addProperty("fileSize", bytes.length);
        blobs.put(uuid, bytes);
        return add("files", f);
    }
    //endregion

    public static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
