/*
 * Starts BackgroundWorkerService on any broadcast if it is not already running, with no token or
 * order check, using startForegroundService from Android 8.0 and startService before that.
 */
package kg.onlinetaxi.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kg.onlinetaxi.utils.HF;

public class RestartServerPositionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isServiceRunning = HF.isServiceRunning(context, BackgroundWorkerService.class);
        if (!isServiceRunning) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, BackgroundWorkerService.class));
            } else {
                context.startService(new Intent(context, BackgroundWorkerService.class));
            }
        }
    }
}
