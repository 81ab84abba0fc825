/*
 * Groups the constants, data holders and name-formatting helpers used when choosing contacts.
 * ChooseContactsArg carries the options for a choice, CoUserInfoItem and BvContactsGroup hold the
 * listed people and groups, and the two static formatters turn a username and realname pair into
 * display text. CoUserInfoItem's toString, equals and hashCode all depend on username. Two items
 * with the same username therefore count as one in hash-based collections, whatever their check,
 * sign or creator flags.
 */
package com.selroria.mylubancommon.commondata;

import java.io.Serializable;
import java.util.List;

/**
 * 联系人相关结构体
 */
public class ContactEntity {
    /**
     * 选择联系人类型
     */
    public static final int TYPE_CHOOSE_CONTACTS = 0x02;

    /**
     * 联系人界面的onNewIntent的key
     */
    public static final String TYPE_KEY_ON_NEW_INTENT = "type_key_on_new_intent";

    /**
     * 单选模式标志码
     */
    public static final int SINGLE_RESULT_CODE = 0x01;
    /**
     * 多选模式标志码
     */
    public static final int MULTI_RESULT_CODE = 0x02;

    /**
     * 结果键
     */
    public static final String RESULT_EXTRA_KET = "response";
    /**
     * 结果码键
     */
    public static final String KEY_RESULT_CODE = "key_result_code";

    /**
     * 联系人
     */
    public static class CoUserInfo implements Serializable {
        /**
         * uuid
         */
        public String uuid;

        /**
         * 用户名
         */
        public String username;

        /**
         * 真实姓名
         */
        public String realname;

        /**
         * 角色
         */
        public String role;
    }

    /**
     * 联系人
     */
    public static class CoUserInfoItem extends CoUserInfo implements Serializable {
        /**
         * 标识是否选中
         */
        public boolean isChecked;

        /**
         * 是否是签章相关联系人
         */
        public boolean isSign;

        /**
         * 标识是否是创建人
         */
        public boolean isCreater;

        /**
         * Shows realname followed by username in parentheses, or the bare username when realname
         * is null or empty; username "user1" with realname "Real" gives "Real(user1)".
         */
        @Override
        public String toString() {
            return formatContactNameMuti(username,realname);
        }

        /**
         * Matches only another CoUserInfoItem with the same username; realname, role and the three
         * flags are ignored, which keeps it consistent with hashCode below.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof CoUserInfoItem && username.equals(((CoUserInfoItem) o).username)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Hashes username alone, with 0 for a null username, so items that are equal by username
         * share a hash.
         */
        @Override
        public int hashCode() {
            return username == null ? 0 : username.hashCode();
        }
    }

    /**
     *  联系人分组信息
     */
    public static class BvContactsGroup implements Serializable {
        public int groupId;
        public String groupName;
        /**
         * Items are compared by username, so a contains or remove on this list matches any item
         * with the same username.
         */
        public List<CoUserInfoItem> contactItems;
        public boolean isChecked;
    }

    /**
     * 选择联系人参数
     */
    public static class ChooseContactsArg implements Serializable {

        /**
         * 联系人单位
         */
        public String deptId;

        /**
         * 是否多选
         */
        public boolean isMultiMode;

        /**
         * 上级页面指定的requestCode
         */
        public int requestCode;

        /**
         * 目录创建人
         */
        public List<String> creaters;

        /**
         * 联系人
         */
        public List<String> contacts;

        /**
         * 签章相关联系人
         */
        public List<String> signContacts;

        /**
         * 是否需要签章联系人
         */
        public boolean needSign = true;

        /**
         * Leaves creaters, contacts and signContacts null, and needSign at its default of true.
         */
        public ChooseContactsArg(String deptId, boolean isMultiMode, int requestCode) {
            this.deptId = deptId;
            this.isMultiMode = isMultiMode;
            this.requestCode = requestCode;
        }

        /**
         * Assigns the three lists directly without copying them, so the caller's lists and this
         * argument share contents.
         */
        public ChooseContactsArg(String deptId, boolean isMultiMode, int requestCode, List<String> creaters, List<String> contacts, List<String> signContacts, boolean needSign) {
            this.deptId = deptId;
            this.isMultiMode = isMultiMode;
            this.requestCode = requestCode;
            this.creaters = creaters;
            this.contacts = contacts;
            this.signContacts = signContacts;
            this.needSign = needSign;
        }

        /**
         * Gives deptId null, isMultiMode false, requestCode 0, null lists and needSign true.
         */
        public ChooseContactsArg() {
            // nothing to do
        }
    }

    /**
     * 格式化联系人名字
     */
    public static String formatContactName(String username, String realname) {
        // Returns realname when it is non-null and non-empty, otherwise username, which may itself
        // be null.
        if (realname == null || realname.equals("")) return username;
        else return realname;
    }

    /**
     * 格式化联系人加载多选项下的名字(主要用于单条选中项显示)
     */
    public static String formatContactNameMuti(String username, String realname) {
        // Uses the same fallback as formatContactName, but a present realname is written as
        // realname(username) through String.format.
        if (realname == null || realname.equals("")) return username;
        else return String.format("%s(%s)",realname, username);
    }
}
