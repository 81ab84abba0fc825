/*
 * Shows a list of options in a popup below an anchor view. Each public show method turns its
 * source items (layers, layouts or plain strings) into PopupOption rows and passes them to show.
 * show inflates fresh content and hands the rows, the popup itself, the list type and the listener
 * to a LayerLayoutAdapter. Because each call replaces the content view, one instance can show any
 * of the three lists in turn.
 */
package com.selroria.drawings.ui.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selroria.drawings.R;
import com.selroria.drawings.common.DrawingDefine;
import com.selroria.drawings.ui.adapter.LayerLayoutAdapter;
import com.selroria.lubanmobile.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * DWG图纸的图层、布局及功能选择菜单，显示在锚点按钮处
 */
public class DwgPopupMenu extends PopupWindow {

    public enum PopupMenuType {
        LAYER, LAYOUT, FUNCTION
    }

    /**
     * One row for any of the lists; function rows set only name, so their id and color stay 0 and
     * checked stays false.
     */
    public static class PopupOption {
        public long id;
        public String name;
        public int color;
        public boolean checked;
    }

    private final Activity activity;
    private final LayerLayoutAdapter.LayerOptionListener listener;

    public DwgPopupMenu(Activity activity, LayerLayoutAdapter.LayerOptionListener listener) {
        // 200 dp wide, converted to pixels for this activity's density, and only as tall as the
        // list needs.
        super(DensityUtil.dp2px(activity, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
        this.activity = activity;
        this.listener = listener;
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        // With a background set, a touch outside dismisses the popup; being focusable it also
        // receives key events such as back.
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /** 图层：勾选表示可见 */
    public void showLayers(View anchor, List<DrawingDefine.Layer> layers) {
        List<PopupOption> options = new ArrayList<>();
        for (DrawingDefine.Layer layer : layers) {
            PopupOption option = new PopupOption();
            option.id = layer.id;
            option.name = layer.name;
            option.color = layer.color;
            option.checked = layer.visible;
            options.add(option);
        }
        show(anchor, options, PopupMenuType.LAYER);
    }

    /** 布局：勾选表示当前布局 */
    public void showLayouts(View anchor, List<DrawingDefine.Layout> layouts) {
        List<PopupOption> options = new ArrayList<>();
        for (DrawingDefine.Layout layout : layouts) {
            PopupOption option = new PopupOption();
            option.id = layout.id;
            option.name = layout.name;
            option.checked = layout.isAcitive;
            options.add(option);
        }
        show(anchor, options, PopupMenuType.LAYOUT);
    }

    public void showFunctions(View anchor, List<String> functions) {
        List<PopupOption> options = new ArrayList<>();
        for (String function : functions) {
            PopupOption option = new PopupOption();
            option.name = function;
            options.add(option);
        }
        show(anchor, options, PopupMenuType.FUNCTION);
    }

    private void show(View anchor, List<PopupOption> options, PopupMenuType type) {
        // Inflated with no parent, so the width and height given in the constructor size the
        // window.
        View content = LayoutInflater.from(activity).inflate(R.layout.popup_drawing_option, null);
        ListView listView = (ListView) content.findViewById(R.id.lv_option);
        listView.setAdapter(new LayerLayoutAdapter(activity, this, R.layout.listitem_drawing_option, options, type, listener));
        setContentView(content);
        showAsDropDown(anchor);
    }
}
