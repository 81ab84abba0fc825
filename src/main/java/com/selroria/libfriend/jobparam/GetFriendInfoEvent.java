package com.selroria.libfriend.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

/**
 * Details of one friend (or of an organisation member shown like one).
 */
public class GetFriendInfoEvent extends RestInvoker.RestStatus {
    public FriendInfo result;

    public static class FriendInfoParam {
        public int friendId;
        public String friendHeadUrl;
    }

    public static class FriendInfo {
        public int friendId;
        public String friendName;
        public String nickName;
        public String friendUsername;
        public String mobile;
        public String post;
        public String email;
        public String company;
        public String companyAddress;
        public String iconUrl;
        // -1 not a friend, 0 added by mobile or pass account, 1 added from the organisation
        public int addFrom;
        public boolean canAdd;
        public boolean canEdit;
        public boolean canDelete;
        public boolean isCheckAccount;
        public Integer epid;
        public String deptId;
        public Integer uid;
    }
}
