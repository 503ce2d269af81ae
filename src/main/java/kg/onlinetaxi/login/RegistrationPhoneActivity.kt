/*
 * Walks a new driver through a two-step sign-up form. While the content layout is hidden, submit
 * checks only the phone number and then reveals the rest of the form; once it is shown, submit
 * validates every field and uploads them. Three photo buttons open a cropper, or ask for storage
 * permission first and reopen the cropper once it is granted; each crop's Uri is kept in a tag
 * field that submission requires. An AsyncTask reads the three images, re-encodes them as JPEG and
 * posts them with the text fields as one multipart form. The JSON reply decides between moving to
 * ConnectionActivity with the new credentials and showing the server's message.
 */
package kg.onlinetaxi.login

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.app.ActivityCompat

import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView
import com.google.android.material.textfield.TextInputLayout

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.regex.Pattern

import kg.onlinetaxi.R
import kg.onlinetaxi.includes.Helper
import kg.onlinetaxi.utils.ApiUrl
import kg.onlinetaxi.utils.HF

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody

import org.json.JSONException
import org.json.JSONObject

class RegistrationPhoneActivity : AppCompatActivity() {

    /**
     * The same activity under a second name, passed wherever a Context or Activity is needed, such
     * as toasts, intents and permission requests.
     */
    private val mContext = this

    // The views of ac_registration, under their ids' names
    private val edit_phone_number by lazy { findViewById<AppCompatEditText>(R.id.edit_phone_number)!! }
    private val edit_code by lazy { findViewById<AppCompatEditText>(R.id.edit_code)!! }
    private val edit_firstname by lazy { findViewById<AppCompatEditText>(R.id.edit_firstname)!! }
    private val edit_middlename by lazy { findViewById<AppCompatEditText>(R.id.edit_middlename)!! }
    private val edit_lastname by lazy { findViewById<AppCompatEditText>(R.id.edit_lastname)!! }
    private val edit_car_mark by lazy { findViewById<AppCompatEditText>(R.id.edit_car_mark)!! }
    private val edit_car_model by lazy { findViewById<AppCompatEditText>(R.id.edit_car_model)!! }
    private val edit_car_id by lazy { findViewById<AppCompatEditText>(R.id.edit_car_id)!! }
    private val edit_car_color by lazy { findViewById<AppCompatEditText>(R.id.edit_car_color)!! }
    private val edit_car_year by lazy { findViewById<AppCompatEditText>(R.id.edit_car_year)!! }
    private val til_phone_number by lazy { findViewById<TextInputLayout>(R.id.til_phone_number)!! }
    private val til_code by lazy { findViewById<TextInputLayout>(R.id.til_code)!! }
    private val til_firstname by lazy { findViewById<TextInputLayout>(R.id.til_firstname)!! }
    private val til_middlename by lazy { findViewById<TextInputLayout>(R.id.til_middlename)!! }
    private val til_lastname by lazy { findViewById<TextInputLayout>(R.id.til_lastname)!! }
    private val til_car_mark by lazy { findViewById<TextInputLayout>(R.id.til_car_mark)!! }
    private val til_car_model by lazy { findViewById<TextInputLayout>(R.id.til_car_model)!! }
    private val til_car_id by lazy { findViewById<TextInputLayout>(R.id.til_car_id)!! }
    private val til_car_color by lazy { findViewById<TextInputLayout>(R.id.til_car_color)!! }
    private val til_car_year by lazy { findViewById<TextInputLayout>(R.id.til_car_year)!! }
    private val img_car by lazy { findViewById<ImageView>(R.id.img_car)!! }
    private val img_id by lazy { findViewById<ImageView>(R.id.img_id)!! }
    private val img_teh_pasp by lazy { findViewById<ImageView>(R.id.img_teh_pasp)!! }
    private val btn_submit by lazy { findViewById<Button>(R.id.btn_submit)!! }
    private val layout_content by lazy { findViewById<View>(R.id.layout_content)!! }
    private val orders_to_point_b_container by lazy { findViewById<View>(R.id.orders_to_point_b_container)!! }
    private val orders_to_point_b_cb by lazy { findViewById<CheckBox>(R.id.orders_to_point_b_cb)!! }
    private val standard_taxi_cb by lazy { findViewById<CheckBox>(R.id.standard_taxi_cb)!! }

