package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's CircleOptions: centre, radius in metres, stroke width and
 * fill colour a circle is added with.
 */
public final class CircleOptions {
    LatLng center;
    double radius;
    float strokeWidth;
    int fillColor;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public CircleOptions fillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }
}
