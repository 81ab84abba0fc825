/*
 * Binds each ConsumptionType in the given list to a row that shows only its name.
 */
package com.selroria.bimview4phone.ui.adapter;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ConsumptionEntity;

import java.util.List;

/**
 * 可新增的消耗类型（人工、材料、机械）
 */
public class ConsumptionTypeAdapter extends h<ConsumptionEntity.ConsumptionType> {

    public ConsumptionTypeAdapter(int layoutResId, List<ConsumptionEntity.ConsumptionType> data) {
        super(layoutResId, data);
    }

    @Override
    protected void a(e_2 holder, ConsumptionEntity.ConsumptionType item) {
        holder.a(R.id.tv_consumption_type_name, item.name);
    }
}
