/*
 * Draws a circular progress indicator in two phases. setProgress drives a clockwise arc and a
 * percentage; once progress reaches its maximum it starts a repeating animation that slides a wave
 * sideways inside a filled circle. setLoadProgress then raises the wave level, takes over the
 * percentage text, and ends the animation at its own maximum. Each frame is built on an offscreen
 * bitmap created in onSizeChanged, where SRC_IN paints limit the wave and arc to pixels already
 * drawn, and is then copied onto the view's canvas over two background bitmaps. onSizeChanged must
 * run before onDraw because it creates the buffer and the rectangles.
 */
package com.selroria.bimview4phone.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.selroria.bimview4phone.R;
import com.selroria.lubanmobile.util.DensityUtil;

public class RoundProgressBar extends View
{

	/**
	 * 画笔对象
	 */
	private Paint roundPaint, textPaint, progressPaint, fillPaint, wavePaint, bitmapPaint;

	/**
	 * 圆环的颜色
	 */
	private int roundColor;

	/**
	 * 圆环进度的颜色
	 */
	private int roundProgressColor;

	/**
	 * 中间进度百分比的字符串的颜色
	 */
	private int textColor;

	/**
	 * 中间进度百分比的字符串的字体
	 */
	private float textSize;

	/**
	 * 圆环的宽度
	 */
	private int roundWidth;

	/**
	 * 最大进度
	 */
	private int maxProgress = 100, maxLoadProgress = 100;

	/**
	 * 是否显示中间的进度
	 */
    private boolean textDisplayable;


    /**
     * Second-phase value in 0..maxLoadProgress; it sets the wave height and, once progress is
     * full, the displayed percentage.
     */
    private int loadProgress;

	/**
	 * 当前进度
	 */
	private int progress;

    /**
     * 进度的风格
     */
	private int style;

	/**
	 * Stored in onSizeChanged; the draw methods read these instead of getWidth and getHeight.
	 */
	private int viewWidth, viewHeight;

	private RectF roundRect, progressRect;

	/**
	 * Created once by startLoadAnimation and reused; cancelled on detach.
	 */
	private ValueAnimator loadAnimator;

	/**
	 * waveCount is the number of 350px wavelengths drawn; waveOffset is the animated sideways
	 * shift, 0..350.
	 */
	private int waveCount, waveOffset;

	private Path wavePath;

	/**
	 * Pixel sizes from 20dp and 77dp set in initPaints; padding insets the filled circle and the
	 * wave, and radius sizes both ring rectangles.
	 */
	private int padding, radius;

	/**
	 * bufferBitmap is the offscreen frame at view size; the other two are decoded once from
	 * drawables and drawn unscaled at the top-left corner.
	 */
	private Bitmap bufferBitmap, bgBitmap, progressBitmap;

	private Canvas bufferCanvas;

	public RoundProgressBar(Context context)
	{
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

        readAttributes(context, attrs);
        initPaints(context);
    }

    private void readAttributes(Context context, AttributeSet attrs) {

        /**
         * 获取自定义属性
         */
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);

