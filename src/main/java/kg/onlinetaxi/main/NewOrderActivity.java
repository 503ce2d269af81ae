/*
 * Shows an incoming taxi order to the driver on a screen that wakes the device and appears over
 * the lock screen, then either accepts or skips it. onCreate reads the order from intent extras
 * and fills the tariff and address texts, and it asks for the map. onMapReady draws the driver and
 * client markers and the distance, and starts a once-per-second countdown. If the countdown
 * reaches zero, it sends the same server skip request as the skip button. A "location_update"
 * broadcast, registered only between onResume and onPause, reloads the stored location and redraws
 * the markers. Accepting closes this screen and opens AvailableOrdersActivity with the order id.
 */
package kg.onlinetaxi.main;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.util.List;

import kg.onlinetaxi.R;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.db.Tariff_;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewOrderActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Set true once onCreate has filled the screen and false in onDestroy, so other code can tell
     * whether this screen is up.
     */
    public static boolean activityOpened;

    private LinearLayout btnAccept, btnSkip;

    private TextView txtAddress,
            txtCountdown,
            txtTariff,
            txtAccept,
            txtDistance,
            txtFixedPrice,
            txtPaymentType;

    private LinearLayout fixedPriceLayout;

    private SharedPreferences prefs, lastLocationPrefs, tariffSP;

    private String order_id, address, user_type, route, tariff_id, fixedPrice;
    private Location lastKnownLocation;

    /**
     * acceptOrderClicked keeps onDestroy from opening the orders list a second time.
     * skipOrderClicked is set by cancelOrder, so the button and the countdown send at most one
     * skip between them.
     */
    private boolean acceptOrderClicked = false, skipOrderClicked = false;
    /**
     * Replaced in onCreate by the stored "order_skip_time" before it is displayed, and counted
     * down by one per tick.
     */
    private int skipOrderTime = HF.second * 10;
    private Context mContext = this;

    private GoogleMap mMap;
    private int payment_type = 0;

    private Handler handler = new Handler();
    // Counts down once per second and skips the order when the time runs out
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (skipOrderTime > 0) {
                // With a stored time of 3, the ticks show 2, 1 and 0, and the fourth tick calls
                // cancelOrder.
                skipOrderTime--;
                // Removing pending ticks before posting keeps a single tick chain, so a second
                // start cannot make the countdown run twice as fast.
                handler.removeCallbacks(runnable);
                handler.postDelayed(this, HF.second);
                if (txtCountdown != null) txtCountdown.setText(String.valueOf(skipOrderTime));
            } else if (!skipOrderClicked) {
                // At zero the order is skipped on the server just as the skip button does, unless
                // the button already sent the skip; no further tick is posted, so the countdown
                // stops here.
                cancelOrder();
            }
        }
    };

    private Marker clientMarker, driverMarker;
    /**
     * Zero is the extra's default and stands for no order coordinates in handleLocation.
     */
    private double orderLat = 0, orderLon = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These flags are added before super.onCreate so that the window is created already awake
        // and shown above the keyguard. API 27 and later also get the equivalent activity calls.
        this.getWindow().addFlags(0
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(
                    0
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing a null callback means the outcome of the dismissal request is not observed.
            keyguardManager.requestDismissKeyguard(this, null);
        }
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew", MODE_PRIVATE);

        lastLocationPrefs = getSharedPreferences("my_last_location_prefs", MODE_PRIVATE);
        tariffSP = getSharedPreferences("tariff_prefs", MODE_PRIVATE);

        setContentView(R.layout.activity_new_order);
        setLastKnownLocation();

        try {
            if (getIntent() != null && getIntent().getExtras() != null) {
                // The order id arrives under the "customer_id" key. It is what cancelOrder sends
                // and what accept passes on.
                order_id = getIntent().getStringExtra("customer_id");
                address = getIntent().getStringExtra("address");
                user_type = getIntent().getStringExtra("user_type");
                payment_type = getIntent().getIntExtra("payment_type", 0);
                tariff_id = getIntent().getStringExtra("tariff_id");
                orderLat = getIntent().getDoubleExtra("lat", 0);
                orderLon = getIntent().getDoubleExtra("lon", 0);
                route = getIntent().getStringExtra("route");
                fixedPrice = getIntent().getStringExtra("fixed_price");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        initView();
        initClick();

        activityOpened = true;

        // This is the tick count shown before the first tick, since the countdown only starts in
        // onMapReady.
        skipOrderTime = tariffSP.getInt("order_skip_time", HF.DEF_SKIP_TIME);
        txtCountdown.setText(String.valueOf(skipOrderTime));

        String initial_price_str = String.valueOf(tariffSP.getInt("initial_price", HF.DEF_INITIAL_PRICE));
        String for_km_str = String.valueOf(tariffSP.getInt("for_km", HF.DEF_KM_PRICE));
        // A missing id, "" or "null" falls back to stored prices, "35 / 12" with the defaults; any
        // other id must be a decimal integer for Integer.valueOf.
        if (tariff_id == null || "".equals(tariff_id) || "null".equals(tariff_id)) {
            txtTariff.setText(initial_price_str + " / " + for_km_str);
        } else {
            int id = Integer.valueOf(tariff_id);
            // Looks up the local Tariff whose siteId matches. The first match shows its title and
            // its two prices truncated to int, so "Econom", 50.7 and 12.0 give "Econom / 50 / 12".
            final List<Tariff> tariffList = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class).query().equal(Tariff_.siteId, id).build().find();
            if (tariffList.size() > 0) {
                txtTariff.setText(tariffList.get(0).title + " / " + (int)tariffList.get(0).initial_price + " / " + (int)tariffList.get(0).per_km_price);
            } else {
                txtTariff.setText(initial_price_str + " / " + for_km_str);
            }
        }

        if (address != null) txtAddress.setText(address);

        if (user_type != null) {
            if (user_type.equals("1")) {
            } else if (user_type.equals("2")) {
            } else {
            }
        }

        // The fixed-price block is hidden whatever the extras hold.
        fixedPriceLayout.setVisibility(View.GONE);

        if (HF.acceptNewOrdersAutomatically) {
        }
    }

    /**
     * Fires the accept listener as if the button were tapped.
     */
    private void clickAcceptButton() {
        btnAccept.performClick();
    }

    /**
     * Rebuilds a Location from the float values stored in preferences, and only if a latitude was
     * saved. Otherwise lastKnownLocation keeps its old value, which is null on first use.
     */
    private void setLastKnownLocation() {
        if (lastLocationPrefs.contains("lastLocation_lat")) {
            Location location = new Location(lastLocationPrefs.getString("last_location_provider", "dummy"));
            location.setLatitude(lastLocationPrefs.getFloat("lastLocation_lat", 0.0f));
            location.setLongitude(lastLocationPrefs.getFloat("lastLocation_lng", 0.0f));
            location.setBearing(lastLocationPrefs.getFloat("lastLocation_bearing", 0.0f));
            location.setSpeed(lastLocationPrefs.getFloat("lastLocation_speed", 0.0f));
            location.setAccuracy(lastLocationPrefs.getFloat("lastLocation_accuracy", 0.0f));
            location.setTime(lastLocationPrefs.getLong("lastLocation_time", 0));
            lastKnownLocation = location;
        }
    }

    private void initClick() {
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!skipOrderClicked) {
                    cancelOrder();
                }
            }
        });
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before finish so that onDestroy does not open a second,
                // extra-less list. finish only schedules the close, so the startActivity below
                // still runs.
                acceptOrderClicked = true;
                finish();
                if (order_id != null) {
                    Intent intent = new Intent(mContext, AvailableOrdersActivity.class);
                    intent.putExtra("customer_id", order_id);
                    intent.putExtra("user_type", "0");
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Sends {"order":{"order_id":id}} to skipOrder. onResponse also runs for HTTP error codes, and
     * both callbacks show the same toast and close, so the screen closes whatever the server
     * answers.
     */
    private void cancelOrder() {
        skipOrderClicked = true;
        JsonObject orderObject = new JsonObject();
        orderObject.addProperty("order_id", order_id);

        JsonObject paramObject = new JsonObject();
        paramObject.add("order", orderObject);

        ((MyApp) getApplication()).getApiService().skipOrder(paramObject).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                HF.showToast(mContext, "Заказ пропущен!");
                finish();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                HF.showToast(mContext, "Заказ пропущен!");
                finish();
            }
        });

    }

    private void initView() {
        btnAccept = findViewById(R.id.btn_accept);
        btnSkip = findViewById(R.id.btn_skip_order);
        txtCountdown = findViewById(R.id.countdown_timer_text);
        txtTariff = findViewById(R.id.order_tariff);
        txtAddress = findViewById(R.id.order_address_text);
        txtDistance = findViewById(R.id.order_distance_text);
        txtAccept = findViewById(R.id.accept_preview_text);
        txtPaymentType = findViewById(R.id.paymentTypeTxt);

        fixedPriceLayout = findViewById(R.id.fixedPriceLayout);
        txtFixedPrice = findViewById(R.id.fixedPriceTxt);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_view);

        // The map arrives asynchronously in onMapReady, which also starts the countdown.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityOpened = false;
        // Drops any pending tick, so no skip is sent after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }
        // Reopens the order list when this screen came over it and the driver did not accept.
        // Accepting has already started that list with the order id.
        if (prefs.getString("last_activity_name", "").equals("AvailableOrdersActivity") && !acceptOrderClicked) {
            Intent intent = new Intent(mContext, AvailableOrdersActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        HF.dbGisMap(mMap, mContext);

        handleLocation();

        // The first countdown tick fires one HF.second after the map is ready.
        handler.postDelayed(runnable, HF.second);
    }

    /**
     * Limits the camera fit to the first camera-idle event. Later calls to handleLocation replace
     * the listener, but this flag stops a refit.
     */
    boolean clientOrRouteShown = false;

    /**
     * Three cases apply. With order coordinates and a known location, it shows the distance and
     * both markers and fits the camera once. With both order coordinates at zero, only the driver
     * marker is shown. Otherwise nothing is drawn.
     */
    private void handleLocation() {
        if (mMap == null) return;

        if(orderLat != 0 && orderLon != 0 && lastKnownLocation != null){
            float[] result = new float[1];
            Location.distanceBetween(orderLat, orderLon, lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), result);
            // The metres text is kept only if formatting throws. Normally 1834.6 m becomes "1.83"
            // followed by the km string.
            String dis = result[0] + " " + getString(R.string.meters);
            try {
                dis = new DecimalFormat("0.00").format(result[0] / 1000.0);
                dis += " " + getString(R.string.km);
            } catch (Exception e){
            }
            txtDistance.setText(dis);
            setDistanceTextColor(result[0]);

            // The first idle fires after the map settles, so the fit runs once the map has its
            // size.
            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    if(!clientOrRouteShown) {
                        clientOrRouteShown = true;
                        LatLng driverLL = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                        LatLng clientLL = new LatLng(orderLat, orderLon);
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(driverLL);
                        builder.include(clientLL);
                        // Route is a JSON array of objects with "lat" and "lon"; if it is missing or
                        // does not parse, the bounds keep the driver, the client and any points read
                        // before the error.
                        JSONArray jsonArray = null;
                        try {
                            jsonArray = new JSONArray(route == null ? "[]" : route);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                LatLng r = new LatLng(obj.getDouble("lat"), obj.getDouble("lon"));
                                builder.include(r);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The bounds always hold at least the driver and client points, so build
                        // has something to enclose.
                        LatLngBounds bounds = builder.build();

                        try {
                            int width = getResources().getDisplayMetrics().widthPixels;
                            int height = getResources().getDisplayMetrics().heightPixels;
                            int padding = (int) (width * 0.3); // offset from edges of the map 30% of screen width

                            // On a 1080 px wide screen the padding is 324 px per side. If the
                            // bounds update throws, the camera zooms to the client at level 16
                            // instead.
                            CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                            mMap.animateCamera(camera);
                        } catch (Exception e){
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(clientLL, 16f));
                        }

                    }
                }
            });

            // Markers are created once and then only moved, so the car's rotation keeps the
            // bearing it had when it was added.
            if (driverMarker == null) {
                driverMarker = mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_online_taxi_car))
                        .anchor(0.5f, 0.5f)
                        .rotation(lastKnownLocation.getBearing())
                        .position(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()))
                        .flat(true)
                );
            } else {
                driverMarker.setPosition(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
            }

            if (clientMarker == null) {
                clientMarker = mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_order_to_place))
                        .anchor(0.5f, 0.5f)
                        .position(new LatLng(orderLat, orderLon))
                );
            } else {
                clientMarker.setPosition(new LatLng(orderLat, orderLon));
            }

        } else if(orderLat == 0 && orderLon == 0) {
            if (lastKnownLocation != null) {
                if (driverMarker == null) {
                    driverMarker = mMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_online_taxi_car))
                            .anchor(0.5f, 0.5f)
                            .rotation(lastKnownLocation.getBearing())
                            .position(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()))
                            .flat(true)
                    );
                } else {
                    driverMarker.setPosition(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
                }

                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), 17f));

            }
        }
    }

    /**
     * Below 1500 m is green, 1500 m up to 2500 m is orange, and 2500 m or more is red. For
     * example, 1834.6 m is orange.
     */
    private void setDistanceTextColor(float distanceMeters){
        if(distanceMeters < 1500){
            txtDistance.setTextColor(getResources().getColor(R.color.app_green));
        } else if(distanceMeters < 2500){
            txtDistance.setTextColor(getResources().getColor(R.color.app_orange));
        } else {
            txtDistance.setTextColor(getResources().getColor(R.color.app_red));
        }
    }

    /**
     * Ignores the intent's contents and reloads the location from preferences, because the sender
     * is expected to have stored it there.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setLastKnownLocation();
            handleLocation();
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so location updates redraw the map only while the
        // screen is in the foreground.
        registerReceiver(locationReceiver, new IntentFilter("location_update"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(locationReceiver);
    }

}
