/*
 * Draws a white cover over the whole view and, once startRipple runs, cuts a growing hole out of
 * it. The animator writes radius on every frame and invalidates, and onDraw rebuilds the path from
 * that radius; when the animation ends the view becomes GONE.
 */
package com.selroria.mobileui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A cover over content that is still loading. startRipple opens a transparent circle from the
 * centre until the content is uncovered, then hides the view.
 */
public class TranspCircle extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Stays 0 until startRipple; at 0 no hole is cut and the cover is solid.
     */
    private float radius;

    public TranspCircle(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
    }

    public TranspCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void startRipple() {
        // Half the diagonal reaches the corners from the centre: a 300 by 400 view gives 250. Call
        // after layout; a zero size gives 0, so no hole opens and the view just hides after 500
        // ms.
        float maxRadius = (float) Math.hypot(getWidth(), getHeight()) / 2f;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, maxRadius);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE stops this view from covering the content or taking layout space once the
                // content is uncovered.
                setVisibility(GONE);
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        // With even-odd fill the circle inside the rectangle is covered twice and left unpainted,
        // which forms the hole.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (radius > 0) {
            path.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        }
        canvas.drawPath(path, paint);
    }
}
