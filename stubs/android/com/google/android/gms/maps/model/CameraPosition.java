package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's CameraPosition: where the map's camera points and its zoom
 * level, as GoogleMap.getCameraPosition() reports it.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
