/*
 * Binds each consumption activity entry to a row with three parts: the person, a sentence naming
 * the consumption type as ConsumptionCache names it, and the update time formatted by DateUtils
 * with its true flag. The shown name is realname, falling back to username when realname is empty,
 * and it goes to holder.a together with searchKey.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.text.TextUtils;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.ConsumptionCache;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.mylubancommon.util.DateUtils;

import java.util.List;

/**
 * 消耗量录入动态：录入人（高亮搜索词）、消耗类型与更新时间
 */
public class ConsumptionDynamicAdapter extends h<ConsumptionEntity.ConsumptionDynamicInfo> {
    private String searchKey;

    public ConsumptionDynamicAdapter(int layoutResId, List<ConsumptionEntity.ConsumptionDynamicInfo> data) {
        super(layoutResId, data);
    }

    /**
     * Does not rebind by itself, so a new key shows only on rows bound after the call.
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    @Override
    protected void a(e_2 holder, ConsumptionEntity.ConsumptionDynamicInfo item) {
        String name = TextUtils.isEmpty(item.realname) ? item.username : item.realname;
        holder.a(R.id.tv_dynamic_user, name, searchKey)
                .a(R.id.tv_dynamic_type, "录入了" + ConsumptionCache.getInstance().getTypeName(item.consumptionType) + "消耗量")
                .a(R.id.tv_dynamic_time, DateUtils.formatTimeMillis(item.updateTimeMills, true));
    }
}
