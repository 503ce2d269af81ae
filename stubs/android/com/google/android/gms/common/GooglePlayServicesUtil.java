package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil: the services the app uses (maps,
 * push) are stand-ins here too, so they are always available.
 */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No status but SUCCESS is ever reported, so there is no error to recover from. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /** Never reached, as the services are always available; shows nothing. */
    public static void showErrorNotification(int errorCode, Context context) {
    }
}
