package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps SDK's Circle: a circle of a radius in metres around a centre,
 * made by GoogleMap.addCircle. It stays in the map's circle list until remove().
 */
public final class Circle {
    private final List<Circle> shownOn;
    private LatLng center;
    private final double radius;
    private int fillColor;

    /** Made by GoogleMap.addCircle, which passes its own circle list. */
    public Circle(CircleOptions options, List<Circle> shownOn) {
        this.shownOn = shownOn;
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /** Read by tests and the device console. */
    public double getRadius() {
        return radius;
    }

    public void remove() {
        shownOn.remove(this);
    }

    @Override
    public String toString() {
        return "Circle{center=" + center + ", radius=" + radius
                + ", fillColor=#" + Integer.toHexString(fillColor) + "}";
    }
}
