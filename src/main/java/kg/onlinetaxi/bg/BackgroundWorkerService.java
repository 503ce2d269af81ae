/*
 * Runs as a sticky foreground service for the driver app: it takes GPS fixes, sends them over the
 * websocket, polls the current order's status and, while a trip is running, meters time, waiting
 * time and distance into a fare. onLocationChanged adds each segment's price to ORDER_DISTANCE_SUM
 * in storedOrderPrefs. orderUpdaterRunnable ticks every second and combines that sum with the
 * time, waiting and tariff figures into the price it shows in a floating overlay and in the
 * ongoing notification. Each tick it also saves the totals and re-arms a restart alarm.
 * onStartCommand reacts to intent actions and resumes a saved trip after a restart, and
 * handleMessage applies server payloads keyed by action_type. State is shared through the static
 * orderInProgress flag, several SharedPreferences files, ObjectBox boxes and handler chains.
 */
package kg.onlinetaxi.bg;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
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

import androidx.annotation.Nullable;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LocationListener, so GPS fixes reach onLocationChanged directly. Every periodic
 * job is a Runnable that reposts itself on a Handler field created with the service.
 */
public class BackgroundWorkerService extends Service implements LocationListener  {
    /**
     * Notification ID passed to startForeground by both onStartCommand and updateUI, so the
     * per-second trip text replaces the status notification instead of adding a second one.
     */
    public static int SERVICE_ID = 432;
    public Context mContext = this;
    /**
     * Static so other classes can read it; handleMessage opens NewOrderActivity only while it is
     * false. When it is false, the next order tick and every location fix call stopOrder, which
     * resets the meter.
     */
    public static boolean orderInProgress = false;

    private LocationManager locationManager;
    private DbHelperMessage dbHelperMessage;
    private SharedPreferences defPrefs;
    private SharedPreferences appPrefs;
    private SharedPreferences lastLocationPrefs;
    /**
     * Holds the active order (customer_id, order_status, order_tariff_id, fixed_price, address)
     * and the running meter totals, so a recreated service can pick up a trip where it stopped.
     */
    private SharedPreferences storedOrderPrefs;
    private SharedPreferences doplataPrefs;
    private SharedPreferences authPrefs;

    /**
     * Box for support messages, filled by action_type "10" in handleMessage.
     */
    Box<Message> tsMessageBox;
    /**
     * Box for passenger chat messages, filled by the status poll and by action_type "21"; its
     * highest siteId is sent with each poll.
     */
    Box<ClientMessage> chatMessageBox;
    private WindowManager wm;
    private WindowManager.LayoutParams wmParams;
    /**
     * The inflated overlay layout; null whenever no overlay is attached, which updateUI checks
     * before touching views.
     */
    private LinearLayout ll = null;
    /**
     * Whole seconds since the trip started, raised by orderUpdaterRunnable; getTimeCost bills only
     * full minutes of it.
     */
    private int orderTimeInSeconds = 0;
    /**
     * Seconds spent waiting, raised by waitingTimerRunnable and billed in full minutes by forWait.
     */
    private int waitingTimeInSeconds = 0;
    /**
     * Kilometres driven, summed from metre distances divided by 1000; shown in the overlay and
     * notification and persisted by saveOrder.
     */
    private double total_distance = 0;
    /**
     * Anchor for the waiting timer; waiting ends once the latest accepted fix is 20 m or more away
     * from it.
     */
    private Location waitStartLocation = null;
    /**
     * Last accepted fix, the start point of the next distance segment. Only fixes with accuracy
     * under 20 m, or with no accuracy at all, replace it.
     */
    private Location lastKnownLocation = null;
    private final Handler requestHandler = new Handler();
    private final Handler timerHandler = new Handler();
    private final Handler waitingTimerHandler = new Handler();
    private final Handler locationSenderHandler = new Handler();
    /**
     * Region ID of the surcharge polygon holding the latest fix, or the sentinel "none"; saveOrder
     * persists it and forKm checks it.
     */
    private String currentDoplataRegId = "none";
    /**
     * True while the waiting timer runs; persisted so restoreSavedOrder can restart waiting after
     * the service is recreated.
     */
    private boolean isWaiting = false;
    /**
     * Surcharge polygons parsed once per service instance in onStartCommand; onLocationChanged
     * tests each fix against this list.
     */
    private ArrayList<DoplataRegion> doplataRegions = new ArrayList<>();
    /**
     * Keeps addFloatingWindow and removeExistFloatingWindow idempotent when they are called every
     * second from the order tick.
     */
    private boolean floatingWindowAdded = false;
    /**
     * Every overlay layout ever inflated is appended here; addFloatingWindow removes the earlier
     * ones from the WindowManager before attaching a new one.
     */
    private ArrayList<LinearLayout> attachedWindows = new ArrayList<>();
    /**
     * Region object that goes with currentDoplataRegId; forKm reads its type, price and kilometre
     * cap.
     */
    private DoplataRegion currentDoplataRegion;



