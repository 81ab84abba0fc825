/*
 * Binds one row per rectification marker with its name, its count of priority-1 problems, its
 * count of new ones, and the marker's color when one is given.
 */
package com.selroria.libboss.ui.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.libboss.R;
import com.selroria.libboss.events.ProblemEntity;

import java.util.List;

/**
 * 整改总览：每个整改标识的重大问题数与新增数
 */
public class ProblemAppendAdapter extends h<ProblemEntity.ProblemAppendExtra> {

    public ProblemAppendAdapter(int layoutResId, List<ProblemEntity.ProblemAppendExtra> data) {
        super(layoutResId, data);
    }

    @Override
    protected void a(e_2 helper, ProblemEntity.ProblemAppendExtra item) {
        // A null count shows as 0, and the new count decides the visibility value passed: a marker
        // with no additions gets GONE.
        int append = item.priority1Append == null ? 0 : item.priority1Append;
        helper.a(R.id.tv_attention_name, item.markerName)
                .a(R.id.tv_attention_count, "重大问题 " + (item.priority1Count == null ? 0 : item.priority1Count))
                .a(R.id.tv_attention_append, "新增 " + append)
                .e(R.id.tv_attention_append, append > 0 ? View.VISIBLE : View.GONE);
        // Without a color string this call is skipped; Color.parseColor throws
        // IllegalArgumentException on a non-empty string it cannot parse.
        if (!TextUtils.isEmpty(item.markerColor)) {
            helper.b(R.id.view_attention_color, Color.parseColor(item.markerColor));
        }
    }
}
