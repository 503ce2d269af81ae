/*
 * Shows the driver's profile screen: balance, rating, name, phone, board number, tariffs and three
 * document photos, all reloaded from the server each time the activity resumes. onResume calls
 * refresh, which runs the getDriverInfo task, and that task's onPostExecute fills the views.
 * Tapping a photo opens a crop screen, and its result in onActivityResult starts one of three
 * upload tasks; on success each clears its "required" flag in auth_prefs and calls refresh again.
 * A menu badge adds a preference counter to the unread ObjectBox messages and is updated on
 * resume, on menu creation and on a "new_message" broadcast. A companion dialog sends the chosen
 * order mode to the server, stores it in app preferences and closes the screen.
 */
package kg.onlinetaxi.main.driver

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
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

import androidx.appcompat.app.ActionBar
import androidx.core.app.ActivityCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView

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
import kg.onlinetaxi.db.Tariff
import kg.onlinetaxi.db.Tariff_
import kg.onlinetaxi.includes.Helper
import kg.onlinetaxi.includes.model.MyAppCompatActivity
import kg.onlinetaxi.retrofit.objects.DefaultApiResponse
import kg.onlinetaxi.utils.ApiUrl
import kg.onlinetaxi.utils.HF
import kg.onlinetaxi.utils.MyApp

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The only result this activity sets is RESULT_OK with the launching intent, from the
 * shift-closing dialog; the other finish() calls set no result.
 */
class DriverInfoActivity_wo_settlement : MyAppCompatActivity() {
    private var balanceText: TextView? = null
    private var btnExit: Button? = null
    private var ratingText: TextView? = null
    private var driverFIOText: TextView? = null
    private var boardText: TextView? = null
    private var phoneText: TextView? = null
    private var accountNumberText: TextView? = null
    private var imgDriverCar: ImageView? = null
    private var imgDriverId: ImageView? = null
    private var imgTechPasp: ImageView? = null
    /**
     * mAuthPrefs holds the auth token and the three photo-required flags, and appPrefs holds the
     * companion-order keys. appPrefs and statusPrefs are lateinit, so reading them before onCreate
     * assigns them throws.
     */
    private var cityPrefs: SharedPreferences? = null
    private var mAuthPrefs: SharedPreferences? = null
    private lateinit var appPrefs: SharedPreferences
    private lateinit var statusPrefs: SharedPreferences
    /**
     * Counted by setBadge for unread messages; it is dereferenced with !!, so it must be assigned
     * in onCreate before any badge update.
     */
    private var messageBox: Box<Message>? = null
    /**
     * Stays null until onCreateOptionsMenu finds the badge inside the menu item's action view;
     * setBadge does nothing while it is null.
     */
    private var textEventCount: TextView? = null
    private var btnHistory: Button? = null
    /**
     * Request code matched in onActivityResult; a RESULT_OK under it re-runs onResume so the
     * companion container and the driver data are reloaded.
     */
    private val CHOOSE_ADDRESS_CODE = 4231;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Preferences and the message box are set up first because onResume, setBadge and the
        // click handlers all read them after onCreate returns.
        cityPrefs = getSharedPreferences("city_prefs", Activity.MODE_PRIVATE)
        mAuthPrefs = getSharedPreferences("auth_prefs", Activity.MODE_PRIVATE)
        appPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", Activity.MODE_PRIVATE)
        statusPrefs = getSharedPreferences("status_prefs", Activity.MODE_PRIVATE)
        messageBox = (application as MyApp).getBoxStore().boxFor(Message::class.java)

        setContentView(R.layout.activity_driver_info)
        val actionBar: ActionBar? = supportActionBar
        // The !! throws if the theme supplies no support action bar; the up arrow this enables is
        // handled by the android.R.id.home branch, which finishes the activity.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.title = ""

