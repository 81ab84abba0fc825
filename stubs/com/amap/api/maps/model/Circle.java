// Stand-in for AMap's Circle: a circle held by the stand-in map; remove() takes it off the map.
package com.amap.api.maps.model;

import android.view.View;

import java.util.List;

public class Circle {
    private final CircleOptions options;
    private final List<Circle> owner;
    private final View host;

    public Circle(CircleOptions options, List<Circle> owner, View host) {
        this.options = options;
        this.owner = owner;
        this.host = host;
    }

    public CircleOptions getOptions() {
        return options;
    }

    public void remove() {
        owner.remove(this);
        host.postInvalidate();
    }
}
