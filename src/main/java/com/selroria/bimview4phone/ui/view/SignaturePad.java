/*
 * Records each touch, from down to up, as one Path with its own Paint, so a change of pen color
 * affects only later strokes. onDraw and getSignatureBitmap both draw through drawStrokes, so the
 * bitmap shows the same strokes over a white background. For each stroke the listener hears a
 * start and then a finish, and it also hears clear.
 */
package com.selroria.bimview4phone.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing surface for a handwritten signature: each touch stroke becomes a line in the current pen
 * color. The signature bitmap has a white background.
 */
public class SignaturePad extends View {
    /**
     * paths and paints are parallel: each ACTION_DOWN appends one of each, and clear empties both,
     * so index i pairs a stroke with its paint.
     */
    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private int penColor = Color.BLACK;
    private OnSignedListener listener;

    public SignaturePad(Context context) {
        this(context, null);
    }

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSignedListener(OnSignedListener listener) {
        this.listener = listener;
    }

    /** Applies to the strokes drawn from now on. */
    public void setPenColor(int color) {
        penColor = color;
    }

    public void clear() {
        paths.clear();
        paints.clear();
        invalidate();
        if (listener != null) {
            listener.onClear();
        }
    }

    public Bitmap getSignatureBitmap() {
        // Before layout the view is 0 by 0. Each side is raised to at least 1 pixel because
        // createBitmap rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        drawStrokes(canvas);
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(penColor);
                paint.setStyle(Paint.Style.STROKE);
                // The stroke width is 4 dp, so on a screen with density 2.0 it is 8 pixels.
                paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                Path path = new Path();
                path.moveTo(event.getX(), event.getY());
                paths.add(path);
                paints.add(paint);
                if (listener != null) {
                    listener.onStartSigning();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no stroke started is refused, so lineTo is never called on a missing
                // path.
                if (paths.isEmpty()) {
                    return false;
                }
                paths.get(paths.size() - 1).lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // onSigned fires on every lift once any stroke exists, not only when the stroke
                // just ended drew something.
                if (listener != null && !paths.isEmpty()) {
                    listener.onSigned();
                }
                break;
            default:
                // Other actions, such as cancel or a second pointer, are not consumed and cause no
                // redraw.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStrokes(canvas);
    }

    private void drawStrokes(Canvas canvas) {
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }

    public interface OnSignedListener {
        void onStartSigning();

        void onSigned();

        void onClear();
    }
}
