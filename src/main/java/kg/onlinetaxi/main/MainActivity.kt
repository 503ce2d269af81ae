/*
 * Runs the driver's home screen: a map with the driver's car, an optional point B with two radius
 * circles, and buttons for status, available orders, on-board pickup and driver info. Locations
 * come from lastLocationPrefs when the screen resumes or the map becomes ready, and later from
 * "location_update" broadcasts; each one is passed to addMyMarkerOnMap and the circle methods,
 * which check the point-B keys in appPrefs to decide whether overlays should exist. onResume sends
 * the driver to an order screen when storedOrderPrefs holds an active order, and only otherwise
 * registers the location receiver and the content observer; onPause removes them and clears both
 * handlers. Status changes, going offline and on-board pickup are sent to the server by AsyncTasks
 * that show a progress dialog and branch on the JSON "success" flag.
 */
package kg.onlinetaxi.main

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.media.AudioAttributes
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.afollestad.materialdialogs.MaterialDialog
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
import com.zcw.togglebutton.ToggleButton

import io.objectbox.Box
import io.objectbox.query.QueryBuilder

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import kg.onlinetaxi.Constants
import kg.onlinetaxi.R
import kg.onlinetaxi.bg.BackgroundWorkerService
import kg.onlinetaxi.db.Message
import kg.onlinetaxi.db.Message_
import kg.onlinetaxi.db.MyAddresses
import kg.onlinetaxi.db.MyAddresses_
import kg.onlinetaxi.db.Settlement
import kg.onlinetaxi.db.StudentsProvider
import kg.onlinetaxi.includes.model.MyAppCompatActivity
import kg.onlinetaxi.main.accept.InPlaceActivity
import kg.onlinetaxi.main.accept.OrderAcceptActivity
import kg.onlinetaxi.main.driver.ChooseAddressMapActivity
import kg.onlinetaxi.main.driver.DriverInfoActivity
import kg.onlinetaxi.retrofit.objects.SettlementsResponse
import kg.onlinetaxi.utils.ApiUrl
import kg.onlinetaxi.utils.HF
import kg.onlinetaxi.utils.MyApp

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is also the map callback, so googleMap stays null until onMapReady runs and every
 * map method checks it before drawing.
 */
class MainActivity : MyAppCompatActivity(), OnMapReadyCallback {
    /**
     * Request code for ChooseAddressMapActivity. An OK result reruns onResume, which rebuilds the
     * point-B overlays from whatever is then stored in appPrefs.
     */
    private val CHOOSE_ADDRESS_CODE = 2398
    private var availableOrdersCount: TextView? = null
    private var notificationsCount: TextView? = null
    private var driverLayout: RelativeLayout? = null
    /**
     * All preference files are opened at the start of onCreate, before initEvents reads prefs and
     * the listeners read statusPrefs. Touching a lateinit field before that throws.
     */
    lateinit var prefs: SharedPreferences
    lateinit var appPrefs: SharedPreferences
    lateinit var cityPrefs: SharedPreferences
    lateinit var statusPrefs: SharedPreferences
    lateinit var storedOrderPrefs: SharedPreferences
    lateinit var authPrefs: SharedPreferences
    private var myStatusText: TextView? = null
    private var fromBoardLayout: LinearLayout? = null
    private var ordersLayout: RelativeLayout? = null
    private var txtUpdatePhotos: TextView? = null

    private var googleMap: GoogleMap? = null
    /**
     * Matches the location broadcasts handled by broadcastReceiver, whose extras carry the same
     * lastLocation_* keys as lastLocationPrefs.
     */
    private val intentFilter = IntentFilter("location_update")
    /**
     * Last known driver position, rebuilt from lastLocationPrefs or from broadcast extras. Every
     * overlay method draws nothing while it is null.
     */
    private var myLastLocation: Location? = null
    /**
     * Created once by addMyMarkerOnMap and moved in place after that. moveMapToAB and
     * isMyMarkerInScreen read its position.
     */
    var driverCarMarker: Marker? = null
    /**
     * These circles and the point-B marker exist only while appPrefs holds
     * FILTER_ORDERS_TO_MY_POINT_LAT. When the key is gone, the add methods remove them and set
     * them back to null.
     */
    private var driverCarMarkerCircle: Circle? = null
    private var pointBMarker: Marker? = null
    private var pointBMarkerCircle: Circle? = null

    var startPosition: LatLng? = null
    var endPosition: LatLng? = null
    var lat = 0.0
    var lng = 0.0
    var fraction = 0f

    /**
     * Overwritten by the camera idle listener, so later automatic recentring keeps the zoom level
     * the driver last chose.
     */
    private var CURRENT_ZOOM = 16f
    private var myStatusToggle: ToggleButton? = null
    /**
     * "12" when the toggle is on and "0" when it is off. UpdateStatusAsyncT sends it, and it is
     * copied into statusPrefs only after the server reports success. The click handlers test
     * statusPrefs, not this field, so they act on the last confirmed status.
     */
    private var STATUS = "12"
    /**
     * ObjectBox box of messages. updateNotification counts its unread rows, so it must be assigned
     * before the first call to updateNotification.
     */
    private var messageBox: Box<Message>? = null

    /**
     * Used only to post the first blink tick from onResume; the ticks after that run on handler.
     */
    private val blinkPointACircleHandler = Handler()

    /**
     * Both channels are created by createChannels with the same sound, lights and vibration; only
     * the ids and names differ.
     */
    val ANDROID_CHANNEL_ID = "taxi_max_importance"
    val ANDROID_CHANNEL_ID2 = "high_importance_channel_id"
    val ANDROID_CHANNEL_NAME = "TAXI MAX IMPORTANCE CHANNEL"
    val ANDROID_CHANNEL_NAME2 = "TAXI MAX IMPORTANCE CHANNEL2"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messageBox =
            (application as MyApp).boxStore.boxFor(Message::class.java)
        logEvent()
        appPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", Context.MODE_PRIVATE)
        prefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew", Context.MODE_PRIVATE)
        cityPrefs = getSharedPreferences("city_prefs", Context.MODE_PRIVATE)
        statusPrefs = getSharedPreferences("status_prefs", Context.MODE_PRIVATE)
        storedOrderPrefs =
            getSharedPreferences("order_save_preferences", Context.MODE_PRIVATE)
        authPrefs = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        setContentView(R.layout.activity_main)

        // STATUS is taken from the stored toggle before initEvents runs, because initEvents sends
        // it to the server straight away.
        STATUS = if (prefs.getBoolean("status_toggle", false)) "12" else "0"

        // initView must run before initEvents: initEvents uses the views it looks up with !!, and
        // it would throw if they were still null.
        initView()
        initEvents()

        createChannels()

