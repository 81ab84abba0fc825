/*
 * Component type tree result built from Node entries that nest through children, the same shape as
 * GetCompListEvent.Node without num. CompConditionParam gives the ppid and projType of the query.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

public class GetComptypesEvent extends RestInvoker.RestStatus {
    public List<Node> result;

    public static class CompConditionParam implements Serializable {
        public Long serialVersionUID;
        public Integer ppid;
        public Integer projType;
    }

    public static class Node implements Serializable {
        public String value;
        public String name;
        public Integer type;
        public List<Node> children;
    }
}