    /**
     * Both are opened in onCreate, so reading either before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var authPrefs: SharedPreferences
    /**
     * Holds the feature flag that shows the driver-type choice, and receives the chosen order
     * filter on submission.
     */
    private lateinit var appPrefs: SharedPreferences


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must run before any lazy view field is read, since each looks up its id in this
        // layout on first access and its !! throws if the view is not found.
        setContentView(R.layout.ac_registration)

        authPrefs = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        appPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", Context.MODE_PRIVATE)

        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // A caller that already knows the number passes it as username. The field is then locked
        // and the phone step runs at once, so a valid number opens the rest of the form without a
        // tap.
        if (intent != null) {
            if (intent.hasExtra("username")) {
                edit_phone_number.setText(intent.getStringExtra("username"))
                edit_phone_number.isEnabled = false
                clickSubmit(null)
            }
        }

        // The driver-type checkboxes are shown only when the feature flag is set, and the default
        // of false keeps them hidden.
        orders_to_point_b_container.visibility = if (appPrefs.getBoolean("USE_FEATURE_ORDER_TO_MY_POINT", false)) View.VISIBLE else View.GONE

        // The two driver types exclude each other
        orders_to_point_b_cb.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            standard_taxi_cb.isChecked = !isChecked
        }

        // Unchecking either box checks the other, so after the first tap exactly one stays
        // checked. If neither starts checked in the layout, both stay unchecked until a tap, and
        // clickSubmit rejects that case.
        standard_taxi_cb.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            orders_to_point_b_cb.isChecked = !isChecked
        }
    }

    /**
     * Serves both steps of the form, chosen by whether layout_content is visible. onCreate also
     * calls it with a null view, which the method never reads.
     */
    fun clickSubmit(view: View?) {
        val phone = edit_phone_number.text!!.toString().trim()
        val code = edit_code.text!!.toString().trim()


        var hasError = false


        // Second step: the checks run in a fixed order and stop at the first failure, so only one
        // field shows an error at a time. Errors left from an earlier attempt are cleared first.
        if (layout_content.visibility == View.VISIBLE) {

            nullifyErrors()

            val params = HashMap<String, String>()

            if (checkEmptiness(edit_phone_number, til_phone_number, R.string.type_phone_number)) {
                return
            }
            if (checkEmptiness(edit_code, til_code, R.string.type_verification_code)) {
                return
            }
            // A tag stays null until the cropper returns a Uri for that photo, so each photo must
            // be taken before any later field is checked.
            if (img_car_tag == null) {
                Helper.showToast(mContext, R.string.take_car_photo)
                return
            }
            if (img_id_tag == null) {
                Helper.showToast(mContext, R.string.take_id_photo)
                return
            }
            if (img_teh_pasp_tag == null) {
                Helper.showToast(mContext, R.string.take_tp_photo)
                return
            }
            // Middle name has no check here, so it may stay empty; getFullName then leaves it out.
            if (checkEmptiness(edit_firstname, til_firstname, R.string.type_first_name)) {
                return
            }
            if (checkEmptiness(edit_lastname, til_lastname, R.string.type_last_name)) {
                return
            }
            if (checkEmptiness(edit_car_mark, til_car_mark, R.string.type_mark)) {
                return
            }
            if (checkEmptiness(edit_car_model, til_car_model, R.string.type_model)) {
                return
            }
            if (checkEmptiness(edit_car_id, til_car_id, R.string.type_id)) {
                return
            }
            if (checkEmptiness(edit_car_color, til_car_color, R.string.type_color)) {
                return
            }
            if (checkEmptiness(edit_car_year, til_car_year, R.string.type_year)) {
                return
            }
            if (!orders_to_point_b_cb.isChecked && !standard_taxi_cb.isChecked) {
                HF.showToast(mContext, R.string.choose_driver_type)
                return
            }

            // The choice is saved before the request is sent, so it persists even if registration
            // then fails.
            appPrefs.edit().putBoolean("FILTER_ORDERS_TO_MY_POINT", orders_to_point_b_cb.isChecked).apply()

            // Each call starts a new task. onPreExecute disables the button, so a second tap
            // cannot send again while one request is running.
            SendHttpRequestTask().execute()
        } else {
            // First step: only the phone number is checked, and the form opens only when both
            // checks pass.
            til_phone_number.error = null
            til_phone_number.isErrorEnabled = false
            if (phone.isEmpty()) {
                til_phone_number.isErrorEnabled = true

                hasError = true
                til_phone_number.error = getString(R.string.prompt_phone)
            }

            // Accepts exactly ten digits: a leading 0, a three-digit prefix from the listed set,
            // then six digits. For example, 0770123456 matches as 0, 770 and 123456, while 0771234
            // fails on length. An empty number also fails here, so its error text ends as
            // type_phone_number, replacing prompt_phone.
            if (!Pattern.compile("0((77[0-9])|(22[0127])|(70[0-9])|(50[0-9])|(55[0-9])|(755)|(990)|(880)|(997)|(999))\\d{6}").matcher(phone).matches()) {
                til_phone_number.isErrorEnabled = true

                hasError = true
                til_phone_number.error = getString(R.string.type_phone_number)
            }

            // On success the button takes the register text, which marks the second step.
            if (!hasError) {
                layout_content.visibility = View.VISIBLE
                edit_code.requestFocus()
                btn_submit.text = getString(R.string.register)
            }
        }
    }

    /**
     * Builds the name sent as driver[name]: the last name and a space, then the first name and the
     * middle name as the two conditions allow. For example, last name Last, first name First and
     * no middle name give "Last First " with a trailing space.
     */
    private fun getFullName(): String {
        var name = edit_lastname.text.toString().trim() + " "

        if (edit_lastname.text.toString().trim().isNotEmpty()) name += edit_firstname.text.toString().trim() + " "
        if (edit_middlename.text.toString().trim().isNotEmpty()) name += edit_middlename.text.toString().trim()

        return name
    }

    /**
     * Returns true when the trimmed text is empty, after setting the layout's error and moving
     * focus to it, so an entry of only spaces counts as empty. A null layout gives just the
     * result, but a null editText throws.
     */
    private fun checkEmptiness(editText: AppCompatEditText?, textInputLayout: TextInputLayout?, errorStringId: Int): Boolean {
        if (editText!!.text.toString().trim().isEmpty()) {

            textInputLayout?.isErrorEnabled = true

            textInputLayout?.error = getString(errorStringId)
            textInputLayout?.requestFocus()

            return true
        }
        return false
    }

    /**
     * Clears every second-step error except the phone number's, which the first step clears
     * itself.
     */
    private fun nullifyErrors() {
        til_code.error = null
        til_code.isErrorEnabled = false

        til_firstname.error = null
        til_firstname.isErrorEnabled = false

        til_middlename.error = null
        til_middlename.isErrorEnabled = false

        til_lastname.error = null
        til_lastname.isErrorEnabled = false

        til_car_mark.error = null
        til_car_mark.isErrorEnabled = false

        til_car_model.error = null
        til_car_model.isErrorEnabled = false

        til_car_id.error = null
        til_car_id.isErrorEnabled = false

        til_car_color.error = null
        til_car_color.isErrorEnabled = false

        til_car_year.error = null
        til_car_year.isErrorEnabled = false
    }

    /**
     * The up arrow closes the screen, and super still runs so its default result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens the cropper for the car photo with request code 37. The image is resized to fit within
     * 1000x1000 and cropped at 14:8. Without storage permission it asks under code 100 instead,
     * and onRequestPermissionsResult calls back here once every permission is granted.
     */
    fun clickCarPhoto(v: View?) {
        if (hasWriteStoragePermission()) {
            startActivityForResult(
                CropImage.activity()
                    .setAllowFlipping(false)
                    .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                    .setAspectRatio(14, 8)
                    .setActivityMenuIconColor(Color.BLACK)
                    .setActivityTitle(getString(R.string.car_photo))
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                    .getIntent(mContext), 37)
        } else
            ActivityCompat.requestPermissions(mContext, HF.PERMISSIONS, 100)

    }

    /**
     * Same flow as clickCarPhoto for the ID photo: a 13:8 crop, request code 38 and permission
     * code 101.
     */
    fun clickIdPhoto(v: View?) {
        if (hasWriteStoragePermission()) {
            startActivityForResult(
                CropImage.activity()
                    .setAllowFlipping(false)
                    .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                    .setAspectRatio(13, 8)
                    .setActivityMenuIconColor(Color.BLACK)
                    .setActivityTitle(getString(R.string.id_photo))
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                    .getIntent(mContext), 38)
        } else
            ActivityCompat.requestPermissions(mContext, HF.PERMISSIONS, 101)
    }

    /**
     * Same flow for the img_teh_pasp photo: a square 1:1 crop, request code 39 and permission code
     * 102.
     */
    fun clickTehPasp(view: View?) {
        if (hasWriteStoragePermission()) {
            startActivityForResult(
                CropImage.activity()
                    .setAllowFlipping(false)
                    .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_FIT)
                    .setAspectRatio(1, 1)
                    .setActivityMenuIconColor(Color.BLACK)
                    .setActivityTitle(getString(R.string.tp_photo))
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                    .getIntent(mContext), 39)
        } else
            ActivityCompat.requestPermissions(mContext, HF.PERMISSIONS, 102)
    }

    /**
     * The Uri of each cropped image, set only in onActivityResult. clickSubmit reads these to
     * require all three photos, and the upload task reads them to load the images.
     */
    private var img_car_tag: Uri? = null
    private var img_id_tag: Uri? = null
    private var img_teh_pasp_tag: Uri? = null

    /**
     * Each request code maps one cropper launch to its ImageView and tag. A cancelled crop changes
     * nothing, so an earlier photo stays in place; an error code shows the cropper's error text.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            37 -> {
                val result = CropImage.getActivityResult(data)
                if (resultCode == RESULT_OK) {
                    val resultUri = result?.uriContent
                    if (null != resultUri) {
                        img_car.setImageURI(resultUri)
                        img_car_tag = resultUri
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    // Concatenating with "" keeps this valid when the error is null, in which case
                    // the toast shows the text null.
                    Toast.makeText(mContext, "" + result?.error, Toast.LENGTH_SHORT).show()
                }
            }
            38 -> {
                val result = CropImage.getActivityResult(data)
                if (resultCode == RESULT_OK) {
                    val resultUri = result?.uriContent
                    if (null != resultUri) {
                        img_id.setImageURI(resultUri)
                        img_id_tag = resultUri
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Toast.makeText(mContext, "" + result?.error, Toast.LENGTH_SHORT).show()
                }
            }
            39 -> {
                val result = CropImage.getActivityResult(data)
                if (resultCode == RESULT_OK) {
                    val resultUri = result?.uriContent
                    if (null != resultUri) {
                        img_teh_pasp.setImageURI(resultUri)
                        img_teh_pasp_tag = resultUri
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Toast.makeText(mContext, "" + result?.error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The answer is true without a check on API 29 and up and below API 23. Only API 23 to 28 asks
     * the system about WRITE_EXTERNAL_STORAGE.
     */
    private fun hasWriteStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Need request permission method only for Android < 29
            true
        } else Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Codes 100, 101 and 102 match the three photo buttons. A photo button is retried only when
     * every requested permission was granted. An empty result, as when the dialog is interrupted,
     * counts as denied, and a denial does nothing further.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            100 -> {
                var result = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (result) result = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if (result) clickCarPhoto(null)
            }
            101 -> {
                var result = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (result) result = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if (result) clickIdPhoto(null)
            }
            102 -> {
                var result = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (result) result = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if (result) clickTehPasp(null)
            }
            else -> {
            }
        }
    }

    /**
     * Runs the upload off the main thread. The String parameter and progress types are unused, and
     * the result is either the server's body or a locally built failure object.
     */
    private inner class SendHttpRequestTask : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()

            // Locks the code field and the button while the request is in flight; onPostExecute
            // unlocks them.
            edit_code.isEnabled = false
            btn_submit.isEnabled = false

        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            // If the activity is closing, the reply is dropped and no views are touched.
            if (isFinishing) return

            edit_code.isEnabled = true
            btn_submit.isEnabled = true

            try {
                val jsonObject = JSONObject(result)
                // On success, the toast shows the server's data text when it is present and a
                // default message otherwise.
                if (jsonObject.getBoolean("success")) {

                    Toast.makeText(applicationContext, if (jsonObject.has("data")) jsonObject.getString("data") else getString(R.string.successfully_registered), Toast.LENGTH_LONG).show()

                    // Hands the phone number and code to ConnectionActivity as username and
                    // password. The two flags clear the task, so back does not return to
                    // registration.
                    val intent = Intent(mContext, ConnectionActivity::class.java)
                    intent.putExtra("username", edit_phone_number.text.toString())
                    intent.putExtra("password", edit_code.text.toString())
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                } else {

                    edit_code.isEnabled = true
                    btn_submit.isEnabled = true
                    // getString throws if data is missing, which lands in the catch below, so no
                    // message is shown.
                    Helper.showToast(mContext, jsonObject.getString("data"))
                }
            } catch (e: JSONException) {
                // A reply that is not JSON or lacks success is only logged, and the fields stay
                // enabled for another try.
                Log.e("JSONException", "Error: $e")
            }
        }

        /**
         * Each image is read whole from its content Uri, decoded and re-encoded as JPEG at quality
         * 70, so the server receives JPEG whatever format the cropper wrote.
         */
        override fun doInBackground(vararg params: String): String {
            val client = okhttp3.OkHttpClient()

            var bytes = contentResolver.openInputStream(img_car_tag!!)!!.use { it.readBytes() }
            var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val stream_car = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream_car)

            bytes = contentResolver.openInputStream(img_id_tag!!)!!.use { it.readBytes() }
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val stream_id = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream_id)

            bytes = contentResolver.openInputStream(img_teh_pasp_tag!!)!!.use { it.readBytes() }
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val stream_tp = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream_tp)

            // Each file part is named after the last segment of its Uri path. The username and
            // password are sent untrimmed while the car fields are trimmed, and companion_driver
            // is sent as the text true or false.
            val requestBody = MultipartBody.Builder()
                .addFormDataPart("driver[car]", File(img_car_tag!!.path!!).name, okhttp3.RequestBody.create("image/jpeg".toMediaTypeOrNull(), stream_car.toByteArray()))
                .addFormDataPart("driver[license]", File(img_id_tag!!.path!!).name, okhttp3.RequestBody.create("image/jpeg".toMediaTypeOrNull(), stream_id.toByteArray()))
                .addFormDataPart("driver[avatar]", File(img_teh_pasp_tag!!.path!!).name, okhttp3.RequestBody.create("image/jpeg".toMediaTypeOrNull(), stream_tp.toByteArray()))
                .addFormDataPart("driver[name]", getFullName())
                .addFormDataPart("driver[mark]", edit_car_mark.text.toString().trim())
                .addFormDataPart("driver[model]", edit_car_model.text.toString().trim())
                .addFormDataPart("driver[plate]", edit_car_id.text.toString().trim())
                .addFormDataPart("driver[color]", edit_car_color.text.toString().trim())
                .addFormDataPart("driver[release_year]", edit_car_year.text.toString().trim())
                .addFormDataPart("driver[username]", edit_phone_number.text.toString())
                .addFormDataPart("driver[password]", edit_code.text.toString())
                .addFormDataPart("driver[companion_driver]", orders_to_point_b_cb.isChecked.toString())
                .build()

            // The endpoint comes from ApiUrl, and the multipart form is sent as the body of a
            // POST.
            val request = okhttp3.Request.Builder()
                .url(ApiUrl.ON_REGISTRATION_API)
                .post(requestBody)
                .build()

            try {
                // execute blocks this background thread until the reply arrives. A non-2xx status
                // or an IOException falls through to the failure object below.
                val response = client.newCall(request).execute()
                if (response != null) {
                    if (response.isSuccessful) return response.body!!.string()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // A refused or failed upload reports the failure, never a registration.
            return JSONObject().put("success", false).put("data", getString(R.string.registration_failed)).toString()
        }
    }
}
