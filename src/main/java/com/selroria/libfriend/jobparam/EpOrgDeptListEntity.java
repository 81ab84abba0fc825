package com.selroria.libfriend.jobparam;

import com.multilevel.treelist.a_2;
import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

/**
 * An enterprise's organisations and departments as tree nodes, and one member's details.
 */
public class EpOrgDeptListEntity {

    public enum EpOrgDeptType {
        Ep, Org, Dep
    }

    /** One department with its organisation (deptId null: an organisation without departments). */
    public static class EpOrgDeptBean implements Serializable {
        public Integer enterpriseId;
        public String orgId;
        public String orgName;
        // "-1" for the top organisation
        public String parentId;
        public String deptId;
        public String deptName;
        public EpOrgDeptType type;
    }

    /** The bean of the "全部成员" node. */
    public static class EpOrgDeptAllBean {
    }

    /** The bean of the "直属项目" node. */
    public static class DirectlyUnderDeptParentItem {
    }

    /** The bean of the placeholder node shown while a company loads. */
    public static class LoadingItemBean {
    }

    public static class EpOrgDeptListParam {
        public int position;
        public Integer epid;
        public String allNodeId;
    }

    public static class EpOrgDeptListResult extends RestInvoker.RestStatus {
        public int position;
        public Integer epId;
        public List<a_2> nodeList;
    }

    public static class OrgUserInfoParam {
        public Integer epid;
        public String deptId;
        public String username;
        public String portraitId;
    }

    public static class OrgUserInfoBean {
        public Integer userId;
        public String username;
        public String realName;
        public String mobile;
        public String email;
        public String role;
        public Integer enterpriseId;
        public String enterpriseName;
        public String enterpriseAddress;
        public String deptId;
        public String portraitId;
        // Set on the device: whether the member may be added as a friend
        public boolean isCanAdd;
        public boolean isCheckAccount;
    }

    public static class OrgUserInfoResult extends RestInvoker.RestStatus {
        public OrgUserInfoBean orgUserInfo;
    }

    public static class DeleteUserDeptAuthParam {
        public Integer epid;
        public Integer deptId;
        public Integer uid;
    }

    public static class DeleteUserDeptAuthResult extends RestInvoker.RestStatus {
    }
}
