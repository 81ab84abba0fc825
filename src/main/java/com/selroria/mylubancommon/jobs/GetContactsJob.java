/*
 * Loads the contact list shown on the contacts screen, grouped by role. getContacts serves a
 * department's list from the shared in-memory cache when it can. Otherwise it calls fetchContacts,
 * which posts the department and search text to getUserList and stores plain department lists back
 * into the cache. In both cases the role lists are turned into UI groups through toContactGroups.
 */
package com.selroria.mylubancommon.jobs;

import android.text.TextUtils;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.cache.SharedDataCache;
import com.selroria.mylubancommon.commondata.ContactEntity;
import com.selroria.mylubancommon.events.GetContactsEvent;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 获取通讯录
 */
public class GetContactsJob extends ParamJob {

    public GetContactsJob(GetContactsEvent.Param param) {
        super(param);
    }

    @Override
    protected Object doExecute(Object arg) throws Throwable {
        return getContacts(arg);
    }

    /**
     * 获取联系人界面显示的通讯录，先从缓存中获取，如果没有则获取（并在内存中保存一份）
     */
    protected GetContactsEvent getContacts(Object objectArg) throws Throwable {
        GetContactsEvent.Param param = (GetContactsEvent.Param) objectArg;
        String deptId = param.deptId;
        boolean isRefresh = param.isRefresh;

        GetContactsEvent result = new GetContactsEvent();

        List<GetContactsEvent.CoRoleUser> data = SharedDataCache.getInstance().roleUsers.get(deptId);
        // Any one of these forces a request: an explicit refresh, a non-empty keyword (search
        // results are never served from the cache), or no cached list for this deptId, including
        // an empty one.
        if (isRefresh || !TextUtils.isEmpty(param.keyword) || data == null || data.isEmpty()) {
            // 1. 没有缓存，或者缓存中没有指定部门下的联系人，请求
            // 2. 强制刷新，请求
            result = fetchContacts(param);
        } else {
            result.isSucc = true;
            result.result = data;
            // data and allData come from two separate conversions. They are distinct lists with
            // distinct items, so checking an item in one leaves the other unchanged.
            result.data = toContactGroups(result.result);
            result.allData = toContactGroups(result.result);
        }

        return result;
    }

    /**
     * 从服务器获取通讯录
     */
    public static GetContactsEvent fetchContacts(GetContactsEvent.Param param) {
        String deptId = param.deptId;
        String keyword = param.keyword;

        GetContactsEvent.Arg arg = new GetContactsEvent.Arg();
        arg.deptId = deptId;
        arg.searchText = keyword;

        GetContactsEvent result = new GetContactsEvent();
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class, RestInvoker.getMethod(Rest.class, "getUserList", arg), arg);
        result.fill(restResult);
        // Only a successful call touches the cache. On failure the event carries the error set by
        // fill, and result, data and allData stay unset.
        if (result.isSucc) {
            result.result = (List<GetContactsEvent.CoRoleUser>) restResult.result;
            result.data = toContactGroups(result.result);
            result.allData = toContactGroups(result.result);

            // 保存到内存中
            if (!TextUtils.isEmpty(deptId) && TextUtils.isEmpty(keyword)) {
                SharedDataCache.getInstance().roleUsers.put(deptId, result.result);
            }
        }
        return result;
    }

    /**
     * Builds one group per role and copies its users into unchecked items tagged with the role
     * name. groupId is the role's index in the server list, and roles with no users are dropped,
     * so ids can have gaps: roles A (2 users), B (0) and C (1) give groups 0 and 2.
     */
    private static List<ContactEntity.BvContactsGroup> toContactGroups(List<GetContactsEvent.CoRoleUser> result) {
        List<ContactEntity.BvContactsGroup> contacts = new ArrayList<>();

        for (int i = 0; i < result.size(); i++) {
            GetContactsEvent.CoRoleUser coRole = result.get(i);
            List<ContactEntity.CoUserInfo> users = coRole.users;

            ContactEntity.BvContactsGroup group = new ContactEntity.BvContactsGroup();
            group.groupId = i;
            group.groupName = coRole.role;
            group.isChecked = false;

            List<ContactEntity.CoUserInfoItem> contactItems = new ArrayList<>();
            for (int j = 0; j < users.size(); j++) {
                ContactEntity.CoUserInfo user = users.get(j);
                ContactEntity.CoUserInfoItem item = new ContactEntity.CoUserInfoItem();
                item.isChecked = false;
                item.role = coRole.role;
                item.uuid = user.uuid;
                item.realname = user.realname;
                item.username = user.username;
                contactItems.add(item);
            }
            if (!contactItems.isEmpty()) {
                group.contactItems = contactItems;
                contacts.add(group);
            }
        }

        return contacts;
    }

    public interface Rest {
        /**
         * 获取通讯录
         */
        @ServerName("bimco")
        @POST("rs/co/userList")
        Call<List<GetContactsEvent.CoRoleUser>> getUserList(@Body GetContactsEvent.Arg arg) throws Exception;
    }
}
