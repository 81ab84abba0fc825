package com.selroria.libfriend.jobparam;

import com.chad.library.a.a.c.c;
import com.selroria.libfriend.util.PinyinUtil;
import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The friend list, sorted and grouped on the device by the pinyin of the shown name.
 */
public class FriendListEvent {

    public static class FriendListParam {
        public String searchKey;
        public int currentPage;
        public String partnerPost;
        public String partnerType;
    }

    public static class FriendListBean {
        public ArrayList<FriendBean> content;
    }

    public static class FriendListResult extends RestInvoker.RestStatus {
        public FriendListBean friendListBean;
    }

    /** Item type 2 is the first friend of a letter group (its row shows the letter), 1 any other. */
    public static class FriendBean implements Serializable, Comparable<FriendBean>, c {
        public int friendId;
        public String friendName;
        public String friendUsername;
        public String friendHeadUrl;
        public String mobile;
        public String post;
        public String namePinYin;
        private int itemType = 1;

        /** Pinyin of the shown name: friendName, else friendUsername. */
        public void setNamePinYin() {
            namePinYin = PinyinUtil.toPinyinInitials(friendName == null || friendName.isEmpty() ? friendUsername : friendName);
        }

        /** "A" to "Z", or "#" for a name that does not start with a letter. */
        public String getUserNamePinyinFrist() {
            char first = namePinYin == null || namePinYin.isEmpty() ? '#' : namePinYin.charAt(0);
            return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
        }

        public void setItemType(int itemType) {
            this.itemType = itemType;
        }

        @Override
        public int getItemType() {
            return itemType;
        }

        /** By letter group ("#" last), then by pinyin. */
        @Override
        public int compareTo(FriendBean other) {
            boolean hash = getUserNamePinyinFrist().equals("#");
            if (hash != other.getUserNamePinyinFrist().equals("#")) {
                return hash ? 1 : -1;
            }
            return String.valueOf(namePinYin).compareTo(String.valueOf(other.namePinYin));
        }
    }
}
