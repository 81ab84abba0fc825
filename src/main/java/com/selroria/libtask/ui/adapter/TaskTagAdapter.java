/*
 * Shows each chosen tag with a remove control, and tells the listener set by setTagRemoveListener
 * the position of a tag whose remove control is clicked.
 */
package com.selroria.libtask.ui.adapter;

import android.view.View;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.libtask.R;

import java.util.List;

/**
 * 新建/编辑任务中已选的标签，每个标签带删除按钮
 */
public class TaskTagAdapter extends h<String> {

    public interface TagRemoveListener {
        void onRemove(int position);
    }

    /**
     * May stay null; clicks then do nothing.
     */
    private TagRemoveListener tagRemoveListener;

    public TaskTagAdapter(int layoutResId, List<String> data) {
        super(layoutResId, data);
    }

    public void setTagRemoveListener(TagRemoveListener tagRemoveListener) {
        this.tagRemoveListener = tagRemoveListener;
    }

    @Override
    protected void a(final e_2 holder, String item) {
        holder.a(R.id.tv_tag, item).a(R.id.iv_tag_remove, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tagRemoveListener != null) {
                    // The position reported is the holder's layout position minus the value of
                    // h(), both read when the click happens rather than at bind time.
                    tagRemoveListener.onRemove(holder.getLayoutPosition() - h());
                }
            }
        });
    }
}
