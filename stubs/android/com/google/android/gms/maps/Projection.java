package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for the Google Maps SDK's Projection: works out which part of the world the camera
 * shows on a map view of a given size, in Web Mercator with 256 dp square tiles (the world is
 * 256 dp wide at zoom 0 and doubles with each zoom level). It also holds the Mercator sums that
 * CameraUpdate uses to fit a box into the view.
 */
public final class Projection {
    /** Latitude where the square Mercator world ends. */
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    /** The box the view shows; a view not laid out yet (size 0) shows only the camera target. */
    public VisibleRegion getVisibleRegion() {
        double worldPx = worldPixels(camera.zoom, density);
        double halfWidth = width / 2.0 / worldPx;
        double halfHeight = height / 2.0 / worldPx;
        double centerX = x(camera.target.longitude);
        double centerY = y(camera.target.latitude);
        double north = latitude(Math.max(0, centerY - halfHeight));
        double south = latitude(Math.min(1, centerY + halfHeight));
        double west;
        double east;
        if (halfWidth >= 0.5) {
            west = -180;
            east = 180;
        } else {
            west = longitude(wrap(centerX - halfWidth));
            east = longitude(wrap(centerX + halfWidth));
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /**
     * The camera that shows the box as large as possible inside width x height pixels; a single
     * point gives an unbounded zoom, which the map caps at its maximum.
     */
    static CameraPosition fit(LatLngBounds bounds, int width, int height, float density) {
        double west = x(bounds.southwest.longitude);
        double spanX = x(bounds.northeast.longitude) - west;
        if (spanX < 0) {
            spanX += 1;
        }
        double north = y(bounds.northeast.latitude);
        double spanY = y(bounds.southwest.latitude) - north;
        double zoomX = spanX > 0 ? log2(width / (256 * density * spanX)) : Double.POSITIVE_INFINITY;
        double zoomY = spanY > 0 ? log2(height / (256 * density * spanY)) : Double.POSITIVE_INFINITY;
        double zoom = Math.min(zoomX, zoomY);
        LatLng center = new LatLng(latitude(north + spanY / 2), longitude(wrap(west + spanX / 2)));
        return new CameraPosition(center, (float) Math.min(zoom, Float.MAX_VALUE));
    }

    private static double worldPixels(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    /** Longitude to the world's x in [0, 1). */
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to the world's y in [0, 1], 0 at the north edge. */
    private static double y(double latitude) {
        double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(clamped));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitude(double x) {
        return x * 360 - 180;
    }

    private static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }

    private static double wrap(double x) {
        return x - Math.floor(x);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
