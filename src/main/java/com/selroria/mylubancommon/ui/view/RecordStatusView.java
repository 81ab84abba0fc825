/*
 * Draws a circular record button made of a start or pause bitmap, an inset white ring and a
 * gradient arc. The arc sweeps clockwise from the top in proportion to progress. setStatusProgress
 * updates both values and redraws. Status 0 selects the start bitmap and any other value the pause
 * bitmap.
 */
package com.selroria.mylubancommon.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.R;

public class RecordStatusView extends AppCompatImageView {

    private Context context;

    private int progress;

    private int status;

    private Paint paint;

    private Bitmap startBitmap;

    private Bitmap pauseBitmap;

    public RecordStatusView(Context context) {
        super(context);
        init(context);
    }

    public RecordStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setStatusProgress(int status, int progress) {
        this.status = status;
        // A progress of -1 changes only the status and keeps the arc where it was.
        if (progress != -1) {
            this.progress = progress;
        }
        this.invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public int getStatus() {
        return status;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the ImageView's own drawable is never painted. The width
        // is used as the centre for both axes, so the view is treated as square.
        int baseX = getWidth() / 2;

        Bitmap bitmap = status == 0 ? startBitmap : pauseBitmap;
        canvas.drawBitmap(bitmap, 0, 0, null);

        // Example: a 200-pixel-wide view where 4dp is 12 pixels gives a radius of 100 - 12 - 1 =
        // 87.
        int radius = baseX - DensityUtil.dp2px(context, 4) - 1;
        // The field paint is a stroke paint from init, so this draws a white ring, not a filled
        // disc.
        paint.setColor(Color.WHITE);
        canvas.drawCircle(baseX, baseX, radius, paint);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(DensityUtil.dp2px(context, 6));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        applySweepGradient(baseX, new int[]{Color.rgb(95, 88, 210), Color.rgb(42, 53, 168)}, paint);

        RectF oval = new RectF(baseX - radius, baseX - radius, baseX + radius, baseX + radius);
        // Integer arithmetic: progress 25 sweeps 360 * 25 / 100 = 90 degrees, starting at -90, the
        // top.
        canvas.drawArc(oval, -90, 360 * progress / 100, false, paint);
    }

    protected void init(Context context) {
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(DensityUtil.dp2px(context, 6));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        status = 0;
        progress = 0;

        // getCurrent takes the drawable's current state, and the casts below require both
        // resources to resolve to bitmap drawables.
        Drawable startDrawable = getResources().getDrawable(R.drawable.btn_record_start).getCurrent();
        Drawable pauseDrawable = getResources().getDrawable(R.drawable.btn_record_pause).getCurrent();

        startBitmap = ((BitmapDrawable) startDrawable).getBitmap();
        pauseBitmap = ((BitmapDrawable) pauseDrawable).getBitmap();
    }

    public void applySweepGradient(int baseX, int[] colors, Paint paint) {
        SweepGradient sweepGradient = new SweepGradient(baseX ,baseX, colors, null);

        Matrix matrix = new Matrix();
        // Rotating by -90 degrees moves the gradient's start to the top, where the arc begins.
        matrix.setRotate(-90, baseX, baseX);
        sweepGradient.setLocalMatrix(matrix);
        paint.setShader(sweepGradient);
    }
}
