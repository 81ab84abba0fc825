package com.selroria.bimview4phone.events;

import com.chad.library.a.a.c.c;
import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

public class ProLabelEvent {

    /**
     * Tree node: children holds nested nodes of the same type.
     */
    public static class Node implements c, Serializable {
        public String value;
        public Integer type;
        public String name;

        public List<Node> children;

        /**
         * Every node reports view type 1, whatever its depth.
         */
        @Override
        public int getItemType() {
            return 1;
        }
    }

    public static class LabelListRes extends RestInvoker.RestStatus {
        public List<Node> labelList;
        /** The tag of the tree job that asked (project or department tree), so a screen takes only its own answer. */
        public String jobTag;
    }
}
