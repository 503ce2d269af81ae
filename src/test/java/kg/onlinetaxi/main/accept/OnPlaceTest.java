/*
 * Robolectric tests that drive the driver's screens against the shared dispatch test server, from
 * an assigned order through arrival at the pick-up point, a fake-call report and the passenger
 * chat. assignedOrder prepares each order test: it signs the driver in, cancels any order the
 * server still has on that driver, creates and assigns a fresh order, and copies the server's
 * version into the preferences file the screens read. fix feeds GPS locations to the
 * LocationManager shadow, idle advances the main looper, and deliver hands queued service starts
 * to a single BackgroundWorkerService kept in the static service field. After each test, stop
 * destroys that service and clears the service's static orderInProgress flag. The helpers are
 * public and static, so they can be called from other test classes.
 */
package kg.onlinetaxi.main.accept;

import static kg.onlinetaxi.TestServer.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;

import io.objectbox.Box;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import kg.onlinetaxi.R;
import kg.onlinetaxi.TestServer;
import kg.onlinetaxi.bg.BackgroundWorkerService;
import kg.onlinetaxi.db.ClientMessage;
import kg.onlinetaxi.main.NavigatorActivity;
import kg.onlinetaxi.main.driver.ClientChatActivity;
import kg.onlinetaxi.stub.server.DispatchServer;
import kg.onlinetaxi.utils.MyApp;

/** From the assigned order to the client getting in: on place, fake call, the passenger chat. */
@RunWith(RobolectricTestRunner.class)
public class OnPlaceTest {
    /** The driver these tests sign in as (stubs/server/data/drivers.json). */
    public static final String PHONE = "0777000007";
    /** The client's pick-up point. */
    public static final double LAT = 42.87, LON = 74.60;
    /**
     * Counts the fixes made in this JVM and is never reset between tests. Each new fix gets an
     * elapsed-realtime stamp 20 s later than the one before, so no two fixes share a stamp or go
     * backwards in time.
     */
    private static long fixes;
    /**
     * Built lazily by deliver and reused by later deliver calls in the same test. It is static, so
     * stop must null it, or the next test would reuse a destroyed service.
     */
    public static ServiceController<BackgroundWorkerService> service;

    /**
     * Runs after every test. Nulling the field lets the next deliver build a fresh service, and
     * orderInProgress is a static flag that would otherwise carry over into the next test.
     */
    @After
    public void stop() {
        if (service != null) service.destroy();
        service = null;
        BackgroundWorkerService.orderInProgress = false;
    }

    public static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    public static SharedPreferences order() {
        // The screens keep the current order in this preferences file. assignedOrder writes it,
        // and the tests read order_status from it to check the local state against serverStatus.
        return app().getSharedPreferences("order_save_preferences", Context.MODE_PRIVATE);
    }