        // Runs asynchronously. The rest of onCreate does not wait for it to finish.
        loadSettlements();
    }

    /**
     * Replaces every stored Settlement with the list from the server. An unsuccessful response, a
     * null data list or a network failure leaves the stored rows as they are. An empty list still
     * clears the box and leaves it empty.
     */
    private fun loadSettlements() {
        (application as MyApp).getApiService()!!.getSettlements().enqueue(object : Callback<SettlementsResponse> {
            override fun onResponse(
                call: Call<SettlementsResponse>,
                response: Response<SettlementsResponse>
            ) {
                // Both checks must pass before removeAll runs, so a failed reply can never wipe
                // the stored settlements.
                if (response.isSuccessful && response.body()?.data != null) {
                    val box = (application as MyApp).boxStore.boxFor(Settlement::class.java)
                    box.removeAll()
                    response.body()?.data?.forEach {
                        box.put(Settlement(null, it.id, it.name, it.points))
                    }
                }
            }

            // A failure only produces a debug toast. No retry is made, and the settlements from an
            // earlier load stay in use.
            override fun onFailure(call: Call<SettlementsResponse>, t: Throwable) {
                HF.showDebugToast(mContext, t.message)
            }
        })
    }

    /**
     * Does nothing below API 26, where channels do not exist. On API 26 and later, creating a
     * channel whose id already exists does not change its sound, importance or lights, so edits to
     * these settings reach only installs that do not have the channel yet.
     */
    private fun createChannels() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // Points at the raw sound resource of this package, so the channel plays that file
            // instead of the default notification sound.
            val notificationSoundUri: Uri =
                Uri.parse(
                    "android.resource://"
                            + applicationContext.packageName
                            + "/" + R.raw.sygnal
                )
            // Marking the sound as alarm usage puts it on the alarm audio stream rather than the
            // notification stream.
            val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build()
            // create android channel
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val androidChannel = NotificationChannel(
                ANDROID_CHANNEL_ID,
                ANDROID_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            androidChannel.setSound(notificationSoundUri, audioAttributes)
            // Sets whether notifications posted to this channel should display notification lights
            androidChannel.enableLights(true)
            // Sets whether notification posted to this channel should vibrate.
            androidChannel.enableVibration(true)
            // Sets the notification light color for notifications posted to this channel
            androidChannel.lightColor = Color.YELLOW
            // Sets whether notifications posted to this channel appear on the lockscreen or not
            androidChannel.lockscreenVisibility =
                Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(androidChannel)


            val androidChannel2 = NotificationChannel(
                ANDROID_CHANNEL_ID2,
                ANDROID_CHANNEL_NAME2,
                NotificationManager.IMPORTANCE_HIGH
            )
            androidChannel2.setSound(notificationSoundUri, audioAttributes)
            // Sets whether notifications posted to this channel should display notification lights
            androidChannel2.enableLights(true)
            // Sets whether notification posted to this channel should vibrate.
            androidChannel2.enableVibration(true)
            // Sets the notification light color for notifications posted to this channel
            androidChannel2.lightColor = Color.YELLOW
            // Sets whether notifications posted to this channel appear on the lockscreen or not
            androidChannel2.lockscreenVisibility =
                Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(androidChannel2)
        }
    }

    /**
     * Recentres on the driver at CURRENT_ZOOM once both the map and a location are known. While a
     * point-B marker exists, automatic calls leave the camera on the A–B view, and only a click on
     * the location button (fromClick) recentres.
     */
    private fun moveMapToMyLocation(fromClick: Boolean = false) {
        if (googleMap != null && myLastLocation != null) {
            if (pointBMarker == null || fromClick) {
                googleMap!!.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude),
                        CURRENT_ZOOM
                    )
                )
            }
        }
    }

    /**
     * Fits the camera to the car and point B. The padding is 20% of the screen width; on a 1080 px
     * wide screen that is (1080 * 0.2).toInt() = 216 px on each side.
     */
    private fun moveMapToAB() {
        Log.e(
            MyApp.LOG_TAG,
            (driverCarMarker != null).toString() + " " + (pointBMarker != null).toString()
        )
        if (googleMap != null && driverCarMarker != null && pointBMarker != null) {
            val builder = LatLngBounds.Builder()
            val bounds = builder.include(driverCarMarker!!.position)
                .include(pointBMarker!!.position)
                .build()
            // Passing the screen width and height lets the bounds update be built even before the
            // map view has been measured. If the update still throws, the code falls back to a
            // plain recentre.
            try {
                val width = resources.displayMetrics.widthPixels
                val height = resources.displayMetrics.heightPixels
                googleMap!!.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        bounds,
                        width,
                        height,
                        (width * 0.2).toInt()
                    )
                )
            } catch (ex: Exception) {
                moveMapToMyLocation()
            }
        }
    }

    /**
     * Wires all fixed listeners, applies the stored toggle state, and then starts the service and
     * sends the status once per activity creation.
     */
    private fun initEvents() {
        val myLocationImage = findViewById<ImageView>(R.id.show_my_location_image)
        // Recentres even when point B is set, because the call passes fromClick = true.
        myLocationImage.setOnClickListener { v ->
            v.startAnimation(
                AnimationUtils.loadAnimation(
                    applicationContext,
                    R.anim.blinking_anim
                )
            )
            moveMapToMyLocation(fromClick = true)
        }

        val layerToggleImg = findViewById<ImageView>(R.id.layer_toggle_img)
        // Switches between the hybrid and normal map types. Only the normal type carries the
        // HF.dbGisMap layer, so the layer is added when switching to normal and deleted when
        // switching to hybrid.
        layerToggleImg.setOnClickListener {
            if (googleMap != null) {
                if (googleMap!!.mapType == GoogleMap.MAP_TYPE_HYBRID) {
                    googleMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                    HF.dbGisMap(googleMap, mContext)
                } else {
                    googleMap!!.mapType = GoogleMap.MAP_TYPE_HYBRID
                    HF.deleteDbGisMap(googleMap)
                }
            }
        }

        // Each change is saved to prefs, restarts the service through foregroundService and sends
        // the new STATUS to the server. statusPrefs changes only when that request succeeds.
        myStatusToggle!!.setOnToggleChanged { on ->
            if (on) {
                myStatusText!!.setText(R.string.on_line)
                STATUS = "12"
            } else {
                myStatusText!!.setText(R.string.busy)
                STATUS = "0"
            }
            prefs.edit().putBoolean("status_toggle", on).apply()
            foregroundService()
            UpdateStatusAsyncT().execute()
        }

        // Puts the toggle in its stored position. The two calls that follow send the current
        // STATUS regardless of whether this fires the listener.
        if (prefs.getBoolean("status_toggle", false)) {
            myStatusToggle!!.toggleOn()
        } else {
            myStatusToggle!!.toggleOff()
        }

        foregroundService()
        UpdateStatusAsyncT().execute()

        // The pickup confirmation runs GetFromOnboard only when the confirmed status is "12".
        // Otherwise the dialog offers to switch the toggle on, which sends a status update; the
        // driver then has to tap again.
        fromBoardLayout!!.setOnClickListener {
            if (statusPrefs.getString("status", "") == "12") { // Если статус активный
                val dialog: AlertDialog
                val builder = AlertDialog.Builder(
                    mContext
                )
                builder.setMessage("Взять заказ с борта?")
                builder.setPositiveButton(
                    "Да"
                ) { dialog, which -> GetFromOnboard().execute() }
                builder.setNegativeButton(
                    "Нет",
                    null
                )
                dialog = builder.create()
                dialog.show()
            } else {
                val dialog: AlertDialog
                val builder = AlertDialog.Builder(
                    mContext
                )
                builder.setMessage("Ваш текущий статус \"Занят\", чтобы взять заказ сделайте ваш статус \"На линии\"")
                builder.setPositiveButton(
                    "Изменить статус"
                ) { dialog, which -> myStatusToggle!!.toggleOn() }
                builder.setNegativeButton("Назад", null)
                dialog = builder.create()
                dialog.show()
            }
        }

        // Opens the available orders list only for the confirmed status "12", with the same
        // switch-status dialog otherwise.
        ordersLayout!!.setOnClickListener {
            if (statusPrefs.getString("status", "") == "12") { // Если статус активный
                startActivity(Intent(mContext, AvailableOrdersActivity::class.java))
            } else {
                val dialog: AlertDialog
                val builder = AlertDialog.Builder(
                    mContext
                )
                builder.setMessage("Ваш текущий статус \"Занят\", чтобы увидеть заказы сделайте ваш статус \"На линии\"")
                builder.setPositiveButton(
                    "Изменить статус"
                ) { dialog, which -> myStatusToggle!!.toggleOn() }
                builder.setNegativeButton("Назад", null)
                dialog = builder.create()
                dialog.show()
            }
        }

        // Both entries open DriverInfoActivity with DRIVER_INFO_REQUEST_CODE. An OK result from it
        // makes onActivityResult run ExitAppAsync.
        driverLayout!!.setOnClickListener { startActivityForResult(Intent(mContext, DriverInfoActivity::class.java), DRIVER_INFO_REQUEST_CODE) }
        txtUpdatePhotos!!.setOnClickListener { startActivityForResult(Intent(mContext, DriverInfoActivity::class.java), DRIVER_INFO_REQUEST_CODE) }
    }

    /**
     * On API 26 and later the service has to be started with startForegroundService, and the
     * platform then expects it to call startForeground promptly.
     */
    private fun foregroundService() {
        val serviceIntent = Intent(
            mContext, BackgroundWorkerService::class.java
        )
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }

    /**
     * Only requests the map. onMapReady arrives later, so googleMap may still be null while
     * onResume runs. The layout must contain map_view, or the !! throws.
     */
    private fun initView() {
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment?
        mapFragment!!.getMapAsync(this@MainActivity)

        myStatusToggle = findViewById<ToggleButton>(R.id.status_toggle)
        availableOrdersCount = findViewById<TextView>(R.id.available_orders_count)
        notificationsCount = findViewById<TextView>(R.id.notifications_count)
        myStatusText = findViewById<TextView>(R.id.status_text)
        txtUpdatePhotos = findViewById<TextView>(R.id.txt_update_photos)
        fromBoardLayout = findViewById<LinearLayout>(R.id.from_board_layout)
        ordersLayout = findViewById<RelativeLayout>(R.id.orders_layout)
        driverLayout = findViewById<RelativeLayout>(R.id.driver_layout)
    }

    /**
     * Back never finishes the screen directly. It always asks whether to close the shift or just
     * minimise.
     */
    override fun onBackPressed() {
        exitAppDialog()
    }

    /**
     * The negative button closes the shift on the server through ExitAppAsync. The positive button
     * only moves the task to the background, which leaves the service and the driver's status
     * untouched.
     */
    fun exitAppDialog() {
        MaterialDialog(mContext)
            .negativeButton(text = "ДА") {
                ExitAppAsync().execute()
            }
            .title(text = "Закрытие смены")
            .message(text = "Вы действительно хотите закрыть смену?")
            .positiveButton(text = "Просто свернуть") {
                moveTaskToBack(true)
            }
            .show()
    }

    /**
     * The three calls share one try block. When onResume returned before registering
     * broadcastReceiver, unregisterReceiver throws and the observer is not unregistered here. The
     * handler clearing below still removes every pending runnable, including staticCarRunnable.
     */
    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(broadcastReceiver)
            contentResolver.unregisterContentObserver(myObserver!!)
            stopRepeatingTask()
        } catch (e: Exception) {
            //Nothing
        }
        // Clearing both handlers ends the blink cycle, the pending follow-marker recentre and the
        // car runnable, because each of them reposts only through these handlers.
        handler.removeCallbacksAndMessages(null)
        blinkPointACircleHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Registered for "new_message" broadcasts so the unread badge updates even while the screen is
     * paused but still visible.
     */
    override fun onStart() {
        super.onStart()
        try {
            registerReceiver(mMessageReceiver, mIntentFilter)
        } catch (e: Exception) {
            //Nothing
        }
    }

    override fun onStop() {
        try {
            unregisterReceiver(mMessageReceiver)
        } catch (e: Exception) {
            //Nothing
        }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // A manual rerun of onResume restarts the blink rather than adding a second cycle.
        handler.removeCallbacks(blinkingPointACircleRunnable)
        blinkPointACircleHandler.removeCallbacks(blinkingPointACircleRunnable)
        blinkPointACircleHandler.postDelayed(blinkingPointACircleRunnable, 1000L)
        // The cancelled-order notice is shown once: its key is removed right after the dialog is
        // shown.
        if (statusPrefs.contains("ORDER_TO_ADDRESS_CANCELLED")) {
            MaterialDialog(mContext)
                .message(
                    text = "ЗАКАЗ ПО АДРЕСУ " + statusPrefs.getString(
                        "ORDER_TO_ADDRESS_CANCELLED",
                        ""
                    ) + " БЫЛ ОТМЕНЕН!"
                )
                .positiveButton(text = "Закрыть")
                .show()
            statusPrefs.edit().remove("ORDER_TO_ADDRESS_CANCELLED").apply()
        }

        // A non-empty customer_id means an order is in progress. The stored order_status picks the
        // screen, and this one finishes. Because of the return below, a status that matches none
        // of the cases leaves the screen showing without receivers, observer or overlays.
        if (storedOrderPrefs.getString("customer_id", "") != "") {
            when (storedOrderPrefs.getInt("order_status", 5)) {
                HF.ON_PLACE -> {
                    val intent = Intent(mContext, InPlaceActivity::class.java)
                    // Passes the saved start time on to the next screen. If none was saved, the
                    // current time is used.
                    intent.putExtra(
                        "start_page_order_time",
                        storedOrderPrefs.getLong(
                            "start_page_order_time",
                            System.currentTimeMillis()
                        )
                    )
                    startActivity(intent)
                    finish()
                }
                HF.ACCEPTED -> {
                    val intent = Intent(mContext, OrderAcceptActivity::class.java)
                    intent.putExtra(
                        "start_page_order_time",
                        storedOrderPrefs.getLong(
                            "start_page_order_time",
                            System.currentTimeMillis()
                        )
                    )
                    startActivity(intent)
                    finish()
                }
                // For on-board states the service is started first, then the trip screen opens.
                HF.CLIENT_ON_BOARD, HF.ON_BOARD -> {
                    startService(Intent(mContext, BackgroundWorkerService::class.java))
                    startActivity(Intent(mContext, OrderProcessActivity::class.java))
                    finish()
                }
            }
            return
        }

        // The photo notice is hidden unless at least one of the three required-photo flags in
        // authPrefs is set.
        txtUpdatePhotos!!.text = Html.fromHtml(getString(R.string.update_photos_required))
        txtUpdatePhotos!!.visibility = View.GONE
        if (
            authPrefs.getBoolean("car_photo_required", false) ||
            authPrefs.getBoolean("id_photo_required", false) ||
            authPrefs.getBoolean("tp_photo_required", false)
        ) {
            txtUpdatePhotos!!.visibility = View.VISIBLE
        }
        // broadcastReceiver and the observer exist only between onResume and onPause; a manual
        // rerun of onResume drops the earlier observer first. mMessageReceiver lives from onStart
        // to onStop.
        registerReceiver(broadcastReceiver, intentFilter)
        // The handler is created on the main thread, so the observer's onChange and the badge
        // updates it triggers run on the UI thread.
        val handler = Handler()
        myObserver?.let { contentResolver.unregisterContentObserver(it) }
        myObserver = MyObserver(handler)
        val uri =
            Uri.parse("content://" + "kg.onlinetaxi.vsetaxinew.db.StudentsProvider" + "/students")
        contentResolver.registerContentObserver(uri, true, myObserver!!)
        // Fills both badges right away instead of waiting for the first change notification.
        updateNotification()
        prefs.edit().putString("last_activity_name", "MainActivity").apply()

        // Restores the stored position whatever its age, so the car marker appears as soon as the
        // map is ready. If no provider was saved, the name "dummy" is used.
        if (lastLocationPrefs.contains("lastLocation_lat")) {
            val provider = lastLocationPrefs.getString("last_location_provider", "dummy")
            val location = Location(provider)
            location.latitude =
                lastLocationPrefs.getFloat("lastLocation_lat", 0f).toDouble()
            location.longitude =
                lastLocationPrefs.getFloat("lastLocation_lng", 0f).toDouble()
            location.bearing = lastLocationPrefs.getFloat("lastLocation_bearing", 0f)
            location.speed = lastLocationPrefs.getFloat("lastLocation_speed", 0f)
            location.accuracy = lastLocationPrefs.getFloat("lastLocation_accuracy", 0f)
            location.time =
                lastLocationPrefs.getLong("lastLocation_time", 0L)
            myLastLocation = location
            addMyMarkerOnMap()
        }

        startService(Intent(mContext, BackgroundWorkerService::class.java))

        // With the feature switched off, every point-B key is deleted, so the filter buttons stay
        // hidden and the overlay calls further down remove any leftover markers.
        if (!appPrefs.getBoolean("USE_FEATURE_ORDER_TO_MY_POINT", false)) {
            // Reset keys
            appPrefs.edit()
                .remove("FILTER_ORDERS_TO_MY_POINT")
                .remove("FILTER_ORDERS_TO_MY_POINT_LAT")
                .remove("FILTER_ORDERS_TO_MY_POINT_LON")
                .remove("FILTER_ORDERS_TO_MY_POINT_TITLE")
                .commit()
        }
        // All three filter buttons start hidden. The filter flag and the circle code then decide
        // which ones become visible.
        findViewById<Button>(R.id.orderStartPoint).visibility =
            View.GONE
        findViewById<Button>(R.id.orderToMyPoint).visibility =
            View.GONE
        findViewById<Button>(R.id.searchingCompanionOrders).visibility =
            View.GONE
        if (appPrefs.getBoolean("FILTER_ORDERS_TO_MY_POINT", false)) {
            findViewById<Button>(R.id.orderStartPoint).visibility =
                View.VISIBLE
            findViewById<Button>(R.id.orderToMyPoint).visibility =
                View.VISIBLE
            // Shows the chosen address title on the button, or the "set point B" text when no
            // title is stored.
            if (appPrefs.getString(
                    "FILTER_ORDERS_TO_MY_POINT_TITLE",
                    ""
                ) != ""
            ) {
                findViewById<Button>(R.id.orderToMyPoint).text =
                    appPrefs.getString("FILTER_ORDERS_TO_MY_POINT_TITLE", "")
            } else {
                findViewById<Button>(R.id.orderToMyPoint).setText(R.string.set_point_b)
            }
        } else {
            // With no point-B key stored, these three calls remove any overlays left over from an
            // earlier point B. The point-B marker goes first: addMyMarkerCircleOnMap recolours both
            // circles while it still exists.
            addPointBMarkerOnMap()
            addMyMarkerCircleOnMap()
            addPointBMarkerCircleOnMap()
        }

        // Only a position from the last 30 minutes (30 * 60 * 1000 = 1,800,000 ms) also draws the
        // driver's circle and the A–B view. Unlike the first restore, this one does not copy the
        // time field.
        if (lastLocationPrefs.contains("lastLocation_time")
            &&
            lastLocationPrefs.getLong("lastLocation_time", 0) > System.currentTimeMillis() - 30 * 60 * 1000
        ) {
            val provider = lastLocationPrefs.getString("last_location_provider", "")
            val location = Location(provider)
            location.latitude =
                lastLocationPrefs.getFloat("lastLocation_lat", 0f).toDouble()
            location.longitude =
                lastLocationPrefs.getFloat("lastLocation_lng", 0f).toDouble()
            location.bearing = lastLocationPrefs.getFloat("lastLocation_bearing", 0f)
            location.speed = lastLocationPrefs.getFloat("lastLocation_speed", 0f)
            location.accuracy = lastLocationPrefs.getFloat("lastLocation_accuracy", 0f)
            myLastLocation = location
            addMyMarkerOnMap()
            addMyMarkerCircleOnMap()
            if (appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
                addPointBMarkerOnMap()
                addPointBMarkerCircleOnMap()
                moveMapToAB()
            }
        }
        // Without point B the camera follows the driver. With point B both point-B overlays are
        // refreshed and the camera fits A and B.
        if (!appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
            moveMapToMyLocation()
        } else {
            addPointBMarkerOnMap()
            addPointBMarkerCircleOnMap()
            moveMapToAB()
        }

        // Clears the point-B location and title but keeps FILTER_ORDERS_TO_MY_POINT. The rerun of
        // onResume therefore still shows the filter buttons, and orderToMyPoint falls back to the
        // "set point B" text because the title key is gone. The overlays are removed by hand
        // first.
        findViewById<Button>(R.id.searchingCompanionOrders).setOnClickListener {
            appPrefs.edit()
                .remove("FILTER_ORDERS_TO_MY_POINT_LAT")
                .remove("FILTER_ORDERS_TO_MY_POINT_LON")
                .remove("FILTER_ORDERS_TO_MY_POINT_TITLE")
                .commit()
            if (pointBMarkerCircle != null) {
                pointBMarkerCircle!!.remove()
                pointBMarkerCircle = null
            }
            if (pointBMarker != null) {
                pointBMarker!!.remove()
                pointBMarker = null
            }
            if (driverCarMarkerCircle != null) {
                driverCarMarkerCircle!!.remove()
                driverCarMarkerCircle = null
            }
            onResume()
        }

        // Available only with the confirmed status "12". The listener is set again on every
        // onResume, and each call replaces the previous one.
        findViewById<Button>(R.id.orderToMyPoint).setOnClickListener {
            if (statusPrefs.getString("status", "") == "12") { // Если статус активный
                val myAddressesBox = (application as MyApp)
                    .boxStore.boxFor(MyAddresses::class.java);

                val addressBuilder = AlertDialog.Builder(mContext)
                addressBuilder.setTitle("Выберите адрес")
                val titles = ArrayList<CharSequence>()
                // Saved addresses are listed newest first by id. Rows with a null title are left
                // out of the dialog.
                val addresses = myAddressesBox
                    .query()
                    .order(MyAddresses_.id, QueryBuilder.DESCENDING)
                    .build()
                    .find()
                for (address in addresses) {
                    address.title?.let { t -> titles.add(t) }
                }
                // With no titled address, the dialog is skipped and the map picker opens directly.
                if (titles.isEmpty()) {
                    val intent = Intent(mContext, ChooseAddressMapActivity::class.java)
                    intent.putExtra(ChooseAddressMapActivity.TYPE_EXTRA, "new")
                    startActivityForResult(intent, CHOOSE_ADDRESS_CODE)
                    return@setOnClickListener
                }
                // The added entry is always last, so titles.lastIndex identifies it in the click
                // handler.
                titles.add("Выбрать новый адрес")
                addressBuilder.setItems(titles.toTypedArray()) { _, which ->
                    if (which == titles.lastIndex) {
                        val intent = Intent(mContext, ChooseAddressMapActivity::class.java)
                        intent.putExtra(ChooseAddressMapActivity.TYPE_EXTRA, "new")
                        startActivityForResult(intent, CHOOSE_ADDRESS_CODE)
                    } else {
                        // The chosen address is found again by its title. When titles repeat,
                        // whichever matching row findFirst returns supplies the point.
                        val address = myAddressesBox.query()
                            .equal(MyAddresses_.title, titles[which].toString())
                            .build()
                            .findFirst()
                        if (address != null) {
                            // Stores point B as floats together with the filter flag, then reruns
                            // onResume so the markers, circles and buttons are rebuilt from these
                            // keys.
                            appPrefs.edit()
                                .putFloat("FILTER_ORDERS_TO_MY_POINT_LAT", address.lat.toFloat())
                                .putFloat("FILTER_ORDERS_TO_MY_POINT_LON", address.lon.toFloat())
                                .putString("FILTER_ORDERS_TO_MY_POINT_TITLE", address.title)
                                .putBoolean("FILTER_ORDERS_TO_MY_POINT", true)
                                .commit()
                            onResume()
                        }
                    }
                }
                addressBuilder.setNegativeButton("Отменить", null)
                val addressDialog = addressBuilder.create()

                // The warning layout is shown first, and the address list opens only after OK.
                // Dismissing the warning any other way leaves point B unchanged.
                AlertDialog.Builder(mContext)
                    .setView(R.layout.driver_companion_warning)
                    .setPositiveButton("ок") { _, _ ->
                        addressDialog.show()
                    }.show()
            } else {
                AlertDialog.Builder(mContext)
                    .setMessage("Ваш текущий статус \"Занят\", чтобы взять заказ сделайте ваш статус \"На линии\"")
                    .setPositiveButton("Изменить статус") { _, _ -> myStatusToggle!!.toggleOn() }
                    .setNegativeButton("Назад", null)
                    .show()
            }
        }
    }

    /**
     * The available-orders count is the number of rows the StudentsProvider query returns; a null
     * cursor counts as 0. The unread count comes from the message box. Each badge is hidden when
     * its count is 0 or less.
     */
    private fun updateNotification() {
        var count = 0

        val c = contentResolver.query(
            StudentsProvider.CONTENT_URI, null, null, null, null
        )
        if (c != null) {
            count = c.count
            if (!c.isClosed) {
                c.close()
            }
        }

        availableOrdersCount!!.text = count.toString()
        if (count <= 0) {
            availableOrdersCount!!.visibility = View.GONE
        } else {
            availableOrdersCount!!.visibility = View.VISIBLE
        }

        count = messageBox!!.query().equal(Message_.read, false).build()
            .count().toInt()
        notificationsCount!!.text = count.toString()
        if (count <= 0) {
            notificationsCount!!.visibility = View.GONE
        } else {
            notificationsCount!!.visibility = View.VISIBLE
        }
    }

    /**
     * The first call centres the camera and creates the car marker, scaled 1.3×, anchored at its
     * centre, lying flat and rotated to the bearing. Later calls move and rotate the existing
     * marker and post staticCarRunnable at once. Every position is appended to polyLineList.
     */
    private fun addMyMarkerOnMap() {
        if (myLastLocation != null && googleMap != null) {
            val myLatLng = LatLng(
                myLastLocation!!.latitude,
                myLastLocation!!.longitude
            )

            polyLineList.add(myLatLng)
            if (driverCarMarker == null) {
                moveMapToMyLocation()
                val markerOptions = MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .icon(
                        BitmapDescriptorFactory.fromBitmap(
                            bitmapSizeByScale(
                                R.drawable.ic_online_taxi_car48,
                                1.3f
                            )
                        )
                    )
                    .position(myLatLng)
                    .rotation(myLastLocation!!.bearing)
                    .flat(true)
                driverCarMarker = googleMap!!.addMarker(markerOptions)
            } else {
                driverCarMarker!!.position = myLatLng
                driverCarMarker!!.rotation = myLastLocation!!.bearing
                handler.postDelayed(staticCarRunnable, 0)
            }
        }
    }

    /**
     * Draws the circle around the driver only while point B is set. Its radius in metres comes
     * from order_spread_radius, with HF.ORDER_TO_MY_POINT_RADIUS as the default. The blink
     * runnable calls this every second with alternating blinked values.
     */
    private fun addMyMarkerCircleOnMap(blinked: Boolean = false) {
        if (appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
            if (myLastLocation == null || googleMap == null) return
            val myLocation = LatLng(
                myLastLocation!!.latitude,
                myLastLocation!!.longitude
            )
            if (driverCarMarkerCircle == null) {
                driverCarMarkerCircle = googleMap!!.addCircle(
                    CircleOptions()
                        .center(myLocation)
                        .radius(appPrefs.getInt("order_spread_radius", HF.ORDER_TO_MY_POINT_RADIUS).toDouble())
                        .strokeWidth(1f)
                        .fillColor(0x6632CD32)
                )
            } else {
                driverCarMarkerCircle!!.center = myLocation
            }
        } else if (driverCarMarkerCircle != null) {
            driverCarMarkerCircle!!.remove()
            driverCarMarkerCircle = null
        }
        // The red button is reset on every call; the branches below then override it or switch to
        // the orange button.
        findViewById<Button>(R.id.orderToMyPoint).setBackgroundResource(
            R.color.app_red_half_transparent
        )
        // This relies on both circles existing whenever pointBMarker does. The callers create the
        // point-B marker and its circle back to back.
        if (pointBMarker != null) {
            findViewById<Button>(R.id.searchingCompanionOrders).visibility =
                View.VISIBLE
            // The brighter literals do not fit in an Int, so they are written as Long and toInt
            // keeps the low 32 bits as the signed colour value.
            driverCarMarkerCircle!!.fillColor = (if (blinked) 0x6632CD32L else 0xA832CD32L).toInt()
            pointBMarkerCircle!!.fillColor = (if (blinked) 0x66DB1919L else 0xA8DB1919L).toInt()
            findViewById<Button>(R.id.searchingCompanionOrders).setBackgroundResource(if (blinked) R.color.app_orange else R.color.app_orange_half_transparent)
        } else {
            findViewById<Button>(R.id.orderToMyPoint).setBackgroundResource(
                if (blinked) R.color.app_red else R.color.app_red_half_transparent
            )
        }
    }

    /**
     * Reads point B from the stored float keys; a missing longitude reads as 0. It waits for both
     * a location and the map even though the marker position does not use the location.
     */
    private fun addPointBMarkerOnMap() {
        if (appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
            if (myLastLocation == null || googleMap == null) return
            val pointB = LatLng(
                appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 0f).toDouble(),
                appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LON", 0f).toDouble()
            )
            if (pointBMarker == null) {
                val markerOptions = MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .icon(
                        BitmapDescriptorFactory.fromBitmap(
                            bitmapSizeByScale(
                                R.mipmap.ic_point_b_red,
                                1.1f
                            )
                        )
                    )
                    .position(pointB)
                    .flat(true)
                pointBMarker = googleMap!!.addMarker(markerOptions)
            } else {
                pointBMarker!!.position = pointB
            }
        } else if (pointBMarker != null) {
            pointBMarker!!.remove()
            pointBMarker = null
        }
    }

    /**
     * Same gating as the point-B marker. The radius uses the same preference as the driver's
     * circle, so both circles always have equal size.
     */
    private fun addPointBMarkerCircleOnMap() {
        if (appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
            if (myLastLocation == null || googleMap == null) return
            val pointB = LatLng(
                appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 0f).toDouble(),
                appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LON", 0f).toDouble()
            )
            if (pointBMarkerCircle == null) {
                pointBMarkerCircle = googleMap!!.addCircle(
                    CircleOptions()
                        .center(pointB)
                        .radius(appPrefs.getInt("order_spread_radius", HF.ORDER_TO_MY_POINT_RADIUS).toDouble())
                        .strokeWidth(1f)
                        .fillColor(0x66DB1919)
                )
            } else {
                pointBMarkerCircle!!.center = pointB
            }
        } else if (pointBMarkerCircle != null) {
            pointBMarkerCircle!!.remove()
            pointBMarkerCircle = null
        }
    }

    /**
     * Decodes the resource and scales it without filtering. Each side is rounded to whole pixels,
     * so a 100×60 bitmap at scale 1.3 becomes 130×78.
     */
    fun bitmapSizeByScale(
        drawable_id: Int,
        scale: Float
    ): Bitmap {
        val bitmap_original =
            BitmapFactory.decodeResource(resources, drawable_id)
        return Bitmap.createScaledBitmap(
            bitmap_original,
            Math.round(bitmap_original.width * scale),
            Math.round(bitmap_original.height * scale),
            false
        )
    }

    /**
     * The camera start is chosen in order: first city, then the saved city, then the last stored
     * location if there is one. An empty city list returns early, which leaves out the idle
     * listener, the markers and the location restore below.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        HF.dbGisMap(googleMap, mContext)
        if (Constants.citiesLocations.size == 0) return
        var CURRENT_LAT = Constants.citiesLocations.get(0).latitude
        var CURRENT_LON = Constants.citiesLocations.get(0).longitude
        val cityId = cityPrefs.getString("city", "")
        // The saved city is read as a 1-based numeric id, so "3" selects index 2; a missing or
        // non-numeric one keeps the first city. The bounds check uses CITIES.size but the lookup
        // uses citiesLocations, so the two lists have to line up.
        val cityIndex = (cityId!!.toIntOrNull() ?: 0) - 1
        if (cityIndex >= 0 && cityIndex < Constants.CITIES.size) {
            CURRENT_LAT = Constants.citiesLocations.get(cityIndex).latitude
            CURRENT_LON = Constants.citiesLocations.get(cityIndex).longitude
        }
        if (lastLocationPrefs.contains("lastLocation_lat")) {
            CURRENT_LAT = lastLocationPrefs.getFloat("lastLocation_lat", 0f).toDouble()
            CURRENT_LON = lastLocationPrefs.getFloat("lastLocation_lng", 0f).toDouble()
        }
        googleMap.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(CURRENT_LAT, CURRENT_LON),
                CURRENT_ZOOM
            )
        )
        // On every camera stop the zoom is saved. If the car is still on screen, a recentre on the
        // driver is scheduled 5 seconds later, so panning that keeps the car visible springs back.
        googleMap.setOnCameraIdleListener {
            CURRENT_ZOOM = googleMap.cameraPosition.zoom
            if (isMyMarkerInScreen()) {
                handler.postDelayed(followMyMarkerRunnable, 5000L)
            }
        }
        addMyMarkerOnMap()
        // Same 30-minute freshness rule as in onResume. A fresh position also draws the driver's
        // circle and, when point B is set, the A–B view.
        if (lastLocationPrefs.contains("lastLocation_time")
            &&
            lastLocationPrefs.getLong("lastLocation_time", 0) > System.currentTimeMillis() - 30 * 60 * 1000
        ) {
            val location = Location(
                lastLocationPrefs.getString("last_location_provider", "")
            )
            location.latitude = lastLocationPrefs.getFloat("lastLocation_lat", 0f).toDouble()
            location.longitude = lastLocationPrefs.getFloat("lastLocation_lng", 0f).toDouble()
            location.bearing = lastLocationPrefs.getFloat("lastLocation_bearing", 0f)
            location.speed = lastLocationPrefs.getFloat("lastLocation_speed", 0f)
            location.accuracy = lastLocationPrefs.getFloat("lastLocation_accuracy", 0f)
            myLastLocation = location
            addMyMarkerCircleOnMap()
            if (appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
                addPointBMarkerOnMap()
                addPointBMarkerCircleOnMap()
                moveMapToAB()
            }
        }
        if (!appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT")) {
            moveMapToMyLocation()
        } else {
            addPointBMarkerOnMap()
            addPointBMarkerCircleOnMap()
        }
    }

    /**
     * False when no car marker exists. Otherwise it tests the marker position against the bounds
     * currently visible on the map.
     */
    private fun isMyMarkerInScreen(): Boolean {
        return if (driverCarMarker != null) {
            googleMap!!.projection.visibleRegion
                .latLngBounds
                .contains(driverCarMarker!!.position)
        } else false
    }

    /**
     * Skipped while the activity is finishing or before the map exists. moveMapToMyLocation still
     * leaves the camera alone while point B is shown.
     */
    private val followMyMarkerRunnable: Runnable = Runnable {
        if (!isFinishing && googleMap != null) {
            moveMapToMyLocation()
        }
    }
    var polyLineList: MutableList<LatLng> = ArrayList()
    /**
     * Shared by the car runnable, the follow-marker recentre and the repeating blink ticks.
     * onPause clears all of them at once.
     */
    val handler = Handler()
    var valueAnimator = ValueAnimator.ofFloat(0f, 1f)
    /**
     * Posted by addMyMarkerOnMap every time an existing car marker moves, and removed by
     * stopRepeatingTask and by onPause.
     */
    val staticCarRunnable: Runnable = StaticCarRunnable(this)

    val blinkingPointACircleRunnable: Runnable = object : Runnable {
        override fun run() {
            // Only the first tick is posted on blinkPointACircleHandler. Each tick then reposts
            // itself on handler, so onPause clears both handlers to stop the cycle.
            handler.postDelayed(this, 1000L)
            // blinked is true on even whole seconds. For example, 12,345 ms gives 12 s, which is
            // even, so the brighter fills are used.
            addMyMarkerCircleOnMap((System.currentTimeMillis() / 1000) % 2 == 0L)
        }
    }

    fun stopRepeatingTask() {
        if (staticCarRunnable != null) {
            handler.removeCallbacks(staticCarRunnable)
        }
    }

    /**
     * An OK result from driver info closes the shift. An OK result from the address picker redraws
     * point B through onResume.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == DRIVER_INFO_REQUEST_CODE && resultCode == RESULT_OK) {
            ExitAppAsync().execute()
        }
        if (requestCode == CHOOSE_ADDRESS_CODE && resultCode == RESULT_OK) {
            onResume()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Observer
    private var myObserver: MyObserver? = null

    /**
     * The one-argument onChange forwards to the two-argument one, so both platform entry points
     * refresh the badges.
     */
    private inner class MyObserver(handler: Handler) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            this.onChange(selfChange, null)
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            updateNotification()
        }
    }

    private val mIntentFilter = IntentFilter("new_message")

    /**
     * Refreshes the badges on every "new_message" broadcast. It is registered from onStart to
     * onStop, so it also works while the screen is paused.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // Ignore broadcasts without an action
            val action = intent.action
                ?: return

            if (action == "new_message") {
                updateNotification()
            }
        }
    }

    /**
     * Builds a new Location from each broadcast. When the extras lack last_location_provider, no
     * fields are copied and the new Location keeps its defaults. Intents without extras are
     * ignored.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            if (extras != null) {
                myLastLocation = Location(extras.getString("last_location_provider", "dummy"))
                if (extras.containsKey("last_location_provider")) {
                    myLastLocation!!.latitude = extras.getFloat("lastLocation_lat", 0f).toDouble()
                    myLastLocation!!.longitude = extras.getFloat("lastLocation_lng", 0f).toDouble()
                    myLastLocation!!.bearing = extras.getFloat("lastLocation_bearing", 0f)
                    myLastLocation!!.speed = extras.getFloat("lastLocation_speed", 0f)
                    myLastLocation!!.accuracy = extras.getFloat("lastLocation_accuracy", 0f)
                    myLastLocation!!.time = extras.getLong("lastLocation_time", 0L)
                }
                addMyMarkerOnMap()
                addMyMarkerCircleOnMap()
            }
        }
    }

    // UpdateStatusAsyncT
    inner class UpdateStatusAsyncT : AsyncTask<Void?, Void?, String?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showProgressDialog()
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Nothing is touched once the activity is finishing; otherwise the progress dialog is
            // dismissed before the reply is parsed.
            if (isFinishing) return
            dismissProgressDialog()

            // Saves the status on success, otherwise shows an error toast
            try {
                val jsonObject = JSONObject(
                    result
                )
                val success = jsonObject.getBoolean("success")
                if (success) {
                    // Saves STATUS as it is when the reply arrives, and the click handlers read
                    // this value to gate orders and pickup.
                    statusPrefs.edit().putString("status", STATUS).apply()
                } else {
                    Toast.makeText(
                        applicationContext,
                        "Произошла ошибка! Попробуйте еще раз! ",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
            }
        }

        /**
         * Runs off the main thread. The auth token is read once, at the start. Any exception is
         * logged, and whatever was read so far, possibly empty, is returned for parsing.
         */
        override fun doInBackground(vararg arg0: Void?): String? {
            val response_message = StringBuilder()
            val authToken = authPrefs.getString("auth_token", "")
            try {
                val url = URL(ApiUrl.STATUS_API)
                val conn = url.openConnection() as HttpURLConnection
                conn.doOutput = true
                conn.doInput = true
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty(
                    "User-agent",
                    System.getProperty("http.agent")
                )
                conn.setRequestProperty("Authorization", authToken)
                val statusObj = JSONObject()
                statusObj.put("status", STATUS)
                val driverObj = JSONObject()
                driverObj.put("driver", statusObj)
                Log.d("LOG", driverObj.toString())
                val os = conn.outputStream
                val writer = BufferedWriter(
                    OutputStreamWriter(os, "UTF-8")
                )
                writer.write(driverObj.toString())
                writer.flush()
                writer.close()
                os.close()
                conn.connect()
                val rcode = conn.responseCode
                Log.d("rcode", rcode.toString())
                if (rcode == HttpURLConnection.HTTP_OK) {
                    val br = BufferedReader(
                        InputStreamReader(conn.inputStream)
                    )
                    var line: String?
                    while (br.readLine().also { line = it } != null) {
                        response_message.append(line)
                    }
                    br.close()
                } else if (rcode == HttpURLConnection.HTTP_UNAUTHORIZED || rcode == HttpURLConnection.HTTP_FORBIDDEN) {
                    sendBroadcast(Intent("show_session_expired"))
                    return ""
                } else {
                    val br = BufferedReader(
                        InputStreamReader(conn.errorStream)
                    )
                    var line: String?
                    while (br.readLine().also { line = it } != null) {
                        response_message.append(line)
                    }
                    br.close()
                }
                Log.d("Result ", response_message.toString())
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                Log.d("Kata", "Kata boldu 1")
            } catch (e: IOException) {
                e.printStackTrace()
                Log.d("Kata", "Kata boldu 2")
            } catch (e: JSONException) {
                e.printStackTrace()
                Log.d("Kata", "Kata boldu 3")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return response_message.toString()
        }
    }

    /**
     * Closes the shift with an empty POST body. On success it cancels every notification, saves
     * status "0", sends action_exit to the service if it is running, and finishes every activity
     * in the task. On failure the server's "data" text is shown.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class ExitAppAsync : AsyncTask<Void?, Void?, String?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showProgressDialog()
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (isFinishing) return
            try {
                dismissProgressDialog()
                val jsonObject = JSONObject(
                    result
                )
                val success = jsonObject.getBoolean("success")
                if (success) {
                    val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancelAll()
                    statusPrefs.edit().putString("status", "0").apply()
                    if (HF.isServiceRunning(mContext, BackgroundWorkerService::class.java)) {
                        val serviceIntent = Intent(mContext, BackgroundWorkerService::class.java)
                        serviceIntent.action = "action_exit"
                        startService(serviceIntent)
                    }
                    finishAffinity()
                } else {
                    val message = jsonObject.getString("data")
                    Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
            }
        }

        override fun doInBackground(vararg arg0: Void?): String? {
            val response_message = StringBuilder()
            val authToken = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
                .getString("auth_token", "")
            try {
                val url = URL(ApiUrl.DRIVER_SET_OFFLINE_STATUS_API)
                val conn = url.openConnection() as HttpURLConnection
                conn.doOutput = true
                conn.doInput = true
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty(
                    "User-agent",
                    System.getProperty("http.agent")
                )
                conn.setRequestProperty("Authorization", authToken)
                val os = conn.outputStream
                val writer = BufferedWriter(
                    OutputStreamWriter(os, "UTF-8")
                )
                writer.write("")
                writer.flush()
                writer.close()
                os.close()
                conn.connect()
                val rcode = conn.responseCode
                Log.d("rcode", rcode.toString())
                if (rcode == HttpURLConnection.HTTP_OK) {
                    val br = BufferedReader(
                        InputStreamReader(conn.inputStream)
                    )
                    var line: String?
                    while (br.readLine().also { line = it } != null) {
                        response_message.append(line)
                    }
                    br.close()
                } else if (rcode == HttpURLConnection.HTTP_UNAUTHORIZED || rcode == HttpURLConnection.HTTP_FORBIDDEN) {
                    sendBroadcast(Intent("show_session_expired"))
                    return ""
                } else if (conn.errorStream != null) {
                    val br = BufferedReader(
                        InputStreamReader(conn.errorStream)
                    )
                    var line: String?
                    while (br.readLine().also { line = it } != null) {
                        response_message.append(line)
                    }
                    br.close()
                }
                Log.d("Result ", response_message.toString())
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                Log.d("Kata", "Kata boldu 1")
            } catch (e: IOException) {
                e.printStackTrace()
                Log.d("Kata", "Kata boldu 2")
            }
            return response_message.toString()
        }
    }

    /**
     * Asks the server for an on-board order. On success the order is saved as active with status
     * ON_BOARD, so a later onResume of this screen sends the driver straight to
     * OrderProcessActivity.
     */
    private inner class GetFromOnboard : AsyncTask<String, String, String>() {
        var httpURLConnection: HttpURLConnection? = null
        override fun onPreExecute() {
            super.onPreExecute()
            showProgressDialog()
        }

        override fun doInBackground(vararg params: String?): String {
            val response_message = StringBuilder()
            val sharedPreferences =
                getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
            val authToken = sharedPreferences.getString(
                "auth_token",
                ""
            )
            try {
                val url = URL(ApiUrl.GET_BOARD_API)
                httpURLConnection = url.openConnection() as HttpURLConnection
                httpURLConnection!!.doOutput = true
                httpURLConnection!!.doInput = true
                httpURLConnection!!.requestMethod = "POST"
                httpURLConnection!!.setRequestProperty("Content-Type", "application/json")
                httpURLConnection!!.setRequestProperty(
                    "User-agent",
                    System.getProperty("http.agent")
                )
                httpURLConnection!!.setRequestProperty("Authorization", authToken)
                //Sending data
                val jsonObject = JSONObject()
                // Coordinates are sent only when the stored latitude is above 0. A missing key
                // reads as -1, and the body is then "{}".
                if (lastLocationPrefs.getFloat("lastLocation_lat", -1f) > 0) {
                    jsonObject.put("latitude", lastLocationPrefs.getFloat("lastLocation_lat", -1f))
                    jsonObject.put(
                        "longitude",
                        lastLocationPrefs.getFloat("lastLocation_lng", -1f)
                    )
                }
                val os = httpURLConnection!!.outputStream
                val writer = BufferedWriter(
                    OutputStreamWriter(os, "UTF-8")
                )
                writer.write(jsonObject.toString())
                writer.flush()
                writer.close()
                os.close()
                httpURLConnection!!.connect()
                val rcode = httpURLConnection!!.responseCode
                Log.d("rcode", rcode.toString())

                // reading data
                if (rcode == HttpURLConnection.HTTP_OK) {
                    val br = BufferedReader(InputStreamReader(httpURLConnection!!.inputStream))
                    var line: String?
                    while (br.readLine().also { line = it } != null) {
                        response_message.append(line)
                    }
                    br.close()
                } else if (rcode == HttpURLConnection.HTTP_UNAUTHORIZED || rcode == HttpURLConnection.HTTP_FORBIDDEN) {
                    sendBroadcast(Intent("show_session_expired"))
                    return ""
                } else {
                    val reader = BufferedReader(InputStreamReader(httpURLConnection!!.errorStream))
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response_message.append(line)
                    }
                    reader.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The connection is closed whether the exchange succeeded or threw.
                httpURLConnection!!.disconnect()
            }
            return response_message.toString()
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            if (isFinishing) return
            try {
                dismissProgressDialog()
                val jsonObject = JSONObject(
                    result
                )
                val success = jsonObject.getBoolean("success")
                if (success) {
                    // Saving order_id as customer_id is what onResume checks to detect an active
                    // order.
                    val orderId = jsonObject.getString("order_id")
                    val editor = storedOrderPrefs.edit()
                    editor.putString("customer_id", orderId)
                    editor.putInt("order_status", HF.ON_BOARD)
                    // tariff_id is optional. A null or non-integer value leaves order_tariff_id as
                    // it was stored before.
                    if (!jsonObject.isNull("tariff_id")) {
                        try {
                            editor.putInt("order_tariff_id", jsonObject.getInt("tariff_id"))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    editor.apply()
                    val intent = Intent(
                        mContext,
                        OrderProcessActivity::class.java
                    )
                    // The trip screen starts with a wait time of "0".
                    intent.putExtra("waitMinute", "0")
                    startActivity(intent)
                } else {
                    val message = jsonObject.getString("data")
                    Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
                }
            } catch (e: JSONException) {
                // Any reply that is not valid JSON, including the empty string from a
                // session-expired response, ends in the "try again later" toast.
                Log.e("JSONException", "Error: $e")
                Toast.makeText(
                    applicationContext,
                    "Попробуйте позже. ",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    fun logEvent() {
    }

    companion object {
        /**
         * Public so the request code stays the same wherever DriverInfoActivity is opened from
         * this screen.
         */
        const val DRIVER_INFO_REQUEST_CODE = 551
        private const val BATTERY_OPTIMIZATION_CODE = 724
    }
}
