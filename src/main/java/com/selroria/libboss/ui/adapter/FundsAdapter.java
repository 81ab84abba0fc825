/*
 * Binds funds rows, each showing plan and actual money in units of 10,000 yuan and their ratio as
 * a whole percentage, which also sets the row's bar. The constructor filters row clicks so only
 * drill-down rows reach the listener. filter stores a keyword that later binds pass along with
 * each node name.
 */
package com.selroria.libboss.ui.adapter;

import android.graphics.Color;
import android.view.View;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.libboss.R;
import com.selroria.libboss.events.SpecificOutputParam;
import com.selroria.libboss.ui.view.OutPutBar;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 产值列表：首行（itemType 1）为上级节点合计，其后每行一个子节点；有下级的行可点开
 */
public class FundsAdapter extends h<SpecificOutputParam.MnodeFundsInfo> {
    /**
     * Indexed by timeType for the total row's caption. For example, timeType 4 gives 本季合计; index 0
     * gives just 合计, and a timeType outside 0..6 throws on bind.
     */
    private static final String[] TIME_NAMES = {"", "上月", "本月", "上季", "本季", "去年", "本年"};

    private final int timeType;
    private String keyword = "";
    private OnFundsClickListener listener;

    public interface OnFundsClickListener {
        void onFundsClick(SpecificOutputParam.MnodeFundsInfo info);
    }

    public FundsAdapter(List<SpecificOutputParam.MnodeFundsInfo> data, int timeType) {
        super(R.layout.item_funds, data);
        this.timeType = timeType;
        a((com.chad.library.a.a.d.a_2) (adapter, view, position) -> {
            SpecificOutputParam.MnodeFundsInfo info = c(position);
            // The listener fires only when one is set and only for a non-null row that is not the
            // total row and has children.
            if (listener != null && info != null && info.itemType != 1 && info.hasChildren) {
                listener.onFundsClick(info);
            }
        });
    }

    public void setListener(OnFundsClickListener listener) {
        this.listener = listener;
    }

    public void setData(List<SpecificOutputParam.MnodeFundsInfo> data) {
        a(data);
    }

    /**
     * Shows data (already narrowed to the keyword) with the keyword marked in the names.
     */
    public void filter(String keyword, List<SpecificOutputParam.MnodeFundsInfo> data) {
        this.keyword = keyword;
        a(data);
    }

    @Override
    protected void a(e_2 helper, SpecificOutputParam.MnodeFundsInfo item) {
        boolean total = item.itemType == 1;
        // Zero plan or zero actual gives 0 and avoids a division by zero. Otherwise 1,500,000
        // actual over 2,000,000 planned gives round(75.0) = 75; results above 100 are not capped.
        int percent = item.allFaceMoney == 0 || item.allPlanMoney == 0 ? 0
                : (int) Math.round(item.allFaceMoney / item.allPlanMoney * 100);
        if (total) {
            helper.a(R.id.tv_funds_name, TIME_NAMES[timeType] + "合计");
        } else {
            helper.a(R.id.tv_funds_name, item.nodeName, keyword);
        }
        // The value passed for iv_funds_arrow uses the same test as the click filter: VISIBLE only
        // for a non-total row with children.
        helper.a(R.id.tv_funds_plan, "计划 " + formatMoney(item.allPlanMoney))
                .a(R.id.tv_funds_fact, "实际 " + formatMoney(item.allFaceMoney))
                .a(R.id.tv_funds_percent, percent + "%")
                .e(R.id.iv_funds_arrow, !total && item.hasChildren ? View.VISIBLE : View.INVISIBLE);
        helper.a().setBackgroundColor(total ? Color.parseColor("#F0F0FA") : Color.WHITE);
        ((OutPutBar) helper.a(R.id.pb_funds)).setPercent(percent);
    }

    private static String formatMoney(double money) {
        // Money is divided by 10,000 and printed with grouping and at most two decimals: 1234567
        // becomes 123.46万元 and 50000 becomes 5万元.
        return new DecimalFormat("#,##0.##").format(money / 10000) + "万元";
    }
}
