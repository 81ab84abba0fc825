/*
 * Caches filter condition groups per module type and department id, so a filter panel can be
 * reopened without another request. Results are written by saveResult and read back by getGroups;
 * both switch on the module type to pick one of the per-module maps. A project result is also
 * stored, reshaped, in the consumption project map, which saveResult fills no other way. The
 * single instance is built lazily, and release drops it so the next getInstance starts from empty
 * maps.
 */
package com.selroria.mylubancommon.cache;

import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.events.FilterConditionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 筛选缓存
 */
public class FilterCache {

    /**
     * Volatile, so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    private static volatile FilterCache instance;

    public boolean initialized = false;

    /**
     * Each map is keyed by department id and holds the groups from that module's last successful
     * load for that department; a later result for the same id replaces the earlier one.
     */
    private Map<String, List<Common.DynamicGroup>> projMap = new HashMap<>();

    private Map<String, List<Common.DynamicGroup>> coMap = new HashMap<>();

    private Map<String, List<Common.DynamicGroup>> taskMap = new HashMap<>();

    private Map<String, List<Common.DynamicGroup>> bbsMap = new HashMap<>();

    private Map<String, List<Common.DynamicGroup>> dynamicMap = new HashMap<>();

    private Map<String, List<Common.DynamicGroup>> consumptionMap = new HashMap<>();

    private Map<String, List<Common.DynamicGroup>> consumptionDeptStatisticMap = new HashMap<>();

    private Map<String, List<Common.DynamicGroup>> consumptionDeptDynamicMap = new HashMap<>();

    private Map<String, List<Common.DynamicGroup>> consumptionProjMap = new HashMap<>();

    private Map<String, List<Common.DynamicGroup>> docMap = new HashMap<>();

    private Map<String, List<Common.DynamicGroup>> patrolMap = new HashMap<>();

    private Map<String, List<Common.DynamicGroup>> dwgMap = new HashMap<>();

    private Map<String, List<Common.DynamicGroup>> inspectMap = new HashMap<>();

    private Map<String, List<Common.DynamicGroup>> pdfDrawingMap = new HashMap<>();

    private Map<String, List<Common.DynamicGroup>> approvalMap = new HashMap<>();

    private FilterCache(){
    }

    /**
     * Checks once without the lock and again inside it, so two threads racing on first use still
     * create only one instance.
     */
    public static FilterCache getInstance(){
        if(instance==null){
            synchronized (FilterCache.class){
                if(instance==null){
                    instance = new FilterCache();
                }
            }
        }
        return instance;
    }

    /**
     * Discards the cached instance and every group stored in it; code still holding the old
     * instance keeps using its maps.
     */
    public static void release(){
        if(instance!=null){
            synchronized (FilterCache.class){
                instance = null;
            }
        }
    }

