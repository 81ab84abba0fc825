/*
 * Dropdown of fixed width that lists check options under an anchor view. showLayers and
 * showFunctions each turn their input into CheckOption rows and pass them to show. show inflates a
 * fresh list on every call and gives the adapter this popup, the mode and the listener. A touch
 * outside closes it, and it is focusable, so it takes key input such as back.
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
import com.selroria.drawings.common.DwgFileHolder;
import com.selroria.drawings.ui.adapter.CheckOptionAdapter;
import com.selroria.lubanmobile.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * PDF图纸的图层及功能选择菜单，显示在锚点按钮处
 */
public class CheckOptionPopup extends PopupWindow {

    /**
     * Tells the adapter which kind of rows it shows. This class passes only LAYER and FUNCTION.
     */
    public enum CheckOptionMode {
        LAYER, LAYOUT, FUNCTION
    }

    /**
     * Row model shared with the adapter. Function rows keep the default id 0 and checked false.
     */
    public static class CheckOption {
        public int id;
        public String name;
        public boolean checked;
    }

    private final Activity activity;
    private final CheckOptionAdapter.CheckOptionListener listener;

    public CheckOptionPopup(Activity activity, CheckOptionAdapter.CheckOptionListener listener) {
        // The width is 200 dp converted to pixels, and the height follows the list.
        super(DensityUtil.dp2px(activity, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
        this.activity = activity;
        this.listener = listener;
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /** 图层：entry.id 为图层序号，checked 为 1 表示可见 */
    public void showLayers(View anchor, List<DwgFileHolder.DwgFileEntry> entries) {
        List<CheckOption> options = new ArrayList<>();
        for (DwgFileHolder.DwgFileEntry entry : entries) {
            CheckOption option = new CheckOption();
            option.id = entry.id;
            option.name = entry.text;
            // Any checked value other than 1 shows the layer unchecked.
            option.checked = entry.checked == 1;
            options.add(option);
        }
        show(anchor, options, CheckOptionMode.LAYER);
    }

    public void showFunctions(View anchor, List<String> functions) {
        List<CheckOption> options = new ArrayList<>();
        for (String function : functions) {
            CheckOption option = new CheckOption();
            option.name = function;
            options.add(option);
        }
        show(anchor, options, CheckOptionMode.FUNCTION);
    }

    private void show(View anchor, List<CheckOption> options, CheckOptionMode mode) {
        // The content is rebuilt on each show, so no rows carry over from an earlier call.
        View content = LayoutInflater.from(activity).inflate(R.layout.popup_drawing_option, null);
        ListView listView = (ListView) content.findViewById(R.id.lv_option);
        listView.setAdapter(new CheckOptionAdapter(activity, this, R.layout.listitem_drawing_option, options, mode, listener));
        setContentView(content);
        showAsDropDown(anchor);
    }
}
