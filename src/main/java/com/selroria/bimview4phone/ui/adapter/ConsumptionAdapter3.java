/*
 * Shows the consumption groups of one record read-only: each row binds a ConsumptionCustomItem to
 * a ConsumptionView labelled with its 1-based group number. Each view also gets the current
 * projInfo and the fixed level. Taps on a view's relation go to the listener from
 * setOnConsumptionViewListener, and delete confirmations are ignored. setProjInfo replaces the
 * project info and rebinds every row.
 */
package com.selroria.bimview4phone.ui.adapter;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.ui.view.ConsumptionView;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;

import java.util.List;

/**
 * 消耗量详情的条目列表：只读的 ConsumptionView，点击关联时交给监听者
 */
public class ConsumptionAdapter3 extends c_2<ConsumptionEntity.ConsumptionCustomItem> {

    public interface OnConsumptionViewListener {
        void onRelationClick(ConsumptionView consumptionView);
    }

    private CreateCollaborationEvent.ProjInfo projInfo;
    private final int level;
    /**
     * Read when a relation is tapped, so it may be set after rows are bound; while it is null,
     * taps are dropped.
     */
    private OnConsumptionViewListener listener;

    public ConsumptionAdapter3(int layoutResId, List<ConsumptionEntity.ConsumptionCustomItem> data,
                               CreateCollaborationEvent.ProjInfo projInfo, int level) {
        super(layoutResId, data);
        this.projInfo = projInfo;
        this.level = level;
    }

    public void setProjInfo(CreateCollaborationEvent.ProjInfo projInfo) {
        this.projInfo = projInfo;
        notifyDataSetChanged();
    }

    public void setOnConsumptionViewListener(OnConsumptionViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void a(e_2 holder, ConsumptionEntity.ConsumptionCustomItem item) {
        ConsumptionView view = holder.a(R.id.consumption_view);
        view.setProjInfo(projInfo);
        view.setConsumptionCustomItem(item);
        view.setLevel(level);
        // The index from indexOf plus one, so the first item reads 第1组.
        view.setGroupName("第" + (g().indexOf(item) + 1) + "组");
        view.setOnConsumptionItemListener(new ConsumptionView.OnConsumptionItemListener() {
            @Override
            public void onRelationClick(ConsumptionView consumptionView) {
                if (listener != null) listener.onRelationClick(consumptionView);
            }

            @Override
            public void onDeleteConfirmed() {
            }
        });
        view.setEditable(false);
    }
}
