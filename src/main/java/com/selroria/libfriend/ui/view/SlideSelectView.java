/*
 * Draws a two-option toggle: a rounded border, a white thumb covering the left or right half, and
 * a text label centered in each half, with the label under the thumb in the accent color.
 * onMeasure sizes the view and calls initPaints, which rebuilds every paint and rectangle and
 * places the thumb for the current state. A finger lifted over a half selects it, and setState
 * moves the thumb and redraws. The listener hears only changes made by touch.
 */
package com.selroria.libfriend.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SlideSelectView extends View {

    /**
     * Field initializers run after View's constructor has returned, so getContext() inside dp2px
     * already works here.
     */
    private float strokeWidth = dp2px(1);

    private int borderColor = Color.parseColor("#ffffff");
    private Paint borderPaint;
    private RectF borderRect;

    private float cornerRadius = dp2px(12);

    private int backgroundColor =Color.parseColor("#5c58f9");
    private Paint backgroundPaint;
    private RectF backgroundRect;

    private Paint thumbPaint;
    private RectF thumbRect;
    private int thumbX;
    private OnStateChangeListener changeListener;

    public void setChangeListener(OnStateChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Starts on Left; initPaints reads it to place the thumb.
     */
    private Side state = Side.Left;

    private int selectedTextColor = Color.parseColor("#5c58f9");
    private int unselectedTextColor = Color.parseColor("#ffffff");
    private Paint leftTextPaint;
    private String leftText = "好友";
    private Paint rightTextPaint;
    private String rightText = "组织";
    private Rect leftTextBounds;
    private Rect rightTextBounds;
    private float textSize = dp2px(15);
    private int height;
    private int width;

    public SlideSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SlideSelectView(Context context) {
        this(context, null);
    }

    public SlideSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int heightValue = MeasureSpec.getSize(heightMeasureSpec);
        int height ;
        // Under AT_MOST the view takes a fixed 24 dp height and 130 dp width rather than the
        // offered size; EXACTLY and UNSPECIFIED use the spec size as given.
        switch (specModeHeight) {
            case MeasureSpec.AT_MOST:
                height = dp2px(24);
                break;
            case MeasureSpec.EXACTLY:
                height = heightValue;
                break;
            case MeasureSpec.UNSPECIFIED:
                height = heightValue;
                break;
            default:
                height = 0;
                break;
        }
        int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int widthValue = MeasureSpec.getSize(widthMeasureSpec);
        int width = 0 ;
        switch (specModeWidth) {
            case MeasureSpec.AT_MOST:
                width = dp2px(130);
                break;
            case MeasureSpec.EXACTLY:
                width = widthValue;
                break;
            case MeasureSpec.UNSPECIFIED:
                width = widthValue;
                break;
        }
        setMeasuredDimension(width, height);
        // Paints and rectangles are rebuilt on every measure pass, so they always match the
        // measured size.
        initPaints();
    }

    private void initPaints() {
        height = getMeasuredHeight();
        width = getMeasuredWidth();
        // Places the thumb again for the current state, since the width may have changed.
        thumbX = state == Side.Right ? (int) (width / 2.0) : 0;

        borderPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setColor(borderColor);
        // Inset by half the stroke so the whole border line stays inside the view.
        borderRect = new RectF(strokeWidth/2,strokeWidth/2,width-strokeWidth/2,height-strokeWidth/2);

        backgroundPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAlpha(0);
        backgroundRect = new RectF(strokeWidth,strokeWidth,width-strokeWidth,height-strokeWidth);

        thumbPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(borderColor);

        leftTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftTextPaint.setTextSize(textSize);
        rightTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightTextPaint.setTextSize(textSize);
        leftTextBounds = new Rect();
        rightTextBounds = new Rect();

        // Setting a listener makes the view clickable, which makes super.onTouchEvent consume the
        // gesture so that ACTION_UP reaches onTouchEvent.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBorder(canvas);
        drawBackground(canvas);
        drawThumb(canvas);
        drawLabels(canvas);
    }

    private void drawBorder(Canvas canvas) {
        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius,borderPaint);
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawRoundRect(backgroundRect,cornerRadius,cornerRadius,backgroundPaint);
    }

    private void drawThumb(Canvas canvas) {
        // The thumb spans half the width from thumbX: at width 260 it covers 0 to 130 on the left
        // and 130 to 260 on the right.
        thumbRect = new RectF(thumbX,0,(thumbX + width / 2),height);
        canvas.drawRoundRect(thumbRect,cornerRadius,cornerRadius,thumbPaint);
    }

    private void drawLabels(Canvas canvas) {
        if(state == Side.Left){
            leftTextPaint.setColor(selectedTextColor);
            rightTextPaint.setColor(unselectedTextColor);
        }else{
            leftTextPaint.setColor(unselectedTextColor);
            rightTextPaint.setColor(selectedTextColor);
        }
        leftTextPaint.getTextBounds(leftText, 0, leftText.length(), leftTextBounds);
        // Centers each label in its half: x = (half width − text width) / 2, plus half the width
        // for the right label. With height 66 and bounds top −30 and bottom 6, the box height is
        // 36, so leftY is 51. The baseline then sits at 45, which puts the text at 15 to 51 with
        // equal margins.
        float leftX = (float) ((width / 2.0 - leftTextBounds.width()) / 2.0);
        float leftY = (float) ((height + leftTextBounds.height()) / 2.0);
        canvas.drawText(leftText, leftX, leftY - leftTextBounds.bottom, leftTextPaint);
        rightTextPaint.getTextBounds(rightText,0,rightText.length(),rightTextBounds);
        float rightX = (float) ((width/2.0 - rightTextBounds.width())/2.0 + width/2.0);
        float rightY = (float) ((height+ rightTextBounds.height()) /2.0 );
        canvas.drawText(rightText, rightX, rightY - rightTextBounds.bottom, rightTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        // Only ACTION_UP changes the state. An x strictly between 0 and half the width selects
        // Left; anything else, including x of 0 or less and points past the right edge, selects
        // Right.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                int index;
                Side tempState;
                if(x > 0 && x<width/2.0){
                    index = 0;
                    tempState = Side.Left;
                }else{
                    index = 1;
                    tempState = Side.Right;
                }

                // The listener hears the new index, 0 for Left and 1 for Right, before the thumb
                // moves, and only when the side changes.
                if (tempState != state && changeListener != null)
                    changeListener.onStateChanged(index);
                setState(tempState);
                break;
        }
        return super.onTouchEvent(event);
    };

    /**
     * Does nothing when the side is unchanged, and never calls the listener.
     */
    public void setState(Side newState) {
        if(newState != state){
            this.state = newState;
            switch (newState) {
            case Left:
                thumbX = 0;
                break;
            case Right:
                // Uses the width from the last measure; initPaints sets thumbX again on each measure.
                thumbX = (int) (width / 2.0);
                break;
        }
        invalidate();
        }
    }

    private int dp2px(int dpValue){
        // Truncates: at density 2.75, 12 dp becomes 33 px and 15 dp becomes 41 px.
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale);
    }

    public enum Side {
        Left, Right
    }

    public interface OnStateChangeListener {
        void onStateChanged(int index);
    }
}
