// Stand-in for AMap's AMap (map renderer, not served by any registry): the state of one MapView, with its markers,
// circles and camera (Web Mercator, 256 px world at zoom 0, zoom kept within 3..20 and the centre within the status
// limits). Camera moves are reported to the listener at once; there is no animation. The my-location layer takes
// one fix from the setting stub.location=lat,lng (see AMapLocationClient) when it is enabled.
package com.amap.api.maps;

import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    final MapView view;
    final Handler handler = new Handler(Looper.getMainLooper());
    // Markers may be added from a background thread (as by AsyncTask), so the lists allow it.
    final List<Marker> markers = new CopyOnWriteArrayList<>();
    final List<Circle> circles = new CopyOnWriteArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
    private LatLngBounds limits;
    MyLocationStyle myLocationStyle = new MyLocationStyle();
    private boolean myLocationEnabled;
    Location myLocation;
    private OnCameraChangeListener cameraListener;
    OnMapClickListener mapClickListener;
    OnMapTouchListener touchListener;
    OnMarkerClickListener markerClickListener;
    private OnMyLocationChangeListener myLocationListener;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // Only the normal map is drawn.
    public void setMapType(int mapType) {
    }

    public void setMapStatusLimits(LatLngBounds limits) {
        this.limits = limits;
        moveCamera(new CameraUpdate(null, Float.NaN, null, 0));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        if (update.bounds != null) {
            LatLng sw = update.bounds.southwest, ne = update.bounds.northeast;
            target = fromWorld((wx(sw.longitude) + wx(ne.longitude)) / 2, (wy(sw.latitude) + wy(ne.latitude)) / 2);
            double w = view.getWidth() - 2 * update.padding, h = view.getHeight() - 2 * update.padding;
            if (w > 0 && h > 0) {
                zoom = (float) (Math.log(Math.min(w / (256 * (wx(ne.longitude) - wx(sw.longitude))),
                        h / (256 * (wy(sw.latitude) - wy(ne.latitude))))) / Math.log(2));
            }
        }
        changeCamera(target, zoom);
        if (cameraListener != null) {
            cameraListener.onCameraChangeFinish(camera);
        }
    }

    /**
     * Here animateCamera is the same as moveCamera, so onCameraChange and then
     * onCameraChangeFinish both run before it returns; AMap instead animates the move and reports
     * the finish when the animation ends.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    void changeCamera(LatLng target, float zoom) {
        if (limits != null) {
            target = new LatLng(clamp(target.latitude, limits.southwest.latitude, limits.northeast.latitude),
                    clamp(target.longitude, limits.southwest.longitude, limits.northeast.longitude));
        }
        camera = new CameraPosition(target, (float) clamp(zoom, 3, 20));
        view.postInvalidate();
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
        }
    }

    void finishCamera() {
        if (cameraListener != null) {
            cameraListener.onCameraChangeFinish(camera);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    // moveToCenter is not followed: the callers always keep the camera where it is.
    public ArrayList<Marker> addMarkers(ArrayList<MarkerOptions> options, boolean moveToCenter) {
        ArrayList<Marker> added = new ArrayList<>();
        for (MarkerOptions option : options) {
            added.add(addMarker(option));
        }
        return added;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles, view);
        circles.add(circle);
        view.postInvalidate();
        return circle;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        view.postInvalidate();
    }

    // The markers whose position lies inside the view.
    public List<Marker> getMapScreenMarkers() {
        List<Marker> onScreen = new ArrayList<>();
        for (Marker marker : markers) {
            PointF p = toScreen(marker.getPosition());
            if (p.x >= 0 && p.y >= 0 && p.x <= view.getWidth() && p.y <= view.getHeight()) {
                onScreen.add(marker);
            }
        }
        return onScreen;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    // Enabling takes one fix (on the main thread, so listeners set right after are called); a failed fix shows nothing.
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (!enabled) {
            myLocation = null;
            view.postInvalidate();
            return;
        }
        final AMapLocation fix = AMapLocationClient.fix();
        if (fix.getErrorCode() != 0) {
            return;
        }
        handler.post(() -> {
            if (!myLocationEnabled) {
                return;
            }
            myLocation = fix;
            // Only the locate type moves the camera here, and only once, for this single fix;
            // AMap's follow types keep recentring the map on each later fix, and no later fix
            // comes in this stub.
            if (myLocationStyle.getMyLocationType() == MyLocationStyle.LOCATION_TYPE_LOCATE) {
                moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(fix.getLatitude(), fix.getLongitude()), camera.zoom));
            }
            view.postInvalidate();
            if (myLocationListener != null) {
                myLocationListener.onMyLocationChange(fix);
            }
        });
    }

    public Location getMyLocation() {
        return myLocation;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    // Projection: world coordinates run 0..1 west to east and north to south.
    private static double wx(double lng) {
        return (lng + 180) / 360;
    }

    private static double wy(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    private double worldPixels() {
        return 256 * Math.pow(2, camera.zoom);
    }

    PointF toScreen(LatLng p) {
        double k = worldPixels();
        return new PointF((float) ((wx(p.longitude) - wx(camera.target.longitude)) * k + view.getWidth() / 2.0),
                (float) ((wy(p.latitude) - wy(camera.target.latitude)) * k + view.getHeight() / 2.0));
    }

    LatLng fromScreen(float x, float y) {
        double k = worldPixels();
        return fromWorld(wx(camera.target.longitude) + (x - view.getWidth() / 2.0) / k,
                wy(camera.target.latitude) + (y - view.getHeight() / 2.0) / k);
    }

    // Pixels that the given number of metres spans at the latitude.
    float metresToPixels(double metres, double lat) {
        return (float) (metres * worldPixels() / (2 * Math.PI * 6378137 * Math.cos(Math.toRadians(lat))));
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