		try {
			// The int casts truncate dimensions to whole pixels; the defaults are 40sp text and a
			// 6dp ring width.
			this.textSize = (int) typedArray.getDimension(R.styleable.RoundProgressBar_textSize, DensityUtil.spToPx(context, 40));
			this.textColor = typedArray.getColor(R.styleable.RoundProgressBar_textColor, Color.parseColor("#5c58f9"));
			this.roundColor = typedArray.getColor(R.styleable.RoundProgressBar_roundColor, Color.BLACK);
			this.roundProgressColor = typedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.parseColor("#372a96"));
			this.roundWidth = (int) typedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, dpToPx(6));
			this.maxProgress = typedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
			this.textDisplayable = typedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
			this.style = typedArray.getInt(R.styleable.RoundProgressBar_style, 0);
		} finally {
			// recycle sits in finally so the TypedArray is returned even if a lookup throws.
			typedArray.recycle();
		}
	}

    private void initPaints(Context context) {
        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_bg);
        progressBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_jd);

        bitmapPaint = new Paint();

        int fillColor = ContextCompat.getColor(context, R.color.common_editable_color);
        fillPaint = new Paint();
        fillPaint.setColor(fillColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);

        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wavePath = new Path();
        // SRC_IN makes the wave appear only where the buffer already has pixels, which is the
        // filled circle drawn just before it in onDraw.
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        wavePaint.setXfermode(xfermode);
        wavePaint.setStyle(Paint.Style.FILL);
        wavePaint.setAntiAlias(true);
        wavePaint.setFilterBitmap(true);
        int startColor = ContextCompat.getColor(context, R.color.prog_fri);
        int endColor = ContextCompat.getColor(context, R.color.prog_end);
        // getMeasuredHeight() is still 0 during construction, so onSizeChanged replaces this
        // shader with one spanning half the real height.
        Shader shader = new LinearGradient(0, 0, 0, getMeasuredHeight() / 2, startColor, endColor, Shader.TileMode.MIRROR);
        wavePaint.setShader(shader);

        /**
         * 画中间百分比的字
         */
        textPaint = new Paint();
        textPaint.setStrokeWidth(0);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setFilterBitmap(true);
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(true);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "graph/font/Roboto-Thin.ttf");
        textPaint.setTypeface(typeFace);

        /**
         * 画出进度圆弧
         */
        progressPaint = new Paint();
        PorterDuffXfermode xfermode1 = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        progressPaint.setXfermode(xfermode1);
        progressPaint.setAntiAlias(true);
        progressPaint.setFilterBitmap(true);
        progressPaint.setStrokeWidth(roundWidth);
        progressPaint.setColor(roundProgressColor);
        progressPaint.setAlpha(0);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        padding = DensityUtil.dp2px(context, 20);
        radius = DensityUtil.dp2px(context, 77);

        /**
         * 绘制圆环背景
         */
        roundPaint = new Paint();
        roundPaint.setAntiAlias(true);
        roundPaint.setFilterBitmap(true);
        roundPaint.setStrokeWidth(roundWidth);
        roundPaint.setColor(roundColor);
        roundPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * AT_MOST (wrap_content) gets a fixed 180dp, while EXACTLY and UNSPECIFIED take the spec size
     * as it is. Width and height are chosen independently, so the view is square only when both
     * specs agree.
     */
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
		int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        int defaultHeight;
        switch (specModeHeight) {
			case MeasureSpec.EXACTLY:// match_parent, accurate
			case MeasureSpec.UNSPECIFIED:
                defaultHeight = sizeHeight;
                break;
			case MeasureSpec.AT_MOST:// wrap_content
                defaultHeight = dpToPx(180);
                break;
            default:
                defaultHeight = 0;
                break;
		}

		int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int defaultWidth;

        switch (specModeWidth) {
			case MeasureSpec.EXACTLY:
			case MeasureSpec.UNSPECIFIED:
                defaultWidth = sizeWidth;
                break;
			case MeasureSpec.AT_MOST:
                defaultWidth = dpToPx(180);
                break;
            default:
                defaultWidth = 0;
                break;
		}

		setMeasuredDimension(defaultWidth, defaultHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		this.viewHeight = h;
		this.viewWidth = w;
		// Integer division comes first: a width of 1080 gives 1080/350 = 3, and 3 + 1.5 rounds to
		// 5 wavelengths, enough to span the width.
		waveCount = (int) Math.round(viewWidth / 350 + 1.5);
		wavePaint.setShader(new LinearGradient(0, 0, 0, h / 2, ContextCompat.getColor(getContext(), R.color.prog_fri),
				ContextCompat.getColor(getContext(), R.color.prog_end), Shader.TileMode.MIRROR));
		bufferBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(bufferBitmap);
        bufferCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		// Both rectangles are the same square of side 2*radius centred in the view, so the ring
		// and the progress arc overlap exactly.
		progressRect = new RectF(viewWidth / 2 - radius,
                viewHeight / 2 - radius,
                viewWidth / 2 + radius,
                viewHeight / 2 + radius);
		roundRect = new RectF(viewWidth / 2 - radius,
                viewHeight / 2 - radius,
                viewWidth / 2 + radius,
                viewHeight / 2 + radius);
    }

    @Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));

        // Order matters. The backgrounds go straight onto the screen canvas. The buffer then gets
        // the filled circle before the SRC_IN wave that depends on it, then the text and the ring.
        // Last, drawProgress adds the arc and copies the whole buffer on top.
        drawBackgroundBitmap(canvas);
        drawCircle(bufferCanvas);
        drawWave(bufferCanvas);
        drawText(bufferCanvas);
        drawRoundBackground(bufferCanvas);
        drawProgress(canvas);
	}

	private void drawProgress(Canvas canvas) {
		// Starts at -90 degrees (12 o'clock) and sweeps clockwise; in integer math, 25 of 100
		// gives 25*360/100 = 90 degrees.
		bufferCanvas.drawArc(progressRect, -90.0f, progress * 360 / maxProgress, false, progressPaint);
		canvas.drawBitmap(bufferBitmap, 0, 0, null);
	}

	private void drawRoundBackground(Canvas canvas) {
		// 画最外层的大圆环
		canvas.drawArc(roundRect, -90.0f, -360.0f, false, roundPaint);
	}

    private void drawBackgroundBitmap(Canvas canvas) {
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Both bitmaps are drawn at their own size from the top-left corner, the second over the
        // first.
        canvas.drawBitmap(bgBitmap, 0, 0, bitmapPaint);
        canvas.drawBitmap(progressBitmap, 0, 0, bitmapPaint);
    }

    private void drawCircle(Canvas canvas) {
        // The radius is half the width minus padding, so it follows viewWidth only, not the
        // height.
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2 - padding, fillPaint);
    }

	private void drawWave(Canvas canvas) {

		// The wave's top edge moves from low in the view at rate 0 up to startY at rate 1. With
		// padding 60 and height 540, startY is 50 and endY is 433, so rate 0.5 gives 0.5*433 + 50,
		// truncated to 266.
		float rate = (float) loadProgress / maxLoadProgress;
		final float startY = padding - 20 + 10;
		final float endY = viewHeight - 27 - padding * 2 + 40;
		int waveStartY = (int) ((1.0f - rate) * endY + startY);
		wavePath.reset();
		// Each loop pass adds one 350px wavelength: a trough 20px below the level, then a crest
		// 20px above it. Starting one wavelength left of waveOffset keeps x=0 covered for any
		// shift in 0..350. Because the animator's range equals one wavelength, the motion repeats
		// without a visible jump.
		wavePath.moveTo(waveOffset - 350, waveStartY);
		for (int i = 0; i < waveCount; i++) {
			wavePath.quadTo(i * 350 - 262 + waveOffset, waveStartY + 20, i * 350
                    - 175 + waveOffset, waveStartY);
            wavePath.quadTo(i * 350 - 87 + waveOffset, waveStartY - 20, i
                    * 350 + waveOffset, waveStartY);
		}
		// Closing down to the bottom corners fills everything below the wave line.
		wavePath.lineTo(viewWidth, viewHeight);
        wavePath.lineTo(0, viewHeight);
		wavePath.close();
		canvas.drawPath(wavePath, wavePaint);

	}

	private void drawText(Canvas canvas) {
		// Both percentages truncate toward zero, so 2 of 3 shows 66.
		int progressPercent = (int) ((float)progress / maxProgress * 100);
        int loadPercent = (int) ((float)loadProgress / maxLoadProgress * 100);

        // Once the first phase is full the text switches to the load percentage, so progress
        // 100/100 with loadProgress 40/100 shows 40%.
        if (progress >= maxProgress) {
            progressPercent = loadPercent;
        }
        float textWidth = textPaint.measureText(progressPercent + "%");
        if (textDisplayable && style == 0)
		{
            // Horizontal centring uses the measured text width; the baseline sits half the text
            // size below the centre, raised by 6px. It is drawn only for style 0 with the text
            // enabled.
            canvas.drawText(progressPercent + "%", (float) ((viewWidth - textWidth) / 2.0), (float)((viewHeight + textSize) / 2.0 - 6.0), textPaint);
        }
    }

    /**
     * Builds the animator once: 0 to 350 over 1300ms, linear and repeating forever, with each step
     * storing the offset and requesting a redraw. Later calls start the same animator again.
     */
    public void startLoadAnimation() {
        if (loadAnimator == null) {
            loadAnimator = ValueAnimator.ofInt(0, 350);
            loadAnimator.setDuration(1300);
            loadAnimator.setRepeatCount(ValueAnimator.INFINITE);
            loadAnimator.setInterpolator(new LinearInterpolator());
            loadAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    waveOffset = (Integer) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
        }
        loadAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the wave only in the loading phase: the first phase full, the load not yet full,
        // and an animator already created.
        if (loadAnimator != null && progress >= maxProgress && loadProgress < maxLoadProgress) {
            loadAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach stops update callbacks from requesting redraws while the view is
        // off the window.
        if (loadAnimator != null) {
            loadAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

	/**
	 * Negative values throw. Values at or above maxLoadProgress are clamped and end the animation.
	 * postInvalidate lets callers run this off the UI thread.
	 */
	public synchronized void setLoadProgress(int progress)
	{
		if (progress < 0)
		{
			throw new IllegalArgumentException("loadProgress not less than 0");
		}
		if (progress >= maxLoadProgress)
		{
			this.loadProgress = maxLoadProgress;
            if (loadAnimator != null) {
                loadAnimator.end();
            }
        } else {
			this.loadProgress = progress;
		}

		postInvalidate();

	}

    public int getLoadProgress() {
        return loadProgress;
    }

    /**
     * Negative values throw. Values at or above maxProgress are clamped and start the wave
     * animation, so a repeated full value starts the animator again each time.
     */
    public synchronized void setProgress(int progress)
	{
		if (progress < 0)
		{
			throw new IllegalArgumentException("progress not less than 0");
		}
		if (progress >= maxProgress)
		{
			this.progress = maxProgress;
			startLoadAnimation();

        }
		if (progress < maxProgress)
		{
			this.progress = progress;
		}
		postInvalidate();
	}

    public int getProgress() {
        return progress;
    }

    /**
     * Only positive values are accepted, which keeps the divisions in drawWave and drawText away
     * from zero. No redraw is requested, so the change shows on the next invalidate.
     */
    public void setMaxLoadProgress(int maxLoadProgress) {
		if (maxLoadProgress <= 0)
		{
			throw new IllegalArgumentException("maxLoadProgress not less than or equal to 0");
		}
        this.maxLoadProgress = maxLoadProgress;
    }

	/**
	 * Must be positive because drawProgress and drawText divide by it; like setMaxLoadProgress, it
	 * does not redraw.
	 */
	public void setMaxProgress(int maxProgress)
	{
		if (maxProgress <= 0)
		{
			throw new IllegalArgumentException("maxProgress not less than or equal to 0");
		}
		this.maxProgress = maxProgress;
	}

    public int getMaxProgress() {
        return maxProgress;
    }

	/**
	 * Updates both the field and the paint, so the next frame uses the new color.
	 */
	public void setTextColor(int color) {
		this.textColor = color;
		textPaint.setColor(color);
		postInvalidate();
	}

    /**
     * Truncates toward zero, so 6dp at density 2.625 gives 15px.
     */
    private int dpToPx(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

}
