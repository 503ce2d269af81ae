/*
 * Base activity that keeps the app-wide current-activity pointer and listens for two in-app
 * broadcasts. "show_session_expired" triggers sessionExpired. That method clears notifications,
 * sends action_exit to the background service if it is running, removes the stored auth token and
 * restarts the app at the welcome screen with a cleared task. "location_update" extras are copied
 * into the my_last_location_prefs store that onCreate opens. It also shares a reusable progress
 * dialog with subclasses.
 */
package kg.onlinetaxi.includes.model;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import kg.onlinetaxi.R;
import kg.onlinetaxi.bg.BackgroundWorkerService;
import kg.onlinetaxi.login.WelcomeActivity;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

/**
 * Base activity. It is the app's current activity from onResume until another activity resumes
 * or it is destroyed. It receives session-expired and location broadcasts only between onResume
 * and onPause.
 */
public class MyAppCompatActivity extends AppCompatActivity {

    /**
     * Opened in onCreate; locationReceiver depends on it being set, which holds because onCreate
     * runs before onResume registers the receiver.
     */
    protected SharedPreferences lastLocationPrefs;
    ProgressDialog pDialog;
    protected Context mContext = this;

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApp) getApplication()).setCurrentActivity(this);
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to these receivers. Registering
        // here and unregistering in onPause keeps each registration paired.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("show_session_expired"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, locationReceiver, new IntentFilter("location_update"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sessionExpired();
        }
    };

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                // If the provider extra is missing, the "dummy" provider is used, but the check
                // below then skips storing anything. Only bundles that carry a provider are saved.
                Location myLastLocation = new Location(bundle.getString("last_location_provider", "dummy"));
                if (bundle.containsKey("last_location_provider")) {
                    // Coordinates arrive as floats, so the stored latitude and longitude have only
                    // float precision.
                    myLastLocation.setLatitude(bundle.getFloat("lastLocation_lat", 0));
                    myLastLocation.setLongitude(bundle.getFloat("lastLocation_lng", 0));
                    myLastLocation.setBearing(bundle.getFloat("lastLocation_bearing", 0));
                    myLastLocation.setSpeed(bundle.getFloat("lastLocation_speed", 0));
                    myLastLocation.setAccuracy(bundle.getFloat("lastLocation_accuracy", 0));
                    myLastLocation.setTime(bundle.getLong("lastLocation_time", 0));

                    // Uses the same key names as the incoming extras; apply writes asynchronously,
                    // so a read right after may not see the value on disk yet.
                    lastLocationPrefs
                            .edit()
                            .putString("last_location_provider", myLastLocation.getProvider())
                            .putFloat("lastLocation_lat", (float) myLastLocation.getLatitude())
                            .putFloat("lastLocation_lng", (float) myLastLocation.getLongitude())
                            .putFloat("lastLocation_bearing", myLastLocation.getBearing())
                            .putFloat("lastLocation_speed", myLastLocation.getSpeed())
                            .putFloat("lastLocation_accuracy", myLastLocation.getAccuracy())
                            .putLong("lastLocation_time", myLastLocation.getTime())
                            .apply();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastLocationPrefs = getSharedPreferences("my_last_location_prefs", Context.MODE_PRIVATE);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror onResume. Unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        unregisterReceiver(receiver);
        unregisterReceiver(locationReceiver);
    }

    public void sessionExpired() {
        NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifier.cancelAll();

        // The exit action is sent only to a running service, so a stopped service is not started
        // just to receive it.
        if (HF.isServiceRunning(mContext, BackgroundWorkerService.class)) {
            Intent intent = new Intent(mContext, BackgroundWorkerService.class);
            intent.setAction("action_exit");
            startService(intent);
        }

        HF.showToast(mContext, R.string.login_to_proceed);
        SharedPreferences preferences = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE);
        // With auth_token gone, DetectGPSLocationCheckTokenActivity reads an empty token and
        // routes to LoginActivity.
        preferences.edit().remove("auth_token").apply();

        Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
        // Clearing the task means back navigation cannot return to screens opened under the
        // expired session.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Creates the dialog once per activity and reuses it. It cannot be cancelled, so the user
     * cannot close it with back while the operation runs.
     */
    protected void showProgressDialog() {
        if (pDialog == null) {
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage("Выполняется операция. Подождите...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
        }
        pDialog.show();
    }

    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    protected void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed first so the dialog window does not outlive the activity.
        dismissProgressDialog();
        // A newer activity may already have resumed and registered itself; it stays current.
        if (((MyApp) getApplication()).getCurrentActivity() == this) {
            ((MyApp) getApplication()).setCurrentActivity(null);
        }
        super.onDestroy();
    }

}
