/*
 * Builds one bubble per addBubble call from the comp_bubble layout, positions it through the
 * subclass's layoutBubble, inserts it into a caller-supplied RelativeLayout and animates it in.
 * The bubble first plays an animation set holding translateAnim; when that ends, a 200 ms
 * ValueAnimator pushes its top margin down by up to 14 px, and the end of that push fires
 * BubbleOperateListener.onShowComplete. Every created bubble is appended to bubbleViews, but
 * dismissBubbleAnimated and removeBubble act only on the oldest entry and drop it from the list.
 * The per-bubble fields are overwritten on each addBubble call, so they refer to the most recently
 * added bubble.
 */
package com.selroria.mylubancommon.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.util.AnimationFactory;

import java.util.ArrayList;
import java.util.List;

public abstract class BubbleMenuView extends LinearLayout {
    /**
     * Reassigned by every addBubble call. Together with bubbleButton, bubbleLabel and
     * bubbleLayoutParams it describes only the latest bubble, while bubbleViews keeps them all.
     */
    protected RelativeLayout bubbleView;
    protected RelativeLayout.LayoutParams bubbleLayoutParams;
    protected CircleBtn bubbleButton;
    protected TextView bubbleLabel;
    protected BubbleOperateListener operateListener;
    protected ScaleAnimation scaleAnim;
    /**
     * This class never assigns it, yet addBubble adds it to the bubble's animation set.
     * layoutBubble runs before that point, so a subclass can set it there.
     */
    protected TranslateAnimation translateAnim;
    protected int iconResId = -1;
    protected String text;

    /**
     * Bubbles in insertion order. Index 0 is the oldest and is the only entry the dismiss and
     * remove methods look at.
     */
    protected List<View> bubbleViews = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Pixel sizes converted from dp in the constructor. This class never reads them; they stay
     * protected for subclass layout code.
     */
    protected int sizeLarge;
    protected int sizeTiny;
    protected int sizeMedium;
    protected int radiusFar;
    protected int radiusNear;
    protected int sizeSmall;

    public BubbleMenuView(Context context, int icon, String title) {
        super(context);
        // Kept so that each addBubble call can inflate a fresh bubble view.
        inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iconResId = icon;
        text = title;
        sizeLarge = DensityUtil.dp2px(context, 54.0f);
        sizeTiny = DensityUtil.dp2px(context, 4.0f);
        sizeMedium = DensityUtil.dp2px(context, 42.0f);
        radiusFar = DensityUtil.dp2px(context, 100.0f);
        radiusNear = DensityUtil.dp2px(context, 84.0f);
        sizeSmall = DensityUtil.dp2px(context, 24.0f);
    }