        balanceText = findViewById(R.id.balance)
        ratingText = findViewById(R.id.rating)
        driverFIOText = findViewById(R.id.driver_fio)
        boardText = findViewById(R.id.yourBortNumTV)
        phoneText = findViewById(R.id.yourPhoneTV)
        accountNumberText = findViewById(R.id.yourAccountNumber)
        imgDriverCar = findViewById(kg.onlinetaxi.vsetaxinew.R.id.img_car)
        imgDriverId = findViewById(kg.onlinetaxi.vsetaxinew.R.id.img_id)
        imgTechPasp = findViewById(kg.onlinetaxi.vsetaxinew.R.id.img_teh_pasp)
        btnExit = findViewById(R.id.button_exit_app)
        var textVersion: TextView = findViewById(R.id.versionInfo)
        // The version string resource is formatted with full_version and then rendered as HTML, so
        // markup in the resource shows as styled text.
        var textContent = getString(R.string.app_version_update_txt, getString(R.string.full_version))
        textVersion.text = getSpannedText(textContent)
        findViewById<TextView>(R.id.versionInfo).setOnClickListener {
            try {
                // If no app can handle the store URL, the ActivityNotFoundException is swallowed
                // and the tap does nothing.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=kg.onlinetaxi.vsetaxinew")))
            } catch (unused: ActivityNotFoundException) {
            }
        }
        // Closing the shift needs confirmation. The negative button carries the confirming label
        // and returns RESULT_OK with the original intent before finishing; the positive button
        // only dismisses the dialog.
        btnExit!!.setOnClickListener {
            MaterialDialog(mContext).show {
                negativeButton(text = "ДА") {
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                title(text = "Закрытие смены")
                message(text = "Вы действительно хотите закрыть смену?")
                positiveButton(text = "НЕТ")
            }
        }
    }

