/*
 * Describes component list queries and their tree-shaped results. ComponentHierarchyParam narrows
 * the query by ppid, class, subclass and floor, and its needCount flag can ask for counts. Node
 * nests through children and has a nullable num. CompListRes returns the root nodes along with the
 * request as an untyped Object and the class names.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

/**
 * 获取清单事件
 */
public class GetCompListEvent {
    public static class ComponentHierarchyParam {
        public Integer ppid;
        public String compClass;
        public String subClass;
        public String floor;
        public boolean needCount;
    }

    public static class Node implements Serializable {
        public String value;
        public String name;
        public Integer type;
        public Integer num;
        public List<Node> children;
    }

    public static class CompListRes extends RestInvoker.RestStatus {
        public List<Node> result;
        public Object arg;
        public String compClassName;
        public String subClassName;
    }
}
