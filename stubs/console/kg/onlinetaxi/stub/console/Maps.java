/*
 * Device console: the stand-in of the phone (a plain, stdin-driven console over Robolectric).
 * This file: the console's hands on the Google Maps stand-in (stubs/android). It finds every
 * SupportMapFragment in the current activity's fragment manager (nested child fragments included)
 * and drives its map: a user's tap on the map (GoogleMap.performMapClick(LatLng)) and a user's drag
 * of the camera (GoogleMap.moveCameraByUser(LatLng)). Everything is reached by reflection so the
 * console compiles and runs whatever the stand-in's state.
 */
package kg.onlinetaxi.stub.console;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

final class Maps {

    static final String SUPPORT_MAP_FRAGMENT = "com.google.android.gms.maps.SupportMapFragment";
    static final String GOOGLE_MAP = "com.google.android.gms.maps.GoogleMap";
    static final String LAT_LNG = "com.google.android.gms.maps.model.LatLng";

    private Maps() {
    }

    /** The SupportMapFragments of the activity, outermost first. */
    static List<Fragment> mapFragments(Activity act) {
        List<Fragment> acc = new ArrayList<>();
        if (act instanceof FragmentActivity) {
            try {
                walk(((FragmentActivity) act).getSupportFragmentManager(), acc);
            } catch (Throwable ignored) {
                // no fragment manager state to read
            }
        }
        return acc;
    }

    private static void walk(FragmentManager fm, List<Fragment> acc) {
        for (Fragment f : fm.getFragments()) {
            if (f == null) {
                continue;
            }
            if (Screen.isA(f, SUPPORT_MAP_FRAGMENT)) {
                acc.add(f);
            }
            if (f.isAdded()) {
                try {
                    walk(f.getChildFragmentManager(), acc);
                } catch (Throwable ignored) {
                    // a fragment without a usable child manager
                }
            }
        }
    }

    /** The GoogleMap of a SupportMapFragment stand-in (getMap(), or a GoogleMap field). */
    static Object mapOf(Fragment f) {
        Object m = Screen.call(f, "getMap");
        if (m != null) {
            return m;
        }
        for (Class<?> c = f.getClass(); c != null; c = c.getSuperclass()) {
            for (Field fld : c.getDeclaredFields()) {
                if (fld.getType().getName().equals(GOOGLE_MAP)) {
                    try {
                        fld.setAccessible(true);
                        Object v = fld.get(f);
                        if (v != null) {
                            return v;
                        }
                    } catch (Throwable ignored) {
                        // try the next field
                    }
                }
            }
        }
        return null;
    }

    static Object latLng(ClassLoader cl, double lat, double lon) throws Exception {
        Class<?> c = Class.forName(LAT_LNG, true, cl);
        Constructor<?> k = c.getConstructor(double.class, double.class);
        return k.newInstance(lat, lon);
    }

    /** A short state line for the screen print, e.g. "camera 42.87,74.61 zoom 15.0". */
    static String describe(Object map) {
        if (map == null) {
            return "not ready";
        }
        StringBuilder sb = new StringBuilder();
        Object pos = Screen.call(map, "getCameraPosition");
        if (pos != null) {
            Object target = readField(pos, "target");
            Object zoom = readField(pos, "zoom");
            if (target != null) {
                Object lat = readField(target, "latitude");
                Object lon = readField(target, "longitude");
                sb.append("camera ").append(lat).append(',').append(lon);
            }
            if (zoom != null) {
                sb.append(" zoom ").append(zoom);
            }
        }
        Object markers = Screen.call(map, "getMarkers");
        if (markers instanceof List) {
            List<?> ms = (List<?>) markers;
            sb.append(sb.length() == 0 ? "" : ", ").append(ms.size()).append(ms.size() == 1 ? " marker" : " markers");
            List<String> shown = new ArrayList<>();
            for (Object m : ms) {
                if (shown.size() == 6) {
                    shown.add("…");
                    break;
                }
                Object title = Screen.call(m, "getTitle");
                Object p = Screen.call(m, "getPosition");
                String where = p == null ? "?" : readField(p, "latitude") + "," + readField(p, "longitude");
                shown.add((title == null ? "" : Screen.quote(title.toString()) + "@") + where);
            }
            if (!shown.isEmpty()) {
                sb.append(" [").append(String.join("; ", shown)).append(']');
            }
        }
        for (String kind : new String[]{"Polylines", "Circles", "TileOverlays"}) {
            Object l = Screen.call(map, "get" + kind);
            if (l instanceof List && !((List<?>) l).isEmpty()) {
                sb.append(", ").append(((List<?>) l).size()).append(' ')
                        .append(kind.replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase(java.util.Locale.ROOT));
            }
        }
        return sb.length() == 0 ? "ready" : sb.toString();
    }

    private static Object readField(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Throwable t) {
                return null;
            }
        }
        return Screen.call(o, "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
    }
}
