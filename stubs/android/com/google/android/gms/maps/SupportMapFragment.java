package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's SupportMapFragment: an androidx Fragment whose view is a
 * plain, empty View and whose GoogleMap (see there) keeps what the app puts on the map.
 * getMapAsync hands the map over on the main looper once the fragment's view exists, as the real
 * one does asynchronously. getMap() lets tests and the device console reach the map (null until
 * the view is created and after it is destroyed).
 */
public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (map == null) {
                return;
            }
            List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
            waiting.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(map);
            }
            map.settleAfterLoad();
        }
    };

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        map = new GoogleMap(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!waiting.isEmpty()) {
            postDelivery();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainHandler.removeCallbacks(deliver);
        if (map != null) {
            map.release();
            map = null;
        }
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map != null) {
            postDelivery();
        }
    }

    /** The map of this fragment's view, for tests and the device console; null without a view. */
    public GoogleMap getMap() {
        return map;
    }

    private void postDelivery() {
        mainHandler.removeCallbacks(deliver);
        mainHandler.post(deliver);
    }
}
