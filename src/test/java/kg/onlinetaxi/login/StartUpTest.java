/*
 * Drives the start-up flow under Robolectric. WelcomeActivity shows an explanation dialog, and its
 * positive button leads either to a fine-location permission request or, when overlays are not
 * allowed, to the overlay settings screen. The first test then grants the permission and follows
 * the next button to DetectGPSLocationCheckTokenActivity. It feeds a simulated GPS fix to that
 * screen's LocationManager and expects LoginActivity to be started. The second test comes back
 * from settings cancelled and expects WelcomeActivity to finish.
 */
package kg.onlinetaxi.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import android.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import kg.onlinetaxi.R;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void welcomeAsksForLocationThenNextWaitsForFixThenOpensLogin() {
        Application app = ApplicationProvider.getApplicationContext();
        // Overlays are allowed here, so the positive button takes the permission branch rather
        // than the settings branch that the second test covers.
        ShadowSettings.setCanDrawOverlays(true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        AlertDialog explanation = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the last requested
        // permission is read from the shadow.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0]);

        // Granting the permission before the click lets the next button start the GPS screen. The
        // intent is only recorded, not launched, so the gate activity is built from it by hand.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        welcome.findViewById(R.id.next_button).performClick();
        Intent gps = shadowOf(welcome).getNextStartedActivity();
        assertEquals(DetectGPSLocationCheckTokenActivity.class.getName(), gps.getComponent().getClassName());

        ActivityController<DetectGPSLocationCheckTokenActivity> gate =
                Robolectric.buildActivity(DetectGPSLocationCheckTokenActivity.class, gps).setup();
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.87);
        fix.setLongitude(74.61);
        fix.setTime(System.currentTimeMillis());
        // The fix is handed to the shadow LocationManager; idling the looper lets the resulting
        // callbacks run before the started intent is read.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        Intent login = shadowOf(gate.get()).getNextStartedActivity();
        assertNotNull("a fix opens the next screen", login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void overlayRefusedInSettingsClosesTheApp() {
        Application app = ApplicationProvider.getApplicationContext();
        // Here the permission is already granted and overlays are refused, so the positive button
        // opens the overlay settings screen for a result instead of asking for a permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(false);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // Delivering RESULT_CANCELED with no data runs the activity's result handling as if the
        // user had returned from settings without granting overlays.
        shadowOf(welcome).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        assertTrue("back from settings without the permission", welcome.isFinishing());
    }
}