    public static void idle(double seconds) {
        // Runs the main-looper tasks that fall due within the span and moves the looper clock
        // forward by it. For example, idle(1) runs work posted up to 1000 ms ahead, while idle(0)
        // runs only what is due now. The cast truncates, so 0.0005 s becomes 0 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** A GPS fix, as the location provider delivers it to every listener. */
    public static void fix(double lat, double lon) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(5f);
        loc.setTime(System.currentTimeMillis());
        // For example, the third fix of a run is stamped now + 60 s. The 20 s step per fix keeps
        // each update past a listener's minimum time between fixes, so it is not dropped.
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + ++fixes * 20_000_000_000L); // past listeners' minimum interval
        // The shadow hands the location to the listeners registered with it. idle(0) then runs
        // whatever those listeners posted to the main looper, so callers see the fix's effects as
        // soon as fix returns.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        idle(0);
    }

    /** Hands the session service (created on first use) the commands the screens sent: Robolectric only records them. */
    public static void deliver() {
        // The service is only created here. It receives nothing except the start intents forwarded
        // below.
        if (service == null) service = Robolectric.buildService(BackgroundWorkerService.class).create();
        // Drains the application's queue of started-service intents. Intents for other services
        // are taken off the queue and dropped, and every forwarded start uses start id 1.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(BackgroundWorkerService.class.getName()))
                service.get().onStartCommand(i, 0, 1);
    }

    public static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        // Reads the arguments as key, value pairs and stores each value as its string form, so
        // json("tariff_id", 2) stores "2" and LAT stores "42.87". An odd-length argument list
        // throws an ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2) o.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
        return o;
    }

    /**
     * Signs the test driver in through ConnectionActivity (token, tariffs, open orders), has the dispatcher
     * create an order (tariff 2, "Комфорт", unless fields say otherwise) and assign it, and stores it as the
     * service does on push 6 (status 2). Gives the order's id.
     */
    public static long assignedOrder(Object... fields) {
        DispatchServer server = TestServer.get();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JsonObject driver = server.driver(PHONE);
        // Frees the driver first: an order or additional order left on the driver by an earlier
        // test is cancelled through the admin API, so the new assignment starts from a driver with
        // no orders.
        for (String k : new String[]{"additional_order_id", "order_id"})
            if (!driver.get(k).isJsonNull()) server.admin("POST", "orders/" + driver.get(k).getAsLong() + "/cancel", null);
        TestServer.signIn(PHONE);

        JsonObject o = json("address", "Чуй 100", "telephone", "0555000111", "latitude", LAT, "longitude", LON, "tariff_id", 2);
        // The caller's fields are added after the defaults, so a repeated key such as tariff_id or
        // user_type replaces the default value.
        for (int i = 0; i < fields.length; i += 2) o.addProperty((String) fields[i], String.valueOf(fields[i + 1]));
        long id = server.createOrder(o);
        server.admin("POST", "orders/" + id + "/assign", json("phone", PHONE));
        JsonObject v = server.order(id);
        // The stored values come from the server's copy of the order, not from the request. Status
        // 2 is the assigned state that the tests later compare with serverStatus.
        SharedPreferences.Editor e = order().edit().putString("customer_id", String.valueOf(id))
                .putInt("order_tariff_id", v.get("tariff_id").getAsInt()).putInt("order_status", 2);
        for (String k : new String[]{"telephone", "address", "latitude", "longitude", "user_type"}) e.putString(k, v.get(k).getAsString());
        // commit writes synchronously, so the values are on disk before any activity built
        // afterwards reads them.
        e.commit();
        return id;
    }

    public static int serverStatus(long id) {
        return TestServer.get().order(id).get("status").getAsInt();
    }

    @Test
    public void onPlaceIsRefusedFarFromTheClientThenOpensInPlace() {
        long id = assignedOrder();
        OrderAcceptActivity accept = Robolectric.buildActivity(OrderAcceptActivity.class).setup().get();
        idle(0.1);
        // 0.009 degrees of latitude is about 1 km. The later LAT + 0.001 is about 110 m, which is
        // inside the limit.
        fix(LAT - 0.009, LON); // 1 km off, the limit is 350 m
        accept.findViewById(R.id.inplace).performClick();
        assertEquals(accept.getString(R.string.you_re_too_far),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        idle(1);
        // A full second later the server still has status 2, so the refused tap sent no on-place
        // request.
        assertEquals(2, serverStatus(id));

        fix(LAT + 0.001, LON);
        accept.findViewById(R.id.inplace).performClick();
        // The tap now passes the distance check: the in-place screen opens, and both the server
        // and the local store move to status 3.
        started(InPlaceActivity.class);
        assertEquals(3, serverStatus(id));
        assertEquals(3, order().getInt("order_status", 0));
    }

    /** Slip mended: on place and on board answered with an error status and no body (a null error stream) crashed. */
    @Test
    public void onPlaceAndOnBoardAnsweredWithAnEmptyErrorKeepTheScreens() {
        assignedOrder();
        OrderAcceptActivity accept = Robolectric.buildActivity(OrderAcceptActivity.class).setup().get();
        idle(0.1);
        fix(LAT + 0.001, LON);
        InPlaceActivity inPlace = Robolectric.buildActivity(InPlaceActivity.class).setup().get();
        // From here the server answers every request with 502 and no body. The finally block calls
        // outage(0) even if a wait times out, so a failure cannot leave the outage in place for
        // later tests.
        TestServer.get().outage(502);
        try {
            accept.findViewById(R.id.inplace).performClick();
            // The request's progress dialog closes once its error reply has been handled, so the
            // test waits on that instead of a fixed delay.
            TestServer.waitFor("the on-place reply", () -> !ShadowDialog.getLatestDialog().isShowing());
            inPlace.findViewById(R.id.onseat).performClick();
            TestServer.waitFor("the on-board reply", () -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            TestServer.get().outage(0);
        }
        // Neither screen finished: the empty error replies left both open.
        assertFalse(accept.isFinishing() || inPlace.isFinishing());
    }

    /** Slips mended: the navigator started without a target, or with one but no route, crashed at its first camera idle. */
    @Test
    public void navigatorWithoutTargetOrRouteKeepsItsMap() {
        // Two starts: one with no extras at all, and one with a client target but no route. Each
        // must survive setup and 100 ms of looper time, which covers the first camera idle.
        for (Intent start : new Intent[]{new Intent(app(), NavigatorActivity.class),
                new Intent(app(), NavigatorActivity.class).putExtra("lat", LAT).putExtra("lon", LON).putExtra("NAV_TYPE", "client")}) {
            assertFalse(Robolectric.buildActivity(NavigatorActivity.class, start).setup().get().isFinishing());
            idle(0.1);
        }
    }

    @Test
    public void fakeCallIsReportedAndWaitsForTheOperator() {
        long id = assignedOrder();
        // Sets status 3 (on place) locally before the screen is built, since InPlaceActivity reads
        // the stored order when it starts.
        order().edit().putInt("order_status", 3).commit();
        InPlaceActivity inPlace = Robolectric.buildActivity(InPlaceActivity.class).setup().get();
        inPlace.findViewById(R.id.fake).performClick();
        // The fake-call screen is built from the intent the tap started, so it gets whatever
        // extras the in-place screen put on it.
        FakeCallActivity fake = Robolectric.buildActivity(FakeCallActivity.class, started(FakeCallActivity.class)).setup().get();
        fake.findViewById(R.id.fake_call_confirm).performClick();
        started(FakeCallWaitingActivity.class);
        // Confirming sets status 6 both on the server and locally, opens the waiting screen and
        // finishes the fake-call screen.
        assertEquals(6, serverStatus(id));
        assertEquals(6, order().getInt("order_status", 0));
        assertTrue(fake.isFinishing());
    }

    @Test
    public void passengerMessageArrivesInTheChatAndTheReplyReachesTheServer() {
        DispatchServer server = TestServer.get();
        // user_type "1" overrides the order's default and is copied into the preferences along
        // with the rest of the server's order.
        long id = assignedOrder("user_type", "1");
        order().edit().putInt("order_status", 3).commit();
        // The message is on the server before any screen opens, so it can reach the app only
        // through the service's order-status poll.
        server.admin("POST", "orders/" + id + "/message", json("message", "Выхожу через минуту"));
        ActivityController<InPlaceActivity> inPlace = Robolectric.buildActivity(InPlaceActivity.class).setup();
        // Forwards the service starts that InPlaceActivity requested during setup, which starts
        // the polling.
        deliver();
        Box<ClientMessage> box = ((MyApp) app()).boxStore.boxFor(ClientMessage.class);
        idle(1); // the order-status poll brings the chat
        TestServer.waitFor("the polled message", () -> box.count() == 1);
        // A pause-resume cycle makes the screen read the stored messages again, so the badge
        // counts the one polled message as unread.
        inPlace.pause().resume();
        assertEquals("1", ((TextView) inPlace.get().findViewById(R.id.count_badge_client)).getText().toString());

        inPlace.get().findViewById(R.id.message_client).performClick();
        ClientChatActivity chat = Robolectric.buildActivity(ClientChatActivity.class, started(ClientChatActivity.class)).setup().get();
        ListView list = chat.findViewById(R.id.client_chat_list);
        // Opening the chat must both list the message and report it as read: the server's first
        // chat entry gets driver_read true.
        TestServer.waitFor("the chat row and the read report", () -> list.getAdapter().getCount() == 1
                && server.order(id).getAsJsonArray("chat").get(0).getAsJsonObject().get("driver_read").getAsBoolean());
        assertEquals("Выхожу через минуту", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_in_msg)).getText().toString());

        ((EditText) chat.findViewById(R.id.client_chat_edittext)).setText("Жду у подъезда");
        chat.findViewById(R.id.client_chat_send).performClick();
        TestServer.waitFor("the reply", () -> box.count() == 2);
        JsonObject reply = server.order(id).getAsJsonArray("chat").get(1).getAsJsonObject();
        assertEquals("Жду у подъезда", reply.get("message").getAsString());
        // The reply is the second stored message, because the polled one was stored first. Its
        // siteId must equal the id the server gave the reply.
        assertEquals(reply.get("id").getAsLong(), (long) box.getAll().get(1).getSiteId());
    }
}
