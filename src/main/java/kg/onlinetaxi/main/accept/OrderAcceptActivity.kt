/*
 * Runs the driver's screen for an accepted order while the driver travels to the client. It loads
 * the order from stored preferences and shows an elapsed-time counter. It follows GPS fixes to
 * draw the driver's car, the client's pin and a straight line between them, and fits the camera to
 * both. It reports arrival to the server and moves on to the arrival screen, and it shows unread
 * chat counts that refresh on "new_message" broadcasts. The location listener, the arrival button
 * and the map callback all share myLastLocation and the map objects, and setOrderData must run
 * before any of them reads latitude and longitude.
 */
package kg.onlinetaxi.main.accept

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.SphericalUtil

import io.objectbox.Box

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.DecimalFormat

import kg.onlinetaxi.Constants
import kg.onlinetaxi.R
import kg.onlinetaxi.bg.BackgroundWorkerService
import kg.onlinetaxi.db.ClientMessage
import kg.onlinetaxi.db.ClientMessage_
import kg.onlinetaxi.db.Message
import kg.onlinetaxi.db.Message_
import kg.onlinetaxi.includes.Helper
import kg.onlinetaxi.includes.model.MyAppCompatActivity
import kg.onlinetaxi.login.ConnectionActivity
import kg.onlinetaxi.login.WelcomeActivity
import kg.onlinetaxi.main.driver.ClientChatActivity
import kg.onlinetaxi.main.driver.TSChatActivity
import kg.onlinetaxi.utils.ApiUrl
import kg.onlinetaxi.utils.HF
import kg.onlinetaxi.utils.MyApp

import org.json.JSONException
import org.json.JSONObject

/**
 * Needs mContext and lastLocationPrefs from MyAppCompatActivity, and the map fragment with id
 * map_view in the layout.
 */
class OrderAcceptActivity : MyAppCompatActivity(), OnMapReadyCallback {

    private var mTimer: TextView? = null
    private var mAddress: TextView? = null

    private lateinit var mplace: Button
    private lateinit var navigatorToClient: Button
    private lateinit var mphone: TextView
    private lateinit var callOperator: Button

    /**
     * Unread support messages, counted by updateNotification and shown in the chat picker title.
     */
    var tsUnread:Int = 0//check unread

    private lateinit var cityPrefs: SharedPreferences
    private lateinit var tariffPrefs: SharedPreferences
    /**
     * Holds the active order: customer_id, telephone, address, user_type, coordinates as strings,
     * order_status and the timer start.
     */
    private lateinit var storedOrderPrefs: SharedPreferences
    private var messages: FrameLayout? = null
    private var messageBox: Box<Message>? = null

    private var user_type: String? = null//prefs
    /**
     * Stored as strings; an empty value or -1 means the client has no position.
     */
    private var longitude: String? = null//prefs
    private var latitude: String? = null //prefs

    /**
     * Fixed rotation for the client pin, parsed to a float each time it is applied.
     */
    private val bearing = "0"
    /**
     * Latest driver fix, written by the listener and by setLocationListener, and read by the
     * arrival check and all drawing code.
     */
    private var myLastLocation: Location? = null
    /**
     * Epoch milliseconds the elapsed-time counter measures from.
     */
    private var startTime: Long = 0
    private var notificationsCount: TextView? = null
    private var notificationsCountClient: TextView? = null

    private lateinit var locationManager: LocationManager
    private lateinit var locationListener: LocationListener
    private var mMap: GoogleMap? = null
    private var startPoint: Marker? = null
    internal var myLocationMarker: Marker? = null
    private var userMarker: Marker? = null
    private var lineFromMeToClient: Polyline? = null
    /**
     * Drives only the once-per-second timer; the car animation uses the separate handler below.
     */
    private val customHandler = Handler()

