/*
 * Builds a custom top bar by inflating its layout into itself. On Lollipop and later it sizes a
 * top spacer to the status bar height, and below that it hides the spacer. Back-button taps go to
 * an optional listener, and setTitle shows and fills the title.
 */
package com.selroria.bimview4phone.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroria.bimview4phone.R;

public class MonitorDetailTopbar extends FrameLayout {

    private OnBackListener backListener;
    private TextView titleView;

    public MonitorDetailTopbar(Context context) {
        super(context);
        initViews();
    }

    public MonitorDetailTopbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MonitorDetailTopbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * All three constructors call this, so the child views exist as soon as the bar is built.
     */
    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_monitordetail_topbar, this);

        View topView = findViewById(R.id.topbar_top);
        // Below Lollipop the spacer takes no room at all. From Lollipop on, its height is set to
        // the status bar height so the bar's content sits below the status bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            topView.setVisibility(GONE);
        } else {
            topView.setVisibility(VISIBLE);
            topView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, com.selroria.lubanmobile.util.DensityUtil.getStatusBarHeight(getContext())));
        }
        ((ImageButton)findViewById(R.id.ibtn_back)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a listener is set, or after it is set to null, are ignored.
                if (backListener != null)
                    backListener.onBackClick();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title);
    }

    public void setOnBtnListener(OnBackListener listener){
        this.backListener = listener;
    }

    /**
     * The title view is made visible each time, so a title hidden by the layout shows up once this
     * is called.
     */
    public void setTitle(String title) {
        titleView.setVisibility(VISIBLE);
        titleView.setText(title);
    }

    public interface OnBackListener{
        void onBackClick();
    }
}
