/*
 * Shows a small edit and delete panel floating above a point inside a RelativeLayout. show first
 * hides any earlier placement, positions the panel with left and top margins from updatePosition,
 * adds it to the given layout and remembers that layout so hide can remove it again. Button taps
 * go through ThrottledClickListener with 2000 and call the listener from the latest show with no
 * arguments, so the caller must track which marker the panel belongs to.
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
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.util.ThrottledClickListener;

public class DwgCoMarkerEditView extends FrameLayout {

    public interface CoMarkerEditListener{
        void onEdit();
        void onDelete();
    }

    private LinearLayout editPanel;
    private ImageView editButton;
    private ImageView deleteButton;

    private CoMarkerEditListener listener;

    private RelativeLayout parentLayout;

    /**
     * True between show and hide; lets hide do nothing when the panel is not attached and lets
     * show hide a previous placement first.
     */
    private boolean attached;

    private Context context;
    private int screenWidth;
    private int screenHeight;

    public DwgCoMarkerEditView(Context context) {
        super(context);
        init(context);
    }

    public DwgCoMarkerEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DwgCoMarkerEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void show(RelativeLayout layout, Point point, CoMarkerEditListener listener) {
        if (attached) { // 已经在父容器中，先隐藏
            hide();
        }
        this.listener = listener;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        updatePosition(lp, point);
        setLayoutParams(lp);

        if(layout!=null) {
            // Removing this view first keeps addView from throwing when the panel is still a child
            // of this same layout.
            layout.removeView(this);
        }
        setVisibility(VISIBLE);
        editPanel.setVisibility(VISIBLE);
        layout.addView(this);
        parentLayout = layout;
        attached = true;
    }

    public void hide() {
        if (attached) {
            editPanel.setVisibility(GONE);
            setVisibility(GONE);
            if (parentLayout != null) {
                parentLayout.removeView(DwgCoMarkerEditView.this);
            }
            attached = false;
        }
    }

    private void init(Context context) {
        this.context = context;
        // Screen width is read once here and used by updatePosition to keep the panel on screen;
        // it is not read again if the display changes later.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        this.screenWidth = width;
        this.screenHeight = height;

        LayoutInflater.from(context).inflate(R.layout.dwg_comarker_edit, this);
        editPanel = (LinearLayout) findViewById(R.id.lnly_marker_edit);
        editButton = (ImageView) findViewById(R.id.iv_edit);
        deleteButton = (ImageView) findViewById(R.id.iv_delete);
        editButton.setOnClickListener(new ThrottledClickListener(2000) {
            @Override
            public void onThrottledClick(View v) {
                // Uses the listener passed to the most recent show.
                listener.onEdit();
            }
        });
        deleteButton.setOnClickListener(new ThrottledClickListener(2000) {
            @Override
            public void onThrottledClick(View v) {
                listener.onDelete();
            }
        });
    }

    // 编辑框放在点的上方，横向不超出屏幕
    private void updatePosition(RelativeLayout.LayoutParams lp, Point point){
            // Left starts 70 dp before the point and is kept between 0 and screen width minus 140
            // dp. If 70 dp is 140 px on a 1080 px screen, x = 100 gives -40, raised to 0, and x =
            // 1050 gives 910, lowered to 800.
            int left = point.x - DensityUtil.dp2px(context, 70);
            // Top is y minus the status bar height, 46 dp and another 12 dp; it has no lower
            // bound, so a point near the top gives a negative margin.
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
