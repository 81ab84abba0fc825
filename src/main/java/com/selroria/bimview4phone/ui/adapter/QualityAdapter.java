/*
 * Serves two screens from one class. The one-argument constructor registers three level layouts
 * for QualityEntity rows, and the two-argument constructor also registers TYPE_PART with the
 * caller's layout so that setData can wrap ProjectQuantityFsCpVO parts in PartRow entries. Binding
 * switches on getItemType: the three levels share counts for the name and numbers and differ in
 * the arrow, and every other type falls to the part branch. setErrorView clears the data before
 * passing the error content on.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.view.View;

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.g;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.QualityEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Finished quantity rows: the three expandable levels (name, total, finished and finished at
 * check counts), or, built with a row layout, the finished parts of one subclass.
 */
public class QualityAdapter extends g<c> {
    /**
     * Must differ from the three QUANTITY_LEVEL values; otherwise a part row would reach a level
     * case and fail its cast.
     */
    private static final int TYPE_PART = 3;

    /** A finished part, shown with the layout given to the constructor. */
    static class PartRow implements c {
        final QualityEntity.ProjectQuantityFsCpVO vo;

        PartRow(QualityEntity.ProjectQuantityFsCpVO vo) {
            this.vo = vo;
        }

        @Override
        public int getItemType() {
            return TYPE_PART;
        }
    }

    public QualityAdapter(List<c> data) {
        super(data);
        a(QualityEntity.QUANTITY_LEVEL_1, R.layout.listitem_quality_level1);
        a(QualityEntity.QUANTITY_LEVEL_2, R.layout.listitem_quality_level2);
        a(QualityEntity.QUANTITY_LEVEL_3, R.layout.listitem_quality_level3);
    }

    /**
     * Only adapters built with this constructor have a layout for TYPE_PART, so only they can show
     * part rows.
     */
    public QualityAdapter(int partLayoutId, List<c> data) {
        this(data);
        a(TYPE_PART, partLayoutId);
    }

    /**
     * Wraps each part in a PartRow, keeping list order; an empty list gives no rows, and a null
     * list throws NullPointerException in the loop.
     */
    public void setData(List<QualityEntity.ProjectQuantityFsCpVO> parts) {
        List<c> rows = new ArrayList<>();
        for (QualityEntity.ProjectQuantityFsCpVO vo : parts) {
            rows.add(new PartRow(vo));
        }
        a(rows);
    }

    public void setErrorView(Context context, int imageRes, String text, b retry) {
        // The cast makes the call pick the overload that takes a List<c>.
        a((List<c>) null);
        a(context, imageRes, text, retry);
    }

    @Override
    protected void a(e_2 helper, c item) {
        switch (item.getItemType()) {
            case QualityEntity.QUANTITY_LEVEL_1: {
                QualityEntity.QuantityLevel1 row = (QualityEntity.QuantityLevel1) item;
                counts(helper, row.name, row.total, row.fsCount, row.ctFsCount);
                helper.a(R.id.iv_quality_arrow, row.isExpanded() ? R.drawable.common_second_item_arrow_up_r : R.drawable.common_second_item_arrow_down_r);
                break;
            }
            case QualityEntity.QUANTITY_LEVEL_2: {
                QualityEntity.QuantityLevel2 row = (QualityEntity.QuantityLevel2) item;
                counts(helper, row.name, row.total, row.fsCount, row.ctFsCount);
                // Level 2 makes its arrow INVISIBLE, keeping its space, when it has no sub items;
                // level 3 binds no arrow at all.
                helper.e(R.id.iv_quality_arrow, row.hasSubItem() ? View.VISIBLE : View.INVISIBLE);
                helper.a(R.id.iv_quality_arrow, row.isExpanded() ? R.drawable.common_second_item_arrow_up_r : R.drawable.common_second_item_arrow_down_r);
                break;
            }
            case QualityEntity.QUANTITY_LEVEL_3: {
                QualityEntity.QuantityLevel3 row = (QualityEntity.QuantityLevel3) item;
                counts(helper, row.name, row.total, row.fsCount, row.ctFsCount);
                break;
            }
            // Any type not matched above is taken as a PartRow; a null finishDate shows as empty,
            // and otherwise the milliseconds are formatted as yyyy-MM-dd in the device's default
            // time zone.
            default: {
                QualityEntity.ProjectQuantityFsCpVO vo = ((PartRow) item).vo;
                helper.a(R.id.tv_quality_part, vo.cpName);
                helper.a(R.id.tv_quality_part_count, String.valueOf(vo.count));
                helper.a(R.id.tv_quality_part_date, vo.finishDate == null ? "" :
                        new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(vo.finishDate)));
            }
        }
    }

    /**
     * Shows the name and the three counts that every level shares, with each null count shown as
     * 0: total 12, fsCount null and ctFsCount 5 show "12", "0" and "5".
     */
    private static void counts(e_2 helper, String name, Integer total, Integer fsCount, Integer ctFsCount) {
        helper.a(R.id.tv_quality_name, name);
        helper.a(R.id.tv_quality_total, String.valueOf(total == null ? 0 : total));
        helper.a(R.id.tv_quality_finished, String.valueOf(fsCount == null ? 0 : fsCount));
        helper.a(R.id.tv_quality_checked, String.valueOf(ctFsCount == null ? 0 : ctFsCount));
    }
}
