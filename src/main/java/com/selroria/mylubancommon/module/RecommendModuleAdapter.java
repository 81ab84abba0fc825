package com.selroria.mylubancommon.module;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mylubancommon.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

/**
 * 描述：推荐模块适配器
 */

public class RecommendModuleAdapter extends BaseQuickAdapter<ModuleEntity.RecommendModule> {
    /**
     * Built once in the constructor and reused for every row.
     */
    private DisplayImageOptions imageOptions;

    public RecommendModuleAdapter(int layoutResId,
                                  List<ModuleEntity.RecommendModule> data) {
        super(layoutResId, data);
        imageOptions = ImageLoaderHelper.createDiskOptions(-1, -1);
    }

    @Override
    protected void convert(BaseViewHolder helper, ModuleEntity.RecommendModule item) {
        // Only the icon is bound; the view id must exist in the layout passed to the constructor.
        ImageView imageView = helper.getView(R.id.iv_recommend_module_item);
        ImageLoaderHelper.getInstance().display(
                ImageLoaderHelper.getInstance().buildSource(null, item.iconUrl),
                imageView, imageOptions);
    }
}
