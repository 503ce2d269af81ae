/*
 * Shows an emergency point on a map together with the device's own GPS position. onCreate reads
 * the driver's name, phone, board, coordinates and bearing from the "emergency" preferences, fills
 * three labels, starts GPS updates and requests the map asynchronously. onMapReady then centres
 * the camera and draws both markers and the connecting line. After that, each fix the listener
 * stores in usersLastLocation redraws the own marker, the emergency marker, the line and the
 * distance title. GPS updates are removed on back, on the home arrow and in onDestroy.
 */
package kg.onlinetaxi.main.emergency;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;

import kg.onlinetaxi.Constants;
import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.Key;
import kg.onlinetaxi.utils.Parser;

public class EmergencyMapActivity extends MyAppCompatActivity implements OnMapReadyCallback {
    /**
     * Holds the provider's last known fix; it is only used to seed usersLastLocation before the
     * first live update.
     */
    private Location lastKnownLocation_byGps;
    private LocationManager locationManager;
    private LocationListener locationListener;

    private GoogleMap mMap;
    private ActionBar actionBar;
    private Marker myLocationMarker;
    private TextView board_id,name_id,phone_id;
    /**
     * Kept as the stored strings and parsed on every use; an empty latitude means there is no
     * emergency point to draw.
     */
    private String distance,latitude,longitude,bearing,board;
    private SharedPreferences cityPrefs;
    boolean shownOnce=false;
    /**
     * The latest fix, shared by the listener and every drawing method; it stays null until a fix
     * exists and gates the own marker, the line, the distance title and the camera target.
     */
    private Location usersLastLocation = null;

    private Marker emergencyMarker;
    private Context mContext;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mContext = this;
        cityPrefs = getSharedPreferences(Key.CITY_PREFS_KEYS, MODE_PRIVATE);
        setContentView(R.layout.activity_emergency_map);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        board_id=findViewById(R.id.board_id);
        name_id=findViewById(R.id.name_id);
        phone_id=findViewById(R.id.phone_id);

