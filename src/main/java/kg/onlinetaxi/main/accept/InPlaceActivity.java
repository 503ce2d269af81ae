/*
 * Runs the driver's waiting screen at the pickup point. It reads the current order's phone,
 * address, client coordinates and user type from the order_save_preferences store, shows a mm:ss
 * timer counted from the order start, and draws the driver's car and the client's pin on a Google
 * map joined by a line. GPS fixes arrive through MyLocationListener, which moves the markers and
 * refits the camera; map drawing waits until onMapReady has set mMap. onResume starts the timer
 * and location updates that onPause removes, and onStart registers the new_message receiver that
 * onStop drops. Tapping the on-seat button posts the order in OnSeatAsyncT and, on success, hands
 * the paid waiting seconds to OrderProcessActivity.
 */
package kg.onlinetaxi.main.accept;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import io.objectbox.Box;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import kg.onlinetaxi.Constants;
import kg.onlinetaxi.R;
import kg.onlinetaxi.db.ClientMessage;
import kg.onlinetaxi.db.ClientMessage_;
import kg.onlinetaxi.db.Message;
import kg.onlinetaxi.db.Message_;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.login.ConnectionActivity;
import kg.onlinetaxi.login.WelcomeActivity;
import kg.onlinetaxi.main.OrderProcessActivity;
import kg.onlinetaxi.main.driver.ClientChatActivity;
import kg.onlinetaxi.main.driver.TSChatActivity;
import kg.onlinetaxi.utils.ApiUrl;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;
import kg.onlinetaxi.utils.Parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements OnMapReadyCallback so that onCreate can request the map asynchronously
 * and receive it later in onMapReady.
 */
public class InPlaceActivity extends MyAppCompatActivity implements OnMapReadyCallback {

