/*
 * Returns a project's states as a tree in result: each ProjStateNode has a name, its own ProjState
 * entries of color, key and name, and subNodes of the same type, so depth depends only on the
 * data.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;

/** 获取某项目的节点
 * */
public class GetProjStateEvent extends RestInvoker.RestStatus {
    public static class ProjStateNode {
        public String nodeName;
        public ProjState[] states;
        public ProjStateNode[] subNodes;
    }

    public static class ProjState implements Serializable {
        public String stateColor;
        public String stateKey;
        public String stateName;
    }

    public ProjStateNode result;
}
