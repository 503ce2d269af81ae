/*
 * Gate screen that waits for a recent GPS fix and then routes by login state. Each onResume checks
 * location permission and subscribes to GPS updates. If the last known fix is under seven minutes
 * old, it is used at once; otherwise the first fix the listener receives is used. With a fix, an
 * empty auth_token leads to LoginActivity and a stored token to ConnectionActivity. A button
 * closes the app, and long presses on the info layout can skip the wait.
 */
package kg.onlinetaxi.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;

import java.util.Date;

import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.utils.HF;

public class DetectGPSLocationCheckTokenActivity extends MyAppCompatActivity {

    private LocationManager locationManager;
    private SharedPreferences loginPrefs;
    /**
     * Null means no fix has been accepted yet; the listener uses this to react only to the first
     * fix.
     */
    private Location lastLocation = null;

    private MyLocationListener myLocationListener = new MyLocationListener();

    /**
     * Counts long presses toward the skip.
     */
    private int clickedTimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpsconnection);

        loginPrefs = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE);
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this activity and every activity below it in the task.
                finishAffinity();
            }
        });

        findViewById(R.id.info_layout).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Presses one to three raise the count from 0 to 3. The fourth press, with the
                // count at 3, opens the next screen and shows "clickedTimes: 3".
                if (clickedTimes >= 3) {
                    openNextActivity();
                } else {
                    clickedTimes += 1;
                }

                HF.showDebugToast(mContext, "clickedTimes: " + clickedTimes);
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume because onPause removes the updates, so coming back re-subscribes.
        getLastKnownLocation();

    }

    @Override
    protected void onPause() {
        super.onPause();
        locationManager.removeUpdates(myLocationListener);
    }

    private void getLastKnownLocation() {
        // With neither permission granted, the activity closes without routing;
        // requestLocationUpdates would otherwise throw SecurityException.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }
        // A minimum time and distance of zero delivers every GPS fix to the listener.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
        Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // 420000 ms is seven minutes. A fix from five minutes ago is used right away; one from ten
        // minutes ago waits for the listener. Setting lastLocation here makes the listener ignore
        // later fixes.
        if (loc != null && loc.getTime() > new Date().getTime() - 420000 /* time < 7 mins ago */) {
            lastLocation = loc;
            startNextActivity();
        }
    }

    private void startNextActivity() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }

        // openNextActivity calls finish(), so the isFinishing check blocks a second navigation if
        // another fix arrives.
        if (lastLocation != null) {
            if (!isFinishing()) {
                openNextActivity();
            }
        }
    }

    private void openNextActivity() {
        // A missing or empty token goes to login with a new, cleared task. Otherwise
        // ConnectionActivity is stacked normally. This screen finishes in both cases.
        if (loginPrefs.getString("auth_token", "").equals("")) {
            Intent intent = new Intent(mContext, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            startActivity(new Intent(mContext, ConnectionActivity.class));
            finish();
        }
    }

    /**
     * Only onLocationChanged acts; status and provider changes are ignored.
     */
    private final class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null && lastLocation == null) {
                lastLocation = loc;
                startNextActivity();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }


}