    private SharedPreferences storedOrderPrefs;
    private SharedPreferences cityPrefs;
    private TextView mphone;
    private TextView maddress;
    private TextView mtimer;
    private LinearLayout mseat;
    private LinearLayout mfake;
    private GoogleMap mMap;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Location myLastLocation = null;
    private Marker myLocationMarker;
    private Marker userMarker;
    private Polyline lineFromMeToClient;
    /**
     * Epoch milliseconds when the wait began; the timer shows the difference between now and this
     * value.
     */
    private long startTime = 0L;
    /**
     * startTime plus the free waiting minutes; seconds after this moment count as paid waiting in
     * updateTimer.
     */
    private long startWaitTime = 0L;
    private Handler customHandler = new Handler();
    private String user_type;
    private FrameLayout messageClientLayout;
    private Box<Message> messageBox;
    private TextView notificationsCount;
    private TextView notificationsCountClient;
    /**
     * Client coordinates and bearing are kept as the stored strings. latitude may hold "", "null"
     * or "-1" when unknown, so the map code checks for these values before drawing the client pin.
     */
    private String longitude;
    private String latitude;
    private String bearing;
    private TextView free_wait_time_tv;
    /**
     * Queue of driver positions appended by setMarker and consumed by staticCarRunnable, which
     * takes the first entry as its animation target.
     */
    List<LatLng> polyLineList = new ArrayList<>();
    private Handler handler = new Handler();
    private double lat, lng;
    private float fraction;
    private LatLng startPosition, endPosition;
    private SharedPreferences lastLocationPrefs;
    /**
     * A single 0-to-1 animator is shared across runs; staticCarRunnable returns early while it is
     * still running, so a new glide never interrupts one in progress.
     */
    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
    Runnable staticCarRunnable = new Runnable() {
        @Override
        public void run() {
            if (valueAnimator.isRunning()) {
                return;
            }
            // The glide starts from wherever the marker is now, which may be partway along an
            // earlier glide.
            startPosition = myLocationMarker.getPosition();

            // Takes the oldest queued point as the target and drops the rest; with an empty queue,
            // endPosition keeps its previous value.
            if (polyLineList.size() > 0) {
                endPosition = polyLineList.get(0);
                polyLineList.clear();
            }

            valueAnimator.setDuration(1000);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    fraction = animation.getAnimatedFraction();
                    // Linear interpolation between the two points: at fraction 0.25, going from
                    // longitude 74.0 to 74.4 puts the marker at 0.25*74.4 + 0.75*74.0 = 74.1.
                    lng = fraction * endPosition.longitude + (1 - fraction)
                            * startPosition.longitude;
                    lat = fraction * endPosition.latitude + (1 - fraction)
                            * startPosition.latitude;
                    LatLng newPos = new LatLng(lat, lng);
                    myLocationMarker.setPosition(newPos);
                }
            });
            valueAnimator.start();
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Chains another glide only if new fixes were queued while this one ran.
                    if (polyLineList.size() > 0) {
                        handler.postDelayed(staticCarRunnable, 0);
                    }
                }
            });
        }
    };
    private IntentFilter mIntentFilter = new IntentFilter("new_message");
    /**
     * Any broadcast with action new_message refreshes the unread badges while the activity is
     * between onStart and onStop.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action is rejected first so that the equals call below cannot throw.
            if (intent.getAction() == null) return;
            if (intent.getAction().equals("new_message")) {
                updateNotification();
            }
        }
    };
    /**
     * Unread counts cached by updateNotification, so that showMessages can label its dialog items
     * without querying again.
     */
    int tsUnread = 0;
    int chatUnread = 0;

    /**
     * Position where the last movement sound played; MyLocationListener compares each new fix
     * against it.
     */
    Location lastSoundLocation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_place);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // messageBox is queried in updateNotification to count unread support messages for the
        // badge.
        messageBox = ((MyApp) getApplication()).boxStore.boxFor(Message.class);
        mphone = findViewById(R.id.number);
        maddress = findViewById(R.id.address);
        mtimer = findViewById(R.id.time);
        mseat = findViewById(R.id.onseat);
        mfake = findViewById(R.id.fake);
        free_wait_time_tv = findViewById(R.id.free_wait_time_tv);
        notificationsCount = findViewById(R.id.count_badge);
        notificationsCountClient = findViewById(R.id.count_badge_client);
        messageClientLayout = findViewById(kg.onlinetaxi.vsetaxinew.R.id.message_client);
        lastLocationPrefs = getSharedPreferences("my_last_location_prefs", MODE_PRIVATE);

        storedOrderPrefs = getSharedPreferences("order_save_preferences", MODE_PRIVATE);
        cityPrefs = getSharedPreferences("city_prefs", Context.MODE_PRIVATE);
        String stored_order_phone = storedOrderPrefs.getString("telephone", "");
        String stored_order_address = storedOrderPrefs.getString("address", "");
        user_type = storedOrderPrefs.getString("user_type", "");
        longitude = storedOrderPrefs.getString("longitude", "");
        latitude = storedOrderPrefs.getString("latitude", "");
        bearing = storedOrderPrefs.getString("bearing", "0");
        mphone.setText(stored_order_phone);
        maddress.setText(stored_order_address);
        // Fills the %d1% and %d2% placeholders of the template with the free waiting minutes and
        // the waiting price.
        String free_wait_time_message = getString(R.string.free_wait_time_text)
                .replace("%d1%", String.valueOf(HF.getFreeWaitMins(getApplicationContext())))
                .replace("%d2%", String.valueOf(HF.getWaitPrice(this)));
        free_wait_time_tv.setText(free_wait_time_message);

        // Takes the start time from the intent extra so that the timer continues rather than
        // restarting; without extras, the wait starts now.
        if (getIntent() != null && getIntent().getExtras() != null) {
            startTime = getIntent().getExtras().getLong("start_page_order_time", System.currentTimeMillis());
        } else {
            startTime = System.currentTimeMillis();
        }
        // Free minutes converted to milliseconds: with 3 free minutes, startWaitTime lies 180000
        // ms after startTime.
        startWaitTime = startTime + HF.getFreeWaitMins(getApplicationContext()) * 60 * 1000;
        customHandler.postDelayed(updateTimerThread, 0);

        //Phone Click
        mphone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String number = mphone.getText().toString();
                // ACTION_DIAL opens the dialer with the number filled in instead of placing the
                // call, so the driver still confirms the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
                startActivity(callIntent);
            }
        });
        mphone.setPaintFlags(mphone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        //On sit
        mseat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation blinkingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_1sec_anim);
                mseat.startAnimation(blinkingAnimation);
                // The blink gives feedback while OnSeatAsyncT reports boarding; the screen changes
                // only after the server answers.
                new OnSeatAsyncT().execute();
            }
        });

        //Fake Call
        mfake.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation blinkingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_1sec_anim);
                mfake.startAnimation(blinkingAnimation);
                Intent callFake = new Intent(InPlaceActivity.this, FakeCallActivity.class);
                startActivity(callFake);
            }
        });

        messageClientLayout.setVisibility(View.GONE);
        // The client chat button is shown only for user types 1 and 2; other types reach only
        // support chat, through showMessages.
        if ((user_type != null && user_type.equals("1")) || user_type.equals("2"))
            messageClientLayout.setVisibility(View.VISIBLE);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
        // mMap stays null until onMapReady runs, so location fixes that arrive earlier skip all
        // map work.
        mapFragment.getMapAsync(this);
    }

    private void setCenter() {
        // Defaults to the first city, then to the stored city. "city" is a 1-based index, so "3"
        // selects citiesLocations[2]; a missing or non-numeric one keeps the first city.
        if (Constants.citiesLocations.length == 0) return;

        double lat = Constants.citiesLocations[0].latitude;
        double lng = Constants.citiesLocations[0].longitude;

        // Parser.dbl turns the stored text into a number, which is then truncated to an int city
        // index.
        int city = (int) Parser.dbl(cityPrefs.getString("city", ""));
        for (int i = 0; i < Constants.CITIES.length; i++) {
            if (city == i + 1) {
                lat = Constants.citiesLocations[i].latitude;
                lng = Constants.citiesLocations[i].longitude;
            }
        }
        LatLng position = new LatLng(lat, lng);

        // A known GPS fix overrides the city default.
        if (myLastLocation != null) {
            position = new LatLng(myLastLocation.getLatitude(), myLastLocation.getLongitude());
        }

        // Only the car marker is moved and turned here; the caller, MyLocationListener,
        // repositions the camera afterwards.
        if (mMap != null && myLocationMarker != null && myLastLocation != null) {
            myLocationMarker.setPosition(position);
            myLocationMarker.setRotation(myLastLocation.getBearing());
        }
    }

    /**
     * Queues each fix for the car animation and creates the car marker on the first fix; later
     * fixes only turn the marker, because setCenter moves it.
     */
    private void setMarker() {
        if (myLastLocation != null) {
            LatLng myPosition = new LatLng(myLastLocation.getLatitude(), myLastLocation.getLongitude());
            polyLineList.add(myPosition);
            if (myLocationMarker == null) {
                // The marker is anchored at its centre and flat, so the car icon lies on the map
                // and its rotation follows the travel bearing.
                MarkerOptions options = new MarkerOptions().anchor(0.5f, 0.5f)
                        .position(new LatLng(myLastLocation.getLatitude(), myLastLocation.getLongitude()))
                        .rotation(myLastLocation.getBearing())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_online_taxi_car))
                        .title("Я")
                        .flat(true);
                myLocationMarker = mMap.addMarker(options);
            } else {
                myLocationMarker.setRotation(myLastLocation.getBearing());
            }
        }

    }

    /**
     * Cancels any pending car glide; onPause calls this so no marker updates are posted while the
     * screen is hidden.
     */
    void stopRepeatingTask() {
        if (staticCarRunnable != null) {
            handler.removeCallbacks(staticCarRunnable);
        }
    }

    private void setUsersMarker() {
        // Parsing happens before the empty check, so an empty or non-numeric latitude or longitude
        // throws NumberFormatException; both callers wrap the call in try/catch.
        LatLng userPosition = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));

        if (!latitude.equals("")) {
            if (userMarker == null) {
                MarkerOptions options = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_order_to_place))
                        .rotation(Float.parseFloat(bearing))
                        .position(userPosition);
                userMarker = mMap.addMarker(options);

            } else {
                // An existing pin is turned and moved in place instead of a second one being
                // added.
                userMarker.setRotation(Float.parseFloat(bearing));
                userMarker.setPosition(userPosition);
            }
        }

        if (myLastLocation != null && !latitude.equals("")) {
            double dist = 0;
            float[] result = new float[1];
            // distanceBetween writes the straight-line distance in metres into result[0].
            Location.distanceBetween(myLastLocation.getLatitude(), myLastLocation.getLongitude(), userPosition.latitude, userPosition.longitude, result);

            dist = result[0];
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            dist = (dist / (1000));
            decimalFormat.format(dist);

            //Draw Line
            PolylineOptions options = new PolylineOptions().width(10).color(Color.BLUE);
            options.add(new LatLng(myLastLocation.getLatitude(), myLastLocation.getLongitude()));
            options.add(userPosition);
            // The old line is removed first, so only one line from driver to client is ever on the
            // map.
            if (lineFromMeToClient != null)
                lineFromMeToClient.remove();
            lineFromMeToClient = mMap.addPolyline(options);
        }
    }

    private void setLocationListener() {
        // Without fine or coarse location permission, this returns quietly; no fixes arrive and
        // the car marker never appears.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        // GPS updates are requested every 10 seconds and after 5 metres of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5, locationListener);
        // reuse the stored location if it is not older than 15 minutes
        if (lastLocationPrefs.contains("lastLocation_time")
                && lastLocationPrefs.getLong("lastLocation_time", 0) > System.currentTimeMillis() - 15 * 60 * 1000) {
            // A fix stored 10 minutes ago passes the 15-minute check and is replayed through the
            // listener, so the car appears before the first live GPS fix.
            Location lastLocation = new Location(lastLocationPrefs.getString("last_location_provider", ""));
            lastLocation.setLatitude(lastLocationPrefs.getFloat("lastLocation_lat", 0));
            lastLocation.setLongitude(lastLocationPrefs.getFloat("lastLocation_lng", 0));
            lastLocation.setBearing(lastLocationPrefs.getFloat("lastLocation_bearing", 0));
            lastLocation.setSpeed(lastLocationPrefs.getFloat("lastLocation_speed", 0));
            lastLocation.setAccuracy(lastLocationPrefs.getFloat("lastLocation_accuracy", 0));
            locationListener.onLocationChanged(lastLocation);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String customer_id = storedOrderPrefs.getString("customer_id", "");
        // Without a stored order id there is nothing to wait for, so the activity hands over to
        // ConnectionActivity and closes.
        if (customer_id.equals("")) {
            Intent intent = new Intent(mContext, ConnectionActivity.class);
            startActivity(intent);
            finish();
        } else {
            updateNotification();
            // Restarts the 500 ms timer loop that onPause removed.
            customHandler.postDelayed(updateTimerThread, 0);
            setLocationListener();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the timer, GPS updates and car animation so none of them run while the screen is
        // hidden.
        customHandler.removeCallbacks(updateTimerThread);
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        stopRepeatingTask();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            registerReceiver(mMessageReceiver, mIntentFilter);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStop() {
        try {
            // unregisterReceiver throws if the receiver is not registered, for example when
            // registration failed in onStart; the catch lets onStop continue.
            unregisterReceiver(mMessageReceiver);
        } catch (Exception ignored) {
        }
        super.onStop();
    }

    private void updateNotification() {
        // Counts support messages whose read flag is false and client messages whose driverRead
        // flag is false.
        tsUnread = (int) messageBox.query().equal(Message_.read, false).build().count();
        chatUnread = (int) ((MyApp) getApplication()).boxStore.boxFor(ClientMessage.class).query()
                .equal(ClientMessage_.driverRead, false).build().count();

        // The main badge shows both kinds together and the client badge shows only client chat: 2
        // support plus 1 client message display as 3 and 1, and a zero count hides its badge.
        notificationsCount.setText(String.valueOf(tsUnread + chatUnread));
        if ((tsUnread + chatUnread) > 0) {
            notificationsCount.setVisibility(View.VISIBLE);
        } else {
            notificationsCount.setVisibility(View.GONE);
        }
        notificationsCountClient.setText(String.valueOf(chatUnread));
        if (chatUnread > 0) {
            notificationsCountClient.setVisibility(View.VISIBLE);
        } else {
            notificationsCountClient.setVisibility(View.GONE);
        }
    }

    public void messageClient(View view) {
        Intent intent = new Intent(mContext, ClientChatActivity.class);
        startActivity(intent);
    }

    public void showMessages(View view) {
        if ((user_type != null && user_type.equals("1")) || user_type.equals("2")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Открыть чат");
            builder.setNegativeButton("Отмена", null);

            // Unread counts are appended only when positive; a count of 2 adds " (2)" to the
            // label.
            String tsUnreadString = "Служба поддержки" + (tsUnread > 0 ? " (" + tsUnread + ")" : "");
            String chatUnreadString = "Чат с клиентом" + (chatUnread > 0 ? " (" + chatUnread + ")" : "");

            // The item order fixes the switch indexes: 0 opens client chat and 1 opens support
            // chat.
            builder.setItems(new String[]{chatUnreadString, tsUnreadString}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            Intent intent = new Intent(mContext, ClientChatActivity.class);
                            startActivity(intent);
                            break;
                        case 1:
                            Intent intent2 = new Intent(mContext, TSChatActivity.class);
                            startActivity(intent2);
                            break;
                    }
                }
            });
            builder.create().show();
        } else {
            // Other user types have no client chat, so they go straight to support chat.
            Intent intent = new Intent(mContext, TSChatActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        HF.dbGisMap(mMap, mContext);
        // The client pin is drawn immediately for user type 1, or when the stored latitude is a
        // real value rather than "", "null" or "-1".
        if (user_type.equals("1") || (!latitude.equals("") && !latitude.equals("null") && !latitude.equals("-1"))) {
            try {
                setUsersMarker();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Ticks every 500 ms, so the seconds display never lags the real time by more than half a
     * second.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            updateTimer();
            customHandler.postDelayed(this, 500);
        }
    };
    /**
     * Seconds spent past the free waiting period; stays 0 until startWaitTime passes and is sent
     * to OrderProcessActivity on boarding.
     */
    private int waitingSeconds = 0;
    private void updateTimer() {
        // Elapsed time is shown as mm:ss: 125000 ms gives 125 s, which is 2 minutes and 5 seconds,
        // displayed as 02:05. Minutes do not wrap, so 3700 s displays as 61:40.
        long timeInMilliseconds = System.currentTimeMillis() - startTime;
        long timeSwapBuff = 0L;
        long updatedTime = timeSwapBuff + timeInMilliseconds;
        int secs = (int) (updatedTime / 1000);
        int mins = secs / 60;
        secs = secs % 60;
        mtimer.setText("" + String.format("%02d", mins) + ":" + String.format("%02d", secs));
        //Save start_page_order_time
        storedOrderPrefs.edit().putLong("start_page_order_time", startTime).apply();

        if (startWaitTime < System.currentTimeMillis()) {

          // With 3 free minutes and 200 seconds elapsed, 20 seconds count as waiting.
          waitingSeconds = (int) ((System.currentTimeMillis() - startWaitTime) / 1000);
        }
    }

    /**
     * Back presses are swallowed, so the driver leaves this screen only by boarding the client or
     * through one of the redirects.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * Receives GPS fixes, both live and the replayed stored one, and drives every map update from
     * them.
     */
    private final class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location location) {
            if (location != null) {
                myLastLocation = location;
                // Map work waits for onMapReady, but the fix is still kept in myLastLocation for
                // later callers.
                if (mMap != null) {
                    setMarker();
                    // Applies the same sentinel checks as onMapReady before trying to place the
                    // client pin.
                    if (!"".equals(latitude)
                            && !"null".equals(latitude)
                            && !"-1".equals(latitude)) {
                        try {
                            setUsersMarker();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    setCenter();

                    // Fits the driver and, when present, the client pin into view with 70 pixels
                    // of padding.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(new LatLng(myLastLocation.getLatitude(), myLastLocation.getLongitude()));
                    if (userMarker != null) {
                        builder.include(new LatLng(userMarker.getPosition().latitude, userMarker.getPosition().longitude));
                    }
                    // newLatLngBounds throws if the map view has not been laid out yet; the
                    // fallback centres on the client pin, or on the driver when there is no pin,
                    // at zoom 16.
                    try {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 70));
                    } catch (Exception e) {
                        if (userMarker != null) {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(userMarker.getPosition().latitude, userMarker.getPosition().longitude), 16));
                        } else {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLastLocation.getLatitude(), myLastLocation.getLongitude()), 16));
                        }
                    }
                }

                // The first fix only sets lastSoundLocation; after that, a sound is queued each
                // time the driver has moved more than 100 metres from where the last sound played.
                if(myLastLocation != null) {
                    if(lastSoundLocation == null){
                        lastSoundLocation = myLastLocation;
                    }
                    if(lastSoundLocation.distanceTo(myLastLocation) > 100){
                        lastSoundLocation = myLastLocation;
                        ((MyApp)getApplication()).addIntoPlayList(R.raw.click_onboard);
                    }
                }
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Reports boarding to the server off the main thread, then switches screens based on the JSON
     * reply.
     */
    private class OnSeatAsyncT extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Skips all UI work if the activity is already closing when the reply arrives.
            if (isFinishing()) return;
            try {
                dismissProgressDialog();
                // An empty reply, returned on 401/403 or on network errors, fails to parse and
                // lands in the JSONException branch, so the screen stays as it is.
                JSONObject jsonObjectFirst = new JSONObject(s);
                Boolean success = jsonObjectFirst.getBoolean("success");
                if (success) {
                    //Change Order status to on-seat
                    storedOrderPrefs.edit().putInt("order_status", HF.CLIENT_ON_BOARD).apply();
                    customHandler.removeCallbacks(updateTimerThread);
                    if (locationManager != null && locationListener != null) {
                        locationManager.removeUpdates(locationListener);
                    }
                    Intent onSeat = new Intent(InPlaceActivity.this, OrderProcessActivity.class);
                    // Passes the paid waiting seconds counted by updateTimer.
                    onSeat.putExtra("waitingSeconds",waitingSeconds);
                    startActivity(onSeat);

                } else {
                    // On failure, the server's data text is shown, the stored start_page is
                    // cleared, and the app restarts at WelcomeActivity with the task stack
                    // cleared.
                    String error = jsonObjectFirst.getString("data");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                    getSharedPreferences("kg.onlinetaxi.vsetaxinew", MODE_PRIVATE).edit().remove("start_page").apply();
                    Intent connectIntent = new Intent(InPlaceActivity.this, WelcomeActivity.class);
                    connectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(connectIntent);
                }
            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            StringBuilder result = new StringBuilder();
            // The order id sent is the stored customer_id, and the auth token is sent as-is in the
            // Authorization header.
            String auth_token = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).getString("auth_token", "");
            String customer_id = storedOrderPrefs.getString("customer_id", "");

            URL url = null;
            try {
                url = new URL(ApiUrl.ORDER_ON_BOARD);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));
                urlConnection.setRequestProperty("Authorization", auth_token);


                // The request body is {"order": {"order_id": customer_id}}.
                JSONObject orderObject = new JSONObject();
                orderObject.put("order_id", customer_id);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("order", orderObject);
                Log.d("LOG", jsonObject.toString());

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonObject.toString());
                writer.flush();
                writer.close();
                os.close();

                // The request is already sent by writing the body, so this connect call is ignored
                // on the open connection.
                urlConnection.connect();

                int rcode = urlConnection.getResponseCode();
                Log.d("rcode", String.valueOf(rcode));
                if (rcode != HttpURLConnection.HTTP_OK) {
                    if (rcode == HttpURLConnection.HTTP_UNAUTHORIZED || rcode == HttpURLConnection.HTTP_FORBIDDEN) {
                        // An unauthorised or forbidden reply broadcasts show_session_expired and
                        // returns an empty string.
                        InPlaceActivity.this.sendBroadcast(new Intent("show_session_expired"));
                        return "";
                    }
                    // For other non-200 codes the body is read from the error stream, so the
                    // server's JSON message still reaches onPostExecute; without a body it is "".
                    if (urlConnection.getErrorStream() == null) return "";
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    String line = "";
                    while ((line = bReader.readLine()) != null) {
                        result.append(line);
                    }
                    bReader.close();
                } else {
                    // Body lines are joined without separators, which still yields one valid JSON
                    // document.
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine = "";
                    while ((inputLine = br.readLine()) != null) {
                        result.append(inputLine);
                    }
                    br.close();
                }
                Log.d("Result ", result.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 1");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 2");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 3");
            }
            return result.toString();
        }
    }
}
