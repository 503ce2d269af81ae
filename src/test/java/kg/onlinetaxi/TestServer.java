package kg.onlinetaxi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
