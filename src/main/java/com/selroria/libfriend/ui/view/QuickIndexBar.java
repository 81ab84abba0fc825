/*
 * Draws a vertical column of 27 index letters, A to Z then "#", in equal-height cells and maps
 * touches to letters. onSizeChanged fixes the cell height. onTouchEvent turns the touch y into a
 * cell index, reports each change of letter to the listener and highlights that letter, and onDraw
 * renders the highlighted letter larger and in the selected color. Lifting or cancelling the touch
 * clears the highlight and calls onTouchReleased.
 */
package com.selroria.libfriend.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selroria.lubanmobile.util.DensityUtil;

public class QuickIndexBar extends View {

    private static final String[] letters = new String[]{"A","B","C","D","E","F",
            "G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","#",};
    private int normalColor = Color.parseColor("#7f7e9d");
    private int selectedColor = Color.parseColor("#5c58f9");
    private Paint paint;
    /**
     * Height of one letter cell; zero until onSizeChanged runs.
     */
    private float cellHeight;
    private float normalTextSize;
    private float selectedTextSize;
    /**
     * -1 means no letter is highlighted. ACTION_UP and ACTION_CANCEL reset it.
     */
    private int selectedIndex = -1;
    private int viewWidth;
    private OnLetterSelectListener listener;

    public QuickIndexBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public void setListener(OnLetterSelectListener listener) {
        this.listener = listener;
    }

    public QuickIndexBar(Context context) {
        this(context, null);
    }

    public QuickIndexBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        normalTextSize = DensityUtil.dp2px(getContext(), 14.0F);
        selectedTextSize = DensityUtil.dp2px(getContext(), 18.0F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for(int i=0;i<letters.length;i++){
            String letter = letters[i];
            paint.setColor(selectedIndex == i ? selectedColor:normalColor);
            paint.setTextSize(selectedIndex == i ? selectedTextSize:normalTextSize);
            // Centers each letter horizontally; the baseline sits half the text height below the
            // cell middle. With cellHeight 20 and a text height of 10, letter 0 gets y = 5 + 10 =
            // 15.
            int textX =(int)( (float) viewWidth / 2 - paint.measureText(letter) / 2);
            Rect textBounds = new Rect();
            paint.getTextBounds(letter, 0, letter.length(), textBounds);
            int textHeight = textBounds.height();
            int textY = (int) (textHeight/2f+cellHeight/2+i*cellHeight);
            canvas.drawText(letter,textX,textY,paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                // Truncation maps y to a cell: y 45 with cellHeight 20 gives 2, the letter C. A
                // small negative y also truncates to 0, and indexes past the end are ignored. The
                // listener fires only when the letter changes.
                int downIndex = (int)(event.getY()/cellHeight);
                if(downIndex>=0 && downIndex<letters.length && downIndex != selectedIndex){
                    if(listener != null){
                        listener.onLetterChanged(letters[downIndex]);
                    }
                    selectedIndex = downIndex;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                int moveIndex = (int)(event.getY()/cellHeight);
                if(moveIndex>=0 && moveIndex<letters.length && moveIndex != selectedIndex){
                    if(listener != null){
                        listener.onLetterChanged(letters[moveIndex]);
                    }
                    selectedIndex = moveIndex;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                selectedIndex = -1;
                if(listener != null){
                    listener.onTouchReleased();
                }
                break;
        }
        invalidate();
        // Consuming every event keeps MOVE and UP coming to this view after DOWN.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        // Splits the full height evenly: 540 px gives 20 px per letter.
        cellHeight = 1f*getMeasuredHeight()/letters.length;
    }

    public interface OnLetterSelectListener{
        void onLetterChanged(String letter);
        void onTouchReleased();
    }
}
