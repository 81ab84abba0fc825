/*
 * Maps each patrol result label to its result code. stateLabels gives the display order, and
 * stateCodes, filled once in the private constructor, turns a chosen label back into the code used
 * for a query. Both are built from the same three label constants, so every label in stateLabels
 * has a code.
 */
package com.selroria.bimview4phone.data;

import com.selroria.bimview4phone.events.PatrolEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Patrol result filter: the labels shown (first is "all") and the result code of each label.
 */
public class FilterHelper {
    private static final FilterHelper instance = new FilterHelper();

    public static final String[] stateLabels = {PatrolEntity.PATROL_RESULT_NAME_ALL,
            PatrolEntity.PATROL_RESULT_NAME_NORMAL, PatrolEntity.PATROL_RESULT_NAME_ABNORMAL};

    public final Map<String, Integer> stateCodes = new HashMap<>();

    private FilterHelper() {
        stateCodes.put(PatrolEntity.PATROL_RESULT_NAME_ALL, PatrolEntity.PATROL_RESULT_CODE_ALL);
        stateCodes.put(PatrolEntity.PATROL_RESULT_NAME_NORMAL, PatrolEntity.PATROL_RESULT_CODE_NORMAL);
        stateCodes.put(PatrolEntity.PATROL_RESULT_NAME_ABNORMAL, PatrolEntity.PATROL_RESULT_CODE_ABNORMAL);
    }

    public static FilterHelper getInstance() {
        return instance;
    }
}
