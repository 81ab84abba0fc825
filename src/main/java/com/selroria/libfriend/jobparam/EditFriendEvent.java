package com.selroria.libfriend.jobparam;

import com.selroria.libfriend.ui.activity.EditFriendActivity;
import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;

/**
 * Adding or editing a friend. isPassportAdd is set when a pass account was given: the add is
 * then a request the other user has to accept.
 */
public class EditFriendEvent extends RestInvoker.RestStatus {
    public EditFriendActivity.EditType type;
    public boolean isPassportAdd;

    public static class Arg {
        public EditFriendActivity.EditType type;
        public EditFriendParam param;
        public boolean isCheckAccount;
    }

    public static class EditFriendParam implements Serializable {
        public int friendId;
        public int addFrom;
        public String friendName;
        public String nickName;
        public String friendUsername;
        public String mobile;
        public String post;
        public String email;
        public String company;
        public String companyAddress;
    }

    /** A new friend: the edited fields without id and source. */
    public static class AddFriendParam {
        public String friendName;
        public String nickName;
        public String friendUsername;
        public String mobile;
        public String post;
        public String email;
        public String company;
        public String companyAddress;
    }

    public static AddFriendParam convert(EditFriendParam param) {
        AddFriendParam add = new AddFriendParam();
        add.friendName = param.friendName;
        add.nickName = param.nickName;
        add.friendUsername = param.friendUsername;
        add.mobile = param.mobile;
        add.post = param.post;
        add.email = param.email;
        add.company = param.company;
        add.companyAddress = param.companyAddress;
        return add;
    }
}
