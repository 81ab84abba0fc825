/*
 * Binds each operation record of a problem's activity feed: the operator's avatar loaded through
 * ImageLoaderHelper, the username, the operation text followed by "本次协作", and the operation time.
 * The row's position decides its decoration: the redline view shows only on the first row, and
 * red_divider is hidden only on the last.
 */
package com.selroria.libboss.ui.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.a.a.e_2;
import com.selroria.libboss.R;
import com.selroria.libboss.events.GetProblemTrendsParam;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

/**
 * 问题动态的操作记录适配器
 */

public class OperationLogAdapter extends com.chad.library.a.a.h<GetProblemTrendsParam
        .OperationInfo> {


    private DisplayImageOptions imageOptions;

    public OperationLogAdapter(int layoutResId, List<GetProblemTrendsParam.OperationInfo> data) {
        super(layoutResId, data);
        // Built once per adapter and reused for every row, with setting_user_head_default passed
        // for both drawable arguments.
        imageOptions = ImageLoaderHelper.createDiskOptions(R.drawable
                .setting_user_head_default, R.drawable.setting_user_head_default);
    }

    @Override
    protected void a(e_2 helper, GetProblemTrendsParam.OperationInfo item) {
        ImageView imageView = helper.a(R.id.iv_user_icon);
        ImageLoaderHelper.getInstance().displayImage(item.avatarUuid, imageView, imageOptions);
        helper.a(R.id.tv_username, item.username);
        helper.a(R.id.tv_opera, item.operation + "本次协作");
        helper.a(R.id.tv_date, item.operationTime);
        View divider=helper.a(R.id.red_divider);
        // Visibility is set in both branches because holders are recycled; a reused first-row view
        // must hide its red line again.
        if (helper.getLayoutPosition()==0){
            helper.a(R.id.redline).setVisibility(View.VISIBLE);
        }else {
            helper.a(R.id.redline).setVisibility(View.GONE);
        }
        // With three operations, positions 0 and 1 show the divider and position 2, equal to
        // g().size()-1, hides it.
        if (helper.getAdapterPosition() == g().size()-1){
            divider.setVisibility(View.GONE);
        }else {
            divider.setVisibility(View.VISIBLE);
        }



    }


}
