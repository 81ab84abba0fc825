/*
 * Fills friend rows from FriendBean items using two item types that share one layout. Type 2, the
 * first friend of a letter group, makes the letter view visible. The name is passed along with the
 * current keyword, and the head image is loaded from friendHeadUrl or replaced by the placeholder.
 */
package com.selroria.libfriend.ui.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.g;
import com.selroria.libfriend.R;
import com.selroria.libfriend.jobparam.FriendListEvent;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Friend rows; the first row of a letter group (item type 2) shows the letter above it. The search
 * keyword is highlighted in the name.
 */
public class FriendListAdapter extends g<FriendListEvent.FriendBean> {
    /**
     * Uses the same placeholder drawable for both arguments, and it matches the image set directly
     * when there is no URL.
     */
    private final DisplayImageOptions imageOptions = ImageLoaderHelper.createOptions(R.drawable.dyna_ph, R.drawable.dyna_ph);
    private String keyword;

    public FriendListAdapter(List<FriendListEvent.FriendBean> data) {
        super(data);
        // Both types map to the same layout, so a type 2 row differs only in its letter view being
        // visible.
        a(1, R.layout.listitem_friendlist);
        a(2, R.layout.listitem_friendlist);
    }

    public void a(String keyword) {
        this.keyword = keyword;
    }

    @Override
    protected void a(e_2 holder, FriendListEvent.FriendBean item) {
        holder.e(R.id.tv_letter, item.getItemType() == 2 ? View.VISIBLE : View.GONE);
        // The letter text is set on every row, even where the view is hidden.
        holder.a(R.id.tv_letter, item.getUserNamePinyinFrist());
        // An empty or null friendName falls back to friendUsername, matching the name that
        // setNamePinYin uses for sorting.
        holder.a(R.id.tv_name, TextUtils.isEmpty(item.friendName) ? item.friendUsername : item.friendName, keyword);
        holder.a(R.id.tv_post, item.post == null ? "" : item.post);
        ImageView head = holder.a(R.id.iv_head);
        if (TextUtils.isEmpty(item.friendHeadUrl)) {
            // Cancelling first stops an image still loading for the row's previous item from
            // landing on this recycled view after the placeholder is set.
            ImageLoader.getInstance().cancelDisplayTask(head);
            head.setImageResource(R.drawable.dyna_ph);
        } else {
            ImageLoaderHelper.getInstance().displayImage(item.friendHeadUrl, head, imageOptions);
        }
    }
}
