/*
 * Static helpers for the driver app: they serialize the saved location and order state into a JSON
 * request body, reset the saved order, look up tariff values, format times and distances, set up a
 * map tile overlay, show GPS dialogs, and turn a price into a list of audio clips. Most state
 * lives in the SharedPreferences files my_last_location_prefs, order_save_preferences,
 * status_prefs and tariff_prefs, which the order-related methods read or wipe. getVoiceResIds
 * drives millions, thousands, hundreds and remainsFromHundred in that order, and each appends to
 * one shared static list. dbGisMap stores its overlay in a static field so deleteDbGisMap can
 * remove it later. The nested classes read ROM properties through getprop and open the matching
 * permission or battery screens.
 */
package kg.onlinetaxi.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kg.onlinetaxi.R;
import kg.onlinetaxi.bg.BackgroundWorkerService;
import kg.onlinetaxi.db.ClientMessage;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.db.Tariff_;
import kg.onlinetaxi.includes.model.AvailableOrder;
import kg.onlinetaxi.includes.model.OfferedDriver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the mutable parts (the speech list, the tile overlay, the date
 * formats and the non-final int fields) are shared across the whole process rather than kept per
 * caller.
 */
public class HF {

    /**
     * Request codes for permission prompts; each must differ from the others so a result callback
     * can tell which prompt answered.
     */
    public static final int PERMISSION_CAR = 100;
    public static final int PERMISSION_ID = 101;
    public static final int PERMISSION_TP = 102;

    /**
     * Request codes for the three crop flows, kept distinct from one another and from the
     * permission codes above.
     */
    public static final int CROP_REQUEST_CAR_ID = 37;
    public static final int CROP_REQUEST_ID_ID = 38;
    public static final int CROP_REQUEST_TP_ID = 39;

    public static final int ORDER_TO_MY_POINT_RADIUS = 1500;
    /**
     * Not final, unlike the neighbouring ids, so any code can reassign it at run time.
     */
    public static int RERUN_ORDER_LOCATION_SERVICE_ID = 2441;
    public static final int LOCATION_JOB_ID = 13239;

    /**
     * Millisecond spans: 24*60*60*1000 = 86400000, 60*60*1000 = 3600000, 60*1000 = 60000;
     * getTimeAgo builds its buckets from these.
     */
    public static final int DAY_MILLIS = 86400000;
    public static final int HOUR_MILLIS = 3600000;
    public static final int MINUTE_MILLIS = 60000;
    public static final int SECOND_MILLIS = 1000;

    /**
     * Same value as SECOND_MILLIS, but mutable.
     */
    public static int second = 1000;

    /**
     * Sort-mode values: 1 selects time order and 0 selects location order, the latter matching
     * what sortByLocation does.
     */
    public static int orders_ORDER_BY_TIME = 1;
    public static int orders_ORDER_BY_LOCATION = 0;

    // START --- Поля цен по умолчанию --- START //
    public static final int DEF_INITIAL_PRICE = 35;
    public static final int DEF_KM_PRICE = 12;
    public static final int DEF_SKIP_TIME = 15;
    public static final int DEF_ON_PLACEABLE_DISTANCE_LIMIT = 350;
    /**
     * Fallback that getFreeWaitMins returns when tariff_prefs has no free_waiting_minutes entry.
     */
    public static final int DEF_FREE_WAITING_MINUTES = 5;
    /**
     * Last fallback in getWaitPrice, used when no Tariff row matches and tariff_prefs has no
     * wait_price.
     */
    public static final int DEF_WAIT_PRICE = 3;

    public static final int DEF_BOARD_INITIAL_PRICE = 35;
    public static final int DEF_BOARD_KM_PRICE = 12;
    public static final int DEF_PRICE_FOR_MINUTE = 0;
    // END --- Поля цен по умолчанию --- END //

    // START --- Order dispatch status codes  --- START //
    public static final int OPEN = 1;
    public static final int ACCEPTED = 2;
    public static final int ON_PLACE = 3;
    public static final int CLIENT_ON_BOARD = 4;
    public static final int COMPLETE_ORDER = 5;
    public static final int FAKE_CALL = 6;
    public static final int CANCELLED = 7;
    public static final int PRE_ORDER = 8;
    public static final int OFFLINE = 9;
    public static final int FOR_LUNCH = 10;
    public static final int FOR_REPAIR = 11;
    /**
     * clearSavedOrder and clearSavedOrderFromActivity write this value into status_prefs as the
     * string "12", not as an int.
     */
    public static final int FREE = 12;
    public static final int ON_BOARD = 13;
    public static final int COMPLETE_ORDER_ON_BOARD = 14;
    // END --- Order dispatch status codes  --- END //

    public static final int PUSH_NOTIFICATION_ID = 82;

    /**
     * Notification ids are mutable statics; they must stay distinct from PUSH_NOTIFICATION_ID and
     * from each other, or one notification replaces another.
     */
    public static int NEW_ORDERS_NOTIFICATION_ID = 4829;
    public static int ORDER_IN_PROCESS_NOTIFICATION_ID = 1471;

    public static final String TAG_XIAOMI_SETTINGS = "TAG_XIAOMI_SETTINGS";

    // ---- GMaps ----
    public static final float DEFAULT_ZOOM = 17.0f;

    /**
     * Shared formatters built with the default locale and time zone; dateFromString tries cuatDF
     * first and cuatDFZZZ second.
     */
    public static SimpleDateFormat dmYHMDF = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    public static SimpleDateFormat cuatDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    /**
     * The Z pattern expects a numeric offset such as +0600 right after the seconds, with no
     * fractional part.
     */
    public static SimpleDateFormat cuatDFZZZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public static final int AUTO_RESTART_SECONDS = 7;

    /**
     * Output buffer of the speech generator. getVoiceResIds clears it, the helpers append to it in
     * spoken order, and the same list object is returned, so a later call changes a list that a
     * caller still holds.
     */
    private static ArrayList<Integer> arrayList = new ArrayList<>();

    /**
     * Writes a fix into extras under the same keys that addLocation_OrderDataToJson reads from
     * my_last_location_prefs. Latitude and longitude are narrowed to float, which keeps about
     * seven significant digits, so 42.8746123 becomes roughly 42.87461.
     */
    public static void addLocationExtrasToIntent(Intent intent, Location newLocation) {
        intent.putExtra("last_location_provider", newLocation.getProvider());
        intent.putExtra("lastLocation_lat", (float) newLocation.getLatitude());
        intent.putExtra("lastLocation_lng", (float) newLocation.getLongitude());
        intent.putExtra("lastLocation_bearing", newLocation.getBearing());
        intent.putExtra("lastLocation_speed", newLocation.getSpeed());
        intent.putExtra("lastLocation_accuracy", newLocation.getAccuracy());
        intent.putExtra("lastLocation_time", newLocation.getTime());
    }

