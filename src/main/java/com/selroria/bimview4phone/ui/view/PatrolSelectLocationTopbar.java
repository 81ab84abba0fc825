/*
 * Top bar for the location selection screen. It inflates its layout into this FrameLayout and
 * passes back and confirm taps to a TopbarListener. The title changes only through setTitle. On
 * API 21 and above, a spacer at the top is sized to the status bar height; below 21 it is hidden.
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
import com.selroria.lubanmobile.util.DensityUtil;

public class PatrolSelectLocationTopbar extends FrameLayout {

    private TextView sureView;
    private TextView titleView;
    private TopbarListener listener;

    public PatrolSelectLocationTopbar(Context context) {
        super(context);
        initViews();
    }

    public PatrolSelectLocationTopbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PatrolSelectLocationTopbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Every constructor runs this, so all child views exist before any setter is called. Taps are
     * ignored while no listener is set.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_patrol_selectlocation_topbar, this);
        // 根据sdk 大于等于21显示顶部状态栏 小于21不显示
        View topView = this.findViewById(R.id.topbar_top);
        int currentVersion = Build.VERSION.SDK_INT;
        if (currentVersion < 21) {
            topView.setVisibility(View.GONE);
        } else {
            topView.setVisibility(View.VISIBLE);
            // The LinearLayout params assume the spacer sits inside a LinearLayout.
            topView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.getStatusBarHeight(getContext())));
        }
        LinearLayout rlTopbarParent = (LinearLayout) findViewById(R.id.topbar_parent);
        rlTopbarParent.setBackgroundResource(R.drawable.topbar_bg1);

        ImageButton ibBack = (ImageButton) findViewById(R.id.ibtn_back);
        ibBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBackClick();
                }
            }
        });

        sureView = (TextView) findViewById(R.id.tv_sure);
        sureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSureClick();
                }
            }
        });

        titleView = (TextView) findViewById(R.id.tv_title);
    }

    public void setOnTopbarListener(TopbarListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the title visible on every call, so a title hidden by the layout appears once text is
     * given.
     */
    public void setTitle(String title) {
        titleView.setVisibility(VISIBLE);
        titleView.setText(title);
    }

    public interface TopbarListener {
        void onBackClick();
        void onSureClick();
    }

}
