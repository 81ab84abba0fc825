/*
 * An image view whose height follows its width through a width-to-height ratio attribute,
 * defaulting to 1. The ratio applies only when the parent gives an exact width; otherwise normal
 * measuring runs.
 */
package com.selroria.libboss.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.selroria.libboss.R;

/**
 * 按宽高比计算高度的图片，默认宽高比为1:1
 */
public class RatioImageView extends android.support.v7.widget.AppCompatImageView {

    /**
     * Width divided by height, read from width_height_ratio; a ratio of 2 on a 300 px width gives
     * 150 px.
     */
    float ratio;

    public RatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
    }

    public void loadAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.RatioImageView);
        ratio = a.getFloat(R.styleable.RatioImageView_width_height_ratio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // heightMeasureSpec is ignored here: a width of 300 with ratio 1.5 gives height 200,
            // and the cast truncates.
            setMeasuredDimension(width, (int) (width / ratio));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
