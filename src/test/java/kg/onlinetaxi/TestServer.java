package kg.onlinetaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import kg.onlinetaxi.login.ConnectionActivity;
import kg.onlinetaxi.login.LoginActivity;
import kg.onlinetaxi.main.MainActivity;
import kg.onlinetaxi.stub.server.DispatchServer;

/**
 * The dispatch server stand-in, started once for the test JVM on the address the app uses by default,
 * and a wait that lets the app's background work and main looper run.
 * All tests share one Robolectric sandbox (no per-test @Config or @GraphicsMode): ObjectBox's native
 * library loads in one class loader per JVM only.
 */
public final class TestServer {
    private static DispatchServer server;

    public static synchronized DispatchServer get() {
        if (server == null) {
            try {
                server = DispatchServer.start();
            } catch (Exception e) {
                throw new IllegalStateException("dispatch server stand-in did not start", e);
            }
            DispatchServer.installTrustStore();
        }
        return server;
    }

    /**
     * Signs the phone in as the driver does: the city WelcomeActivity stores, a code requested on
     * LoginActivity, the SMS code entered; gives the ConnectionActivity that LoginActivity opens.
     */
    public static ConnectionActivity connect(String phone) {
        Context app = ApplicationProvider.getApplicationContext();
        app.getSharedPreferences("city_prefs", Context.MODE_PRIVATE).edit().putString("city", "1").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.id_username)).setText(phone);
        login.findViewById(R.id.sign_in_button).performClick();
        waitFor("the code request", () -> login.findViewById(R.id.verify_button).isShown());
        ((EditText) login.findViewById(R.id.password)).setText(get().lastSmsCode(phone));
        login.findViewById(R.id.verify_button).performClick();
        return Robolectric.buildActivity(ConnectionActivity.class, started(ConnectionActivity.class)).setup().get();
    }

    /** Signs the phone in (see connect) and waits for the home screen; gives its intent. */
    public static Intent signIn(String phone) {
        connect(phone);
        return started(MainActivity.class);
    }

    /** Waits for the next started activity of that class, passing others over. */
    public static Intent started(Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName(), () -> {
            for (Intent i; found[0] == null && (i = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper (advancing its clock) until the condition holds; fails after 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
