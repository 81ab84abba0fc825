/*
 * Binds one Module to a grid cell: its name text, the add and delete badges, a new badge, and the
 * function icon. When editable, the result of a() decides whether the add or the delete badge
 * shows; when not editable, both are hidden. The icon is a bundled drawable for the "-1" entry and
 * for three specific type-2 ids. Any other module of type 1 or 2 loads its icon from iconUrl, with
 * the shared display options.
 */
package com.selroria.mylubancommon.module;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.f;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.database.Module;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class ModuleAdapter extends f<Module> {

    /**
     * A single options object, created with the adapter and reused for every icon load it makes.
     */
    private DisplayImageOptions imageOptions = ImageLoaderHelper.createDiskOptions(-1, -1);
    /**
     * False with the two-argument constructor, which ModuleRecyclerView uses. The edit screen
     * passes true.
     */
    private boolean editable;

    public ModuleAdapter(int layoutResId, List<Module> datas) {
        super(layoutResId, datas);
    }

    public ModuleAdapter(int layoutResId, List<Module> datas, boolean editable) {
        super(layoutResId, datas);
        this.editable = editable;
    }

    @Override
    protected void a(e_2 helper, Module item) {
        helper.a(R.id.tv_function, item.getModuleName());
        if (editable) {
            if (a()) {
                helper.e(R.id.iv_module_add, View.GONE);
                helper.e(R.id.iv_module_delete, View.VISIBLE);
            } else {
                helper.e(R.id.iv_module_add, View.VISIBLE);
                helper.e(R.id.iv_module_delete, View.GONE);
            }
        } else {
            helper.e(R.id.iv_module_add, View.GONE);
            helper.e(R.id.iv_module_delete, View.GONE);
        }
        // The new badge appears only outside edit mode, and only while the module's sync flag is
        // set. The edit grids therefore never show it.
        helper.e(R.id.iv_module_new, item.getSyncFlag() && !editable ? View.VISIBLE : View.GONE);
        ImageView view = helper.a(R.id.iv_function);
        // "-1" is the id of the trailing entry that ModuleRecyclerView appends. It always gets the
        // bundled more icon, whatever its type.
        if (item.getModuleId().equals("-1")) {
            view.setImageResource(R.drawable.ic_module_more);
        } else {
            if (item.getType() == 1) {
                // Cleared before the async load so a recycled view does not keep an earlier item's
                // icon. With an empty iconUrl it stays blank.
                view.setImageResource(0);
                if (!TextUtils.isEmpty(item.getIconUrl())) {
                    ImageLoaderHelper.getInstance().display(ImageLoaderHelper.getInstance().buildSource(null, item.getIconUrl()), view, imageOptions);
                }
            } else if (item.getType() == 2) {
                // Type 2 items with one of these three module ids get bundled icons. Any other id
                // falls back to the iconUrl image, as type 1 does.
                switch (item.getModuleId()) {
                    case "7e6c8d00bb53871e96d70c6a84cc1968":
                        helper.a(R.id.iv_function, R.drawable.ic_module_comp);
                        break;
                    case "8000f187a5d4f41f098c85c81d0d83d7":
                        helper.a(R.id.iv_function, R.drawable.ic_module_model);
                        break;
                    case "3bf3c0a8d631d93aee55e4e47e2b2109":
                        helper.a(R.id.iv_function, R.drawable.ic_module_node);
                        break;
                    default:
                        view.setImageResource(0);
                        if (!TextUtils.isEmpty(item.getIconUrl())) {
                            ImageLoaderHelper.getInstance().display(ImageLoaderHelper.getInstance().buildSource(null, item.getIconUrl()), view, imageOptions);
                        }
                }
            }
        }
    }
}
