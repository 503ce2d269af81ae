package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps SDK's Marker: a point on the map with a rotation and a title,
 * made by GoogleMap.addMarker. It stays in the map's marker list until remove().
 */
public final class Marker {
    private final List<Marker> shownOn;
    private LatLng position;
    private float rotation;
    private final String title;

    /** Made by GoogleMap.addMarker, which passes its own marker list. */
    public Marker(MarkerOptions options, List<Marker> shownOn) {
        this.shownOn = shownOn;
        this.position = options.position;
        this.rotation = options.rotation;
        this.title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /** Read by tests and the device console to tell markers apart. */
    public String getTitle() {
        return title;
    }

    public void remove() {
        shownOn.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", rotation=" + rotation + ", title=" + title + "}";
    }
}
