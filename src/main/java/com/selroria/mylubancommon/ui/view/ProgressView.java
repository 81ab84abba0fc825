/*
 * Draws a flat gradient bar whose filled width is the progress percentage of the screen width.
 * setProgress stores the value, hides the view at 100 and triggers onDraw.
 */
package com.selroria.mylubancommon.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import com.selroria.lubanmobile.util.DensityUtil;

public class ProgressView extends View {

    private Paint paint;

    private int progress = 0;

    private float screenWidth;

    public ProgressView(Context context) {
        super(context);
        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Only exactly 100 hides the bar; any other value, including 0, leaves it visible.
        this.setVisibility(this.progress == 100 ? View.INVISIBLE : View.VISIBLE);
        invalidate();
    }

    private void init(Context context) {
        // The context must be an Activity, since it is cast to one to read the screen size.
        Pair<Integer, Integer> pair = DensityUtil.getScreenSize((Activity) context);
        screenWidth = pair.first;
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(200);
        paint.setShader(new LinearGradient(0, 0, getMeasuredWidth(), 0, Color.parseColor("#dfe1f9"), Color.parseColor("#d7d5f1"), Shader.TileMode.CLAMP));
        // Width scales with screen width, not view width: progress 40 on a 1080-pixel screen fills
        // 432 pixels.
        canvas.drawRect(0, 0, progress * (screenWidth / 100), getHeight(), paint);
    }
}
