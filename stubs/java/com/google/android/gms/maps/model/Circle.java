// Stand-in for Google Play services' Circle (not served here): a circle the map keeps until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final CircleOptions options;
    private final List<Circle> shown;

    public Circle(CircleOptions options, List<Circle> shown) {
        this.options = options;
        this.shown = shown;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }

    public void remove() {
        shown.remove(this);
    }
}