    public void addBubble(final RelativeLayout parent, Point triggerPoint, int visibleMenuCount, final int index) {
        // Inflating with a null root gives the view no layout params from the XML root. The params
        // built below are the ones that apply.
        bubbleView = (RelativeLayout) inflater.inflate(R.layout.comp_bubble, null);
        bubbleViews.add(bubbleView);
        bubbleButton = (CircleBtn) bubbleView.findViewById(R.id.component_imgBtn);
        bubbleLabel = (TextView) bubbleView.findViewById(R.id.tv_component);
        bubbleButton.setBackgroundResource(iconResId);
        bubbleLabel.setText(text);

        // Fresh WRAP_CONTENT params are created before layoutBubble, so the subclass only fills in
        // margins or rules. baseTopMargin below is read from whatever it set.
        bubbleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.layoutBubble(triggerPoint, visibleMenuCount, index);
        bubbleView.setLayoutParams(bubbleLayoutParams);
        AnimationSet animationSet = new AnimationSet(true);
        scaleAnim = AnimationFactory.createScale(0.5f, 1.2f, 0.5f, 1.2f, 45);

        final RelativeLayout animatedBubble = bubbleView;
        // Captured once, so each frame writes base plus the current value rather than adding to
        // the previous frame's margin. An animated value of 7.6 gives base + 7.
        final int baseTopMargin = bubbleLayoutParams.topMargin;
        // Started only when the translate set ends. Over 200 ms the top margin moves from base to
        // base + 14 px, and its end reports onShowComplete.
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 14f);
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float deltaValue = (float) animation.getAnimatedValue();
                if (animatedBubble == null) {
                    return;
                }
                // offset the bubble from its laid-out top margin by the current animated value
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animatedBubble.getLayoutParams();
                params.topMargin = baseTopMargin + (int) deltaValue;
                animatedBubble.requestLayout();
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (operateListener != null) {
                    operateListener.onShowComplete();
                }
            }
        });

        animationSet.addAnimation(translateAnim);
        // fillAfter keeps the bubble at the translated end position once the set finishes, where
        // the margin animation then continues.
        animationSet.setFillAfter(true);
        bubbleView.startAnimation(animationSet);

        final ScaleAnimation scaleBackAnim = AnimationFactory.createScale(1.2f, 1.0f, 1.2f, 1.0f, 10);
        // Chains the two movements: the set's end starts the margin animator, so the drop begins
        // only after the translation.
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                valueAnimator.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        scaleBackAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (operateListener != null) {
                    operateListener.onShowComplete();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Index 6 fixes the bubble's drawing order among its siblings. The parent must already
        // hold at least six children, or ViewGroup.addView throws IndexOutOfBoundsException.
        parent.addView(bubbleView, 6, bubbleLayoutParams);

        // The click target is the ibtn_self child inside the CircleBtn. A click only reports
        // onCloseClick; removing the bubble is left to the listener.
        bubbleButton.findViewById(R.id.ibtn_self).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (operateListener != null) {
                            operateListener.onCloseClick();
                        }
                    }
                }
        );

    }

    /**
     * Slides the oldest bubble using AnimationFactory's reverse translation with trans as the last
     * offset, then removes it from the parent and the list once the animation ends.
     */
    public void dismissBubbleAnimated(final RelativeLayout parent, final int trans) {
        if (bubbleViews.size() > 0) {
            TranslateAnimation anim = AnimationFactory.createTranslateReverse(0, 0, 0, trans, 260);
            final RelativeLayout bubble = (RelativeLayout) bubbleViews.get(0);

            // Only a VISIBLE first bubble is handled. An empty list or a hidden first bubble
            // leaves everything unchanged.
            if (null != bubble && bubble.getVisibility() == View.VISIBLE) {
                bubble.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Rechecked because removeBubble may run during the animation. In that
                        // case the bubble is already INVISIBLE and removed, so nothing is removed
                        // twice.
                        if (null != bubble && bubble.getVisibility() == View.VISIBLE) {
                            bubble.setVisibility(INVISIBLE);
                            parent.removeView(bubble);
                            bubbleViews.remove(bubble);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

        }
    }

    /**
     * Same selection rule as dismissBubbleAnimated, but the oldest visible bubble is hidden and
     * removed at once, without animation.
     */
    public void removeBubble(final RelativeLayout parent) {
        if (bubbleViews.size() > 0) {
            final RelativeLayout bubble = (RelativeLayout) bubbleViews.get(0);
            if (null != bubble && bubble.getVisibility() == View.VISIBLE) {
                bubble.setVisibility(INVISIBLE);
                parent.removeView(bubble);
                bubbleViews.remove(bubble);
            }
        }
    }

    /**
     * Called once per addBubble with that bubble's new bubbleLayoutParams. The margins and rules
     * set here are applied to the bubble, and its topMargin is the base for the 14 px drop.
     */
    protected abstract void layoutBubble(Point triggerPoint, int visibleMenuCount, int index);

    public void setOnBubbleOperateListener(BubbleOperateListener listener) {
        operateListener = listener;
    }

    /**
     * Callbacks for the latest bubble. onShowComplete comes after the margin drop ends, and
     * onCloseClick comes from a click on ibtn_self.
     */
    public interface BubbleOperateListener {

        void onShowComplete();

        void onCloseClick();

    }

}