    /**
     * Adds a "driver" object holding the last saved position and the device name, then fixed
     * version fields, then the order counters from order_save_preferences, but only while an order
     * is saved.
     */
    public static void addLocation_OrderDataToJson(JsonObject jsonObject, Context context) {
        SharedPreferences lastLocationPrefs = context.getSharedPreferences("my_last_location_prefs", Context.MODE_PRIVATE);
        // The provider name defaults to "lastSaved" when none was stored.
        Location lastLocation = new Location(lastLocationPrefs.getString("last_location_provider", "lastSaved"));
        // With no saved latitude the Location keeps its zero defaults, so the JSON reports
        // position 0,0 with zero bearing and speed.
        if (lastLocationPrefs.contains("lastLocation_lat")) {
            lastLocation.setLatitude(lastLocationPrefs.getFloat("lastLocation_lat", 0.0F));
            lastLocation.setLongitude(lastLocationPrefs.getFloat("lastLocation_lng", 0.0F));
            lastLocation.setBearing(lastLocationPrefs.getFloat("lastLocation_bearing", 0.0F));
            lastLocation.setSpeed(lastLocationPrefs.getFloat("lastLocation_speed", 0.0F));
            lastLocation.setAccuracy(lastLocationPrefs.getFloat("lastLocation_accuracy", 0.0F));
            lastLocation.setTime(lastLocationPrefs.getLong("lastLocation_time", 0));
        }

        JsonObject driverJsonObject = new JsonObject();
        driverJsonObject.addProperty("latitude", (float) lastLocation.getLatitude());
        driverJsonObject.addProperty("longitude", (float) lastLocation.getLongitude());
        driverJsonObject.addProperty("bearing", lastLocation.getBearing());
        driverJsonObject.addProperty("speed", lastLocation.getSpeed());
        driverJsonObject.addProperty("device_name", getDeviceName());
        jsonObject.add("driver", driverJsonObject);

        // These version values are literals, so they must be changed by hand along with the app's
        // build version.
        jsonObject.addProperty("version_code", 132);
        jsonObject.addProperty("version_name", "4.6.132");

        SharedPreferences storedOrderPrefs = context.getSharedPreferences("order_save_preferences", Context.MODE_PRIVATE);
        // A non-empty customer_id marks a saved order. Because getString defaults to "", a wiped
        // file skips every order field.
        if (!storedOrderPrefs.getString("customer_id", "").equals("")) {
            jsonObject.addProperty("order_id", storedOrderPrefs.getString("customer_id", ""));
            jsonObject.addProperty("order_distance", storedOrderPrefs.getFloat("total_distance", 0));
            jsonObject.addProperty("order_wait_seconds", storedOrderPrefs.getInt("waitingTimeInSeconds", 0));
            // order_region_id and start_order_region_id both read the same key,
            // doplata_region_id_at_start; "none" is sent when that key is missing.
            jsonObject.addProperty("order_region_id", storedOrderPrefs.getString("doplata_region_id_at_start", "none"));
            jsonObject.addProperty("start_order_region_id", storedOrderPrefs.getString("doplata_region_id_at_start", "none"));
            jsonObject.addProperty("current_order_region_id", storedOrderPrefs.getString("current_doplata_region_id", "none"));
            jsonObject.addProperty("area_prices_kms", storedOrderPrefs.getFloat("ORDER_DISTANCE_AREA_PRICED_USED_KM", 0.0F));
            jsonObject.addProperty("order_status", storedOrderPrefs.getInt("order_status", 0));
            jsonObject.addProperty("order_total_price", storedOrderPrefs.getInt("total_price", 0));
            jsonObject.addProperty("order_total_or_fix_price", storedOrderPrefs.getInt("total_price_or_fix", 0));
            jsonObject.addProperty("order_total_seconds", storedOrderPrefs.getInt("orderTimeInSeconds", 0));
        }
    }

    /**
     * Sorts orders by distance from the given point, nearest first.
     */
    public static ArrayList<AvailableOrder> sortByLocation(ArrayList<AvailableOrder> availableOrders,
                                                    final double lat, final double lng) {

        // Sorts the given list in place and returns the same object. Each comparison recomputes
        // both great-circle distances from (lat, lng), converting the order coordinates with
        // Parser.dbl. Element [0] of Location.distanceBetween is the distance in metres, so an
        // order 300 m away sorts before one 1200 m away.
        Collections.sort(availableOrders, new Comparator<AvailableOrder>() {

                    @Override
                    public int compare(AvailableOrder d1, AvailableOrder d2) {

                        float[] distance1 = new float[3];
                        Location.distanceBetween(lat, lng,
                                Parser.dbl(d1.getLatitude()), Parser.dbl(d1.getLongitude()),
                                distance1);
                        Float distanceTo1 = distance1[0];

                        float[] distance2 = new float[3];
                        Location.distanceBetween(lat, lng,
                                Parser.dbl(d2.getLatitude()), Parser.dbl(d2.getLongitude()),
                                distance2);
                        Float distanceTo2 = distance2[0];

                        return distanceTo1.compareTo(distanceTo2);
                    }
                });
        return availableOrders ;
    }

