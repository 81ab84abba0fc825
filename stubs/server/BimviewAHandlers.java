// Stand-in backend (not part of the app): bimview4phone's projects, components, component states,
// construction nodes, quantities and the user config (LBBV, bimco). A user sees the projects of
// the departments of the enterprise signed in to; any other ppid is refused with 1005. Components
// ("bvComps") carry their floor, class, subclass, name, attribute groups, custom (※) attributes
// ("attr", as compInfo sends them) and state lives; a
// project's state tree is in "bvProjStates", its pictures, model, aliases and show-time switch in
// "bvProjExtras". 1000 = a component, state or condition that does not exist.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers the LBBV and bimco routes on a Router and holds the helpers those routes share. Each
 * handler reads its argument from req.json() and answers with a JsonElement, or null for updates,
 * or throws Router.Fail with a code and message. Updates change the JsonObjects that req.store()
 * hands out in place (states, attributes, show-time records, configs) instead of writing copies
 * back.
 */
class BimviewAHandlers {
    /**
     * Service name passed with every bimview route; the two user-config routes register under
     * "bimco" instead.
     */
    static final String BV = "LBBV";

    /**
     * Adds every route. Most handlers first resolve the project through project(), so a missing or
     * foreign ppid fails with 1005 before any component or state lookup.
     */
    static void register(Router r) {
        //region projects
        // GetProjectJob: newest update first, count a page; beginUpdateTime/modifyTimeCount go on
        // after the last page. Groups: 101 a department or organisation, 102 a subtype.
        r.add("POST", BV, "rs/bvm/projectinfo/search", req -> {
            Store.Session s = req.session();
            JsonObject arg = req.json().getAsJsonObject();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject p : projects(req, s)) {
                // An empty or missing searchKey gives "", and contains("") is true, so it matches
                // every visible project; the match is case-sensitive. groupsMatch then applies the
                // department (101) and subtype (102) filters.
                if (str(p, "projName").contains(str(arg, "searchKey")) && groupsMatch(req, p, arg)) found.add(p);
            }
            // Orders by the updateTime strings, newest first; this is time order only while every
            // stored updateTime has the same text format.
            found.sort(Comparator.comparing((JsonObject p) -> str(p, "updateTime")).reversed());
            // begin is the updateTime of the previous page's last project, and skipSame is how
            // many projects with exactly that time were already sent. Example with times 05, 04,
            // 04, 03 and count 2: the first call gives 05 and 04; a call with begin 04 and
            // modifyTimeCount 1 skips 05 as newer, skips the first 04 (skipSame goes 1 to 0) and
            // returns the second 04 and 03.
            String begin = str(arg, "beginUpdateTime");
            int skipSame = num(arg, "modifyTimeCount", 0), size = num(arg, "count", 12);
            JsonArray infos = new JsonArray();
            for (JsonObject p : found) {
                String t = str(p, "updateTime");
                if (!begin.isEmpty() && t.compareTo(begin) > 0) continue;
                if (!begin.isEmpty() && t.equals(begin) && skipSame-- > 0) continue;
                // The loop keeps running once the page is full, but it adds nothing more.
                if (infos.size() < size) infos.add(projectInfo(req, p));
            }
            JsonObject res = new JsonObject();
            // count is every match, taken before the beginUpdateTime cut, not the size of this
            // page.
            res.addProperty("count", found.size());
            res.add("infos", infos);
            return res;
        });
        // GetProjectInfoByPpidJob
        r.add("GET", BV, "rs/bvm/projectinfo/ppid/{ppid}", req -> projectInfo(req, project(req, req.var("ppid"))));
        // CheckProjectUpdateJob: 0 deleted, 1 no permission, 3 usable (with subtype, model, pictures).
        r.add("POST", BV, "rs/bvm/projectinfo/checkProjUpdate", req -> {
            Store.Session s = req.session();
            JsonArray res = new JsonArray();
            for (JsonElement id : req.json().getAsJsonArray()) {
                // Read straight from the store rather than through project(), so a deleted project
                // and one of another enterprise can be told apart instead of both failing.
                JsonObject p = req.store().find("projects", "ppid", id.getAsString());
                JsonObject u = new JsonObject();
                u.add("ppid", id);
                // Missing project gives 0, a project whose department belongs to another
                // enterprise gives 1, and a visible one gives 3.
                u.addProperty("ppStatus", p == null ? 0 : !visible(req, s, p) ? 1 : 3);
                u.addProperty("subtype", "");
                if (p != null && visible(req, s, p)) {
                    JsonObject info = projectInfo(req, p);
                    // projectInfo adds modelInfo and picFileInfo only when the extras hold them;
                    // Gson's JsonObject.add stores a Java null as JSON null, so these keys are
                    // still sent, holding null.
                    u.add("subtype", info.get("subType"));
                    u.add("modelInfo", info.get("modelInfo"));
                    u.add("picFileInfo", info.get("picFileInfo"));
                }
                res.add(u);
            }
            return res;
        });
        // GetProjRateInfoJob: the model picture, sand table thumbnail and progress picture.
        r.add("GET", BV, "rs/bvm/projectinfo/picInfo/{ppid}", req -> {
            // project() fails with 1005 first, so only pictures of visible projects are read.
            JsonObject x = extras(req, project(req, req.var("ppid")));
            JsonObject res = new JsonObject();
            JsonObject pics = x.has("pics") ? x.getAsJsonObject("pics") : new JsonObject();
            // Only these four slots are sent; a slot the extras lack is left out of the answer.
            for (String slot : new String[]{"projPic_small", "projPic_big", "state_thumb", "state_progress"}) {
                if (!pics.has(slot)) continue;
                // A deep copy, so adding updateTime changes only the answer and not the stored
                // picture record.
                JsonObject f = pics.getAsJsonObject(slot).deepCopy();
                // Every slot gets the same project-wide picUpdateTime, or "" when the extras have
                // none.
                f.addProperty("updateTime", str(x, "picUpdateTime"));
                res.add(slot, f);
            }
            return res;
        });
        // GetBIMFilterConditionJob: the subtypes of the department's projects ("" is all of them).
        r.add("GET", BV, "rs/bvm/projectinfo/searchCondition/{deptId}", req -> {
            Store.Session s = req.session();
            Set<String> subTypes = new LinkedHashSet<>();
            for (JsonObject p : projects(req, s)) {
                // Collects the subtype of each visible project that belongs to the department or
                // to an organisation above it. A project without extras gives "".
                if (inOrg(req, p, req.var("deptId"))) subTypes.add(str(extras(req, p), "subType"));
            }
            // The blank subtype is dropped here because "" is already the key of the all item
            // added next.
            subTypes.remove("");
            // the first item is the panel's default: every subtype
            JsonArray list = array(item("", "全部"));
            for (String t : subTypes) list.add(item(t, t));
            // One group of type 102, the type groupsMatch reads as a subtype filter.
            return array(group(102, "专业", list));
        });
        // GetFloorClassAliasJob
        r.add("GET", BV, "rs/bvm/projectinfo/floorClassAlias/{ppid}", req -> {
            JsonObject x = extras(req, project(req, req.var("ppid")));
            // The stored alias array as it is, or an empty array when none is stored.
            return x.has("floorAlias") ? x.get("floorAlias") : new JsonArray();
        });
        // GetProjNodeListJob: newest change first; modifyTime/modifyTimeCount go on after the last page.
        r.add("POST", BV, "rs/bvm/nodalpoint/search", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            // Called only for its permission check; it throws 1005 and the result is not used.
            project(req, str(arg, "ppid"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject n : of(req, "bvNodes", str(arg, "ppid"))) {
                // Case-insensitive, unlike the case-sensitive project name search.
                if (str(n, "name").toLowerCase().contains(str(arg, "searchKey").toLowerCase())) found.add(n);
            }
            // Stored nodes use the key "modifytime" in lower case, while the argument uses
            // modifyTime.
            found.sort(Comparator.comparing((JsonObject n) -> str(n, "modifytime")).reversed());
            // Same paging scheme as the project search: skip newer nodes, then skip
            // modifyTimeCount nodes with the same time as the previous page's last node.
            String begin = str(arg, "modifyTime");
            int skipSame = num(arg, "modifyTimeCount", 0), size = num(arg, "count", 12);
            JsonArray res = new JsonArray();
            for (JsonObject n : found) {
                String t = str(n, "modifytime");
                if (!begin.isEmpty() && t.compareTo(begin) > 0) continue;
                if (!begin.isEmpty() && t.equals(begin) && skipSame-- > 0) continue;
                if (res.size() < size) res.add(n);
            }
            // A bare array with no total, unlike the project search.
            return res;
        });
        // GetProjMonitorPointListJob
        r.add("GET", BV, "rs/bvm/monitor/points/{ppid}", req -> {
            project(req, req.var("ppid"));
            JsonArray res = new JsonArray();
            // Every monitor point stored for the project, in store order.
            for (JsonObject m : of(req, "bvMonitorPoints", req.var("ppid"))) res.add(m);
            return res;
        });
        // DynamicGroupJob: component filters are the project's floors and classes; node, document
        // and drawing filters come from "bvConditions".
        r.add("POST", BV, "rs/bvm/condition/{kind}", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            String ppid = str(arg, "ppid");
            project(req, ppid);
            // kind "comp" builds the filters from the components. Any other kind returns the
            // groups of the first "bvConditions" entry with that kind.
            if (req.var("kind").equals("comp")) {
                // LinkedHashSet drops repeated floors and classes and keeps the order they first
                // appear in.
                Set<String> floors = new LinkedHashSet<>(), classes = new LinkedHashSet<>();
                for (JsonObject c : of(req, "bvComps", ppid)) {
                    floors.add(str(c, "floor"));
                    classes.add(str(c, "compClass"));
                }
                JsonArray floorItems = new JsonArray(), classItems = new JsonArray();
                for (String f : floors) floorItems.add(item(f, f));
                for (String c : classes) classItems.add(item(c, c));
                // Group type 1 lists the floors and group type 2 the classes, each item keyed and
                // named by its own text.
                return array(group(1, "楼层", floorItems), group(2, "构件类型", classItems));
            }
            for (JsonElement e : req.store().list("bvConditions")) {
                // Returns the stored groups as they are.
                if (str(e.getAsJsonObject(), "kind").equals(req.var("kind"))) return e.getAsJsonObject().get("groups");
            }
            // No stored entry of the requested kind gives 1000.
            throw new Router.Fail(1000, "暂无筛选条件");
        });
        //endregion

        //region component states
        // GetProjStateJob: the project's state groups and states.
        r.add("GET", BV, "rs/bvm/compState/projStates/{ppid}", req -> stateTree(req, project(req, req.var("ppid"))));
        // GetCompStateJob: the state lives of the components, with the user's show-time switch.
        r.add("POST", BV, "rs/bvm/compState/byCompname", req -> compStates(req, req.json().getAsJsonObject()));
        // Same handler as the by-name route: targets() takes handles when they are present and
        // floorCompnames otherwise, so either body works on either path.
        r.add("POST", BV, "rs/bvm/compState/byHandle", req -> compStates(req, req.json().getAsJsonObject()));
        // EditCompStateJob: delStateKeys are removed; stateUpdate type 1 adds a life, type 2 makes
        // the given life the state's only one.
        r.add("POST", BV, "rs/bvm/compState/updateByCompname", req -> updateStates(req, req.json().getAsJsonObject()));
        // Same handler as the by-name update; the body decides how components are found.
        r.add("POST", BV, "rs/bvm/compState/updateByHandle", req -> updateStates(req, req.json().getAsJsonObject()));
        // Boolean.parseBoolean gives true only for the text "true" in any letter case; anything
        // else stores false.
        r.add("PUT", BV, "rs/bvm/compState/showTime/{ppid}/{showTime}", req -> {
            Store.Session s = req.session();
            project(req, req.var("ppid"));
            // showTimeRecord creates the user's record with false when missing, and the value is
            // then overwritten.
            showTimeRecord(req, s.username, req.var("ppid")).addProperty("showTime", Boolean.parseBoolean(req.var("showTime")));
            return null;
        });
        //endregion

        //region components
        // GetCompListJob: floors with classes and subclasses, or the names of one floor's subclass.
        r.add("POST", BV, "rs/bvm/comp/hierarchy", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            // Uses the ppid of the stored project, reached only after project() has passed the
            // permission check.
            List<JsonObject> comps = of(req, "bvComps", str(project(req, str(arg, "ppid")), "ppid"));
            // needCount must be a JSON boolean when present; without it, nodes carry no num.
            boolean count = arg.has("needCount") && arg.get("needCount").getAsBoolean();
            // With a subclass given, answers the component names of that floor and subclass;
            // otherwise answers the full floor, class and subclass tree.
            if (!str(arg, "subClass").isEmpty()) {
                Map<String, Integer> names = new LinkedHashMap<>();
                for (JsonObject c : comps) {
                    // compClass narrows the names only when it is given.
                    if (str(c, "floor").equals(str(arg, "floor")) && str(c, "subClass").equals(str(arg, "subClass"))
                            && (str(arg, "compClass").isEmpty() || str(c, "compClass").equals(str(arg, "compClass")))) {
                        // Counts the components per name. Example: three matching components named
                        // A give one A node with num 3 when needCount is set.
                        names.merge(str(c, "compName"), 1, Integer::sum);
                    }
                }
                JsonArray res = new JsonArray();
                // Name nodes have type 4.
                for (Map.Entry<String, Integer> e : names.entrySet()) res.add(node(e.getKey(), 4, count ? e.getValue() : null));
                return res;
            }
            Map<String, JsonObject> floors = new LinkedHashMap<>();
            for (JsonObject c : comps) {
                // Floors are type 0, classes type 2 and subclasses type 3. child() reuses an
                // existing node with that value or adds one.
                JsonObject floor = floors.computeIfAbsent(str(c, "floor"), f -> node(f, 0, null));
                JsonObject cls = child(floor, str(c, "compClass"), 2);
                JsonObject sub = child(cls, str(c, "subClass"), 3);
                for (JsonObject n : new JsonObject[]{floor, cls, sub}) {
                    // Each component adds one to its floor, class and subclass. Example: two
                    // components on floor F1, both class C, with subclasses S1 and S2, give F1 num
                    // 2, C num 2, S1 num 1 and S2 num 1.
                    if (count) n.addProperty("num", num(n, "num", 0) + 1);
                }
            }
            JsonArray res = new JsonArray();
            for (JsonObject f : floors.values()) res.add(f);
            return res;
        });
        // GetCompTypesJob: floors with their classes and subclasses.
        r.add("POST", BV, "rs/bvm/comp/types", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            // A root that is never sent; its children are the floors.
            JsonObject root = node("", 0, null);
            for (JsonObject c : of(req, "bvComps", str(project(req, str(arg, "ppid")), "ppid"))) {
                // Each nested child() call finds or adds the floor, then its class, then its
                // subclass, so repeated paths add nothing.
                child(child(child(root, str(c, "floor"), 0), str(c, "compClass"), 2), str(c, "subClass"), 3);
            }
            // A project without components has a root with no children, which gives an empty
            // array.
            return root.has("children") ? root.get("children") : new JsonArray();
        });
        // GetCompHandleJob: handles of the named components, pageSize at a time from scrollId.
        r.add("POST", BV, "rs/bvm/compnameSearch/handles", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            List<JsonObject> comps = resolve(req, str(project(req, str(arg, "ppid")), "ppid"), arg.getAsJsonObject("floorCompname"), str(arg, "searchKey"));
            // scrollId is the decimal index to continue from; empty means the first page, and text
            // that is not a number throws NumberFormatException.
            int from = str(arg, "scrollId").isEmpty() ? 0 : Integer.parseInt(str(arg, "scrollId"));
            // Defaults to 1800 handles per page.
            int size = num(arg, "pageSize", 1800);
            JsonArray list = new JsonArray();
            for (int i = from; i < Math.min(comps.size(), from + size); i++) {
                JsonObject h = new JsonObject();
                h.add("subClass", comps.get(i).get("subClass"));
                h.add("handle", comps.get(i).get("handle"));
                list.add(h);
            }
            JsonObject res = new JsonObject();
            // scrollId is sent only while components remain. Example with 4000 components and
            // pageSize 1800: from 0 the answer gives scrollId "1800", from 1800 it gives "3600",
            // and from 3600 it returns the last 400 with no scrollId.
            if (from + size < comps.size()) res.addProperty("scrollId", String.valueOf(from + size));
            res.addProperty("totalSize", comps.size());
            res.add("handleList", list);
            return res;
        });
        // SearchCompFloorListJob: floors holding components whose name contains the key.
        r.add("POST", BV, "rs/bvm/compnameSearch/searchCompFloors", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            // A null floor list takes every floor.
            Map<String, List<JsonObject>> floors = byFloor(req, arg, null);
            JsonArray res = new JsonArray();
            for (Map.Entry<String, List<JsonObject>> e : floors.entrySet()) {
                JsonObject f = new JsonObject();
                f.addProperty("floor", e.getKey());
                f.addProperty("name", e.getKey());
                // compSize counts components; compnameSize counts distinct name and subclass
                // pairs, as built by names().
                f.addProperty("compSize", e.getValue().size());
                f.addProperty("compnameSize", names(e.getValue()).size());
                res.add(f);
            }
            return res;
        });
        // SearchCompNameListJob: one page of component names (with subclass and count) per floor.
        r.add("POST", BV, "rs/bvm/compnameSearch/searchCompnames", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            // page is optional; without it the first page of 20 is used.
            JsonObject page = arg.has("page") && arg.get("page").isJsonObject() ? arg.getAsJsonObject("page") : new JsonObject();
            // currentPage below 1 is raised to 1; pageSize is used as given.
            int current = Math.max(1, num(page, "currentPage", 1)), size = num(page, "pageSize", 20);
            Map<String, List<JsonObject>> floors = byFloor(req, arg, arg.getAsJsonArray("floorList"));
            JsonArray res = new JsonArray();
            for (Map.Entry<String, List<JsonObject>> e : floors.entrySet()) {
                List<JsonObject> all = names(e.getValue());
                JsonArray compnames = new JsonArray();
                // Example with currentPage 2 and pageSize 20: indexes 20 to 39 of each floor's
                // names. A floor with fewer names still appears, with an empty list.
                for (int i = (current - 1) * size; i < Math.min(all.size(), current * size); i++) compnames.add(all.get(i));
                JsonObject f = new JsonObject();
                f.addProperty("floor", e.getKey());
                f.addProperty("name", e.getKey());
                f.add("compnames", compnames);
                res.add(f);
            }
            return res;
        });
        // GetCompInfoJob: one component's attribute groups.
        r.add("POST", BV, "rs/bvm/comp/compInfo", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            // This route reads the project id from "projId", where most others read "ppid".
            JsonObject c = comp(req, str(project(req, str(arg, "projId")), "ppid"), str(arg, "floor"), str(arg, "handle"));
            // A handle with no component on that floor, or on any floor when no floor is given,
            // gives 1000.
            if (c == null) throw new Router.Fail(1000, "构件未计算或构件已删除");
            return compInfo(c);
        });
        // GetCompInfoByNameJob: one component's groups, or what the components share.
        r.add("POST", BV, "rs/bvm/compnameSearch/compInfo", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            String ppid = str(project(req, str(arg, "ppid")), "ppid");
            List<JsonObject> comps = new ArrayList<>();
            if (arg.has("floorCompnames") && arg.get("floorCompnames").isJsonArray()) {
                for (JsonElement fc : arg.getAsJsonArray("floorCompnames")) comps.addAll(resolve(req, ppid, fc.getAsJsonObject(), str(arg, "searchKey")));
            }
            if (comps.isEmpty()) throw new Router.Fail(1000, "构件未计算或构件已删除");
            JsonObject wrap = new JsonObject();
            // Exactly one component gives its full compInfo; two or more give the attributes they
            // all share, from sharedAttrs.
            wrap.addProperty("singleCompnent", comps.size() == 1);
            if (comps.size() == 1) {
                wrap.add("singleComp", compInfo(comps.get(0)));
            } else {
                JsonObject multi = new JsonObject();
                multi.add("attrMultiNode", sharedAttrs(comps));
                wrap.add("mutilComp", multi);
            }
            return wrap;
        });
        // SearchMultiCompInfoJob: what the components given by handle share.
        r.add("POST", BV, "rs/sl/comp/multicompInfo", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            String ppid = str(project(req, str(arg, "ppid")), "ppid");
            List<JsonObject> comps = new ArrayList<>();
            // Each entry gives a floor and handle; handles with no component are skipped, and only
            // when none is found does the route fail.
            for (JsonElement h : arg.getAsJsonArray("handles")) {
                JsonObject c = comp(req, ppid, str(h.getAsJsonObject(), "floor"), str(h.getAsJsonObject(), "handle"));
                if (c != null) comps.add(c);
            }
            if (comps.isEmpty()) throw new Router.Fail(1000, "构件未计算或构件已删除");
            return sharedAttrs(comps);
        });
        // MultiAttrJob: attribute values of one component (pk the group, ik the attribute).
        r.add("POST", BV, "rs/sl/comp/singleupdatecompInfo", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            // handleInfo holds the floor and handle of the one component.
            JsonObject handle = arg.getAsJsonObject("handleInfo");
            JsonObject c = comp(req, str(project(req, str(arg, "ppid")), "ppid"), str(handle, "floor"), str(handle, "handle"));
            if (c == null) throw new Router.Fail(1000, "构件未计算或构件已删除");
            // Each modify entry gives a group (pk), an attribute (ik) and a value (iv).
            setAttrs(c, arg.getAsJsonArray("modifyInfoList"));
            return null;
        });
        // UpdateCompInfoByCompNameJob: the same values on every component found by name.
        r.add("POST", BV, "rs/bvm/compnameSearch/updateCompDetailInfo", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            List<JsonObject> comps = targets(req, arg);
            if (comps.isEmpty()) throw new Router.Fail(1000, "构件未计算或构件已删除");
            for (JsonObject c : comps) {
                // Both lists are applied to each component, multiModify first, so when both set
                // the same pk and ik, the simpleModify value stays.
                for (String list : new String[]{"multiModify", "simpleModify"}) {
                    if (arg.has(list) && arg.get(list).isJsonArray()) setAttrs(c, arg.getAsJsonArray(list));
                }
            }
            return null;
        });
        //endregion

        //region bill quantities and finished quantities
        // GetQdDimJob / GetTjQdDimJob: calculation items of a class and subclass.
        r.add("POST", BV, "rs/bvm/consumption/qdDims", req -> qdDims(req, req.json().getAsJsonObject()));
        // Same handler as qdDims; both routes give the same answer.
        r.add("POST", BV, "rs/bvm/consumption/tjQdDims", req -> qdDims(req, req.json().getAsJsonObject()));
        // GetRevitQdKeyJob: the bill keys applied to a component.
        r.add("POST", BV, "rs/bvm/consumption/revitQdKeys", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            // Here the project id is read from "ppId".
            JsonObject c = comp(req, str(project(req, str(arg, "ppId")), "ppid"), str(arg, "floor"), str(arg, "handle"));
            if (c == null) throw new Router.Fail(1000, "构件未计算或构件已删除");
            // The stored bill keys, or an empty array.
            return c.has("revitQdKeys") ? c.get("revitQdKeys") : new JsonArray();
        });
        // GetQualityJob: parts counted by class and subclass (by installation part first for az):
        // all, finished in the range, finished and checked in the range.
        r.add("POST", BV, "rs/bvm/quantity/cc", req -> quantities(req, req.json().getAsJsonObject(), false));
        // az groups by the parts' installation part ("az") above class and subclass; cc has no
        // such level.
        r.add("POST", BV, "rs/bvm/quantity/az", req -> quantities(req, req.json().getAsJsonObject(), true));
        // GetCompQualityJob: the parts of one subclass finished in the range, with count and date.
        r.add("POST", BV, "rs/bvm/quantity/scc", req -> {
            JsonObject arg = req.json().getAsJsonObject();
            Map<String, JsonObject> parts = new LinkedHashMap<>();
            // projectQuantityCcSccEx2 narrows the parts by fl, zy and cc; a missing or null list
            // keeps all of the project's parts.
            for (JsonObject q : finished(req, arg, arg.get("projectQuantityCcSccEx2"))) {
                // Only parts of the requested subclass finished inside the date range are counted.
                if (!str(q, "scc").equals(str(arg, "scc")) || !inRange(q, "finishDate", arg)) continue;
                // One entry per part name, holding how many of its parts were finished and the
                // latest finish date. Example: two parts named P finished at 100 and 200 give
                // count 2 and finishDate 200.
                JsonObject part = parts.computeIfAbsent(str(q, "cpName"), n -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("cpName", n);
                    o.addProperty("count", 0);
                    // Starts at 0 so that Math.max keeps the first real finish date.
                    o.addProperty("finishDate", 0L);
                    return o;
                });
                part.addProperty("count", part.get("count").getAsInt() + 1);
                part.addProperty("finishDate", Math.max(part.get("finishDate").getAsLong(), q.get("finishDate").getAsLong()));
            }
            JsonArray res = new JsonArray();
            for (JsonObject p : parts.values()) res.add(p);
            return res;
        });
        //endregion

        //region user config (bimco)
        r.add("GET", "bimco", "rs/co/config", req -> userConfig(req, req.session().username));
        r.add("PUT", "bimco", "rs/co/config", req -> {
            JsonObject config = userConfig(req, req.session().username);
            // Merges the body's top-level keys into the stored config: keys sent replace their
            // values, and keys not sent are kept.
            for (Map.Entry<String, JsonElement> e : req.json().getAsJsonObject().entrySet()) config.add(e.getKey(), e.getValue());
            return null;
        });
        //endregion
    }

    //region helpers
    static String str(JsonObject o, String k) {
        // A missing key, a null object or a JSON null gives ""; other values go through
        // getAsString, so a number comes back as its text.
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static int num(JsonObject o, String k, int dflt) {
        // Unlike str, o must not be null. A missing key or JSON null gives dflt, and a value that
        // is not a number throws.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : dflt;
    }

    static JsonArray array(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    /**
     * Scans the whole named store list on every call and keeps the entries whose ppid equals the
     * one given.
     */
    static List<JsonObject> of(Router.Req req, String list, String ppid) {
        List<JsonObject> res = new ArrayList<>();
        for (JsonElement e : req.store().list(list)) {
            if (str(e.getAsJsonObject(), "ppid").equals(ppid)) res.add(e.getAsJsonObject());
        }
        return res;
    }

    static JsonObject department(Router.Req req, JsonObject p) {
        return req.store().find("departments", "deptId", str(p, "deptId"));
    }

    /**
     * A project is visible when its department exists and that department's epid equals the
     * session's enterpriseId; a project with no stored department is never visible.
     */
    static boolean visible(Router.Req req, Store.Session s, JsonObject p) {
        JsonObject d = department(req, p);
        return d != null && d.get("epid").getAsInt() == s.enterpriseId;
    }

    /**
     * The visible projects, in store order.
     */
    static List<JsonObject> projects(Router.Req req, Store.Session s) {
        List<JsonObject> res = new ArrayList<>();
        for (JsonElement e : req.store().list("projects")) {
            if (visible(req, s, e.getAsJsonObject())) res.add(e.getAsJsonObject());
        }
        return res;
    }

    /** The project, if the signed-in user's enterprise holds it; otherwise 1005. */
    static JsonObject project(Router.Req req, String ppid) {
        Store.Session s = req.session();
        JsonObject p = req.store().find("projects", "ppid", ppid);
        // The same 1005 covers a project that does not exist and one of another enterprise, so
        // callers cannot tell them apart.
        if (p == null || !visible(req, s, p)) throw new Router.Fail(1005, "无当前工程权限或工程不存在！\n详情请咨询企业管理员");
        return p;
    }

    static JsonObject extras(Router.Req req, JsonObject p) {
        JsonObject x = req.store().find("bvProjExtras", "ppid", str(p, "ppid"));
        // Projects without extras get an empty object, so reads through str() give "" and has()
        // checks fail.
        return x == null ? new JsonObject() : x;
    }

    /** True when id is the project's department, that department's organisation or one above it. */
    static boolean inOrg(Router.Req req, JsonObject p, String id) {
        // An empty id, the text "null" or the project's own department always matches.
        if (id.isEmpty() || id.equals("null") || id.equals(str(p, "deptId"))) return true;
        JsonObject d = department(req, p);
        String org = str(d, "orgId");
        // Walks up at most 10 organisations, stopping at an empty parent. Example: department D in
        // organisation O1, whose parent is O2: for id O2, step one sees O1 and moves to O2, and
        // step two matches.
        for (int i = 0; i < 10 && !org.isEmpty(); i++) {
            if (org.equals(id)) return true;
            JsonObject o = req.store().find("orgs", "orgId", org);
            String parent = str(o, "parentId");
            // An organisation that is its own parent ends the walk.
            if (parent.equals(org)) break;
            org = parent;
        }
        return false;
    }

    static boolean groupsMatch(Router.Req req, JsonObject p, JsonObject arg) {
        // Without a groups array every project matches.
        if (!arg.has("groups") || !arg.get("groups").isJsonArray()) return true;
        List<String> subTypes = new ArrayList<>();
        for (JsonElement e : arg.getAsJsonArray("groups")) {
            JsonObject g = e.getAsJsonObject();
            // The key comes from value.key; a group whose value is not an object gives "".
            String key = g.has("value") && g.get("value").isJsonObject() ? str(g.getAsJsonObject("value"), "key") : "";
            // Every type 101 group must hold; for one failing group, the project does not match.
            if (num(g, "type", 0) == 101 && !inOrg(req, p, key)) return false;
            if (num(g, "type", 0) == 102 && !key.isEmpty()) subTypes.add(key);
        }
        // Subtypes are alternatives: the project matches when its subtype equals any of them. An
        // empty key, such as the all item, adds no filter.
        return subTypes.isEmpty() || subTypes.contains(str(extras(req, p), "subType"));
    }

    static JsonObject projectInfo(Router.Req req, JsonObject p) {
        JsonObject x = extras(req, p);
        JsonObject info = new JsonObject();
        // Copies these project fields; a missing one is added as JSON null.
        for (String k : new String[]{"ppid", "productId", "projName", "projType", "updateTime", "deptId", "deptName"}) info.add(k, p.get(k));
        info.addProperty("subType", str(x, "subType"));
        // projModle is 0 when the extras do not set it.
        info.add("projModle", x.has("projModle") ? x.get("projModle") : new JsonPrimitive(0));
        if (x.has("model")) info.add("modelInfo", x.get("model"));
        if (x.has("pics")) {
            JsonObject pics = x.getAsJsonObject("pics"), picInfo = new JsonObject();
            // fileInfo renames the stored fileUuid to fileUUID and keeps fileName.
            if (pics.has("projPic_small")) picInfo.add("smallPicFileInfo", fileInfo(pics.getAsJsonObject("projPic_small")));
            if (pics.has("projPic_big")) picInfo.add("bigPicFileInfo", fileInfo(pics.getAsJsonObject("projPic_big")));
            info.add("picFileInfo", picInfo);
        }
        return info;
    }

    static JsonObject fileInfo(JsonObject pic) {
        JsonObject f = new JsonObject();
        f.add("fileUUID", pic.get("fileUuid"));
        f.add("fileName", pic.get("fileName"));
        return f;
    }

    static JsonObject group(int type, String name, JsonArray items) {
        JsonObject g = new JsonObject();
        g.addProperty("type", type);
        g.addProperty("name", name);
        g.add("list", items);
        return g;
    }

    static JsonObject item(String key, String name) {
        JsonObject i = new JsonObject();
        i.addProperty("key", key);
        i.addProperty("name", name);
        return i;
    }

    /**
     * value and name always hold the same text; num is left out when null.
     */
    static JsonObject node(String value, int type, Integer num) {
        JsonObject n = new JsonObject();
        n.addProperty("value", value);
        n.addProperty("name", value);
        n.addProperty("type", type);
        if (num != null) n.addProperty("num", num);
        return n;
    }

    /** The child of parent with this value, added when missing. */
    static JsonObject child(JsonObject parent, String value, int type) {
        // Creates the children array on first use, so nodes without children carry no children
        // key.
        if (!parent.has("children")) parent.add("children", new JsonArray());
        for (JsonElement e : parent.getAsJsonArray("children")) {
            // The first child with that value is returned; the type of an existing child is not
            // checked.
            if (str(e.getAsJsonObject(), "value").equals(value)) return e.getAsJsonObject();
        }
        JsonObject n = node(value, type, null);
        parent.getAsJsonArray("children").add(n);
        return n;
    }

    static JsonObject comp(Router.Req req, String ppid, String floor, String handle) {
        for (JsonObject c : of(req, "bvComps", ppid)) {
            // Returns the first component with that handle; an empty floor lets the handle match
            // on any floor.
            if (str(c, "handle").equals(handle) && (floor.isEmpty() || str(c, "floor").equals(floor))) return c;
        }
        return null;
    }

    /**
     * Components of a FloorCompname: on its floor (every floor when allFloor and no floor is
     * given), with one of its names and subclasses (any name holding the search key when it names none;
     * an entry without a name, subclass or class takes any there).
     */
    static List<JsonObject> resolve(Router.Req req, String ppid, JsonObject fc, String key) {
        List<JsonObject> res = new ArrayList<>();
        boolean allFloor = fc.has("allFloor") && fc.get("allFloor").getAsBoolean();
        JsonArray names = fc.has("compNames") && fc.get("compNames").isJsonArray() ? fc.getAsJsonArray("compNames") : new JsonArray();
        for (JsonObject c : of(req, "bvComps", ppid)) {
            // With a floor in the entry, only that floor counts; without one, the component is
            // skipped unless allFloor is set.
            if (!str(fc, "floor").isEmpty() ? !str(c, "floor").equals(str(fc, "floor")) : !allFloor) continue;
            // The search key is used only when the entry names no components.
            boolean named = names.size() == 0 && str(c, "compName").contains(key);
            for (JsonElement e : names) {
                JsonObject n = e.getAsJsonObject();
                // Each empty field matches anything, so an entry with all three fields empty takes
                // every component on the floor. Example: {compname: "", subcompclass: "S"} takes
                // every component of subclass S. The entry keys are compname, subcompclass and
                // compClass; the component keys are compName, subClass and compClass.
                named |= (str(n, "compname").isEmpty() || str(c, "compName").equals(str(n, "compname"))) && (str(n, "subcompclass").isEmpty() || str(c, "subClass").equals(str(n, "subcompclass")))
                        && (str(n, "compClass").isEmpty() || str(c, "compClass").equals(str(n, "compClass")));
            }
            if (named) res.add(c);
        }
        return res;
    }

    /** Components of the given (or every) floor whose name contains the search key, by floor. */
    static Map<String, List<JsonObject>> byFloor(Router.Req req, JsonObject arg, JsonArray floorList) {
        Map<String, List<JsonObject>> floors = new LinkedHashMap<>();
        for (JsonObject c : of(req, "bvComps", str(project(req, str(arg, "ppid")), "ppid"))) {
            if (!str(c, "compName").contains(str(arg, "searchKey"))) continue;
            // JsonArray.contains compares by JSON equality, so the floors in the list must be
            // strings equal to the stored floor text.
            if (floorList != null && !floorList.contains(new JsonPrimitive(str(c, "floor")))) continue;
            floors.computeIfAbsent(str(c, "floor"), f -> new ArrayList<>()).add(c);
        }
        return floors;
    }

    static List<JsonObject> names(List<JsonObject> comps) {
        Map<String, JsonObject> names = new LinkedHashMap<>();
        for (JsonObject c : comps) {
            // The key joins name and subclass with a newline, so one name in two subclasses gives
            // two entries.
            JsonObject n = names.computeIfAbsent(str(c, "compName") + "\n" + str(c, "subClass"), k -> {
                JsonObject o = new JsonObject();
                o.add("compname", c.get("compName"));
                o.add("subcompclass", c.get("subClass"));
                o.addProperty("size", 0);
                return o;
            });
            // size is the number of components with that name and subclass.
            n.addProperty("size", n.get("size").getAsInt() + 1);
        }
        return new ArrayList<>(names.values());
    }

    static JsonObject compInfo(JsonObject c) {
        JsonObject info = new JsonObject();
        info.addProperty("floorAlias", str(c, "floor"));
        info.addProperty("classAlias", str(c, "compClass"));
        info.add("attrGroups", c.has("attrGroups") ? c.get("attrGroups") : new JsonArray());
        // attrTmplList is always sent empty.
        info.add("attrTmplList", new JsonArray());
        // The custom attributes are sent only when the component has them.
        if (c.has("attr")) info.add("attr", c.get("attr"));
        return info;
    }

    /** Attributes every component has, each with its distinct values, grouped as in the components. */
    static JsonObject sharedAttrs(List<JsonObject> comps) {
        // The first component seeds the result, and each later one can only remove names from it.
        Map<String, Map<String, Set<String>>> shared = null;
        for (JsonObject c : comps) {
            Map<String, Map<String, Set<String>>> mine = new LinkedHashMap<>();
            for (JsonElement g : c.has("attrGroups") ? c.getAsJsonArray("attrGroups") : new JsonArray()) {
                Map<String, Set<String>> items = mine.computeIfAbsent(str(g.getAsJsonObject(), "groupName"), k -> new LinkedHashMap<>());
                for (JsonElement i : g.getAsJsonObject().getAsJsonArray("attrItems")) {
                    items.computeIfAbsent(str(i.getAsJsonObject(), "name"), k -> new LinkedHashSet<>()).add(str(i.getAsJsonObject(), "value"));
                }
            }
            if (shared == null) {
                shared = mine;
                continue;
            }
            for (Map.Entry<String, Map<String, Set<String>>> g : shared.entrySet()) {
                Map<String, Set<String>> other = mine.get(g.getKey());
                // Drops names this component lacks; when it lacks the whole group, every name of
                // the group goes.
                g.getValue().keySet().removeIf(name -> other == null || !other.containsKey(name));
                // other is not null here, since a missing group has just emptied this map, leaving
                // nothing to loop over.
                for (Map.Entry<String, Set<String>> i : g.getValue().entrySet()) i.getValue().addAll(other.get(i.getKey()));
            }
        }
        JsonObject root = new JsonObject();
        // The root and the groups carry no values of their own; only the attribute items do.
        root.addProperty("ik", "");
        root.add("ivs", new JsonArray());
        root.add("attrTmplList", new JsonArray());
        JsonArray groups = new JsonArray();
        for (Map.Entry<String, Map<String, Set<String>>> g : shared.entrySet()) {
            JsonObject group = new JsonObject();
            group.addProperty("ik", g.getKey());
            group.add("ivs", new JsonArray());
            JsonArray items = new JsonArray();
            for (Map.Entry<String, Set<String>> i : g.getValue().entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("ik", i.getKey());
                JsonArray ivs = new JsonArray();
                for (String v : i.getValue()) {
                    JsonObject val = new JsonObject();
                    // Every value is sent with it 0.
                    val.addProperty("it", 0);
                    val.addProperty("iv", v);
                    ivs.add(val);
                }
                item.add("ivs", ivs);
                items.add(item);
            }
            group.add("subList", items);
            // A group that lost all its attributes is left out.
            if (items.size() > 0) groups.add(group);
        }
        root.add("subList", groups);
        return root;
    }

    /** Sets each value on the component's custom (※) attribute of that group and name where it has one, else in its attribute groups. */
    static void setAttrs(JsonObject c, JsonArray modifies) {
        // Gives the component an attribute group list before any group is searched for or added.
        if (!c.has("attrGroups")) c.add("attrGroups", new JsonArray());
        for (JsonElement e : modifies) {
            JsonObject m = e.getAsJsonObject();
            // A custom attribute with the same group and name takes the value, and the attribute
            // groups are then left unchanged.
            JsonObject custom = customAttr(c, str(m, "pk"), str(m, "ik"));
            if (custom != null) {
                custom.addProperty("iv", str(m, "iv"));
                continue;
            }
            JsonObject group = null;
            for (JsonElement g : c.getAsJsonArray("attrGroups")) {
                // There is no break, so when two groups share a name, the last one is changed.
                if (str(g.getAsJsonObject(), "groupName").equals(str(m, "pk"))) group = g.getAsJsonObject();
            }
            if (group == null) {
                // A group or attribute not yet there is created, so an update can add new
                // attributes.
                group = new JsonObject();
                group.addProperty("groupName", str(m, "pk"));
                group.add("attrItems", new JsonArray());
                c.getAsJsonArray("attrGroups").add(group);
            }
            JsonObject item = null;
            for (JsonElement i : group.getAsJsonArray("attrItems")) {
                if (str(i.getAsJsonObject(), "name").equals(str(m, "ik"))) item = i.getAsJsonObject();
            }
            if (item == null) {
                item = new JsonObject();
                item.addProperty("name", str(m, "ik"));
                group.getAsJsonArray("attrItems").add(item);
            }
            item.addProperty("value", str(m, "iv"));
        }
    }

    static JsonObject customAttr(JsonObject c, String pk, String ik) {
        if (!c.has("attr")) return null;
        // The custom attributes are a tree: "attr" has groups in subList, and each group has its
        // attributes in its own subList.
        for (JsonElement g : c.getAsJsonObject("attr").getAsJsonArray("subList")) {
            if (!str(g.getAsJsonObject(), "ik").equals(pk)) continue;
            for (JsonElement i : g.getAsJsonObject().getAsJsonArray("subList")) {
                if (str(i.getAsJsonObject(), "ik").equals(ik)) return i.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject stateTree(Router.Req req, JsonObject p) {
        JsonObject t = req.store().find("bvProjStates", "ppid", str(p, "ppid"));
        // A project with no stored state tree gives 1000; updateStates depends on this too.
        if (t == null) throw new Router.Fail(1000, "当前工程没有状态信息！\n请先在BE中进行相关设置");
        return t.getAsJsonObject("tree");
    }

    /**
     * Walks the tree depth first, adding the stateKey of every state at every level, and returns
     * the same set it was given.
     */
    static Set<String> stateKeys(JsonObject node, Set<String> keys) {
        if (node.has("states")) for (JsonElement s : node.getAsJsonArray("states")) keys.add(str(s.getAsJsonObject(), "stateKey"));
        if (node.has("subNodes")) for (JsonElement n : node.getAsJsonArray("subNodes")) stateKeys(n.getAsJsonObject(), keys);
        return keys;
    }

    static JsonObject showTimeRecord(Router.Req req, String username, String ppid) {
        for (JsonElement e : req.store().list("bvStateShowTime")) {
            JsonObject o = e.getAsJsonObject();
            // Usernames match in any letter case; the ppid must match exactly.
            if (str(o, "username").equalsIgnoreCase(username) && str(o, "ppid").equals(ppid)) return o;
        }
        JsonObject o = new JsonObject();
        o.addProperty("username", username);
        o.addProperty("ppid", ppid);
        o.addProperty("showTime", false);
        // A user without a record for the project gets one stored with showTime false.
        return req.store().add("bvStateShowTime", o);
    }

    /** Components of a by-name (floorCompnames) or by-handle (handles) argument. */
    static List<JsonObject> targets(Router.Req req, JsonObject arg) {
        String ppid = str(project(req, str(arg, "ppid")), "ppid");
        List<JsonObject> comps = new ArrayList<>();
        // handles win when both are given; with neither, the list is empty and the callers fail.
        if (arg.has("handles") && arg.get("handles").isJsonArray()) {
            for (JsonElement h : arg.getAsJsonArray("handles")) {
                JsonObject c = comp(req, ppid, str(h.getAsJsonObject(), "floor"), str(h.getAsJsonObject(), "handle"));
                if (c != null) comps.add(c);
            }
        } else if (arg.has("floorCompnames") && arg.get("floorCompnames").isJsonArray()) {
            for (JsonElement fc : arg.getAsJsonArray("floorCompnames")) comps.addAll(resolve(req, ppid, fc.getAsJsonObject(), str(arg, "searchKey")));
        }
        return comps;
    }

    static JsonObject compStates(Router.Req req, JsonObject arg) {
        Store.Session s = req.session();
        List<JsonObject> comps = targets(req, arg);
        // When no component is found, this route fails with 1005, where the others use 1000.
        if (comps.isEmpty()) throw new Router.Fail(1005, "构件不存在或已删除");
        Map<String, JsonObject> states = new LinkedHashMap<>();
        for (JsonObject c : comps) {
            for (JsonElement e : c.has("states") ? c.getAsJsonArray("states") : new JsonArray()) {
                // Keeps the first life per stateKey, so with several components each key shows the
                // record of the first component that has it.
                states.putIfAbsent(str(e.getAsJsonObject(), "stateKey"), e.getAsJsonObject());
            }
        }
        JsonObject res = new JsonObject();
        // Reading states also creates the show-time record when it is missing.
        res.add("showTime", showTimeRecord(req, s.username, str(arg, "ppid")).get("showTime"));
        JsonArray list = new JsonArray();
        for (JsonObject st : states.values()) list.add(st);
        res.add("states", list);
        return res;
    }

    /**
     * Works in this order: find components, load the project's state keys (1000 when there is no
     * tree), apply deletes, then apply updates. A failure part way keeps the changes already made.
     */
    static Object updateStates(Router.Req req, JsonObject arg) {
        List<JsonObject> comps = targets(req, arg);
        if (comps.isEmpty()) throw new Router.Fail(1000, "构件不存在或已删除");
        Set<String> known = stateKeys(stateTree(req, project(req, str(arg, "ppid"))), new LinkedHashSet<>());
        if (arg.has("delStateKeys") && arg.get("delStateKeys").isJsonArray()) {
            for (JsonElement k : arg.getAsJsonArray("delStateKeys")) {
                boolean removed = false;
                for (JsonObject c : comps) {
                    JsonObject st = state(c, k.getAsString());
                    // A key counts as removed when any target component had it.
                    if (st != null) removed |= c.getAsJsonArray("states").remove(st);
                }
                // A key that none of the targets had gives 1000; keys before it are already
                // removed.
                if (!removed) throw new Router.Fail(1000, "当前状态不存在或已删除！");
            }
        }
        if (arg.has("stateUpdate") && arg.get("stateUpdate").isJsonArray()) {
            for (JsonElement e : arg.getAsJsonArray("stateUpdate")) {
                JsonObject u = e.getAsJsonObject();
                String key = str(u, "stateKey");
                // Only keys found in the project's state tree can be set.
                if (!known.contains(key)) throw new Router.Fail(1000, "当前状态不存在或已删除！");
                for (JsonObject c : comps) {
                    JsonObject st = state(c, key);
                    // type defaults to 1, which adds a life.
                    if (num(u, "type", 1) == 2) {
                        // type 2 needs every target component to have the state already.
                        if (st == null) throw new Router.Fail(1000, "当前状态不存在或已删除！");
                        // Replaces all lives of the state with a one-element array holding
                        // stateDate.
                        st.add("stateDates", array(u.get("stateDate")));
                    } else {
                        if (st == null) {
                            st = new JsonObject();
                            st.addProperty("stateKey", key);
                            st.add("stateDates", new JsonArray());
                            // type 1 creates the state, and the component's states list, when
                            // missing, then appends the date.
                            if (!c.has("states")) c.add("states", new JsonArray());
                            c.getAsJsonArray("states").add(st);
                        }
                        st.getAsJsonArray("stateDates").add(u.get("stateDate"));
                    }
                }
            }
        }
        return null;
    }

    static JsonObject state(JsonObject c, String key) {
        for (JsonElement e : c.has("states") ? c.getAsJsonArray("states") : new JsonArray()) {
            if (str(e.getAsJsonObject(), "stateKey").equals(key)) return e.getAsJsonObject();
        }
        return null;
    }

    static JsonArray qdDims(Router.Req req, JsonObject arg) {
        String ppid = str(project(req, str(arg, "ppId")), "ppid");
        JsonArray res = new JsonArray();
        for (JsonObject q : of(req, "bvQdDims", ppid)) {
            // The argument names the subclass subCompClass; the stored records name it subClass.
            if (str(q, "compClass").equals(str(arg, "compClass")) && str(q, "subClass").equals(str(arg, "subCompClass"))) {
                JsonObject d = new JsonObject();
                d.add("projQdDimKey", q.get("projQdDimKey"));
                d.add("formBak", q.get("formBak"));
                res.add(d);
            }
        }
        return res;
    }

    /** The project's part records, narrowed to the given (fl, zy, cc) list when there is one. */
    static List<JsonObject> finished(Router.Req req, JsonObject arg, JsonElement basics) {
        String ppid = str(project(req, str(arg, "ppId")), "ppid");
        List<JsonObject> res = new ArrayList<>();
        for (JsonObject q : of(req, "bvFinishedParts", ppid)) {
            // A missing or JSON null list keeps every part of the project.
            boolean in = basics == null || basics.isJsonNull();
            if (!in) {
                for (JsonElement b : basics.getAsJsonArray()) {
                    JsonObject bo = b.getAsJsonObject();
                    in |= str(bo, "fl").equals(str(q, "fl")) && str(bo, "zy").equals(str(q, "zy")) && str(bo, "cc").equals(str(q, "cc"));
                }
            }
            if (in) res.add(q);
        }
        return res;
    }

    static boolean inRange(JsonObject q, String field, JsonObject arg) {
        // A part without the date never counts, even when there is no range.
        if (!q.has(field) || q.get(field).isJsonNull()) return false;
        long t = q.get(field).getAsLong(), from = arg.get("startDateMillis").getAsLong(), to = arg.get("endDateMillis").getAsLong();
        // A startDateMillis of -1 means no range; otherwise both ends count as inside. Both millis
        // keys must be present in the argument.
        return from == -1 || (t >= from && t <= to);
    }

    static JsonArray quantities(Router.Req req, JsonObject arg, boolean az) {
        // az reads azCcBasicList, cc reads ccBasicList, each narrowing the parts by fl, zy and cc.
        List<JsonObject> parts = finished(req, arg, arg.get(az ? "azCcBasicList" : "ccBasicList"));
        Map<String, Map<String, Map<String, List<JsonObject>>>> tree = new LinkedHashMap<>();
        for (JsonObject q : parts) {
            // Groups parts into installation part, then class name, then subclass. cc uses one
            // blank top key, so that level is dropped from the answer.
            tree.computeIfAbsent(az ? str(q, "az") : "", k -> new LinkedHashMap<>())
                    .computeIfAbsent(str(q, "name"), k -> new LinkedHashMap<>())
                    .computeIfAbsent(str(q, "scc"), k -> new ArrayList<>()).add(q);
        }
        JsonArray res = new JsonArray();
        for (Map.Entry<String, Map<String, Map<String, List<JsonObject>>>> a : tree.entrySet()) {
            JsonArray ccs = new JsonArray();
            for (Map.Entry<String, Map<String, List<JsonObject>>> cc : a.getValue().entrySet()) {
                JsonArray sccs = new JsonArray();
                for (Map.Entry<String, List<JsonObject>> scc : cc.getValue().entrySet()) {
                    JsonObject vo = counts(scc.getValue(), arg);
                    vo.addProperty("scc", scc.getKey());
                    Map<String, JsonObject> basics = new LinkedHashMap<>();
                    for (JsonObject q : scc.getValue()) {
                        JsonObject b = new JsonObject();
                        for (String k : new String[]{"fl", "zy", "cc"}) b.add(k, q.get(k));
                        // Keyed by the triple's JSON text, so repeated fl, zy and cc triples
                        // appear once.
                        basics.put(b.toString(), b);
                    }
                    JsonArray ex = new JsonArray();
                    for (JsonObject b : basics.values()) ex.add(b);
                    vo.add(az ? "projectQuantityAzCcSccEx1" : "projectQuantityCcSccEx1", ex);
                    sccs.add(vo);
                }
                List<JsonObject> all = new ArrayList<>();
                cc.getValue().values().forEach(all::addAll);
                // The class totals count all parts of all its subclasses.
                JsonObject vo = counts(all, arg);
                vo.addProperty("name", cc.getKey());
                vo.add(az ? "projectQuantityAzCcSccList" : "projectQuantityCcSccList", sccs);
                ccs.add(vo);
            }
            if (!az) {
                // For cc, the class entries are the answer itself.
                ccs.forEach(res::add);
                continue;
            }
            List<JsonObject> all = new ArrayList<>();
            a.getValue().values().forEach(m -> m.values().forEach(all::addAll));
            // For az, each installation part gets its own totals with its classes nested below.
            JsonObject vo = counts(all, arg);
            vo.addProperty("name", a.getKey());
            vo.add("projectQuantityAzCcList", ccs);
            res.add(vo);
        }
        return res;
    }

    static JsonObject counts(List<JsonObject> parts, JsonObject arg) {
        int fs = 0, ct = 0;
        for (JsonObject q : parts) {
            if (inRange(q, "finishDate", arg)) fs++;
            // ctFsCount needs both the finish and the check date inside the range; fsCount needs
            // only the finish date.
            if (inRange(q, "finishDate", arg) && inRange(q, "checkDate", arg)) ct++;
        }
        JsonObject vo = new JsonObject();
        vo.addProperty("total", parts.size());
        vo.addProperty("fsCount", fs);
        vo.addProperty("ctFsCount", ct);
        return vo;
    }

    static JsonObject userConfig(Router.Req req, String username) {
        for (JsonElement e : req.store().list("bvUserConfigs")) {
            // Usernames match in any letter case.
            if (str(e.getAsJsonObject(), "username").equalsIgnoreCase(username)) return e.getAsJsonObject().getAsJsonObject("config");
        }
        JsonObject o = new JsonObject();
        o.addProperty("username", username);
        o.add("config", new JsonObject());
        // A first call stores an empty config for the user, so a later PUT merges into that stored
        // config.
        req.store().add("bvUserConfigs", o);
        return o.getAsJsonObject("config");
    }
    //endregion
}
