/*
 * Binds each recommended module by loading its icon from iconUrl into one image view, using image
 * options created once in the constructor and shared by every item.
 */
package com.selroria.mylubancommon.module;

import android.widget.ImageView;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mylubancommon.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

/**
 * 描述：推荐模块适配器
 */

public class RecommendModuleAdapter extends c_2<ModuleEntity.RecommendModule> {
    private DisplayImageOptions imageOptions;

    public RecommendModuleAdapter(int layoutResId,
                                  List<ModuleEntity.RecommendModule> data) {
        super(layoutResId, data);
        // Built once, so every bind reuses the same options instead of creating them per item.
        imageOptions = ImageLoaderHelper.createDiskOptions(-1, -1);
    }

    @Override
    protected void a(e_2 helper, ModuleEntity.RecommendModule item) {
        // Only the icon is bound; the item's name and URLs are not used here.
        ImageView imageView = helper.a(R.id.iv_recommend_module_item);
        ImageLoaderHelper.getInstance().display(
                ImageLoaderHelper.getInstance().buildSource(null, item.iconUrl),
                imageView, imageOptions);
    }
}
