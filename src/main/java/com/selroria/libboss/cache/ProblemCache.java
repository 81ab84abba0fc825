/*
 * Keeps the issue module's shared state in one lazily created singleton. It holds the filter and
 * append lists, the stats, and pending and read id lists per marker and type. It also holds the
 * dynamic groups and nodes, plus flattened tree rows built from them. Group lookups search groups
 * by type code. setAppends rebuilds filters and records lastSearchTime, which addIfNewer then uses
 * to decide when a new id enters the pending list. moveToRead later shifts ids from the pending
 * list to the read list.
 */
package com.selroria.libboss.cache;

import com.selroria.libboss.events.OverviewDataParam;
import com.selroria.libboss.events.ProblemEntity;
import com.multilevel.treelist.a_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProblemCache {
    private static ProblemCache instance;
    /**
     * Set only by setAppends and read only by addIfNewer; while it is null, addIfNewer adds
     * nothing.
     */
    private Long lastSearchTime;

    // 范围设置
    public List<ProblemEntity.ProblemFilter> filters = Collections.synchronizedList(new ArrayList<ProblemEntity.ProblemFilter>());
    // 统计数
    public List<OverviewDataParam.ProblemStats> stats = Collections.synchronizedList(new ArrayList<OverviewDataParam.ProblemStats>());
    // 追加
    public List<ProblemEntity.ProblemAppend> appends = Collections.synchronizedList(new ArrayList<ProblemEntity.ProblemAppend>());
    // 待接收
    public Map<String, List<String>> selectedIds = Collections.synchronizedMap(new HashMap<String, List<String>>());
    // 已阅览
    public Map<String, List<String>> readIds = Collections.synchronizedMap(new HashMap<String, List<String>>());
    // 是否自动刷新
    public boolean autoRefresh = true;
    // 问题动态
    private List<ProblemEntity.DynamicGroup> groups = new CopyOnWriteArrayList<>();
    // 节点列表
    private List<ProblemEntity.Node> nodes = new CopyOnWriteArrayList<>();

    // 问题动态树
    private List<a_2> groupTree = new CopyOnWriteArrayList<>();
    // 节点树
    private List<a_2> nodeTree = new CopyOnWriteArrayList<>();

    private ProblemCache(){

    }

    public static ProblemCache getInstance() {
        if (instance == null) {
            synchronized (ProblemCache.class) {
                if (instance == null) {
                    instance = new ProblemCache();
                }
            }
        }
        return instance;
    }

    //清除单例
    public static void clearInstance() {
        if (null != instance) {
            synchronized (ProblemCache.class) {
                instance = null;
            }
        }
    }

    /**
     * The search is linear and returns the first filter whose markerid equals id, or null when
     * none match.
     */
    public ProblemEntity.ProblemFilter findFilter(int id) {
        if(filters != null && !filters.isEmpty()) {
            for(ProblemEntity.ProblemFilter filter : filters) {
                if(filter.markerid == id) {
                    return filter;
                }
            }
        }
        return null;
    }

    public List<ProblemEntity.DynamicGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<ProblemEntity.DynamicGroup> groups) {
        this.groups = groups;
    }

    public List<ProblemEntity.Node> getNodes() {
        return nodes;
    }

    public void setNodes(List<ProblemEntity.Node> nodes) {
        this.nodes = nodes;
    }

    public List<a_2> getNodeTree() {
        return nodeTree;
    }

    // 生成节点树
    public void buildNodeTree(List<ProblemEntity.Node> dirs) {
        nodeTree.clear();
        // Top-level rows get the literal string "parent_id" as their parent id, and the rebuild
        // starts from an empty list.
        addNodes(dirs, "parent_id");
    }

    // 获得问题动态树
    public List<a_2> getGroupTree() {
        return groupTree;
    }

    // 生成问题动态树
    public void buildGroupTree(List<ProblemEntity.DynamicGroup> groups) {
        groupTree.clear();
        addGroups(groups, "parent_id");
    }

    /**
     * Rows are added depth-first, each parent before its children, with the child's parent id set
     * to dir.toId(). Null entries are skipped with their subtree.
     */
    private void addNodes(List<ProblemEntity.Node> dirs, String pId) {
        for (int i = 0; i < dirs.size(); i++) {
            ProblemEntity.Node dir = dirs.get(i);
            if (null != dir) {
                nodeTree.add(new a_2(dir.toId(), pId, dir.name));
                if (dir.children != null) {
                    addNodes(dir.children, dir.toId());
                }
            }
        }
    }


    /**
     * A group's type number, as text, becomes its row id and the parent id of its items.
     */
    private void addGroups(List<ProblemEntity.DynamicGroup> groups, String pId) {
        for(ProblemEntity.DynamicGroup group : groups) {
            groupTree.add(new a_2(String.valueOf(group.type), pId, group.name));
            addItems(group.list, String.valueOf(group.type));
        }
    }

    private void addItems(List<ProblemEntity.DynamicItem> items, String pId) {
        if(items != null) {
            for(ProblemEntity.DynamicItem item : items) {
                a_2 treeNode = new a_2(item.key, pId, item.name);
                // The name-based flag is passed as true only where pId is "705", meaning items
                // directly under the type 705 group. Nested items get their parent's key as pId
                // instead.
                if(pId.equals(String.valueOf(705))) { //创建者列表
                    treeNode.a(item.name.contains("创建"));
                }else {
                    treeNode.a(false);
                }
                groupTree.add(treeNode);
                if(item.childList != null) {
                    addItems(item.childList, item.key);
                }
            }
        }
    }


    /**
     * Wraps the id as text in a one-element list, for example 7 becomes ["7"].
     */
    public List<String> wrapIdList(int id) {
        List<String> list = new ArrayList<>();
        list.add(String.valueOf(id));
        return list;
    }

    public List<ProblemEntity.DynamicItem> getAreaItems() {
        // Returns the first type 701 group's own list, not a copy; with no such group, a new empty
        // list is returned.
        for(ProblemEntity.DynamicGroup group : groups) {
            if(group.type == 701) {
                return group.list;
            }
        }
        return new ArrayList<>();
    }

    // 获得创建者列表
    public List<ProblemEntity.DynamicItem> getCreatorItems() {
        for(ProblemEntity.DynamicGroup group : groups) {
            if(group.type == 705) {
                return group.list;
            }
        }
        return new ArrayList<>();
    }


    /**
     * An empty string means no type 701 item has that key.
     */
    public String findAreaName(String key) {
        for(ProblemEntity.DynamicGroup group : groups) {
            if(group.type == 701) {
                for(ProblemEntity.DynamicItem item : group.list) {
                    if(item.key.equals(key)) {
                        return item.name;
                    }
                }
            }
        }
        return "";
    }

    public List<Integer> getStatusIds() {
        List<Integer> ids = new ArrayList<>();
        for(ProblemEntity.DynamicGroup group : groups) {
            if(group.type == 702) {
                for(ProblemEntity.DynamicItem item : group.list) {
                    // Keys are parsed with Integer.parseInt, so a non-numeric key throws
                    // NumberFormatException.
                    ids.add(Integer.parseInt(item.key));
                }
            }
        }
        return ids;
    }

    public List<Integer> getLevelIds() {
        List<Integer> ids = new ArrayList<>();
        for(ProblemEntity.DynamicGroup group : groups) {
            if(group.type == 703) {
                for (ProblemEntity.DynamicItem item : group.list) {
                    ids.add(Integer.parseInt(item.key));
                }
            }

        }
        return ids;
    }

    /**
     * Takes the first four keys across all type 703 groups in order. For example, 6 items give 4
     * ids and 3 items give 3.
     */
    public List<Integer> getTopLevelIds() {
        List<Integer> ids = new ArrayList<>();
        for(ProblemEntity.DynamicGroup group : groups) {
            if(group.type == 703) {
                for (ProblemEntity.DynamicItem item : group.list) {
                    ids.add(Integer.parseInt(item.key));
                    if(ids.size() == 4) { // 获得前四个
                        break;
                    }
                }
                // The second check stops the outer loop too, so no later 703 group adds more once
                // four are taken.
                if(ids.size() == 4) {
                    break;
                }
            }

        }
        return ids;
    }

    public List<Integer> getTypeIds() {
        List<Integer> ids = new ArrayList<>();
        for(ProblemEntity.DynamicGroup group : groups) {
            if(group.type == 704) {
                for(ProblemEntity.DynamicItem item : group.list) {
                    ids.add(Integer.parseInt(item.key));
                }
            }
        }
        return ids;
    }

    // 获得默认创建者ID
    public Integer getDefaultCreatorId() {
        for(ProblemEntity.DynamicGroup group : groups) {
            if(group.type == 705) {
                for(ProblemEntity.DynamicItem item : group.list) {
                    if(item.name.contains("创建")) {
                        return Integer.parseInt(item.key);
                    }
                }
            }
        }
        return 1;
    }

    public String findItemName(int type, String key) {
        for(ProblemEntity.DynamicGroup group : groups) {
            if(group.type == type) {
                for(ProblemEntity.DynamicItem item : group.list) {
                    if(item.key.equals(key)) {
                        return item.name;
                    }
                }
            }
        }
        return "";
    }

    /**
     * A null or empty argument leaves appends, filters and lastSearchTime as they were. Otherwise,
     * each append yields one filter and lastSearchTime ends as the last append's value.
     */
    public void setAppends(List<ProblemEntity.ProblemAppend> appends) {
        if(appends != null && !appends.isEmpty()) {
            this.appends.clear();
            this.appends.addAll(appends);

            filters.clear();
            for(ProblemEntity.ProblemAppend append : this.appends) {
                ProblemEntity.ProblemFilter filter = new ProblemEntity.ProblemFilter();
                filter.markerid = append.markerid;
                filter.markerName = append.markerName;
                filter.markerColor = append.markerColor;
                filter.typeIdList = append.typeIdList;
                filters.add(filter);
                lastSearchTime = append.lastSearchTime;
            }
        }
    }

    /**
     * When several stats share the marker, the last one with key "1" wins; 0 is returned if none
     * match.
     */
    public Integer getStatsCount(Integer markerId) {
        Integer count = 0;
        for(OverviewDataParam.ProblemStats s : stats) {
            if(s.markerid.equals(markerId) &&s.statsMap.containsKey("1")) {
                count = s.statsMap.get("1");
            }
        }
        return count;
    }

    /**
     * Ids are grouped under the key markerId + "_" + typeid, for example "3_12". An id is added as
     * pending only if it is neither pending nor read, and its time is strictly after
     * lastSearchTime. For example, with lastSearchTime 1000, 1001 is added and 1000 is not.
     */
    public void addIfNewer(int markerId, String typeid, String newId, Long nextContRangeTime) {
        if(selectedIds.get(markerId + "_" + typeid) == null) {
            selectedIds.put(markerId + "_" + typeid, new ArrayList<String>());
        }
        List<String> selections = selectedIds.get(markerId + "_" + typeid);
        if(readIds.get(markerId + "_" + typeid) == null) {
            readIds.put(markerId + "_" + typeid, new ArrayList<String>());
        }
        List<String> readIdList = readIds.get(markerId + "_" + typeid);
        if(!selections.contains(newId) && !readIdList.contains(newId)) {
           if(nextContRangeTime != null && lastSearchTime != null && nextContRangeTime > lastSearchTime) {
               selections.add(newId);
           }
        }
    }

    // 移动到已阅览
    public void moveToRead(int markerId, String typeId, String selectedId) {
        // Both lists exist only after addIfNewer has run for this key; otherwise, nothing moves.
        List<String> selections = selectedIds.get(markerId + "_" + typeId);
        List<String> readIdList = readIds.get(markerId + "_" + typeId);
        if(selections != null && readIdList != null) {
            // An id moves only if it is pending and not yet read, so a repeated call is a no-op.
            if(selections.contains(selectedId) && !readIdList.contains(selectedId)) {
                selections.remove(selectedId);
                readIdList.add(selectedId);
            }
        }
    }
}
