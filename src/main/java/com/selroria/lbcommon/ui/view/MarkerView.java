package com.selroria.lbcommon.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A marker pin on a PDF page: a round head with the marker's text over a point at the bottom
 * centre. It is filled with the checked or unchecked colour of its MarkerAttr.
 */
public class MarkerView extends View {

    /**
     * What a marker shows; id identifies it on its page.
     */
    public static class MarkerAttr {
        public String id;
        public String content;
        public String textColor;
        public int textSpSize;
        public float textSize;
        public boolean checked;
        public String checkedColor;
        public String uncheckedColor;

        /**
         * textSpSize is the text size in sp, textSize the same size in pixels.
         */
        public MarkerAttr(String content, String textColor, int textSpSize, float textSize, boolean checked,
                          String checkedColor, String uncheckedColor) {
            this.content = content;
            this.textColor = textColor;
            this.textSpSize = textSpSize;
            this.textSize = textSize;
            this.checked = checked;
            this.checkedColor = checkedColor;
            this.uncheckedColor = uncheckedColor;
        }
    }

    private MarkerAttr markerAttr;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float textSize;
    private int downLeft, downTop;

    public MarkerView(Context context) {
        super(context);
    }

    public void setMarkerAttr(MarkerAttr markerAttr) {
        this.markerAttr = markerAttr;
        textSize = markerAttr.textSize;
        invalidate();
    }

    public MarkerAttr getMarkerAttr() {
        return markerAttr;
    }

    public String getMarkerViewId() {
        return markerAttr == null ? null : markerAttr.id;
    }

    public boolean isChecked() {
        return markerAttr != null && markerAttr.checked;
    }

    public void setChecked(boolean checked) {
        markerAttr.checked = checked;
        invalidate();
    }

    public void setUncheckedColor(String color) {
        markerAttr.uncheckedColor = color;
        invalidate();
    }

    /**
     * Text size in pixels, as the page's zoom gives it.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    public int getTextSpSize() {
        return markerAttr.textSpSize;
    }

    /**
     * A new marker with the same attributes, layout size and text size.
     */
    public MarkerView copy() {
        MarkerView view = new MarkerView(getContext());
        ViewGroup.LayoutParams params = getLayoutParams();
        view.setLayoutParams(params == null ? null : new ViewGroup.LayoutParams(params));
        MarkerAttr attr = new MarkerAttr(markerAttr.content, markerAttr.textColor, markerAttr.textSpSize,
                markerAttr.textSize, markerAttr.checked, markerAttr.checkedColor, markerAttr.uncheckedColor);
        attr.id = markerAttr.id;
        view.setMarkerAttr(attr);
        view.setTextSize(textSize);
        return view;
    }

    /**
     * True when the marker was dragged since the finger last went down on it.
     */
    public boolean isMoved() {
        return getLeft() != downLeft || getTop() != downTop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downLeft = getLeft();
            downTop = getTop();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (markerAttr == null) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        float r = Math.min(w, h) / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor(markerAttr.checked ? markerAttr.checkedColor : markerAttr.uncheckedColor));
        canvas.drawCircle(w / 2, r, r, paint);
        path.reset();
        path.moveTo(w / 2 - r * 0.6f, r * 1.5f);
        path.lineTo(w / 2 + r * 0.6f, r * 1.5f);
        path.lineTo(w / 2, h);
        path.close();
        canvas.drawPath(path, paint);
        if (markerAttr.content != null) {
            paint.setColor(Color.parseColor(markerAttr.textColor));
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(markerAttr.content, w / 2, r - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
