// Stand-in for the Highlight guide library (zhy.com.highlight), which no registry serves:
// puts the tip centred above the target, offset pixels above its top.
package zhy.com.highlight.position;

import android.graphics.RectF;
import android.view.Gravity;
import android.widget.FrameLayout;

import zhy.com.highlight.interfaces.HighLightInterface;

public class OnCenterPosTopCallback implements HighLightInterface.OnPosCallback {

    private final float offset;

    public OnCenterPosTopCallback(float offset) {
        this.offset = offset;
    }

    @Override
    public void place(RectF target, FrameLayout.LayoutParams lp, int parentWidth, int parentHeight) {
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        OnCenterPosCallback.centre(lp, target.centerX(), parentWidth);
        lp.bottomMargin = (int) (parentHeight - target.top + offset);
    }
}
