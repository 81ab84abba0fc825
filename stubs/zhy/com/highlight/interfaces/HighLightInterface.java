// Stand-in for the Highlight guide library (zhy.com.highlight), which no registry serves:
// the callbacks of a guide overlay.
package zhy.com.highlight.interfaces;

import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import zhy.com.highlight.view.HightLightView;

public interface HighLightInterface {

    /** Called when a step is shown in step-by-step mode, with its target and tip views. */
    interface OnNextCallback {
        void onNext(HightLightView hightLightView, View targetView, View tipView);
    }

    /** Called once the activity's content has been laid out. */
    interface OnLayoutCallback {
        void onLayouted();
    }

    /** Places a tip view around the highlighted rectangle (in the overlay's coordinates). */
    interface OnPosCallback {
        void place(RectF target, FrameLayout.LayoutParams lp, int parentWidth, int parentHeight);
    }
}
