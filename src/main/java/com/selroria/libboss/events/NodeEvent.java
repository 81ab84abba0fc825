/*
 * Groups the request and result types for adding, deleting and listing node types under a project
 * department. Each request is a plain holder for the ids its call needs, and each result extends
 * RestInvoker.RestResult; only the list result adds data, a nodeList that starts empty.
 */
package com.selroria.libboss.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NodeEvent {

    public static class ReqAddNodeParam {
        public String deptId;//项目部id
        public String nodeTypeName;//节点类型

        public ReqAddNodeParam(String deptId, String nodeTypeName) {
            this.deptId = deptId;
            this.nodeTypeName = nodeTypeName;
        }
    }

    public static class ReqDeleteNodeParam {
        public String nodeTypeId;//节点id

        public ReqDeleteNodeParam(String nodeTypeId) {
            this.nodeTypeId = nodeTypeId;
        }
    }

    public static class ReqGetNodeParam {
        public String deptId;//项目部id
        /**
         * Set only through the two-argument constructor; otherwise false.
         */
        public boolean refresh;

        public ReqGetNodeParam(String deptId) {
            this.deptId = deptId;
        }

        public ReqGetNodeParam(String deptId, boolean refresh) {
            this.deptId = deptId;
            this.refresh = refresh;
        }
    }

    public static class AddNodeResult extends RestInvoker.RestResult {
    }

    public static class DeleteNodeResult extends RestInvoker.RestResult {
    }

    public static class GetNodeResult extends RestInvoker.RestResult {
        public List<Node> nodeList = new ArrayList<>();
    }

    public static class Node implements Serializable{
        public String nodeTypeId;//节点id
        public String nodeTypeName;//节点名称

    }


    public static class ResponseResult {

    }
}
