// Stand-in backend (not part of the app): endpoints called by libmodulebridge's jobs: a
// department's details (GetDeptDetailJob) and the news badges of the user's enterprises
// (DynamicStateManager).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

class LibmodulebridgeHandlers {

    static void register(Router r) {
        // GetDeptDetailJob: the details of a department of the session's enterprise; null when
        // there are none, which the screen shows as "nothing found".
        r.add("GET", "LBBV", "rs/bvm/projectinfo/deptDetail/{deptId}", req -> {
            Store.Session s = req.session();
            JsonObject dept = req.store().find("deptDetails", "deptId", req.var("deptId"));
            if (dept == null || dept.get("enterpriseId").getAsInt() != s.enterpriseId) return JsonNull.INSTANCE;
            return dept;
        });

        // DynamicStateManager: per enterprise of the user (epid 0 = all of them, else that one)
        // the unread collaborations (isAll bit 1) and dynamics (bit 2) from "enterpriseNews".
        r.add("POST", "bimco", "rs/co/enterpriseNews", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            int epid = arg.has("epid") ? arg.get("epid").getAsInt() : 0;
            int isAll = arg.has("isAll") ? arg.get("isAll").getAsInt() : 3;
            JsonArray list = new JsonArray();
            for (JsonElement e : req.store().list("enterprises")) {
                JsonObject ent = e.getAsJsonObject();
                int id = ent.get("enterpriseId").getAsInt();
                if (CasHandlers.member(ent, s.username) == null || (epid != 0 && epid != id)) continue;
                int co = 0;
                int trends = 0;
                for (JsonElement n : req.store().list("enterpriseNews")) {
                    JsonObject news = n.getAsJsonObject();
                    if (news.get("enterpriseId").getAsInt() == id && news.get("username").getAsString().equalsIgnoreCase(s.username)) {
                        co = news.get("coCount").getAsInt();
                        trends = news.get("trendsCount").getAsInt();
                    }
                }
                JsonObject info = new JsonObject();
                info.addProperty("enterpriseId", id);
                info.add("enterpriseName", ent.get("enterpriseName"));
                info.addProperty("coCount", (isAll & 1) != 0 ? co : 0);
                info.addProperty("trendsCount", (isAll & 2) != 0 ? trends : 0);
                list.add(info);
            }
            return list;
        });
    }
}
