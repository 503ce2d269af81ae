package com.google.android.gms.maps.model;

import java.net.URL;

/**
 * Stand-in for the Google Maps SDK's UrlTileProvider: the app subclasses it to name the URL of
 * each map tile. Nothing fetches or draws the tiles here.
 */
public abstract class UrlTileProvider {
    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
