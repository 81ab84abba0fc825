package com.selroria.bimview4phone.ui.view;

import android.content.Context;
import android.graphics.Point;

import com.selroria.mylubancommon.ui.view.BubbleMenuView;
import com.selroria.mylubancommon.util.AnimationFactory;

/**
 * A bubble of the component menu that fans out over the touched point: bubble slot of count
 * sits on an upper half circle of radiusFar around the point (a lower one when the point is too
 * near the top), kept inside the graph view, and flies in from the point.
 */
abstract class FanBubble extends BubbleMenuView {
    protected int slot;
    protected int count;

    FanBubble(Context context, int icon, String title, int slot, int count) {
        super(context, icon, title);
        this.slot = slot;
        this.count = count;
    }

    /**
     * addBubble hands over the graph view's width and height as its last two arguments.
     */
    @Override
    protected void layoutBubble(Point triggerPoint, int width, int height) {
        double angle = Math.PI * (slot + 0.5) / count;
        int dy = (int) (radiusFar * Math.sin(angle));
        int centerX = triggerPoint.x - (int) (radiusFar * Math.cos(angle));
        int centerY = triggerPoint.y - dy < sizeLarge ? triggerPoint.y + dy : triggerPoint.y - dy;
        int left = Math.max(0, Math.min(width - sizeLarge, centerX - sizeLarge / 2));
        int top = Math.max(0, Math.min(height - sizeLarge, centerY - sizeLarge / 2));
        bubbleLayoutParams.leftMargin = left;
        bubbleLayoutParams.topMargin = top;
        translateAnim = AnimationFactory.createTranslate(triggerPoint.x - left - sizeLarge / 2, 0,
                triggerPoint.y - top - sizeLarge / 2, 0, 200);
    }
}
