/*
 * Province, city and county names go out as the query, and the answer carries a DynamicGroup whose
 * list RecommendDeptPopup shows as recommended departments.
 */
package com.selroria.libmodulebridge.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;

public class LocationEvent {
    public static class LocationParam{
        public String provinceName;
        public String cityName;
        public String countyName;
    }

    public static class LocationResult  extends RestInvoker.RestStatus {
        public Common.DynamicGroup dynamicGroup;
    }
}