    /**
     * Leaves for the connection screen when no order is stored; updateNotification still runs on
     * the way out, so the badges rely on onCreate having set up messageBox.
     */
    override fun onResume() {
        super.onResume()
        if (storedOrderPrefs.getString("customer_id", "") == "") {
            startActivity(Intent(mContext, ConnectionActivity::class.java))
            finish()
        }
        updateNotification()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Started here and again after a successful arrival report.
        startService(Intent(mContext, BackgroundWorkerService::class.java))

        messageBox = (application as MyApp).boxStore.boxFor(Message::class.java)

        storedOrderPrefs = getSharedPreferences("order_save_preferences", Context.MODE_PRIVATE)
        cityPrefs = getSharedPreferences("city_prefs", Context.MODE_PRIVATE)
        tariffPrefs = getSharedPreferences("tariff_prefs", Context.MODE_PRIVATE)

        setContentView(R.layout.activity_order_accept)

        //    Prevent screen from lock
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        messages = findViewById(R.id.messages)
        mphone = findViewById(R.id.number)
        mAddress = findViewById(R.id.address)
        mTimer = findViewById(R.id.time)
        mplace = findViewById(R.id.inplace)

        callOperator = findViewById(R.id.callOperator)
        navigatorToClient = findViewById(R.id.navigatorToClient)
        notificationsCount = findViewById(R.id.count_badge)
        notificationsCountClient = findViewById(R.id.count_badge_client)

        //        Делаем запрос на включение GPS
        HF.checkGPSEnabled(this)

        //        Заполняем данные заказа
        setOrderData()

        // Continues a running counter when the caller passes the earlier start time; otherwise
        // counting starts now.
        if (intent != null && intent.extras != null) {
            this.startTime = intent.extras!!.getLong("start_page_order_time", System.currentTimeMillis())
        } else
            this.startTime = System.currentTimeMillis()
        // A zero delay runs the first tick at once, so the counter shows 00:00 without waiting a
        // second.
        customHandler.postDelayed(updateTimerThread, 0)

        // * Making number clickable *//
        mphone.setOnClickListener {
            val callIntent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mphone.text.toString(), null))
            startActivity(callIntent)
        }
        mphone.paintFlags = mphone.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // Has three paths: with both positions known the distance is checked first, with only the
        // driver's position the report is sent unchecked, and with no fix the GPS prompt and a
        // toast are shown instead.
        mplace.setOnClickListener {
            if (myLastLocation != null && userMarker != null && userMarker!!.position.latitude != -1.0 && userMarker!!.position.longitude != -1.0) {
                val from = LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude)
                val to = LatLng(userMarker!!.position.latitude, userMarker!!.position.longitude)
                // Great-circle distance in meters; with a limit of 300, a driver 350 m away gets
                // the too-far dialog and no request is sent.
                val distanceBetween = SphericalUtil.computeDistanceBetween(from, to)
                if (distanceBetween > tariffPrefs.getInt("onplaceable_distance_limit", HF.DEF_ON_PLACEABLE_DISTANCE_LIMIT)) {
                    Helper.showDialog(mContext, getString(R.string.you_re_too_far))
                    return@setOnClickListener
                }
                val startAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.blinking_1sec_anim)
                mplace.startAnimation(startAnimation)
                // Each tap starts a new request; the progress dialog shown by onPreExecute is what
                // stands between repeated taps.
                InPlaceAsyncT().execute()
            } else if (myLastLocation != null) {
                val startAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.blinking_1sec_anim)
                mplace.startAnimation(startAnimation)
                InPlaceAsyncT().execute()
            } else {
                HF.checkGPSEnabled(mContext)
                Helper.showToast(mContext, R.string.your_location_not_detected_yet)
            }
        }

        // Lists only the operator numbers that are not empty; when all three are empty the tap
        // does nothing.
        callOperator.setOnClickListener {
            val tels = ArrayList<String>()
            val operator1 = getString(R.string.operator1)
            if (operator1.isNotEmpty()) tels.add(getString(R.string.operator1))
            val operator2 = getString(R.string.operator2)
            if (operator2.isNotEmpty()) tels.add(getString(R.string.operator2))
            val operator3 = getString(R.string.operator3)
            if (operator3.isNotEmpty()) tels.add(getString(R.string.operator3))
            if (tels.isNotEmpty()) {
                val builder = AlertDialog.Builder(mContext)
                builder.setTitle("Позвонить оператору")
                // The tapped index maps straight back into tels, because the dialog items are
                // built from the same list.
                builder.setItems(tels.toTypedArray()) { dialog, item ->
                    val callIntent = Intent(Intent.ACTION_DIAL)
                    callIntent.data = Uri.parse("tel:" + tels[item])
                    startActivity(callIntent)
                }
                builder.setNegativeButton("Отменить", null)
                val alert = builder.create()
                alert.show()
            }
        }


        navigatorToClient.setOnClickListener {
            // The route deep link takes longitude first, then latitude, both as the raw stored
            // strings.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("dgis://2gis.ru/routeSearch/rsType/car/to/$longitude,$latitude"))

            // Checks that some installed app can take the link; if none can, the market listing
            // for that app is opened.
            val activities = packageManager.queryIntentActivities(intent, 0)
            if (activities.size > 0) {
                startActivity(intent)
            } else {
                // 2GIS is not installed: open its page in the market
                val localIntent = Intent(Intent.ACTION_VIEW)
                localIntent.data = Uri.parse("market://details?id=ru.dublgis.dgismobile")
                startActivity(localIntent)
            }

        }

        // The client chat button is hidden by default and shown only for user types 1 and 2, the
        // same types that get the two-item chat picker.
        findViewById<FrameLayout>(R.id.message_client).visibility = View.GONE

        if (user_type != null) {
            if (user_type == "1" || user_type == "2") findViewById<FrameLayout>(R.id.message_client).visibility = View.VISIBLE
        }

        val frag = supportFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment
        frag.getMapAsync(this)

        // Registers for GPS and may replay a cached fix; the map is usually not ready yet, so the
        // replay only sets myLastLocation.
        setLocationListener()

        showMakeCallToast()
        showMakeCallToast()

    }

    /**
     * Tints the toast red and centers its text. Where the toast has no view, the !! throws and the
     * catch lets the toast show unstyled.
     */
    private fun showMakeCallToast() {
        val toast = Toast.makeText(mContext, R.string.call_clients, Toast.LENGTH_SHORT)
        try {
            toast.view!!.setBackgroundResource(R.drawable.btn_bg_red)
            val text = toast.view!!.findViewById(android.R.id.message) as TextView?
            if (text != null) {
                text.gravity = Gravity.CENTER
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        toast.show()
    }


    /**
     * Moves and rotates the car marker to the latest fix. Nothing changes unless the map, the
     * marker and a fix all exist.
     */
    private fun setCenter() {
        // "city" is a 1-based index into citiesLocations. The first city is the fallback, also for
        // a missing or non-numeric value.
        if (Constants.citiesLocations.isEmpty()) return
        var latitude = Constants.citiesLocations[0].latitude
        var longitude = Constants.citiesLocations[0].longitude
        // A missing or non-numeric "city" becomes 0, which matches no index, so the first city is
        // kept; "3" selects citiesLocations[2]. The loop runs over CITIES, so citiesLocations
        // needs at least that many entries.
        val city = cityPrefs.getString("city", "")!!.toIntOrNull() ?: 0
        for (i in 0 until Constants.CITIES.size) {
            if (city == i + 1) {
                latitude = Constants.citiesLocations[i].latitude
                longitude = Constants.citiesLocations[i].longitude
            }
        }

        var latLng = LatLng(latitude, longitude)
        val driverLoc = myLastLocation

        if (driverLoc != null) {
            latLng = LatLng(driverLoc.latitude, driverLoc.longitude)
        }
        if (mMap != null && myLocationMarker != null && driverLoc != null) {
            myLocationMarker!!.position = latLng
            myLocationMarker!!.rotation = driverLoc.bearing
        }

    }

    /**
     * Copies the stored order into fields and views; missing keys become empty strings.
     */
    private fun setOrderData() {
        val telephone = storedOrderPrefs.getString("telephone", "")
        val address = storedOrderPrefs.getString("address", "")
        user_type = storedOrderPrefs.getString("user_type", "")//for show client message button
        longitude = storedOrderPrefs.getString("longitude", "")//for driving navigation to client
        latitude = storedOrderPrefs.getString("latitude", "")//for driving navigation to client

        mphone.text = telephone
        mAddress?.text = address
    }

    /**
     * Queues the current fix for the car animation and creates the car marker on the first fix.
     * Later calls only update the marker's rotation; setCenter moves it.
     */
    private fun setMarker() {
        if (myLastLocation != null) {
            val lat = myLastLocation!!.latitude
            val lng = myLastLocation!!.longitude
            val latLng = LatLng(lat, lng)
            polyLineList.add(latLng)

            if (myLocationMarker == null) {
                // Centered anchor and flat rendering let the car icon turn around its middle with
                // the heading and lie flat on the map.
                myLocationMarker = mMap!!.addMarker(MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .position(LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude))
                        .rotation(myLastLocation!!.bearing)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_online_taxi_car))
                        .title("Я")
                        .flat(true))
            } else {
                myLocationMarker!!.rotation = myLastLocation!!.bearing
            }
        }


    }

    private var fraction: Float = 0f
    private var lat: Double = 0.toDouble()
    private var lng: Double = 0.toDouble()
    private val handler = Handler()
    private var startPosition: LatLng? = null
    private var endPosition: LatLng? = null
    /**
     * Queue of driver positions that staticCarRunnable takes its next target from.
     */
    var polyLineList: MutableList<LatLng> = ArrayList()
    /**
     * A single animator shared by every run, so a run that finds it running returns at once.
     */
    var valueAnimator = ValueAnimator.ofFloat(0f, 1f)

    /**
     * Slides the car marker from its current position to the first queued point over one second,
     * then drops the rest of the queue. Before the first run, the marker must exist and at least
     * one point must be queued, since endPosition is read with !!.
     */
    var staticCarRunnable: Runnable = object : Runnable {
        override fun run() {
            if (valueAnimator.isRunning) {
                return
            }

            startPosition = myLocationMarker!!.position

            if (polyLineList.size > 0) {
                endPosition = polyLineList[0]
                polyLineList.clear()
            }

            valueAnimator.duration = 1000
            valueAnimator.interpolator = LinearInterpolator()
            valueAnimator.addUpdateListener { valueAnimator ->
                fraction = valueAnimator.animatedFraction
                val startPosition = startPosition

                if (startPosition == null) {
                    return@addUpdateListener
                }

                // This is linear interpolation. Example: with fraction = 0.25, start latitude 42.000 and
                // end latitude 42.004, the result is 42.001.
                lng = fraction * endPosition!!.longitude + (1 - fraction) * startPosition.longitude
                lat = fraction * endPosition!!.latitude + (1 - fraction) * startPosition.latitude
                val newPos = LatLng(lat, lng)
                myLocationMarker!!.position = newPos
            }
            valueAnimator.start()
            val runnable: Runnable = this
            valueAnimator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // Only restarts when new points arrived during the animation, so the car stops
                    // once it has caught up.
                    if (polyLineList.size > 0) {
                        handler.postDelayed(runnable, 0)
                    }
                }
            })
        }
    }

    /**
     * Removes pending animation runs from handler; an animation already in progress is not
     * cancelled.
     */
    fun stopRepeatingTask() {
        if (staticCarRunnable != null) {
            handler.removeCallbacks(staticCarRunnable)
        }
    }

    private fun setUsersMarker() {
        val lat = this.latitude!!.toDouble()
        val lng = this.longitude!!.toDouble()
        val latLng = LatLng(lat, lng)

        if (mMap != null) {
//              Set users marker
            if (this.latitude != "" && latLng.latitude != -1.0 && latLng.longitude != -1.0) {

                if (userMarker == null) {
                    userMarker = mMap!!.addMarker(MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_order_to_place))
                            .rotation(this.bearing.toFloat())
                            .position(latLng)
                            .draggable(false)
                            .flat(false))
                } else {
                    userMarker!!.rotation = this.bearing.toFloat()
                    userMarker!!.position = latLng
                }
            }

