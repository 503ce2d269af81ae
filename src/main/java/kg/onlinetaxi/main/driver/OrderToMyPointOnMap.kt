/*
 * Shows a driver's position and a saved order point on a Google map, each as a marker with a
 * shaded circle around it. Driver locations come either from a stored one in lastLocationPrefs,
 * used only if under 30 minutes old, or from "location_update" broadcasts received while the
 * screen is resumed. Every drawing step needs both the map from onMapReady and a driver location,
 * so whichever arrives last triggers the drawing. The saved point is read from appPrefs each time
 * it is drawn, and the camera either centres on the driver or fits both markers.
 */
package kg.onlinetaxi.main.driver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import kg.onlinetaxi.R
import kg.onlinetaxi.includes.model.MyAppCompatActivity
import kg.onlinetaxi.utils.HF
import kg.onlinetaxi.utils.MyApp
import kg.onlinetaxi.utils.helpers.orderToBitmap
import kg.onlinetaxi.utils.helpers.taxiCarBitmap

/**
 * Map screen: onCreate starts the map load, onMapReady draws whatever is already known, and the
 * broadcast receiver keeps the driver marker moving afterwards.
 */
class OrderToMyPointOnMap : MyAppCompatActivity(), OnMapReadyCallback {

    /**
     * Set in onMapReady. Every method that draws or moves the camera reads it, so none of them may
     * run before that callback; the receiver and moveMapToMyLocation check for it.
     */
    private lateinit var googleMap: GoogleMap
    /**
     * Null until a fresh stored location or the first broadcast arrives; the draw and camera
     * helpers do nothing while it is null.
     */
    private var myLastLocation : Location? = null
    /**
     * Created on the first drawn location and only moved afterwards, so the map never holds more
     * than one car marker.
     */
    private var driverCarMarker : Marker? = null
    private var driverCarMarkerCircle: Circle? = null
    /**
     * Only moveMapToMyLocation reads this, and it resets the value to 16 before use.
     */
    private var CURRENT_ZOOM = 16.0f

    // Order point
    private var mpaddress : MPAddress? = null
    /**
     * Like the driver marker, created once and then repositioned.
     */
    private var pointBMarker : Marker? = null
    private var pointBMarkerCircle: Circle? = null

