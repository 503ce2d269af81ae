package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's Polyline: a line through points, made by
 * GoogleMap.addPolyline. It stays in the map's polyline list until remove().
 */
public final class Polyline {
    private final List<Polyline> shownOn;
    private final List<LatLng> points;

    /** Made by GoogleMap.addPolyline, which passes its own polyline list. */
    public Polyline(PolylineOptions options, List<Polyline> shownOn) {
        this.shownOn = shownOn;
        this.points = new ArrayList<>(options.points);
    }

    /** Read by tests and the device console. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        shownOn.remove(this);
    }

    @Override
    public String toString() {
        return "Polyline{points=" + points + "}";
    }
}
