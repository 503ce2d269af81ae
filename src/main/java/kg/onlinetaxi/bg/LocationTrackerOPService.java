/*
 * Runs as a sticky foreground service that keeps the driver's device connected to the dispatch
 * server and meters an active trip. GPS fixes reach onLocationChanged, which broadcasts and saves
 * them and, while orderInProgress is set, adds each step's distance and its price (from the tariff
 * or a polygon surcharge region) to the stored order. A timer ticking every HF.second then prices
 * the trip, saves it, refreshes the notification and a draggable overlay, and re-arms a restart
 * alarm. A websocket carries the last location out and server events into handleMessage, while a
 * periodic HTTP poll checks the current order's status and fetches new chat messages. Most state
 * lives in SharedPreferences, so onStartCommand can resume a trip after a restart.
 */
package kg.onlinetaxi.bg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.maps.android.PolyUtil;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kg.onlinetaxi.R;
import kg.onlinetaxi.db.ClientMessage;
import kg.onlinetaxi.db.ClientMessage_;
import kg.onlinetaxi.db.DbHelperMessage;
import kg.onlinetaxi.db.Message;
import kg.onlinetaxi.db.StudentsProvider;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.db.Tariff_;
import kg.onlinetaxi.includes.Helper;
import kg.onlinetaxi.includes.model.DoplataRegion;
import kg.onlinetaxi.login.ConnectionActivity;
import kg.onlinetaxi.login.WelcomeActivity;
import kg.onlinetaxi.main.AvailableOrdersActivity;
import kg.onlinetaxi.main.MainActivity;
import kg.onlinetaxi.main.NewOrderActivity;
import kg.onlinetaxi.main.OrderProcessActivity;
import kg.onlinetaxi.main.accept.InPlaceActivity;
import kg.onlinetaxi.main.accept.OrderAcceptActivity;
import kg.onlinetaxi.main.emergency.EmergencyCallActivity;
import kg.onlinetaxi.retrofit.objects.DefaultApiResponse;
import kg.onlinetaxi.utils.ApiUrl;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationTrackerOPService extends Service implements LocationListener {

    /**
     * Used as the foreground notification id in onStartCommand and updateUI, so every
     * startForeground call replaces the same notification instead of adding one.
     */
    public static int SERVICE_ID = 432;

    public Context mContext = this;
    private LocationManager locationManager;
    private SharedPreferences defPrefs;
    private SharedPreferences appPrefs;
    private SharedPreferences lastLocationPrefs;
    private SharedPreferences storedOrderPrefs;
    private SharedPreferences doplataPrefs;
    private SharedPreferences authPrefs;
    private DbHelperMessage dbHelperMessage;
    /**
     * Static, so it belongs to the process rather than one service instance. The order timer and
     * onLocationChanged stop the trip as soon as they find it false.
     */
    public static boolean orderInProgress = false;
    /**
     * Counts ticks of orderUpdaterRunnable. getTimeCost bills it in whole multiples of 60, and
     * saveOrder persists it so restoreSavedOrder can resume from it.
     */
    private int orderTimeInSeconds = 0;
    /**
     * Grows by one per waitingTimerRunnable tick while the car stays within 20 metres of
     * waitStartLocation. A new waiting period does not reset it; only stopOrder does.
     */
    private int waitingTimeInSeconds = 0;
    /**
     * Kilometres, built from each fix-to-fix distance divided by 1000. It feeds only the displayed
     * distance; the money for distance builds up separately in ORDER_DISTANCE_SUM.
     */
    private double total_distance = 0;
    private Location waitStartLocation = null;
    /**
     * The previous GPS fix. onLocationChanged measures each step from it, waitingTimerRunnable
     * compares against it, and locationSenderRunnable does not send until it is non-null.
     */
    private Location lastKnownLocation = null;
    private Handler requestHandler = new Handler();
    private Handler timerHandler = new Handler();
    private Handler waitingTimerHandler = new Handler();
    private Handler locationSenderHandler = new Handler();
    private Handler webSocketHandler = new Handler();
    /**
     * "none" marks a position outside every surcharge region. forKm checks it before using
     * currentDoplataRegion, and saveOrder looks it up to track the highest region.
     */
    private String currentDoplataRegId = "none";
    private DoplataRegion currentDoplataRegion;
    private boolean isWaiting = false;
    /**
     * Filled from doplataPrefs in onStartCommand only while empty. onLocationChanged tests each
     * fix against these polygons in list order, so where polygons overlap, the first listed region
     * wins.
     */
    private ArrayList<DoplataRegion> doplataRegions = new ArrayList<>();

    /**
     * Guards addFloatingWindow and removeExistFloatingWindow, so the repeating order tick inflates
     * the overlay once and removes it once per change of screen visibility.
     */
    private boolean floatingWindowAdded = false;
    private WindowManager wm;
    private WindowManager.LayoutParams wmParams;
    private LinearLayout ll;
    /**
     * Keeps every layout that addFloatingWindow has inflated. Each new add first tries to remove
     * all of them from the WindowManager, so no earlier overlay stays on screen.
     */
    private ArrayList<LinearLayout> attachedWindows = new ArrayList<LinearLayout>();

    Box<Message> tsMessageBox;
    Box<ClientMessage> chatMessageBox;

    private WebSocket wsInstance;
    // Set while a connect is under way, so ticks before onOpen open no second socket.
    private boolean connecting = false;

    /**
     * Runs on timerHandler every HF.second while a trip is metered. It counts the tick first. It
     * then either refreshes price, notification, restart alarm and saved state and reschedules
     * itself, or, once orderInProgress is false, stops the trip without rescheduling.
     */
    private Runnable orderUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            orderTimeInSeconds++;
            if(orderInProgress) {
                updateUI();
                setRestartAlarm();
                saveOrder();
                timerHandler.postDelayed(this, HF.second);
                // The overlay shows only while OrderProcessActivity reports itself not visible.
                // Each tick checks this again, so the overlay follows screen changes within one
                // tick.
                if(OrderProcessActivity.activityVisible) {
                    removeExistFloatingWindow();
                }else{
                    addFloatingWindow();
                }
            } else {
                Log.e(MyApp.LOG_TAG, "orderInProgress=false");
                stopOrder();
            }
        }
    };

    /**
     * Set when an order-status request is sent and cleared in both OkHttp callbacks. This keeps at
     * most one poll in flight, even if a response takes longer than the polling period.
     */
    boolean requesting = false;
    private Runnable requestOrderRunnable = new Runnable() {
        @Override
        public void run() {

            // Rescheduling first keeps the poll going every ten HF.second periods, even when this
            // run throws or sends nothing.
            requestHandler.postDelayed(this, HF.second * 10);
            Log.e(MyApp.LOG_TAG, "requestOrderRunnable.run");

            // With no stored customer_id there is no current order, and the tick sends no request.
            String customer_id = storedOrderPrefs.getString("customer_id", "");

            // Takes the chat message with the highest siteId. Its id goes out as message_id, or
            // "0" when the chat box is empty, so each poll reports the latest message the device
            // already holds.
            ClientMessage cMsg = chatMessageBox.query().order(ClientMessage_.siteId, QueryBuilder.DESCENDING).build().findFirst();
            String last_message_id = cMsg != null ? cMsg.getSiteId().toString() : "0";

            if(!customer_id.equals("") ) {
                if(!requesting) {
                    requesting = true;
                    try {
                        doGetRequest(ApiUrl.ORDER_STATUS + customer_id + "&message_id=" + last_message_id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Meters waiting time every HF.second. Until a fix exists it retries without counting, and the
     * first available fix becomes the anchor. Each tick within 20 metres of the anchor adds one;
     * the first tick at 20 metres or more ends waiting, clears the anchor and does not reschedule.
     * For example, drifting 5 m keeps counting, while driving 25 m away stops it.
     */
    private Runnable waitingTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if(waitStartLocation==null) {
                if(lastKnownLocation==null) {
                    waitingTimerHandler.postDelayed(this, HF.second);
                    return;
                } else {
                    waitStartLocation = lastKnownLocation;
                }
            }
            if(waitStartLocation.distanceTo(lastKnownLocation)<20) {//waiting
                waitingTimeInSeconds ++;
                waitingTimerHandler.postDelayed(this, HF.second);
            } else {//driver moved
                waitingTimerHandler.removeCallbacks(waitingTimerRunnable);
                isWaiting = false;
                waitStartLocation = null;
            }
        }
    };

    /**
     * Until the first fix arrives it retries every 1000 ms. After that, every 2000 ms it either
     * sends a set_location message on the open socket or, while wsInstance is null, calls
     * connectWebsocket, whose connecting flag prevents overlapping connects.
     */
    private Runnable locationSenderRunnable = new Runnable() {
        @Override
        public void run() {
            if(lastKnownLocation !=null) {
                if (wsInstance!=null) {
                    // identifier and data are JSON text nested inside the outer JSON. This matches
                    // the subscribe message sent in onOpen on the same DriverOrdersChannel.
                    JsonObject json = new JsonObject();
                    json.add("command", new JsonPrimitive("message"));

                    JsonObject identifier = new JsonObject();
                    identifier.addProperty("channel", "DriverOrdersChannel");
                    json.addProperty("identifier", identifier.toString());

                    JsonObject data = new JsonObject();
                    data.addProperty("action", "set_location");

                    JsonObject dataParams = new JsonObject();
                    HF.addLocation_OrderDataToJson(dataParams, mContext);
                    data.add("params", dataParams);

                    json.addProperty("data", data.toString());

                    wsInstance.send(json.toString());
                }else{
                    connectWebsocket();
                }
            } else {
                locationSenderHandler.postDelayed(this, 1000);
                return;
            }
            locationSenderHandler.postDelayed(this, 2000);
        }
    };
    /**
     * OrderSocketListener.onFailure posts this one second after a failed connect; onDestroy
     * removes it.
     */
    private Runnable connectWebSocket = new Runnable() {
        @Override
        public void run() {
            connectWebsocket();
        }
    };


    /**
     * Sends the order-status GET asynchronously, with the stored auth token as the Authorization
     * header and a new OkHttpClient per call. The callbacks run on OkHttp's thread. A failure only
     * clears requesting, and the next poll tick tries again.
     */
    void doGetRequest(String requestUrlString) throws Exception {
        Request request = new Request.Builder()
                .addHeader("Authorization", authPrefs.getString("auth_token", ""))
                .url(requestUrlString)
                .build();

        OkHttpClient okHttpClient = new OkHttpClient();

        okHttpClient.newCall(request)
                .enqueue(new Callback() {
                             @Override
                             public void onFailure(Call call, IOException e) {
                                 Log.e(MyApp.LOG_TAG, "ORDER_STATUS doGetRequest onFailure");
                                 requesting = false;
                             }

                             @Override
                             public void onResponse(Call call, Response response) throws IOException {
                                 Log.e(MyApp.LOG_TAG, "ORDER_STATUS doGetRequest onResponse");
                                 requesting = false;

                                 String jsonData = response.body().string();

                                 JSONObject jS;
                                 try {
                                     jS = new JSONObject(jsonData);
                                     // On success, order_status is compared with the stored
                                     // status. Any difference opens ConnectionActivity; a change
                                     // to HF.CANCELLED first queues the cancel sound and calls
                                     // HF.storeOrderCancelledPageData and HF.clearSavedOrder. The
                                     // stored status is only read here, never written.
                                     if (jS.getBoolean("success")) {
                                         int order_status_id = jS.getInt("order_status");
                                         if (order_status_id!=storedOrderPrefs.getInt("order_status", 0)) {
                                             if(order_status_id==HF.CANCELLED) {
                                                 ((MyApp) getApplication()).addIntoPlayList(R.raw.order_delete);
                                                 HF.storeOrderCancelledPageData(getApplicationContext(), storedOrderPrefs.getString("address", ""));
                                                 HF.clearSavedOrder(getApplicationContext(), getApplication());
                                             }
                                             Intent i = new Intent(mContext, ConnectionActivity.class);
                                             i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                             startActivity(i);
                                         }

                                         JSONArray client_driver_messagesJA;
                                         try {
                                             // Each returned chat message becomes a ClientMessage
                                             // row with a null local id. A malformed entry or a
                                             // failed put is logged, and the loop moves on. A
                                             // missing client_driver_messages array skips the loop
                                             // entirely.
                                             client_driver_messagesJA = jS.getJSONArray("client_driver_messages");
                                             for (int i = 0; i < client_driver_messagesJA.length(); i++) {
                                                 JSONObject jObject = client_driver_messagesJA.getJSONObject(i);

                                                 ClientMessage chatMsg;
                                                 try {
                                                     chatMsg = new ClientMessage(null, jObject.getLong("id"), jObject.getString("message"), jObject.getString("mtype"), jObject.getBoolean("driver_read"), jObject.getBoolean("client_read"), HF.dateFromString(jObject.getString("created_at")));
                                                     chatMessageBox.put(chatMsg);
                                                 } catch (Exception e) {
                                                     Log.e(MyApp.LOG_TAG, "chatMessageBox.put exception: " + e.getMessage());
                                                     e.printStackTrace();
                                                 }
                                             }
                                         } catch (JSONException e) {
                                             e.printStackTrace();
                                         }
                                     } else {
                                         ((MyApp) getApplication()).addIntoPlayList(R.raw.order_delete);
                                         // With success false, the order is handled as gone. After
                                         // the cancel sound is queued, the address is stored with
                                         // a suffix, the saved order is cleared and
                                         // ConnectionActivity opens in a new task.
                                         HF.storeOrderCancelledPageData(getApplicationContext(),
                                                 storedOrderPrefs.getString("address", "") + " (2-водитель ката)");

                                         HF.clearSavedOrder(getApplicationContext(), getApplication());

                                         Intent i = new Intent(mContext, ConnectionActivity.class);
                                         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                         startActivity(i);
                                     }

                                     Log.e(MyApp.LOG_TAG, jS.toString());
                                 } catch (JSONException e) {
                                     e.printStackTrace();
                                 }
                             }
                         }

                );
    }

    /**
     * Called for every start, including a recreation of this sticky service with a null intent. It
     * loads surcharge regions, then dispatches on the intent action, but only with fine-location
     * permission and a stored token. Otherwise it removes location updates, stops itself and
     * closes the socket. START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Regions are read only while the list is empty, so repeated start commands do not
        // duplicate them. Each stored string is one region, and its points field is itself JSON
        // array text of lat/lon objects. An entry missing a required field is skipped on its own;
        // comment and the area-price fields default to "" and 0.
        if(doplataRegions.size()==0) {
            Set<String> oldDoplataSet = doplataPrefs.getStringSet("doplata_regions_strings", new HashSet<String>());

            for (String s : oldDoplataSet) {
                try {
                    JSONObject jo = new JSONObject(s);
                    String title = jo.getString("title");
                    String type = jo.getString("type");
                    String region_id = jo.getString("region_id");
                    int sum = jo.getInt("sum");

                    JSONArray pointsArr = new JSONArray(jo.getString("points"));
                    ArrayList<LatLng> rPoints = new ArrayList<>();

                    for (int i = 0; i < pointsArr.length(); i++) {
                        JSONObject po = pointsArr.getJSONObject(i);
                        LatLng point = new LatLng(po.getDouble("lat"), po.getDouble("lon"));
                        rPoints.add(point);
                    }
                    String comment = jo.has("comment") ? jo.getString("comment") : "";
                    double area_km_price = jo.has("area_km_price") ? jo.getDouble("area_km_price") : 0;
                    double area_priced_max_km = jo.has("area_priced_max_km") ? jo.getDouble("area_priced_max_km") : 0;

                    DoplataRegion dR = new DoplataRegion(title, type, region_id, sum, rPoints, comment, area_km_price, area_priced_max_km);
                    doplataRegions.add(dR);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && !authPrefs.getString("auth_token", "").equals("")) {
            //event, when user closes app
            if (intent != null && intent.getAction() != null && intent.getAction().equals("action_exit")) {
                // The exit action removes the foreground state, asks the service to stop, and
                // closes the socket with the normal-closure code.
                stopForeground(true);
                stopSelf();
                Log.e(MyApp.LOG_TAG, "action=" + intent.getAction());
                if(wsInstance!=null) {
                    wsInstance.close(OrderSocketListener.NORMAL_CLOSURE_STATUS, "close app");
                }
            } else if (intent != null && intent.getAction() != null && intent.getAction().equals("end_order_service")) {
                Log.e(MyApp.LOG_TAG, "action=" + intent.getAction());
                orderInProgress = false;
                stopOrder();
            } else if (intent != null && intent.getAction() != null && intent.getAction().equals("clear_order_service")) {
                Log.e(MyApp.LOG_TAG, "action=" + intent.getAction());
                HF.clearSavedOrder(mContext, getApplication());
            } else if (intent != null && intent.getAction() != null && intent.getAction().equals("start_waiting")) {
                Log.e(MyApp.LOG_TAG, "action=" + intent.getAction());
                startWaitingTimer();
            } else if (!storedOrderPrefs.getString("customer_id", "").equals("") && (storedOrderPrefs.getInt("order_status", 0) == HF.CLIENT_ON_BOARD || storedOrderPrefs.getInt("order_status", 0) == HF.ON_BOARD) && storedOrderPrefs.getInt("orderTimeInSeconds", 0) > 0) {
                orderInProgress = true;
                restoreSavedOrder();
                startOrderTimer();
            } else if (intent != null && intent.getAction() != null && intent.getAction().equals("start_order")) {
                Log.e(MyApp.LOG_TAG, "action=" + intent.getAction());
                orderInProgress = true;
                // The caller passes in the waiting seconds metered before the trip started.
                // orderTimeInSeconds keeps its current value, which is zero after stopOrder.
                waitingTimeInSeconds = intent.getIntExtra("waitingSeconds", 0);
                startOrderTimer();
            }
            // Runs after each handled command. It re-posts the foreground notification with a tap
            // target and status text chosen from the stored order.
            startForeground(SERVICE_ID, getNotificationBuilder(getCurrentPagePI(), "", getCurrentStatusText()).build());
        } else {
            stopApp();
            stopSelf();
            if(wsInstance!=null) {
                wsInstance.close(OrderSocketListener.NORMAL_CLOSURE_STATUS, "close app");
            }
        }
        return START_STICKY;
    }

    /**
     * Removes this listener from the LocationManager; any exception is caught and logged.
     */
    private void stopApp() {
        try {
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets every trip counter and stops both trip timers. It then rebuilds lastKnownLocation
     * from the fix saved in lastLocationPrefs, so the location sender and the next trip's first
     * distance step start from a known point. Missing values become 0 and an empty provider name.
     */
    private void stopOrder() {
        timerHandler.removeCallbacks(orderUpdaterRunnable);
        waitingTimerHandler.removeCallbacks(waitingTimerRunnable);
        orderTimeInSeconds = 0;
        waitingTimeInSeconds = 0;
        total_distance = 0;
        waitStartLocation = null;
        lastKnownLocation = null;
        currentDoplataRegId = "none";
        isWaiting = false;

        Location location = new Location(lastLocationPrefs.getString("last_location_provider", ""));
        location.setLatitude(lastLocationPrefs.getFloat("lastLocation_lat", 0f));
        location.setLongitude(lastLocationPrefs.getFloat("lastLocation_lng", 0f));
        location.setBearing(lastLocationPrefs.getFloat("lastLocation_bearing", 0f));
        location.setSpeed(lastLocationPrefs.getFloat("lastLocation_speed", 0f));
        location.setAccuracy(lastLocationPrefs.getFloat("lastLocation_accuracy", 0f));

        lastKnownLocation = location;
    }

    /**
     * Runs for each GPS fix. It broadcasts the fix as "location_update" and persists it. During a
     * trip it adds the step to the trip totals; outside a trip it resets through stopOrder. The
     * fix then replaces lastKnownLocation, so the next step is measured from it.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(location==null) return;

        Intent broadcast = new Intent("location_update");
        HF.addLocationExtrasToIntent(broadcast, location);
        sendBroadcast(broadcast);

        saveLocationToPrefs(location);

        if(orderInProgress) {

            // The region is recomputed before the distance step so forKm() prices the step by
            // where the new fix lies. Outside every region the id goes back to "none" and
            // currentDoplataRegion to null, so no kilometres are added to the area-priced total.
            currentDoplataRegId = "none";
            currentDoplataRegion = null;
            LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            for (DoplataRegion dR : doplataRegions) {
                if (PolyUtil.containsLocation(currentLocation, dR.points, true)) {
                    currentDoplataRegion = dR;
                    currentDoplataRegId = dR.region_id;
                    break;
                }
            }

            if (lastKnownLocation != null) {
                // Example: fixes 850 m apart give 0.85 km, which at a per-km price of 20 adds 17
                // to ORDER_DISTANCE_SUM. forKm runs before the area-priced kilometres are updated
                // below, so a step that crosses area_priced_max_km is priced entirely at the area
                // rate.
                double distance = lastKnownLocation.distanceTo(location) / 1000;
                total_distance += distance;
                storedOrderPrefs.edit().putFloat("ORDER_DISTANCE_SUM", (float) (storedOrderPrefs.getFloat("ORDER_DISTANCE_SUM", 0) + distance * forKm())).apply();
                // Only area_priced regions use up the area allowance; forKm compares this running
                // total with area_priced_max_km.
                if (currentDoplataRegion!=null && currentDoplataRegion.type.equals("area_priced")) {
                    storedOrderPrefs.edit().putFloat("ORDER_DISTANCE_AREA_PRICED_USED_KM", (float) (storedOrderPrefs.getFloat("ORDER_DISTANCE_AREA_PRICED_USED_KM", 0) + distance)).apply();
                }

            }
        } else {
            stopOrder();
        }
        // Set after the trip branch, so outside a trip the new fix replaces the location that
        // stopOrder restored from preferences.
        lastKnownLocation = location;
    }

    /**
     * Doubles are narrowed to float because SharedPreferences has no double type. stopOrder reads
     * these same keys back to rebuild a Location.
     */
    private void saveLocationToPrefs(Location location) {
        lastLocationPrefs.edit()
                .putString("last_location_provider", location.getProvider())
                .putFloat("lastLocation_lat", (float) location.getLatitude())
                .putFloat("lastLocation_lng", (float) location.getLongitude())
                .putFloat("lastLocation_bearing", location.getBearing())
                .putFloat("lastLocation_speed", location.getSpeed())
                .putFloat("lastLocation_accuracy", location.getAccuracy())
                .putLong("lastLocation_time", location.getTime()).apply();
    }

    /**
     * An empty title falls back to the app name. Sound and vibration are cleared and the
     * low-importance channel is used, because this notification is re-posted on every tick during
     * a trip.
     */
    private NotificationCompat.Builder getNotificationBuilder(PendingIntent pi, String title, String txt) {
        return new NotificationCompat.Builder(this, "low_importance_channel_id")
                .setSound(null)
                .setVibrate(null)
                .setSmallIcon(R.mipmap.ic_app_icon)
                .setContentTitle(title.equals("")?getString(R.string.app_name):title)
                .setContentIntent(pi)
                .setContentText(txt);
    }

    /**
     * Picks the tap target from the stored order. On board opens OrderProcessActivity; accepted
     * and on-place open OrderAcceptActivity and InPlaceActivity with the saved
     * start_page_order_time, or the current time if none is saved. No order, or any other status
     * (5 when missing), opens MainActivity. Request code 1 with FLAG_UPDATE_CURRENT refreshes the
     * extras of an existing PendingIntent for the same target.
     */
    private PendingIntent getCurrentPagePI() {

        if (!storedOrderPrefs.getString("customer_id", "").equals("")) {
            switch (storedOrderPrefs.getInt("order_status", 5)) {

                case HF.CLIENT_ON_BOARD:
                case HF.ON_BOARD:
                    return PendingIntent.getActivity(this, 1, new Intent(this, OrderProcessActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                case HF.ACCEPTED:
                    Intent accept_intent = new Intent(this, OrderAcceptActivity.class);
                    accept_intent.putExtra("start_page_order_time", storedOrderPrefs.getLong("start_page_order_time", System.currentTimeMillis()));
                    return PendingIntent.getActivity(this, 1, accept_intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                case HF.ON_PLACE:
                    Intent inplace_intent = new Intent(this, InPlaceActivity.class);
                    inplace_intent.putExtra("start_page_order_time", storedOrderPrefs.getLong("start_page_order_time", System.currentTimeMillis()));
                    return PendingIntent.getActivity(this, 1, inplace_intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                default:
                    break;
            }
        }

        return PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Used for the trip notification in updateUI. Without a stored customer, a tap opens
     * WelcomeActivity in a new task.
     */
    private PendingIntent getOrderProcessPI() {
        if(storedOrderPrefs.getString("customer_id", "").equals("")) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getActivity(this, 1, new Intent(this, OrderProcessActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Losing the GPS provider plays the lost sound only if the link was marked established and
     * gps_sounds is on. The flag is then cleared, so the sound does not repeat.
     */
    @Override
    public void onProviderDisabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            if (gpsConnectionEstablished && appPrefs.getBoolean("gps_sounds", false)) {((MyApp) getApplication()).addIntoPlayList(R.raw.gps_lost);}
            gpsConnectionEstablished = false;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        provider.equals(LocationManager.GPS_PROVIDER);
    }

    /**
     * Tracks the last reported GPS state, so sounds play only on transitions and not on repeated
     * status callbacks.
     */
    boolean gpsConnectionEstablished = false;

    /**
     * OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE both count as lost. AVAILABLE plays the
     * established sound only when coming from the lost state.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            if (status == LocationProvider.OUT_OF_SERVICE) {
                if (gpsConnectionEstablished && appPrefs.getBoolean("gps_sounds", false)) {((MyApp) getApplication()).addIntoPlayList(R.raw.gps_lost);}
                gpsConnectionEstablished = false;
            } else if (status == LocationProvider.AVAILABLE) {
                if (!gpsConnectionEstablished && appPrefs.getBoolean("gps_sounds", false)) {((MyApp) getApplication()).addIntoPlayList(R.raw.gps_established);}
                gpsConnectionEstablished = true;
            } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                if (gpsConnectionEstablished && appPrefs.getBoolean("gps_sounds", false)) {((MyApp) getApplication()).addIntoPlayList(R.raw.gps_lost);}
                gpsConnectionEstablished = false;
            }
        }
    }

    /**
     * Preferences and ObjectBox boxes are set up first, because connectWebsocket reads authPrefs
     * and the runnables read the boxes. Next the network receiver is registered, the initial
     * network state is recorded (with the lost sound if offline), and GPS updates begin. Finally
     * the location sender and the order-status poll are scheduled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        dbHelperMessage = new DbHelperMessage(getApplicationContext());
        defPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew", Context.MODE_PRIVATE);
        appPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", Context.MODE_PRIVATE);
        lastLocationPrefs = getSharedPreferences("my_last_location_prefs", Context.MODE_PRIVATE);
        storedOrderPrefs = getSharedPreferences("order_save_preferences", Context.MODE_PRIVATE);
        doplataPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_doplataPrefs", Context.MODE_PRIVATE);
        authPrefs = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE);

        tsMessageBox = ((MyApp) getApplication()).boxStore.boxFor(Message.class);
        chatMessageBox = ((MyApp) getApplication()).boxStore.boxFor(ClientMessage.class);

        connectWebsocket();

        // CONNECTIVITY_ACTION broadcasts drive connectionReceiver; onDestroy unregisters it
        // through unregisterReceiversSafely.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, intentFilter);

        networkConnectionEstablished = HF.isOnline(LocationTrackerOPService.this);
        if (!networkConnectionEstablished && appPrefs.getBoolean("internet_sounds", true)) {
            ((MyApp) getApplication()).addIntoPlayList(R.raw.connection_lost);
        }

        setLocationUpdates();
        locationSenderHandler.postDelayed(locationSenderRunnable, 1000);

        Log.e(MyApp.LOG_TAG, "super.onCreate(); timerHandler.requestOrderRunnable");
        // Removing any pending run first keeps a single polling chain.
        requestHandler.removeCallbacks(requestOrderRunnable);
        requestHandler.postDelayed(requestOrderRunnable, HF.second);
    }

    /**
     * Connects only when an auth token is stored and no other connect is under way.
     */
    private void connectWebsocket() {
        if (!connecting && !authPrefs.getString("auth_token", "").equals("")) {
            connecting = true;
            OkHttpClient okHttpClient = new OkHttpClient();
            // The token goes in the query string together with type=driver. replaceAll turns an
            // http base URL into ws and https into wss, and "cable" is appended to it.
            String query = "?type="+"driver"+"&token="+ authPrefs.getString("auth_token", "");
            Request request = new Request.Builder().url(ApiUrl.Base_Url.replaceAll("http", "ws") + "cable" + query).build();

            WebSocketListener webSocketListener = new OrderSocketListener();
            okHttpClient.newWebSocket(request, webSocketListener);

            // ExecutorService.shutdown lets already submitted work finish but refuses new tasks.
            // Each connect builds a fresh client, so no later call reuses this one.
            okHttpClient.dispatcher().executorService().shutdown();
        }
    }

    /**
     * wsInstance is set only in onOpen and cleared in onClosed, so locationSenderRunnable keeps
     * reconnecting until a socket has opened. onOpen and onFailure clear connecting.
     */
    private class OrderSocketListener extends WebSocketListener {
        /**
         * The standard websocket normal-closure code, also used when onStartCommand and onDestroy
         * close wsInstance.
         */
        private static final int NORMAL_CLOSURE_STATUS = 1000;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            wsInstance = webSocket;
            connecting = false;
            // Subscribes to DriverOrdersChannel as soon as the socket opens. The identifier is
            // JSON text, escaped inside the outer JSON.
            webSocket.send("{\"command\":\"subscribe\", \"identifier\":\"{\\\"channel\\\":\\\"DriverOrdersChannel\\\"}\"}");
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {

            try {
                JSONObject tO = new JSONObject(text);

                if (!tO.isNull("type")) {
                    switch (tO.getString("type")) {
                        case "ping":
                            return;
                        case "confirm_subscription":
                            return;
                        case "welcome":
                            return;
                        default:
                            break;
                    }
                }
            } catch (JSONException e) {
                Log.e(MyApp.LOG_TAG, "ping/connection message");
            }

            HF.log("Receiving : " + text);

            HashMap<String, String> hm = HF.jsonToMap(HF.getMessage(text));
            try {
                handleMessage(hm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are only logged.
            HF.log("Receiving bytes : " + bytes.hex());
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            // Clearing wsInstance makes locationSenderRunnable call connectWebsocket on its next
            // tick.
            wsInstance = null;
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the peer's close with code 1000, so the close handshake can complete.
            webSocket.close(NORMAL_CLOSURE_STATUS, "close app");
            HF.log("Closing : " + code + " / " + reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {

            HF.log("Error : " + t.getMessage());
            connecting = false;
            webSocketHandler.postDelayed(connectWebSocket, 1000);
        }
    }

    /**
     * Saved counters are copied back only when non-zero, so a stored zero leaves the in-memory
     * value. A saved waiting flag restarts the waiting timer, anchored at lastKnownLocation.
     * onStartCommand calls this before startOrderTimer, so the first tick counts on from the saved
     * value.
     */
    private void restoreSavedOrder() {
        int secondsSaved = storedOrderPrefs.getInt("orderTimeInSeconds", 0);
        if (secondsSaved != 0) {
            orderTimeInSeconds = secondsSaved;
        }

        secondsSaved = storedOrderPrefs.getInt("waitingTimeInSeconds", 0);
        if (secondsSaved != 0) {
            waitingTimeInSeconds = secondsSaved;
        }

        double distanceSaved = storedOrderPrefs.getFloat("total_distance", 0);
        if (distanceSaved != 0) {
            total_distance = distanceSaved;
        }

        if(storedOrderPrefs.getBoolean("isWaiting", false)) {
            startWaitingTimer();
        }
    }

    private void startOrderTimer() {
        // Removing pending callbacks before posting keeps one tick chain, even when start_order
        // arrives twice. The zero delay runs the first tick on the next pass of the handler's
        // looper.
        timerHandler.removeCallbacks(orderUpdaterRunnable);
        timerHandler.postDelayed(orderUpdaterRunnable, 0);
    }

    /**
     * Anchors waiting at the latest fix; if there is none yet, waitingTimerRunnable waits for one.
     * waitingTimeInSeconds keeps its value, so repeated waits add up.
     */
    private void startWaitingTimer() {
        isWaiting = true;
        waitingTimerHandler.removeCallbacks(waitingTimerRunnable);
        waitStartLocation = lastKnownLocation;
        waitingTimerHandler.postDelayed(waitingTimerRunnable, 0);
    }

    /**
     * Runs on every tick. Among "add"-type regions the trip has entered, it keeps the one with the
     * largest sum in HIGHEST_DOPLATA_REGION_ID, and a tie goes to the current region. Example:
     * after a region with sum 50 and then one with 30, the stored id stays the 50 one. The
     * counters and both price variants are then written in one apply.
     */
    private void saveOrder() {
        DoplataRegion currentDr = getDoplataRegionById(currentDoplataRegId);
        DoplataRegion highestDr = getDoplataRegionById(storedOrderPrefs.getString("HIGHEST_DOPLATA_REGION_ID", "none"));
        if (currentDr!=null && currentDr.type.equals("add")) {
            if (highestDr == null) {
                storedOrderPrefs.edit().putString("HIGHEST_DOPLATA_REGION_ID", currentDoplataRegId).apply();
            } else if (highestDr.sum <= currentDr.sum) {
                storedOrderPrefs.edit().putString("HIGHEST_DOPLATA_REGION_ID", currentDoplataRegId).apply();
            }
        }

        storedOrderPrefs.edit().putInt("orderTimeInSeconds", orderTimeInSeconds)
                .putInt("waitingTimeInSeconds", waitingTimeInSeconds)
                .putFloat("total_distance", (float) total_distance)
                .putInt("total_price", getTotalPrice())
                .putInt("total_price_or_fix", getTotalOrFixPrice())
                .putBoolean("isWaiting", isWaiting)
                .putString("current_doplata_region_id", currentDoplataRegId)
                .apply();
    }

    /**
     * A fixed_price that parses as an integer shows the fix_txt label instead of a number. An
     * empty or non-numeric value lands in the catch, which shows the metered total followed by the
     * som string.
     */
    private String getTotalPriceSomOrFixString() {
        int totalPrice = getTotalPrice();
        try {
            totalPrice = Integer.parseInt(storedOrderPrefs.getString("fixed_price", ""));
            return getString(R.string.fix_txt);
        } catch (NumberFormatException e) {
            Log.e(MyApp.LOG_TAG, "NumberFormatException");
            return   totalPrice+ " "+getString(R.string.som);
        }
    }

    /**
     * Initial price plus ORDER_DISTANCE_SUM, plus whole waiting minutes times the wait price, plus
     * time cost, truncated to int. The tariff allowance is then subtracted and the result floored
     * at 0. Example: initial 80, distance sum 126.5, and 150 waiting seconds giving 2 minutes at 5
     * (10) make 216.5, truncated to 216; an allowance of 20 gives 196.
     */
    private int getTotalPrice() {
        double initial = getInitialPrice();
        double distance_sum = getForDistanceSum();
        Log.e(MyApp.LOG_TAG, "getTotalPrice: "+(initial+distance_sum));
        int totalPrice = (int)(initial+distance_sum+(waitingTimeInSeconds/60)*forWait()+getTimeCost());

        int tariffId = storedOrderPrefs.getInt("order_tariff_id", 0);
        if (tariffId != 0) {
            List<Tariff> tariffs = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class).query().equal(Tariff_.siteId, tariffId).build().find();
            if(tariffs.size()>0) totalPrice -= tariffs.get(0).allowance;
        }
        return Math.max(totalPrice, 0);
    }

    /**
     * Works like getTotalPrice, except that a parseable fixed_price replaces initial price plus
     * distance; waiting, time cost and allowance still apply. Example: fixed 300, 130 waiting
     * seconds at 10 per minute adds 20, 900 trip seconds at 5 per minute adds 75, and an allowance
     * of 20 gives 375.
     */
    private int getTotalOrFixPrice() {
        double initial = getInitialPrice();
        double distance_sum = getForDistanceSum();
        double basePrice = initial+distance_sum;
        Log.e(MyApp.LOG_TAG, "getTotalPrice: "+basePrice);
        try {
            basePrice = Integer.parseInt(storedOrderPrefs.getString("fixed_price", ""));
            Log.e(MyApp.LOG_TAG, "storedOrderPrefs Key.FIXED_PRICE: "+basePrice);

        } catch (NumberFormatException e) {
            Log.e(MyApp.LOG_TAG, "NumberFormatException");
            e.printStackTrace();
        }
        int totalPrice = (int)(basePrice+(waitingTimeInSeconds/60)*forWait()+getTimeCost());
        int tariffId = storedOrderPrefs.getInt("order_tariff_id", 0);
        if (tariffId != 0) {
            List<Tariff> tariffs = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class).query().equal(Tariff_.siteId, tariffId).build().find();
            if(tariffs.size()>0) totalPrice -= tariffs.get(0).allowance;
        }
        return Math.max(totalPrice, 0);
    }

    /**
     * Returns money, not kilometres: onLocationChanged adds each step's kilometres already
     * multiplied by forKm.
     */
    double getForDistanceSum() {
        return storedOrderPrefs.getFloat("ORDER_DISTANCE_SUM", 0);
    }

    private double getDistance() {
        double distance = total_distance;

        int tariffId = storedOrderPrefs.getInt("order_tariff_id", 0);
        if (tariffId != 0) {
            List<Tariff> tariffs = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class).query().equal(Tariff_.siteId, tariffId).build().find();
            if(tariffs.size()>0) distance -= tariffs.get(0).free_km;
        }

        return distance>0?distance:0;
    }

    /**
     * Called on every tick. The same request code with FLAG_UPDATE_CURRENT makes each call replace
     * the pending alarm, so the "restartIfOrderProcessServiceWasKilled" broadcast fires only after
     * ticks stop for about seven seconds. The exact variant is chosen by API level, and from M on
     * the alarm may fire while the device is idle.
     */
    private void setRestartAlarm() {
        final Intent intent = new Intent("restartIfOrderProcessServiceWasKilled");

        final PendingIntent pintent = PendingIntent.getBroadcast(getApplicationContext(), HF.RERUN_ORDER_LOCATION_SERVICE_ID,
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        cal.add(Calendar.SECOND, 7);
        if (alarm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pintent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarm.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pintent);
            } else {
                alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pintent);
            }
        }
    }

    /**
     * Refreshes the overlay's price and distance, then re-posts the foreground notification with
     * the distance and price text. updateViewLayout is called only while the layout is attached,
     * because WindowManager rejects views it does not hold.
     */
    private void updateUI() {
        if(ll!=null) {
            TextView priceTextView = ll.findViewById(R.id.priceTextView);
            TextView distanceTextView = ll.findViewById(R.id.distanceTextView);
            priceTextView.setText(getTotalPriceSomOrFixString());
            distanceTextView.setText(HF.round(total_distance, 2) + " " + getString(R.string.km));

            if (ViewCompat.isAttachedToWindow(ll)) {
                wm.updateViewLayout(ll, wmParams);
            }
        }
        String msg = HF.round(total_distance, 2) + " " + getString(R.string.km) + " / " + getTotalPriceSomOrFixString();
        startForeground(SERVICE_ID, getNotificationBuilder(getOrderProcessPI(), getString(R.string.order_in_process), msg).build());
    }

    /**
     * The order's tariff row in ObjectBox wins. With tariff id 0 or no matching row, the value
     * falls back to tariff_prefs initial_price and then HF.DEF_INITIAL_PRICE. forWait, forKm and
     * getTimeCost follow the same lookup order.
     */
    public double getInitialPrice() {
        SharedPreferences tariff_prefs = getSharedPreferences("tariff_prefs", MODE_PRIVATE);

        int tariffId = storedOrderPrefs.getInt("order_tariff_id", 0);
        if (tariffId != 0) {
            List<Tariff> tariffs = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class).query().equal(Tariff_.siteId, tariffId).build().find();
            if(tariffs.size()>0) return tariffs.get(0).initial_price;
        }

        return tariff_prefs.getInt("initial_price", HF.DEF_INITIAL_PRICE);
    }

    /**
     * A sound plays only when the online state changes and internet_sounds is on (default true);
     * the flag is updated either way.
     */
    BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (HF.isOnline(context)) {
                if (!networkConnectionEstablished && appPrefs.getBoolean("internet_sounds", true)) {
                    ((MyApp) getApplication()).addIntoPlayList(R.raw.connection_established);
                }
                networkConnectionEstablished = true;
            } else {
                if (networkConnectionEstablished && appPrefs.getBoolean("internet_sounds", true)) {
                    ((MyApp) getApplication()).addIntoPlayList(R.raw.connection_lost);
                }
                networkConnectionEstablished = false;
            }
        }
    };

    /**
     * Starts true and is overwritten in onCreate from HF.isOnline right after the receiver is
     * registered.
     */
    boolean networkConnectionEstablished = true;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means callers can only start this service, not bind to it.
        return null;
    }

    /**
     * Re-parses doplataPrefs on every call instead of using doplataRegions. It returns the first
     * region whose region_id matches, or null. "none" matches nothing unless a region uses that
     * id, and malformed entries are skipped.
     */
    DoplataRegion getDoplataRegionById(String regionId) {
        DoplataRegion doplataRegion;
        Set<String> oldDoplataSet = doplataPrefs.getStringSet("doplata_regions_strings", new HashSet<String>());

        for(String s:oldDoplataSet) {
            try {
                JSONObject jo = new JSONObject(s);
                String title = jo.getString("title");
                String type = jo.getString("type");
                String region_id = jo.getString("region_id");
                int sum = jo.getInt("sum");

                JSONArray pointsArr = new JSONArray(jo.getString("points"));
                ArrayList<LatLng> rPoints = new ArrayList<>();

                for (int i = 0; i < pointsArr.length(); i++) {
                    JSONObject po = pointsArr.getJSONObject(i);
                    LatLng point = new LatLng(po.getDouble("lat"), po.getDouble("lon"));
                    rPoints.add(point);
                }
                String comment = jo.has("comment")?jo.getString("comment"): "";
                double area_km_price = jo.has("area_km_price")? jo.getDouble("area_km_price") : 0;
                double area_priced_max_km = jo.has("area_priced_max_km")? jo.getDouble("area_priced_max_km") : 0;

                doplataRegion = new DoplataRegion(title, type, region_id, sum, rPoints, comment, area_km_price, area_priced_max_km);
                if(doplataRegion.region_id.equals(regionId)) {
                    return doplataRegion;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The per-minute waiting price comes from the order's tariff, otherwise tariff_prefs
     * wait_price, otherwise HF.DEF_WAIT_PRICE.
     */
    private double forWait() {
        int tariffId = storedOrderPrefs.getInt("order_tariff_id", 0);
        if (tariffId != 0) {
            List<Tariff> tariffs = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class).query().equal(Tariff_.siteId, tariffId).build().find();
            if(tariffs.size()>0) return tariffs.get(0).wait_min_price;
        }

        SharedPreferences tariff_prefs = getSharedPreferences("tariff_prefs", MODE_PRIVATE);
        return tariff_prefs.getInt("wait_price", HF.DEF_WAIT_PRICE);
    }

    /**
     * Inside an area_priced region whose used area kilometres are still below area_priced_max_km,
     * the region's area_km_price applies. Otherwise the price comes from the tariff, then
     * tariff_prefs for_km, then HF.DEF_KM_PRICE. Example: with a max of 5, 4.9 used km returns the
     * area price and 5.0 returns the tariff price.
     */
    private double forKm() {

        if(!currentDoplataRegId.equals("none")) {
            if(currentDoplataRegion!=null && currentDoplataRegion.type.equals("area_priced")) {
                if(currentDoplataRegion.area_priced_max_km > storedOrderPrefs.getFloat("ORDER_DISTANCE_AREA_PRICED_USED_KM", 0)) {
                    return currentDoplataRegion.area_km_price;
                }
            }
        }

        SharedPreferences tariff_prefs = getSharedPreferences("tariff_prefs", MODE_PRIVATE);

        int tariffId = storedOrderPrefs.getInt("order_tariff_id", 0);
        if (tariffId != 0) {
            List<Tariff> tariffs = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class).query().equal(Tariff_.siteId, tariffId).build().find();
            if(tariffs.size()>0) return tariffs.get(0).per_km_price;
        }

        return tariff_prefs.getInt("for_km", HF.DEF_KM_PRICE);
    }

    /**
     * Only whole minutes are billed: 119 counted seconds bill 1 minute, and 59 bill nothing. The
     * per-minute price comes from the tariff when found, otherwise tariff_prefs or
     * HF.DEF_PRICE_FOR_MINUTE.
     */
    public double getTimeCost() {
        SharedPreferences tariff_prefs = getSharedPreferences("tariff_prefs", MODE_PRIVATE);

        double time_price_for_minute = tariff_prefs.getInt("time_price_for_minute", HF.DEF_PRICE_FOR_MINUTE);

        int tariffId = storedOrderPrefs.getInt("order_tariff_id", 0);
        if (tariffId != 0) {
            List<Tariff> tariffs = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class).query().equal(Tariff_.siteId, tariffId).build().find();
            if(tariffs.size()>0) time_price_for_minute = tariffs.get(0).per_min_price;
        }

        return (orderTimeInSeconds / 60) * time_price_for_minute;
    }

    /**
     * The flag is cleared before removal, so addFloatingWindow can add the overlay again on a
     * later tick. On KitKat and later the view is removed only when attached, and ll is set to
     * null only after a removal.
     */
    private void removeExistFloatingWindow() {
        if(!floatingWindowAdded) return;
        floatingWindowAdded = false;

        if(wm!=null && ll!=null) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                if (ll.isAttachedToWindow()) {
                    wm.removeView(ll);
                    ll = null;
                }
            } else {
                wm.removeView(ll);
                ll = null;
            }
        }
    }

    /**
     * Setting the flag first makes later ticks skip this method even when addView throws; the next
     * attempt comes after removeExistFloatingWindow runs. The window type is
     * TYPE_APPLICATION_OVERLAY on O and later and TYPE_PHONE before that. The overlay starts at
     * the last dragged position.
     */
    private void addFloatingWindow() {
        if(floatingWindowAdded) return;
        floatingWindowAdded = true;
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        ll = (LinearLayout) li.inflate(R.layout.floating_order_price, null);

        int floatingWindowType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            floatingWindowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            floatingWindowType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // FLAG_NOT_FOCUSABLE leaves key input with the window below.
        wmParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                floatingWindowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        wmParams.x = defPrefs.getInt("floatingOrderWindowX", 0);
        wmParams.y = defPrefs.getInt("floatingOrderWindowY", 0);
        // With no saved position the overlay is pinned to the top; any saved x or y keeps the
        // default gravity.
        if(defPrefs.getInt("floatingOrderWindowX", 0)==0 && defPrefs.getInt("floatingOrderWindowY", 0)==0){
            wmParams.gravity = Gravity.TOP;
        }

        // Earlier layouts may already be detached, so errors from removing them are caught and
        // logged.
        if (attachedWindows.size() > 0) {
            for (LinearLayout al : attachedWindows) {
                try {
                    wm.removeView(al);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        attachedWindows.add(ll);

        // addView throws when drawing over other apps is not allowed; the catch then shows a toast
        // naming the app.
        try {
            wm.addView(ll, wmParams);
            final GestureDetector gestureDetector = new GestureDetector(this, new SingleTapConfirm());
            ll.setOnTouchListener(new View.OnTouchListener() {
                // This aliases wmParams, so a drag also moves the position that updateUI applies.
                private WindowManager.LayoutParams updatedParams = wmParams;

                int x;
                int y;
                float touchedX, touchedY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A confirmed single tap opens the trip screen. The price reads "..." until
                    // the next tick writes it again.
                    if (gestureDetector.onTouchEvent(event)) {
                        TextView priceTextView = ll.findViewById(R.id.priceTextView);
                        priceTextView.setText("...");
                        Intent intent = new Intent(getApplicationContext(), OrderProcessActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return true;
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            x = updatedParams.x;
                            y = updatedParams.y;
                            touchedX = event.getRawX();
                            touchedY = event.getRawY();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // The new position is the start position plus the finger's raw offset:
                            // params x of 100, a touch at raw 400 and the finger at 450 give x
                            // 150. Each move is saved to defPrefs for addFloatingWindow to
                            // restore. A rejected update opens the trip screen instead.
                            int currentX = (int) (x + event.getRawX() - touchedX);
                            updatedParams.x = currentX;
                            int currentY = (int) (y + event.getRawY() - touchedY);
                            updatedParams.y = currentY;
                            try {
                                wm.updateViewLayout(ll, updatedParams);
                            } catch (IllegalArgumentException e) {
                                Intent intent = new Intent(getApplicationContext(), OrderProcessActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                            defPrefs.edit().putInt("floatingOrderWindowX", currentX).apply();
                            defPrefs.edit().putInt("floatingOrderWindowY", currentY).apply();
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves any further handling of the event to the view.
                    return false;
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.floating_windows_not_allowed) + getString(R.string.app_name), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * onSingleTapUp returns true, so GestureDetector.onTouchEvent reports true for a tap and not
     * for a drag; the touch listener relies on this to tell them apart.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }

    /**
     * The base text depends on status_toggle, and a fixed note is appended when a destination
     * filter point is saved. Any stored order overrides this by status: accepted, on place, or
     * order in process for every other status, including 5 when the key is missing.
     */
    public String getCurrentStatusText () {
        String msg = getString(R.string.busy);
        if (defPrefs.getBoolean("status_toggle", false)) {
            msg = getString(R.string.on_line);
            if (appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
                msg += ": Вы получаете только заказы по пути";
            }
        }

        if (!storedOrderPrefs.getString("customer_id", "").equals("")) {
            switch (storedOrderPrefs.getInt("order_status", 5)) {

                case HF.ACCEPTED:
                    msg = getString(R.string.you_accepted_order);
                    break;
                case HF.ON_PLACE:
                    msg = getString(R.string.you_in_place);
                    break;
                default:
                    msg = getString(R.string.order_in_process);
                    break;
            }
        }

        return msg;
    }

    @SuppressLint("MissingPermission")
    private void setLocationUpdates() {
        // Without fine-location permission the request would throw; onStartCommand then stops
        // the service.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Requests GPS only, at most one fix per 1000 ms and only after 3 m of movement. The fixes
        // reach this service's LocationListener methods on the looper of the calling thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 3, this);
    }

    /**
     * Every handler chain is removed so no runnable outlives the service. The overlay, the network
     * receiver, GPS updates and the socket are released as well.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        removeExistFloatingWindow();
        unregisterReceiversSafely();
        locationManager.removeUpdates(this);

        requestHandler.removeCallbacks(requestOrderRunnable);
        timerHandler.removeCallbacks(orderUpdaterRunnable);
        waitingTimerHandler.removeCallbacks(waitingTimerRunnable);
        locationSenderHandler.removeCallbacks(locationSenderRunnable);
        webSocketHandler.removeCallbacks(connectWebSocket);

        if(wsInstance!=null) {
            wsInstance.close(OrderSocketListener.NORMAL_CLOSURE_STATUS, "close app");
        }
    }

    private void unregisterReceiversSafely() {
        try {
            unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the task is removed and either location permission is held, a start of this service
        // is scheduled HF.MINUTE_MILLIS later on the elapsed-time clock. ELAPSED_REALTIME does not
        // wake the device, so the start may come later while the device sleeps.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            Intent restartService = new Intent(getApplicationContext(), this.getClass());
            restartService.setPackage("kg.onlinetaxi.vsetaxinew");

            PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmService != null) alarmService.set(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + HF.MINUTE_MILLIS,
                    restartServicePI);
        }
    }

    /**
     * Dispatches a socket event by its action_type string and ignores maps without one. 0, 1 and 8
     * add, remove and edit offered orders; 2 and 7 call HF.clearSavedOrder; 3 opens
     * EmergencyCallActivity. 4 and 5 add and delete rows through dbHelperMessage; 6 assigns an
     * order; 9 plays a sound; 10 and 21 store chat messages. Any other type does nothing.
     */
    private void handleMessage(Map<String, String> data) throws Exception {
        if (!data.containsKey("action_type")) {
            return;
        }

        String customer_id;
        String telephone;
        String address;
        String user_type;
        String tariffId = "";
        String longitude;
        String latitude;
        String created_at = "";
        String client_id;
        String name;
        String board;
        String ROUTE = "";
        String FIXED_PRICE = "";
        int payment_type = 0;


        String action = data.get("action_type");
        switch (action) {
            case "0":
            case "1":
            case "8":
                customer_id = data.get("customer_id");
                try {
                    // A missing or non-numeric payment_type leaves it at 0.
                    payment_type = Integer.valueOf(data.get("payment_type"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (data.containsKey("tariff_id"))
                    tariffId = data.get("tariff_id");
                if (data.containsKey("created_at"))
                    created_at = data.get("created_at");
                telephone = data.get("telephone");
                address = data.get("address");
                longitude = data.get("longitude");
                latitude = data.get("latitude");
                user_type = data.get("user_type");
                client_id = data.get("client_id");
                // The literal text "null" counts as absent, leaving ROUTE and FIXED_PRICE empty.
                if (data.containsKey("route") && !data.get("route").equals("null")) {
                    ROUTE = data.get("route");
                }
                if (data.containsKey("fixed_price") && !data.get("fixed_price").equals("null")) {
                    FIXED_PRICE = data.get("fixed_price");
                }

                // With the destination filter on, an order is kept only when its route has at
                // least two points and the last point is nearer the saved point than
                // order_spread_radius by Helper.distanceInM. An empty or unparseable route throws
                // JSONException and drops the order, as does a route with a single point.
                if(appPrefs.getBoolean("FILTER_ORDERS_TO_MY_POINT", false)) {
                    float passengerGoesToPlaceLat = appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 0.0f);
                    float passengerGoesToPlaceLon = appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LON", 0.0f);
                    try {
                        JSONArray jsonArray = new JSONArray(ROUTE);
                        if (jsonArray.length()==1) {
                            return;
                        }
                        JSONObject jsonObject = jsonArray.getJSONObject(jsonArray.length()-1);

                        double addrLat = jsonObject.getDouble("lat");
                        double addrLon = jsonObject.getDouble("lon");

                        if (Helper.distanceInM(new LatLng(addrLat, addrLon), new LatLng(passengerGoesToPlaceLat, passengerGoesToPlaceLon)) >= appPrefs.getInt("order_spread_radius", HF.ORDER_TO_MY_POINT_RADIUS)) {
                            return;
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        return;
                    }
                }

                Log.e(MyApp.LOG_TAG, "GCMReceive-action_type:" + action);
                Log.e(MyApp.LOG_TAG, "data:" + data);
                Log.e(MyApp.LOG_TAG, "lat:" + latitude+", lon:"+longitude);
                if (action.equals("0")) {
                    ContentValues values = new ContentValues();
                    values.put("order_id", customer_id);
                    values.put("telephone", telephone);
                    values.put("address", address.toUpperCase());

                    // A missing coordinate, or the text "null", stores "-1" for both longitude and
                    // latitude.
                    if (longitude == null || longitude.equals("null") || latitude == null || latitude.equals("null")) {
                        values.put("longitude", "-1");
                        values.put("latitude",  "-1");
                    } else {
                        values.put("longitude", longitude);
                        values.put("latitude",  latitude);
                    }

                    values.put("user_type", user_type);
                    values.put("tariff_id", tariffId);
                    values.put("client_id", client_id);
                    values.put("created_at", created_at);
                    values.put("ROUTE", ROUTE);
                    values.put("FIXED_PRICE", FIXED_PRICE);

                    try {
                        Log.e(MyApp.LOG_TAG, "before getContentResolver().insert");
                        // The offered order is inserted through StudentsProvider, and then the
                        // server is told it arrived. If the insert throws, the acknowledgement is
                        // skipped and the error logged.
                        getContentResolver().insert(StudentsProvider.CONTENT_URI, values);
                        httpSendIReceivedOrder(customer_id);
                        Log.e(MyApp.LOG_TAG, "httpSendIReceivedOrder");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(MyApp.LOG_TAG, "getContentResolver().insert:" + e.getMessage());
                    }

                    // Only while status_toggle is on: the signal sound plays when no order is
                    // stored, and the available-orders notification shows the provider's current
                    // row count.
                    if (defPrefs.getBoolean("status_toggle", false)) {

                        if("".equals(storedOrderPrefs.getString("customer_id", ""))) {// free driver. not on order
                        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.sygnal);
                        mp.start();
                        }
                        Cursor cursor = getApplicationContext().getContentResolver().query(StudentsProvider.CONTENT_URI, null, null, null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            sendNotification(getString(R.string.available_orders)+": "+cursor.getCount());
                        }
                        if (cursor != null) cursor.close();

                        // NewOrderActivity opens only when it is not already open, no trip runs,
                        // no order is stored and status_prefs holds "12". It is started from
                        // MyApp's current activity when there is one, otherwise from the service
                        // in a new task.
                        if (!NewOrderActivity.activityOpened && orderInProgress == false && "".equals(storedOrderPrefs.getString("customer_id", "")) && "12".equals(getSharedPreferences("status_prefs", MODE_PRIVATE).getString("status", ""))) {

                            Intent intent;
                            if(((MyApp)getApplication()).getCurrentActivity()!=null) {
                                intent = new Intent(((MyApp) getApplication()).getCurrentActivity(), NewOrderActivity.class);
                            } else {
                                intent = new Intent(this, NewOrderActivity.class);
                            }
                            intent.putExtra("tariff_id", tariffId);
                            intent.putExtra("customer_id", customer_id);
                            intent.putExtra("payment_type", payment_type);
                            intent.putExtra("user_type", user_type);
                            intent.putExtra("address", address);
                            try {
                                intent.putExtra("lat", Double.valueOf(latitude));
                                intent.putExtra("lon", Double.valueOf(longitude));
                            } catch (Exception e) {
                                e.printStackTrace();
                                intent.putExtra("lat", 0);
                                intent.putExtra("lon", 0);
                            }
                            intent.putExtra("route", ROUTE);
                            intent.putExtra("fixed_price", FIXED_PRICE);

                            // From M on, the activity starts directly only with the draw-over-apps
                            // permission. Otherwise a full-screen notification carries the intent,
                            // using the customer id as its notification id, so action "1" can
                            // cancel it by the same number.
                            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                                if(Settings.canDrawOverlays(mContext)) {
                                    if(((MyApp)getApplication()).getCurrentActivity()!=null) {
                                        ((MyApp)getApplication()).getCurrentActivity().startActivity(intent);
                                    }else{
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                }else{
                                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                    sendFullScreenNotification(pendingIntent, customer_id==null?HF.NEW_ORDERS_NOTIFICATION_ID:Integer.parseInt(customer_id));
                                }

                            }else{
                                if(((MyApp)getApplication()).getCurrentActivity()!=null) {
                                    ((MyApp)getApplication()).getCurrentActivity().startActivity(intent);
                                }else{
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                } else if (action.equals("1")) {
                    // The row is addressed by appending customer_id to the provider's students
                    // URI. Afterwards the count notification is refreshed or, with no rows left,
                    // cancelled.
                    String strURI = "content://kg.onlinetaxi.vsetaxinew.db.StudentsProvider/students/" + customer_id;
                    android.net.Uri deletingURI = android.net.Uri.parse(strURI);
                    int deleteStatus = getContentResolver().delete(deletingURI, null, null);

                    Log.d("Delete_result", Integer.toString(deleteStatus));

                    Cursor cursor = getApplicationContext().getContentResolver().query(StudentsProvider.CONTENT_URI, null, null, null, null);
                    if(cursor!=null) {
                        if (cursor.getCount() > 0) {
                            sendNotification(getString(R.string.available_orders) + ": " + cursor.getCount());
                        } else {
                            removeAvailableOrdersNotification();
                        }
                        cursor.close();
                    }

                    // Cancels the full-screen notification posted for this order under its numeric
                    // id; a non-numeric id is caught.
                    try {
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Integer.parseInt(customer_id));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (action.equals("8")) {
                    // An edit changes only the telephone and the uppercased address of the offered
                    // order's row.
                    String strURI = "content://kg.onlinetaxi.vsetaxinew.db.StudentsProvider/students/" + customer_id;
                    android.net.Uri editingURI = android.net.Uri.parse(strURI);
                    ContentValues values = new ContentValues();
                    values.put("telephone", telephone);
                    values.put("address", address.toUpperCase());
                    getContentResolver().update(editingURI, values, null, null);
                }
                break;
            case "2":
                // Action 2 clears the saved order without a sound and returns to MainActivity.
                // Action 7 below also queues the cancel sound and stores the cancelled-page data
                // first.
                HF.clearSavedOrder(getApplicationContext(), getApplication());

                Intent i = new Intent(this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                break;
            case "3":
                name = data.get("name");
                telephone = data.get("telephone");
                board = data.get("board");
                longitude = data.get("longitude");
                latitude = data.get("latitude");
                // The sender's details are saved to the "emergency" preferences and
                // EmergencyCallActivity opens, but only when both coordinates are non-empty.
                if (!longitude.equals("") && !latitude.equals("")) {
                    SharedPreferences.Editor editor = getSharedPreferences("emergency", MODE_PRIVATE).edit();
                    editor.putString("name", name);
                    editor.putString("telephone", telephone);
                    editor.putString("board", board);
                    editor.putString("longitude", longitude);
                    editor.putString("latitude", latitude);
                    editor.apply();

                    Intent intent = new Intent(this, EmergencyCallActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            case "4":
            case "5":
                String id = data.get("id");
                name = data.get("name");
                String message = data.get("message");
                String date = data.get("date");
                String user = data.get("user");

                if (action.equals("4")) {
                    // A new message plays the signal and raises unread_events_count by one; action
                    // 5 deletes by the same numeric id.
                    dbHelperMessage.insertMessage(Integer.parseInt(id), name, message, date, user);
                    MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.sygnal);
                    mp.start();

                    SharedPreferences sPrefs = this.getSharedPreferences("events", Context.MODE_PRIVATE);
                    int unread_events_count = sPrefs.getInt("unread_events_count", 0);
                    sPrefs.edit().putInt("unread_events_count", unread_events_count+1).apply();


                } else if (action.equals("5")) {
                    dbHelperMessage.deleteMessage(Integer.parseInt(id));
                }
                break;
            case "6":
                customer_id = data.get("customer_id");
                telephone = data.get("telephone");
                address = data.get("address");
                longitude = data.get("longitude");
                latitude = data.get("latitude");
                user_type = data.get("user_type");
                if (data.containsKey("tariff_id"))
                    tariffId = data.get("tariff_id");
                if (data.containsKey("route") && !data.get("route").equals("null"))
                    ROUTE = data.get("route");
                if (data.containsKey("fixed_price") && !data.get("fixed_price").equals("null"))
                    FIXED_PRICE = data.get("fixed_price");

                SharedPreferences.Editor editor = storedOrderPrefs.edit();
                editor.putString("customer_id", customer_id);
                editor.putString("telephone", telephone);
                editor.putString("address", address);
                editor.putString("longitude", longitude);
                editor.putString("latitude", latitude);
                editor.putString("user_type", user_type);
                // An empty tariff_id stores 0, which the pricing methods treat as no tariff,
                // falling back to tariff_prefs values.
                editor.putInt("order_tariff_id", !"".equals(tariffId) ? Integer.valueOf(tariffId) : 0);
                editor.putString("route", ROUTE);
                editor.putString("fixed_price", FIXED_PRICE);
                editor.apply();

                // ACCEPTED is written after the order data, so getCurrentPagePI and
                // getCurrentStatusText then point to the accept screen.
                storedOrderPrefs.edit().putInt("order_status", HF.ACCEPTED).apply();

                ((MyApp) getApplication()).addIntoPlayList(R.raw.make_a_call_to_customer);

                startOrderAcceptActivity();
                break;
            case "7":
                ((MyApp) getApplication()).addIntoPlayList(R.raw.order_delete);
                HF.storeOrderCancelledPageData(getApplicationContext(), storedOrderPrefs.getString("address", ""));
                HF.clearSavedOrder(getApplicationContext(), getApplication());

                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case "9":
                ((MyApp) getApplication()).addIntoPlayList(R.raw.passenger_is_coming);
                break;
            case "10":

                MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.sygnal);
                mp.start();
                // Action 10 stores a row in tsMessageBox under the server's message id. Action 21
                // stores a passenger chat message as to_driver, unread by the driver and read by
                // the client. Both broadcast "new_message".
                Message tsMessage = new Message(Long.parseLong(data.get("message_id")), data.get("message"), true, HF.dateFromString(data.get("created_at")));
                tsMessageBox.put(tsMessage);
                sendBroadcast(new Intent("new_message"));

                break;
            case "21":

                MediaPlayer mpc = MediaPlayer.create(getApplicationContext(), R.raw.message_from_passenger);
                mpc.start();
                ClientMessage chatMessage = new ClientMessage(null, Long.parseLong(data.get("message_id")), data.get("message"), "to_driver", false, true, HF.dateFromString(data.get("created_at")));
                try {
                    chatMessageBox.put(chatMessage);
                } catch (Exception e) {
                    Log.e(MyApp.LOG_TAG, "at = 21, chatMessageBox.put exception: "+e.getMessage());
                    e.printStackTrace();
                }
                sendBroadcast(new Intent("new_message"));

                break;
            default:
                break;
        }
    }

    /**
     * Tells the server through MyApp's Retrofit API service that the offered order reached the
     * device. Results only produce debug toasts, and a failure is not retried.
     */
    private void httpSendIReceivedOrder(String customer_id) {

        retrofit2.Call<DefaultApiResponse> call = ((MyApp) getApplication()).getApiService().iReceivedOrder(customer_id);
        call.enqueue(new retrofit2.Callback<DefaultApiResponse>() {
            @Override
            public void onResponse(retrofit2.Call<DefaultApiResponse> call, retrofit2.Response<DefaultApiResponse> response) {
                if (response.isSuccessful()) {
                    if(response.body().getSuccess()) {
                        HF.showDebugToast(mContext, "Уведомление \"Заказ получил\" серверу отправлено!");
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<DefaultApiResponse> call, Throwable e) {
                    HF.showDebugToast(mContext, e.getMessage());
            }
        });

    }

    /**
     * Every call posts under HF.NEW_ORDERS_NOTIFICATION_ID, so each count replaces the previous
     * one. A tap opens the available-orders list; when an order is stored, its status picks the
     * trip, accept or in-place screen instead.
     */
    private void sendNotification(String message) {
        NotificationManager notificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "low_importance_channel_id")
                .setSound(null)
                .setVibrate(null)
                .setSmallIcon(R.mipmap.ic_app_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true);

        PendingIntent pIntent;

        int order_status = 5;
        pIntent = PendingIntent.getActivity(this, 0, new Intent(this, AvailableOrdersActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        if (!storedOrderPrefs.getString("customer_id", "").equals("")) {
            order_status = storedOrderPrefs.getInt("order_status", 5);

            switch (order_status) {

                case HF.CLIENT_ON_BOARD:
                case HF.ON_BOARD:
                    pIntent = PendingIntent.getActivity(this, 0, new Intent(this, OrderProcessActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    break;
                case HF.ACCEPTED:
                    pIntent = PendingIntent.getActivity(this, 0, new Intent(mContext, OrderAcceptActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    break;
                case HF.ON_PLACE:
                    pIntent = PendingIntent.getActivity(this, 0, new Intent(mContext, InPlaceActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    break;
                default:
                    break;
            }
        }

        notificationBuilder.setContentIntent(pIntent);

        notificationManager.notify(HF.NEW_ORDERS_NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Uses the high-importance channel with a full-screen intent, so the new-order screen can
     * appear even over the lock screen. Auto-cancel removes the notification once it is tapped.
     */
    private void sendFullScreenNotification(PendingIntent pIntent, int notificationId) {
        NotificationManager notificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/sygnal.mp3");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "high_importance_channel_id")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(soundUri)
                .setSmallIcon(R.mipmap.ic_app_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.new_order))
                .setFullScreenIntent(pIntent, true)
                .setAutoCancel(true);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private void startOrderAcceptActivity() {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context.
        Intent i = new Intent(mContext, OrderAcceptActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void removeAvailableOrdersNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(HF.NEW_ORDERS_NOTIFICATION_ID);
    }
}