    /**
     * Module types without a case here, CONSUMPTION_PROJ included, are ignored. The stored list is
     * the result's own list, not a copy.
     */
    public void saveResult(FilterConditionEvent.FilterResult result, ModuleType moduleType){
        switch (moduleType) {
            case PROJ:
                projMap.put(result.depId, result.dynamicGroups);
                // Project groups also feed a map for consumption views, with the specialty group
                // rebuilt, so CONSUMPTION_PROJ lookups only hit after a PROJ load for that
                // department.
                consumptionProjMap.put(result.depId, addSpecialtyGroup(result.dynamicGroups));
                break;
            case CO:
                coMap.put(result.depId, result.dynamicGroups);
                break;
            case TASK:
                taskMap.put(result.depId, result.dynamicGroups);
                break;
            case BBS:
                bbsMap.put(result.depId, result.dynamicGroups);
                break;
            case DYNAMIC:
                dynamicMap.put(result.depId, result.dynamicGroups);
                break;
            case CONSUMPTION:
                consumptionMap.put(result.depId, result.dynamicGroups);
                break;
            case CONSUMPTION_DEPT_STATISTIC:
                consumptionDeptStatisticMap.put(result.depId, result.dynamicGroups);
                break;
            case CONSUMPTION_DEPT_DYNAMIC:
                consumptionDeptDynamicMap.put(result.depId, result.dynamicGroups);
                break;
            case DOC:
                docMap.put(result.depId, result.dynamicGroups);
                break;
            case PATROL:
                patrolMap.put(result.depId, result.dynamicGroups);
                break;
            case DWG:
                dwgMap.put(result.depId, result.dynamicGroups);
                break;
            case INSPECT:
                inspectMap.put(result.depId, result.dynamicGroups);
                break;
            case PDF_DRAWING:
                pdfDrawingMap.put(result.depId, result.dynamicGroups);
                break;
            case APPROVAL:
                approvalMap.put(result.depId, result.dynamicGroups);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null when the module type has no map here or the department has no entry; callers
     * treat that null as the signal to fetch. The returned list is the stored one, so changing it
     * changes the cache.
     */
    public List<Common.DynamicGroup> getGroups(ModuleType moduleType, String depId){
        List<Common.DynamicGroup> groups = null;
        switch (moduleType) {
            case PROJ:
                groups = projMap.get(depId);
                break;
            case CO:
                groups = coMap.get(depId);
                break;
            case TASK:
                groups = taskMap.get(depId);
                break;
            case BBS:
                groups = bbsMap.get(depId);
                break;
            case DYNAMIC:
                groups = dynamicMap.get(depId);
                break;
            case CONSUMPTION:
                groups = consumptionMap.get(depId);
                break;
            case CONSUMPTION_DEPT_STATISTIC:
                groups = consumptionDeptStatisticMap.get(depId);
                break;
            case CONSUMPTION_DEPT_DYNAMIC:
                groups = consumptionDeptDynamicMap.get(depId);
                break;
            case DOC:
                groups = docMap.get(depId);
                break;
            case PATROL:
                groups = patrolMap.get(depId);
                break;
            case DWG:
                groups = dwgMap.get(depId);
                break;
            case INSPECT:
                groups = inspectMap.get(depId);
                break;
            case PDF_DRAWING:
                groups = pdfDrawingMap.get(depId);
                break;
            case APPROVAL:
                groups = approvalMap.get(depId);
                break;
            case CONSUMPTION_PROJ:
                groups = consumptionProjMap.get(depId);
                break;
            default:
                break;
        }
        return groups;
    }

    /**
     * 为消耗管理的项目动态添加专业
     */
    private List<Common.DynamicGroup> addSpecialtyGroup(List<Common.DynamicGroup> groups) {
        // Null or empty input yields an empty list, never null, so a later CONSUMPTION_PROJ lookup
        // finds an entry and returns it empty instead of triggering a fetch.
        List<Common.DynamicGroup> result = new ArrayList<>();
        if (groups != null && !groups.isEmpty()) {
            // 类型 102 为专业分组
            for (Common.DynamicGroup group : groups) {
                // Drops any incoming group of type 102 so only the one built below remains; for
                // input types [1, 102, 5] the output is [new 102, 1, 5].
                if (!group.type.equals(102)) {
                    result.add(group);
                }
            }

            // The kept groups are the same objects held in projMap, but this group and its item
            // list are new on every call.
            Common.DynamicGroup group = new Common.DynamicGroup();
            group.type = 102;
            group.name = "专业";
            List<Common.DynamicItem> list = new ArrayList<>();

            Common.DynamicItem itemAll = new Common.DynamicItem();
            itemAll.key = "";
            itemAll.name = "全部专业";
            itemAll.childList = null;
            list.add(itemAll);

            Common.DynamicItem itemTj = new Common.DynamicItem();
            itemTj.key = "土建预算";
            itemTj.name = "青石土建";
            itemTj.childList = null;
            list.add(itemTj);

            Common.DynamicItem itemGg = new Common.DynamicItem();
            itemGg.key = "钢筋预算";
            itemGg.name = "青石钢筋";
            itemGg.childList = null;
            list.add(itemGg);

            Common.DynamicItem itemReavit = new Common.DynamicItem();
            itemReavit.key = "Revit";
            itemReavit.name = "Revit";
            itemReavit.childList = null;
            list.add(itemReavit);

            group.list = list;
            // Index 0 places the specialty group ahead of every other group.
            result.add(0, group);
        }

        return result;
    }
}
