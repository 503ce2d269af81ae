/*
 * Robolectric tests of DriverInfoActivity and the screens and dialogs it opens, run against the
 * shared dispatch test server as a driver who must upload car and ID photos. signIn grants
 * location, signs in through TestServer and clears the activities the sign-in launched, so the
 * later started() checks see only the profile's own launches. profile builds the screen and waits
 * until the server's data fills the name field. photo runs the crop flow by hand: it takes the
 * profile's crop request, builds the cropper from it, answers the cropper's pick with a JPEG from
 * the cache and hands the cropper's result back to the profile. PHONE, server, app, prefs and
 * signIn are package-visible statics that DriverScreensTest imports.
 */
package kg.onlinetaxi.main.driver;

import static kg.onlinetaxi.TestServer.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.canhub.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kg.onlinetaxi.R;
import kg.onlinetaxi.TestServer;
import kg.onlinetaxi.db.Settlement;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.main.MainActivity;
import kg.onlinetaxi.stub.server.DispatchServer;
import kg.onlinetaxi.utils.MyApp;

/** The driver's profile: what the server says, closing the shift, the city, the photos, companion mode, the menu. */
@RunWith(RobolectricTestRunner.class)
public class DriverInfoTest {
    /** This package's driver (stubs/server/data/drivers.json): car and ID photos required. */
    static final String PHONE = "0555080808";
    /**
     * Fetched once, when the class loads. The tests compare the screens against this server's
     * current driver record.
     */
    static final DispatchServer server = TestServer.get();

    static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Signs in through LoginActivity and ConnectionActivity (token, tariffs, flags). */
    static void signIn() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestServer.signIn(PHONE);
        // Without this, the sign-in screens' launches would be the first intents that started()
        // and getNextStartedActivity find.
        shadowOf(app()).clearNextStartedActivities();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static DriverInfoActivity profile() {
        DriverInfoActivity a = Robolectric.buildActivity(DriverInfoActivity.class).setup().get();
        // The name field stays empty until the profile reply has been shown, so a non-empty name
        // marks a filled screen.
        TestServer.waitFor("the profile", () -> !text(a, R.id.driver_fio).isEmpty());
        return a;
    }

