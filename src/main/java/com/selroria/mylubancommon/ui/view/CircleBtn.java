/*
 * Compound button made of an ImageButton ringed by two circle views whose size, color and count
 * come from XML attributes. Pressing the button plays a short scale-in on the inner ring and then
 * on the outer ring. Releasing hides the rings at once unless need_stay is set, and again 100 ms
 * later if the button is not selected.
 */
package com.selroria.mylubancommon.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.R;

public class CircleBtn extends RelativeLayout implements View.OnTouchListener {

    private RelativeLayout layout;
    private ImageButton button;
    private View outsideCircle;
    private View insideCircle;
    private int circleColor;
    private int srcResId;
    private int btnSize;
    private int circleNum;
    private boolean needStay;
    private GradientDrawable outsideBg;
    private GradientDrawable insideBg;

    public CircleBtn(Context context) {
        // This delegates to the two-argument constructor, which inflates the layout and reads
        // attributes. After the three-argument one, button and both circle drawables are null, so
        // setColors and touch handling have nothing to work on.
        this(context, null);
    }

    public CircleBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attribute defaults are a black circle color, no image (0), size 0, two circles and
        // need_stay false. getDimension returns pixels, which are truncated to int here.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ibnAnimator);
        circleColor = ta.getColor(R.styleable.ibnAnimator_circle_color, Color.BLACK);
        srcResId = ta.getResourceId(R.styleable.ibnAnimator_src, 0);
        btnSize = (int) ta.getDimension(R.styleable.ibnAnimator_btn_size, 0);
        //圈圈的个数
        circleNum = ta.getInteger(R.styleable.ibnAnimator_cir_num, 2);
        //默认是fasle
        needStay = ta.getBoolean(R.styleable.ibnAnimator_need_stay, false);

        //创建layout
        this.layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.ibtn_layout, this);
        // inflate with this as the root attaches the layout and returns this, so layout is the
        // CircleBtn itself and these lookups search its children.
        this.outsideCircle = this.layout.findViewById(R.id.outside_circle);
        this.insideCircle = this.layout.findViewById(R.id.inside_circle);
        this.button = (ImageButton) this.layout.findViewById(R.id.ibtn_self);
        // These casts require the circle backgrounds to be GradientDrawables; recoloring later
        // goes through setColor.
        this.outsideBg = (GradientDrawable) this.outsideCircle.getBackground();
        this.insideBg = (GradientDrawable) this.insideCircle.getBackground();

        //设置资源
        this.button.setBackgroundResource(this.srcResId);
        setViewSize(this.button, this.btnSize);
        //设置圈圈的大小
        if (this.circleNum == 1) {
            // With one circle, the outer ring gets size 0 and the inner ring gets btnSize plus
            // dp2px(6) at alpha 100 of 255. Any other count, including 0 or 3, gets the two-ring
            // sizes of btnSize plus dp2px(16) and dp2px(8).
            setViewSize(this.outsideCircle, 0);
            setViewSize(this.insideCircle, btnSize + DensityUtil.dp2px(context, 6));
            this.insideBg.setAlpha(100);
        } else {
            setViewSize(this.outsideCircle, btnSize + DensityUtil.dp2px(context, 16));
            setViewSize(this.insideCircle, btnSize + DensityUtil.dp2px(context, 8));
        }
        //设置圈圈背景颜色
        this.outsideBg.setColor(circleColor);
        this.insideBg.setColor(circleColor);
        setClickable(true);
        setFocusable(true);
        // The listener sits on the inner ImageButton, not on this layout, and onTouch returns
        // false so the button still handles the event itself.
        button.setOnTouchListener(this);

        ta.recycle();
    }

    public CircleBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setColors(int srcId, int styleColor) {
        // Replaces the button image and recolors both rings, leaving sizes and need_stay as they
        // were.
        this.button.setBackgroundResource(srcId);
        this.outsideBg.setColor(styleColor);
        this.insideBg.setColor(styleColor);
    }

    private void setViewSize(View view, int btnSize) {
        // The cast requires the view's parent to be a RelativeLayout. Width and height get the
        // same value, and 0 collapses the view.
        RelativeLayout.LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.width = btnSize;
        params.height = btnSize;
        view.setLayoutParams(params);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //开始动画
                ScaleAnimation anim = createScaleAnimation(0.75f, 1.0f, 0.75f, 1.0f, 25);
                // The inner ring grows from 75% to full size around its center over 25 ms, and
                // fill-after holds it at full size.
                insideCircle.startAnimation(anim);
                insideCircle.setVisibility(VISIBLE);

                //设置动画监听
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When a release with need_stay false has already hidden the inner ring
                        // within those 25 ms, the outer ring is not started, so a quick tap shows
                        // at most the inner ring.
                        if (insideCircle.isShown()) {
                            ScaleAnimation anim2 = createScaleAnimation(0.88f, 1.0f, 0.88f, 1.0f, 75);
                            outsideCircle.startAnimation(anim2);
                            outsideCircle.setVisibility(VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //是否默认在选中状态
                if (!needStay) {
                    // With need_stay false the rings vanish on release; with it true they stay
                    // until the delayed check below.
                    resetCircles();
                }
                //释放view,过100毫秒后如果btn不在选中状态，则重置circle
                AppContext.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked 100 ms after release: a button selected by then keeps its rings.
                        // Otherwise the rings are reset, which repeats the immediate reset when
                        // need_stay is false.
                        if (!CircleBtn.this.button.isSelected()) {
                            CircleBtn.this.resetCircles();
                        }
                    }
                }, 100);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 创建动画
     */
    public static ScaleAnimation createScaleAnimation(float fromX, float toX, float fromY, float toY, int duration) {
        // A pivot of 0.5 relative to self is the view's center, and fill-after holds the end scale
        // until the animation is cleared.
        ScaleAnimation anim = new ScaleAnimation(fromX, toX, fromY, toY, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        return anim;
    }

    /**
     * 重置圈圈
     */
    public void resetCircles() {
        if (insideCircle != null) {
            //停止动画
            insideCircle.setAnimation(null);
            // Detaching and clearing the fill-after animation drops the ring's held scale.
            // INVISIBLE hides the ring while keeping its space in the layout.
            insideCircle.clearAnimation();
            insideCircle.setVisibility(INVISIBLE);
        }
        if (outsideCircle != null) {
            //停止动画
            outsideCircle.setAnimation(null);
            outsideCircle.clearAnimation();
            outsideCircle.setVisibility(INVISIBLE);
        }
    }
}
