// Stand-in for com.chad.library (RecyclerView adapter helper): the row view holder, under its shrunk name.
package com.chad.library.a.a;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class e_2 extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public e_2(View view) {
        super(view);
    }

    /** The row's root view. */
    public View a() {
        return itemView;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V a(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (V) view;
    }

    public e_2 a(int viewId, CharSequence text) {
        TextView view = a(viewId);
        view.setText(text);
        return this;
    }

    /** Sets the text with every case-insensitive match of key coloured. */
    public e_2 a(int viewId, String text, String key) {
        if (text == null || TextUtils.isEmpty(key)) return a(viewId, text);
        SpannableString span = new SpannableString(text);
        String lower = text.toLowerCase(), lowerKey = key.toLowerCase();
        for (int i = lower.indexOf(lowerKey); i >= 0; i = lower.indexOf(lowerKey, i + lowerKey.length())) {
            span.setSpan(new ForegroundColorSpan(Color.parseColor("#FF3F71")), i, i + lowerKey.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return a(viewId, span);
    }

    public e_2 a(int viewId, int imageResId) {
        ImageView view = a(viewId);
        view.setImageResource(imageResId);
        return this;
    }

    public e_2 a(int viewId, float alpha) {
        a(viewId).setAlpha(alpha);
        return this;
    }

    public e_2 a(int viewId, View.OnClickListener listener) {
        a(viewId).setOnClickListener(listener);
        return this;
    }

    public e_2 b(int viewId, int color) {
        a(viewId).setBackgroundColor(color);
        return this;
    }

    public e_2 c(int viewId, int backgroundRes) {
        a(viewId).setBackgroundResource(backgroundRes);
        return this;
    }

    public e_2 d(int viewId, int color) {
        TextView view = a(viewId);
        view.setTextColor(color);
        return this;
    }

    public e_2 e(int viewId, int visibility) {
        a(viewId).setVisibility(visibility);
        return this;
    }
}
