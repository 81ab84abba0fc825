package com.selroria.lbcommon.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroria.lbcommon.R;
import com.selroria.lubanmobile.util.DensityUtil;

/**
 * The app's title bar: the first button on the left, the title in the middle, the second and third
 * buttons on the right. A drawable id of -1 hides a button; fitStatusBar adds room for a
 * translucent status bar above the bar.
 */
public class TopBar extends FrameLayout {

    public interface OnFirstBtnClickListener {
        void onClick();
    }

    public interface OnSecondBtnClickListener {
        void onClick();
    }

    public interface OnThirdBtnClickListener {
        void onClick();
    }

    private View statusBarSpace;
    private ImageButton firstBtn, secondBtn, thirdBtn;
    private TextView titleText;

    private OnFirstBtnClickListener firstListener;
    private OnSecondBtnClickListener secondListener;
    private OnThirdBtnClickListener thirdListener;

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_topbar, this);
        statusBarSpace = findViewById(R.id.topbar_top);
        firstBtn = (ImageButton) findViewById(R.id.ib_left);
        secondBtn = (ImageButton) findViewById(R.id.ib_right);
        thirdBtn = (ImageButton) findViewById(R.id.ib_right2);
        titleText = (TextView) findViewById(R.id.tv_title);

        firstBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstListener != null) firstListener.onClick();
            }
        });
        secondBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secondListener != null) secondListener.onClick();
            }
        });
        thirdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thirdListener != null) thirdListener.onClick();
            }
        });
    }

    /**
     * Sets the three buttons, the title and the bar's background (-1 keeps the current one).
     */
    public void init(int firstRes, int secondRes, int thirdRes, String title, int bgRes) {
        setFirstBtnUI(firstRes);
        setSecondBtnUI(secondRes);
        setThirdBtnUI(thirdRes);
        setTitle(title);
        if (bgRes != -1) {
            setBackgroundResource(bgRes);
        }
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setFirstBtnUI(int resId) {
        setButton(firstBtn, resId);
    }

    public void setSecondBtnUI(int resId) {
        setButton(secondBtn, resId);
    }

    public void setThirdBtnUI(int resId) {
        setButton(thirdBtn, resId);
    }

    private void setButton(ImageButton button, int resId) {
        if (resId == -1) {
            button.setVisibility(GONE);
        } else {
            button.setImageResource(resId);
            button.setVisibility(VISIBLE);
        }
    }

    /**
     * Lays the bar out again after its buttons or title changed.
     */
    public void refresh() {
        requestLayout();
        invalidate();
    }

    /**
     * Shows a spacer of the status bar's height above the bar, for screens with a translucent
     * status bar.
     */
    public void fitStatusBar() {
        statusBarSpace.getLayoutParams().height = DensityUtil.getStatusBarHeight(getContext());
        statusBarSpace.setVisibility(VISIBLE);
        statusBarSpace.requestLayout();
    }

    public void setOnFirstBtnClickListener(OnFirstBtnClickListener listener) {
        firstListener = listener;
    }

    public void setOnSecondBtnClickListener(OnSecondBtnClickListener listener) {
        secondListener = listener;
    }

    public void setOnThirdBtnClickListener(OnThirdBtnClickListener listener) {
        thirdListener = listener;
    }
}
