/*
 * Shows an emergency alert for the board number stored in the "emergency" preferences. When a
 * cached GPS fix and a stored latitude both exist, it also shows the straight-line distance to the
 * stored coordinates in kilometres. Help opens EmergencyMapActivity and cancel closes the screen.
 * Everything is computed once in onCreate. Later changes to usersLastLocation made by
 * MyLocationListener do not update the shown distance.
 */
package kg.onlinetaxi.main.emergency;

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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;

import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;

public class EmergencyCallActivity extends MyAppCompatActivity {

    LinearLayout cancel, help;

    TextView taxi_board, taxi_distance;
    LocationManager locationManager;
    LocationListener locationListener;
    final String gpsLocationProvider = LocationManager.GPS_PROVIDER;
    Location lastKnownLocation_byGps, usersLastLocation = null;

    String distance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_call);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        cancel = (LinearLayout) findViewById(R.id.cancel);
        help = (LinearLayout) findViewById(R.id.help);

        taxi_board = (TextView)findViewById(R.id.taxi_id);
        taxi_distance = (TextView)findViewById(R.id.taxi_distance);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new MyLocationListener();

        // Without either location permission no fix is read, so no distance is shown; the board
        // and both buttons are still set.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Only the GPS provider's cached fix is read, and it is null if that provider has
            // never produced one.
            lastKnownLocation_byGps = locationManager.getLastKnownLocation(gpsLocationProvider);
        }

        if(lastKnownLocation_byGps != null){
            usersLastLocation = lastKnownLocation_byGps;
        }

        SharedPreferences prefs = getSharedPreferences("emergency", Context.MODE_PRIVATE);
        String name = prefs.getString("name", "");
        String board = prefs.getString("board", "");
        String phone = prefs.getString("telephone", "");
        String lng = prefs.getString("longitude", "");
        String lat = prefs.getString("latitude", "");

        // Only the latitude string is checked for emptiness. The longitude is parsed on the
        // assumption that both coordinates were stored together.
        if(usersLastLocation != null && !lat.equals("")){
            LatLng emergencyLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
            LatLng currentLatLng = new LatLng(usersLastLocation.getLatitude(), usersLastLocation.getLongitude());

            float[] results = new float[1];

            // distanceBetween writes the distance in metres into results[0].
            Location.distanceBetween(currentLatLng.latitude, currentLatLng.longitude,
                    emergencyLatLng.latitude, emergencyLatLng.longitude, results);

            // For example, 2345.6 m becomes 2.3456 km and formats as "2.35". Locales that use a
            // comma decimal separator print "2,35".
            distance = new DecimalFormat("0.00").format(results[0]/1000.0);

            taxi_distance.setText("Расстояние " + distance + " км.");

        }

        taxi_board.setText("Борт " + board + " активировал тревогу.");

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map screen is opened on top, so this alert stays in the back stack.
                Intent intent = new Intent(EmergencyCallActivity.this, EmergencyMapActivity.class);
                startActivity(intent);
            }
        });

    }

    private final class MyLocationListener implements LocationListener {
        public void onLocationChanged(Location location) {
            // Null fixes are ignored, so the last good location is kept.
            if (location != null) {
                usersLastLocation = location;
            }
        }

        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        public void onProviderEnabled(String s) {

        }

        public void onProviderDisabled(String s) {

        }


    }

}
