package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's MarkerOptions: the settings a marker is added with. The
 * drawing ones (icon, anchor, flat, draggable) are kept but nothing draws them.
 */
public final class MarkerOptions {
    LatLng position;
    float rotation;
    String title;
    BitmapDescriptor icon;
    float anchorU;
    float anchorV;
    boolean flat;
    boolean draggable;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
