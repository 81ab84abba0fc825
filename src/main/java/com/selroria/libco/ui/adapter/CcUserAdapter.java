/*
 * Lists carbon-copy candidates as role groups (item type 1) with user rows beneath (item type 2),
 * the same numbers passed to the layout registrations in the constructor. The search text in
 * highlightKey is passed along with both role and user names. Tapping a group's check icon reports
 * the group to the CcUserSelectListener. The adapter never changes any checked flag itself; it
 * only draws the flags the caller sets.
 */
package com.selroria.libco.ui.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.a.a.c.a_2;
import com.chad.library.a.a.c.c;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.g;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.libco.R;
import com.selroria.mobileui.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class CcUserAdapter extends g<c> {

    /**
     * Changing the key does not rebind rows; rows on screen keep the old key until they are
     * notified.
     */
    private String highlightKey;  //搜索关键词文本

    private DisplayImageOptions avatarOptions;

    //选中回调监听
    private CcUserSelectListener selectListener;

    public CcUserAdapter(List<c> data) {
        super(data);
        avatarOptions = ImageLoaderHelper.createDiskOptions(R.drawable.dyna_ph, R.drawable.dyna_ph);
        // 分组项
        a(1, R.layout.choose_cc_user_group_recycler_item);
        // 抄送人数据项
        a(2, R.layout.choose_cc_user_child_recycler_item);
    }

    public void setHighlightKey(String highlightKey) {
        this.highlightKey = highlightKey;
    }

    public void setSelectListener(CcUserSelectListener listener) {
        selectListener = listener;
    }

    @Override
    protected void a(final e_2 helper, c item) {
        // Dispatches on the holder's view type, numbered as in the constructor: 1 for groups and 2
        // for users.
        switch (helper.getItemViewType()) {
            case 1:
                final CcUserGroupItem group = (CcUserGroupItem) item;
                // 角色名称
                helper.a(R.id.tv_cc_user_role, group.roleName, highlightKey);
                // 展开状态
                TextView tvRole = helper.a(R.id.tv_cc_user_role);
                // The arrow is placed on the right edge: up while group.isExpanded() is true, down
                // otherwise.
                tvRole.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        group.isExpanded() ? R.drawable.common_second_item_arrow_up_r
                                : R.drawable.common_second_item_arrow_down_r, 0);
                // 选中状态
                helper.a(R.id.iv_cc_user_role_check, group.checked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck);
                ImageView ivCheck = helper.a(R.id.iv_cc_user_role_check);
                // A new listener is set on each bind so it always refers to the group bound now;
                // with no listener set, taps do nothing.
                ivCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectListener != null) {
                            selectListener.onItemSelected(group);
                        }
                    }
                });
                break;
            case 2:
                final CcUserChildItem child = (CcUserChildItem) item;
                //用户头像
                CircleImageView civAvatar = helper.a(R.id.iv_cc_user_avatar);
                // An empty portraitUuid shows the placeholder directly, without going through the
                // image loader.
                if (TextUtils.isEmpty(child.portraitUuid)) {
                    civAvatar.setImageResource(R.drawable.dyna_ph);
                } else {
                    ImageLoaderHelper.getInstance().displayImage(child.portraitUuid, civAvatar, avatarOptions);
                }
                //用户名
                helper.a(R.id.tv_cc_user_name, formatUserName(child.userName, child.realName), highlightKey);
                // 选中状态
                helper.a(R.id.iv_cc_user_info_check,
                        child.checked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck);
                break;

            default:
                break;
        }
    }

    /**
     * For realName "Admin" and userName "admin01" this returns "Admin(admin01)"; an empty realName
     * returns userName alone.
     */
    private static String formatUserName(final String userName, final String realName) {
        return !TextUtils.isEmpty(realName) ? String.format("%s(%s)", realName, userName) : userName;
    }

    /**
     * 抄送人员选择状态回调
     */
    public interface CcUserSelectListener {
        /**
         * Only group items are reported; user rows have no click listener in this adapter.
         */
        void onItemSelected(final CcUserGroupItem item);

    }

    /**
     * getLevel returns 0 for groups; checked is the group's own flag and is not derived from its
     * children.
     */
    public static class CcUserGroupItem extends a_2<CcUserChildItem> implements c {
        public String roleName;
        public boolean checked;

        public CcUserGroupItem() {
        }

        public CcUserGroupItem(String roleName) {
            this.roleName = roleName;
        }

        @Override
        public int getLevel() {
            return 0;
        }

        @Override
        public int getItemType() {
            return 1;
        }
    }

    /**
     * 角色分组下人员项{@link CcUserGroupItem}
     */
    public static class CcUserChildItem implements c {
        public String portraitUuid;
        public String userName;
        public String realName;
        public boolean checked;

        public CcUserChildItem() {
        }

        public CcUserChildItem(String portraitUuid, String userName, String realName) {
            this.portraitUuid = portraitUuid;
            this.userName = userName;
            this.realName = realName;
        }

        @Override
        public int getItemType() {
            return 2;
        }

        @Override
        public boolean equals(Object otherObj) {
            // Equality uses only userName, so a user built from another list still matches;
            // this.userName must be non-null, or the call throws.
            return otherObj instanceof CcUserChildItem && this.userName.equals(((CcUserChildItem) otherObj).userName);
        }
    }
}