    @Test
    public void profileShowsTheServersDriverMenuAndClosesTheShift() {
        signIn();
        DriverInfoActivity a = profile();
        // The balance is read from the server at assertion time instead of being fixed in the
        // test, and the screen shows it with the " Сом" suffix.
        assertEquals(server.driver(PHONE).get("balance").getAsString() + " Сом", text(a, R.id.balance));
        assertEquals("Кадыров Марат", text(a, R.id.driver_fio));
        assertEquals("110", text(a, R.id.yourBortNumTV));
        assertEquals(PHONE, text(a, R.id.yourPhoneTV));

        // The refresh menu item and the version label must both open this same store page.
        String store = "https://play.google.com/store/apps/details?id=kg.onlinetaxi.vsetaxinew";
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        assertEquals(store, shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.versionInfo).performClick();
        assertEquals(store, shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a).clickMenuItem(R.id.action_settings);
        started(SettingsActivity.class);
        shadowOf(a).clickMenuItem(R.id.action_event);
        started(TSChatActivity.class);
        // These click handlers are called directly, with a null view.
        a.clickBalanceHistory(null);
        started(BalanceHistoryActivity.class);
        a.clickTechSupport(null);
        started(TechSupportActivity.class);

        a.findViewById(R.id.button_exit_app).performClick();
        // The negative button is the confirming "ДА". After it, the profile returns RESULT_OK to
        // its caller and finishes.
        DialogActionExtKt.getActionButton((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog(),
                WhichButton.NEGATIVE).performClick(); // "ДА"
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void changingTheCityReplacesTheTariffsAndHandsTheShiftResultOn() {
        signIn();
        ((MyApp) app()).boxStore.boxFor(Settlement.class).put(List.of( // as MainActivity's settlement sync stores them
                new Settlement(null, 1, "Бишкек", null), new Settlement(null, 2, "Ош", null)));
        DriverInfoActivity a = profile();
        a.findViewById(R.id.settlement_change).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The change restarts the profile with FLAG_ACTIVITY_FORWARD_RESULT, so the result its
        // caller waits on comes from the new screen while the old one finishes.
        Intent restart = started(DriverInfoActivity.class);
        assertTrue("MainActivity's request 551 goes to the new screen",
                (restart.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(a.isFinishing());
        assertEquals("Ош", text(a, R.id.settlement_title));
        List<String> tariffs = ((MyApp) app()).boxStore.boxFor(Tariff.class).getAll().stream().map(t -> t.title).collect(Collectors.toList());
        // The local tariffs are replaced by the new city's single tariff, and the server now
        // records settlement 2 for the driver.
        assertEquals(List.of("Эконом Ош"), tariffs);
        assertEquals(2, server.driver(PHONE).get("settlement_id").getAsInt());
    }

    /** Taps a photo; the cropper stand-in asks the picker, gets a JPEG and answers the profile. */
    private static void photo(DriverInfoActivity a, int imageId) throws Exception {
        // Writes a 400×300 ARGB bitmap as a JPEG at quality 90 into the app cache. Its file Uri
        // becomes the picker's answer.
        File picture = new File(app().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        a.findViewById(imageId).performClick();
        // The cropper is built from the exact intent the profile sent for a result, so it gets the
        // profile's crop options.
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Waits for the cropper to finish, then hands its result code and intent to the profile
        // under the original request.
        TestServer.waitFor("the crop", cropper::isFinishing);
        shadowOf(a).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void aRequiredPhotoUploadsAndClearsTheFlagARefusedOneKeepsIt() throws Exception {
        signIn();
        SharedPreferences auth = prefs("auth_prefs");
        // Sign-in set both flags for this driver.
        assertTrue(auth.getBoolean("car_photo_required", false) && auth.getBoolean("id_photo_required", false));
        DriverInfoActivity a = profile();
        // The real token is kept so it can be restored for the second upload.
        String token = auth.getString("auth_token", "");
        auth.edit().putString("auth_token", "refused").commit(); // the server answers 401
        // Cleared so that a toast from earlier in the run cannot satisfy the wait.
        ShadowToast.reset();
        photo(a, R.id.img_id);
        TestServer.waitFor("the refusal", () -> "Произошла ошибка! Попробуйте позже. ".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue("a refused upload keeps the flag", auth.getBoolean("id_photo_required", false));

        auth.edit().putString("auth_token", token).commit();
        photo(a, R.id.img_car);
        TestServer.waitFor("the upload", () -> !auth.getBoolean("car_photo_required", true));
        // The server lists only the car photo, because the ID upload was refused.
        assertEquals("car", server.driver(PHONE).get("photos").getAsString());
    }

    @Test
    public void companionModeSetsAndClearsTheFilter() {
        signIn();
        SharedPreferences appPrefs = prefs("kg.onlinetaxi.vsetaxinew_app_prefs");
        // Two passes, each on a fresh profile: the first turns companion mode on and the second
        // turns it off. Each choice finishes the profile once the server answers, and both the
        // local filter flag and the server's companion_driver must match the choice.
        for (boolean companion : new boolean[]{true, false}) {
            DriverInfoActivity a = profile();
            assertTrue(a.findViewById(R.id.companionOrderFeatureContainer).isShown());
            a.findViewById(R.id.companionOrderFeatureContainer).performClick();
            Dialog choice = ShadowDialog.getLatestDialog();
            choice.findViewById(companion ? R.id.orders_to_point_b_cb : R.id.standard_taxi_cb).performClick();
            TestServer.waitFor("the server's answer", a::isFinishing);
            assertEquals(companion, appPrefs.getBoolean("FILTER_ORDERS_TO_MY_POINT", false));
            assertEquals(companion, server.driver(PHONE).get("companion_driver").getAsBoolean());
        }
    }
}