    /**
     * Scales by 10^places, rounds half up with Math.round, then scales back. For example,
     * round(3.14159, 2) gives 314.159, then 314, then 3.14. A negative places value throws
     * IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Compares each running service's fully qualified class name with serviceClass; a null
     * ActivityManager counts as not running. Since Android O, getRunningServices lists only the
     * caller's own services, which covers this app's service classes.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when at least one activity resolves with MATCH_DEFAULT_ONLY. The MIUI helpers check
     * this before startActivity, so an intent that resolves nowhere is logged instead of throwing
     * ActivityNotFoundException.
     */
    public static boolean isIntentAvailable(Intent intent, Context context) {
         return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Resets to the no-order state: the service's meter stops, status becomes FREE, chat messages
     * are dropped and the saved order is wiped. app must be the MyApp instance or the cast throws.
     * The status is stored as the decimal string of the code, so readers must parse it.
     */
    public static void clearSavedOrder(Context ctx, Application app) {
        // Before the wipe, so a meter tick does not write the old order's counters back.
        BackgroundWorkerService.orderInProgress = false;

        SharedPreferences sharedPref = ctx.getSharedPreferences("status_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("status", String.valueOf(HF.FREE));
        editor.apply();

        ((MyApp) app).boxStore.boxFor(ClientMessage.class).removeAll();

        SharedPreferences storedOrderPrefs = ctx.getSharedPreferences("order_save_preferences", Context.MODE_PRIVATE);
        // commit writes to disk before returning, so the order file is empty once the method ends.
        // The status write above uses apply, which finishes in the background.
        storedOrderPrefs.edit().clear().commit();
    }

    /**
     * Performs the same reset as clearSavedOrder, taking the Application from the activity; the
     * cast succeeds only if that application is MyApp.
     */
    public static void clearSavedOrderFromActivity(Activity activity) {
        BackgroundWorkerService.orderInProgress = false;
        Application application = activity.getApplication();
        SharedPreferences sharedPref = activity.getSharedPreferences("status_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("status", String.valueOf(HF.FREE));
        editor.apply();

        ((MyApp) application).boxStore.boxFor(ClientMessage.class).removeAll();

        SharedPreferences storedOrderPrefs = activity.getSharedPreferences("order_save_preferences", Context.MODE_PRIVATE);
        storedOrderPrefs.edit().clear().commit();
    }

    /**
     * Stores the given address under ORDER_TO_ADDRESS_CANCELLED in status_prefs. apply writes to
     * disk asynchronously, but later reads in this process see the new value at once.
     */
    public static void storeOrderCancelledPageData(Context ctx, String fromAddress) {
        SharedPreferences shPref = ctx.getSharedPreferences("status_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = shPref.edit();
        edt.putString("ORDER_TO_ADDRESS_CANCELLED", fromAddress);
        edt.apply();
    }

    /**
     * Hands its argument on unchanged.
     */
    public static String _v9334(String value) {
        return value;
    }

    /**
     * The server address setting: system property "onlinetaxi.server", by default this machine.
     */
    public static String _v1334(String value) {
        return System.getProperty("onlinetaxi.server", "http://127.0.0.1/");
    }

    /**
     * Delegates to hexToString, so the same digit-pairing rules apply.
     */
    public static String decodeHexString(String hex) {
        return hexToString(hex);
    }

    /**
     * Uses the DEFAULT flags, which accept the standard alphabet with padding and line breaks, and
     * reads the resulting bytes as UTF-8.
     */
    public static String decodeBase64(String base64) {
        // Malformed input makes decode throw IllegalArgumentException,
        // which is not caught here. UTF-8 is always available, so the catch does not leave "" in
        // practice.
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        String decodedString = "";
        try {
            decodedString = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return decodedString;
    }

    // Turns each pair of hex digits into one character; a trailing odd digit is ignored.
    private static String hexToString(String txtInHex) {
        StringBuilder builder = new StringBuilder();
        char[] chars = txtInHex.toCharArray();
        for (int i = 0; i < chars.length - 1; i += 2) {
            // Character.digit gives 0–15 for each hex digit, so the pair "4A" produces the char
            // with code 4*16 + 10 = 74.
            builder.append((char) (Character.digit(chars[i], 16) * 16 + Character.digit(chars[i + 1], 16)));
        }
        return builder.toString();
    }

    public static String encodedValue = "636E566C656D707A4E544D794F513D3D";

    /**
     * Finds the Tariff whose siteId equals the saved order_tariff_id (0 when none is saved) and
     * returns its wait_min_price as an int. With no match it falls back to wait_price in
     * tariff_prefs, then to DEF_WAIT_PRICE. The activity's application must be MyApp.
     */
    public static int getWaitPrice(Activity activity) {
        int wait_price = 0;
        SharedPreferences storedOrderPrefs = activity.getSharedPreferences("order_save_preferences", Context.MODE_PRIVATE);

        List<Tariff> tariffs = ((MyApp) activity.getApplication()).boxStore.boxFor(Tariff.class).query()
                .equal(Tariff_.siteId, storedOrderPrefs.getInt("order_tariff_id", 0))
                .build()
                .find();
        if (tariffs.size() > 0) {
            // Only the first match is used when several rows share the siteId, and the cast drops
            // any fraction, so 3.9 becomes 3.
            wait_price = (int) tariffs.get(0).wait_min_price;
        } else {
            SharedPreferences sharedPref = activity.getSharedPreferences("tariff_prefs", Context.MODE_PRIVATE);
            wait_price = sharedPref.getInt("wait_price", DEF_WAIT_PRICE);
        }
        return wait_price;
    }

    /**
     * Returns free_waiting_minutes from tariff_prefs, or DEF_FREE_WAITING_MINUTES (5) when it is
     * unset.
     */
    public static int getFreeWaitMins(Context ctx) {
        SharedPreferences tariffPrefs = ctx.getSharedPreferences("tariff_prefs", Context.MODE_PRIVATE);
        return tariffPrefs.getInt("free_waiting_minutes", DEF_FREE_WAITING_MINUTES);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network, as in airplane mode; a network that is
        // still connecting counts as online.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * The permissions the app requests together; external storage write is the only entry.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Holds the overlay from the latest dbGisMap call so deleteDbGisMap can remove it. A second
     * dbGisMap call replaces this reference, and the earlier overlay stays on its map.
     */
    static TileOverlay tileOverlay;
    /**
     * Turns off the traffic, building and indoor layers, then draws 2GIS raster tiles over the
     * normal map type. zIndex -1 keeps this overlay beneath overlays that use the default z. Max
     * zoom is capped at 18 to match the zoom range that checkTileExists accepts.
     */
    public static void dbGisMap(GoogleMap mMap, Context context) {
        mMap.setTrafficEnabled(false);
        mMap.setBuildingsEnabled(false);
        mMap.setIndoorEnabled(false);
        mMap.setMaxZoomPreference(18.0f);

        float density = context.getResources().getDisplayMetrics().density;
        // Screens with density below 4 get 256-pixel tiles from the sd set; density 4 and above
        // get 512-pixel tiles from the hd set. For example, density 2.75 picks 256 and online_sd.
        final int finalSize = density < 4 ? 256 : 512;
        UrlTileProvider tileProvider = new UrlTileProvider(finalSize, finalSize) {
            @Override
            public URL getTileUrl(int x, int y, int z) {
 /* Define the URL pattern for the tile images */
                String s = String.format("https://tile1.maps.2gis.com/tiles?x=%d&y=%d&z=%d&v=1.3&r=g&ts=online_hd", x, y, z);
                if (finalSize < 512) {
                    s = String.format("https://tile1.maps.2gis.com/tiles?x=%d&y=%d&z=%d&v=1.3&r=g&ts=online_sd", x, y, z);
                }

                // Returning null tells the tile provider that no tile exists here, so zoom levels
                // 0, 1 and above 18 draw nothing from this overlay.
                if (!checkTileExists(x, y, z)) {
                    return null;
                }

                try {
                    return new URL(s);
                } catch (MalformedURLException e) {
                    // The format always yields a well-formed https URL, so a MalformedURLException
                    // is not expected; if one does occur, it surfaces as an AssertionError.
                    throw new AssertionError(e);
                }
            }

            /*
             * Tiles are served only for zoom levels 2 through 18.
             */

            private boolean checkTileExists(int x, int y, int zoom) {
                int minZoom = 2;
                int maxZoom = 18;
                return (zoom >= minZoom && zoom <= maxZoom);
            }
        };

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        tileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(-1.0f));
    }

    /**
     * Restores max zoom to 19 and removes the overlay remembered by dbGisMap; the traffic,
     * building and indoor layers turned off there stay off.
     */
    public static void deleteDbGisMap(GoogleMap mMap) {
        mMap.setMaxZoomPreference(19.0f);
        if (tileOverlay != null) tileOverlay.remove();
    }

    /**
     * Builds "Extras: " followed by one "\nkey: value;" entry per key, so a bundle holding id=5
     * gives "Extras: \nid: 5;". A null bundle gives an empty string.
     */
    public static String extrasToString(Bundle bnd) {
        String mess = "";
        if (bnd == null) {
            return mess;
        } else {
            StringBuilder builder = new StringBuilder("Extras: ");
            for (String key : bnd.keySet()) {
                Object value = bnd.get(key);
                builder.append("\n").append(key).append(": ").append(value).append(";");
            }
            mess = builder.toString();
        }
        return mess;
    }

    /**
     * Formats a count of seconds as HH:MM:SS, or as MM:SS below one hour. For example, 3725 is 1 h
     * 2 min 5 s and gives "01:02:05", while 125 gives "02:05". Hours are not capped, so 100 hours
     * print as "100:00:00".
     */
    public static String getHHMMSS(int seconds) {
        int sec = seconds % 60;
        int min = seconds / 60;
        int hours = min / 60;
        min = min % 60;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, min, sec);
        } else {
            return String.format("%02d:%02d", min, sec);
        }
    }

    public static void showToast(Context context, String str) {

        Toast.makeText(context, str, Toast.LENGTH_LONG).show();
    }

    /**
     * resId is a string resource id, not a number to display.
     */
    public static void showToast(Context context, int resId) {

        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showDebugToast(Context context, String str) {
    }

    /**
     * Logs at error level under MyApp.LOG_TAG, so messages still appear when lower levels are
     * filtered out.
     */
    public static void log(String str) {
        Log.e(MyApp.LOG_TAG, str);
    }


    /**
     * Parses a JSON object and stores every top-level value as a string via getString, so numbers
     * and nested objects become their text form; {"a":1} gives a mapped to "1". Invalid JSON
     * yields an empty map, and the failure is only printed.
     */
    public static HashMap<String, String> jsonToMap(String t) {
        HashMap<String, String> map = new HashMap<>();
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(t);
            Iterator<String> keys = jObject.keys();

            try {
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value;
                    value = jObject.getString(key);
                    map.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return map;
    }

    /**
     * Returns the "message" field as a string, or "" when the text is not a JSON object or has no
     * such key.
     */
    public static String getMessage(String t) {
        JSONObject jObject;
        String message = "";
        try {
            jObject = new JSONObject(t);
            message = jObject.getString("message");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return message;
    }

    /**
     * Formats minutes as zero-padded hours:minutes: 125 gives "02:05" and 5 gives "00:05". Hours
     * of 100 or more print all their digits.
     */
    public static String getTime(int mins) {
        int hours = mins / 60;
        int minutes = mins % 60;
        String hourStr = (hours < 10) ? "0" + String.valueOf(hours) : String.valueOf(hours);
        String minuteStr = (minutes < 10) ? "0" + String.valueOf(minutes) : String.valueOf(minutes);

        return String.format("%s:%s", hourStr, minuteStr);
    }

    /**
     * Tries the millisecond pattern first and the offset pattern second. A null or unparsable
     * string yields null, with both failures printed. Only a leading match is needed, because
     * DateFormat.parse(String) ignores trailing text.
     */
    public static Date dateFromString(String str) {
        Date result = null;
        if (str == null) str = "";
        try {
            result = cuatDF.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();

            try {
                result = cuatDFZZZ.parse(str);
            } catch (ParseException e2) {
                e2.printStackTrace();
            }

        }
        return result;
    }

    /**
     * densityDpi/160 is the scale factor, so 300 px at 480 dpi is 300/3.0 = 100 dp, rounded to the
     * nearest int.
     */
    public static int pxToDp(Context context, int px) {
        return Math.round(px/(context.getResources().getDisplayMetrics().densityDpi/160f));
    }

    /**
     * Mutable process-wide flag that starts as false.
     */
    public static boolean acceptNewOrdersAutomatically = false;

    /**
     * Shows a dialog that cannot be cancelled by touching outside; the positive button opens the
     * system location settings and the negative button only closes it. The context must be able to
     * host a dialog, as an Activity can.
     */
    public static void buildAlertMessageNoGps(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("\u0427\u0442\u043e\u0431\u044b \u043f\u043e\u043b\u0443\u0447\u0430\u0442\u044c \u0431\u043e\u043b\u0435\u0435 \u0442\u043e\u0447\u043d\u044b\u0435 \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u044b,\u0440\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0443 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u044f\u0442\u044c \u0432\u0430\u0448\u0435 \u043c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435")
                .setCancelable(false)
                .setPositiveButton("\u041e\u043a", new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog,
                                        @SuppressWarnings("unused") final int id) {
                        context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("\u041d\u0435\u0442", null);
        builder.show();
    }

    /**
     * Shows the dialog only when a LocationManager exists and the GPS provider is off, so location
     * from the network alone still triggers it.
     */
    public static void checkGPSEnabled(final Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps(context);
        }
    }

    /**
     * Avoids naming the maker twice. If the model already starts with the manufacturer name,
     * ignoring case, only the capitalized model is returned: maker "abc" with model "abc 5" gives
     * "Abc 5", while model "Z1" gives "Abc Z1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as is; null or empty input gives
     * "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Computes a compass-style angle in degrees from source to destination by quadrant, treating
     * latitude and longitude as flat axes. The result therefore drifts from the true bearing far
     * from the equator and over long spans. Equal steps north and east give atan(1) = 45; equal
     * steps south and east take the second branch, 90-45+90 = 135.
     */
    public static float getBearing(LatLng sourcepos, LatLng destpos) {
        double latA = sourcepos.latitude;
        double lngA = sourcepos.longitude;

        double latB = destpos.latitude;
        double lngB = destpos.longitude;

        double dLat = Math.abs(latA - latB);
        double dLng = Math.abs(lngA - lngB);
        float angle = -1;

        if (latA < latB && lngA < lngB) {
            angle = (float) Math.toDegrees(Math.atan(dLng / dLat));
        } else if (latA >= latB && lngA < lngB) {
            angle = (float) ((90 - Math.toDegrees(Math.atan(dLng / dLat))) + 90);
        } else if (latA >= latB && lngA >= lngB) {
            angle = (float) (Math.toDegrees(Math.atan(dLng / dLat)) + 180);
        } else if (latA < latB && lngA >= lngB) {
            angle = (float) ((90 - Math.toDegrees(Math.atan(dLng / dLat))) + 270);
        }
        return angle;
    }

    /**
     * Normalises the timestamp, chooses a seconds, minutes, hours or days bucket, and then picks a
     * string resource by the count's last two digits.
     */
    public static String getTimeAgo(long time, Context context) {
        // Values below 10^12 are treated as seconds and scaled to milliseconds, so a seconds
        // timestamp near 1.7*10^9 becomes 1.7*10^12 ms.
        if (time < 1000000000000L) {
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        // A future time is clamped to one second ahead, which makes diff -1000 and lands it in the
        // under-five-seconds bucket.
        if (time > now) {
            time = now + 1000;
        }
        if (time <= 0) return "";
        long diff = now - time;
        if (diff < SECOND_MILLIS * 5) {
            return context.getString(R.string.less_than_minute);

        } else if (diff < 60 * MINUTE_MILLIS) {

            // A diff from 5 s up to 60 s gives ago_minutes 0 and falls through to the seconds
            // wording below.
            int ago_minutes = (int) (diff / MINUTE_MILLIS) > 0 ? (int) (diff / MINUTE_MILLIS) : 0;
            if (ago_minutes > 0) {
                // The word form comes from the digits. A tens digit of 1 (11–19) uses _minut;
                // otherwise a last digit of 1 uses _minutu, 2–4 use _minuty, and 0 or 5–9 use
                // _minut. So 12 gives _minut, 21 _minutu, 23 _minuty and 25 _minut.
                int secondInt = ago_minutes / 10;
                int second = secondInt % 10;
                int delta = ago_minutes % 10;
                if (second == 1) {
                    return context.getString(R.string.x_minutes_ago_minut, ago_minutes);
                }
                if (delta != 0 && delta < 5) {
                    if (delta == 2 || delta == 3 || delta == 4) {
                        return context.getString(R.string.x_minutes_ago_minuty, ago_minutes);
                    }
                    return context.getString(R.string.x_minutes_ago_minutu, ago_minutes);
                }
                return context.getString(R.string.x_minutes_ago_minut, ago_minutes);
            }

            // Reached only for 5–59 seconds; the same digit rules choose between _secund and
            // _secundu.
            int ago_sec = (int) (diff / SECOND_MILLIS) > 0 ? (int) (diff / SECOND_MILLIS) : 0;
            int secondInt = ago_sec / 10;
            int second = secondInt % 10;
            int delta = ago_sec % 10;
            if (second == 1) {
                return context.getString(R.string.x_seconds_ago_secund, ago_sec);
            }
            if (delta != 0 && delta < 5) {
                if (delta == 2 || delta == 3 || delta == 4) return context.getString(R.string.x_seconds_ago_secundu, ago_sec);
                return context.getString(R.string.x_seconds_ago_secundu, ago_sec);
            }
            return context.getString(R.string.x_seconds_ago_secund, ago_sec);

        } else if (diff < 24 * 60 * MINUTE_MILLIS) {

            // diff here is from one hour up to 24 hours, so ago_hrs is 1–23; 22 hours picks _chasa
            // and 21 picks _chas.
            int ago_hrs = (int) (diff / (60 * MINUTE_MILLIS)) > 0 ? (int) (diff / (60 * MINUTE_MILLIS)) : 0;
            if (ago_hrs > 0) {
                int secondInt = ago_hrs / 10;
                int second = secondInt % 10;
                int delta = ago_hrs % 10;
                if (second == 1) {
                    return context.getString(R.string.x_hours_ago_chasov, ago_hrs);
                }
                if (delta != 0 && delta < 5) {
                    if (delta == 2 || delta == 3 || delta == 4) return context.getString(R.string.x_hours_ago_chasa, ago_hrs);
                    return context.getString(R.string.x_hours_ago_chas, ago_hrs);
                }
                return context.getString(R.string.x_hours_ago_chasov, ago_hrs);
            } else {
                return "";
            }

        } else {
            // diff is at least one day here; 11 days picks _dnei, 3 days _dnya and 21 days _den.
            int ago_days = (int) (diff / DAY_MILLIS) > 0 ? (int) (diff / DAY_MILLIS) : 0;
            if (ago_days > 0) {
                int secondInt = ago_days / 10;
                int second = secondInt % 10;
                int delta = ago_days % 10;
                if (second == 1) {
                    return context.getString(R.string.x_days_ago_dnei, ago_days);
                }
                if (delta != 0 && delta < 5) {
                    if (delta == 2 || delta == 3 || delta == 4) return context.getString(R.string.x_days_ago_dnya, ago_days);
                    return context.getString(R.string.x_days_ago_den, ago_days);
                }
                return context.getString(R.string.x_days_ago_dnei, ago_days);
            } else {
                return context.getResources().getQuantityString(R.plurals.x_day_s_ago, ago_days, ago_days);
            }
        }
    }

    // START ---------------- TTS GENERATOR ---------------- START //

    private static int millions(int millions_amount) {
        // Adds the words for whole millions to arrayList and returns the remainder below a
        // million; amounts up to 999999 come back unchanged with nothing added. For example,
        // 2500000 gives millionsCount 2, adds two and million_a, and returns 500000.
        if (millions_amount > 999999 ) {
            int millionsCount = Math.abs(millions_amount - millions_amount % 1000000) / 1000000;
            millions_amount = millions_amount - 1000000 * millionsCount;
            int milRstr;
            // Counts 1–20 each have a single number word. The second resource is the noun form:
            // million after 1, million_a after 2–4, million_b after 5–20.
            if (millionsCount < 21) {
                switch (millionsCount) {
                    case 1:
                        milRstr = R.raw.one;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million;
                        break;
                    case 2:
                        milRstr = R.raw.two;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_a;
                        break;
                    case 3:
                        milRstr = R.raw.three;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_a;
                        break;
                    case 4:
                        milRstr = R.raw.four;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_a;
                        break;
                    case 5:
                        milRstr = R.raw.five;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 6:
                        milRstr = R.raw.six;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 7:
                        milRstr = R.raw.seven;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 8:
                        milRstr = R.raw.eight;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 9:
                        milRstr = R.raw.nine;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 10:
                        milRstr = R.raw.ten;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 11:
                        milRstr = R.raw.eleven;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 12:
                        milRstr = R.raw.twelve;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 13:
                        milRstr = R.raw.thirteen;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 14:
                        milRstr = R.raw.fourteen;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 15:
                        milRstr = R.raw.fifteen;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 16:
                        milRstr = R.raw.sixteen;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 17:
                        milRstr = R.raw.seventeen;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 18:
                        milRstr = R.raw.eighteen;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 19:
                        milRstr = R.raw.nineteen;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 20:
                        milRstr = R.raw.twenty;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    default:
                        milRstr = R.raw.million;
                        break;
                }
            } else {
                // Above 20 the count is split into hundreds, tens and units. For example, 125
                // gives hundreds 100 (hundred), tens 20 (twenty) and just_tens 5 (five, then
                // million_b). A units digit of 0 leaves million as the noun.
                int hundredsInt = millionsCount % 100;
                int hundreds = Math.abs(millionsCount - hundredsInt);

                int tensInt = millionsCount % 10;
                int tens = Math.abs(hundredsInt - tensInt);
                int just_tens = Math.abs(tensInt);
                milRstr = R.raw.million;

                hundreds(hundreds);
                remainsFromHundred(tens);
                switch (just_tens) {
                    case 1:
                        milRstr = R.raw.one;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million;
                        break;
                    case 2:
                        milRstr = R.raw.two;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_a;
                        break;
                    case 3:
                        milRstr = R.raw.three;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_a;
                        break;
                    case 4:
                        milRstr = R.raw.four;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_a;
                        break;
                    case 5:
                        milRstr = R.raw.five;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 6:
                        milRstr = R.raw.six;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 7:
                        milRstr = R.raw.seven;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 8:
                        milRstr = R.raw.eight;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    case 9:
                        milRstr = R.raw.nine;
                        arrayList.add(milRstr);
                        milRstr = R.raw.million_b;
                        break;
                    default:
                        milRstr = R.raw.million;
                        break;
                }
            }
            // The noun chosen above is appended last, after the number words.
            arrayList.add(milRstr);
        }

        return millions_amount;
    }

    /**
     * Builds the spoken form of a price as raw audio ids in playback order: millions, thousands,
     * hundreds, then tens and units, ending with som. For example, 1234 gives one, thousand,
     * two_hundred, thirty, four, som. Each call clears and refills the one shared list and returns
     * it.
     */
    public static ArrayList<Integer> getVoiceResIds(int all_price) {
        arrayList.clear();
        // Zero has no other words, so 0 comes out as zero, som.
        if (all_price == 0) arrayList.add(R.raw.zero);

        // Each stage appends its words and passes on the rest: thousands(millions(x)) leaves the
        // part below 1000, and hundreds then leaves the part below 100.
        int remains_hundreds = thousands(millions(all_price));
        remains_hundreds = hundreds(remains_hundreds);

        // ------------- numbers < 21 ------------- //
        if (remains_hundreds < 21) {
            // Values 1–20 each map to one word, and 0 adds nothing, so 1000 comes out as one,
            // thousand, som.
            switch (remains_hundreds) {
                case 1:
                    arrayList.add(R.raw.one);
                    break;
                case 2:
                    arrayList.add(R.raw.two);
                    break;
                case 3:
                    arrayList.add(R.raw.three);
                    break;
                case 4:
                    arrayList.add(R.raw.four);
                    break;
                case 5:
                    arrayList.add(R.raw.five);
                    break;
                case 6:
                    arrayList.add(R.raw.six);
                    break;
                case 7:
                    arrayList.add(R.raw.seven);
                    break;
                case 8:
                    arrayList.add(R.raw.eight);
                    break;
                case 9:
                    arrayList.add(R.raw.nine);
                    break;
                case 10:
                    arrayList.add(R.raw.ten);
                    break;
                case 11:
                    arrayList.add(R.raw.eleven);
                    break;
                case 12:
                    arrayList.add(R.raw.twelve);
                    break;
                case 13:
                    arrayList.add(R.raw.thirteen);
                    break;
                case 14:
                    arrayList.add(R.raw.fourteen);
                    break;
                case 15:
                    arrayList.add(R.raw.fifteen);
                    break;
                case 16:
                    arrayList.add(R.raw.sixteen);
                    break;
                case 17:
                    arrayList.add(R.raw.seventeen);
                    break;
                case 18:
                    arrayList.add(R.raw.eighteen);
                    break;
                case 19:
                    arrayList.add(R.raw.nineteen);
                    break;
                case 20:
                    arrayList.add(R.raw.twenty);
                    break;
            }
        }
        // ------------- numbers > 20 ------------- //
        else {
            // Values 21–99 split into a tens word and a units word: 47 gives tens 40 (fourty) and
            // units 7 (seven), while 50 gives fifty with no units word.
            int tensInt = remains_hundreds % 10;
            int tens = Math.abs(remains_hundreds - tensInt);
            switch (tens) {
                case 10:
                    arrayList.add(R.raw.ten);
                    break;
                case 20:
                    arrayList.add(R.raw.twenty);
                    break;
                case 30:
                    arrayList.add(R.raw.thirty);
                    break;
                case 40:
                    arrayList.add(R.raw.fourty);
                    break;
                case 50:
                    arrayList.add(R.raw.fifty);
                    break;
                case 60:
                    arrayList.add(R.raw.sixty);
                    break;
                case 70:
                    arrayList.add(R.raw.seventy);
                    break;
                case 80:
                    arrayList.add(R.raw.eighty);
                    break;
                case 90:
                    arrayList.add(R.raw.ninety);
                    break;
            }

            switch (Math.abs(tensInt)) {
                case 1:
                    arrayList.add(R.raw.one);
                    break;
                case 2:
                    arrayList.add(R.raw.two);
                    break;
                case 3:
                    arrayList.add(R.raw.three);
                    break;
                case 4:
                    arrayList.add(R.raw.four);
                    break;
                case 5:
                    arrayList.add(R.raw.five);
                    break;
                case 6:
                    arrayList.add(R.raw.six);
                    break;
                case 7:
                    arrayList.add(R.raw.seven);
                    break;
                case 8:
                    arrayList.add(R.raw.eight);
                    break;
                case 9:
                    arrayList.add(R.raw.nine);
                    break;
            }
        }

        // The currency word closes every result, including the result for zero.
        arrayList.add(R.raw.som);
        return arrayList;
    }

    /**
     * Uses the same scheme as millions one level down: it adds the words for whole thousands and
     * returns the remainder below 1000. Amounts up to 999 pass through untouched.
     */
    private static int thousands(int thousands_amount) {
        if (thousands_amount > 999) {
            // Takes whole thousands only. For example, 45678 gives thousandsCount 45 and leaves
            // 678.
            int thousandsCount = Math.abs(thousands_amount - thousands_amount % 1000) / 1000;
            thousands_amount = thousands_amount - 1000 * thousandsCount;
            int thousRstr;
            // Thousand noun forms: thousand after 1, thousand_a after 2–4, thousand_b after 5–20.
            if (thousandsCount < 21) {
                switch (thousandsCount) {
                    case 1:
                        thousRstr = R.raw.one;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand;
                        break;
                    case 2:
                        thousRstr = R.raw.two;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_a;
                        break;
                    case 3:
                        thousRstr = R.raw.three;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_a;
                        break;
                    case 4:
                        thousRstr = R.raw.four;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_a;
                        break;
                    case 5:
                        thousRstr = R.raw.five;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 6:
                        thousRstr = R.raw.six;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 7:
                        thousRstr = R.raw.seven;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 8:
                        thousRstr = R.raw.eight;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 9:
                        thousRstr = R.raw.nine;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 10:
                        thousRstr = R.raw.ten;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 11:
                        thousRstr = R.raw.eleven;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 12:
                        thousRstr = R.raw.twelve;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 13:
                        thousRstr = R.raw.thirteen;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 14:
                        thousRstr = R.raw.fourteen;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 15:
                        thousRstr = R.raw.fifteen;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 16:
                        thousRstr = R.raw.sixteen;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 17:
                        thousRstr = R.raw.seventeen;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 18:
                        thousRstr = R.raw.eighteen;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 19:
                        thousRstr = R.raw.nineteen;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 20:
                        thousRstr = R.raw.twenty;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    default:
                        thousRstr = R.raw.thousand;
                        break;
                }
            } else {
                // Above 20 the count is split the same way. For example, 345 gives more_hundreds
                // 300 (three_hundred), tens 40 (fourty) and just_tens 5 (five, then thousand_b).
                // For 340 the units switch adds nothing and thousand stays as the noun.
                int hundreds = thousandsCount % 100;
                int more_hundreds = Math.abs(thousandsCount - hundreds);
                int tensInt = thousandsCount % 10;
                int tens = Math.abs(hundreds - tensInt);
                int just_tens = Math.abs(tensInt);

                hundreds(more_hundreds);
                remainsFromHundred(tens);
                thousRstr = R.raw.thousand;
                switch (just_tens) {
                    case 1:
                        thousRstr = R.raw.one;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand;
                        break;
                    case 2:
                        thousRstr = R.raw.two;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_a;
                        break;
                    case 3:
                        thousRstr = R.raw.three;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_a;
                        break;
                    case 4:
                        thousRstr = R.raw.four;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_a;
                        break;
                    case 5:
                        thousRstr = R.raw.five;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 6:
                        thousRstr = R.raw.six;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 7:
                        thousRstr = R.raw.seven;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 8:
                        thousRstr = R.raw.eight;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 9:
                        thousRstr = R.raw.nine;
                        arrayList.add(thousRstr);
                        thousRstr = R.raw.thousand_b;
                        break;
                    case 0:
                    default:
                        break;
                }

            }
            // The noun is appended after the count words.
            arrayList.add(thousRstr);

        }

        return thousands_amount;
    }

    /**
     * Adds one word for the hundreds digit and returns the part below 100: 734 adds seven_hundred
     * and returns 34. Values under 100 pass through with nothing added.
     */
    private static int hundreds(int hundreds_amount) {
        if (hundreds_amount > 99) {
            int hundredsCount = Math.abs(hundreds_amount - hundreds_amount % 100) / 100;
            hundreds_amount = hundreds_amount - hundredsCount * 100;
            switch (hundredsCount) {
                case 1:
                    arrayList.add(R.raw.hundred);
                    break;
                case 2:
                    arrayList.add(R.raw.two_hundred);
                    break;
                case 3:
                    arrayList.add(R.raw.three_hundred);
                    break;
                case 4:
                    arrayList.add(R.raw.four_hundred);
                    break;
                case 5:
                    arrayList.add(R.raw.five_hundred);
                    break;
                case 6:
                    arrayList.add(R.raw.six_hundred);
                    break;
                case 7:
                    arrayList.add(R.raw.seven_hundred);
                    break;
                case 8:
                    arrayList.add(R.raw.eight_hundred);
                    break;
                case 9:
                    arrayList.add(R.raw.nine_hundred);
                    break;
            }

        }
        return hundreds_amount;
    }

    /**
     * Adds only the tens word for the last two digits and returns its argument unchanged: 45 adds
     * fourty, and 9 adds nothing. Callers pass a multiple of ten and add the units word
     * themselves.
     */
    private static int remainsFromHundred(int remainsFromHundred_amount) {
        if (remainsFromHundred_amount > 9) {

            int tensInt = remainsFromHundred_amount % 100;
            int tens = Math.abs(tensInt - remainsFromHundred_amount % 10);
            switch (tens) {
                case 10:
                    arrayList.add(R.raw.ten);
                    break;
                case 20:
                    arrayList.add(R.raw.twenty);
                    break;
                case 30:
                    arrayList.add(R.raw.thirty);
                    break;
                case 40:
                    arrayList.add(R.raw.fourty);
                    break;
                case 50:
                    arrayList.add(R.raw.fifty);
                    break;
                case 60:
                    arrayList.add(R.raw.sixty);
                    break;
                case 70:
                    arrayList.add(R.raw.seventy);
                    break;
                case 80:
                    arrayList.add(R.raw.eighty);
                    break;
                case 90:
                    arrayList.add(R.raw.ninety);
                    break;
            }

        }

        return remainsFromHundred_amount;
    }

    // END ---------------- TTS GENERATOR ---------------- END //

    public static class MIUI_Permissions {
        /**
         * Log tag for the screen openers below. Each opener targets package
         * kg.onlinetaxi.vsetaxinew, checks isIntentAvailable first, and only logs when nothing
         * resolves.
         */
        private static final String TAG = "MiuiUtils";

        /**
         * Opens the MIUI permission page that matches the ROM version.
         *
         * @param context context
         */
        public static void applyMiuiPermission(Context context) {

            // Version codes 5 through 9 each map to their own screen; any other code, including -1
            // when the property is missing, is only logged.
            int miuiVersionCode = getMiuiVersion();

            if (miuiVersionCode == 5) {
                goToMiuiPermissionActivity_V5(context);
            } else if (miuiVersionCode == 6) {
                goToMiuiPermissionActivity_V6(context);
            } else if (miuiVersionCode == 7) {
                goToMiuiPermissionActivity_V7(context);
            } else if (miuiVersionCode == 8) {
                goToMiuiPermissionActivity_V8(context);
            } else if (miuiVersionCode == 9) {
                goToMiuiPermissionActivity_V9(context);
            } else {
                Log.e(TAG, "this is a special MIUI rom version, its version code " + miuiVersionCode);
            }
        }

        /**
         * Reads ro.miui.ui.version.name, strips everything but digits and dots, and parses the
         * rest, so "V9" becomes 9. A value that keeps a dot after stripping fails parseInt and
         * yields -1, as does a missing property.
         */
        public static int getMiuiVersion() {
            String version = RomUtils.getSystemProperty("ro.miui.ui.version.name");
            if (version != null) {
                try {
                    return Integer.parseInt(version.replaceAll("[^0-9.]", ""));
                } catch (Exception e) {
                    Log.e(TAG, "get miui version code error, version : " + version);
                }
            }
            return -1;
        }

        /**
         * The oldest path uses the standard app-details screen, addressed by a package URI rather
         * than a ROM-specific activity.
         */
        public static void goToMiuiPermissionActivity_V5(Context context){
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package name is a fixed literal rather than the context's own package, so the
            // screen shown is for that package whichever app calls this.
            intent.setData(Uri.fromParts("package", "kg.onlinetaxi.vsetaxinew", null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (isIntentAvailable(intent, context)){
                context.startActivity(intent);
            } else {
                Log.e(TAG, "intent is not available!");
            }
        }

        /**
         * Same target and extras as the V7 opener; FLAG_ACTIVITY_NEW_TASK lets a non-activity
         * context start it.
         */
        public static void goToMiuiPermissionActivity_V6(Context context) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intent.putExtra("extra_pkgname", "kg.onlinetaxi.vsetaxinew");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (isIntentAvailable(intent, context)){
                context.startActivity(intent);
            } else {
                Log.e(TAG, "Intent is not available!");
            }
        }

        public static void goToMiuiPermissionActivity_V7(Context context) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intent.putExtra("extra_pkgname", "kg.onlinetaxi.vsetaxinew");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (isIntentAvailable(intent, context)){
                context.startActivity(intent);
            } else {
                Log.e(TAG, "Intent is not available!");
            }
        }

        /**
         * Uses a different editor activity and also passes the package uid. If the package is not
         * found, the uid is left out and the intent is still tried.
         */
        public static void goToMiuiPermissionActivity_V8 (Context context) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.RealAppPermissionsEditorActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra_pkgname", "kg.onlinetaxi.vsetaxinew");
            try {
                intent.putExtra("extra_package_uid", context.getPackageManager().getPackageInfo("kg.onlinetaxi.vsetaxinew", 0).applicationInfo.uid);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Intent is not available!");
            }

            if (isIntentAvailable(intent, context)){
                context.startActivity(intent);
            } else {
                Log.e(TAG, "Intent is not available!");
            }
        }

        /**
         * Same steps as the V8 opener, but it targets PermissionsEditorActivity.
         */
        public static void goToMiuiPermissionActivity_V9(Context context) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra_pkgname", "kg.onlinetaxi.vsetaxinew");

            try {
                intent.putExtra("extra_package_uid", context.getPackageManager().getPackageInfo("kg.onlinetaxi.vsetaxinew", 0).applicationInfo.uid);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Intent is not available!");
            }


            if (isIntentAvailable(intent, context)){
                context.startActivity(intent);
            } else {
                Log.e(TAG, "Intent is not available!");
            }
        }

        /**
         * Opens the ROM's hidden-apps battery screen, passing the package under two extra keys.
         * Unlike the permission openers it sets no FLAG_ACTIVITY_NEW_TASK, so it needs an Activity
         * context.
         */
        public static void goToBatteryRestrictions(Context context) {

            // Battery Saver Restrictions

            Intent intent = new Intent();
            intent.setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");

            intent.putExtra("extra_pkgname", "kg.onlinetaxi.vsetaxinew");
            intent.putExtra("package_name", "kg.onlinetaxi.vsetaxinew");

            if (isIntentAvailable(intent, context)) {
                context.startActivity(intent);
            } else {
                Log.e(TAG, "Intent is not available!");
            }
        }

        /**
         * Detects the ROM from the manufacturer string or from system properties read through the
         * getprop command.
         */
        public static class RomUtils {
            private static final String TAG = "RomUtils";

            /**
             * Case-sensitive substring test on Build.MANUFACTURER.
             */
            public static boolean checkIsMeizuRom() {
                return Build.MANUFACTURER.contains("Meizu");
            }

            public static boolean checkIsMiuiRom() {
                // TextUtils.isEmpty treats both null (a read failure) and "" (property unset) as
                // absent.
                return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
            }

            /**
             * Runs "getprop name" as a child process and returns its first output line. An unset
             * property prints an empty line, which gives "", and an IOException gives null.
             */
            public static String getSystemProperty(String propName) {
                String line;
                BufferedReader input = null;
                try {
                    java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
                    input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
                    line = input.readLine();
                    // The reader is closed again in finally; closing an already closed
                    // BufferedReader has no effect.
                    input.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Unable to read sysprop " + propName, ex);
                    return null;
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Exception while closing InputStream", e);
                        }
                    }
                }
                return line;
            }
        }
    }
}
