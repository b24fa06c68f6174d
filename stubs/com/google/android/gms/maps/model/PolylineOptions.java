// Stand-in for Google Maps' PolylineOptions (not served here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    /**
     * These default to zero here, unlike Google Maps, where width defaults to 10 pixels and color
     * to opaque black.
     */
    public float width;
    public int color;
    public final List<LatLng> points = new ArrayList<>();

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }
}
