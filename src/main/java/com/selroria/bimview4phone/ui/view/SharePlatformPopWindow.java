/*
 * Share popup with a grid that has one cell per icon and name pair, bound through a SimpleAdapter,
 * and a cancel button that dismisses it. The constructor sets the column count to the number of
 * icons, so all cells sit in one row. Cell clicks go to the listener passed through
 * setOnItemClickListener, and the position is the index into the icons array.
 */
package com.selroria.bimview4phone.ui.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.selroria.bimview4phone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 底部弹出的分享平台选择，图标与名称一一对应
 */
public class SharePlatformPopWindow extends PopupWindow {
    private final GridView gridView;

    public SharePlatformPopWindow(Activity activity, int[] icons, String[] names) {
        super(LayoutInflater.from(activity).inflate(R.layout.popwin_share_platform, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));
        setOutsideTouchable(true);
        List<Map<String, Object>> items = new ArrayList<>();
        // The loop walks icons, so names must be at least as long. Extra names are ignored, and a
        // shorter names array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < icons.length; i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("icon", icons[i]);
            item.put("name", names[i]);
            items.add(item);
        }
        gridView = (GridView) getContentView().findViewById(R.id.gv_share_platform);
        // One column per platform keeps every cell in a single row.
        gridView.setNumColumns(icons.length);
        // The "icon" value is an Integer resource id, which SimpleAdapter sets on the ImageView as
        // an image resource.
        gridView.setAdapter(new SimpleAdapter(activity, items, R.layout.listitem_share_platform,
                new String[]{"icon", "name"}, new int[]{R.id.iv_share_platform, R.id.tv_share_platform}));
        getContentView().findViewById(R.id.tv_share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The position given to the listener indexes icons and names in the order passed to the
     * constructor.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        gridView.setOnItemClickListener(listener);
    }
}
