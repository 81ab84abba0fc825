/*
 * A title bar that inflates view_home_topbar into itself and exposes a back button, two right-hand
 * buttons, a clickable title area and an arrow image. Every constructor runs initViews, which
 * sizes the status-bar spacer and binds the views. It also forwards each click to the listener
 * registered through the matching setter, doing nothing when none is set. setup sets the title,
 * the three button images and the background in one call, and a negative drawable id hides a
 * button. Subclasses reach the views and popShowListener through the protected fields.
 */
package com.selroria.survey.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.survey.R;

/** 根据需求适配的topbar
 */

public class HomeTopbar extends FrameLayout {

    // 控件
    protected LinearLayout titleLayout;
    protected TextView titleText;
    protected ImageButton backBtn, rightBtn, rightBtn2;
    protected ImageView arrowIv;

    // 监听器
    private FirstClickListener firstClickListener;
    private SecondClickListener secondClickListener;
    private ThirdClickListener thirdClickListener;
    private TitleClickListener titleClickListener;
    /**
     * Only stored here; subclasses call it when their popup opens or closes.
     */
    protected PopShowListener popShowListener;

    /**
     * Spacer at the top of the layout that reserves the status bar's height.
     */
    private View topView;

    public void setOnPopShowListener(PopShowListener listener) {
        this.popShowListener = listener;
    }

    public interface FirstClickListener {
        void onFirstClick();
    }

    public interface SecondClickListener {
        void onSecondClick();
    }

    public interface ThirdClickListener {
        void onThirdClick();
    }

    public interface TitleClickListener {
        void onTitleClick();
    }

    public interface PopShowListener {
        void onPopShow(boolean isShow);
    }

    public HomeTopbar(Context context) {
        super(context);
        initViews();
    }

    public HomeTopbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public HomeTopbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Example: setup(back, filter, -1, "Title", bg) shows the back button and the first right
     * button, hides the second right button and sets the title; a background of -1 is left
     * unchanged.
     */
    public void setup(int firstDrawableId, int secondDrawableId, int thirdDrawableId, String title, int resId) {
        setTitle(title);
        setFirstBtnUI(firstDrawableId);
        setSecondBtnUI(secondDrawableId);
        setThirdBtnUI(thirdDrawableId);
        setParentBackgroundColor(resId);
    }

    public void setTitle(String title) {
        // A null title leaves the current text in place.
        if (title != null) {
            titleText.setText(title);
        }
    }

    public void setFirstBtnUI(int drawableId) {
        // A negative id removes the back button with GONE, so it takes no space.
        if (drawableId < 0)
            backBtn.setVisibility(GONE);
        else {
            backBtn.setVisibility(VISIBLE);
            backBtn.setImageResource(drawableId);
        }
    }

    public void setSecondBtnUI(int drawableId) {
        // A negative id uses INVISIBLE, so ib_right keeps its space and the title does not shift.
        if (drawableId < 0)
            rightBtn.setVisibility(INVISIBLE);
        else {
            rightBtn.setVisibility(VISIBLE);
            rightBtn.setImageResource(drawableId);
        }
    }

    public void setThirdBtnUI(int drawableId) {
        // Same rule as setSecondBtnUI, applied to ib_right2.
        if (drawableId < 0)
            rightBtn2.setVisibility(INVISIBLE);
        else {
            rightBtn2.setVisibility(VISIBLE);
            rightBtn2.setImageResource(drawableId);
        }
    }

    /**
     * A negative id hides the arrow; subclasses use this to switch between the up and down arrows.
     */
    protected void setArrowDrawable(int drawable) {
        if (drawable < 0) {
            arrowIv.setVisibility(GONE);
        } else {
            arrowIv.setVisibility(VISIBLE);
            arrowIv.setImageResource(drawable);
        }
    }

    public LinearLayout getTitleLnly() {
        return titleLayout;
    }

    public ImageView getArrowIv() {
        return arrowIv;
    }

    public void setOnFirstBtnClickListener(FirstClickListener listener) {
        this.firstClickListener = listener;
    }

    public void setOnSecondBtnClickListener(SecondClickListener listener) {
        this.secondClickListener = listener;
    }

    public void setOnThirdBtnClickListener(ThirdClickListener listener) {
        this.thirdClickListener = listener;
    }

    public void setOnTitleClickListener(TitleClickListener listener) {
        this.titleClickListener = listener;
    }

    private void initViews() {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_home_topbar, this);
        topView = findViewById(R.id.topbar_top);

        // Before Lollipop the spacer is removed; from Lollipop on, its height is the status bar
        // height from DensityUtil.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            topView.setVisibility(GONE);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.getStatusBarHeight(getContext()));
            topView.setLayoutParams(params);
        }

        backBtn = (ImageButton) findViewById(R.id.ib_left);
        rightBtn = (ImageButton) findViewById(R.id.ib_right);
        rightBtn2 = (ImageButton) findViewById(R.id.ib_right2);
        titleLayout = (LinearLayout) findViewById(R.id.lnly_title);
        titleText = (TextView) findViewById(R.id.tv_title);
        arrowIv = (ImageView) findViewById(R.id.iv_arrow);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HomeTopbar.this.firstClickListener != null) {
                    HomeTopbar.this.firstClickListener.onFirstClick();
                }
            }
        });
        // ib_right is styled by setSecondBtnUI but its clicks go to ThirdClickListener, while
        // ib_right2, styled by setThirdBtnUI, reports to SecondClickListener.
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HomeTopbar.this.thirdClickListener != null) {
                    HomeTopbar.this.thirdClickListener.onThirdClick();
                }
            }
        });
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HomeTopbar.this.titleClickListener != null) {
                    HomeTopbar.this.titleClickListener.onTitleClick();
                }
            }
        });
        rightBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HomeTopbar.this.secondClickListener != null) {
                    HomeTopbar.this.secondClickListener.onSecondClick();
                }
            }
        });
    }

    /**
     * 设置顶部背景
     * @param resId 背景资源, 为 -1 时不设置
     */
    private void setParentBackgroundColor(int resId) {
        // -1 is the only value that skips; the view is looked up with the lbcommon R id and must
        // be a LinearLayout for the cast.
        if (resId != -1) {
            LinearLayout parent = (LinearLayout) findViewById(com.selroria.lbcommon.R.id.topbar_parent);
            parent.setBackgroundResource(resId);
        }
    }
}
