/*
 * Shows the office on a map together with the user's GPS position: a blue line joins the two, the
 * straight-line distance appears in kilometres, and the camera fits both points. The last known
 * GPS fix seeds usersLastLocation. Each later fix from MyLocationListener replaces it and redraws
 * the line, the distance and the camera fit. Location updates and the map callback are set up only
 * when fine or coarse location permission is already granted; without either, onMapReady is never
 * reached. A handler also opens the dialer with the office number.
 */
package kg.onlinetaxi.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;

import kg.onlinetaxi.Constants;
import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.utils.HF;

public class ShowOfficeMapActivity extends MyAppCompatActivity implements OnMapReadyCallback {

    private TextView distanceText;

    private GoogleMap mMap;
    private Polyline lineFromMeToOffice;
    /**
     * Latest user position, null until a GPS fix is known; the line, distance and camera code each
     * check it before use.
     */
    Location usersLastLocation = null;
    Location lastKnownLocation_byGps;
    LocationManager locationManager;
    final String gpsLocationProvider = LocationManager.GPS_PROVIDER;
    LocationListener locationListener;
    private Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_office);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        distanceText = findViewById(R.id.text_office_distance);
        distanceText.setVisibility(View.GONE);

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new ShowOfficeMapActivity.MyLocationListener();
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // FIXME показать пользователю причину
            // TODO Consider calling
            //    ActivityCompat#requestPermissions
            // here to request the missing permissions, and then overriding
            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
            //                                          int[] grantResults)
            // to handle the case where the user grants the permission. See the documentation
            // for ActivityCompat#requestPermissions for more details.

        } else {
            // GPS updates are requested with a 15000 ms minimum interval and a 7 m minimum
            // distance.
            locationManager.requestLocationUpdates(gpsLocationProvider, (long) 15e3, 7, locationListener);
            // A cached fix, if any, lets the first map show the line and distance before a new fix
            // arrives.
            lastKnownLocation_byGps = locationManager.getLastKnownLocation(gpsLocationProvider);
            if (lastKnownLocation_byGps != null) {
                usersLastLocation = lastKnownLocation_byGps;
            }


            // Obtain the SupportMapFragment and get notified when the map is ready to be used.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map_view);
            // onMapReady runs once the map is loaded; until then mMap is null.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        HF.dbGisMap(mMap, mContext);

        // The idle listener goes in first so the map's first idle fits the camera; the line and
        // distance use the seeded fix, if there is one.
        setCameraToMyLocation();
        setLine();

        setDistanceText();
    }

    private void setCameraToMyLocation() {
        // The outer catch covers calls made from a location fix before onMapReady, while mMap is
        // still null.
        try {
            // Fitting happens on camera idle, not here. Setting the listener again replaces the
            // previous one. It removes itself once it has fitted the view, so only the next idle
            // after each install (the map's first, then each GPS fix) fits it again.
            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    if (usersLastLocation == null) {
                        return;
                    }
                    // Fits once, so the user's own pans and zooms stay.
                    mMap.setOnCameraIdleListener(null);
                    LatLng usersLatLng=new LatLng(usersLastLocation.getLatitude(), usersLastLocation.getLongitude());
                    LatLng officeLatLng=new LatLng(Constants.OFFICE_LAT_LNG.latitude, Constants.OFFICE_LAT_LNG.longitude);

                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(usersLatLng);
                    builder.include(officeLatLng);

                    try {
                        // Fits both points with 70 px of padding; if the bounds update throws, it
                        // falls back to centering on the user at zoom 16.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 70));
                    } catch (Exception e) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(usersLatLng, 16f));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void setLine() {
        // Before onMapReady there is no map; onMapReady draws the line then.
        if (usersLastLocation != null && mMap != null) {
            LatLng end = new LatLng(Constants.OFFICE_LAT_LNG.latitude, Constants.OFFICE_LAT_LNG.longitude);
            PolylineOptions po = new PolylineOptions().width(10).color(Color.BLUE);
            po.add(new LatLng(usersLastLocation.getLatitude(), usersLastLocation.getLongitude()));
            po.add(end);// TODO возможно лучше использоать mMap.getMyLocation()
            // Removing the previous line keeps a single line on the map as fixes arrive.
            if (lineFromMeToOffice != null) {
                lineFromMeToOffice.remove();
            }
            lineFromMeToOffice = mMap.addPolyline(po);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any other way out (rotation, finish from elsewhere) stops GPS updates here.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        }
        // Stops GPS updates on back; onDestroy makes the same call again when the activity is
        // destroyed.
        locationManager.removeUpdates(locationListener);
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow always closes the screen; it removes updates here only when a
                // location permission is granted, and onDestroy removes them in either case.
                if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return true;
                }
                locationManager.removeUpdates(locationListener);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    public void dialOfficeNumber(View view) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        String p = "tel:" + getString(R.string.phone_num1);
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(p));
        startActivity(intent);
    }

    private void setDistanceText() {
        // The distance stays hidden until a position is known.
        if (distanceText != null
                && usersLastLocation != null
                ) {
            distanceText.setVisibility(View.VISIBLE);

            LatLng from=new LatLng(usersLastLocation.getLatitude(), usersLastLocation.getLongitude());
            LatLng to=new LatLng(Constants.OFFICE_LAT_LNG.latitude, Constants.OFFICE_LAT_LNG.longitude);
            // distanceBetween writes metres into results[0]; dividing by 1000 gives km. For
            // example, 2345.6 m becomes 2.3456 and shows as 2.35, using the default locale's
            // decimal separator.
            float[] results = new float[1];
            Location.distanceBetween(
                    from.latitude, from.longitude,
                    to.latitude, to.longitude,
                    results);
            double d = results[0] / 1000.0;
            DecimalFormat df = new DecimalFormat("0.00");

            distanceText.setText(getString(R.string.office_distance_text, df.format(d)));
        }

    }

    private final class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Each non-null fix updates the position and redraws the line and distance; a fresh
            // idle listener refits the camera.
            if (location != null) {
                usersLastLocation = location;
                setLine();
                setDistanceText();
                setCameraToMyLocation();
            }
        }

        /**
         * The remaining callbacks are required by the interface and ignore provider changes.
         */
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
