/*
 * Response type for contact lookups, extending RestInvoker.RestStatus, with nested request params.
 * The results come in two shapes: role-grouped users in result, and organisation contact groups in
 * data and allData.
 */
package com.selroria.mylubancommon.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.commondata.ContactEntity;

import java.io.Serializable;
import java.util.List;

public class GetContactsEvent extends RestInvoker.RestStatus {

    public static class Param {
        public String deptId; //组织id
        public boolean isRefresh; //是否刷新
        public String keyword;//搜索关键字
    }


    /**
     * 协调人员接口返回
     */
    public static class CoRoleUser implements Serializable {
        /**
         * Each role name is paired with its list of users, so one response can hold several role
         * buckets.
         */
        public String role; //   角色名字: 管理员, 普通用户; or Local (1, 2, 3)
        public List<ContactEntity.CoUserInfo> users;
    }


    public static class Arg {
        public String deptId;
        public String searchText;//关键字
    }

    /**
     * Role-grouped users, filled separately from data and allData below.
     */
    public List<CoRoleUser> result;

    /**
     * 获取 获取组织信息
     */
    public List<ContactEntity.BvContactsGroup> data;
    public List<ContactEntity.BvContactsGroup> allData;

}
