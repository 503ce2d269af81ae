package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's TileOverlayOptions: the tile provider and z-index a tile
 * layer is added with.
 */
public final class TileOverlayOptions {
    UrlTileProvider tileProvider;
    float zIndex;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(UrlTileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
