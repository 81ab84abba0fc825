/*
 * Binds one consumption detail record per row: its project name, its start-to-end date range, and
 * a read-only ConsumptionView for each custom item. These views are built fresh into the row's
 * item container on every bind. Each view gets the detail's projInfo and the adapter's level. A
 * tap on a view's relation is forwarded to the listener set through setOnItemClickListener, while
 * delete confirmations are ignored here.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.widget.LinearLayout;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.ui.view.ConsumptionView;
import com.selroria.mylubancommon.util.DateUtils;

import java.util.List;

/**
 * 消耗量明细：每行一组录入（工程、起止日期），其下为只读的消耗条目；点击条目的关联交给监听者
 */
public class ConsumptionAdapter extends c_2<ConsumptionEntity.ConsumptionDetail> {

    public interface OnItemClickListener {
        void onItemClick(ConsumptionView consumptionView);
    }

    /**
     * Fixed at construction and passed to every item view this adapter builds.
     */
    private final int level;
    /**
     * May be null or set later; it is read at click time, so setting it after rows are bound still
     * takes effect.
     */
    private OnItemClickListener listener;

    public ConsumptionAdapter(int layoutResId, List<ConsumptionEntity.ConsumptionDetail> data, int level) {
        super(layoutResId, data);
        this.level = level;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void a(e_2 holder, ConsumptionEntity.ConsumptionDetail detail) {
        holder.a(R.id.tv_detail_project, detail.projName)
                .a(R.id.tv_detail_date, DateUtils.formatTimeMillis(detail.startDateMillis, false)
                        + " ~ " + DateUtils.formatTimeMillis(detail.endDateMillis, false));
        LinearLayout itemsLayout = holder.a(R.id.llyt_detail_items);
        // Rows are recycled, so the container is emptied before the item views are rebuilt;
        // without this a reused row would keep the previous detail's items and stack the new ones
        // under them.
        itemsLayout.removeAllViews();
        // A detail with no item list keeps only its project and date lines, with the container
        // left empty.
        if (detail.consumptionItemList == null) {
            return;
        }
        for (ConsumptionEntity.ConsumptionCustomItem item : detail.consumptionItemList) {
            ConsumptionView view = new ConsumptionView(itemsLayout.getContext());
            view.setProjInfo(detail.projInfo);
            view.setConsumptionCustomItem(item);
            view.setLevel(level);
            view.setOnConsumptionItemListener(new ConsumptionView.OnConsumptionItemListener() {
                @Override
                public void onRelationClick(ConsumptionView consumptionView) {
                    if (listener != null) listener.onItemClick(consumptionView);
                }

                @Override
                public void onDeleteConfirmed() {
                }
            });
            view.setEditable(false);
            itemsLayout.addView(view);
        }
    }
}
