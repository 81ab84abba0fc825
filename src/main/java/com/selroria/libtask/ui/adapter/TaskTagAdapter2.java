/*
 * Lists tags with a check drawable chosen by whether each tag is among the selected ones, and can
 * narrow the list to tags containing a keyword.
 */
package com.selroria.libtask.ui.adapter;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.libtask.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签选择列表：已选标签打勾；filter 只显示包含关键字的标签
 */
public class TaskTagAdapter2 extends h<String> {
    /**
     * Holds the caller's own list, not a copy, so changes the caller makes to it show at the next
     * bind.
     */
    private final List<String> selectedTags;

    public TaskTagAdapter2(int layoutResId, List<String> data, List<String> selectedTags) {
        super(layoutResId, data);
        this.selectedTags = selectedTags;
    }

    /**
     * Shows the tags of allTags that contain keyword (ignoring case), in a list of their own.
     */
    public void filter(String keyword, List<String> allTags) {
        List<String> result = new ArrayList<>();
        for (String tag : allTags) {
            // A null keyword keeps every tag; otherwise both sides are lowercased, so keyword "Ab"
            // keeps tag "CAB".
            if (keyword == null || tag.toLowerCase().contains(keyword.toLowerCase())) {
                result.add(tag);
            }
        }
        a(result);
    }

    @Override
    protected void a(e_2 holder, String item) {
        holder.a(R.id.tv_tag_name, item)
                .a(R.id.iv_tag_check, selectedTags.contains(item) ? R.drawable.pictures_selected : R.drawable.picture_unselected);
    }
}
