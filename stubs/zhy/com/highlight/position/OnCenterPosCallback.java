// Stand-in for the Highlight guide library (zhy.com.highlight), which no registry serves:
// puts the tip centred under the target's centre, moved by dx and dy.
package zhy.com.highlight.position;

import android.graphics.RectF;
import android.view.Gravity;
import android.widget.FrameLayout;

import zhy.com.highlight.interfaces.HighLightInterface;

public class OnCenterPosCallback implements HighLightInterface.OnPosCallback {

    private final float dx;
    private final float dy;

    public OnCenterPosCallback(float dx, float dy) {
        this.dx = dx;
        this.dy = dy;
    }

    @Override
    public void place(RectF target, FrameLayout.LayoutParams lp, int parentWidth, int parentHeight) {
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        centre(lp, target.centerX() + dx, parentWidth);
        lp.topMargin = (int) (target.centerY() + dy);
    }

    /** Shifts a CENTER_HORIZONTAL child so that its centre lies at x. */
    static void centre(FrameLayout.LayoutParams lp, float x, int parentWidth) {
        int shift = (int) (x - parentWidth / 2f);
        lp.leftMargin = Math.max(0, shift);
        lp.rightMargin = Math.max(0, -shift);
    }
}
