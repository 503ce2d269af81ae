/*
 * Backs a driver profile screen that, on every resume, fetches the driver's balance, rating,
 * contact data, document photo paths and tariff id from the server and fills the views, taking
 * tariff and settlement names from the local ObjectBox store. Tapping a document photo runs a
 * storage permission check, then a crop screen, then a background multipart upload; a successful
 * upload clears the matching required flag in auth_prefs and fetches the profile again. Picking a
 * settlement calls the API, replaces every stored Tariff, saves feature flags into the app prefs
 * and restarts the screen. The companion dialog and the shift-close button write prefs or set a
 * result and then finish, so the caller sees the change. A menu badge adds a stored event count to
 * the unread message count and is refreshed by broadcast while the screen is started.
 */
package kg.onlinetaxi.main.driver

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView
import com.google.gson.JsonObject

import io.objectbox.Box

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kg.onlinetaxi.R
import kg.onlinetaxi.db.Message
import kg.onlinetaxi.db.Message_
import kg.onlinetaxi.db.Settlement
import kg.onlinetaxi.db.Settlement_
import kg.onlinetaxi.db.Tariff
import kg.onlinetaxi.db.Tariff_
import kg.onlinetaxi.includes.Helper
import kg.onlinetaxi.includes.model.MyAppCompatActivity
import kg.onlinetaxi.retrofit.objects.DefaultApiResponse
import kg.onlinetaxi.retrofit.objects.SetSettlementResponse
import kg.onlinetaxi.utils.ApiUrl
import kg.onlinetaxi.utils.HF
import kg.onlinetaxi.utils.MyApp

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DriverInfoActivity : MyAppCompatActivity() {

    private var balanceText: TextView? = null

    private var ratingText: TextView? = null

    private var driverFIOText: TextView? = null

    private var phoneText: TextView? = null

    private var accountNumberText: TextView? = null

    private var boardText: TextView? = null

    private var imgDriverCar: ImageView? = null

    private var imgDriverId: ImageView? = null

    private var imgTechPasp: ImageView? = null

    /**
     * Passes the cropped car image from onActivityResult to the upload task, which reads it on a
     * background thread; it is set before the task starts.
     */
    private var mCropCarImageUri: Uri? = null

    /**
     * Same handoff for the ID photo, read by uploadIdImage.
     */
    private var mCropIdImageUri: Uri? = null

    /**
     * Same handoff for the third document photo, read by uploadTPImage.
     */
    private var mCropTPImageUri: Uri? = null

    private var btnHistory: Button? = null

    private var btnExit: Button? = null

    /**
     * Badge view taken from the menu's action view; it stays null until onCreateOptionsMenu runs,
     * and setBadge does nothing before then.
     */
    private var textEventCount: TextView? = null

    /**
     * Holds the auth token sent with every request here and the three photo-required flags that
     * gate the photo taps.
     */
    private var mAuthPrefs: SharedPreferences? = null

    /**
     * Same prefs file that the settlement change writes feature flags into and that holds the
     * companion filter keys.
     */
    private lateinit var appPrefs: SharedPreferences

    private var cityPrefs: SharedPreferences? = null

    private lateinit var statusPrefs: SharedPreferences

    private var messageBox: Box<Message>? = null

    private lateinit var settlementBox: Box<Settlement>

    /**
     * Request code checked in onActivityResult, where an OK result reloads the screen through
     * onResume.
     */
    private val CHOOSE_ADDRESS_CODE = 4231

    private val mIntentFilter = IntentFilter("new_message")

    /**
     * Registered only between onStart and onStop, so it updates the badge while the screen is
     * visible; the recount in onResume covers messages that arrive while it is stopped.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            if (action == "new_message") {
                setBadge()
            }
        }
    }

    /**
     * Prefs and boxes are set up before the layout, and the views found here are filled later by
     * the fetch that onResume starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cityPrefs = getSharedPreferences("city_prefs", Context.MODE_PRIVATE)
        mAuthPrefs = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        appPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", Context.MODE_PRIVATE)
        statusPrefs = getSharedPreferences("status_prefs", Context.MODE_PRIVATE)
        val app = application as MyApp
        messageBox = app.boxStore.boxFor(Message::class.java)
        settlementBox = app.boxStore.boxFor(Settlement::class.java)
        setContentView(R.layout.activity_driver_info)
        val actionBar = supportActionBar
        // The action bar is asserted non-null; its up arrow arrives as android.R.id.home in
        // onOptionsItemSelected.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setTitle("")

        balanceText = findViewById(R.id.balance) as TextView
        ratingText = findViewById(R.id.rating) as TextView
        driverFIOText = findViewById(R.id.driver_fio) as TextView
        boardText = findViewById(R.id.yourBortNumTV) as TextView
        phoneText = findViewById(R.id.yourPhoneTV) as TextView
        accountNumberText = findViewById(R.id.yourAccountNumber) as TextView
        // These three image views come from the vsetaxinew R class rather than kg.onlinetaxi.R.
        imgDriverCar = findViewById(kg.onlinetaxi.vsetaxinew.R.id.img_car) as ImageView
        imgDriverId = findViewById(kg.onlinetaxi.vsetaxinew.R.id.img_id) as ImageView
        imgTechPasp = findViewById(kg.onlinetaxi.vsetaxinew.R.id.img_teh_pasp) as ImageView

        btnExit = findViewById(R.id.button_exit_app) as Button

        val versionInfoTV: TextView = findViewById(R.id.versionInfo)
        // The full version name is inserted into a string resource whose text may carry HTML
        // markup, rendered by getSpannedText.
        val infoText = getString(
            R.string.app_version_update_txt,
            getString(R.string.full_version)
        )
        versionInfoTV.text = getSpannedText(infoText)

        // Tapping the version text opens the app's store page; if no app can open the link, the
        // exception is swallowed and nothing happens.
        findViewById<TextView>(R.id.versionInfo).setOnClickListener {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + "kg.onlinetaxi.vsetaxinew")
                    )
                )
            } catch (_: ActivityNotFoundException) {
            }
        }

        // The confirming choice sits on the negative button: only it sets RESULT_OK, passing back
        // the intent this screen was started with, and closes the screen, while the positive
        // button just dismisses the dialog.
        btnExit!!.setOnClickListener {
            MaterialDialog(mContext)
                .positiveButton(text = "НЕТ")
                .negativeButton(text = "ДА") {
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                .message(text = "Вы действительно хотите закрыть смену?")
                .title(text = "Закрытие смены")
                .show()
        }

        findViewById<TextView>(R.id.settlement_change).setOnClickListener {
            val builder = AlertDialog.Builder(mContext)
            builder.setTitle("Выбор города")
            builder.setNegativeButton("Отмена", null)
            // Titles are listed in the order the box returns its settlements.
            val settlements = settlementBox.all
            val settlementNames = settlements.map { it.title }.toTypedArray()
            // The tapped index is looked up in a second read of settlementBox.all, so both reads
            // must return settlements in the same order for i to pick the title the driver tapped.
            builder.setItems(settlementNames) { dialogInterface: DialogInterface, i: Int ->
                val clickedSettlement = settlementBox.all[i]

                val apiService = (application as MyApp).getApiService()
                val urlParameters = JsonObject()
                // The request carries the settlement's siteId, the server-side id, not its local
                // box id.
                urlParameters.addProperty("settlement_id", clickedSettlement.siteId)
                val changeSettlementCall = apiService!!.setSettlement(urlParameters)
                // Progress shows before the call is queued, and both callbacks dismiss it.
                showProgressDialog()
                changeSettlementCall.enqueue(object : Callback<SetSettlementResponse> {
                    override fun onResponse(
                        call: Call<SetSettlementResponse>,
                        response: Response<SetSettlementResponse>
                    ) {
                        dismissProgressDialog()
                        if (response.isSuccessful) {
                            // Only a body whose success is true goes on; a false or missing flag,
                            // a non-2xx status or a null body leave the screen unchanged with no
                            // message.
                            if (response.body()?.success != null && response.body()!!.success!!) {
                                val result = response.body()
                                if (result != null) {
                                    findViewById<TextView>(R.id.settlement_title).text =
                                        clickedSettlement.title
                                    val tariffBox = (application as MyApp).boxStore.boxFor(Tariff::class.java)
                                    val sharedPreferences = getSharedPreferences(
                                        "kg.onlinetaxi.vsetaxinew_app_prefs",
                                        Context.MODE_PRIVATE
                                    )
                                    // Every stored tariff is removed before the new ones are
                                    // written, so afterwards the box holds only the chosen
                                    // settlement's tariffs; a response without tariffs leaves the
                                    // box empty.
                                    tariffBox.removeAll()
                                    result.tariffs?.forEach {
                                        // Price fields are widened to Double for the Tariff
                                        // constructor while min_price passes through unchanged;
                                        // put returns the new box id, which is logged.
                                        val newId = tariffBox.put(
                                            Tariff(
                                                it.id,
                                                it.title,
                                                it.initial_price.toDouble(),
                                                it.per_km_price.toDouble(),
                                                it.wait_min_price.toDouble(),
                                                it.per_min_price.toDouble(),
                                                it.allowance.toDouble(),
                                                it.free_km.toDouble(),
                                                it.send_to_all_drivers,
                                                it.min_price
                                            )
                                        )
                                        Log.e(MyApp.LOG_TAG, "newId=$newId")
                                    }
                                    // These flags go into the same file as appPrefs; onResume
                                    // reads USE_FEATURE_ORDER_TO_MY_POINT from it to show or hide
                                    // the companion block.
                                    result.light_setting?.let { ls ->
                                        sharedPreferences
                                            .edit()
                                            .putBoolean(
                                                "USE_FEATURE_ORDER_TO_MY_POINT",
                                                ls.use_order_to_my_point
                                            )
                                            .putBoolean(
                                                "additional_order_acceptable",
                                                ls.taxi_additional_order_acceptable
                                            )
                                            .putInt(
                                                "order_spread_radius",
                                                ls.taxi_order_spread_radius
                                            )
                                            .apply()
                                    }

                                    // Restart the screen so it shows data for the new settlement;
                                    // the new one answers MainActivity's request 551 in its place
                                    startActivity(
                                        Intent(mContext, DriverInfoActivity::class.java)
                                            .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                                    )
                                    finish()
                                }
                            }
                        }
                    }

                    // A network failure only dismisses the progress and shows a debug toast;
                    // nothing is stored.
                    override fun onFailure(call: Call<SetSettlementResponse>, t: Throwable) {
                        dismissProgressDialog()
                        HF.showDebugToast(mContext, t.message)
                    }
                })
            }
            val alert = builder.create()
            alert.show()
        }

    }

    /**
     * Parses in compact mode on Android N and later and with the older one-argument call below
     * that.
     */
    private fun getSpannedText(text: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(text)
        }
    }

    /**
     * The badge lives inside the item's custom action view, which does not pass taps to
     * onOptionsItemSelected by itself, so its click listener forwards them; setBadge runs at once
     * because textEventCount was null until now.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_driver, menu)
        val item = menu.findItem(R.id.action_event)
        textEventCount = item.actionView?.findViewById<TextView>(R.id.count_badge)
        setBadge()
        item.actionView?.setOnClickListener { onOptionsItemSelected(item) }
        return true
    }

    /**
     * Runs on every return to the screen: it recounts the badge, reloads driver info from the
     * server and shows the companion block only when the feature flag is on.
     */
    override fun onResume() {
        super.onResume()
        setBadge()
        refresh()

        findViewById<LinearLayout>(R.id.companionOrderFeatureContainer).visibility = View.GONE
        if (appPrefs.getBoolean("USE_FEATURE_ORDER_TO_MY_POINT", false)) {
            findViewById<LinearLayout>(R.id.companionOrderFeatureContainer).visibility = View.VISIBLE
        } else {
            // With the feature off, any saved point filter is wiped with commit, which writes
            // synchronously before the method goes on.
            appPrefs.edit()
                .remove("FILTER_ORDERS_TO_MY_POINT")
                .remove("FILTER_ORDERS_TO_MY_POINT_LAT")
                .remove("FILTER_ORDERS_TO_MY_POINT_LON")
                .remove("FILTER_ORDERS_TO_MY_POINT_TITLE")
                .commit()
        }
    }

    /**
     * The badge shows the stored unread_events_count plus the number of Message rows with read
     * false. Example: 40 stored plus 70 unread gives 110, shown as 99; a total of 0 hides it.
     */
    private fun setBadge() {
        val eventsPrefs = getSharedPreferences("events", Context.MODE_PRIVATE)
        if (textEventCount != null) {
            var count = eventsPrefs.getInt("unread_events_count", 0)
            count += messageBox!!.query().equal(Message_.read, false)
                .build()
                .count()
                .toInt()
            textEventCount!!.text = Math.min(count, 99).toString()
            if (count == 0) {
                textEventCount!!.visibility = View.GONE
            } else {
                textEventCount!!.visibility = View.VISIBLE
            }
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // Failures are swallowed, so registering twice stays silent.
            registerReceiver(mMessageReceiver, mIntentFilter)
        } catch (ignored: Exception) {

        }
    }

    override fun onStop() {
        try {
            // Failures are swallowed, so unregistering a receiver that was never registered stays
            // silent.
            unregisterReceiver(mMessageReceiver)
        } catch (ignored: Exception) {

        }
        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_event -> {
                startActivity(Intent(mContext, TSChatActivity::class.java))
                return true
            }
            // The refresh item opens the store page rather than reloading data.
            R.id.action_refresh -> {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=kg.onlinetaxi.vsetaxinew")
                        )
                    )
                } catch (_: ActivityNotFoundException) {
                }

                return true
            }
            R.id.action_settings -> {
                startActivity(Intent(mContext, SettingsActivity::class.java))
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Starts a new getDriverInfo each time, since an AsyncTask instance can run only once;
     * offline, it only shows an alert and the views keep their old values.
     */
    private fun refresh() {
        if (HF.isOnline(mContext)) {
            getDriverInfo().execute()
        } else {
            val alert = android.app.AlertDialog.Builder(mContext)
            alert.setMessage("Пожалуйста, проверьте интернет-соединение.")
            alert.setPositiveButton("Ok ", null)
            alert.create().show()
        }
    }

    /**
     * Takes a View to match the onClick handler signature; the argument is not used.
     */
    fun clickOrderHistory(view: View?) {
        startActivity(Intent(mContext, HistoryActivity::class.java))
    }

    fun clickTechSupport(view: View?) {
        startActivity(Intent(mContext, TechSupportActivity::class.java))
    }

    fun clickBalanceHistory(view: View?) {
        startActivity(Intent(mContext, BalanceHistoryActivity::class.java))
    }

    /**
     * Does nothing unless auth_prefs marks a car photo as required; a successful upload clears
     * that flag, so later taps are ignored.
     */
    fun clickCarPhoto(view: View?) {
        val car_photo_required = mAuthPrefs!!.getBoolean("car_photo_required", false)
        if (car_photo_required) {
            if (hasWriteStoragePermission()) {
                // The crop screen fixes a 14:8 frame and scales the output to fit within 1000 by
                // 1000 pixels; the result comes back in onActivityResult with code 37.
                val builder = CropImage.activity()
                    .setAllowFlipping(false)
                    .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                    .setAspectRatio(14, 8)
                    .setActivityMenuIconColor(android.graphics.Color.BLACK)
                    .setActivityTitle(getString(R.string.car_photo))
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                startActivityForResult(builder.getIntent(mContext), 37)
            } else {
                // Without the grant it asks for HF.PERMISSIONS with code 100;
                // onRequestPermissionsResult calls this method again with a null view once all of
                // them are granted.
                ActivityCompat.requestPermissions(
                    this,
                    HF.PERMISSIONS,
                    100
                )
            }
        }
    }

    fun clickIdPhoto(view: View?) {
        // Same flow for the ID photo: flag id_photo_required, a 13:8 frame, crop code 38 and
        // permission code 101.
        val idPhotoRequired = mAuthPrefs!!.getBoolean("id_photo_required", false)
        if (idPhotoRequired) {
            if (hasWriteStoragePermission()) {
                val builder = CropImage.activity()
                    .setAllowFlipping(false)
                    .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                    .setAspectRatio(13, 8)
                    .setActivityMenuIconColor(android.graphics.Color.BLACK)
                    .setActivityTitle(getString(R.string.id_photo))
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                startActivityForResult(builder.getIntent(mContext), 38)
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    HF.PERMISSIONS,
                    101
                )
            }
        }
    }

    /**
     * Only Android 6 up to but not including 10 need the runtime WRITE_EXTERNAL_STORAGE grant; on
     * Q and later, and below M, it returns true without checking.
     */
    private fun hasWriteStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            true
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            true
        } else {
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun clickTehPasp(view: View?) {
        // Same flow for the third document: flag tp_photo_required, a square 1:1 frame, crop code
        // 39 and permission code 102.
        val tehPaspPhotoRequired = mAuthPrefs!!.getBoolean("tp_photo_required", false)
        if (tehPaspPhotoRequired) {
            if (hasWriteStoragePermission()) {
                val builder = CropImage.activity()
                    .setAllowFlipping(false)
                    .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                    .setAspectRatio(1, 1)
                    .setActivityMenuIconColor(android.graphics.Color.BLACK)
                    .setActivityTitle(getString(R.string.tp_photo))
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                startActivityForResult(builder.getIntent(mContext), 39)
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    HF.PERMISSIONS,
                    102
                )
            }
        }
    }

    /**
     * Each crop code stores its URI in the matching field and starts that field's upload task; a
     * cancelled crop, which returns neither OK nor the error code, does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 37) {
            val cropResult = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                // A null crop result or URI skips the upload without a message.
                CropImage.getActivityResult(data)?.uriContent?.let {
                    mCropCarImageUri = it
                    uploadCarImage().execute()
                    HF.showToast(mContext, R.string.updating_car_photo)
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                HF.showToast(mContext, cropResult?.error.toString())
            }
        } else if (requestCode == 38) {
            val cropResult = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val uri = CropImage.getActivityResult(data)?.uriContent
                // The field is set even when null, but the upload starts only for a non-null URI.
                mCropIdImageUri = uri
                if (uri != null) {
                    uploadIdImage().execute()
                    HF.showToast(mContext, R.string.updating_id_photo)
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                HF.showToast(mContext, cropResult?.error.toString())
            }
        } else if (requestCode == 39) {
            val cropResult = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                mCropTPImageUri = CropImage.getActivityResult(data)?.uriContent
                CropImage.getActivityResult(data)?.uriContent?.let {
                    mCropTPImageUri = it
                    uploadTPImage().execute()
                    HF.showToast(mContext, R.string.updating_tp_photo)
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                HF.showToast(mContext, cropResult?.error.toString())
            }
        } else if (requestCode == CHOOSE_ADDRESS_CODE && resultCode == Activity.RESULT_OK) {
            // Calls onResume directly, which reloads the profile and re-checks the companion flag.
            onResume()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is interrupted, counts as denied, so the
        // photo flow is not retried.
        val allGranted = grantResults.isNotEmpty() &&
                grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            100 -> if (allGranted) clickCarPhoto(null)
            101 -> if (allGranted) clickIdPhoto(null)
            102 -> if (allGranted) clickTehPasp(null)
        }
    }

    /**
     * Fetches the driver profile from CHECK_BALANCE_API on a background thread and fills the views
     * on the main thread; progress shows from onPreExecute until onPostExecute.
     */
    private inner class getDriverInfo : AsyncTask<String, String, String>() {

        lateinit var httpURLConnection: HttpURLConnection

        override fun onPreExecute() {
            super.onPreExecute()
            showProgressDialog()
        }

        override fun doInBackground(vararg args: String): String {
            val urlApi = ApiUrl.CHECK_BALANCE_API
            val result = StringBuilder()
            // The token is sent as the raw Authorization value; with no stored token an empty
            // string is sent.
            val authToken = mAuthPrefs!!.getString("auth_token", "")!!
            try {
                val url = URL(urlApi)
                httpURLConnection = url.openConnection() as HttpURLConnection
                httpURLConnection!!.setRequestProperty("Authorization", authToken)
                Log.e("url", urlApi)

                val rcode = httpURLConnection.responseCode
                Log.d("rcode", "$rcode")
                // The status decides what is read: 200 reads the body; 401 and 403 broadcast
                // show_session_expired and return an empty string, which then fails JSON parsing
                // in onPostExecute; any other code reads the error body into the same result.
                when (rcode) {
                    HttpURLConnection.HTTP_OK -> {
                        val `in` = BufferedReader(
                            InputStreamReader(
                                httpURLConnection.inputStream
                            )
                        )
                        var line: String?
                        while (`in`.readLine().also { line = it } != null) {
                            result.append(line)
                        }
                        `in`.close()
                    }
                    HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> {
                        sendBroadcast(Intent("show_session_expired"))
                        return ""
                    }
                    else -> {
                        val `in` = BufferedReader(
                            InputStreamReader(
                                httpURLConnection!!.errorStream
                            )
                        )
                        var line: String?
                        while (`in`.readLine().also { line = it } != null) {
                            result.append(line)
                        }
                        `in`.close()
                    }
                }
            } catch (e: Exception) {
                // Any exception keeps whatever was read so far, and a partial or empty string ends
                // in the error toast after parsing fails.
                e.printStackTrace()
            } finally {
                httpURLConnection!!.disconnect()
            }
            return result.toString()
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // Skipped while the screen is finishing, so a closing activity's views are not
            // touched.
            if (this@DriverInfoActivity.isFinishing) return

            dismissProgressDialog()
            try {
                val obj = JSONObject(result)
                // Continues only when success is true and the layout has my_tariffs_layout; the
                // list is cleared first so repeated refreshes do not stack duplicate rows.
                if (obj.getBoolean("success") && findViewById<LinearLayout>(R.id.my_tariffs_layout) != null) {
                    findViewById<LinearLayout>(R.id.my_tariffs_layout).removeAllViews()
                    // These keys are read with getString, so a missing one throws JSONException
                    // and the whole update stops with the error toast.
                    val board = obj.getString("board")
                    val phone = obj.getString("telephone")
                    val balance = obj.getString("balance")
                    val rating = if (!obj.isNull("rating")) obj.getString("rating") else ""
                    var carImageUrl = ""
                    if (!obj.isNull("car_image_url")) {
                        val car_image_url = obj.getString("car_image_url")
                        // A path containing missing.png is treated as no image and the URL part
                        // stays empty.
                        if (!car_image_url.contains("missing.png")) {
                            carImageUrl = obj.getString("car_image_url")
                        }
                    }
                    var idImageUrl = ""
                    if (!obj.isNull("id_image_url")) {
                        val id_image_url = obj.getString("id_image_url")
                        if (!id_image_url.contains("missing.png")) {
                            idImageUrl = obj.getString("id_image_url")
                        }
                    }
                    var tehPaspImageUrl = ""
                    if (!obj.isNull("tp_image_url")) {
                        val tp_image_url = obj.getString("tp_image_url")
                        if (!tp_image_url.contains("missing.png")) {
                            tehPaspImageUrl = obj.getString("tp_image_url")
                        }
                    }
                    val driverFIO = obj.getString("driver_name")

                    // The balance gets a currency suffix; the phone number is also shown as the
                    // account number.
                    balanceText!!.text = "$balance Сом"
                    ratingText!!.text = rating
                    driverFIOText!!.text = driverFIO
                    phoneText!!.text = phone
                    accountNumberText!!.text = phone
                    boardText!!.text = board

                    // With an empty path the URL is just ApiUrl.Base_Url; the placeholder shows
                    // while loading and the error drawable takes its place if the load fails.
                    val glideCar = Glide.with(mContext)
                        .load(ApiUrl.Base_Url + carImageUrl)
                        .placeholder(R.drawable.car_placeholder_text)
                        .error(R.drawable.car_placeholder_text)
                    glideCar.into(imgDriverCar!!)

                    val glideId = Glide.with(mContext)
                        .load(ApiUrl.Base_Url + idImageUrl)
                        .placeholder(R.drawable.id_card_text)
                        .error(R.drawable.id_card_text)
                    glideId.into(imgDriverId!!)

                    val glideTP = Glide.with(mContext)
                        .load(ApiUrl.Base_Url + tehPaspImageUrl)
                        .placeholder(R.drawable.teh_pasp_text)
                        .error(R.drawable.teh_pasp_text)
                    glideTP.into(imgTechPasp!!)

                    // A null tariff_id becomes 0, and 0 skips the whole tariff block, including
                    // the list of tariffs for all drivers.
                    val tariffId = if (!obj.isNull("tariff_id")) obj.getInt("tariff_id") else 0
                    if (tariffId != 0) {
                        val tariffBox = (application as MyApp).boxStore.boxFor(Tariff::class.java)
                        val allTariffs = tariffBox.all
                        Log.e(MyApp.LOG_TAG, "allTariffs count: ${allTariffs.size}")

                        // Matches on siteId, the server id, and shows the first match's title;
                        // with no match the region row keeps its layout visibility.
                        val tariffs = tariffBox.query().equal(Tariff_.siteId, tariffId.toLong()).build().find()
                        if (tariffs.size > 0) {
                            val tariff: Tariff = tariffs.get(0)
                            findViewById<TextView>(R.id.tariff_text).text = tariff.title
                            findViewById<LinearLayout>(R.id.region_layout).visibility = View.VISIBLE
                        }

                        // Each tariff flagged all_driver gets one centred 16sp row; for example
                        // title Base, initial_price 50.9 and per_km_price 12.5 give "Base 50 /
                        // 12", since toInt truncates.
                        val allDriverTariffs = tariffBox.query().equal(Tariff_.all_driver, true).build().find()
                        allDriverTariffs.forEach {
                            val tv = TextView(mContext)
                            tv.setTextColor(resources.getColor(R.color.black))
                            tv.gravity = Gravity.CENTER
                            tv.layoutParams =
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                )
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                            tv.text = "${it.title} ${it.initial_price.toInt()} / ${it.per_km_price.toInt()}"
                            findViewById<LinearLayout>(R.id.my_tariffs_layout).addView(tv)
                        }

                    }

                    // The settlement row shows only when more than one settlement is stored; an
                    // absent settlement_id, or a JSON null that getString returns as the text
                    // null, leaves the title as it was, and an unknown id blanks it.
                    if (settlementBox.count() > 1L) {
                        findViewById<LinearLayout>(R.id.settlement_layout).visibility = View.VISIBLE
                        if (obj.has("settlement_id") && obj.getString("settlement_id") != "null") {
                            val settlementId = obj.getInt("settlement_id")
                            val settlement = settlementBox.query().equal(Settlement_.siteId, settlementId.toLong()).build().findFirst()
                            findViewById<TextView>(R.id.settlement_title).text = settlement?.title
                        }
                    } else {
                        findViewById<LinearLayout>(R.id.settlement_layout).visibility = View.GONE
                    }
                } else {
                    // Shown when the server answers with success false.
                    Toast.makeText(applicationContext, "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show()
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
                Toast.makeText(applicationContext, "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Uploads the photo at mCropCarImageUri; on success it clears car_photo_required and reloads
     * the profile, and on failure it shows the data text as a toast.
     */
    private inner class uploadCarImage : AsyncTask<String, String, String>() {

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            if (this@DriverInfoActivity.isFinishing) return
            try {
                val obj = JSONObject(result)
                if (obj.getBoolean("success")) {
                    mAuthPrefs!!.edit().putBoolean("car_photo_required", false).apply()
                    refresh()
                } else {
                    val message = obj.getString("data")
                    Helper.showToast(mContext, message)
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
            }

        }

        /**
         * Reads the whole image into memory, decodes it and re-encodes it as JPEG at quality 70,
         * so the server gets JPEG whatever format the cropper wrote.
         */
        override fun doInBackground(vararg args: String): String {
            val client = OkHttpClient()
            val resolver = contentResolver
            val inputStream = resolver.openInputStream(mCropCarImageUri!!)
            val bitmap: Bitmap?
            val bytes = inputStream!!.readBytes()
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            // The form field driver[car] carries the bytes, named after the last segment of the
            // URI path.
            val requestBody: RequestBody? = MultipartBody.Builder()
                .addFormDataPart(
                    "driver[car]",
                    File(mCropCarImageUri!!.path).name,
                    RequestBody.create("image/jpeg".toMediaTypeOrNull(), baos.toByteArray())
                )
                .build()

            val requestBuild = Request.Builder()
            val auth_token = mAuthPrefs?.getString("auth_token", "")!!
            // Sent as a PATCH with the raw token as Authorization.
            val request = requestBuild
                .addHeader("Authorization", auth_token!!)
                .url(ApiUrl.UPDATE_DRIVER_CAR_API)
                .patch(requestBody!!)
                .build()

            // Only a 2xx response returns the server body; any other status or an IOException
            // returns the fallback JSON, whose unquoted keys org.json still parses, so
            // onPostExecute toasts its data text.
            try {
                val response = client.newCall(request).execute()
                if (response != null) {
                    if (response.isSuccessful) {
                        return response.body!!.string()
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return "{success: false, data: \"Произошла ошибка! Попробуйте позже. \"}"
        }
    }

    /**
     * Same flow as uploadCarImage for mCropIdImageUri: it sends the form field driver[license] to
     * UPDATE_DRIVER_CAR_API and clears id_photo_required on success.
     */
    private inner class uploadIdImage : AsyncTask<String, String, String>() {

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            if (this@DriverInfoActivity.isFinishing) return
            try {
                val obj = JSONObject(result)
                if (obj.getBoolean("success")) {
                    mAuthPrefs!!.edit().putBoolean("id_photo_required", false).apply()
                    refresh()
                } else {
                    val message = obj.getString("data")
                    Helper.showToast(mContext, message)
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
            }

        }

        override fun doInBackground(vararg args: String): String {
            val client = OkHttpClient()
            val resolver = contentResolver
            val inputStream = resolver.openInputStream(mCropIdImageUri!!)
            val bitmap: Bitmap?
            val bytes = inputStream!!.readBytes()
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            val requestBody: RequestBody? = MultipartBody.Builder()
                .addFormDataPart(
                    "driver[license]",
                    File(mCropIdImageUri!!.path).name,
                    RequestBody.create("image/jpeg".toMediaTypeOrNull(), baos.toByteArray())
                )
                .build()

            val requestBuild = Request.Builder()
            val auth_token = mAuthPrefs?.getString("auth_token", "")!!
            val request = requestBuild
                .addHeader("Authorization", auth_token!!)
                .url(ApiUrl.UPDATE_DRIVER_CAR_API)
                .patch(requestBody!!)
                .build()

            try {
                val response = client.newCall(request).execute()
                if (response != null) {
                    if (response.isSuccessful) {
                        return response.body!!.string()
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return "{success: false, data: \"Произошла ошибка! Попробуйте позже. \"}"
        }
    }

    /**
     * Same flow for mCropTPImageUri: it sends the form field driver[avatar] to
     * UPDATE_DRIVER_CAR_API and clears tp_photo_required on success.
     */
    private inner class uploadTPImage : AsyncTask<String, String, String>() {

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            if (this@DriverInfoActivity.isFinishing) return
            try {
                val obj = JSONObject(result)
                if (obj.getBoolean("success")) {
                    mAuthPrefs!!.edit().putBoolean("tp_photo_required", false).apply()
                    refresh()
                } else {
                    val message = obj.getString("data")
                    Helper.showToast(mContext, message)
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
            }

        }

        override fun doInBackground(vararg args: String): String {
            val client = OkHttpClient()
            val resolver = contentResolver
            val inputStream = resolver.openInputStream(mCropTPImageUri!!)
            val bitmap: Bitmap?
            val bytes = inputStream!!.readBytes()
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            val requestBody: RequestBody? = MultipartBody.Builder()
                .addFormDataPart(
                    "driver[avatar]",
                    File(mCropTPImageUri!!.path).name,
                    RequestBody.create("image/jpeg".toMediaTypeOrNull(), baos.toByteArray())
                )
                .build()

            val requestBuild = Request.Builder()
            val auth_token = mAuthPrefs?.getString("auth_token", "")!!
            val request = requestBuild
                .addHeader("Authorization", auth_token!!)
                .url(ApiUrl.UPDATE_DRIVER_CAR_API)
                .patch(requestBody!!)
                .build()

            try {
                val response = client.newCall(request).execute()
                if (response != null) {
                    if (response.isSuccessful) {
                        return response.body!!.string()
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return "{success: false, data: \"Произошла ошибка! Попробуйте позже. \"}"
        }
    }

    /**
     * Removes the flag together with the saved point coordinates and title in a synchronous
     * commit, then closes the screen so the caller reads the new state.
     */
    fun disableCompanionFeature(view: View?) {
        appPrefs.edit()
            .remove("FILTER_ORDERS_TO_MY_POINT")
            .remove("FILTER_ORDERS_TO_MY_POINT_LAT")
            .remove("FILTER_ORDERS_TO_MY_POINT_LON")
            .remove("FILTER_ORDERS_TO_MY_POINT_TITLE")
            .commit()
        finish()
    }

    /**
     * Sets only the flag and leaves any saved point keys as they are; commit writes before finish
     * runs.
     */
    fun enableCompanionFeature(view: View?) {
        appPrefs.edit().putBoolean("FILTER_ORDERS_TO_MY_POINT", true).commit()
        finish()
    }

    /**
     * Offers two check boxes, one per mode; picking either sends the choice to the server through
     * httpSetCompanion.
     */
    fun showDialogCompanionDriverSettings(view: View) {
        val li = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        val promptsView: View = li.inflate(R.layout.choose_driver_companion_dialog, null)

        val standardTaxiCb = promptsView.findViewById<CheckBox>(kg.onlinetaxi.vsetaxinew.R.id.standard_taxi_cb)
        val ordersToPointCb = promptsView.findViewById<CheckBox>(kg.onlinetaxi.vsetaxinew.R.id.orders_to_point_b_cb)

        // The two boxes start in opposite states, both taken from FILTER_ORDERS_TO_MY_POINT.
        standardTaxiCb.isChecked = !appPrefs.getBoolean("FILTER_ORDERS_TO_MY_POINT", false)
        ordersToPointCb.isChecked = appPrefs.getBoolean("FILTER_ORDERS_TO_MY_POINT", false)

        // Assigned after the listeners are set but before show, so by the time a box can be tapped
        // the listeners see the created dialog and can dismiss it.
        var dialog: android.app.AlertDialog? = null

        // Any change closes the dialog, but only checking a box calls the server, so unchecking
        // the active one just closes it.
        standardTaxiCb.setOnCheckedChangeListener { _, checked ->
            dialog?.dismiss()
            if (checked) httpSetCompanion(false)
        }
        ordersToPointCb.setOnCheckedChangeListener { _, checked ->
            dialog?.dismiss()
            if (checked) httpSetCompanion(true)
        }

        dialog = android.app.AlertDialog.Builder(mContext)
            .setView(promptsView)
            .setPositiveButton(R.string.close, null)
            .create()

        dialog?.show()
    }

    /**
     * Every response, even a non-2xx one, applies the local change and closes the screen; only a
     * network failure leaves the prefs untouched.
     */
    fun httpSetCompanion(companionDriver: Boolean) {
        val apiService = (application as MyApp).getApiService()
        val call = apiService!!.updateDriverCompanion(companionDriver)
        showProgressDialog()
        call.enqueue(object : Callback<DefaultApiResponse> {
            override fun onResponse(call: Call<DefaultApiResponse>, response: Response<DefaultApiResponse>) {
                dismissProgressDialog()
                if (companionDriver) enableCompanionFeature(null) else disableCompanionFeature(null)
                HF.showDebugToast(mContext, "onResponse(Call<DefaultApiResponse> call" + response.body().toString())
            }

            override fun onFailure(call: Call<DefaultApiResponse>, t: Throwable) {
                dismissProgressDialog()
                HF.showDebugToast(mContext, t.message)
            }
        })
    }

}
