/*
 * Keeps the consumption type list and, for each type code, a list of name attributes and a list of
 * unit attributes. The instance is built lazily on the first getInstance. The constructor
 * registers the four built-in types through addType, which keeps the type list and both maps in
 * step. free drops the instance, so the next getInstance starts again with four types and empty
 * attribute lists.
 */
package com.selroria.bimview4phone.cache;

import com.selroria.bimview4phone.events.ConsumptionEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Consumption types and, per type, the name and unit attributes loaded for it. Every known type
 * has an (empty at first) list in both maps.
 */
public class ConsumptionCache {
    private static ConsumptionCache instance;

    public final List<ConsumptionEntity.ConsumptionType> consumptionTypes = new ArrayList<>();
    public final Map<Integer, List<ConsumptionEntity.ConsumptionAttr>> nameAttrs = new HashMap<>();
    public final Map<Integer, List<ConsumptionEntity.ConsumptionAttr>> unitAttrs = new HashMap<>();

    private ConsumptionCache() {
        addType(ConsumptionEntity.CONSUMPTION_TYPE_ARTIFICIAL_ID, ConsumptionEntity.CONSUMPTION_TYPE_ARTIFICIAL_NAME);
        addType(ConsumptionEntity.CONSUMPTION_TYPE_MATERIAL_ID, ConsumptionEntity.CONSUMPTION_TYPE_MATERIAL_NAME);
        addType(ConsumptionEntity.CONSUMPTION_TYPE_MECHANICAL_LEASING_ID, ConsumptionEntity.CONSUMPTION_TYPE_MECHANICAL_LEASING_NAME);
        addType(ConsumptionEntity.CONSUMPTION_TYPE_MECHANICAL_DEPRECIATION_ID, ConsumptionEntity.CONSUMPTION_TYPE_MECHANICAL_DEPRECIATION_NAME);
    }

    /**
     * Every registered type gets a fresh empty list in both maps, so callers can get(type) and add
     * to it without a null check. A repeated code would add a second type entry and replace both
     * map lists.
     */
    private void addType(int type, String name) {
        ConsumptionEntity.ConsumptionType consumptionType = new ConsumptionEntity.ConsumptionType();
        consumptionType.type = type;
        consumptionType.name = name;
        consumptionTypes.add(consumptionType);
        nameAttrs.put(type, new ArrayList<ConsumptionEntity.ConsumptionAttr>());
        unitAttrs.put(type, new ArrayList<ConsumptionEntity.ConsumptionAttr>());
    }

    public static synchronized ConsumptionCache getInstance() {
        if (instance == null) {
            instance = new ConsumptionCache();
        }
        return instance;
    }

    /**
     * An old instance still works for any code that holds it; only later getInstance calls see a
     * fresh one.
     */
    public static synchronized void free() {
        instance = null;
    }

    /** Name of a type code, null for an unknown code. */
    public String getTypeName(int type) {
        // A linear scan over the registered types; when codes repeat, the first match wins.
        for (ConsumptionEntity.ConsumptionType consumptionType : consumptionTypes) {
            if (consumptionType.type == type) {
                return consumptionType.name;
            }
        }
        return null;
    }
}
