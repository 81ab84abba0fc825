/*
 * Draws a rounded horizontal bar with a grey track, a primary fill for the first 100 percent, a
 * second fill for any part beyond 100, and an optional centred white percentage label. setPercent
 * turns the raw value into both fill lengths and invalidates. onSizeChanged creates the three
 * rectangles that the draw helpers reuse, so drawing relies on a size change having happened
 * first. The corner radius starts at 10dp and becomes four sevenths of the height whenever the
 * height is measured exactly.
 */
package com.selroria.libboss.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.selroria.lubanmobile.util.DensityUtil;

/**
 * <p/>
 * 说明：过程产出-进度条
 */
public class OutPutBar extends View {

	// 宽、高
	private int width,height;
	// 已完成百分比、总进度
	private int percent,progress,extraProgress;
	// 背景画笔、进度画笔
	private Paint textPaint,bgPaint,progressPaint,extraProgressPaint;
	// 是否展示文本
	private boolean textVisible = true;
	// 圆角大小
	private int cornerRadius;
	private RectF bgRect,progressRect,extraRect;

	public OutPutBar(Context context) {
		this(context, null);
	}

	public OutPutBar(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OutPutBar(Context context, @Nullable AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setColor(Color.parseColor("#DFDFE3"));
		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setColor(Color.parseColor("#5C58F9"));
		extraProgressPaint = new Paint();
		extraProgressPaint.setAntiAlias(true);
		extraProgressPaint.setColor(Color.parseColor("#2621ed"));
		cornerRadius = DensityUtil.dp2px(getContext(), 10);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);// 文字设置为白色
		textPaint.setTextSize(DensityUtil.dp2px(getContext(), 12));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		switch (heightMode) {
			case MeasureSpec.EXACTLY:// 精准模式，在布局中指定宽或高
				int heightSize = MeasureSpec.getSize(heightMeasureSpec);
				// Uses integer arithmetic: an exact height of 28px gives 28*4/7 = 16px.
				cornerRadius = heightSize * 4 / 7;
				break;
			default:
				break;
		}

		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
	}

	/**
	 * progress is clamped to 0..100, and any positive value shows at least 5: 3 gives 5, 50 gives
	 * 50, 150 gives 100. extraProgress holds the overflow: 150 gives 50, 250 gives 100, and
	 * anything up to 100 gives 0. The raw percent is kept for the label.
	 */
	public void setPercent(int percent) {
		this.percent = percent;
		if (percent > 100) {
			progress = 100;
		} else if (percent > 5) {
			progress = percent;
		} else if (percent > 0) {
			progress = 5;
		} else {
			progress = 0;
		}

		if(percent > 100 && percent < 200) {
			extraProgress = percent - 100;
		} else if (percent >= 200) {
			extraProgress = 100;
		} else {
			extraProgress = 0;
		}
		invalidate();
	}

	public void setTextVisible(boolean visible) {
		this.textVisible = visible;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w,h,oldw,oldh);
		height = h;
		width = w;

		bgRect = new RectF(0,0,width,height);
		// These widths are only a starting point; drawProgress and drawExtraProgress reset each
		// rectangle from the current values on every draw.
		progressRect = new RectF(0,0, (float) (width * (progress / 100d)), height);
		int tp = progress > 100 ? progress - 100 : 0;
		extraRect = new RectF(0,0, (float) (width * (tp / 100d)), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);
		drawProgress(canvas);
		drawExtraProgress(canvas);
		drawText(canvas);
	}

	private void drawBackground(Canvas canvas) {

		canvas.drawRoundRect(bgRect, cornerRadius,cornerRadius, bgPaint);
	}

	private void drawProgress(Canvas canvas) {
		if(progress > 0) {
			// With a width of 300 and progress 40, the fill spans 0 to 120 pixels.
			float progressWidth = (float) (width * (progress / 100d));
			progressRect.set(0, 0, progressWidth, height);
			canvas.drawRoundRect(progressRect, cornerRadius,cornerRadius, progressPaint);
		}
	}

	private void drawExtraProgress(Canvas canvas) {
		if(extraProgress > 0) {
			// The overflow starts at the left edge and lies on top of the full primary fill, so
			// 150 percent covers the left half in the second colour.
			extraRect.set(0,0, (float) (width * (extraProgress / 100d)), height);
			canvas.drawRoundRect(extraRect, cornerRadius,cornerRadius, extraProgressPaint);
		}
	}

	private void drawText(Canvas canvas) {
		// When the text is hidden, an empty string is measured and drawn, so nothing shows.
		String text = textVisible ? percent + "%" : "";// 根据是否展示文本判断

		Rect bounds = new Rect();// 文字区域(正好包含文字)
		textPaint.getTextBounds(text, 0, text.length(), bounds);

		float x = (float) ((width - bounds.width()) / 2d);
		// The baseline sits half the spare height above the bottom, using integer division. For
		// example, height 40 and text bounds height 12 give 40 - 14 = 26.
		float y = height - (height - bounds.height()) / 2;

		canvas.drawText(text, x, y, textPaint);

	}
}
