/*
 * Lets the user pick a point on a map and saves it as a home, work or new address, depending on
 * the type extra. When the camera settles, a delayed runnable sends the map center to the backend,
 * and the first result's full name becomes the pending MPAddress. Typing in the search field
 * instead sends a delayed text search; its hits fill a popup menu, and picking one moves the
 * camera and sets the pending address directly. Both lookups share one Handler that is cleared
 * before every post, so only the latest input is sent, and doSearchOnMapIdle skips the lookup
 * after a camera move made by the code. Location broadcasts and a cached location draw a car
 * marker, and Done stores the pending address and finishes with RESULT_OK.
 */
package kg.onlinetaxi.main.driver

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.objectbox.query.QueryBuilder
import kg.onlinetaxi.R
import kg.onlinetaxi.db.MyAddresses
import kg.onlinetaxi.db.MyAddresses_
import kg.onlinetaxi.includes.Helper
import kg.onlinetaxi.includes.model.MyAppCompatActivity
import kg.onlinetaxi.retrofit.objects.Backend2GisResponse
import kg.onlinetaxi.retrofit.objects.TwoGisAddressResponse
import kg.onlinetaxi.retrofit.objects.TwoGisAddressTypingResponse
import kg.onlinetaxi.utils.HF
import kg.onlinetaxi.utils.MyApp
import kg.onlinetaxi.utils.helpers.markerBRedBitmap
import kg.onlinetaxi.utils.helpers.taxiCarBitmap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChooseAddressMapActivity : MyAppCompatActivity(), OnMapReadyCallback {

    /**
     * The pending choice that Done saves. It is null before any point is known and while a reverse
     * lookup is in flight, and in those cases Done does nothing.
     */
    private var mpaddress: MPAddress? = null

    private lateinit var appPrefs: SharedPreferences

    private lateinit var googleMap: GoogleMap
    /**
     * Created on the first camera move and then only repositioned to the camera target, so it
     * always marks the center of the screen.
     */
    private var chooseMarker: Marker? = null
    /**
     * Zoom used for every camera move made by the code. Idle events copy the user's zoom into it
     * once a location is known, and moveMapToMyLocation resets it to 16.
     */
    private var CURRENT_ZOOM = 16f

    /**
     * One-shot flag. Code sets it to false before moving the camera so the idle event that follows
     * skips the lookup, and the idle listener sets it back to true.
     */
    private var doSearchOnMapIdle = true

    /**
     * Latest trimmed text of the search field. The typing runnable reads it when it fires, not
     * when it is posted.
     */
    private var addressText: String = ""
    /**
     * Delay in milliseconds used before both kinds of lookup.
     */
    var getAddressDelay = 700
    /**
     * One main-thread handler serves both runnables. Every caller clears all of its messages
     * before posting, so at most one lookup is waiting at a time.
     */
    var getAddressHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Reads the camera target when it fires, so it uses the position the map held once it had been
     * still for the delay. It is only posted from the idle listener set in onMapReady, so
     * googleMap is already initialized.
     */
    var getAddressRunnable = Runnable {
        findAddressHttp(googleMap.cameraPosition.target)
    }
    var getAddressTypingRunnable = Runnable {
        // A trimmed, empty query sends no request, nor does one typed before the map is ready.
        if (!::googleMap.isInitialized || addressText.isEmpty()) return@Runnable
        findAddressTypingHttp(addressText)
    }

    /**
     * Reverse lookup of a point. A 404 meta code stores the point under the not-found text, a 200
     * code with items stores the first item's full name, and any other outcome leaves mpaddress
     * null.
     */
    private fun findAddressHttp(latLng: LatLng) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // Done stays hidden while a request is in flight and comes back in both callbacks. The
        // old point is dropped, so neither mid-lookup nor after a failed one can Done save it.
        findViewById<Button>(R.id.doneButton).visibility = View.GONE
        mpaddress = null
        findViewById<TextView>(R.id.addressTxt).text = "Определение адреса..."

        val apiService = (application as MyApp).getApiService()

        val jsonObject = JsonObject()
        // Coordinates are sent as strings, not numbers.
        jsonObject.addProperty("lat", latLng.latitude.toString())
        jsonObject.addProperty("lng", latLng.longitude.toString())
        jsonObject.addProperty("key", "YOUR_MAP_ADDRESS_KEY")
        val request: Call<Backend2GisResponse> = apiService!!.findAddressOnMap(jsonObject)
        request.enqueue(object : Callback<Backend2GisResponse> {
            override fun onResponse(call: Call<Backend2GisResponse>, response: Response<Backend2GisResponse>) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                findViewById<Button>(R.id.doneButton).visibility = View.VISIBLE
                if (response.isSuccessful) {
                    // A response that is not successful, or whose success flag is false, leaves
                    // mpaddress null. Done is shown again but does nothing when pressed.
                    if (response.body()?.success!!) {
                        // Once the activity is finishing, no views or state are touched.
                        if (isFinishing) {
                            return
                        }
                        try {
                            // The data field is decoded a second time into the address type. A
                            // parse error lands in the catch below and leaves mpaddress null.
                            val addressResponse = Gson().fromJson(response.body()!!.data, TwoGisAddressResponse::class.java)
                            // Even when no address is found, the coordinates can still be saved,
                            // using the not-found text as the title.
                            if (addressResponse.meta?.code == 404) {
                                findViewById<TextView>(R.id.addressTxt).text = "Адрес не найден"
                                mpaddress = MPAddress(latLng.latitude, latLng.longitude, "Адрес не найден")
                                return
                            }
                            // Any code other than 404 or 200 leaves the loading text on screen and
                            // no address to save.
                            if (addressResponse.meta?.code != 200) {
                                return
                            }
                            // Only the first item is used. A missing or empty list leaves
                            // mpaddress null.
                            addressResponse.result?.items?.let {
                                if (it.isNotEmpty()) {
                                    it.firstOrNull()?.let { add ->
                                        findViewById<TextView>(R.id.addressTxt).text = add.full_name
                                        mpaddress = MPAddress(latLng.latitude, latLng.longitude, add.full_name!!)
                                        return
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            override fun onFailure(call: Call<Backend2GisResponse>, t: Throwable) {
                HF.showDebugToast(mContext, t.message)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                findViewById<Button>(R.id.doneButton).visibility = View.VISIBLE
            }
        })
    }

    /**
     * Text search. Unlike findAddressHttp it does not clear mpaddress, so the previously chosen
     * point can still be saved while results load. The addressText parameter shadows the field and
     * holds the value the runnable read when it fired.
     */
    private fun findAddressTypingHttp(addressText: String) {

        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<Button>(R.id.doneButton).visibility = View.GONE
        findViewById<TextView>(R.id.addressTxt).text = "Определение адреса..."

        val apiService = (application as MyApp).getApiService()
        val jsonObject = JsonObject()
        jsonObject.addProperty("address", addressText)
        jsonObject.addProperty("key", "YOUR_TYPING_ADDRESS_KEY")
        val request: Call<Backend2GisResponse> = apiService!!.findAddressTyping(jsonObject)
        request.enqueue(object : Callback<Backend2GisResponse> {
            override fun onResponse(call: Call<Backend2GisResponse>, response: Response<Backend2GisResponse>) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                findViewById<Button>(R.id.doneButton).visibility = View.VISIBLE
                if (response.isSuccessful) {
                    if (response.body()?.success!!) {
                        if (isFinishing) {
                            return
                        }

                        try {
                            val twoGisAddressTypingResponse = Gson().fromJson(response.body()!!.data, TwoGisAddressTypingResponse::class.java)
                            if (twoGisAddressTypingResponse.meta?.code != 200) return

                            twoGisAddressTypingResponse.result?.items?.let {
                                if (it.isEmpty()) {
                                    // An empty result list shows a toast that names the query.
                                    Helper.showToast(mContext, getString(R.string.search_result_s_not_found, addressText))
                                } else {
                                    // The popup is anchored to the edit field, so the suggestions
                                    // drop down below it.
                                    val popup = PopupMenu(mContext, findViewById<AppCompatEditText>(R.id.addressEditText))
                                    // Items that lack a name or a selection geometry get no menu
                                    // entry.
                                    it.forEach { res ->
                                        if (res.address_name != null && res.geometry?.selection != null) popup.menu.add(res.address_name)
                                    }
                                    // Items are matched by title. If several items share the
                                    // clicked name, each runs the block in turn and the last one
                                    // sets mpaddress and the camera.
                                    popup.setOnMenuItemClickListener { item ->
                                        it.forEach { res ->
                                            if (res.address_name != null && res.address_name == item.title) {
                                                if (res.geometry != null && res.geometry?.selection != null) {
                                                    // Selection comes as "POINT(lng lat)"
                                                    val point = res.geometry!!.selection!!.replace("POINT(", "").replace(")", "").split(' ')
                                                    // The camera animation ends in an idle event.
                                                    // Clearing the flag stops that event from replacing
                                                    // the picked title with a reverse lookup.
                                                    doSearchOnMapIdle = false
                                                    val lng: Double = point.first().toDouble()
                                                    val lat: Double = point[1].toDouble()
                                                    googleMap.animateCamera(
                                                        CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), CURRENT_ZOOM)
                                                    )
                                                    // setText fires the TextWatcher, which posts a
                                                    // typing lookup that the next step then cancels.
                                                    findViewById<AppCompatEditText>(R.id.addressEditText).setText(item.title)
                                                    // The picked title is no new query.
                                                    getAddressHandler.removeCallbacksAndMessages(null)
                                                    findViewById<TextView>(R.id.addressTxt).text = item.title
                                                    mpaddress = MPAddress(lat, lng, item.title.toString())
                                                }
                                            }
                                        }
                                        // The keyboard is hidden on every click, even if no item
                                        // matched.
                                        hideKeyboard(this@ChooseAddressMapActivity)
                                        // Returning true marks the menu click as handled.
                                        true
                                    }
                                    popup.show()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            override fun onFailure(call: Call<Backend2GisResponse>, t: Throwable) {
                HF.showDebugToast(mContext, t.message)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                findViewById<Button>(R.id.doneButton).visibility = View.VISIBLE
            }
        })
    }

    /**
     * Hides the soft keyboard after a popup pick, using the window token of the focused view.
     */
    fun hideKeyboard(activity: Activity) {
        val imm: InputMethodManager = activity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view: View? = activity.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_home_map)
        // The caller must supply TYPE_EXTRA. Its value sets the label here, the starting camera
        // position in onMapReady and where Done stores the address.
        CURRENT_TYPE = intent.getStringExtra(TYPE_EXTRA)!!

        if (CURRENT_TYPE == "home") {
            findViewById<TextView>(R.id.addressTypeTxt).text = getString(R.string.my_home_address)
        } else if (CURRENT_TYPE == "work") {
            findViewById<TextView>(R.id.addressTypeTxt).text = getString(R.string.my_work_address)
        } else {
            findViewById<TextView>(R.id.addressTypeTxt).text = getString(R.string.my_new_address)
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // This is the same prefs file Done opens again. It holds the home, work and order-filter
        // keys.
        appPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", Context.MODE_PRIVATE)

        (supportFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment?)?.getMapAsync(this)

        findViewById<ImageView>(R.id.show_my_location_image).setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.blinking_anim))
            moveMapToMyLocation()
        }

        // The Done action and the Enter key only hide the keyboard. Searches are started by the
        // text watcher alone.
        findViewById<AppCompatEditText>(R.id.addressEditText).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                return if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val imm = this@ChooseAddressMapActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(this@ChooseAddressMapActivity.currentFocus?.windowToken, 0)
                    true
                } else {
                    false
                }
            }
        })
        findViewById<AppCompatEditText>(R.id.addressEditText).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_ENTER -> {
                            val imm = this@ChooseAddressMapActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(this@ChooseAddressMapActivity.currentFocus?.windowToken, 0)
                            return true
                        }
                    }
                }
                return false
            }
        })
        findViewById<AppCompatEditText>(R.id.addressEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Every edit restarts the timer and also cancels a pending map lookup. For example,
            // typing "abc" quickly posts three times but sends a single request, with "abc".
            override fun afterTextChanged(s: Editable?) {
                addressText = s.toString().trim()
                getAddressHandler.removeCallbacksAndMessages(null)
                getAddressHandler.postDelayed(getAddressTypingRunnable, getAddressDelay.toLong())
            }
        })

        // If mpaddress is null, the click does nothing.
        findViewById<Button>(R.id.doneButton).setOnClickListener {
            mpaddress?.let { add ->
                val prefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", Context.MODE_PRIVATE)
                when (CURRENT_TYPE) {
                    "new" -> {
                        val myAddressesBox = (application as MyApp).boxStore.boxFor(MyAddresses::class.java)
                        // A null id lets the box assign a new one.
                        myAddressesBox.put(MyAddresses(null, add.title, add.lat, add.lon))
                        // commit writes these filter keys before the pruning below runs. The
                        // coordinates are narrowed to Float for storage.
                        appPrefs.edit()
                            .putBoolean("FILTER_ORDERS_TO_MY_POINT", true)
                            .putFloat("FILTER_ORDERS_TO_MY_POINT_LAT", add.lat.toFloat())
                            .putFloat("FILTER_ORDERS_TO_MY_POINT_LON", add.lon.toFloat())
                            .putString("FILTER_ORDERS_TO_MY_POINT_TITLE", add.title).commit()
                        val addresses = myAddressesBox.query().order(MyAddresses_.id, QueryBuilder.DESCENDING).build().find()
                        // Keep only the three newest addresses
                        if (addresses.size > 3) {
                            // The query sorts by id from highest to lowest, so indices 0 to 2 are
                            // the three newest rows. With five rows, indices 3 and 4 are removed.
                            addresses.forEachIndexed { index, entity ->
                                if (index > 2) {
                                    myAddressesBox.remove(entity)
                                }
                            }
                        }
                    }
                    "home" -> {
                        // apply writes in the background. onMapReady reads these keys the next
                        // time the activity opens with this type.
                        prefs.edit().putFloat("HOME_LATITUDE", add.lat.toFloat())
                            .putFloat("HOME_LONGITUDE", add.lon.toFloat())
                            .putString("HOME_TITLE", add.title).apply()
                    }
                    "work" -> {
                        prefs.edit().putFloat("WORK_LATITUDE", add.lat.toFloat())
                            .putFloat("WORK_LONGITUDE", add.lon.toFloat())
                            .putString("WORK_TITLE", add.title).apply()
                    }
                }
                // The incoming intent is returned as the result data.
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        HF.dbGisMap(googleMap, mContext)

        // Fires on every frame of a camera move, so the marker follows the center continuously.
        googleMap.setOnCameraMoveListener {
            if (chooseMarker == null) {
                chooseMarker = googleMap.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(markerBRedBitmap(resources))).position(googleMap.cameraPosition.target))
            } else {
                chooseMarker!!.position = googleMap.cameraPosition.target
            }
        }
        googleMap.setOnCameraIdleListener {
            // The user's zoom is kept only once a device location is known.
            if (myLastLocation != null) CURRENT_ZOOM = googleMap.cameraPosition.zoom
            if (doSearchOnMapIdle) {
                // This also cancels a pending typing search, so a camera that has settled takes
                // priority over unfinished typing.
                getAddressHandler.removeCallbacksAndMessages(null)
                getAddressHandler.postDelayed(getAddressRunnable, getAddressDelay.toLong())
            }
            // Reset after every idle event, so only one lookup is ever skipped.
            doSearchOnMapIdle = true
        }

        // The cached location is used only if it was saved within the last 30 minutes, that is 30
        // × 60 × 1000 = 1,800,000 ms.
        if (lastLocationPrefs.contains("lastLocation_time") && lastLocationPrefs.getLong("lastLocation_time", 0) > System.currentTimeMillis() - 30 * 60 * 1000) {
            myLastLocation = Location(lastLocationPrefs.getString("last_location_provider", "")).apply {
                latitude = lastLocationPrefs.getFloat("lastLocation_lat", 0F).toDouble()
                longitude = lastLocationPrefs.getFloat("lastLocation_lng", 0F).toDouble()
                bearing = lastLocationPrefs.getFloat("lastLocation_bearing", 0F)
                speed = lastLocationPrefs.getFloat("lastLocation_speed", 0F)
                accuracy = lastLocationPrefs.getFloat("lastLocation_accuracy", 0F)
            }
            // Draws the car marker only. The camera moves to it below, and only for the "new"
            // type.
            addMyMarkerOnMap()
        }

        // "new" centers the map on the device location if one is known. Home and work restore the
        // saved point and title with no lookup, because the flag keeps the coming idle event from
        // overwriting them.
        when (CURRENT_TYPE) {
            "new" -> {
                moveMapToMyLocation()
            }
            "home" -> {
                if (appPrefs.contains("HOME_LATITUDE")) {
                    doSearchOnMapIdle = false
                    val lat = appPrefs.getFloat("HOME_LATITUDE", 0F).toDouble()
                    val lon = appPrefs.getFloat("HOME_LONGITUDE", 0F).toDouble()
                    val title = appPrefs.getString("HOME_TITLE", "")!!

                    googleMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), CURRENT_ZOOM)
                    )
                    findViewById<TextView>(R.id.addressTxt).text = title
                    mpaddress = MPAddress(lat, lon, title)
                }
            }
            "work" -> {
                if (appPrefs.contains("WORK_LATITUDE")) {
                    doSearchOnMapIdle = false
                    val lat = appPrefs.getFloat("WORK_LATITUDE", 0F).toDouble()
                    val lon = appPrefs.getFloat("WORK_LONGITUDE", 0F).toDouble()
                    val title = appPrefs.getString("WORK_TITLE", "")!!

                    googleMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), CURRENT_ZOOM)
                    )
                    findViewById<TextView>(R.id.addressTxt).text = title
                    mpaddress = MPAddress(lat, lon, title)
                }
            }
        }
    }

    /**
     * Last known device position, taken from the cached prefs or from broadcasts. It stays null
     * until one of them supplies it.
     */
    private var myLastLocation: Location? = null

    /**
     * The car marker is created once, then only moved and rotated.
     */
    private var driverCarMarker: Marker? = null

    override fun onResume() {
        super.onResume()
        // The receiver is registered only while the activity is resumed.
        registerReceiver(broadcastReceiver, intentFilter)
        // A lookup queued before the pause does not run after resuming.
        getAddressHandler.removeCallbacksAndMessages(null)
    }

    override fun onPause() {
        super.onPause()
        getAddressHandler.removeCallbacksAndMessages(null)
        // If unregistering throws, the exception is ignored.
        try {
            unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * Handles "location_update" broadcasts by rebuilding myLastLocation from the extras.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            (intent.extras)?.let {
                // Without a provider key there is no location to draw.
                if (!it.containsKey("last_location_provider")) return
                myLastLocation = Location(it.getString("last_location_provider", "dummy")).apply {
                    if (it.containsKey("last_location_provider")) {
                        latitude = it.getFloat("lastLocation_lat", 0F).toDouble()
                        longitude = it.getFloat("lastLocation_lng", 0F).toDouble()
                        bearing = it.getFloat("lastLocation_bearing", 0F)
                        speed = it.getFloat("lastLocation_speed", 0F)
                        accuracy = it.getFloat("lastLocation_accuracy", 0F)
                        time = it.getLong("lastLocation_time", 0)
                    }
                }
                // Redraws the car marker without moving the camera.
                addMyMarkerOnMap()
            }
        }
    }

    /**
     * Does nothing until both the map and a location exist. A location that arrives before the map
     * is ready is drawn later, when onMapReady runs.
     */
    private fun addMyMarkerOnMap() {
        if (myLastLocation != null && ::googleMap.isInitialized) {
            val myLatLng = LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude)
            if (driverCarMarker == null) {
                // The marker is anchored at its center and drawn flat, so rotating it by the
                // bearing turns the car in place on the map.
                driverCarMarker = googleMap.addMarker(
                    MarkerOptions()
                        .anchor(0.5F, 0.5F).icon(
                            BitmapDescriptorFactory.fromBitmap(taxiCarBitmap(resources))
                        )
                        .position(myLatLng)
                        .rotation(myLastLocation!!.bearing)
                        .flat(true))
            } else {
                driverCarMarker!!.position = myLatLng
                driverCarMarker!!.rotation = myLastLocation!!.bearing
            }
        }
    }

    /**
     * Does nothing if the map or the location is missing. It resets the zoom to 16 and leaves
     * doSearchOnMapIdle as it is, so the idle event that follows looks up the address of the new
     * center.
     */
    private fun moveMapToMyLocation() {
        if (::googleMap.isInitialized && myLastLocation != null) {
            CURRENT_ZOOM = 16F
            googleMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(LatLng(myLastLocation!!.latitude, myLastLocation!!.longitude), CURRENT_ZOOM)
            )
        }
    }

    private val intentFilter = IntentFilter("location_update")

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Pressing Up returns RESULT_CANCELED and stores nothing.
            android.R.id.home -> {
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        val TYPE_EXTRA = "TYPE_EXTRA"
        /**
         * Kept in the companion, so it is shared by every instance of the activity and overwritten
         * in each onCreate.
         */
        private var CURRENT_TYPE = ""
    }
    /**
     * The pending coordinates and title that Done saves.
     */
    data class MPAddress(var lat: Double, var lon: Double, var title: String)
}
