/*
 * Paints the text through a horizontal LinearGradient that spans the view's width in pixels. The
 * shader is rebuilt when the colours are set and whenever the size changes, because the gradient's
 * end point depends on the width.
 */
package com.selroria.mylubancommon.ui.view;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView whose text is painted with a left-to-right gradient of the given colours.
 */
public class GradientTextView extends AppCompatTextView {

    private int[] mColorList;

    public GradientTextView(Context context) {
        super(context);
    }

    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Before layout the width is 0, so this clears the shader until onSizeChanged supplies a
     * width.
     */
    public void setmColorList(int[] colorList) {
        this.mColorList = colorList;
        updateShader();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    private void updateShader() {
        // A LinearGradient built from a colour array needs at least two colours. With fewer
        // colours, none at all or no width yet, the shader is removed and the text draws in its
        // plain colour.
        if (mColorList == null || mColorList.length < 2 || getWidth() == 0) {
            getPaint().setShader(null);
            return;
        }
        // Null positions spread the colours evenly: three colours on a 300 px view sit at 0, 150
        // and 300. CLAMP repeats the end colours past those points.
        getPaint().setShader(new LinearGradient(0, 0, getWidth(), 0, mColorList, null, Shader.TileMode.CLAMP));
    }
}
