/*
 * Shows an edit and delete panel above a point in a RelativeLayout for one text marker. show hides
 * any earlier placement, stores the marker and listener, sets margins from updatePosition and adds
 * the panel to the layout it was given; hide removes it from that layout. The edit and delete
 * buttons hand the stored marker to the listener through plain click listeners, with no
 * throttling.
 */
package com.selroria.drawings.ui.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selroria.drawings.R;
import com.selroria.drawings.common.DrawingDefine;
import com.selroria.lubanmobile.util.DensityUtil;

public class DwgMarkerEditView extends FrameLayout {

    public interface MarkerEditListener{
        void onEdit(DrawingDefine.MakerText marker);
        void onDelete(DrawingDefine.MakerText marker);
    }

    private LinearLayout editPanel;
    private ImageView editButton;
    private ImageView deleteButton;

    /**
     * The marker from the latest show; hide keeps it, so only the next show replaces it.
     */
    private DrawingDefine.MakerText marker;
    private MarkerEditListener listener;

    private RelativeLayout parentLayout;

    /**
     * Guards hide and lets show detach a previous placement before adding the panel again.
     */
    private boolean attached;

    private Context context;
    private int screenWidth;
    private int screenHeight;

    public DwgMarkerEditView(Context context) {
        super(context);
        init(context);
    }

    public DwgMarkerEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DwgMarkerEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void show(DrawingDefine.MakerText marker, RelativeLayout layout, Point point, MarkerEditListener listener) {
        if (attached) { // 已经在父容器中，先隐藏
            hide();
        }
        this.marker = marker;
        this.listener = listener;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        updatePosition(lp, point);
        setLayoutParams(lp);

        if(layout!=null) {
            // Without this, addView would throw if the panel were still a child of the same
            // layout.
            layout.removeView(this);
        }
        editPanel.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        layout.addView(this);
        parentLayout = layout;
        attached = true;
    }

    public void hide() {
        if (attached) {
            editPanel.setVisibility(GONE);
            setVisibility(GONE);
            if (parentLayout != null) {
                parentLayout.removeView(DwgMarkerEditView.this);
            }
            attached = false;
        }
    }

    private void init(Context context) {
        this.context = context;
        // Screen width, taken once when the view is built, bounds the panel's left edge in
        // updatePosition.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        this.screenWidth = width;
        this.screenHeight = height;

        LayoutInflater.from(context).inflate(R.layout.dwg_marker_edit, this);
        editPanel = (LinearLayout) findViewById(R.id.lnly_marker_edit);
        editButton = (ImageView) findViewById(R.id.iv_edit);
        deleteButton = (ImageView) findViewById(R.id.iv_delete);
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the marker stored by show, so both callbacks name the marker the panel
                // was last shown for.
                listener.onEdit(marker);
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete(marker);
            }
        });
    }

    // 编辑框放在点的上方，横向不超出屏幕
    private void updatePosition(RelativeLayout.LayoutParams lp, Point point){
            // Left starts 70 dp before the point and stays within 0 to screen width minus 140 dp.
            // With 70 dp as 140 px on a 720 px screen, x = 700 gives 560, above the limit of 440,
            // so 440 is used.
            int left = point.x - DensityUtil.dp2px(context, 70);
            // Subtracts the status bar height plus 46 dp and 12 dp from y; nothing stops the
            // result going negative.
            int top = point.y - DensityUtil.getStatusBarHeight(context) - DensityUtil.dp2px(context, 46) - DensityUtil.dp2px(context, 12);
            if(left<=0){
                left=0;
            }
            if(left>screenWidth-DensityUtil.dp2px(context, 140)){
                left = screenWidth-DensityUtil.dp2px(context, 140);
            }
            lp.setMargins(left, top, 0, 0);
    }

}
