// Stand-in for the Highlight guide library (zhy.com.highlight), which no registry serves:
// the overlay: a dark mask over the screen with lit holes, holding the tip views.
package zhy.com.highlight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

import zhy.com.highlight.shape.RectLightShape;

public class HightLightView extends FrameLayout {

    private final Path holes = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HightLightView(Context context) {
        super(context);
        setWillNotDraw(false);
        paint.setColor(0xcc000000);
    }

    public void clearHoles() {
        holes.reset();
        invalidate();
    }

    public void addHole(RectF target, RectLightShape shape) {
        shape.addTo(holes, target);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path mask = new Path(holes);
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        canvas.drawPath(mask, paint);
    }
}
