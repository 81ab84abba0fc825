/*
 * Draws a horizontal timeline of stages as filled bars spanning the view's full height, all in one
 * colour passed with the list. setItems stores the stages and colour and asks for a redraw, and
 * onDraw does the work. Bars narrower than a minimum are widened, and the widened bounds are
 * written back into the Stage objects. After the bars, the ongoing stage whose widened start is
 * smallest gets a gradient overlay on its right end.
 */
package com.selroria.bimview4phone.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.selroria.bimview4phone.ui.adapter.LifeCycleAdapter;
import com.selroria.lubanmobile.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * currentLeft and currentRight hold the bounds of the bar most recently drawn by onDraw.
 */
public class LifeCycleView extends View{
    private Paint paint;
    private int currentLeft=0,currentRight=0;
    private List<LifeCycleAdapter.Stage> items;
    private int startColor;
    /**
     * The gradient on the ongoing stage fades from startColor to this white at its right edge.
     */
    private int endColor=Color.parseColor("#FFFFFF");
    private int minBarWidth;
    private int gradientWidth;

    public LifeCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both widths are given in dp and converted to pixels once, so the bars scale with screen
        // density.
        minBarWidth = DensityUtil.dp2px(context, 8);
        gradientWidth = DensityUtil.dp2px(context, 80);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paint is rebuilt on every draw, so the shader set further down never carries over to
        // the solid bars of the next frame.
        paint = new Paint( Paint.ANTI_ALIAS_FLAG);
        paint.setColor(startColor);
        // With no items set, only the default background is drawn.
        if (items!=null){
            List<LifeCycleAdapter.Stage> stages = new ArrayList<>();
            for (int i = 0;i<items.size(); i++){
                LifeCycleAdapter.Stage stage = items.get(i);
                currentLeft = stage.start;
                currentRight = stage.end;
                //给宽度较小的长方形增加宽度
                int deltaWidth = currentRight - currentLeft;
                // Narrow bars grow to minBarWidth, to the left when there is room and otherwise to
                // the right. With minBarWidth 24 px, a stage 100..110 needs 14 more and becomes
                // 86..110, while a stage 5..10 needs 19, cannot go below 0, and becomes 5..29.
                if (deltaWidth < minBarWidth) {
                    deltaWidth = minBarWidth - deltaWidth;
                    if ((currentLeft - deltaWidth) >= 0)
                        currentLeft -= deltaWidth;
                    else
                        currentRight += deltaWidth;
                }
                stage.start = currentLeft;
                stage.end = currentRight;
                stages.add(stage);
                canvas.drawRect(currentLeft, 0, currentRight, getHeight(), paint);
            }
            //查找当前正在进行的长方形
            LifeCycleAdapter.Stage runningStage = null;
            int minLeft = 5000;
            for (int i = 0; i < stages.size(); i++) {
                LifeCycleAdapter.Stage stage = stages.get(i);
                // Only ongoing stages with a start below 5000 qualify, and on equal starts the
                // earlier stage in the list wins.
                if (stage.ongoing && stage.start < minLeft) {
                    runningStage = stage;
                    minLeft = stage.start;
                }
            }
            //绘制进行中的长方形
            if (runningStage != null) {
                int currentRight = runningStage.end;
                // The gradient covers the last gradientWidth pixels of the stage, clamped to its
                // start. With end 300 and gradientWidth 240 it runs from 60, or from 100 if the
                // stage starts at 100.
                int currentLeft = currentRight - gradientWidth;
                if (currentLeft < runningStage.start) {
                    currentLeft = runningStage.start;
                }
                LinearGradient radialGradient = new LinearGradient(currentLeft, 0, currentRight,
                        0, startColor, endColor, Shader.TileMode.CLAMP);
                paint.setShader(radialGradient);
                canvas.drawRect(currentLeft, 0, currentRight, getHeight(), paint);
            }
        }
    }
    /**
     * @param items
     * @param startcolor 进行色
     */
    public void setItems(List<LifeCycleAdapter.Stage> items,int startcolor){
        // The list is kept by reference, so onDraw's widening changes the caller's Stage objects.
        this.items = items;
        this.startColor = startcolor;
        invalidate();
    }

    private void setDottLine(Canvas canvas) {
        Paint pain = new Paint();
        pain.setStyle(Paint.Style.STROKE); // 设置空心
        pain.setColor(Color.BLACK); // 颜色
        // stroke要画的区域
        Path path = new Path();
        path.moveTo(currentLeft, 0);
        path.lineTo(currentLeft, getHeight());
        // 虚线的间隔长度与起始偏移
        DashPathEffect effects = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);

        pain.setPathEffect(effects);
        // 画路径
        canvas.drawPath(path, pain);

        path.moveTo(currentRight, 0);
        path.lineTo(currentRight, getHeight());
        pain.setPathEffect(effects);
        canvas.drawPath(path, pain);
    }

}
