// Stand-in for the Highlight guide library (zhy.com.highlight), which no registry serves:
// puts the tip below the target, lined up with its left edge.
package zhy.com.highlight.position;

import android.graphics.RectF;
import android.view.Gravity;
import android.widget.FrameLayout;

import zhy.com.highlight.interfaces.HighLightInterface;

public class OnBottomPosCallback implements HighLightInterface.OnPosCallback {

    @Override
    public void place(RectF target, FrameLayout.LayoutParams lp, int parentWidth, int parentHeight) {
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = (int) target.left;
        lp.topMargin = (int) target.bottom;
    }
}
