/*
 * Requests the priority list and receives it in result as code and name pairs; Param's isRefresh
 * stays false unless the caller sets it.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

public class GetPriorityListEvent extends RestInvoker.RestStatus {
    public static class Param {
        public boolean isRefresh = false;
    }

    public static class CoPriorityInfo implements Serializable {
        public String code;
        public String name;
    }

    public List<CoPriorityInfo> result;
}
