package com.selroria.bimview4phone.config;

import com.selroria.bimview4phone.events.CollaborationEvent;
import com.selroria.bimview4phone.events.GetCooperationTypeEvent;
import com.selroria.mylubancommon.events.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collaboration settings loaded from the server and kept for the session: hazard elements, the
 * hazard types of each element (by element id), the collaboration types and the rectify statuses.
 */
public class TroubleConfig {
    private static final TroubleConfig instance = new TroubleConfig();

    public final List<CollaborationEvent.CoTroubleElement> troubleElements = new ArrayList<>();
    public final Map<String, List<CollaborationEvent.CoTroubleType>> troubleTypeMap = new HashMap<>();
    public List<GetCooperationTypeEvent.CoTypeVo> coTypes = new ArrayList<>();
    public List<Common.DynamicItem> rectifyStatuses;

    public static TroubleConfig getInstance() {
        return instance;
    }
}
