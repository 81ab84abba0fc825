/*
 * Component state lookup result in which each CompStateInfo pairs a stateKey with its list of
 * CompStateLife periods. isShowTime starts true and isGetTree starts false. CompStateLife uses
 * nullable Long bounds, and its no-argument constructor leaves both null.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

public class GetCompStateEvent extends RestInvoker.RestStatus {
    public boolean isShowTime = true;
    public boolean isGetTree;
    public List<CompStateInfo> result;

    public static class CompStateInfo {
        public String stateKey;
        public List<CompStateLife> stateDates;
    }

    public static class CompStateLife implements Serializable {
        public Long startDate;
        public Long endDate;

        public CompStateLife() {
        }

        public CompStateLife(Long startDate, Long endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }
    }
}
