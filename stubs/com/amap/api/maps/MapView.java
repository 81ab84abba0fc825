// Stand-in for AMap's MapView (map renderer, not served by any registry): a plain view that draws its AMap's circles,
// markers and own location on a blank background (no map tiles), pans on drag and reports touches, taps on markers
// and taps on the map to the AMap's listeners.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public class MapView extends FrameLayout {
    private static final float PLAIN_MARKER_RADIUS = 12;
    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public AMap getMap() {
        return map;
    }

    // The camera, markers and circles live in the AMap for the view's whole life, so there is no state to restore.
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Empty in this stub, unlike AMap's MapView, which resumes its map rendering here; this view
     * redraws only when invalidated.
     */
    public void onResume() {
    }

    /**
     * Empty in this stub, unlike AMap's MapView, which pauses its map rendering here.
     */
    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Only drops the pending my-location post. AMap's MapView releases its map here, but in this
     * stub the AMap keeps its markers, circles and camera.
     */
    public void onDestroy() {
        map.handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE8ECEF);
        for (Circle circle : map.circles) {
            CircleOptions c = circle.getOptions();
            PointF p = map.toScreen(c.getCenter());
            float r = map.metresToPixels(c.getRadius(), c.getCenter().latitude);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.getFillColor());
            canvas.drawCircle(p.x, p.y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(c.getStrokeWidth());
            paint.setColor(c.getStrokeColor());
            canvas.drawCircle(p.x, p.y, r, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            drawPoint(canvas, marker.getPosition(), marker.getIcon(), 0xFFE53935);
        }
        if (map.myLocation != null) {
            drawPoint(canvas, new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()),
                    map.myLocationStyle.getMyLocationIcon(), 0xFF1E88E5);
        }
    }

    // An icon stands on the point (centred, bottom at the point); without one a plain dot is drawn.
    private void drawPoint(Canvas canvas, LatLng position, BitmapDescriptor icon, int color) {
        PointF p = map.toScreen(position);
        Bitmap bitmap = icon == null ? null : icon.getBitmap();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), null);
        } else {
            paint.setColor(color);
            canvas.drawCircle(p.x, p.y, PLAIN_MARKER_RADIUS, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map.touchListener != null) {
            map.touchListener.onTouch(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY)
                        < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    return true;
                }
                dragging = true;
                map.changeCamera(map.fromScreen(getWidth() / 2f - (event.getX() - lastX), getHeight() / 2f - (event.getY() - lastY)),
                        map.getCameraPosition().zoom);
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.finishCamera();
                } else {
                    tap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    // The topmost clickable marker under the tap gets it; otherwise the map does.
    private void tap(float x, float y) {
        Marker hit = null;
        for (int i = map.markers.size() - 1; i >= 0 && hit == null; i--) {
            Marker marker = map.markers.get(i);
            PointF p = map.toScreen(marker.getPosition());
            Bitmap bitmap = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            boolean under = bitmap != null
                    ? Math.abs(x - p.x) <= bitmap.getWidth() / 2f && y <= p.y && y >= p.y - bitmap.getHeight()
                    : Math.hypot(x - p.x, y - p.y) <= PLAIN_MARKER_RADIUS * 2;
            if (under && marker.isClickable()) {
                hit = marker;
            }
        }
        if (hit != null) {
            if (map.markerClickListener != null) {
                map.markerClickListener.onMarkerClick(hit);
            }
        } else if (map.mapClickListener != null) {
            map.mapClickListener.onMapClick(map.fromScreen(x, y));
        }
    }
}