        // Missing entries read as empty strings, except bearing, which defaults to "0" so that
        // Float.parseFloat on it succeeds.
        SharedPreferences pref = getSharedPreferences("emergency", MODE_PRIVATE);
        String name=pref.getString("name","");
        board=pref.getString("board","");
        String phone=pref.getString("telephone","");
        longitude=pref.getString("longitude","");
        latitude=pref.getString("latitude","");
        bearing=pref.getString("bearing","0");
        name_id.setText("Водитель: "+name);
        phone_id.setText("Телефон: "+phone);
        board_id.setText("Борт: "+board);
        phone_id.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call, so no call permission is needed.
                Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.fromParts("tel",phone,null));
                startActivity(callIntent);
            }
        });
        // The underline keeps the existing paint flags and marks the phone label as tappable.
        phone_id.setPaintFlags(phone_id.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener=new MyLocationListener();

        // Without either location permission, onCreate stops here: no updates are requested and
        // the map is never requested, so only the labels are shown.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // With a minimum time of 0 ms and a minimum distance of 12 metres, a new fix arrives each
        // time the device has moved at least 12 m.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 12, locationListener);
        // The last known fix lets the distance and the markers appear before any live update
        // arrives; it can be null, and then usersLastLocation stays null.
        lastKnownLocation_byGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(lastKnownLocation_byGps !=null) {
                usersLastLocation = lastKnownLocation_byGps;
            }
        // getMapAsync calls onMapReady later, and all drawing waits for that call.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
        mapFragment.getMapAsync(this);

        // The title is set here as well so the distance shows before the map is ready; for
        // example, 1500 m divided by 1000 is 1.5, formatted as "1.50", giving "Расстояние: 1.50
        // км".
        if (usersLastLocation!=null&&!latitude.equals("")) {
            // distance from the current location to the emergency point, in kilometres
            LatLng endLatLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
            float[] results = new float[1];
            Location.distanceBetween(usersLastLocation.getLatitude(), usersLastLocation.getLongitude(),
                    endLatLng.latitude, endLatLng.longitude, results);
            DecimalFormat df = new DecimalFormat("0.00");
            distance = df.format(results[0]/1000.0);
            actionBar.setTitle("Расстояние: " + distance + " км");
        }

    }
    /**
     * Needs mMap to be set, and its callers ensure this. It creates the emergency marker on the
     * first call and only moves and rotates it afterwards, then recomputes the distance title and
     * redraws the line. longitude and bearing must parse as numbers whenever latitude is not
     * empty.
     */
    private void setEmergencyMarker() {
        if(latitude.equals("")) {
            return;
        }
        LatLng endLatLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
        if(!latitude.equals("")) {
            if (emergencyMarker == null) {
                MarkerOptions emergencyMarkerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_order_to_place))
                        .rotation(Float.parseFloat(bearing))
                        .position(endLatLng);
                emergencyMarker = mMap.addMarker(emergencyMarkerOptions);
            } else {
                emergencyMarker.setRotation(Float.parseFloat(bearing));
                emergencyMarker.setPosition(endLatLng);
            }
        }
        if (usersLastLocation!=null&&!latitude.equals("")) {

            float[] results = new float[1];
            Location.distanceBetween(usersLastLocation.getLatitude(), usersLastLocation.getLongitude(),
                    endLatLng.latitude, endLatLng.longitude, results);
            DecimalFormat df = new DecimalFormat("0.00");
            String distanceKm = df.format(results[0]/1000.0);
            actionBar.setTitle("Расстояние: " + distanceKm + " км");

            // straight line from the current location to the emergency point
            PolylineOptions polylineOptions = new PolylineOptions()
                    .width(10).color(Color.BLUE);
            polylineOptions.add(new LatLng(usersLastLocation.getLatitude(), usersLastLocation.getLongitude()));
            polylineOptions.add(endLatLng);
            // The previous line is removed so that only one line stays on the map as location
            // updates arrive.
            if(lineFromMeToDriver!=null) {
                lineFromMeToDriver.remove();
            }
            lineFromMeToDriver = mMap.addPolyline(polylineOptions);
        }
    }
    /**
     * The line currently drawn from the own position to the emergency point; it is null until the
     * first drawing.
     */
    private Polyline lineFromMeToDriver;
    /**
     * Draws or moves the own-position marker. The centred anchor and the flat flag let the car
     * icon turn with the GPS bearing on the map surface.
     */
    private void setMarker() {
        if (usersLastLocation == null) {
            return;
        }
        if (myLocationMarker == null) {
            MarkerOptions myLocationMarkerOptions = new MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .position(new LatLng(usersLastLocation.getLatitude(), usersLastLocation.getLongitude()))
                    .rotation(usersLastLocation.getBearing())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_online_taxi_car))
                    .title("Я")
                    .flat(true);
            myLocationMarker = mMap.addMarker(myLocationMarkerOptions);
        } else {
            myLocationMarker.setPosition(new LatLng(usersLastLocation.getLatitude(), usersLastLocation.getLongitude()));
            myLocationMarker.setRotation(usersLastLocation.getBearing());
        }
    }
    /**
     * Chooses the camera target in three steps: the first city, then the city whose 1-based id
     * matches the "city" preference, then the device's own fix when one exists. For example,
     * "city" = "2" selects index 1.
     */
    private void setCenter() {
        if (Constants.citiesLocations.length == 0) {
            return;
        }
        double setLatitude = Constants.citiesLocations[0].latitude;
        double setLongitude = Constants.citiesLocations[0].longitude;
        // The "city" entry holds an integer id; an empty or non-numeric value keeps the first city.
        int myCityId = (int) Parser.dbl(cityPrefs.getString("city",""));
        // city ids are 1-based
        for (int i = 0; i < Constants.CITIES.length; i++) {
            if (myCityId == i + 1) {
                setLatitude = Constants.citiesLocations[i].latitude;
                setLongitude = Constants.citiesLocations[i].longitude;
            }
        }
        LatLng latLng = new LatLng(setLatitude, setLongitude);
        if (usersLastLocation!=null) {
            latLng = new LatLng(usersLastLocation.getLatitude(), usersLastLocation.getLongitude());
        }

        if(mMap!=null) {
            // Below zoom 16 the camera jumps straight to zoom 17. Otherwise it animates to the new
            // target and keeps the current zoom.
            if (mMap.getCameraPosition().zoom < 16) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mMap is assigned before the helpers run because each of them calls methods on it.
        mMap = googleMap;
        HF.dbGisMap(mMap,mContext);
        setCenter();
        setMarker();
        setEmergencyMarker();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // updates are removed regardless of the result
        }
        // Stops GPS delivery before the screen closes, so the listener no longer redraws.
        locationManager.removeUpdates(locationListener);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // However the screen ends, GPS updates end with it.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    /**
     * Stores every non-null fix, even before the map is ready, so that onMapReady draws with the
     * newest position. Redrawing happens only once mMap is set.
     */
    private final class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                usersLastLocation = loc;
                if (mMap == null) return;
                else {
                    setMarker();
                    setEmergencyMarker();
                }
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a menu resource to the action bar beside the home arrow.
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow, enabled in onCreate, closes the screen. Updates are removed only
            // when a location permission is held, because without one none were requested.
            case android.R.id.home:
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    this.finish();
                    return true;
                }
                locationManager.removeUpdates(locationListener);
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