    // Get last driver's location
    private val intentFilter = IntentFilter("location_update")
    /**
     * Registered in onResume and unregistered in onPause, so the driver marker only follows
     * broadcasts while the screen is in front.
     */
    private val broadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without extras is ignored.
            intent.extras?.let {
                // The provider string doubles as a presence check: without it there is no
                // location to draw.
                if (!it.containsKey("last_location_provider")) return
                myLastLocation = Location(it.getString("last_location_provider", "dummy"))
                if (it.containsKey("last_location_provider")) {
                    // Values arrive as floats and are widened to Double, so precision is limited
                    // to float. A missing key yields 0.
                    myLastLocation!!.latitude = it.getFloat("lastLocation_lat", 0f).toDouble()
                    myLastLocation!!.longitude = it.getFloat("lastLocation_lng", 0f).toDouble()
                    myLastLocation!!.bearing = it.getFloat("lastLocation_bearing", 0f)
                    myLastLocation!!.speed = it.getFloat("lastLocation_speed", 0f)
                    myLastLocation!!.accuracy = it.getFloat("lastLocation_accuracy", 0f)
                    // Only broadcast locations carry a time; the stored location loaded in
                    // onMapReady does not set one.
                    myLastLocation!!.time = it.getLong("lastLocation_time", 0L)
                }
                // Kept for onMapReady until the map is there to draw on.
                if (!::googleMap.isInitialized) return
                addMyMarkerOnMap()
                addMyMarkerCircleOnMap()
                // Point B waits for a driver location; the first live one draws it.
                if (pointBMarker == null && appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
                    addPointBMarkerOnMap()
                    addPointBMarkerCircleOnMap()
                }
            }
        }
    }

    private lateinit var appPrefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_to_my_point_on_map)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setTitle(getString(R.string.point_explanation))

        appPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", Context.MODE_PRIVATE)

        // Init Google Map
        val map =  supportFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment?
        map?.getMapAsync(this)

        // Click listeners
        findViewById<ImageView>(R.id.show_my_location_image).setOnClickListener {
            // The animation starts before the camera move. The move itself is a no-op until both
            // the map and a location exist.
            it.startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.blinking_anim))
            moveMapToMyLocation()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        HF.dbGisMap(googleMap, mContext)

        // The zoom is only recorded once a driver location is known.
        googleMap.setOnCameraIdleListener {
            if (myLastLocation != null) {
                CURRENT_ZOOM = googleMap.cameraPosition.zoom
            }
        }

        // Use the stored location only if it is not older than 30 minutes
        if (lastLocationPrefs.contains("lastLocation_time") &&
                lastLocationPrefs.getLong("lastLocation_time", 0L) > System.currentTimeMillis() - 1800000L) {
            myLastLocation = Location(lastLocationPrefs.getString("last_location_provider", ""))
            myLastLocation!!.latitude = lastLocationPrefs.getFloat("lastLocation_lat", 0f).toDouble()
            myLastLocation!!.longitude = lastLocationPrefs.getFloat("lastLocation_lng", 0f).toDouble()
            myLastLocation!!.bearing = lastLocationPrefs.getFloat("lastLocation_bearing", 0f)
            myLastLocation!!.speed = lastLocationPrefs.getFloat("lastLocation_speed", 0f)
            myLastLocation!!.accuracy = lastLocationPrefs.getFloat("lastLocation_accuracy", 0f)

            addMyMarkerOnMap()
            addMyMarkerCircleOnMap()

            // Point B and the two-marker camera fit are drawn here only when a stored location is
            // fresh. Point B needs a driver location before it is drawn; without one here, the
            // receiver draws it with the first live location.
            if (appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
                addPointBMarkerOnMap()
                addPointBMarkerCircleOnMap()
                moveMapToAB()
            }
        }

        // With no saved point, the camera centres on the driver, which does nothing if no location
        // is known yet. Otherwise the point is drawn again: if it already exists, the call only
        // updates it, and if there is no location, the call returns and the receiver draws the
        // point later.
        if(!appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
            moveMapToMyLocation()
        } else {
            addPointBMarkerOnMap()
            addPointBMarkerCircleOnMap()
        }
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(broadcastReceiver, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        // unregisterReceiver throws if the receiver is not registered, and any such exception is
        // discarded here.
        try {
            unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {  }

    }

    /**
     * A flat marker anchored at its centre and rotated by the bearing keeps the car icon pointing
     * in the direction of travel on the map.
     */
    private fun addMyMarkerOnMap() {
        myLastLocation?.let { loc ->
            val latlng = LatLng(loc.latitude, loc.longitude)
            val marker = driverCarMarker
            if(marker == null) {
                driverCarMarker =  googleMap.addMarker (
                        MarkerOptions()
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromBitmap(taxiCarBitmap(resources)))
                                .position(latlng)
                                .rotation(loc.bearing)
                                .flat(true)
                )
            } else {
                marker.position = latlng
                marker.rotation = loc.bearing
            }
        }
    }

    /**
     * The radius comes from "order_spread_radius" or HF.ORDER_TO_MY_POINT_RADIUS, in metres. It is
     * applied only when the circle is created; later calls move only the centre.
     */
    private fun addMyMarkerCircleOnMap() {
        myLastLocation?.let { loc ->
            val latlng = LatLng(loc.latitude, loc.longitude)
            val circle = driverCarMarkerCircle
            if (circle == null) {
                // The 0x66 alpha byte of the fill colour leaves the shading partly transparent so
                // the map shows through.
                driverCarMarkerCircle = googleMap.addCircle(
                        CircleOptions()
                                .center(latlng)
                                .radius(appPrefs.getInt("order_spread_radius", HF.ORDER_TO_MY_POINT_RADIUS).toDouble())
                                .strokeWidth(1.0f)
                                .fillColor(0x6632CD32)
                )
            } else {
                circle.center = latlng
            }
        }
    }

    /**
     * The position comes from the saved LAT and LON floats, not from the driver location. The
     * method still returns without drawing while myLastLocation is null.
     */
    private fun addPointBMarkerOnMap() {
        myLastLocation?.let { loc ->
            val lat = appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 0f).toDouble()
            val lon = appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LON", 0f).toDouble()
            val latlng= LatLng(lat, lon)
            val marker = pointBMarker
            if(marker == null) {
                pointBMarker = googleMap.addMarker(
                        MarkerOptions()
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromBitmap(orderToBitmap(resources)))
                                .position(latlng)
                                .flat(true)
                )
            } else {
                marker.position = latlng
                marker.rotation = loc.bearing
            }
        }
    }

    /**
     * Mirrors the driver circle: same radius source, created once, then only recentred, but with a
     * different fill colour.
     */
    private fun addPointBMarkerCircleOnMap() {
        myLastLocation?.let {
            val lat = appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 0f).toDouble()
            val lng = appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LON", 0f).toDouble()
            val latlng = LatLng(lat, lng)
            val circle = pointBMarkerCircle
            if (circle == null) {
                pointBMarkerCircle = googleMap.addCircle(
                        CircleOptions()
                                .center(latlng)
                                .radius(appPrefs.getInt("order_spread_radius", HF.ORDER_TO_MY_POINT_RADIUS).toDouble())
                                .strokeWidth(1.0f)
                                .fillColor(0x66DB1919)
                )
            } else {
                circle.center = latlng
            }

        }
    }

    /**
     * Nothing happens until the map is ready and a location is known. The zoom resets to 16 each
     * time.
     */
    private fun moveMapToMyLocation() {
        // Called from the button and from moveMapToAB's fallback, either of which can run before
        // onMapReady.
        if (!::googleMap.isInitialized) return
        val map = googleMap
        myLastLocation?.let { loc ->
            CURRENT_ZOOM = 16.0f
            map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            LatLng(loc.latitude, loc.longitude),
                            CURRENT_ZOOM
                    )
            )
        }
    }


    private fun moveMapToAB() {
        // Logs at error level whether each marker exists, which shows why the fit below may be
        // skipped.
        Log.e(MyApp.LOG_TAG, (driverCarMarker != null).toString() + " " + (pointBMarker != null).toString())

        val map = googleMap
        val carMarker = driverCarMarker
        val pointMarker = pointBMarker
        // Fitting needs both markers. If either is missing, the camera stays where it is.
        if (carMarker != null && pointMarker != null) {
            val bounds = LatLngBounds.builder()
                    .include(carMarker.position)
                    .include(pointMarker.position)
                    .build()
            try {
                val width = resources.displayMetrics.widthPixels
                val height = resources.displayMetrics.heightPixels
                // Padding is 20% of the screen width; for example, a 1080-pixel-wide screen gives
                // (1080 × 0.20).toInt() = 216 pixels on each side.
                val padding = (width * 0.20).toInt()
                // The whole screen size is passed as the map size, so this form does not wait for
                // the map's layout.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding))
            } catch (ex: Exception) { moveMapToMyLocation() }
        }
    }

    /**
     * Mutable holder for a coordinate pair and a title; here it only types the mpaddress field.
     */
    data class MPAddress (
            var lat: Double,
            var lon: Double,
            var title: String
    )

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        /**
         * Finishes on the toolbar's up arrow but still passes every item to super.
         */
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Takes a View so it can be used as a click handler; the view itself is not used.
     */
    fun close(view: View) {
        finish()
    }

}
