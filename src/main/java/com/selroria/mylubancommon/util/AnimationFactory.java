/*
 * Builds preconfigured Android view animations with a caller-given duration in milliseconds. Every
 * method calls setFillAfter(true), so the view keeps the end state once the animation finishes.
 */
package com.selroria.mylubancommon.util;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationFactory {

    public static TranslateAnimation createTranslate(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, final int duration) {
        // The start offsets are absolute pixels and the end offsets are fractions of the view's
        // own size. For example, fromXDelta 0 and toXDelta 1.0 slide the view one full width to
        // the right of its original position.
        TranslateAnimation anim = new TranslateAnimation(
                Animation.ABSOLUTE, fromXDelta, Animation.RELATIVE_TO_SELF, toXDelta,
                Animation.ABSOLUTE, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        return anim;
    }


    public static TranslateAnimation createTranslateReverse(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, final int duration) {
        // The mirror of createTranslate: the start offsets are fractions of the view's size and
        // the end offsets are absolute pixels. So fromXDelta 1.0 with toXDelta 0 slides the view
        // from one width to the right back into place.
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromXDelta, Animation.ABSOLUTE, toXDelta,
                Animation.RELATIVE_TO_SELF, fromYDelta, Animation.ABSOLUTE, toYDelta);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        return anim;
    }

    /**
     * The arguments are scale factors, and scaling is about the view's centre (0.5, 0.5); from 1.0
     * to 0.5 halves the view in place.
     */
    public static ScaleAnimation createScale(float fromX, float toX, float fromY, float toY, final int duration) {
        ScaleAnimation anim = new ScaleAnimation(
                fromX, toX, fromY, toY,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        return anim;
    }
}
