// Stand-in for AMap's Marker: a marker held by the stand-in map; a change redraws the map view. No info windows are
// drawn, so title and snippet are not kept.
package com.amap.api.maps.model;

import android.view.View;

public class Marker {
    private final View host;
    private LatLng position;
    private BitmapDescriptor icon;
    private Object object;
    private boolean clickable = true;

    public Marker(MarkerOptions options, View host) {
        this.host = host;
        position = options.getPosition();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        host.postInvalidate();
    }

    public void setTitle(String title) {
    }

    public void setSnippet(String snippet) {
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        host.postInvalidate();
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
