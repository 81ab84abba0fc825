// Stand-in for the Highlight guide library (zhy.com.highlight), which no registry serves:
// the lit hole around a target: its rectangle grown by dx and dy, with round corners.
package zhy.com.highlight.shape;

import android.graphics.Path;
import android.graphics.RectF;

public class RectLightShape {

    private final float dx;
    private final float dy;
    private final float radius;

    public RectLightShape() {
        this(0, 0, 0);
    }

    public RectLightShape(float dx, float dy, float radius) {
        this.dx = dx;
        this.dy = dy;
        this.radius = radius;
    }

    public void addTo(Path path, RectF target) {
        path.addRoundRect(new RectF(target.left - dx, target.top - dy, target.right + dx, target.bottom + dy),
                radius, radius, Path.Direction.CW);
    }
}
