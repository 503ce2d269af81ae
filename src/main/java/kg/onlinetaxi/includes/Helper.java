package kg.onlinetaxi.includes;

import android.content.Context;
import android.location.Location;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;

import kg.onlinetaxi.utils.HF;

/**
 * Small shared helpers: the date pattern of the API client, distances, toasts and a message dialog.
 */
public class Helper {
    public static final String ymdTHmsSString = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * Distance between two points in metres.
     */
    public static double distanceInM(LatLng a, LatLng b) {
        float[] results = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
        return results[0];
    }

    public static void showToast(Context context, int resId) {
        HF.showToast(context, resId);
    }

    public static void showToast(Context context, String text) {
        HF.showToast(context, text);
    }

    public static void showDialog(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
