package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps SDK's CameraUpdate: a camera move made by CameraUpdateFactory,
 * worked out against the map's current camera and view size when the map applies it.
 */
public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    private CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    static CameraUpdate toTarget(LatLng target, Float zoom) {
        return new CameraUpdate(target, zoom, null, 0, 0, 0);
    }

    /** width and height of -1 stand for the map view's own size. */
    static CameraUpdate toBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(null, null, bounds, width, height, padding);
    }

    /**
     * The camera after this update. A box fitted to the map view's own size throws
     * IllegalStateException while the view has no size yet, and so does padding that leaves no
     * room; the app's callers catch that and fall back to a plain target and zoom.
     */
    CameraPosition applyTo(CameraPosition current, int mapWidth, int mapHeight, float density) {
        if (bounds == null) {
            return new CameraPosition(target, zoom != null ? zoom : current.zoom);
        }
        int w = width;
        int h = height;
        if (w < 0 || h < 0) {
            if (mapWidth == 0 || mapHeight == 0) {
                throw new IllegalStateException(
                        "The map view has no size yet: newLatLngBounds(bounds, padding) needs a laid-out map");
            }
            w = mapWidth;
            h = mapHeight;
        }
        int innerWidth = w - 2 * padding;
        int innerHeight = h - 2 * padding;
        if (innerWidth <= 0 || innerHeight <= 0) {
            throw new IllegalStateException("The padding leaves no room inside the map view");
        }
        return Projection.fit(bounds, innerWidth, innerHeight, density);
    }
}
