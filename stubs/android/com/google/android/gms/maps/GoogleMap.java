package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's GoogleMap: keeps markers, polylines, circles, tile
 * overlays, the camera, the map type and the listeners so the app's map code runs under
 * Robolectric; renders nothing.
 *
 * Camera updates take effect at once (an animation is a jump). As on the real map, a camera that
 * has changed reports onCameraMove and then onCameraIdle, posted on the main looper, several
 * changes in a row settling into one report; a move to where the camera already is reports
 * nothing. A map just handed out by SupportMapFragment reports one onCameraIdle once its view
 * has been laid out. The zoom stays between 2 and the max zoom preference (21 unless set).
 *
 * For tests and the device console: getMarkers(), getPolylines(), getCircles(),
 * getTileOverlays(), getMapType() and getCameraPosition() show what the screen has drawn, and
 * moveCameraByUser(LatLng) plays a finished drag by the user.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private float maxZoom = MAX_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean buildingsEnabled;
    private boolean indoorEnabled;

    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private boolean loaded;
    private boolean settlePending;
    private boolean movedSinceIdle;

    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            settlePending = false;
            boolean moved = movedSinceIdle;
            movedSinceIdle = false;
            if (moved && cameraMoveListener != null) {
                cameraMoveListener.onCameraMove();
            }
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        }
    };

    /** The map shown in the given view; its size is the map's size. */
    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.applyTo(camera, view.getWidth(), view.getHeight(), density()));
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density());
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    /** Also brings a camera zoomed in further back to the new maximum. */
    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.max(MIN_ZOOM, maxZoomPreference);
        setCamera(camera);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    /** The markers on the map now, oldest first (a copy). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The lines on the map now, oldest first (a copy). */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** The circles on the map now, oldest first (a copy). */
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    /** The tile layers on the map now, oldest first (a copy). */
    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    /**
     * Plays a drag by the user that ends with the camera on the target, zoom unchanged: it cuts
     * short any camera report still pending, then calls onCameraMove and onCameraIdle at once.
     */
    public void moveCameraByUser(LatLng target) {
        mainHandler.removeCallbacks(settle);
        settlePending = false;
        movedSinceIdle = false;
        camera = new CameraPosition(target, camera.zoom);
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    /**
     * Called by SupportMapFragment after handing the map out: the first idle report, once the
     * map view has been laid out (the real map reports it once it has loaded).
     */
    void settleAfterLoad() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (view.isLaidOut()) {
            postSettle();
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                postSettle();
            }
        });
    }

    /** Called by SupportMapFragment when its view goes: no report after that. */
    void release() {
        mainHandler.removeCallbacks(settle);
        settlePending = false;
    }

    private void setCamera(CameraPosition next) {
        float zoom = Math.max(MIN_ZOOM, Math.min(maxZoom, next.zoom));
        if (next.target.equals(camera.target) && zoom == camera.zoom) {
            return;
        }
        camera = new CameraPosition(next.target, zoom);
        movedSinceIdle = true;
        postSettle();
    }

    private void postSettle() {
        if (!settlePending) {
            settlePending = true;
            mainHandler.post(settle);
        }
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }
}
