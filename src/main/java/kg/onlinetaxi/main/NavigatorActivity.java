/*
 * Shows a map with the driver's car and a target, either a client or an end point, taken from
 * intent extras. The camera frames the driver, the target and the route points. The driver
 * position is rebuilt from "my_last_location_prefs" by setLastKnownLocation. A "location_update"
 * broadcast, registered only between onResume and onPause, reloads it and calls handleLocation to
 * move the markers. onMapReady installs a camera-idle listener. The first idle frames everything,
 * and later idles re-frame a client target after 5 seconds of stillness. Window flags let the
 * screen turn on and show over the lock screen.
 */
package kg.onlinetaxi.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import kg.onlinetaxi.R;
import kg.onlinetaxi.retrofit.objects.DefaultApiResponse;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NavigatorActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * This is the activity itself, used inside callbacks and listeners where this would mean the
     * callback.
     */
    private final Context mContext = NavigatorActivity.this;

    private GoogleMap mMap;

    private FrameLayout navigatorButton;

    private SharedPreferences lastLocationPrefs;

    /**
     * Stays null until the preferences hold a stored latitude; handleLocation and the button do
     * nothing until then.
     */
    private Location lastKnownLocation;

    /**
     * Null when no extras were passed, which turns off the target marker, the framing and the
     * route request.
     */
    private LatLng pointBLatLng;
    private Marker pointBMarker;

    private Marker driverMarker;
    /**
     * A JSON array of objects with lat and lon, read only when framing the camera.
     */
    private String route;

    /**
     * Kept as to_point_b when the intent carries no extras.
     */
    private NavigatorType navigatorType = NavigatorType.to_point_b;

    /**
     * Set on the first fix so that the camera jumps to the driver only once.
     */
    private boolean myLocationLocated = false;

    /**
     * False until the first camera idle, which does the first full framing.
     */
    boolean clientOrRouteShown = false;

    /**
     * Built while the activity is created, so it posts runnable to the main thread's looper.
     */
    Handler handler = new Handler();

    private Runnable runnable = new Runnable() {
        public void run() {
            // A delayed post can fire after finish(), so it is skipped then.
            if (isFinishing()) return;

            mapShowAllAnimate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flags are set before super.onCreate and setContentView so they apply when the window
        // first shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // API 27 and later use the activity methods; older versions get the two flags again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        super.onCreate(savedInstanceState);
        lastLocationPrefs = getSharedPreferences("my_last_location_prefs", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_navigator);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.navigator);

        navigatorButton = findViewById(R.id.navigatorButton);

        setLastKnownLocation();

        try {
            if (getIntent() != null && getIntent().getExtras() != null) {
                // A missing lat or lon defaults to 0, so the target would be at (0, 0).
                double pointB_lat = getIntent().getDoubleExtra("lat", 0);
                double pointB_lon = getIntent().getDoubleExtra("lon", 0);
                pointBLatLng = new LatLng(pointB_lat, pointB_lon);
                route = getIntent().getStringExtra("route");
                String navigatorTypeStr = getIntent().getStringExtra("NAV_TYPE");

                // Only "client" selects to_client. If NAV_TYPE is missing, equals is called on
                // null and throws, and the catch below shows the toast and finishes.
                navigatorType = navigatorTypeStr.equals("client") ? NavigatorType.to_client : NavigatorType.to_point_b;

                httpCreate2GisRoute();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Ошибка, конечная точка не передана", Toast.LENGTH_SHORT).show();
            // finish() does not return from onCreate, so initMap and initClick below still run.
            finish();
        }

        initMap();

        initClick();
    }

    /**
     * Runs only when there is a target. The callbacks pass the outcome to HF.showDebugToast and
     * read the success flag, and they don't touch the map or the route.
     */
    private void httpCreate2GisRoute() {
        if (pointBLatLng == null) return;

        Call<DefaultApiResponse> call = ((MyApp) getApplication()).getApiService().iReceivedOrder("");
        call.enqueue(new Callback<DefaultApiResponse>() {
            @Override
            public void onResponse(Call<DefaultApiResponse> call, Response<DefaultApiResponse> response) {
                HF.showDebugToast(mContext, "onResponse(Call<DefaultApiResponse> call");
                if (response.isSuccessful()) {
                    DefaultApiResponse responseBody = response.body();

                    responseBody.getSuccess();
                }
            }

            @Override
            public void onFailure(Call<DefaultApiResponse> call, Throwable t) {
                HF.showDebugToast(mContext, t.getMessage());
            }
        });
    }

    private void initMap() {
        //Map
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
        // If the fragment is absent, mMap stays null and handleLocation and the button return
        // early.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Only the latitude key is checked; every other field falls back to 0, and the provider falls
     * back to "dummy". The stored floats widen to doubles for the Location.
     */
    private void setLastKnownLocation() {
        if (lastLocationPrefs.contains("lastLocation_lat")) {
            String provider = lastLocationPrefs.getString("last_location_provider", "dummy");
            Location location = new Location(provider);
            location.setLatitude(lastLocationPrefs.getFloat("lastLocation_lat", 0));
            location.setLongitude(lastLocationPrefs.getFloat("lastLocation_lng", 0));
            location.setBearing(lastLocationPrefs.getFloat("lastLocation_bearing", 0));
            location.setSpeed(lastLocationPrefs.getFloat("lastLocation_speed", 0));
            location.setAccuracy(lastLocationPrefs.getFloat("lastLocation_accuracy", 0));
            location.setTime(lastLocationPrefs.getLong("lastLocation_time", 0));
            lastKnownLocation = location;
        }
    }

    private void initClick() {
        navigatorButton.setOnClickListener(v -> {
            // Does nothing until both the map and a stored location exist.
            if (lastKnownLocation == null || mMap == null) return;

            LatLng driverLatLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverLatLng, 16));
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes the lock-screen and wake behaviour set in onCreate, using the same version split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Until this runs, handleLocation returns early, so location updates before map load only
        // refresh lastKnownLocation.
        mMap = googleMap;

        HF.dbGisMap(mMap, mContext);

        // Places the markers at once from the stored location, without waiting for a broadcast.
        handleLocation();

        mMap.setOnCameraIdleListener(() -> {
            // The first idle happens after the map loads, and it frames the driver, target and
            // route together.
            if (!clientOrRouteShown) {
                clientOrRouteShown = true;

                mapShowAllAnimate();
            } else {
                // This debounces re-framing. An idle at 0 s schedules a re-frame at 5 s, and
                // another idle at 2 s moves it to 7 s. For to_point_b, the pending re-frame is
                // only cancelled.
                handler.removeCallbacks(runnable);
                if (navigatorType == NavigatorType.to_client) handler.postDelayed(runnable, 5000);
            }
        });
    }

    void mapShowAllAnimate() {
        // Without extras there is no target, and the camera stays on the driver.
        if (pointBLatLng == null) return;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (lastKnownLocation != null) {
            LatLng driverLatLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            builder.include(driverLatLng);
        }
        // The target is included even when there is no driver location yet.
        builder.include(pointBLatLng);


        // route is a JSON array of objects with lat and lon. A missing route frames no route points;
        // a malformed one is logged, and only the driver and target points are framed.
        try {
            // A null route becomes an empty array, so no route points are added.
            JSONArray jsonArray = new JSONArray(route == null ? "[]" : route);
            for(int i = 0; i < jsonArray.length(); i ++) {
                JSONObject jsonRoutePart = jsonArray.getJSONObject(i);

                // getDouble throws when lat or lon is missing. Points added before the failing
                // entry stay in the bounds.
                LatLng routePoint = new LatLng(jsonRoutePart.getDouble("lat"), jsonRoutePart.getDouble("lon"));
                builder.include(routePoint);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            int screenW = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // The margin is 10% of the screen width, for example 108 px on a 1080 px wide screen.
            int padding = (int) (screenW * 0.1); // offset from edges of the map in pixels
            // The width and height are passed explicitly, so the bounds can be applied before the
            // map view is measured.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), screenW, height, padding));
        } catch (Exception ex) {
            // If building or applying the bounds throws, the camera zooms to the target at level
            // 16 instead.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pointBLatLng, 16));
        }
    }

    /**
     * Markers are created once and then moved. The target marker appears only after the first
     * driver location is known, and only when a target was passed.
     */
    private void handleLocation() {
        // Called from onMapReady and from the location receiver, which can fire before the map
        // exists.
        if (mMap == null) return;

        if (lastKnownLocation != null) {
            LatLng locationLatLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            // The first location creates a flat car icon centred on the point and turned to the
            // bearing.
            if (driverMarker == null) {
                driverMarker = mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_online_taxi_car))
                        .anchor(0.5f, 0.5f)
                        .rotation(lastKnownLocation.getBearing())
                        .position(locationLatLng)
                        .flat(true)

                );
            } else {
                // Перемещение маркера принимает новые данные из lastKnownLocation
                driverMarker.setPosition(locationLatLng);
                driverMarker.setRotation(lastKnownLocation.getBearing());
            }

            // Only the first fix moves the camera, so later updates don't override where the user
            // has panned.
            if (!myLocationLocated) {
                myLocationLocated = true;

                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locationLatLng, 17));
            }

            // The icon and title follow the navigator type: the client icon with "Клиент", or the
            // red end-point icon with "Конечная точка".
            if (pointBMarker == null && pointBLatLng != null) {
                pointBMarker = mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(navigatorType == NavigatorType.to_client ? R.mipmap.ic_order_to_place : R.mipmap.ic_point_b_red))
                        .anchor(0.5f, 0.5f)
                        .title(navigatorType == NavigatorType.to_client ? "Клиент" : "Конечная точка")
                        .position(pointBLatLng)
                );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //если нажали на кнопку HomeButton, она же "<- верхняя слева"...
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both steps are needed: the preferences are read again first, so handleLocation moves the
     * markers to the newest stored position.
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
        // Broadcasts sent while the activity is paused are missed; the next one catches up because
        // it reads the latest values from preferences.
        registerReceiver(locationReceiver, new IntentFilter("location_update"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(locationReceiver);
    }
}