    /**
     * From API N the compact HTML mode is used; older devices fall back to the single-argument
     * Html.fromHtml.
     */
    private fun getSpannedText(text: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
        } else Html.fromHtml(text)
    }

    /**
     * Returning true makes the menu visible. The badge view exists only after this inflation,
     * which is why setBadge runs here as well as in onResume.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_driver, menu)
        var item = menu.findItem(R.id.action_event)
        var actionView = item.actionView
        textEventCount = actionView?.findViewById(R.id.count_badge)
        setBadge()
        // A menu item with a custom action view does not deliver its own clicks to
        // onOptionsItemSelected, so the click is forwarded by hand and lands in the action_event
        // branch.
        item.actionView?.setOnClickListener(View.OnClickListener {
            onOptionsItemSelected(item)
        })
        return true
    }

    /**
     * The badge is updated before the network refresh, so the count shows even when refresh only
     * shows the offline dialog.
     */
    override fun onResume() {
        super.onResume()
        setBadge()
        refresh()

        // The companion container is hidden first and shown only when
        // USE_FEATURE_ORDER_TO_MY_POINT is true. When the feature is off, all four
        // FILTER_ORDERS_TO_MY_POINT keys are removed, so a filter saved earlier does not stay
        // active.
        findViewById<LinearLayout>(R.id.companionOrderFeatureContainer).visibility = View.GONE
        if (appPrefs.getBoolean("USE_FEATURE_ORDER_TO_MY_POINT", false)) {
            findViewById<LinearLayout>(R.id.companionOrderFeatureContainer).visibility = View.VISIBLE
        } else {
            // commit writes synchronously, so the keys are gone before any later read of appPrefs.
            appPrefs.edit()
                    .remove("FILTER_ORDERS_TO_MY_POINT")
                    .remove("FILTER_ORDERS_TO_MY_POINT_LAT")
                    .remove("FILTER_ORDERS_TO_MY_POINT_LON")
                    .remove("FILTER_ORDERS_TO_MY_POINT_TITLE")
                    .commit()
        }


    }

    /**
     * The count is the "unread_events_count" value in the events preferences plus the number of
     * Message rows whose read flag is false. The text is capped at 99 and the badge is hidden at
     * zero; for example 5 stored events and 97 unread messages give 102, shown as "99".
     */
    private fun setBadge() {
        val prefEvent = getSharedPreferences("events", MODE_PRIVATE)
        textEventCount?.let {
            val eventCount = prefEvent.getInt("unread_events_count", 0) + messageBox!!.query().equal(Message_.read, false).build().count().toInt()
            it.text = Math.min(eventCount, 99).toString()
            if (eventCount == 0) {
                it.visibility = View.GONE
            } else {
                it.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Only the "new_message" action matters, and it just recomputes the badge from storage, so the
     * intent's extras are never read.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == null) {
                return
            }
            when (intent.action) {
                "new_message" -> setBadge()
            }
        }
    }

    private val mIntentFilter = IntentFilter("new_message")




    /**
     * The receiver is registered only between onStart and onStop. Broadcasts sent while the screen
     * is stopped are missed, but onResume recomputes the badge anyway. Exceptions from registering
     * are ignored.
     */
    override fun onStart() {
        super.onStart()
        try {
            registerReceiver(mMessageReceiver, mIntentFilter)
        } catch (unused: Exception) {
        }
    }

    /**
     * The receiver is unregistered before super.onStop. An exception, such as unregistering a
     * receiver that was never registered, is swallowed so stopping cannot crash.
     */
    override fun onStop() {
        try {
            unregisterReceiver(mMessageReceiver)
        } catch (unused: Exception) {
        }
        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_event -> {
                // The badge item opens the chat screen. The badge is recomputed when this activity
                // resumes.
                startActivity(Intent(mContext, TSChatActivity::class.java))
                true
            }
            R.id.action_refresh -> {
                try {
                    // Despite its id, the refresh item opens the app's store page rather than
                    // reloading driver data; a missing handler is ignored.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=kg.onlinetaxi.vsetaxinew")))
                } catch (unused: ActivityNotFoundException) {
                }

                true
            }
            R.id.action_settings -> {
                val intent = Intent(mContext, SettingsActivity::class.java)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * When HF.isOnline reports no connection, only a dialog appears and the views keep their last
     * values. Each call builds a new task instance, because an AsyncTask can be executed only
     * once.
     */
    private fun refresh() {
        if (HF.isOnline(mContext)) {
            getDriverInfo().execute()
        } else {
            val dialogInternet = android.app.AlertDialog.Builder(mContext)
            dialogInternet.setMessage("Пожалуйста, проверьте интернет-соединение.")
            dialogInternet.setPositiveButton("Ok ", null)
            dialogInternet.create().show()
        }
    }

    /**
     * The View parameter gives these handlers the signature Android needs for onClick handlers
     * bound from a layout; the navigation handlers below ignore it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun clickOrderHistory(view: View?) {
        val intent = Intent(mContext, HistoryActivity::class.java)
        startActivity(intent)
    }

    @Suppress("UNUSED_PARAMETER")
    fun clickTechSupport(view: View?) {
        val intent = Intent(mContext, TechSupportActivity::class.java)
        startActivity(intent)
    }

    @Suppress("UNUSED_PARAMETER")
    fun clickBalanceHistory(view: View?) {
        val intent = Intent(mContext, BalanceHistoryActivity::class.java)
        startActivity(intent)
    }

    /**
     * Each URI is set in onActivityResult just before its upload task starts and is read on that
     * task's background thread. A newer crop result overwrites the value.
     */
    private var mCropCarImageUri: Uri? = null
    private var mCropIdImageUri: Uri? = null
    private var mCropTPImageUri: Uri? = null
    @Suppress("UNUSED_PARAMETER")
    fun clickCarPhoto(view: View?) {
        // The cropper opens only while the server has marked the photo as required. After a
        // successful upload the flag is cleared and taps do nothing.
        if (mAuthPrefs!!.getBoolean("car_photo_required", false)) {
            if (hasWriteStoragePermission()) {
                // The crop is limited to 14:8, and the output is resized to fit within 1000x1000
                // px. The ID photo uses 13:8 and the technical passport 1:1.
                val cropIntent = CropImage.activity()
                        .setAllowFlipping(false)
                        .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                        .setAspectRatio(14, 8)
                        .setActivityMenuIconColor(Color.BLACK)
                        .setActivityTitle(getString(R.string.car_photo))
                        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                        .getIntent(mContext)
                // Request code 37 sends the result to the car branch of onActivityResult.
                startActivityForResult(cropIntent, 37)
            } else {
                // Permission request code 100 makes onRequestPermissionsResult call clickCarPhoto
                // again once everything is granted.
                ActivityCompat.requestPermissions(this, HF.PERMISSIONS, 100);
            }
        }
    }


    @Suppress("UNUSED_PARAMETER")
    fun clickIdPhoto(view: View?) {
        // This handler works like clickCarPhoto but uses the id_photo_required flag, crop code 38
        // and permission code 101.
        if (mAuthPrefs!!.getBoolean("id_photo_required", false)) {
            if (hasWriteStoragePermission()) {
                val cropIntent = CropImage.activity()
                        .setAllowFlipping(false)
                        .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                        .setAspectRatio(13, 8)
                        .setActivityMenuIconColor(Color.BLACK)
                        .setActivityTitle(getString(R.string.id_photo))
                        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                        .getIntent(mContext)
                startActivityForResult(cropIntent, 38)
            } else {
                ActivityCompat.requestPermissions(this, HF.PERMISSIONS, 101);
            }
        }
    }

    /**
     * Returns true without checking on Android Q and later and on versions below M. Only on M
     * through P does the runtime WRITE_EXTERNAL_STORAGE grant decide.
     */
    private fun hasWriteStoragePermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            true
        } else ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    @Suppress("UNUSED_PARAMETER")
    fun clickTehPasp(view: View?) {
        // This handler works like clickCarPhoto but uses the tp_photo_required flag, crop code 39
        // and permission code 102.
        if (mAuthPrefs!!.getBoolean("tp_photo_required", false)) {
            if (hasWriteStoragePermission()) {
                val cropIntent = CropImage.activity()
                        .setAllowFlipping(false)
                        .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                        .setAspectRatio(1, 1)
                        .setActivityMenuIconColor(Color.BLACK)
                        .setActivityTitle(getString(R.string.tp_photo))
                        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                        .getIntent(mContext)
                startActivityForResult(cropIntent, 39)
            } else {
                ActivityCompat.requestPermissions(this, HF.PERMISSIONS, 102);
            }
        }
    }

    /**
     * Crop codes 37, 38 and 39 map to the car, ID and technical-passport uploads. For each,
     * RESULT_OK with a content URI starts the matching task, and the crop error code shows the
     * library's error as a toast.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 37) {
            // Read before the result-code switch so the error branch can show the error of a
            // failed crop.
            val cropResult = CropImage.getActivityResult(data)
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // If the result has no URI, the method returns and no upload starts.
                    val resultUri = CropImage.getActivityResult(data)?.uriContent ?: return
                    mCropCarImageUri = resultUri
                    uploadCarImage().execute()
                    HF.showToast(mContext, R.string.updating_car_photo)
                }
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> HF.showToast(mContext, cropResult?.error.toString())
            }
        } else if (requestCode == 38) {
            val cropResult = CropImage.getActivityResult(data)
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // The field is assigned even when null, but the upload and its toast run only
                    // for a non-null URI.
                    val resultUri = CropImage.getActivityResult(data)?.uriContent
                    mCropIdImageUri = resultUri
                    if (resultUri != null) {
                        mCropIdImageUri = resultUri
                        uploadIdImage().execute()
                        HF.showToast(mContext, R.string.updating_id_photo)
                    }
                }
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> HF.showToast(mContext, cropResult?.error.toString())
            }
        } else if (requestCode == 39) {
            val cropResult = CropImage.getActivityResult(data)
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // The first assignment may store null; the second lookup returns early on
                    // null, so uploadTPImage only runs with a URI.
                    var resultUri = CropImage.getActivityResult(data)?.uriContent
                    mCropTPImageUri = resultUri
                    resultUri = CropImage.getActivityResult(data)?.uriContent ?: return
                    mCropTPImageUri = resultUri
                    uploadTPImage().execute()
                    HF.showToast(mContext, R.string.updating_tp_photo)
                }
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> HF.showToast(mContext, cropResult?.error.toString())
            }
        } else if (requestCode == CHOOSE_ADDRESS_CODE && resultCode == RESULT_OK) {
            onResume()
        }
    }

    /**
     * Codes 100, 101 and 102 come from the three photo handlers. allowed becomes true only if
     * grantResults is non-empty and every entry is granted; for example [GRANTED, DENIED] gives
     * false and nothing happens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        var allowed = false

        when (requestCode) {
            100, 101, 102 ->
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    allowed = true
                    for (res in grantResults) {
                        allowed = allowed && res == PackageManager.PERMISSION_GRANTED
                    }

                }
        }

        // Passing null as the view retries the original handler, which checks the required flag
        // and permission again before opening the cropper.
        if (allowed) {
            when (requestCode) {
                100 -> clickCarPhoto(null)
                101 -> clickIdPhoto(null)
                102 -> clickTehPasp(null)
            }
        }
    }


    /**
     * Removes the local companion filter keys and closes the screen. It is called after the server
     * accepts standard mode, and the next screen reads the cleared preferences.
     */
    @Suppress("UNUSED_PARAMETER")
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
     * Only the FILTER_ORDERS_TO_MY_POINT flag is stored. The LAT, LON and TITLE keys are left as
     * they are, then the screen closes.
     */
    @Suppress("UNUSED_PARAMETER")
    fun enableCompanionFeature(view: View?) {
        appPrefs.edit()
                .putBoolean("FILTER_ORDERS_TO_MY_POINT", true)
                .commit()
        finish()
    }

    /**
     * Each checkbox starts out from the stored FILTER_ORDERS_TO_MY_POINT flag, so exactly one of
     * the two is checked when the dialog opens.
     */
    @Suppress("UNUSED_PARAMETER")
    fun showDialogCompanionDriverSettings(view: View) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.choose_driver_companion_dialog, null)
        val standardTaxiCb = dialogView.findViewById<CheckBox>(kg.onlinetaxi.vsetaxinew.R.id.standard_taxi_cb)
        val ordersToPointCb = dialogView.findViewById<CheckBox>(kg.onlinetaxi.vsetaxinew.R.id.orders_to_point_b_cb)

        // The checked states are set before the listeners are attached, so the initial state does
        // not start a server request.
        standardTaxiCb.isChecked = !appPrefs.getBoolean("FILTER_ORDERS_TO_MY_POINT", false)
        ordersToPointCb.isChecked = appPrefs.getBoolean("FILTER_ORDERS_TO_MY_POINT", false)

        val dialog = AlertDialog.Builder(mContext)
                .setView(dialogView)
                .setPositiveButton(R.string.close, null)
                .create()

        // Any change dismisses the dialog, but only checking a box sends a request. Checking the
        // option that is already checked means unchecking it, which just closes the dialog.
        standardTaxiCb.setOnCheckedChangeListener { compoundButton, checked ->
            dialog?.dismiss()
            if (checked) httpSetCompanion(false)
        }
        ordersToPointCb.setOnCheckedChangeListener { compoundButton, checked ->
            dialog?.dismiss()
            if (checked) httpSetCompanion(true)
        }

        dialog?.show()
    }

    /**
     * Shows a progress dialog while Retrofit sends the mode. Retrofit calls onResponse for any
     * HTTP status, so the local preference is written and the screen closes even if the server
     * reports failure. onFailure only hides the progress dialog and shows a debug toast.
     */
    fun httpSetCompanion(companionDriver: Boolean) {
        val apiService = (application as MyApp).apiService!!
        val call = apiService.updateDriverCompanion(companionDriver)
        showProgressDialog()
        call.enqueue(object : Callback<DefaultApiResponse> {
            override fun onResponse(call: Call<DefaultApiResponse>, response: Response<DefaultApiResponse>) {
                dismissProgressDialog()
                if (companionDriver) enableCompanionFeature(null) else disableCompanionFeature(null)
                HF.showDebugToast(mContext, "onResponse(Call<DefaultApiResponse> call" + response.body())
            }

            override fun onFailure(call: Call<DefaultApiResponse>, t: Throwable) {
                dismissProgressDialog()
                HF.showDebugToast(mContext, t.message)
            }
        })
    }

    /**
     * Loads the driver's profile with a GET to CHECK_BALANCE_API on a background thread.
     * onPostExecute then fills the views, images and tariff rows on the UI thread.
     */
    private inner class getDriverInfo : AsyncTask<String, String, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            showProgressDialog()
        }

        lateinit var httpURLConnection: HttpURLConnection
        override fun doInBackground(vararg params: String): String {
            val stringBuilder = StringBuilder()
            // A missing token is sent as an empty Authorization header.
            val authKey = mAuthPrefs?.getString("auth_token", "")
            try {
                val url = URL(ApiUrl.CHECK_BALANCE_API)
                httpURLConnection = url.openConnection() as HttpURLConnection
                httpURLConnection.setRequestProperty("Authorization", authKey)
                val responseCode = httpURLConnection.getResponseCode()
                Log.d("rcode", responseCode.toString())

                // A 200 reads the response body. 401 or 403 broadcasts "show_session_expired" and
                // returns an empty string. Any other status returns the error stream's text.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val bufferedReader = BufferedReader(InputStreamReader(httpURLConnection.inputStream))
                    var line = bufferedReader.readLine()
                    while (line != null) {
                        stringBuilder.append(line)
                        line = bufferedReader.readLine()
                    }
                    bufferedReader.close()
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    sendBroadcast(Intent("show_session_expired"))
                } else {
                    val bufferedReader = BufferedReader(InputStreamReader(httpURLConnection.errorStream))
                    var line = bufferedReader.readLine()
                    while (line != null) {
                        stringBuilder.append(line)
                        line = bufferedReader.readLine()
                    }
                    bufferedReader.close()
                }
            } catch (e: Exception) {
                // On an exception the method returns whatever text was read so far, usually empty,
                // and onPostExecute handles it as a parse error.
                e.printStackTrace()
            } finally {
                httpURLConnection.disconnect()
            }
            return stringBuilder.toString()
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // If the activity is finishing, the result is dropped before any view is touched.
            if (isFinishing) return

            dismissProgressDialog()
            try {
                // An empty or non-JSON body throws JSONException here and ends in the error toast
                // below.
                val obj = JSONObject(result!!)
                val success = obj.getBoolean("success")
                // The views are filled only when the server reports success and the tariff
                // container exists in the current layout.
                if (success && findViewById<LinearLayout>(R.id.my_tariffs_layout) != null) {
                    // The tariff rows are cleared first so repeated refreshes do not add
                    // duplicates.
                    findViewById<LinearLayout>(R.id.my_tariffs_layout).removeAllViews()
                    val board = obj.getString("board")
                    val telephone = obj.getString("telephone")
                    val balance = obj.getString("balance")
                    var rating = ""
                    // A null rating leaves the rating text empty.
                    if (!obj.isNull("rating"))
                        rating = obj.getString("rating")
                    var carImage = ""
                    // A null URL, or one that contains "missing.png", leaves the path empty. Glide
                    // then gets only the base URL, and the placeholder or error drawable stays
                    // visible.
                    if (!obj.isNull("car_image_url") && !obj.getString("car_image_url").contains("missing.png"))
                        carImage = obj.getString("car_image_url")
                    var idImage = ""
                    if (!obj.isNull("id_image_url") && !obj.getString("id_image_url").contains("missing.png"))
                        idImage = obj.getString("id_image_url")
                    var tpImage = ""
                    if (!obj.isNull("tp_image_url") && !obj.getString("tp_image_url").contains("missing.png"))
                        tpImage = obj.getString("tp_image_url")
                    val driverName = obj.getString("driver_name")


                    // The balance is shown as the server sends it, with a currency suffix added.
                    balanceText!!.text = "$balance Сом"
                    ratingText!!.text = rating
                    driverFIOText!!.text = driverName
                    phoneText!!.text = telephone
                    // The account-number field shows the telephone value, the same text as the
                    // phone field.
                    accountNumberText!!.text = telephone
                    boardText!!.text = board

                    // Image paths are relative, so each is joined to ApiUrl.Base_Url. The same
                    // placeholder is used while loading and on error.
                    Glide.with(mContext)
                            .load(ApiUrl.Base_Url + carImage)
                            .placeholder(R.drawable.car_placeholder_text)
                            .error(R.drawable.car_placeholder_text)
                            .into(imgDriverCar!!)

                    Glide.with(mContext)
                            .load(ApiUrl.Base_Url + idImage)
                            .placeholder(R.drawable.id_card_text)
                            .error(R.drawable.id_card_text)
                            .into(imgDriverId!!)

                    Glide.with(mContext)
                            .load(ApiUrl.Base_Url + tpImage)
                            .placeholder(R.drawable.teh_pasp_text)
                            .error(R.drawable.teh_pasp_text)
                            .into(imgTechPasp!!)

                    // A null or zero tariff_id skips the whole tariff section, including the rows
                    // for tariffs available to all drivers.
                    val tariffId = if (!obj.isNull("tariff_id")) obj.getInt("tariff_id") else 0
                    if (tariffId != 0) {
                        val tariffsBox: Box<Tariff> = (application as MyApp).getBoxStore().boxFor(Tariff::class.java)
                        // The full tariff list is loaded only to log how many rows the local
                        // ObjectBox holds.
                        val allTariffs = tariffsBox.all
                        Log.e(MyApp.LOG_TAG, "allTariffs count: " + allTariffs.size)

                        // The server id is matched against siteId. Only the first match's title is
                        // shown, and the region row is made visible only when a match exists.
                        val myTariff = tariffsBox.query().equal(Tariff_.siteId, tariffId.toLong()).build().find()
                        if (myTariff.size > 0) {
                            val selTariff = myTariff[0]
                            findViewById<TextView>(R.id.tariff_text).text = selTariff.title
                            findViewById<LinearLayout>(R.id.region_layout).visibility = View.VISIBLE
                        }

                        // A text row is added for each stored tariff flagged all_driver, so what
                        // appears depends on what local storage holds.
                        val allTariff = tariffsBox.query().equal(Tariff_.all_driver, true).build().find()
                        for (tariff in allTariff) {
                            val textView = TextView(mContext)
                            textView.setTextColor(resources.getColor(R.color.black))
                            textView.gravity = Gravity.CENTER
                            textView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                            // Both prices are cut to integers by toInt, not rounded; for example
                            // "Standard" with 50.9 and 12.7 shows as "Standard 50 / 12".
                            textView.text = tariff.title + " " + tariff.initial_price.toInt() + " / " + tariff.per_km_price.toInt()
                            findViewById<LinearLayout>(R.id.my_tariffs_layout).addView(textView)
                        }
                    }
                } else {
                    // If the server reports failure, or the tariff container is missing, a generic
                    // error toast appears and the views keep their old values.
                    Toast.makeText(applicationContext, "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show()
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
                Toast.makeText(applicationContext, "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Uploads the cropped car photo. onPostExecute clears car_photo_required and reloads the
     * profile on success, or shows the server's data message on failure.
     */
    private inner class uploadCarImage : AsyncTask<String, String, String>() {
        override fun onPostExecute(data: String?) {
            super.onPostExecute(data)
            // If the activity is finishing, the result is ignored and the required flag is not
            // cleared, so the photo still counts as required next time.
            if (isFinishing) return
            try {
                val jsonObject = JSONObject(data!!)
                val success = jsonObject.getBoolean("success")
                if (success) {
                    val preferences = mAuthPrefs!!
                    // Clearing the flag stops clickCarPhoto from opening the cropper again.
                    // refresh then shows the uploaded image.
                    preferences.edit().putBoolean("car_photo_required", false).apply()
                    refresh()
                } else {
                    val text = jsonObject.getString("data")
                    Helper.showToast(mContext, text)
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
            }
        }

        /**
         * Reads the cropped file through the content resolver and decodes it to a bitmap. It is
         * re-encoded as JPEG at quality 70 and sent in a PATCH as the "driver[car]" multipart
         * part.
         */
        protected override fun doInBackground(vararg params: String): String? {
            val client = OkHttpClient()
            // Both !! throw if the URI field is null or the resolver returns no stream.
            val inputStream = contentResolver.openInputStream(mCropCarImageUri!!)!!
            val bytes = inputStream.readBytes()
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            // The part's file name is the last segment of the URI's path; the bytes are the
            // re-encoded JPEG, not the original file.
            val requestBody: RequestBody = MultipartBody.Builder()
                    .addFormDataPart("driver[car]", File(mCropCarImageUri!!.path).name,
                            RequestBody.create(MediaType.parse("image/jpeg"), baos.toByteArray()))
                    .build()
            val authKey = mAuthPrefs?.getString("auth_token", "")!!
            val request: Request = Request.Builder()
                    .addHeader("Authorization", authKey)
                    .url(ApiUrl.UPDATE_DRIVER_CAR_API)
                    .patch(requestBody)
                    .build()

            // Only a successful HTTP status returns the server body. Any other status or an
            // IOException falls through to the literal below.
            var response: okhttp3.Response? = null
            try {
                response = client.newCall(request).execute()
                if (response != null && response.isSuccessful) {
                    return response.body()!!.string()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // The fallback has unquoted keys, which Android's lenient org.json parser accepts.
            // onPostExecute therefore sees success false and shows the data text as a toast.
            return "{success: false, data: \"Произошла ошибка! Попробуйте позже. \"}"
        }
    }

    /**
     * Does the same as uploadCarImage for the ID photo, but clears id_photo_required.
     */
    private inner class uploadIdImage : AsyncTask<String, String, String>() {
        override fun onPostExecute(data: String?) {
            super.onPostExecute(data)
            if (isFinishing) return
            try {
                val jsonObject = JSONObject(data!!)
                val success = jsonObject.getBoolean("success")
                if (success) {
                    val preferences = mAuthPrefs!!
                    preferences.edit().putBoolean("id_photo_required", false).apply()
                    refresh()
                } else {
                    val text = jsonObject.getString("data")
                    Helper.showToast(mContext, text)
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
            }
        }

        /**
         * The picture is sent as the "driver[license]" part, with the same endpoint, JPEG quality
         * and fallback as the car upload.
         */
        protected override fun doInBackground(vararg params: String): String? {
            val client = OkHttpClient()
            val inputStream = contentResolver.openInputStream(mCropIdImageUri!!)!!
            val bytes = inputStream.readBytes()
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            val requestBody: RequestBody = MultipartBody.Builder()
                    .addFormDataPart("driver[license]", File(mCropIdImageUri!!.path).name,
                            RequestBody.create(MediaType.parse("image/jpeg"), baos.toByteArray()))
                    .build()
            val authKey = mAuthPrefs?.getString("auth_token", "")!!
            val request: Request = Request.Builder()
                    .addHeader("Authorization", authKey)
                    .url(ApiUrl.UPDATE_DRIVER_CAR_API)
                    .patch(requestBody)
                    .build()

            var response: okhttp3.Response? = null
            try {
                response = client.newCall(request).execute()
                if (response != null && response.isSuccessful) {
                    return response.body()!!.string()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return "{success: false, data: \"Произошла ошибка! Попробуйте позже. \"}"
        }
    }

    /**
     * Does the same as uploadCarImage for the technical passport, but clears tp_photo_required.
     */
    private inner class uploadTPImage : AsyncTask<String, String, String>() {
        override fun onPostExecute(data: String?) {
            super.onPostExecute(data)
            if (isFinishing) return
            try {
                val jsonObject = JSONObject(data!!)
                val success = jsonObject.getBoolean("success")
                if (success) {
                    val preferences = mAuthPrefs!!
                    preferences.edit().putBoolean("tp_photo_required", false).apply()
                    refresh()
                } else {
                    val text = jsonObject.getString("data")
                    Helper.showToast(mContext, text)
                }
            } catch (e: JSONException) {
                Log.e("JSONException", "Error: $e")
            }
        }

        /**
         * The picture is sent as the "driver[avatar]" part, with the same endpoint, JPEG quality
         * and fallback as the car upload.
         */
        protected override fun doInBackground(vararg params: String): String? {
            val client = OkHttpClient()
            val inputStream = contentResolver.openInputStream(mCropTPImageUri!!)!!
            val bytes = inputStream.readBytes()
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            val requestBody: RequestBody = MultipartBody.Builder()
                    .addFormDataPart("driver[avatar]", File(mCropTPImageUri!!.path).name,
                            RequestBody.create(MediaType.parse("image/jpeg"), baos.toByteArray()))
                    .build()
            val authKey = mAuthPrefs?.getString("auth_token", "")!!
            val request: Request = Request.Builder()
                    .addHeader("Authorization", authKey)
                    .url(ApiUrl.UPDATE_DRIVER_CAR_API)
                    .patch(requestBody)
                    .build()

            var response: okhttp3.Response? = null
            try {
                response = client.newCall(request).execute()
                if (response != null && response.isSuccessful) {
                    return response.body()!!.string()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return "{success: false, data: \"Произошла ошибка! Попробуйте позже. \"}"
        }
    }
}
