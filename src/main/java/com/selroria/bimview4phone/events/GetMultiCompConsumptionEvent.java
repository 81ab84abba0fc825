/*
 * Component consumption lookup. A request either lists model components by handle, floor and
 * subclass (ModelCompRequestArg) or searches by component name, subclass and class on a floor or
 * on all floors (SearchCompRequestArg). The event itself, a RestInvoker.RestStatus, returns
 * CompConsumptionBean entries in compConsumptionList, which starts empty.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetMultiCompConsumptionEvent extends RestInvoker.RestStatus {
    public static class ModelCompRequestArg implements Serializable {
        public Integer ppId;
        /**
         * projType is a String here, unlike the Integer projType of
         * GetComptypesEvent.CompConditionParam.
         */
        public String projType;
        public List<ModelCompParam> handles;
    }

    public static class ModelCompParam implements Serializable {

        public String handle;
        public String floor;
        public String subClass;
    }

    public static class SearchCompParam implements Serializable {

        public String compName;
        public String subClass;
        public String compClass;

        public SearchCompParam(String compName, String subClass, String compClass) {
            this.compName = compName;
            this.subClass = subClass;
            this.compClass = compClass;
        }
    }

    public static class SearchCompRequestArg implements Serializable {

        public Integer ppid;
        public String floor;
        /**
         * allFloor is a primitive boolean that starts false and sits alongside the single floor
         * string.
         */
        public boolean allFloor;
        public List<SearchCompParam> compParam;
    }
    public List<CompConsumptionBean> compConsumptionList = new ArrayList<>();

    public static class CompConsumptionBean {

        public int consumptionType;
        public String consumptionName;
        public String consumptionUnit;
        /**
         * quantity is a primitive double here, not the nullable Double of
         * ConsumptionEntity.ConsumptionItem, so it always holds a number.
         */
        public double quantity;

        public CompConsumptionBean(int consumptionType, String consumptionName, String consumptionUnit, double quantity) {
            this.consumptionType = consumptionType;
            this.consumptionName = consumptionName;
            this.consumptionUnit = consumptionUnit;
            this.quantity = quantity;
        }
    }
}