    /**
     * One-second trip tick: it advances the clock, refreshes the price display, re-arms the
     * restart alarm, saves the totals and shows or hides the overlay.
     */
    private Runnable orderUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            // Counted before the flag check, so the tick that finds the order ended still adds a
            // second, but stopOrder then sets the counter back to zero.
            orderTimeInSeconds++;
            if(orderInProgress) {
                updateUI();
                // The alarm is moved 7 seconds ahead on every tick, so it fires only if ticking
                // stops for longer than that.
                setRestartAlarm();
                saveOrder();
                // Reposted before the overlay calls, so an exception thrown from them does not
                // break the one-second chain.
                timerHandler.postDelayed(this, HF.second);
                // The overlay shows the fare only while the trip screen is hidden, so the driver
                // does not see the fare twice.
                if (!OrderProcessActivity.activityVisible) {
                    addFloatingWindow();
                } else {
                    removeExistFloatingWindow();
                }
            } else {
                Log.e(MyApp.LOG_TAG, "orderInProgress=false");
                stopOrder();
            }
        }
    };

    /**
     * In-flight guard for the status poll, set just before doGetRequest and cleared in both OkHttp
     * callbacks.
     */
    boolean requesting = false;
    /**
     * Polls the order status endpoint every 10 seconds while a customer_id is stored.
     */
    private Runnable requestOrderRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposted first, so the chain keeps going whether the body returns early, skips or
            // throws.
            requestHandler.postDelayed(this, HF.second * 10);
            String customer_id = storedOrderPrefs.getString("customer_id", "");
            // In descending order findFirst gives the highest siteId. The
            // server is told the newest chat message already held, and "0" is sent when there are
            // none.
            ClientMessage lastChatMessage = chatMessageBox.query()
                    .order(ClientMessage_.siteId, QueryBuilder.DESCENDING)
                    .build()
                    .findFirst();


            String lastReceivedMessageId = (lastChatMessage != null) ? lastChatMessage.getSiteId().toString() : "0";

            // Nothing is requested while no order is stored; the runnable just keeps ticking.
            if (!customer_id.equals("")) {
              // A request still in flight makes this tick skip; the next try comes 10 seconds
              // later.
              if (requesting) return;
              requesting = true;
              try {
                // For example, customer_id "57" with a newest chat siteId of 12 requests
                // ORDER_STATUS + "57&message_id=12".
                doGetRequest(ApiUrl.ORDER_STATUS + customer_id + "&message_id=" + lastReceivedMessageId);
              } catch (Exception e) {
                e.printStackTrace();
              }
          }
        }
    };
    /**
     * Counts waiting seconds while the car stays within 20 m of where waiting began, checking once
     * per second.
     */
    private Runnable waitingTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Before any fix exists there is nothing to anchor to, so the tick retries after a
            // second without counting.
            if(waitStartLocation == null && lastKnownLocation == null) {
                waitingTimerHandler.postDelayed(this, HF.second);
                return;
            } else {
                // A null anchor, for example when startWaitingTimer ran before the first fix, is
                // filled with the first fix that arrives.
                if(waitStartLocation == null) waitStartLocation = lastKnownLocation;
            }
            // Example: a drift of 15 m from the anchor counts another second; a move of 25 m ends
            // waiting and clears the anchor. Waiting then resumes only after a new start_waiting
            // action.
            if(waitStartLocation.distanceTo(lastKnownLocation) >= 20) {
                waitingTimerHandler.removeCallbacks(waitingTimerRunnable);
                isWaiting = false;
                waitStartLocation = null;
            } else {
                waitingTimeInSeconds++;
                waitingTimerHandler.postDelayed(this, HF.second);
            }
        }
    };
    /**
     * Time in milliseconds of the last fix sent over the socket, taken from Location.getTime and
     * kept as a double.
     */
    private double lastSentLocationTime = 0;
    /**
     * Counts 2-second ticks that brought no newer fix; it is not reset when a fresh fix is sent.
     */
    private int sameLocationElapsedTimes = 0;
    /**
     * Every 2 seconds sends a set_location command on the DriverOrdersChannel over the websocket,
     * or asks AppWebsocket to reconnect when there is no socket.
     */
    private Runnable locationSenderRunnable = new Runnable() {
        @Override
        public void run() {
            // Until the first fix arrives it polls every second instead of every two.
            if(lastKnownLocation == null) {
                locationSenderHandler.postDelayed(this, 1000);
                return;
            }
            if(AppWebsocket.wsInstance!=null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.add("command", new JsonPrimitive("message"));

                JsonObject subObj = new JsonObject();
                subObj.addProperty("channel", "DriverOrdersChannel");
                // The identifier and, below, the data are JSON encoded as strings inside the outer
                // object, not nested objects.
                jsonObject.addProperty("identifier", subObj.toString());

                JsonObject dataObj = new JsonObject();
                dataObj.addProperty("action", "set_location");
                JsonObject paramsObject = new JsonObject();
                HF.addLocation_OrderDataToJson(paramsObject, mContext);
                dataObj.add("params", paramsObject);
                jsonObject.addProperty("data", dataObj.toString());

                // A fix newer than the last one sent is sent at once. Otherwise the post-increment
                // test lets ticks with counter values 0 to 4 pass and sends on the sixth, so an
                // unchanged position is repeated about every 12 seconds.
                if(lastKnownLocation.getTime() > lastSentLocationTime) {
                    lastSentLocationTime = lastKnownLocation.getTime();
                    AppWebsocket.wsInstance.send(jsonObject.toString());
                } else {
                    if(sameLocationElapsedTimes++>=5) {
                        sameLocationElapsedTimes = 0;
                        AppWebsocket.wsInstance.send(jsonObject.toString());
                    }
                }
            } else {
                // Without a socket this tick sends nothing; the next attempt runs 2 seconds later,
                // after the reconnect has been started.
                AppWebsocket.connectWebsocket();
            }
            locationSenderHandler.postDelayed(this, 2000);
        }
    };
    /**
     * Starts true and is overwritten with the real state in onCreate; the receiver plays a sound
     * only when this value flips.
     */
    boolean networkConnectionEstablished = true;




    /**
     * Plays connection_lost or connection_established only on a change of state, so repeated
     * broadcasts in the same state stay silent; the internet_sounds preference defaults to on.
     */
    BroadcastReceiver connectionReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive( Context context, Intent intent ) {
            if (HF.isOnline(context)) {
                if(!networkConnectionEstablished && appPrefs.getBoolean("internet_sounds", true)) {
                    ((MyApp) getApplication()).addIntoPlayList(R.raw.connection_established);
                }
                networkConnectionEstablished = true;
            } else {
                if(networkConnectionEstablished && appPrefs.getBoolean("internet_sounds", true)) {
                    ((MyApp) getApplication()).addIntoPlayList(R.raw.connection_lost);
                }
                networkConnectionEstablished = false;
            }
        }
    };
    /**
     * Starts false, so the first GPS enable or AVAILABLE report plays gps_established when
     * gps_sounds is on (it defaults to off).
     */
    boolean gpsConnectionEstablished = false;

    /**
     * Sends the order-status GET with the stored token as the raw Authorization header. OkHttp
     * runs the callbacks on its own background thread, and the response drives cancellation
     * handling, screen changes and chat import.
     */
    void doGetRequest(String url) throws Exception {
        Request request = new Request.Builder()
                .addHeader("Authorization", authPrefs.getString("auth_token", ""))
                .url(url)
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure( Call call, IOException e) {
                // Clears the guard so the next 10-second tick can try again.
                requesting = false;
            }

            @Override
            public void onResponse( Call call, Response response) throws IOException {
                requesting = false;
                // The body is read even for non-2xx responses; a body that is not valid JSON ends
                // in the JSONException catch below.
                String responseBody = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // success false is handled like a lost order: cancel sound, cancelled-page
                    // data with a tagged address, saved order cleared and ConnectionActivity
                    // opened.
                    if(jsonObject.getBoolean("success")) {
                        int order_status = jsonObject.getInt("order_status");
                        // Only a status different from the stored one leads to navigation;
                        // repeated polls with the same status just import chat messages. A missing
                        // stored status reads as 0.
                        if(order_status != storedOrderPrefs.getInt("order_status", 0)) {
                            // Cancellation stores the cancel-page data and clears the saved order
                            // before ConnectionActivity opens. Any other new status only opens
                            // ConnectionActivity and leaves the stored order as it is.
                            if(order_status == HF.CANCELLED) {
                                ((MyApp) getApplication()).addIntoPlayList(R.raw.order_delete);
                                HF.storeOrderCancelledPageData(getApplicationContext(), storedOrderPrefs.getString("address", ""));
                                HF.clearSavedOrder(getApplicationContext(), getApplication());
                            }
                            Intent intent = new Intent(mContext, ConnectionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        try {
                            // A missing client_driver_messages array throws JSONException, which
                            // is caught here, so the status handling above still counts.
                            JSONArray messages = jsonObject.getJSONArray("client_driver_messages");
                            for (int i = 0; i < messages.length(); i++) {
                                JSONObject item = messages.getJSONObject(i);
                                // Each message is stored on its own, so one bad item is logged and
                                // the rest of the array is still stored.
                                try {
                                    chatMessageBox.put(new ClientMessage(
                                            null,
                                            Long.valueOf(item.getLong("id")),
                                            item.getString("message"),
                                            item.getString("mtype"),
                                            item.getBoolean("driver_read"),
                                            item.getBoolean("client_read"),
                                            HF.dateFromString(item.getString("created_at"))
                                    ));
                                } catch (Exception exception) {
                                    Log.e(MyApp.LOG_TAG, "chatMessageBox.put exception: "+exception.getMessage());
                                    exception.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ((MyApp) getApplication()).addIntoPlayList(R.raw.order_delete);
                        // The address gets a fixed suffix so the cancelled page can show that this
                        // cancellation came from the failed-status path.
                        HF.storeOrderCancelledPageData(getApplicationContext(),
                                storedOrderPrefs.getString("address", "") + " (2-водитель ката)");
                        HF.clearSavedOrder(getApplicationContext(), getApplication());
                        Intent intent = new Intent(mContext, ConnectionActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    // Logged only after handling, so a JSON error thrown above skips this log.
                    Log.e(MyApp.LOG_TAG, jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only the GPS provider is tracked, because setLocationUpdates subscribes to GPS alone; the
     * sound plays only on a change from connected.
     */
    @Override
    public void onProviderDisabled( String provider ) {
        if(provider.equals(LocationManager.GPS_PROVIDER)) {
            if(gpsConnectionEstablished && appPrefs.getBoolean("gps_sounds", false)) {
                ((MyApp) getApplication()).addIntoPlayList(R.raw.gps_lost);
            }
            gpsConnectionEstablished = false;
        }
    }
    /**
     * Plays gps_established only when GPS was marked lost, then marks it connected.
     */
    @Override
    public void onProviderEnabled( String provider ) {
        if(provider.equals(LocationManager.GPS_PROVIDER)) {
            if(!gpsConnectionEstablished && appPrefs.getBoolean("gps_sounds", false)) {
                ((MyApp) getApplication()).addIntoPlayList(R.raw.gps_established);
            }
            gpsConnectionEstablished = true;
        }
    }

    /**
     * Android deprecated this callback in API level 29 and no longer calls it there, so on those
     * devices the GPS flag changes only through the provider callbacks.
     */
    @Override
    public void onStatusChanged( String provider, int status, Bundle extras ) {
        if(provider.equals(LocationManager.GPS_PROVIDER)) {
            // OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE are both treated as lost; only AVAILABLE
            // marks GPS as connected.
            if(status == LocationProvider.OUT_OF_SERVICE) {
                if(gpsConnectionEstablished && appPrefs.getBoolean("gps_sounds", false)) {
                    ((MyApp) getApplication()).addIntoPlayList(R.raw.gps_lost);
                }
                gpsConnectionEstablished = false;
            }
            else if(status == LocationProvider.AVAILABLE) {
                if(!gpsConnectionEstablished && appPrefs.getBoolean("gps_sounds", false)) {
                    ((MyApp) getApplication()).addIntoPlayList(R.raw.gps_established);
                }
                gpsConnectionEstablished = true;
            }
            else if(status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                if(gpsConnectionEstablished && appPrefs.getBoolean("gps_sounds", false)) {
                    ((MyApp) getApplication()).addIntoPlayList(R.raw.gps_lost);
                }
                gpsConnectionEstablished = false;
            }
        }
    }


    /**
     * Returns null, so components can only start this service, not bind to it.
     */
    @Nullable
    @Override
    public IBinder onBind( Intent intent ) {
        return null;
    }

    /**
     * Sets up preferences and boxes before starting the socket, the receiver and the handler
     * chains, because every runnable reads these fields when it runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        dbHelperMessage = new DbHelperMessage(getApplicationContext());
        defPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew", MODE_PRIVATE);
        appPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", MODE_PRIVATE);
        lastLocationPrefs = getSharedPreferences("my_last_location_prefs", MODE_PRIVATE);
        storedOrderPrefs = getSharedPreferences("order_save_preferences", MODE_PRIVATE);
        doplataPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_doplataPrefs", MODE_PRIVATE);
        authPrefs = getSharedPreferences("auth_prefs", MODE_PRIVATE);
        tsMessageBox = ((MyApp) getApplication()).boxStore.boxFor(Message.class);
        chatMessageBox = ((MyApp) getApplication()).boxStore.boxFor(ClientMessage.class);

        // Assigned before connectWebsocket, so the connection step sees this service's auth
        // preferences.
        AppWebsocket.authPrefs = authPrefs;
        AppWebsocket.connectWebsocket();

        // Registered at runtime so the service hears connectivity changes while it lives;
        // onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, filter);
        // Seeded from the real state so the receiver sounds only on later changes; starting
        // offline plays connection_lost once here.
        networkConnectionEstablished = HF.isOnline(this);
        if (!networkConnectionEstablished && appPrefs.getBoolean("internet_sounds", true)) {
            ((MyApp) getApplication()).addIntoPlayList(R.raw.connection_lost);
        }

        setLocationUpdates();
        // The location sender starts after 1 second and the status poll after 1 second; the
        // removeCallbacks before the poll keeps a single poll chain running.
        locationSenderHandler.postDelayed(locationSenderRunnable, 1000);
        requestHandler.removeCallbacks(requestOrderRunnable);
        requestHandler.postDelayed(requestOrderRunnable, HF.second);
        // Set last, after every field its users might touch has been initialised.
        AppWebsocket.backgroundWorkerInstance = this;
    }

    /**
     * Runs for each start request, including the null-intent restart that START_STICKY triggers.
     * It loads the surcharge regions once, stops everything when permission or token is missing,
     * and otherwise handles the intent action before posting the foreground notification.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Parsed only while the list is empty, so later preference changes do not reach this list,
        // although getDoplataRegionById re-reads the preferences on every call.
        if(doplataRegions.size()==0) {
            //build doplata regions
            Set<String> doplataRegionsSet = doplataPrefs.getStringSet("doplata_regions_strings", new HashSet<>());
            for (String item : doplataRegionsSet) {
                try {
                    JSONObject jsonObject = new JSONObject(item);
                    String title = jsonObject.getString("title");
                    String type = jsonObject.getString("type");
                    String region_id = jsonObject.getString("region_id");
                    int sum = jsonObject.getInt("sum");
                    // points holds a JSON array encoded as a string, so it is read with getString
                    // and parsed again; each point uses the keys lat and lon.
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("points"));
                    ArrayList<LatLng> points = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemPoint = jsonArray.getJSONObject(i);
                        points.add(new LatLng(itemPoint.getDouble("lat"), itemPoint.getDouble("lon")));
                    }
                    String comment = (jsonObject.has("comment")) ? jsonObject.getString("comment") : "";
                    double area_km_price = (jsonObject.has("area_km_price")) ?
                            jsonObject.getDouble("area_km_price") : 0;
                    // A missing cap reads as 0, and since the used-kilometre count starts at 0 the
                    // test cap > used in forKm then fails, so the area price is not applied.
                    double area_priced_max_km = (jsonObject.has("area_priced_max_km")) ?
                            jsonObject.getDouble("area_priced_max_km") : 0;
                    DoplataRegion doplataRegion = new DoplataRegion(title, type, region_id, sum, points, comment, area_km_price, area_priced_max_km);
                    doplataRegions.add(doplataRegion);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Without fine-location permission or with an empty token, location updates are dropped,
        // the service stops and the socket closes; startForeground is not called on this path.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                authPrefs.getString("auth_token", "").equals("")) {
            stopApp();
            stopSelf();
            if(AppWebsocket.wsInstance!=null) {
                AppWebsocket.wsInstance.close(AppWebsocket.NORMAL_CLOSURE_STATUS, "close app");
                HF.log("Websocket.close no location permission or token expired");
            }
        } else {
            // action_exit leaves the foreground, stops the service and closes the socket;
            // onDestroy then clears the handler chains.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("action_exit")) {
                stopForeground(true);
                stopSelf();
                Log.e(MyApp.LOG_TAG, "action=" + intent.getAction());
                if(AppWebsocket.wsInstance!=null) {
                    AppWebsocket.wsInstance.close(AppWebsocket.NORMAL_CLOSURE_STATUS, "close app");
                    HF.log("Websocket.close action exit");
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
            } else {
                // A stored customer, a status of CLIENT_ON_BOARD or ON_BOARD, and saved seconds
                // above 0 mean a trip was cut off. This branch wins over start_order, so such a
                // trip resumes with its saved totals and the waitingSeconds extra is ignored.
                if(!storedOrderPrefs.getString("customer_id", "").equals("") &&
                        (storedOrderPrefs.getInt("order_status", 0)==HF.CLIENT_ON_BOARD || storedOrderPrefs.getInt("order_status", 0)==HF.ON_BOARD) &&
                        storedOrderPrefs.getInt("orderTimeInSeconds", 0) > 0) {
                    orderInProgress = true;
                    // Restored before the timer starts, so the first tick counts on from the saved
                    // seconds rather than from 0.
                    restoreSavedOrder();
                    startOrderTimer();
                } else {
                    if(intent!=null && intent.getAction()!=null && intent.getAction().equals("start_order")) {
                        Log.e(MyApp.LOG_TAG, "action=" + intent.getAction());
                        orderInProgress = true;
                        // Waiting already accrued on the previous screen is carried in; a missing
                        // extra gives 0.
                        waitingTimeInSeconds = intent.getIntExtra("waitingSeconds", 0);
                        startOrderTimer();
                    }
                }
            }
            // Posted on each normal start with the screen that matches the stored order status and
            // the online or busy text.
            Notification notification = getNotificationBuilder(getCurrentPagePI(), "", getCurrentStatusText()).build();
            startForeground(SERVICE_ID, notification);
        }
        // START_STICKY makes Android recreate the service after it is killed and deliver a null
        // intent, which goes through the restore branch above.
        return START_STICKY;
    }

    /**
     * Only drops the location subscription; a failure is printed and ignored so the stop path can
     * go on.
     */
    private void stopApp() {
        try {
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops both timers, takes the floating price away and zeroes every per-order counter, then
     * seeds lastKnownLocation from the last saved fix. The first segment of the next order is then
     * measured from a real point.
     */
    private void stopOrder() {
        timerHandler.removeCallbacks(orderUpdaterRunnable);
        waitingTimerHandler.removeCallbacks(waitingTimerRunnable);
        removeExistFloatingWindow();
        orderTimeInSeconds = 0;
        waitingTimeInSeconds = 0;
        total_distance = 0;
        waitStartLocation = null;
        lastKnownLocation = null;
        currentDoplataRegId = "none";
        isWaiting = false;
        // The seeded fix gets no timestamp, so its time stays 0 and locationSenderRunnable does
        // not treat it as newer than a fix already sent.
        Location lastLocation = new Location(lastLocationPrefs.getString("last_location_provider", ""));
        lastLocation.setLatitude(lastLocationPrefs.getFloat("lastLocation_lat", 0));
        lastLocation.setLongitude(lastLocationPrefs.getFloat("lastLocation_lng", 0));
        lastLocation.setBearing(lastLocationPrefs.getFloat("lastLocation_bearing", 0));
        lastLocation.setSpeed(lastLocationPrefs.getFloat("lastLocation_speed", 0));
        lastLocation.setAccuracy(lastLocationPrefs.getFloat("lastLocation_accuracy", 0));
        lastKnownLocation = lastLocation;
    }

    /**
     * Handles each GPS fix: broadcasts and persists it, finds the surcharge region, adds the
     * priced distance while a trip runs, and keeps the fix as the next segment start if it is
     * accurate enough.
     */
    @Override
    public void onLocationChanged( Location lastLocation) {
        if(lastLocation == null) {
            return;
        }
        // The location_update broadcast goes out for every fix, with or without an order.
        Intent intent = new Intent("location_update");
        HF.addLocationExtrasToIntent(intent, lastLocation);
        sendBroadcast(intent);
        saveLocationToPrefs(lastLocation);
        if(orderInProgress) {
            // The first polygon in list order that contains the point wins. Reset to "none" on
            // every fix, so leaving all regions restores the normal rate in forKm and adds no
            // kilometres to the area_priced total.
            currentDoplataRegId = "none";
            currentDoplataRegion = null;
            LatLng currentLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            for(DoplataRegion doplataRegion:doplataRegions) {
                if(PolyUtil.containsLocation(currentLocation, doplataRegion.points,true)) {
                    this.currentDoplataRegion = doplataRegion;
                    currentDoplataRegId = doplataRegion.region_id;
                    break;
                }
            }
            if (lastKnownLocation != null) {
                // A fix with exactly the same coordinates as the last accepted one ends the call
                // here, so its newer timestamp does not replace lastKnownLocation.
                if((lastLocation.getLatitude()+","+lastLocation.getLongitude()).equals(lastKnownLocation.getLatitude()+","+lastKnownLocation.getLongitude())) {
                    return;
                }
                // Metres to kilometres: a 250 m segment gives 0.25 km, and at a forKm rate of 15
                // adds 3.75 to ORDER_DISTANCE_SUM. The rate is that of the region holding the new
                // point, and it is applied to the whole segment.
                double distance = lastKnownLocation.distanceTo(lastLocation) / 1000f;
                total_distance += distance;
                float ORDER_DISTANCE_SUM = storedOrderPrefs.getFloat("ORDER_DISTANCE_SUM", 0);
                ORDER_DISTANCE_SUM += forKm() * distance;
                // Written at once rather than by saveOrder, so the distance price survives a kill
                // between ticks; getForDistanceSum reads it back.
                storedOrderPrefs.edit().putFloat("ORDER_DISTANCE_SUM", ORDER_DISTANCE_SUM).apply();
                // Kilometres count against the area cap only after the segment is priced. With a
                // cap of 5, 4.9 used and a 0.3 km segment, the segment still gets the area price
                // and the count reaches 5.2; later segments pay the normal rate.
                if(currentDoplataRegion!=null) {
                    if(currentDoplataRegion.type.equals("area_priced")) {
                        float ORDER_DISTANCE_AREA_PRICED_USED_KM = storedOrderPrefs.getFloat("ORDER_DISTANCE_AREA_PRICED_USED_KM", 0);
                        ORDER_DISTANCE_AREA_PRICED_USED_KM += distance;
                        storedOrderPrefs.edit().putFloat("ORDER_DISTANCE_AREA_PRICED_USED_KM", ORDER_DISTANCE_AREA_PRICED_USED_KM).apply();
                    }
                }
            }
        } else {
            // With no trip running, every fix resets the meter and seeds lastKnownLocation from
            // preferences; the acceptance step below then replaces that seed with this fix.
            stopOrder();
        }
        Log.e(MyApp.LOG_TAG, "location.hasAccuracy: "+lastLocation.hasAccuracy()+", accuracy: "+ lastLocation.getAccuracy());
        // A fix with an accuracy of 35 m still adds its segment above, but the next segment is
        // again measured from the last accepted fix.
        if(lastLocation.hasAccuracy() && lastLocation.getAccuracy() < 20) {
            lastKnownLocation = lastLocation;
        } else if(!lastLocation.hasAccuracy()) {
            lastKnownLocation = lastLocation;
        }
    }

    /**
     * Persists the fix field by field, with coordinates narrowed to float; stopOrder reads these
     * keys to rebuild a starting point.
     */
    private void saveLocationToPrefs(Location lastLocation) {
        lastLocationPrefs.edit().putString("last_location_provider", lastLocation.getProvider()).apply();
        lastLocationPrefs.edit().putFloat("lastLocation_lat", (float) lastLocation.getLatitude()).apply();
        lastLocationPrefs.edit().putFloat("lastLocation_lng", (float) lastLocation.getLongitude()).apply();
        lastLocationPrefs.edit().putFloat("lastLocation_bearing", lastLocation.getBearing()).apply();
        lastLocationPrefs.edit().putFloat("lastLocation_speed", lastLocation.getSpeed()).apply();
        lastLocationPrefs.edit().putFloat("lastLocation_accuracy", lastLocation.getAccuracy()).apply();
        lastLocationPrefs.edit().putLong("lastLocation_time", lastLocation.getTime()).apply();
    }

    /**
     * An empty title is replaced by the app name; uses the silent low_importance_channel_id with
     * sound and vibration turned off.
     */
    private NotificationCompat.Builder getNotificationBuilder(PendingIntent contentIntent, String title, String text) {
        if(title.equals("")) title = getString(R.string.app_name);
        return new NotificationCompat.Builder(this, "low_importance_channel_id")
                .setSound(null)
                .setVibrate(null)
                .setSmallIcon(R.mipmap.ic_app_icon)
                .setContentTitle(title)
                .setContentIntent(contentIntent)
                .setContentText(text);
    }

    /**
     * Picks the screen the notification opens from the stored order status: accept screen,
     * in-place screen, trip screen or main screen; with no stored order it opens the main screen.
     */
    private PendingIntent getCurrentPagePI() {
        PendingIntent pendingIntent;
        if(!storedOrderPrefs.getString("customer_id", "").equals("")) {
            Intent notificationIntent;
            switch (storedOrderPrefs.getInt("order_status", 5)) {
                case HF.ACCEPTED:
                    notificationIntent = new Intent(this, OrderAcceptActivity.class);
                    // The accept and in-place screens get the time their page started, falling
                    // back to now when it was never stored.
                    notificationIntent.putExtra("start_page_order_time", storedOrderPrefs.getLong("start_page_order_time", System.currentTimeMillis()));
                    pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                    break;
                case HF.ON_PLACE:
                    notificationIntent = new Intent(this, InPlaceActivity.class);
                    notificationIntent.putExtra("start_page_order_time", storedOrderPrefs.getLong("start_page_order_time", System.currentTimeMillis()));
                    pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                    break;
                case HF.CLIENT_ON_BOARD:
                case HF.ON_BOARD:
                    notificationIntent = new Intent(this, OrderProcessActivity.class);
                    pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                    break;
                default:
                    notificationIntent = new Intent(this, MainActivity.class);
                    pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                    break;
            }
        } else {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        return pendingIntent;
    }

    /**
     * Tap target for the trip notification built in updateUI: the trip screen while an order is
     * stored, otherwise WelcomeActivity.
     */
    private PendingIntent getOrderProcessPI() {
        PendingIntent pendingIntent;
        if(storedOrderPrefs.getString("customer_id", "").equals("")) {
            Intent notificationIntent = new Intent(this, WelcomeActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent notificationIntent = new Intent(this, OrderProcessActivity.class);
            pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        return pendingIntent;
    }

    /**
     * Copies saved totals into the fields only when they are non-zero, so a zero saved value keeps
     * whatever the field already holds.
     */
    private void restoreSavedOrder() {
        int orderTimeInSeconds = storedOrderPrefs.getInt("orderTimeInSeconds", 0);
        if(orderTimeInSeconds != 0) this.orderTimeInSeconds = orderTimeInSeconds;

        int waitingTimeInSeconds = storedOrderPrefs.getInt("waitingTimeInSeconds", 0);
        if(waitingTimeInSeconds != 0) this.waitingTimeInSeconds = waitingTimeInSeconds;

        float total_distance = storedOrderPrefs.getFloat("total_distance", 0);
        if(total_distance != 0) this.total_distance = total_distance;

        // Waiting that was running restarts with its anchor at the current fix rather than the
        // original spot.
        if(storedOrderPrefs.getBoolean("isWaiting", false)) startWaitingTimer();
    }

    /**
     * Removes before posting so a repeated start_order does not run two chains, which would count
     * two seconds per second.
     */
    private void startOrderTimer() {
        timerHandler.removeCallbacks(orderUpdaterRunnable);
        timerHandler.postDelayed(orderUpdaterRunnable, 0);
    }

    /**
     * Anchors waiting at the current fix; when that is still null, waitingTimerRunnable anchors on
     * the first fix that arrives.
     */
    private void startWaitingTimer() {
        isWaiting = true;
        waitingTimerHandler.removeCallbacks(waitingTimerRunnable);
        waitStartLocation = lastKnownLocation;
        waitingTimerHandler.postDelayed(waitingTimerRunnable, 0);
    }

    /**
     * Records the highest-sum "add" region visited during the trip, then persists the meter totals
     * and both price variants. It runs every second from the order tick.
     */
    private void saveOrder() {
        // getDoplataRegionById re-parses the stored region set, so this happens twice on every
        // tick.
        DoplataRegion currentDoplataRegion = getDoplataRegionById(currentDoplataRegId);
        DoplataRegion highestDoplata = getDoplataRegionById(storedOrderPrefs.getString("HIGHEST_DOPLATA_REGION_ID", "none"));
        if(currentDoplataRegion!=null) {
            if(currentDoplataRegion.type.equals("add")) {
                if(highestDoplata==null) {
                    storedOrderPrefs.edit().putString("HIGHEST_DOPLATA_REGION_ID", currentDoplataRegId).apply();
                } else {
                    // Ties replace the stored region: visiting A (sum 50), then B (sum 30), then C
                    // (sum 50) leaves C recorded, while B never replaces A.
                    if(highestDoplata.sum<=currentDoplataRegion.sum) {
                        storedOrderPrefs.edit().putString("HIGHEST_DOPLATA_REGION_ID", currentDoplataRegId).apply();
                    }
                }
            }
        }
        storedOrderPrefs.edit().putInt("orderTimeInSeconds", orderTimeInSeconds).apply();
        storedOrderPrefs.edit().putInt("waitingTimeInSeconds", waitingTimeInSeconds).apply();
        storedOrderPrefs.edit().putFloat("total_distance", (float) total_distance).apply();
        storedOrderPrefs.edit().putInt("total_price", getTotalPrice()).apply();
        storedOrderPrefs.edit().putInt("total_price_or_fix", getTotalOrFixPrice()).apply();
        storedOrderPrefs.edit().putBoolean("isWaiting", isWaiting).apply();
        storedOrderPrefs.edit().putString("current_doplata_region_id", currentDoplataRegId).apply();
    }

    /**
     * Shows the fix-price label when fixed_price parses as an int, and the metered sum in som
     * otherwise. For example "150.5" fails parseInt, so the metered price is shown.
     */
    private String getTotalPriceSomOrFixString() {
        int totalPrice = getTotalPrice();
        try {
            totalPrice = Integer.parseInt(storedOrderPrefs.getString("fixed_price", ""));
            return getString(R.string.fix_txt);
        } catch (NumberFormatException e) {
            return totalPrice+" "+getString(R.string.som);
        }
    }

    /**
     * The metered fare is initial price plus distance sum plus full waiting minutes times the
     * waiting rate plus time cost, truncated to int, minus the tariff allowance and clamped at 0.
     * Example: 100 + 42.5 + (150 s gives 2 min × 5) + (610 s gives 10 min × 3) = 182.5, truncated
     * to 182; an allowance of 20 leaves 162.
     */
    private int getTotalPrice() {
        int totalPrice = (int) (getInitialPrice() +
                getForDistanceSum() +
                waitingTimeInSeconds / 60 * forWait() +
                getTimeCost());
        int tariff_id = storedOrderPrefs.getInt("order_tariff_id",
                    0);
        // Tariff 0 means no per-order tariff, so there is no allowance; when the tariff ID is set,
        // the first matching tariff by siteId is used.
        if(tariff_id != 0) {
            List<Tariff> tariffs = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class).query()
                    .equal(Tariff_.siteId, tariff_id).build().find();
            if(tariffs.size()>0) {
                totalPrice -= tariffs.get(0).allowance;
            }
        }
        return Math.max(totalPrice, 0);
    }

    /**
     * A parsable fixed price replaces the initial price plus distance sum, while waiting and time
     * charges and the allowance still apply. Example: fixed "300", 90 s waiting at 5 per minute
     * and under a minute of trip time gives 305.
     */
    private int getTotalOrFixPrice() {
        double totalPrice = getInitialPrice() + getForDistanceSum();
        String fixedPriceStr = storedOrderPrefs.getString("fixed_price", "");
        double priceOrFix = totalPrice;
        try {
            priceOrFix = Double.parseDouble(fixedPriceStr);
        } catch (NumberFormatException e) {
            try {
                priceOrFix = Integer.parseInt(fixedPriceStr);
                Log.e(MyApp.LOG_TAG, "parseDouble error, parsing Int: "+priceOrFix);
            } catch (NumberFormatException ignored) { }
        }
        int totalOrFixPrice = (int) (priceOrFix + waitingTimeInSeconds / 60 * forWait() + getTimeCost());
        int tariff_id = storedOrderPrefs.getInt("order_tariff_id",
                0);
        if(tariff_id!=0) {
            List<Tariff> tariffs = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class).query()
                    .equal(Tariff_.siteId, tariff_id).build().find();
            if(tariffs.size()>0) {
                totalOrFixPrice -= tariffs.get(0).allowance;
            }
        }
        return Math.max(totalOrFixPrice, 0);
    }

    /**
     * Reads the distance price that onLocationChanged accumulates; the stored value is a float
     * widened to double.
     */
    double getForDistanceSum() {
        return storedOrderPrefs.getFloat("ORDER_DISTANCE_SUM", 0);
    }

    /**
     * Trip kilometres minus the tariff's free_km, floored at 0: 3.2 km with 2 free gives 1.2, and
     * 1.5 km gives 0.
     */
    private double getDistance() {
        double calculatedDistance = total_distance;
        if(storedOrderPrefs.getInt("order_tariff_id", 0)!=0) {
            List<Tariff> tariffs = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class).query()
                    .equal(Tariff_.siteId, storedOrderPrefs.getInt("order_tariff_id",
                            0)).build().find();
            if(tariffs.size()>0) {
                calculatedDistance -= tariffs.get(0).free_km;
            }
        }
        if(calculatedDistance>0) {
            return calculatedDistance;
        } else {
            return 0;
        }
    }

    /**
     * Schedules a broadcast 7 seconds ahead with a fixed request code; an equal PendingIntent
     * replaces the earlier alarm, so calling this every second keeps pushing the alarm back.
     */
    private void setRestartAlarm() {
        Intent restartServiceIntent = new Intent("restartIfOrderProcessServiceWasKilled");
        // Explicit, as manifest receivers get no implicit broadcasts from API 26 on.
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartLocationServicePendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                HF.RERUN_ORDER_LOCATION_SERVICE_ID, restartServiceIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Calendar calendarStartSession = Calendar.getInstance();
        calendarStartSession.setTimeInMillis(System.currentTimeMillis());
        calendarStartSession.add(Calendar.SECOND, 7);
        if(alarmService!=null) {
            // Android 6 and later use the exact, allow-while-idle variant so Doze does not hold
            // the alarm back; older releases fall back to setExact or set.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmService.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendarStartSession.getTimeInMillis(), restartLocationServicePendingIntent);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmService.setExact(AlarmManager.RTC_WAKEUP, calendarStartSession.getTimeInMillis(), restartLocationServicePendingIntent);
            } else {
                alarmService.set(AlarmManager.RTC_WAKEUP, calendarStartSession.getTimeInMillis(), restartLocationServicePendingIntent);
            }
        }
    }

    /**
     * Refreshes the overlay texts when an overlay exists, then posts the trip notification showing
     * kilometres to two decimals and the price, replacing the notification under SERVICE_ID.
     */
    private void updateUI() {
        if(ll!=null) {
            TextView priceTextView = ll.findViewById(R.id.priceTextView);
            TextView distanceTextView = ll.findViewById(R.id.distanceTextView);
            priceTextView.setText(getTotalPriceSomOrFixString());
            distanceTextView.setText(HF.round(total_distance, 2)+" "+ getString(R.string.km));

            // updateViewLayout on a detached view throws IllegalArgumentException, hence the
            // attachment check.
            if (ViewCompat.isAttachedToWindow(ll))
                wm.updateViewLayout(ll, wmParams);
        }
        String text = HF.round(total_distance, 2)+" "+ getString(R.string.km)+
                " / " + getTotalPriceSomOrFixString();
        Notification notification = getNotificationBuilder(getOrderProcessPI(), getString(R.string.order_in_process), text).build();
        startForeground(SERVICE_ID, notification);
    }

    /**
     * Start fare from the order's tariff in ObjectBox. If there is no tariff ID or no matching
     * tariff it uses initial_price from tariff_prefs, then HF.DEF_INITIAL_PRICE. forWait, forKm
     * and getTimeCost follow the same fallback order.
     */
    public double getInitialPrice() {
        SharedPreferences tariff_prefs = getSharedPreferences("tariff_prefs", MODE_PRIVATE);
        int tariff_id = storedOrderPrefs.getInt("order_tariff_id", 0);
        if(tariff_id != 0) {
            List<Tariff> tariffs = ((MyApp) getApplication()).boxStore
                    .boxFor(Tariff.class).query()
                    .equal(Tariff_.siteId, tariff_id)
                    .build().find();
            if(tariffs.size()>0) {
                return tariffs.get(0).initial_price;
            } else {
                return tariff_prefs.getInt("initial_price", HF.DEF_INITIAL_PRICE);
            }
        } else {
            return tariff_prefs.getInt("initial_price", HF.DEF_INITIAL_PRICE);
        }
    }

    /**
     * Parses the stored region set on every call and returns the first region whose region_id
     * equals the argument, or null when none matches or the set is empty; malformed entries are
     * skipped.
     */
    DoplataRegion getDoplataRegionById(String region_id) {
        //build doplata regions
        Set<String> doplataRegionsSet = doplataPrefs.getStringSet("doplata_regions_strings", new HashSet<>());
        for(String item:doplataRegionsSet) {
            try {
                JSONObject jsonObject = new JSONObject(item);
                String title = jsonObject.getString("title");
                String type = jsonObject.getString("type");
                String id = jsonObject.getString("region_id");
                int sum = jsonObject.getInt("sum");
                JSONArray jsonArray = new JSONArray(jsonObject.getString("points"));
                ArrayList<LatLng> points = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject itemPoint = jsonArray.getJSONObject(i);
                    points.add(new LatLng(itemPoint.getDouble("lat"), itemPoint.getDouble("lon")));
                }
                String comment = (jsonObject.has("comment")) ? jsonObject.getString("comment") : "";
                double area_km_price = (jsonObject.has("area_km_price")) ? jsonObject.getDouble("area_km_price") : 0;
                double area_priced_max_km = (jsonObject.has("area_priced_max_km")) ? jsonObject.getDouble("area_priced_max_km") : 0;
                DoplataRegion doplataRegion = new DoplataRegion(title, type, id, sum, points, comment, area_km_price, area_priced_max_km);
                if(doplataRegion.region_id.equals(region_id)) {
                    return doplataRegion;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Price per waiting minute: the tariff's wait_min_price, else wait_price from tariff_prefs,
     * else HF.DEF_WAIT_PRICE.
     */
    private double forWait() {
        if(storedOrderPrefs.getInt("order_tariff_id", 0)!=0) {
            List<Tariff> tariffs = ((MyApp) getApplication()).boxStore
                    .boxFor(Tariff.class).query()
                    .equal(Tariff_.siteId, storedOrderPrefs.getInt("order_tariff_id",
                            0)).build().find();
            if(tariffs.size() > 0) return tariffs.get(0).wait_min_price;
        }
        SharedPreferences tariff_prefs = getSharedPreferences("tariff_prefs", MODE_PRIVATE);
        return tariff_prefs.getInt("wait_price", HF.DEF_WAIT_PRICE);
    }

    /**
     * The area price applies only inside an area_priced region while its used kilometres stay
     * below its cap. Otherwise the tariff's per_km_price is used, then for_km from tariff_prefs,
     * then HF.DEF_KM_PRICE. Regions of type "add" do not change this rate.
     */
    private double forKm() {
        if(!currentDoplataRegId.equals("none")) {
            if(currentDoplataRegion!=null) {
                if (currentDoplataRegion.type.equals("area_priced")) {
                    if (currentDoplataRegion.area_priced_max_km >
                            storedOrderPrefs.getFloat("ORDER_DISTANCE_AREA_PRICED_USED_KM", 0)) {
                        return currentDoplataRegion.area_km_price;
                    }
                }
            }
        }

        SharedPreferences tariff_prefs = getSharedPreferences("tariff_prefs", MODE_PRIVATE);
        if(storedOrderPrefs.getInt("order_tariff_id", 0)!=0) {
            List<Tariff> tariffs = ((MyApp) getApplication()).boxStore
                    .boxFor(Tariff.class).query()
                    .equal(Tariff_.siteId, storedOrderPrefs.getInt("order_tariff_id",
                            0)).build().find();
            if(tariffs.size() > 0) return tariffs.get(0).per_km_price;
        }

        return tariff_prefs.getInt("for_km", HF.DEF_KM_PRICE);
    }

    /**
     * Full trip minutes times the per-minute price: 59 s costs nothing and 125 s costs two
     * minutes. A tariff's per_min_price overrides the preference value.
     */
    public double getTimeCost() {
        SharedPreferences tariff_prefs = getSharedPreferences("tariff_prefs", MODE_PRIVATE);
        double time_price_for_minute = tariff_prefs.getInt("time_price_for_minute", HF.DEF_PRICE_FOR_MINUTE);
        int tariff_id = storedOrderPrefs.getInt("order_tariff_id",
                0);
        if(tariff_id != 0) {
            List<Tariff> tariffs = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class).query()
                    .equal(Tariff_.siteId, tariff_id).build().find();
            if(tariffs.size()>0) {
                time_price_for_minute = tariffs.get(0).per_min_price;
            }
        }
        return (orderTimeInSeconds / 60) * time_price_for_minute;
    }

    /**
     * Clears the flag first, so the next hidden tick can add a fresh overlay. On KitKat and later
     * the view is removed and ll cleared only if it is still attached.
     */
    private void removeExistFloatingWindow() {
        if (!floatingWindowAdded)
            return;
        floatingWindowAdded = false;

        if (wm != null && ll != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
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
     * Inflates and attaches the draggable price overlay once per hidden period. If addView throws,
     * for example without overlay permission, a toast is shown and the flag stays set, so the
     * per-second tick does not retry until removeExistFloatingWindow resets it.
     */
    private void addFloatingWindow() {
        if(floatingWindowAdded)
            return;

        floatingWindowAdded = true;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        ll = (LinearLayout) inflater.inflate(R.layout.floating_order_price, null);
        // TYPE_PHONE before Android 8; from Android 8 apps must use TYPE_APPLICATION_OVERLAY for
        // overlays.
        int window_type_id = WindowManager.LayoutParams.TYPE_PHONE;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            window_type_id = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        wmParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                window_type_id,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // The last dragged position is restored from defPrefs; with no saved position (0, 0) the
        // window is pinned to the top instead.
        wmParams.x = defPrefs.getInt("floatingOrderWindowX", 0);
        wmParams.y = defPrefs.getInt("floatingOrderWindowY", 0);

        if(defPrefs.getInt("floatingOrderWindowX", 0)==0 && defPrefs.getInt("floatingOrderWindowY", 0)==0) {
            wmParams.gravity = Gravity.TOP;
        }

        // Earlier layouts are detached before the new one goes in; failures for layouts already
        // removed are printed and ignored.
        if(attachedWindows.size()>0) {
            for(LinearLayout layout:attachedWindows) {
                try {
                    wm.removeView(layout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        attachedWindows.add(ll);
        try {
            wm.addView(ll, wmParams);

            // SingleTapConfirm reports only tap-ups, so a tap opens the trip screen while a drag
            // moves the window.
            final GestureDetector gestureDetector = new GestureDetector(this, new SingleTapConfirm());

            ll.setOnTouchListener(new View.OnTouchListener() {
                // The same object as wmParams, so dragging changes the params that updateUI later
                // passes to updateViewLayout.
                private WindowManager.LayoutParams updatedParams = wmParams;
                int x, y;
                float touchedX, touchedY;

                @Override
                public boolean onTouch( View view, MotionEvent event ) {
                    if (gestureDetector.onTouchEvent(event)) {
                        TextView priceTextView = ll.findViewById(R.id.priceTextView);
                        // Shows a placeholder until the next tick writes the price again.
                        priceTextView.setText("...");
                        Intent intent = new Intent(getApplicationContext(), OrderProcessActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return true;
                    } else {
                        switch (event.getAction()) {
                            // Remembers the window origin and the raw finger position so each move
                            // is measured from the drag start.
                            case MotionEvent.ACTION_DOWN:
                                x = updatedParams.x;
                                y = updatedParams.y;

                                touchedX = event.getRawX();
                                touchedY = event.getRawY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // New position is the start position plus the finger's raw offset:
                                // a window at x = 40 touched at rawX 100 and dragged to 130 moves
                                // to x = 70.
                                int nextX = (int)(x + event.getRawX() - touchedX);
                                updatedParams.x = nextX;
                                int nextY = (int)(y + event.getRawY() - touchedY);
                                updatedParams.y = nextY;
                                try {
                                    wm.updateViewLayout(ll, updatedParams);
                                } catch (IllegalArgumentException e) {
                                    // If the overlay is gone in the middle of a drag, the trip
                                    // screen opens instead.
                                    Intent intent = new Intent(getApplicationContext(), OrderProcessActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                                // Saved on every move event, so the next overlay reopens where the
                                // last drag ended.
                                defPrefs.edit().putInt("floatingOrderWindowX", nextX).apply();
                                defPrefs.edit().putInt("floatingOrderWindowY", nextY).apply();

                                break;
                            default:
                                break;
                        }
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.floating_windows_not_allowed)+getString(R.string.app_name), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the status text: online or busy from status_toggle, with a fixed suffix when a route
     * filter point is set. A stored order overrides it with accepted, in place, or in process for
     * every other status.
     */
    public String getCurrentStatusText() {
        String status_text = getString(R.string.busy);
        if (defPrefs.getBoolean("status_toggle", false)) {
            status_text = getString(R.string.on_line);
            if (appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
                status_text += ": Вы получаете только заказы по пути";
            }
        }
        if(!storedOrderPrefs.getString("customer_id","").equals("")) {
            switch (storedOrderPrefs.getInt("order_status", 5)) {
                case HF.ACCEPTED:
                    status_text = getString(R.string.you_accepted_order);
                    break;
                case HF.ON_PLACE:
                    status_text = getString(R.string.you_in_place);
                    break;
                default:
                    status_text = getString(R.string.order_in_process);
                    break;
            }
        }
        return status_text;
    }

    /**
     * Returns true on tap-up so GestureDetector.onTouchEvent reports taps; other gestures keep the
     * default false.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }

    private void setLocationUpdates(){
        // Without fine-location permission the request would throw; onStartCommand then stops
        // the service.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // GPS only, with at least 3000 ms and 3 m between updates; all fixes arrive on
        // onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 3, this);
    }

    /**
     * Detaches the overlay, stops every subscription and handler chain and closes the socket, so
     * no runnable outlives the service.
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
        if(AppWebsocket.wsInstance!=null) {
            AppWebsocket.wsInstance.close(AppWebsocket.NORMAL_CLOSURE_STATUS, "close app");
            HF.log("Websocket.close onDestroy bgWorker");
        }
    }

    /**
     * unregisterReceiver throws when the receiver is not registered; the exception is printed so
     * teardown continues.
     */
    private void unregisterReceiversSafely() {
        try {
            unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the app's task is swiped away and either location permission is held, the service is
     * scheduled to start again one minute later.
     */
    @Override
    public void onTaskRemoved( Intent rootIntent ) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage("kg.onlinetaxi.vsetaxinew");
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if(alarmService != null) {
            // ELAPSED_REALTIME does not wake the device, so the restart fires at the next wake
            // after the minute has passed.
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + HF.MINUTE_MILLIS, restartServicePendingIntent);
        }
    }

    /**
     * Applies a server payload chosen by action_type: order-pool updates, order assignment and
     * cancellation, emergency calls, events, prompts and messages. Unknown types and payloads
     * without action_type are ignored.
     */
    void handleMessage(Map<String, String> data) throws Exception {
        if(data.containsKey("action_type")) {
            switch (data.get("action_type")) {
                // Types 0, 1 and 8 share the field parsing and the route filter below, then split
                // into insert, delete and update of the pool entry.
                case "0": case "1": case "8":
                    String newOrderId = data.get("customer_id");
                    int paymentType = 0;
                    try {
                        // A missing or non-numeric payment_type leaves 0.
                        paymentType = Integer.valueOf(data.get("payment_type"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String tariff_id = (data.containsKey("tariff_id")) ? data.get("tariff_id") : "";
                    String order_created_at = data.containsKey("created_at") ? data.get("created_at") : "";
                    String telephone = data.get("telephone");
                    String address = data.get("address");
                    String longitude = data.get("longitude");
                    String latitude = data.get("latitude");
                    String user_type = data.get("user_type");
                    String order_client_id = data.get("client_id");
                    // The literal string "null" counts as absent, the same as a missing key.
                    String route = (data.containsKey("route")&&!data.get("route").equals("null")) ? data.get("route") : "";
                    String fixedPrice = (data.containsKey("fixed_price")&&!data.get("fixed_price").equals("null")) ? data.get("fixed_price") : "";

                    // The filter runs before the branch on action_type, so it also gates removals
                    // and edits. An empty or malformed route throws JSONException and the payload
                    // is dropped.
                    if(appPrefs.getBoolean("FILTER_ORDERS_TO_MY_POINT", false)) {
                        float FILTER_ORDERS_TO_MY_POINT_LAT = appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 0);
                        float FILTER_ORDERS_TO_MY_POINT_LON = appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LON", 0);

                        try {
                            JSONArray routeArr = new JSONArray(route);
                            // single-point routes are skipped
                            if(routeArr.length() == 1)
                                    return;
                            JSONObject lastRoutePoint = routeArr.getJSONObject(routeArr.length()-1);
                            double orderPointLat = lastRoutePoint.getDouble("lat");
                            double orderPointLon = lastRoutePoint.getDouble("lon");
                            // Measures from the route's last point to the chosen point: with a
                            // 3000 m radius, a destination 3200 m away is dropped.
                            double distance = Helper.distanceInM(new LatLng(orderPointLat, orderPointLon),
                                    new LatLng(FILTER_ORDERS_TO_MY_POINT_LAT, FILTER_ORDERS_TO_MY_POINT_LON));
                            int order_spread_radius = appPrefs.getInt("order_spread_radius", HF.ORDER_TO_MY_POINT_RADIUS);
                            if(distance >= order_spread_radius) return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    Log.e(MyApp.LOG_TAG, "GCMReceive-action_type:"+data.get("action_type"));
                    Log.e(MyApp.LOG_TAG, "data:" + data);
                    Log.e(MyApp.LOG_TAG, "lat:"+latitude +
                                ", lon:"+longitude);
                    if (data.get("action_type").equals("0")) {
                        ContentValues values = new ContentValues();
                        values.put("order_id", newOrderId);
                        values.put("telephone", telephone);
                        // New orders enter the provider with an uppercased address; missing
                        // coordinates become "-1" so the row still has values.
                        values.put("address", address.toUpperCase());
                        if(longitude==null || longitude.equals("null") ||
                                latitude==null || latitude.equals("null")) {
                            values.put("longitude", "-1");
                            values.put("latitude", "-1");
                        } else {
                            values.put("longitude", longitude);
                            values.put("latitude", latitude);
                        }
                        values.put("user_type", user_type);
                        values.put("tariff_id", tariff_id);
                        values.put("client_id", order_client_id);
                        values.put("created_at", order_created_at);
                        values.put("ROUTE", route);
                        values.put("FIXED_PRICE", fixedPrice);
                        try {
                            Log.e(MyApp.LOG_TAG, "before getContentResolver().insert");
                            getContentResolver().insert(StudentsProvider.CONTENT_URI, values);
                            // Acknowledges delivery to the server only after the insert succeeds;
                            // both failures land in the same catch.
                            httpSendIReceivedOrder(newOrderId);
                            Log.e(MyApp.LOG_TAG, "httpSendIReceivedOrder");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(MyApp.LOG_TAG, "getContentResolver().insert:"+e.getMessage());
                        }
                        // Sound, pool-count notification and pop-up happen only while the driver
                        // is online; the row is inserted either way.
                        if (defPrefs.getBoolean("status_toggle", false)) {
                            if("".equals(storedOrderPrefs.getString("customer_id", ""))) {
                                MediaPlayer sygnal = MediaPlayer.create(getApplicationContext(), R.raw.sygnal);
                                sygnal.start();
                            }
                            Cursor students = getApplicationContext().getContentResolver()
                                    .query(StudentsProvider.CONTENT_URI, null, null, null, null);
                            if (students != null) {
                                if(students.getCount()>0)
                                    sendNotification(getString(R.string.available_orders)+": "+students.getCount());
                                students.close();
                            }

                            Log.e(MyApp.LOG_TAG, "NewOrderActivity.activityOpened: "+NewOrderActivity.activityOpened);
                            Log.e(MyApp.LOG_TAG, "LocationTrackerOPService.orderInProgress: "+ BackgroundWorkerService.orderInProgress);
                            Log.e(MyApp.LOG_TAG, "storedOrderPrefs.ORDER_ID: "+ storedOrderPrefs.getString("customer_id", ""));
                            Log.e(MyApp.LOG_TAG, "STATUS_PREFS.status: "+ getSharedPreferences("status_prefs", MODE_PRIVATE).getString("status", ""));
                            // The new-order screen opens only when it is not already open, no trip
                            // is running, no order is stored and the status in status_prefs is
                            // "12".
                            if (!NewOrderActivity.activityOpened && !BackgroundWorkerService.orderInProgress
                                    && "".equals(storedOrderPrefs.getString("customer_id", ""))
                                    && "12".equals(getSharedPreferences("status_prefs", MODE_PRIVATE).getString("status", ""))) {
                                Intent intent;

                                if (((MyApp) BackgroundWorkerService.this.getApplication()).getCurrentActivity() != null) {
                                    intent = new Intent(((MyApp) BackgroundWorkerService.this.getApplication()).getCurrentActivity(), NewOrderActivity.class);
                                } else {
                                    intent = new Intent(BackgroundWorkerService.this, NewOrderActivity.class);
                                }
                                intent.putExtra("tariff_id", tariff_id);
                                intent.putExtra("customer_id", newOrderId);
                                intent.putExtra("payment_type", paymentType);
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
                                intent.putExtra("route", route);
                                intent.putExtra("fixed_price", fixedPrice);
                                // From Android 6 on, opening an activity from the background needs
                                // overlay permission here; without it a full-screen notification
                                // carries the intent instead.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    if (Settings.canDrawOverlays(mContext)) {
                                        if (((MyApp) BackgroundWorkerService.this.getApplication()).getCurrentActivity() != null) {
                                            ((MyApp) BackgroundWorkerService.this.getApplication()).getCurrentActivity().startActivity(intent);
                                        } else {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    } else {
                                        // The order ID serves as request code and notification ID,
                                        // so each offered order has its own notification, which
                                        // action_type "1" cancels by the same ID.
                                        int requestCode = (newOrderId == null) ? HF.NEW_ORDERS_NOTIFICATION_ID : Integer.parseInt(newOrderId);
                                        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                        sendFullScreenNotification(pendingIntent, (newOrderId == null) ? HF.NEW_ORDERS_NOTIFICATION_ID : Integer.parseInt(newOrderId));
                                    }
                                } else {
                                    if (((MyApp) BackgroundWorkerService.this.getApplication()).getCurrentActivity() != null) {
                                        ((MyApp) BackgroundWorkerService.this.getApplication()).getCurrentActivity().startActivity(intent);
                                    } else {

                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    } else if (data.get("action_type").equals("1")) {
                        // Deletes the pool row for this order, then either removes the pool
                        // notification when none remain or updates its count.
                        Uri uri = Uri.parse(
                                "content://kg.onlinetaxi.vsetaxinew.db.StudentsProvider/students/" + newOrderId);

                        Integer delete_result = getContentResolver().delete(
                                    uri, null, null
                        );
                        Log.d("Delete_result", Integer.toString(delete_result));
                        Cursor students = getApplicationContext().getContentResolver().query(StudentsProvider.CONTENT_URI, null, null, null, null);
                        if (students != null) {
                            if(students.getCount()<=0) {
                                removeAvailableOrdersNotification();
                            } else {
                                sendNotification(getString(R.string.available_orders)+": "+students.getCount());
                            }
                            students.close();
                        }
                        try {
                            NotificationManager notificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(Integer.parseInt(newOrderId));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if(data.get("action_type").equals("8")) {
                        //событие после редактирования заказа в зоне досягаемости
                        Uri uri = Uri.parse(
                                "content://kg.onlinetaxi.vsetaxinew.db.StudentsProvider/students/" + newOrderId);
                        // An edit replaces only telephone and address; the other columns keep
                        // their values.
                        ContentValues values = new ContentValues();
                        values.put("telephone", telephone);
                        values.put("address", address.toUpperCase());

                        getContentResolver().update(
                                uri, values, null, null
                        );
                    }
                    break;
                // Clears the saved order and returns the driver to the main screen.
                case "2":
                    //revert to waiting order view
                    HF.clearSavedOrder(getApplicationContext(), getApplication());
                    Intent mainIntent = new Intent(this, MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);

                    break;
                case "3":
                    //emergency call

                    String name = data.get("name");
                    String emergencyTelephone = data.get("telephone");
                    String board = data.get("board");
                    String emergencyLongitude = data.get("longitude");
                    String emergencyLatitude = data.get("latitude");

                    // The emergency screen opens only with both coordinates present; the details
                    // are saved to the emergency preferences first so that screen can read them.
                    if(!emergencyLongitude.equals("") && !emergencyLatitude.equals("")) {
                        SharedPreferences.Editor emergencyEditor = getSharedPreferences("emergency", MODE_PRIVATE).edit();
                        emergencyEditor.putString("name", name);
                        emergencyEditor.putString("telephone", emergencyTelephone);
                        emergencyEditor.putString("board", board);
                        emergencyEditor.putString("longitude", emergencyLongitude);
                        emergencyEditor.putString("latitude", emergencyLatitude);
                        emergencyEditor.apply();
                        Intent emergencyCallIntent = new Intent(this, EmergencyCallActivity.class);
                        emergencyCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(emergencyCallIntent);
                    }
                    break;
                // Type 4 stores the event, plays a signal and bumps unread_events_count; type 5
                // deletes the event with that ID.
                case "4": case "5":
                    //опубликовано или удалено событие
                    String message_id = data.get("id");
                    String title = data.get("name");
                    String description = data.get("message");
                    String date = data.get("date");
                    String event_user = data.get("user");

                    if(data.get("action_type").equals("4")) {
                        dbHelperMessage.insertMessage(Integer.parseInt(message_id), title, description, date, event_user);
                        MediaPlayer sygnal = MediaPlayer.create(getApplicationContext(), R.raw.sygnal);
                        sygnal.start();

                        SharedPreferences messagePrefs = getSharedPreferences("events", MODE_PRIVATE);
                        int unreadEventsCount = messagePrefs.getInt("unread_events_count", 0);
                        messagePrefs.edit().putInt("unread_events_count", unreadEventsCount+1).apply();
                    } else {
                        dbHelperMessage.deleteMessage(Integer.parseInt(message_id));
                    }
                    break;

                // The server assigned an order: its fields are stored, its status set to ACCEPTED,
                // a voice prompt queued and the accept screen opened. An empty tariff_id stores 0,
                // meaning no tariff.
                case "6":
                    String order_client_id_6 = data.get("customer_id");
                    String telephone_6 = data.get("telephone");
                    String address_6 = data.get("address");
                    String longitude_6 = data.get("longitude");
                    String latitude_6 = data.get("latitude");
                    String user_type_6 = data.get("user_type");
                    String tariff_id_6 = (data.containsKey("tariff_id")) ? data.get("tariff_id")
                            : "";
                    String route_6 = (data.containsKey("route")&&!data.get("route").equals("null")) ? data.get("route") : "";
                    String fixedPrice_6 = (data.containsKey("fixed_price")&&!data.get("fixed_price").equals("null")) ? data.get("fixed_price") : "";

                    SharedPreferences.Editor editor = storedOrderPrefs.edit();
                    editor.putString("customer_id", order_client_id_6);
                    editor.putString("telephone", telephone_6);
                    editor.putString("address", address_6);
                    editor.putString("longitude", longitude_6);
                    editor.putString("latitude", latitude_6);
                    editor.putString("user_type", user_type_6);
                    editor.putInt("order_tariff_id", (!"".equals(tariff_id_6)) ? Integer.valueOf(tariff_id_6) : 0);
                    editor.putString("route", route_6);
                    editor.putString("fixed_price", fixedPrice_6);
                    editor.apply();

                    // Written after the editor's apply, which is why it needs an editor of its
                    // own.
                    storedOrderPrefs.edit().putInt("order_status", HF.ACCEPTED).apply();
                    ((MyApp) getApplication()).addIntoPlayList(R.raw.make_a_call_to_customer);
                    startOrderAcceptActivity();
                    break;

                // Runs the cancellation path only when an order address is stored, so a cancel
                // with no active order is ignored.
                case "7":
                    if(!storedOrderPrefs.getString("address", "").equals("")) {
                        ((MyApp) getApplication()).addIntoPlayList(R.raw.order_delete);
                        HF.storeOrderCancelledPageData(getApplicationContext(), storedOrderPrefs.getString("address", ""));
                        HF.clearSavedOrder(getApplicationContext(), getApplication());
                        Intent activity = new Intent(this, MainActivity.class);
                        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(activity);
                    }
                    break;

                // Only queues the passenger_is_coming voice prompt.
                case "9":
                    ((MyApp) getApplication()).addIntoPlayList(R.raw.passenger_is_coming);
                    break;
                // Stores the support message and broadcasts new_message so open screens can
                // reload.
                case "10":
                    MediaPlayer sygnal = MediaPlayer.create(getApplicationContext(), R.raw.sygnal);
                    sygnal.start();
                    Message supportMessage = new Message(Long.parseLong(data.get("message_id")), data.get("message"), true, HF.dateFromString(data.get("created_at")));
                    tsMessageBox.put(supportMessage);
                    sendBroadcast(new Intent("new_message"));
                    break;
                // Passenger messages are stored as to_driver, unread by the driver and read by the
                // client; a failed put is logged and the broadcast still goes out.
                case "21":
                    MediaPlayer.create(getApplicationContext(), R.raw.message_from_passenger).start();
                    ClientMessage passengerMessage = new ClientMessage(
                            null,
                            Long.parseLong(data.get("message_id")),
                            data.get("message"),
                        "to_driver",
                        false,
                        true,
                        HF.dateFromString(data.get("created_at"))
                    );
                    {
                      try {
                        chatMessageBox.put(passengerMessage);
                      } catch (Exception exception) {
                        Log.e(MyApp.LOG_TAG, "at = 21, chatMessageBox.put exception: "+exception.getMessage());
                        exception.printStackTrace();
                      }
                    }

                    sendBroadcast(new Intent("new_message"));
                    break;
            }
        }
    }


    /**
     * Tells the server the order reached this device, through the Retrofit API service. The result
     * only shows debug toasts and changes no state.
     */
    private void httpSendIReceivedOrder(String new_order_id) {
        retrofit2.Callback<DefaultApiResponse> callback = new retrofit2.Callback<DefaultApiResponse>() {
            @Override
            public void onResponse( retrofit2.Call<DefaultApiResponse> call, retrofit2.Response<DefaultApiResponse> response) {
                if(response.isSuccessful() && response.body().getSuccess())  {
                    HF.showDebugToast(mContext, "Уведомление \"Заказ получил\" серверу отправлено!");
                }
            }

            @Override
            public void onFailure( retrofit2.Call<DefaultApiResponse> call, Throwable t) {
                HF.showDebugToast(mContext, t.getMessage());
            }
        };
        ((MyApp)getApplication()).getApiService().iReceivedOrder(new_order_id)
                .enqueue(callback);
    }
    /**
     * Posts or replaces the single available-orders notification under
     * HF.NEW_ORDERS_NOTIFICATION_ID, which removeAvailableOrdersNotification cancels.
     */
    private void sendNotification(String text) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "low_importance_channel_id")
                        .setSound(null)
                        .setVibrate(null)
                        .setSmallIcon(R.mipmap.ic_app_icon)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(text)
                        .setAutoCancel(true);

        // Tapping opens the order pool by default; a stored order with one of four known statuses
        // sends the tap to that order's screen, and any other status keeps the default.
        Intent notificationIntent = new Intent(this, AvailableOrdersActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);
        if(!storedOrderPrefs.getString("customer_id", "").equals("")) {
            switch (storedOrderPrefs.getInt("order_status", 5)) {
                case HF.ACCEPTED:
                    notificationIntent = new Intent(mContext, OrderAcceptActivity.class);
                    contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                    break;
                case HF.ON_PLACE:
                    notificationIntent = new Intent(mContext, InPlaceActivity.class);
                    contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                    break;
                case HF.CLIENT_ON_BOARD:
                case HF.ON_BOARD:
                    notificationIntent = new Intent(this, OrderProcessActivity.class);
                    contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                    break;
            }
        }

        mBuilder.setContentIntent(contentIntent);
        NotificationManager notMan = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notMan.notify(HF.NEW_ORDERS_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * High-importance notification whose full-screen intent can bring the new-order screen forward
     * without overlay permission; it is posted under the ID that handleMessage passes in.
     */
    private void sendFullScreenNotification(PendingIntent pendingIntent, int notification_id) {

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        String FOREGROUND_NOTIFICATION_CHANNEL_ID = "high_importance_channel_id";


        Uri alarmSound = Uri.parse("android.resource://"+ getPackageName() + "/raw/sygnal.mp3");



        Notification notification = new NotificationCompat.Builder(this, FOREGROUND_NOTIFICATION_CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(alarmSound)
                .setSmallIcon(R.mipmap.ic_app_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.new_order))
                .setFullScreenIntent(pendingIntent, true)
                .setAutoCancel(true)
                .build();

        notificationManager.notify(notification_id, notification);
    }
    /**
     * Started with FLAG_ACTIVITY_NEW_TASK because a service has no activity task of its own.
     */
    private void startOrderAcceptActivity() {
        Intent intent = new Intent(this, OrderAcceptActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * Called when the last pool row is deleted, so no stale count stays visible.
     */
    private void removeAvailableOrdersNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(HF.NEW_ORDERS_NOTIFICATION_ID);
    }

}
