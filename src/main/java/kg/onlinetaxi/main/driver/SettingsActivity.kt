/*
 * Shows a settings screen with two checkboxes for GPS and internet sound alerts, backed by a
 * private SharedPreferences file. onCreate opens the preferences before it calls initView and
 * initEvents, and both of those read mPrefs with !!, so that order must hold.
 */
package kg.onlinetaxi.main.driver

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.widget.CheckBox

import kg.onlinetaxi.R
import kg.onlinetaxi.includes.model.MyAppCompatActivity

class SettingsActivity : MyAppCompatActivity() {

    private var mPrefs: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        mPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", Context.MODE_PRIVATE)

        initView()

        initEvents()
    }

    private fun initEvents() {
        // Each toggle is saved at once with apply(), which writes to disk in the background
        // without blocking the UI.
        findViewById<CheckBox>(R.id.gps_sound_chbx)!!.setOnCheckedChangeListener { buttonView, isChecked ->  mPrefs!!.edit().putBoolean("gps_sounds", isChecked).apply()}
        findViewById<CheckBox>(R.id.internet_sound_chbx)!!.setOnCheckedChangeListener { buttonView, isChecked ->  mPrefs!!.edit().putBoolean("internet_sounds", isChecked).apply()}
    }

    /**
     * Runs before initEvents, so setting the starting checked state fires no listener and does not
     * rewrite the stored values; GPS sounds default to off, internet sounds to on.
     */
    private fun initView() {
        findViewById<CheckBox>(R.id.gps_sound_chbx)!!.isChecked = mPrefs!!.getBoolean("gps_sounds", false)
        findViewById<CheckBox>(R.id.internet_sound_chbx)!!.isChecked = mPrefs!!.getBoolean("internet_sounds", true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow closes the screen, and the call still passes on to the superclass.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
