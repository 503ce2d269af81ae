package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's UiSettings: remembers which on-map controls the app asked
 * for; this map draws no controls.
 */
public final class UiSettings {
    private boolean mapToolbarEnabled;
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
