/*
 * Draws a round colour swatch about 32 dp across. The constructor reads the swatch and ring
 * colours from XML attributes, onMeasure asks for a square, and onDraw paints three concentric
 * discs without calling super, so the radio button's own drawing never appears. setStrokeColor
 * changes the ring and redraws.
 */
package com.selroria.mylubancommon.imgedit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.R;

/**
 * Round colour swatch for an IMGColorGroup: a disc of its colour (attribute image_color) inside a
 * ring of the stroke colour (image_stroke_color), which marks the chosen swatch.
 */
public class IMGColorRadio extends AppCompatRadioButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color;
    private int strokeColor;

    public IMGColorRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IMGColorRadio);
        color = a.getColor(R.styleable.IMGColorRadio_image_color, Color.WHITE);
        strokeColor = a.getColor(R.styleable.IMGColorRadio_image_stroke_color, Color.TRANSPARENT);
        a.recycle();
        // The button drawable and background are removed, so the discs are all that shows.
        setButtonDrawable(null);
        setBackground(null);
    }

    public int getColor() {
        return color;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps 32 dp unless the parent's spec is exact or smaller; for example, an
        // AT_MOST of 24 dp gives 24 dp.
        int size = DensityUtil.dp2px(getContext(), 32);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // For a 32 dp square the radius is 16 dp. The stroke ring then spans 12.8 to 16 dp, a
        // white gap runs down to 10.4 dp, and the colour disc fills the rest. A transparent stroke
        // leaves no visible ring.
        float radius = Math.min(cx, cy);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(strokeColor);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius * 0.8f, paint);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius * 0.65f, paint);
    }
}
