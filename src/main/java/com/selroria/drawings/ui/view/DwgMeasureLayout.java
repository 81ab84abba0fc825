/*
 * Displays two measurement readings with titles and an exit button. setMeasureValue makes the
 * panel visible and picks titles and formatting by mode: length with an angle rounded to a whole
 * number, or area with perimeter. The exit button clears the panel through reset and then calls
 * onExit, but only when a listener has been set.
 */
package com.selroria.drawings.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selroria.drawings.R;
import com.selroria.drawings.common.DrawingDefine;

import java.math.BigDecimal;
import java.util.Locale;

public class DwgMeasureLayout extends FrameLayout {

    private TextView leftTitle;
    private TextView rightTitle;
    private TextView leftValue;
    private TextView rightValue;
    private TextView exitButton;

    public interface OnExitListener{
        void onExit();
    }

    /**
     * Null until setOnExitListener; while it is null, taps on the exit button do nothing, not even
     * reset.
     */
    private OnExitListener exitListener;

    public DwgMeasureLayout(Context context) {
        super(context);
        init(context);
    }

    public DwgMeasureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DwgMeasureLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){
        View view = LayoutInflater.from(context).inflate(R.layout.view_dwg_measure, this);
        leftTitle = (TextView) view.findViewById(R.id.tv_left_title);
        rightTitle = (TextView) view.findViewById(R.id.tv_right_title);
        leftValue = (TextView) view.findViewById(R.id.tv_left);
        rightValue = (TextView) view.findViewById(R.id.tv_right);
        exitButton = (TextView) view.findViewById(R.id.tv_exit);
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(exitListener!=null){
                    reset();
                    exitListener.onExit();
                }
            }
        });
    }

    public void setMeasureValue(DrawingDefine.MeasureInfo info){
        // Visibility is set before the mode check, so a mode other than 1 or 2 shows the panel
        // with whatever text it last held.
        setVisibility(VISIBLE);
        // 1: 长度与角度, 2: 面积与周长
        switch (info.mode) {
            case 1:
                leftTitle.setText("长度");
                rightTitle.setText("角度");
                exitButton.setText("退出测量");
                leftValue.setText(formatNumber(info.v1));
                // The angle goes through formatInteger, so 45.5 shows as 46.
                rightValue.setText(formatInteger(info.v2));
                break;
            case 2:
                leftTitle.setText("面积");
                rightTitle.setText("周长");
                exitButton.setText("退出测量");
                leftValue.setText(formatNumber(info.v1));
                rightValue.setText(formatNumber(info.v2));
                break;
        }
    }

    public void reset(){
        leftTitle.setText("");
        rightTitle.setText("");
        leftValue.setText("");
        rightValue.setText("");
        // The exit button's text is left as it is; setMeasureValue sets it again on each call.
        setVisibility(GONE);
    }

    public void setOnExitListener(OnExitListener exitListener) {
        this.exitListener = exitListener;
    }

    /**
     * Rounds to four decimal places, then drops trailing zeros through a double round trip.
     * 12.345678 becomes "12.3457" and stays 12.3457; 2.5 becomes "2.5000", parses to 2.5 and
     * prints "2.5". Locale.US keeps a dot as the decimal mark, so parseDouble accepts the text on
     * any device locale.
     */
    private String formatNumber(double d) {
        // Exact zero returns "0" rather than the "0.0" the round trip would give.
        if(d==0){
            return "0";
        }
        return "" + new BigDecimal("" + Double.parseDouble(String.format(Locale.US, "%.4f", d)));
    }

    private String formatInteger(double d) {
        if(d==0){
            return "0";
        }
        // Same four-place rounding, then half-up to a whole number. 45.49996 becomes 45.5000 and
        // then 46, while 45.49994 becomes 45.4999 and then 45.
        return "" + new BigDecimal("" + Double.parseDouble(String.format(Locale.US, "%.4f", d))).setScale(0, BigDecimal.ROUND_HALF_UP);
    }

}
