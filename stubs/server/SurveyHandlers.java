// Stand-in backend (not part of the app): endpoints called by the survey module's jobs (LBBV):
// a department's survey settings, its planned survey points, one point's details, and saving
// the surveyed data of a point (which marks it surveyed).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class SurveyHandlers {

    static void register(Router r) {
        // GetSurveyPointJob: the survey settings (owner, surveyor, range in metres) of a department.
        r.add("GET", "LBBV", "rs/survey/dept/{deptId}", req -> {
            req.session();
            JsonObject d = req.store().find("surveyDepts", "deptId", req.var("deptId"));
            if (d == null) throw new Router.Fail(1000, "该项目部未配置勘测信息");
            return d;
        });

        // GetSurveyPointJob: the planned points of the department.
        r.add("POST", "LBBV", "rs/survey/points", req -> {
            req.session();
            String deptId = req.json().getAsJsonObject().get("deptId").getAsString();
            JsonArray items = new JsonArray();
            synchronized (req.store()) {
                for (JsonElement e : req.store().list("surveyPoints")) {
                    JsonObject p = e.getAsJsonObject();
                    if (!p.get("deptId").getAsString().equals(deptId)) continue;
                    JsonObject item = new JsonObject();
                    for (String f : new String[]{"id", "no", "lat", "lon", "status"}) item.add(f, p.get(f));
                    items.add(item);
                }
            }
            JsonObject data = new JsonObject();
            data.add("items", items);
            return data;
        });

        // SurveyPointDetailJob: one point with its survey data; 404 when there is no such point.
        r.add("GET", "LBBV", "rs/survey/point/{id}", req -> {
            req.session();
            JsonObject data = new JsonObject();
            data.add("entity", point(req, req.var("id")));
            return data;
        });

        // AddSurveyPointJob: stores the surveyed data of a point (add or edit) and marks it surveyed.
        r.add("POST", "LBBV", "rs/survey/point/save", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            synchronized (req.store()) {
                JsonObject p = point(req, arg.get("id").getAsString());
                for (String f : new String[]{"type", "depth", "pictures"}) p.add(f, arg.get(f));
                p.add("realLat", arg.get("lat"));
                p.add("realLon", arg.get("lon"));
                p.add("realName", arg.get("operatingPersonnel"));
                p.addProperty("updatedBy", s.username);
                p.addProperty("status", 1);
                return p;
            }
        });
    }

    private static JsonObject point(Router.Req req, String id) {
        JsonObject p = req.store().find("surveyPoints", "id", id);
        if (p == null) throw new Router.Fail(404, "勘测点已被删除");
        return p;
    }
}
