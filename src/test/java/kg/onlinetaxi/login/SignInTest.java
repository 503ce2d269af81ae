/*
 * Covers sign-in against the DispatchServer from TestServer: a full code request and
 * authentication, the forced update screen, an unauthorized Retrofit call, a phone refused locally
 * and a code refused by the server. All tests share one server per JVM, so a test that changes a
 * server setting puts it back before it ends.
 */
package kg.onlinetaxi.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

import kg.onlinetaxi.R;
import kg.onlinetaxi.bg.BackgroundWorkerService;
import kg.onlinetaxi.db.StudentsProvider;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.TestServer;
import kg.onlinetaxi.main.MainActivity;
import kg.onlinetaxi.stub.server.DispatchServer;
import kg.onlinetaxi.utils.MyApp;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** The city WelcomeActivity's Next stores before sign-in. */
    @org.junit.Before
    public void cityChosen() {
        // commit writes the city synchronously, before each test body builds its first activity.
        ApplicationProvider.getApplicationContext().getSharedPreferences("city_prefs", Context.MODE_PRIVATE)
                .edit().putString("city", "1").commit();
    }

    private static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void codeRequestThenAuthenticateStoresTokenAndDataAndOpensHome() {
        DispatchServer server = TestServer.get();
        JsonObject order = new JsonObject();
        order.addProperty("address", "Киевская улица, 77");
        order.addProperty("telephone", "0700111222");
        order.addProperty("tariff_id", 1);
        // Created before connecting so the order is among the available orders that sign-in loads.
        long orderId = server.createOrder(order);
        ConnectionActivity connection = TestServer.connect("0555123456");
        Intent[] home = new Intent[1];
        TestServer.waitFor("the home screen", () -> (home[0] = next(connection)) != null);
        assertEquals(MainActivity.class.getName(), home[0].getComponent().getClassName());
        String token = connection.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).getString("auth_token", "");
        assertTrue("token stored", token.length() > 0);
        MyApp app = (MyApp) connection.getApplication();
        // Tariffs are saved to the ObjectBox store during sign-in; a non-zero count is enough to
        // show they arrived.
        assertTrue("tariffs stored", app.boxStore.boxFor(Tariff.class).count() > 0);
        // The stored order is looked up by the id the server assigned. Its address comes back
        // upper-cased: "Киевская улица, 77" is read as "КИЕВСКАЯ УЛИЦА, 77".
        try (Cursor rows = app.getContentResolver().query(Uri.withAppendedPath(StudentsProvider.CONTENT_URI, String.valueOf(orderId)), null, null, null, null)) {
            assertTrue("the available order is stored", rows.moveToFirst());
            assertEquals("КИЕВСКАЯ УЛИЦА, 77", rows.getString(rows.getColumnIndexOrThrow("address")));
        }
        // Sign-in also starts BackgroundWorkerService.
        assertEquals(BackgroundWorkerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serverVersionAbove132OpensUpdateScreenWithItsTwoActions() {
        DispatchServer server = TestServer.get();
        // A server version_code of 133 makes sign-in open UpdateAppActivity instead of the home
        // screen. The finally block restores 132 so later tests on the shared server sign in
        // normally.
        server.setAppSetting("version_code", 133);
        try {
            String phone = "0555123456";
            ConnectionActivity connection = TestServer.connect(phone);
            Intent[] update = new Intent[1];
            TestServer.waitFor("the update screen", () -> (update[0] = next(connection)) != null);
            assertEquals(UpdateAppActivity.class.getName(), update[0].getComponent().getClassName());
        } finally {
            server.setAppSetting("version_code", 132);
        }
        // Built without an intent; each of its two buttons is checked by the intent it starts: a
        // dial to support, and a view of the app's store page.
        UpdateAppActivity activity = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();
        activity.findViewById(R.id.callSupportCenterB).performClick();
        assertEquals(Intent.ACTION_DIAL, next(activity).getAction());
        activity.findViewById(R.id.updateB).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=kg.onlinetaxi.vsetaxinew", next(activity).getDataString());
    }

    @Test
    public void unauthorizedRetrofitCallReturnsToStart() throws Exception {
        TestServer.get();
        Context app = ApplicationProvider.getApplicationContext();
        app.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit().putString("auth_token", "expired").commit();
        UpdateAppActivity screen = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();
        // execute is synchronous, so the call runs on its own thread and join waits for it. An
        // IOException is ignored because only the resulting screen and the stored token are
        // checked.
        Thread call = new Thread(() -> {
            try {
                ((MyApp) screen.getApplication()).getApiService().getSettlements().execute();
            } catch (java.io.IOException ignored) {
            }
        });
        call.start();
        call.join();
        Intent[] start = new Intent[1];
        // The main looper then runs until the start screen opens, and the stored token must be
        // empty by then.
        TestServer.waitFor("the start screen", () -> (start[0] = next(screen)) != null);
        assertEquals(WelcomeActivity.class.getName(), start[0].getComponent().getClassName());
        assertEquals("", app.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).getString("auth_token", ""));
    }

    @Test
    public void wrongPhoneFormatIsRefusedWithoutRequest() {
        // No server is needed: the form refuses this 8-digit number itself with a toast and keeps
        // the verify button hidden.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.id_username)).setText("55512345");
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals("Неправильный формат номера!", ShadowToast.getTextOfLatestToast());
        assertEquals(false, login.findViewById(R.id.verify_button).isShown());
    }

    @Test
    public void refusedCodeShowsServersText() {
        TestServer.get();
        // Starts ConnectionActivity directly with a code the server rejects; it must go back to
        // LoginActivity and show the server's message.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ConnectionActivity.class)
                .putExtra("username", "0555123456").putExtra("password", "0000000");
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class, intent).setup().get();
        Intent[] back = new Intent[1];
        TestServer.waitFor("the refusal", () -> (back[0] = next(connection)) != null);
        assertEquals(LoginActivity.class.getName(), back[0].getComponent().getClassName());
        assertEquals("Неверный код", ShadowToast.getTextOfLatestToast());
    }
}
