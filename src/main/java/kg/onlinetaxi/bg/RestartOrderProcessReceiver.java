/*
 * Starts BackgroundWorkerService on any broadcast, but only if it is not already running, an auth
 * token is saved and a customer id is saved; a missing preference reads as empty and blocks the
 * start.
 */
package kg.onlinetaxi.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import kg.onlinetaxi.utils.HF;

public class RestartOrderProcessReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences authPrefs = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE);
        String token = authPrefs.getString("auth_token", "");
        boolean isServiceRunning = HF.isServiceRunning(context, BackgroundWorkerService.class);
        SharedPreferences customerPrefs = context.getSharedPreferences("order_save_preferences", Context.MODE_PRIVATE);
        String customerId = customerPrefs.getString("customer_id", "");
        if (!isServiceRunning && !token.equals("") && !customerId.equals("")) {
            Intent intentService = new Intent(context.getApplicationContext(), BackgroundWorkerService.class);
            // From Android 8.0 (API 26) a background app must use startForegroundService, and the
            // service must then call startForeground soon or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentService);
            } else {
                context.startService(intentService);
            }
        }
    }
}
