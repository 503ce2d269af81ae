package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps SDK's TileOverlay: a tile layer made by GoogleMap.addTileOverlay.
 * It stays in the map's tile overlay list until remove(); no tile is fetched or drawn.
 */
public final class TileOverlay {
    private final List<TileOverlay> shownOn;
    private final UrlTileProvider tileProvider;
    private final float zIndex;

    /** Made by GoogleMap.addTileOverlay, which passes its own tile overlay list. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> shownOn) {
        this.shownOn = shownOn;
        this.tileProvider = options.tileProvider;
        this.zIndex = options.zIndex;
    }

    public void remove() {
        shownOn.remove(this);
    }

    @Override
    public String toString() {
        return "TileOverlay{zIndex=" + zIndex + "}";
    }
}
