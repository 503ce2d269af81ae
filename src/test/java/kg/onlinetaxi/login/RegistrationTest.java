/*
 * Walks an unknown phone through registration against the DispatchServer from TestServer.
 * LoginActivity sends the phone to RegistrationPhoneActivity, and three photos pass through the
 * cropper. A wrong code is refused, then the code the server recorded is accepted, and
 * ConnectionActivity reaches MainActivity. Each activity is built by hand from the intent the
 * previous step started, and TestServer.waitFor runs the main looper while the app's network work
 * completes.
 */
package kg.onlinetaxi.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.canhub.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import kg.onlinetaxi.R;
import kg.onlinetaxi.TestServer;
import kg.onlinetaxi.main.MainActivity;
import kg.onlinetaxi.stub.server.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** Taps a photo, lets the cropper hand on to the picker, picks a JPEG and returns the crop to the form. */
    private static void takePhoto(RegistrationPhoneActivity form, int imageId, File picture) {
        form.findViewById(imageId).performClick();
        // The form starts the cropper for a result; this request is kept so the crop can be
        // delivered back under it.
        ShadowActivity.IntentForResult crop = shadowOf(form).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The cropper in turn asks for an image with ACTION_GET_CONTENT; answering that request
        // with the file Uri gives it the picture a user would have chosen.
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Cropping completes asynchronously, so the wait lasts until the cropper has set its
        // result and finished.
        TestServer.waitFor("the crop", cropper::isFinishing);
        // Hands the cropper's own result code and data to the form, as returning from it would.
        shadowOf(form).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void unknownPhoneRegistersWithThreePhotosThenSignsIn() throws Exception {
        DispatchServer server = TestServer.get();
        Context app = ApplicationProvider.getApplicationContext();
        // Stores the city WelcomeActivity saves before sign-in; commit writes it synchronously,
        // before LoginActivity is built.
        app.getSharedPreferences("city_prefs", Context.MODE_PRIVATE).edit().putString("city", "1").commit();
        String phone = "0770111222";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.id_username, phone);
        login.findViewById(R.id.sign_in_button).performClick();
        Intent[] registration = new Intent[1];
        // The array lets the lambda pass the started intent out; waitFor keeps polling until the
        // phone lookup has opened something.
        TestServer.waitFor("the registration form", () -> (registration[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(RegistrationPhoneActivity.class.getName(), registration[0].getComponent().getClassName());

        RegistrationPhoneActivity form = Robolectric.buildActivity(RegistrationPhoneActivity.class, registration[0]).setup().get();
        assertTrue("the full form opens for a valid phone", form.findViewById(R.id.layout_content).isShown());
        // A real 300 by 200 JPEG in the cache dir gives the cropper an image it can decode.
        File picture = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        takePhoto(form, R.id.img_car, picture);
        takePhoto(form, R.id.img_id, picture);
        takePhoto(form, R.id.img_teh_pasp, picture);
        type(form, R.id.edit_code, "1111");
        type(form, R.id.edit_lastname, "Асанов");
        type(form, R.id.edit_firstname, "Бакыт");
        type(form, R.id.edit_car_mark, "Toyota");
        type(form, R.id.edit_car_model, "Camry");
        type(form, R.id.edit_car_id, "01KG123ABC");
        type(form, R.id.edit_car_color, "белый");
        type(form, R.id.edit_car_year, "2015");
        form.findViewById(R.id.standard_taxi_cb).performClick();
        // Drops whatever the photo steps started, so the check after the refused submit sees only
        // what that submit opens.
        shadowOf(form).clearNextStartedActivities();

        form.findViewById(R.id.btn_submit).performClick();
        // The typed code 1111 must be refused with this toast; the code the server sent to this
        // phone is typed next.
        TestServer.waitFor("the refusal", () -> "Неверный код подтверждения".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("a refused registration opens nothing", null, shadowOf(form).getNextStartedActivity());

        type(form, R.id.edit_code, server.lastSmsCode(phone));
        form.findViewById(R.id.btn_submit).performClick();
        Intent[] connect = new Intent[1];
        TestServer.waitFor("the registration", () -> (connect[0] = shadowOf(form).getNextStartedActivity()) != null);
        assertNotNull(server.driver(phone));
        // The server's driver record joins last and first name; trim ignores spaces around the
        // stored value.
        assertEquals("Асанов Бакыт", server.driver(phone).get("name").getAsString().trim());

        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class, connect[0]).setup().get();
        Intent[] home = new Intent[1];
        TestServer.waitFor("the home screen", () -> (home[0] = shadowOf(connection).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), home[0].getComponent().getClassName());
    }
}
