/*
 * Binds a dashboard list of section header rows and data rows, each data row holding three values
 * in three columns. Header rows use their own layout and get column titles: fixed period names,
 * or, for the attention section, the names of the first three priorities from groups. Values on
 * data rows are clickable. Problem rows report the row's proType and a level from 1 to 3, and
 * output rows report a time type per column. While groups is null the problem headers keep the
 * default level titles.
 */
package com.selroria.libboss.ui.adapter;

import android.graphics.Color;
import android.view.View;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.libboss.R;
import com.selroria.libboss.events.OverviewAdapterData;
import com.selroria.libboss.events.OverviewDataParam;
import com.selroria.libboss.events.ProblemEntity;

import java.util.List;

/**
 * 看板总览：分区标题行（flag 1 产值、2 关注）与数据行（flag 3 产值、4 问题），每行三列
 */
public class OverviewAdapter extends c_2<OverviewAdapterData> {
    /**
     * Time type sent by each output column, in column order: the 本月 column sends 2, 本季 sends 4 and
     * 本年 sends 6.
     */
    private static final int[] TIME_TYPES = {2, 4, 6};
    private static final int[] VALUE_IDS = {R.id.tv_overview_one, R.id.tv_overview_two, R.id.tv_overview_three};
    private static final int[] COLUMN_IDS = {R.id.tv_overview_col1, R.id.tv_overview_col2, R.id.tv_overview_col3};

    private final int headLayoutResId;
    private OnOverviewClickListener listener;
    private List<ProblemEntity.DynamicGroup> groups;

    public interface OnOverviewClickListener {
        void onProblemLevelClick(int markerId, int levelId);

        void onOutputClick(int timeType);

        void onAllProblemsClick();
    }

    public OverviewAdapter(int layoutResId, int headLayoutResId, List<OverviewAdapterData> data) {
        super(layoutResId, data);
        this.headLayoutResId = headLayoutResId;
    }

    public void setOnOverviewClickListener(OnOverviewClickListener listener) {
        this.listener = listener;
    }

    /**
     * The problem columns are titled with the first three priorities (group type 701).
     */
    public void setGroups(List<ProblemEntity.DynamicGroup> groups) {
        this.groups = groups;
    }

    @Override
    protected int itemTypeAt(int index) {
        // Type 1 marks header rows, which layoutForType maps to headLayoutResId; every other row
        // falls back to the base layout.
        return n_2.get(index).isHeader ? 1 : 0;
    }

    @Override
    protected int layoutForType(int viewType) {
        return viewType == 1 ? headLayoutResId : super.layoutForType(viewType);
    }

    @Override
    protected void a(e_2 helper, OverviewAdapterData item) {
        if (item.isHeader) {
            boolean problems = item.flag == 2;
            // A new array is made on each bind, so priority names written below never carry over
            // into an output header.
            String[] titles = problems ? new String[]{"一级", "二级", "三级"} : new String[]{"本月", "本季", "本年"};
            if (problems && groups != null) {
                for (ProblemEntity.DynamicGroup group : groups) {
                    // Only a group of type 701 with a list overwrites titles, and at most three of
                    // them. A list of two priorities replaces 一级 and 二级 and leaves 三级; if several
                    // groups have type 701, the later one wins.
                    for (int i = 0; group.type == 701 && group.list != null && i < Math.min(3, group.list.size()); i++) {
                        titles[i] = group.list.get(i).name;
                    }
                }
            }
            helper.a(R.id.tv_overview_head, item.header);
            for (int i = 0; i < 3; i++) {
                helper.a(COLUMN_IDS[i], titles[i]);
            }
            helper.e(R.id.tv_overview_all, problems ? View.VISIBLE : View.GONE);
            helper.a(R.id.tv_overview_all, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAllProblemsClick();
                    }
                }
            });
            // Returning here keeps header rows away from the data-row code below, which reads
            // item.t.
            return;
        }
        final OverviewDataParam.OverviewCompData data = item.t;
        final boolean problem = item.flag == 4;
        String[] values = {data.itemDateOne, data.itemDateTwo, data.itemDateThree};
        helper.a(R.id.tv_overview_title, data.titleName);
        // A dataType other than 1 gets one fixed color in all three columns.
        for (int i = 0; i < 3; i++) {
            // A final copy of i, so each click listener keeps its own column index.
            final int column = i;
            helper.a(VALUE_IDS[i], values[i]);
            // 进度偏差：负值红色，其余绿色
            helper.d(VALUE_IDS[i], data.dataType != 1 ? Color.parseColor("#333333")
                    : values[i].startsWith("-") ? Color.parseColor("#E21A49") : Color.parseColor("#42BF20"));
            helper.a(VALUE_IDS[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }
                    if (problem) {
                        // Levels are 1-based, so a tap on the first column reports level 1.
                        listener.onProblemLevelClick(data.proType, column + 1);
                    } else {
                        // A tap on the third value of an output row reports time type 6.
                        listener.onOutputClick(TIME_TYPES[column]);
                    }
                }
            });
        }
    }
}
