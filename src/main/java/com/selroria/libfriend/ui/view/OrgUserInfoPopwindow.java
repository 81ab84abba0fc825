/*
 * Reuses FriendInfoPopwindow's bindActions, then overrides the edit and delete visibility and the
 * add action for organisation members. Add closes the popup and logs the action. It then copies
 * the member's contact fields into an EditFriendParam and opens EditFriendActivity in ADD mode
 * with that param in the bundle.
 */
package com.selroria.libfriend.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.selroria.libfriend.jobparam.EditFriendEvent;
import com.selroria.libfriend.jobparam.GetFriendInfoEvent;
import com.selroria.libfriend.logaspectj.FriendLogAspect;
import com.selroria.libfriend.ui.activity.EditFriendActivity;

/**
 * Details of an organisation member: edit and delete follow the info's flags, and add opens the
 * add-friend screen filled with the member's details.
 */
public class OrgUserInfoPopwindow extends FriendInfoPopwindow {

    public OrgUserInfoPopwindow(Context context, GetFriendInfoEvent.FriendInfo friendInfo) {
        super(context, friendInfo);
    }

    @Override
    protected void bindActions(final GetFriendInfoEvent.FriendInfo info) {
        // The super call comes first so the visibility and click listener set below replace
        // whatever the base class set. In the reverse order, the base settings would win.
        super.bindActions(info);
        editButton.setVisibility(info.canEdit ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(info.canDelete ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the new screen opens, so it never stays behind the
                // add screen.
                dismiss();
                FriendLogAspect.getInstance().logAddOrgListFriend(null);
                EditFriendEvent.EditFriendParam param = new EditFriendEvent.EditFriendParam();
                // addFrom is fixed to 1 on this path. FriendFragment's add button sends an empty
                // bundle and sets no value.
                param.addFrom = 1;
                param.friendName = info.friendName;
                param.friendUsername = info.friendUsername;
                param.mobile = info.mobile;
                param.post = info.post;
                param.email = info.email;
                param.company = info.company;
                param.companyAddress = info.companyAddress;
                Bundle bundle = new Bundle();
                // The param travels as a Serializable under the key friend_info, so
                // EditFriendParam must remain serializable.
                bundle.putSerializable("friend_info", param);
                EditFriendActivity.start(EditFriendActivity.EditType.ADD, bundle);
            }
        });
    }
}
