/*
 * Support screen with a back arrow and two handlers: one opens the phone dialer on the office
 * number, the other opens a WhatsApp chat link.
 */
package kg.onlinetaxi.main.driver

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import kg.onlinetaxi.R
import kg.onlinetaxi.includes.Helper
import kg.onlinetaxi.includes.model.MyAppCompatActivity

class TechSupportActivity : MyAppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tech_support)

        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    fun dialOfficeNumber(view: View) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // no call permission is needed.
        var uri = "tel:" + getString(R.string.phone_num1)
        var intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse(uri)
        startActivity(intent)
    }

    fun writeUsingWhatsApp(view: View) {
        try {
            var phone_num = getString(R.string.whatsapp_num)
            var uri = "http://wa.me/" + phone_num.replace("+", "").replace(" ", "")
            var intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(uri)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Helper.showToast(mContext, "Whatsapp app not installed in your phone")
            e.printStackTrace()
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
