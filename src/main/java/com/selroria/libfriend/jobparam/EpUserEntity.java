/*
 * Holds the data types for an enterprise's members: a serialisable member bean, a list request and
 * two RestStatus results. The request and the main result both carry an int position and a list of
 * a_2 nodes, and the search result pairs a node list with the searchKey it was made for.
 */
package com.selroria.libfriend.jobparam;

import com.multilevel.treelist.a_2;
import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * An enterprise's members, as a list and as tree nodes.
 */
public class EpUserEntity {

    /**
     * Serializable, so it can be put into an Intent extra or a Bundle.
     */
    public static class EpUserBean implements Serializable {
        public String username;
        public String realName;
        public Integer enterpriseId;
        public String orgId;
        public String deptId;
        public String portraitId;
    }

    /** nodeList: the department nodes the member nodes hang under. */
    public static class EpUserListParam {
        public Integer epid;
        public String allNodeId;
        public int position;
        public List<a_2> nodeList;
    }

    /**
     * Besides the flat member lists, it carries both a node list and a map from String keys to
     * node lists, and echoes enterpriseId and position.
     */
    public static class EpUserListResult extends RestInvoker.RestStatus {
        public Integer enterpriseId;
        public int position;
        public List<a_2> nodeList;
        public Map<String, List<a_2>> nodeMap;
        public List<EpUserBean> epUserList;
        public List<EpUserBean> epAllUserList;
    }

    /**
     * Returning searchKey with the nodes lets a receiver compare the result with the search text
     * it currently shows.
     */
    public static class SearchAllEpMemberResult extends RestInvoker.RestStatus {
        public String searchKey;
        public List<a_2> nodeList;
    }
}