//              Remove old line from me to user and add it again
            if (myLastLocation != null && this.latitude != "" && latLng.latitude != -1.0 && latLng.longitude != -1.0) {

                val sourceLat = myLastLocation!!.latitude
                val sourceLng = myLastLocation!!.longitude
                val destLat = latLng.latitude
                val destLng = latLng.longitude
                val result = FloatArray(1)
                // Ellipsoid distance in meters written into result[0]; for example 1534 m formats
                // as 1.53 km.
                Location.distanceBetween(sourceLat, sourceLng, destLat, destLng, result)

                val df2 = DecimalFormat("0.00")
                val dis = df2.format(result[0] / 1000.0).toString()

                val polylineOptions = PolylineOptions().width(10f).color(Color.BLUE)
                polylineOptions.add(LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude))
                polylineOptions.add(latLng)
                // The old line is removed before the new one is added, so at most one
                // driver-to-client line exists.
                if (lineFromMeToClient != null) {
                    lineFromMeToClient!!.remove()
                }
                lineFromMeToClient = mMap!!.addPolyline(polylineOptions)
            }
        }
    }

    private fun setLocationListener() {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationListener = MyLocationListener()
        // Without either location permission no updates are requested. locationListener is already
        // assigned, so removeUpdates in onDestroy still works.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // Asks for GPS fixes at most every 10 s and only after at least 5 m of movement.
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 10000, 5f, locationListener)

        // Replays a stored fix newer than 900000 ms, which is 15 minutes, so the screen has a
        // position before GPS reports. A fix stored 20 minutes ago is skipped.
        if (lastLocationPrefs.contains("lastLocation_time") && lastLocationPrefs.getLong("lastLocation_time", 0) > System.currentTimeMillis() - 900000) {//последнее значение очень свежее
            val loc = Location(lastLocationPrefs.getString("last_location_provider", ""))
            loc.latitude = lastLocationPrefs.getFloat("lastLocation_lat", 0f).toDouble()
            loc.longitude = lastLocationPrefs.getFloat("lastLocation_lng", 0f).toDouble()
            loc.bearing = lastLocationPrefs.getFloat("lastLocation_bearing", 0f)
            loc.speed = lastLocationPrefs.getFloat("lastLocation_speed", 0f)
            loc.accuracy = lastLocationPrefs.getFloat("lastLocation_accuracy", 0f)
            locationListener.onLocationChanged(loc)
        }

        // A non-null last GPS fix replaces myLastLocation without drawing anything; the map picks
        // it up when onMapReady calls setMarker.
        val loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (loc != null) myLastLocation = loc
    }

    /**
     * Only the car animation stops here; the timer and location updates keep running until
     * onDestroy or a successful arrival.
     */
    override fun onPause() {
        super.onPause()

        stopRepeatingTask()
    }

    override fun onDestroy() {
        super.onDestroy()
        customHandler.removeCallbacks(updateTimerThread)
        locationManager.removeUpdates(locationListener)
        Log.d("onDestroy", "execute")
    }

    /**
     * Shows the time since startTime as mm:ss; 125000 ms gives 125 s, so 2 minutes and 5 seconds,
     * shown as "02:05". Minutes are not wrapped at an hour, so 3700 s shows "61:40".
     */
    private val updateTimerThread = object : Runnable {
        override fun run() {
            val millis = System.currentTimeMillis() - startTime

            var seconds = (millis / 1000).toInt()
            val minutes = seconds / 60
            seconds %= 60

            mTimer!!.text = String.format("%02d", minutes) + ":" + String.format("%02d", seconds)

            // Each tick schedules the next one, and the tick also saves startTime so the count can
            // be restored later.
            customHandler.postDelayed(this, 1000)
            storedOrderPrefs.edit().putLong("start_page_order_time", startTime).apply()
        }
    }

    /**
     * Paired with onStop, so the badges refresh only while the screen is visible; a second
     * register or unregister throws, and the catch ignores it.
     */
    override fun onStart() {
        super.onStart()
        // Register to receive "new_message" broadcasts.
        try {
            registerReceiver(mMessageReceiver, mIntentFilter)
        } catch (e: Exception) {
            //already registered
        }

    }

    override fun onStop() {
        // Unregister since the activity is not visible
        try {
            unregisterReceiver(mMessageReceiver)
        } catch (e: Exception) {
            //already unregistered
        }

        super.onStop()
    }

    private val mIntentFilter = IntentFilter("new_message")

    // Handling the received Intents for the "new_message" event
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent with no action is ignored; only "new_message" refreshes the badges.
            if (intent.action == null) return
            if (intent.action == "new_message") {
                updateNotification()
            }
        }
    }

    /**
     * Unread client chat messages, set by updateNotification.
     */
    var chatUnread: Int = 0//check unread

    /**
     * Counts unread rows in both message stores. The main badge shows the total and the client
     * badge shows only client chat; 2 support and 3 client messages show 5 and 3, and a count of 0
     * hides the badge.
     */
    private fun updateNotification() {
        //UNREAD MESSAGES
        tsUnread = messageBox!!.query().equal(Message_.read, false).build().count().toInt()
        val clientMessageBox = (application as MyApp).boxStore.boxFor(ClientMessage::class.java)
        chatUnread = clientMessageBox.query().equal(ClientMessage_.driverRead, false).build().count().toInt()

        val count = tsUnread + chatUnread
        notificationsCount!!.text = count.toString()
        if (count <= 0)
            notificationsCount!!.visibility = View.GONE
        else
            notificationsCount!!.visibility = View.VISIBLE

        notificationsCountClient!!.text = chatUnread.toString()
        if (chatUnread <= 0)
            notificationsCountClient!!.visibility = View.GONE
        else
            notificationsCountClient!!.visibility = View.VISIBLE

    }

    fun messageClient(v: View) {
        startActivity(Intent(mContext, ClientChatActivity::class.java))
    }

    /**
     * Users of type 1 or 2 choose between client chat (item 0) and support (item 1), with titles
     * using the counts from the last updateNotification. Other users go straight to support chat.
     */
    fun showMessages(v: View) {
        if (user_type != null && user_type == "1" || user_type == "2") {
            val builder = androidx.appcompat.app.AlertDialog.Builder(mContext)
            builder.setTitle("Открыть чат")
            builder.setNegativeButton("Отмена", null)
            val tsButtonTitle = if (tsUnread > 0) "Служба поддержки ($tsUnread)" else "Служба поддержки"
            val clientButtontitle = if (chatUnread > 0) "Чат с клиентом ($chatUnread)" else "Чат с клиентом"

            val types = arrayOf(clientButtontitle, tsButtonTitle)
            builder.setItems(types) { dialog, item ->
                when (item) {
                    0 -> startActivity(Intent(mContext, ClientChatActivity::class.java))
                    1 -> startActivity(Intent(mContext, TSChatActivity::class.java))
                }
            }
            val alert = builder.create()
            alert.show()
        } else {
            startActivity(Intent(mContext, TSChatActivity::class.java))
        }
    }

    /**
     * Keeps the map for later fixes and draws any fix that arrived earlier. setUsersMarker is
     * guarded because it throws when the stored coordinates don't parse.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        HF.dbGisMap(googleMap, mContext)
        setMarker()

        try {
            setUsersMarker()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Not calling super means the back button does nothing here.
     */
    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * Tells the server the driver has reached the client. Runs the POST off the main thread, then
     * either moves to the arrival screen or drops the order and restarts at the welcome screen.
     */
    private inner class InPlaceAsyncT : AsyncTask<Void, Void, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showProgressDialog()
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Returns early if the activity is already closing, so no screen is started after it
            // is gone.
            if (isFinishing) return

            try {
                dismissProgressDialog()

                // An empty result, from a 401/403 or a network error, makes JSONObject throw. The
                // catch only logs it, and the progress dialog is already dismissed.
                val jsonobject = JSONObject(result)
                val success = jsonobject.getBoolean("success")

                // On success the timer and GPS updates stop and the order is marked ON_PLACE
                // before the arrival screen opens; this activity is not finished.
                if (success) {

                    startService(Intent(mContext, BackgroundWorkerService::class.java))

                    customHandler.removeCallbacks(updateTimerThread)//stop counting

                    locationManager.removeUpdates(locationListener)

                    storedOrderPrefs.edit().putInt("order_status", HF.ON_PLACE).apply()

                    startActivity(Intent(mContext, InPlaceActivity::class.java))
                } else {
                    // On failure the server's "data" text is shown, order_status is removed, and
                    // the task is cleared down to the welcome screen.
                    val message = jsonobject.getString("data")
                    Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
                    storedOrderPrefs.edit().remove("order_status").apply()
                    val intent = Intent(mContext, WelcomeActivity::class.java)
                    intent.flags =  Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
            }

        }

        /**
         * Sends {"order":{"order_id":…}} with the stored auth token as the Authorization header
         * and returns the response body, or "" on failure.
         */
        override fun doInBackground(vararg params: Void): String {
            val result = StringBuilder()
            val authToken = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).getString("auth_token", "")
            val orderId = storedOrderPrefs.getString("customer_id", "")

            try {
                val url = URL(ApiUrl.ORDER_ON_PLACE)
                val conn = url.openConnection() as HttpURLConnection
                conn.doOutput = true
                conn.doInput = true
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("User-agent", System.getProperty("http.agent"))
                conn.setRequestProperty("Authorization", authToken)

                val orderObj = JSONObject()
                orderObj.put("order_id", orderId)

                val reqParamObj = JSONObject()
                reqParamObj.put("order", orderObj)
                Log.d("LOG", reqParamObj.toString())

                // Getting the output stream opens the connection, so the body is written before
                // connect(), which then has no effect.
                val os = conn.outputStream
                val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                writer.write(reqParamObj.toString())

                writer.flush()
                writer.close()
                os.close()

                conn.connect()

                val responseCode = conn.responseCode
                Log.d("rcode", responseCode.toString())
                // A 200 response reads the body, 401/403 broadcasts "show_session_expired" and
                // returns "", and any other code reads the error body, if any, which is passed on
                // as the result.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val bufferedReader = BufferedReader(InputStreamReader(conn.inputStream))
                    var line: String? = null
                    do {
                        line = bufferedReader.readLine()
                        if (line == null) break
                        // Lines are joined without separators, which is fine for a JSON body.
                        result.append(line)
                    } while (true)
                    bufferedReader.close()
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    this@OrderAcceptActivity.sendBroadcast(Intent("show_session_expired"))
                    return ""
                } else if (conn.errorStream != null) {
                    val bufferedReader = BufferedReader(InputStreamReader(conn.errorStream))
                    var line: String? = null
                    do {
                        line = bufferedReader.readLine()
                        if (line == null) break
                        result.append(line)
                    } while (true)
                    bufferedReader.close()
                }

                Log.d("Result ", result.toString())

            } catch (e: MalformedURLException) {
                e.printStackTrace()
                Log.d("Kata", "Kata boldu 1")

            } catch (e: IOException) {
                e.printStackTrace()
                Log.d("Kata", "Kata boldu 2")

            } catch (e: JSONException) {
                e.printStackTrace()
                Log.d("Kata", "Kata boldu 3")
            }

            // After a caught exception this returns whatever was read so far, usually "".
            return result.toString()
        }
    }

    /**
     * Turns each GPS fix into map updates: car marker, client pin and line, and camera framing.
     */
    private inner class MyLocationListener : LocationListener {

        override fun onLocationChanged(location: Location) {


            // Stored even before the map is ready, so the arrival button and onMapReady can still
            // use the fix.
            myLastLocation = location

            if (mMap != null) {

                val latLng = LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude)

                setMarker()

                //                 if there is no destination dont draw polyline
                if ("" != latitude && "null" != latitude && "-1" != latitude) {
                    try {
                        setUsersMarker()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                setCenter()
                // Frames the driver and the client pin, if any, with 70 px padding. If the bounds
                // call throws, for example before the map is laid out, the camera zooms to 16 on
                // the client pin, or on the driver when there is no pin.
                val builder = LatLngBounds.Builder()
                builder.include(latLng)
                if (userMarker != null)
                    builder.include(LatLng(userMarker!!.position.latitude, userMarker!!.position.longitude))
                try {
                    val cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 70)

                    mMap!!.animateCamera(cu)

                } catch (ex: Exception) {
                    if (userMarker != null)
                        mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(userMarker!!.position.latitude, userMarker!!.position.longitude), 16f))
                    else
                        mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
                }

            }

        }

        /**
         * The status and provider callbacks are left empty; provider changes are not handled.
         */
        override fun onStatusChanged(s: String, i: Int, bundle: Bundle) {

        }

        override fun onProviderEnabled(s: String) {

        }

        override fun onProviderDisabled(s: String) {

        }
    }
}
