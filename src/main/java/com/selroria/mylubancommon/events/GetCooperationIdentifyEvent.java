/*
 * Response type holding marker definitions both as a list and as an Integer-keyed map, plus a
 * refresh flag param.
 */
package com.selroria.mylubancommon.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class GetCooperationIdentifyEvent extends RestInvoker.RestStatus {

    public static  class Param {
        public boolean isRefresh;
    }

    public static class PicMarker implements Serializable {
        public int id;  // value
        public String name;
        public String color;
        /**
         * Only 1, 2 and 3 are documented here; other values have no listed meaning.
         */
        public int type; // type: 1_部件协同, 2_图纸协同, 3_坐标协同
    }

    /**
     * A separate field from result, so the map and the list each hold whatever the code that fills
     * them puts there.
     */
    public Map<Integer, PicMarker> identifyMap;

    public List<PicMarker> result;

}
