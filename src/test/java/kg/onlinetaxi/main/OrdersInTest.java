/*
 * Runs the driver app under Robolectric against a dispatch stub server. Each test makes orders,
 * events, alarms or admin actions on the server, then waits until the app's background service,
 * content provider, list screen, pop-up, notifications and preferences show them. Setup signs the
 * driver in, marks them on line, starts the service and blocks until the server can push to the
 * driver's socket. Teardown destroys the service, waits for the socket to close, cancels any order
 * still assigned and withdraws every order recorded in mine. Orders made through order() go into
 * mine, so list checks and cleanup touch only this test's orders.
 */
package kg.onlinetaxi.main;

import static kg.onlinetaxi.main.accept.OnPlaceTest.app;
import static kg.onlinetaxi.main.accept.OnPlaceTest.fix;
import static kg.onlinetaxi.main.accept.OnPlaceTest.idle;
import static kg.onlinetaxi.TestServer.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import kg.onlinetaxi.R;
import kg.onlinetaxi.TestServer;
import kg.onlinetaxi.bg.BackgroundWorkerService;
import kg.onlinetaxi.db.ClientMessage;
import kg.onlinetaxi.db.DbHelperMessage;
import kg.onlinetaxi.db.Message;
import kg.onlinetaxi.db.StudentsProvider;
import kg.onlinetaxi.includes.model.AvailableOrder;
import kg.onlinetaxi.login.ConnectionActivity;
import kg.onlinetaxi.login.WelcomeActivity;
import kg.onlinetaxi.main.accept.OrderAcceptActivity;
import kg.onlinetaxi.main.driver.EventsActivity;
import kg.onlinetaxi.main.emergency.EmergencyActivity;
import kg.onlinetaxi.main.emergency.EmergencyCallActivity;
import kg.onlinetaxi.main.emergency.EmergencyMapActivity;
import kg.onlinetaxi.stub.server.DispatchServer;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

/** Orders coming in over the socket: the session service, the order list, the pop-up, events, alarms. */
@RunWith(RobolectricTestRunner.class)
public class OrdersInTest {
    /** This class's driver and another one (stubs/server/data/drivers.json); where the driver stands. */
    static final String PHONE = "0555060606", OTHER = "0555060608";
    /**
     * The driver's position. Orders sit at LAT plus an offset north with the same LON, so their
     * distance is the offset times about 111.2 km per degree of latitude. For example, 0.002 gives
     * 0.22 km, 0.004 gives 0.44 km and 0.01 gives 1.11 km, as the assertions expect.
     */
    static final double LAT = 42.8746, LON = 74.5698;
    /**
     * The server used to seed orders, run admin actions and read back what the app sent.
     */
    private final DispatchServer server = TestServer.get();
    /**
     * Ids of orders this test created, in creation order. listed() filters the list by them, and
     * teardown withdraws each one.
     */
    private final List<Long> mine = new ArrayList<>();
    /**
     * Kept so teardown can destroy the service and a test can send it further start commands.
     */
    private ServiceController<BackgroundWorkerService> service;

    /** Signed in through the app, "on line" as MainActivity's toggle leaves it, the service connected. */
    @Before
    public void onLineAndConnected() {
        // The flag is static, so it would otherwise keep the value an earlier test in the same run
        // left.
        NewOrderActivity.activityOpened = false;
        // a locked phone: the pop-up asks to lift the keyguard (Robolectric's unlocked one calls back null)
        shadowOf(app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Every media source reports a duration of 10 and no preparation delay, so the app's
        // sounds can be prepared in the shadow player without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
        // Granted here so location reaches the app. The alarm test later denies it to check the
        // screen without location.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestServer.signIn(PHONE);
        // These are the values the on-line toggle leaves. Status "12" is the on-line status; the
        // sort test sets "0" to make the driver busy.
        prefs("kg.onlinetaxi.vsetaxinew").edit().putBoolean("status_toggle", true).commit();
        prefs("status_prefs").edit().putString("status", "12").commit();
        // No flags and start id 1. The meter test later sends a second command with start id 2
        // through the same controller.
        service = Robolectric.buildService(BackgroundWorkerService.class).create().startCommand(0, 1);
        // Gives the app a position before any order exists, so row and pop-up distances are
        // measured from LAT, LON.
        fix(LAT, LON);
        // push returns how many connections received the no-op action. The wait ends once that
        // count is positive, that is once the driver's socket is connected, so later pushes are
        // not lost.
        TestServer.waitFor("the socket", () -> server.push(PHONE, json("{'action_type':'-'}")) > 0);
    }

    @After
    public void disconnectAndTidy() {
        // Destroying the service drops the socket. The wait below confirms this before any orders
        // are changed on the server.
        service.destroy();
        // A static flag, reset so the next test does not start with an order counted as in
        // progress.
        BackgroundWorkerService.orderInProgress = false;
        TestServer.waitFor("the socket to close", () -> !server.driver(PHONE).get("connected").getAsBoolean());
        // order_id is JSON null when no order is assigned. After the assign tests it holds an
        // order, which is cancelled so the driver is free again.
        JsonElement current = server.driver(PHONE).get("order_id");
        if (!current.isJsonNull()) server.admin("POST", "orders/" + current.getAsLong() + "/cancel", null);
        // Withdraws each created order so none stays available to the next test's list.
        for (long id : mine) server.admin("POST", "orders/" + id + "/withdraw", null);
    }

    private static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static JsonObject json(String text) {
        // Lets tests write JSON with single quotes. Every apostrophe becomes a double quote, so no
        // text value can contain an apostrophe.
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private static String text(Activity in, int id) {
        // Searches from the decor view, so views anywhere in the activity's window are found.
        return text(in.getWindow().getDecorView(), id);
    }

    /** The dispatcher creates an order ("Эконом") north of the driver; waits until the service listed it. */
    private long order(String address, double north, String userType) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is. For
        // example, north 0.002 gives latitude 42.876600.
        long id = server.createOrder(json(String.format(Locale.ROOT,
                "{'address':'%s','latitude':%f,'longitude':%f,'tariff_id':1,'user_type':'%s'}", address, LAT + north, LON, userType)));
        // Recorded before the wait, so teardown still withdraws the order if the wait times out.
        mine.add(id);
        TestServer.waitFor("order " + id + " listed", () -> {
            // The per-id URI returns exactly one row once the service has stored the pushed order.
            // try-with-resources closes each cursor the wait polls.
            try (Cursor c = app().getContentResolver().query(Uri.withAppendedPath(StudentsProvider.CONTENT_URI, "" + id), null, null, null, null)) {
                return c.getCount() == 1;
            }
        });
        return id;
    }

    private void assign(long id) {
        // The server assigns the order to this driver. The app must then start the accept screen,
        // which started() asserts.
        server.admin("POST", "orders/" + id + "/assign", json("{'phone':'" + PHONE + "'}"));
        started(OrderAcceptActivity.class);
    }

    private static AvailableOrdersActivity list() {
        // setup() creates, starts and resumes the list, so its adapter is filled before the test
        // reads it.
        return Robolectric.buildActivity(AvailableOrdersActivity.class).setup().get();
    }

    /**
     * The pop-up's start of the list, handed on as Android does: the pop-up has finished, so the open list is the top
     * running activity, and its launch mode (singleTop) gives it the intent instead of a second list.
     */
    private static void toRunningList(ActivityController<AvailableOrdersActivity> list, Activity popUp) throws Exception {
        // The next activity started must be the list. That intent is what the pop-up sent.
        Intent start = started(AvailableOrdersActivity.class);
        assertTrue(popUp.isFinishing());
        // Reads the manifest's launch mode to show that singleTop holds before the intent is
        // delivered with newIntent, as the platform would deliver it.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app().getPackageManager().getActivityInfo(start.getComponent(), 0).launchMode);
        list.newIntent(start);
    }

    /** An order's row as the list shows it, or null. */
    private static View row(Activity list, long id) {
        ListView rows = list.findViewById(R.id.clientList_item);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // With a null convertView, getView builds a fresh row for each position. The row's
            // order_id text is compared as a string.
            View row = rows.getAdapter().getView(i, null, rows);
            if (text(row, R.id.order_id).equals("" + id)) return row;
        }
        // Callers use the null to wait for a row to disappear.
        return null;
    }

    /** An order's position in the list. */
    private static int at(ListView rows, long id) {
        int i = 0;
        while (!((AvailableOrder) rows.getItemAtPosition(i)).getOrder_id().equals("" + id)) i++;
        return i;
    }

    /** This test's orders in list order. */
    private List<Long> listed(Activity list) {
        ListView rows = list.findViewById(R.id.clientList_item);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            long id = Long.parseLong(((AvailableOrder) rows.getAdapter().getItem(i)).getOrder_id());
            // Other orders may be listed too. Keeping only ids in mine makes order assertions
            // independent of them.
            if (mine.contains(id)) ids.add(id);
        }
        return ids;
    }

    /** Sounds MyApp queued while its player counts as busy. */
    @SuppressWarnings("unchecked")
    private static List<Integer> queuedSounds() {
        try {
            // MyApp keeps its sound queue in a private field named playlist. Reflection returns
            // the live list, so tests can clear it and watch what is added.
            Field playlist = MyApp.class.getDeclaredField("playlist");
            playlist.setAccessible(true);
            return (List<Integer>) playlist.get(app());
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test as an assertion, not as an error.
            throw new AssertionError(e);
        }
    }

    private JsonObject api(String path, String body) throws IOException {
        // Calls the mobile API directly over HTTP, outside the app, as a second client would.
        Request post = new Request.Builder().url(server.baseUrl() + path).post(RequestBody.create(json(body).toString(), MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(post).execute()) {
            // The body is parsed as a JSON object whatever the status code; the response is closed
            // by try-with-resources.
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    @Test
    public void pushedOrderReachesTheListAndPopsUpWithItsOwnDetails() throws Exception {
        // The first order is 0.02° north, about 2.2 km away. The second is 0.002° north, 0.222 km,
        // shown as "0.22 км".
        long first = order("Советская 1", 0.02, "0"), second = order("Киевская 95", 0.002, "0");
        ActivityController<AvailableOrdersActivity> list = Robolectric.buildActivity(AvailableOrdersActivity.class).setup();
        View row = row(list.get(), second);
        // The list shows addresses upper-cased.
        assertEquals("КИЕВСКАЯ 95", text(row, R.id.address));
        // Tariff 1 shows as its name, base price and per-km price.
        assertEquals("Эконом 35 / 12", text(row, R.id.tariff_info_text));
        assertEquals("0.22 км", text(row, R.id.unit));
        assertFalse(text(row, R.id.created_at).isEmpty());
        // The app confirms receipt to the server, which records the driver in received_by.
        TestServer.waitFor("i_received_order", () -> server.order(second).get("received_by").getAsString().contains(PHONE));
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // Besides the summary notification, each order gets its own notification whose id is the
        // order id cast to int.
        assertTrue(shadowOf(nm).getNotification(HF.NEW_ORDERS_NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT)
                .toString().startsWith("Доступные заказы: "));
        // no overlay permission: each order's full-screen notification opens the pop-up with that order
        assertEquals("" + first, shadowOf(shadowOf(nm).getNotification((int) first).fullScreenIntent).getSavedIntent().getStringExtra("customer_id"));
        Intent popUp = shadowOf(shadowOf(nm).getNotification((int) second).fullScreenIntent).getSavedIntent();
        assertEquals("" + second, popUp.getStringExtra("customer_id"));

        // The pop-up is built from the second order's notification intent, so it must show that
        // order and not the first.
        NewOrderActivity pop = Robolectric.buildActivity(NewOrderActivity.class, popUp).setup().get();
        assertEquals("Киевская 95", text(pop, R.id.order_address_text));
        assertEquals("Эконом / 35 / 12", text(pop, R.id.order_tariff));
        assertEquals("0.22 км", text(pop, R.id.order_distance_text));
        // The distance text is green for this nearby order.
        assertEquals(pop.getColor(R.color.app_green), ((TextView) pop.findViewById(R.id.order_distance_text)).getCurrentTextColor());
        // The countdown starts at 15.
        assertEquals("15", text(pop, R.id.countdown_timer_text));
        pop.findViewById(R.id.btn_accept).performClick();
        // Accept finishes the pop-up and hands the already open list a new intent. Only after that
        // is the accept screen started.
        toRunningList(list, pop);
        started(OrderAcceptActivity.class);
        // The accepted order's id is stored for the screens that follow.
        assertEquals("" + second, prefs("order_save_preferences").getString("customer_id", ""));
    }

    @Test
    public void listedOrdersAnswerAQueryForNamedColumns() {
        long id = order("Токтогула 20", 0.004, "0");
        // The projection has two columns, so index 1 is ADDRESS. The id is bound as a selection
        // argument.
        try (Cursor c = app().getContentResolver().query(StudentsProvider.CONTENT_URI, new String[]{StudentsProvider.ORDER_ID,
                StudentsProvider.ADDRESS}, StudentsProvider.ORDER_ID + "=?", new String[]{"" + id}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("ТОКТОГУЛА 20", c.getString(1));
        }
    }

    @Test
    public void anOlderScreenClosingLeavesTheNewerOneCurrent() {
        ActivityController<AvailableOrdersActivity> older = Robolectric.buildActivity(AvailableOrdersActivity.class).setup();
        AvailableOrdersActivity newer = list();
        // Destroying the older list must not clear or replace the current activity the newer list
        // set when it resumed.
        older.pause().stop().destroy();
        assertSame(newer, ((MyApp) app()).getCurrentActivity());
    }

    @Test
    public void acceptFromTheListStoresTheOrderAndOpensTheAcceptScreen() {
        long id = order("Ибраимова 24", 0.005, "0");
        AvailableOrdersActivity list = list();
        ListView rows = list.findViewById(R.id.clientList_item);
        int at = 0;
        while (!((AvailableOrder) rows.getItemAtPosition(at)).getOrder_id().equals("" + id)) at++;
        rows.performItemClick(null, at, at);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(OrderAcceptActivity.class);
        SharedPreferences o = prefs("order_save_preferences");
        assertEquals("" + id, o.getString("customer_id", ""));
        assertEquals("ИБРАИМОВА 24", o.getString("address", ""));
        // Status 2 after accepting. The poll test changes it to 3 to make the local status differ
        // from the server's.
        assertEquals(2, o.getInt("order_status", 0));
        assertEquals(1, o.getInt("order_tariff_id", 0));
        // The server now names this driver, so the accept really reached it.
        assertEquals(PHONE, server.order(id).get("driver").getAsString());
        // The accepted order is expected to leave the list, possibly some time after the accept
        // screen opens.
        TestServer.waitFor("the accepted order to leave the list", () -> row(list, id) == null);
    }

    @Test
    public void skipOrTheCountdownSkipsTheOrderOnTheServer() throws Exception {
        // With overlay permission the pop-up is started directly, so started() finds it. Without
        // it, the first test finds the pop-up behind a full-screen notification.
        ShadowSettings.setCanDrawOverlays(true);
        // The list is built before the order so the pop-up can hand it the intent when it closes.
        ActivityController<AvailableOrdersActivity> list = Robolectric.buildActivity(AvailableOrdersActivity.class).setup();
        long id = order("Панфилова 5", 0.01, "0");
        ActivityController<NewOrderActivity> pop = Robolectric.buildActivity(NewOrderActivity.class, started(NewOrderActivity.class)).setup();
        pop.get().findViewById(R.id.btn_skip_order).performClick();
        // Waits for both the server's record of the skip and the pop-up finishing, since either
        // may come first.
        TestServer.waitFor("the skip", () -> server.order(id).get("skipped_by").getAsString().contains(PHONE) && pop.get().isFinishing());
        assertEquals("Заказ пропущен!", ShadowToast.getTextOfLatestToast());
        pop.destroy();
        // isFinishing stays true after destroy, so toRunningList's check still holds.
        toRunningList(list, pop.get());

        long next = order("Панфилова 7", 0.01, "0");
        NewOrderActivity timed = Robolectric.buildActivity(NewOrderActivity.class, started(NewOrderActivity.class)).setup().get();
        // After idle(14) the display reads "1" (15 − 14 = 1) and the server has no skip yet.
        idle(14);
        assertEquals("1", text(timed, R.id.countdown_timer_text));
        assertFalse(server.order(next).get("skipped_by").getAsString().contains(PHONE));
        // Two more units pass zero, and the timed-out skip is then sent as if the button had been
        // pressed.
        idle(2);
        TestServer.waitFor("the timed-out skip", () -> server.order(next).get("skipped_by").getAsString().contains(PHONE));
    }

    @Test
    public void editedOrderChangesItsRowAndWithdrawnOneLeaves() {
        long kept = order("Токтогула 10", 0.004, "0"), gone = order("Токтогула 12", 0.005, "0");
        AvailableOrdersActivity list = list();
        server.admin("POST", "orders/" + kept + "/edit", json("{'address':'Токтогула 14'}"));
        // An edit pushed by the server rewrites the row in place; the row stays listed.
        TestServer.waitFor("the edited row", () -> text(row(list, kept), R.id.address).equals("ТОКТОГУЛА 14"));
        server.admin("POST", "orders/" + gone + "/withdraw", null);
        TestServer.waitFor("the row to leave", () -> row(list, gone) == null);
        // The withdrawn order's notification, keyed by its id as an int, is removed along with its
        // row.
        assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification((int) gone));
    }

    @Test
    public void assignedRevertedAndCancelledOrdersMoveTheDriverOnAndLeaveANotice() {
        long id = order("Манаса 40", 0.006, "0");
        assign(id);
        SharedPreferences o = prefs("order_save_preferences");
        assertEquals("" + id, o.getString("customer_id", ""));
        // Stored as given. An accept from the list stores the upper-cased address instead.
        assertEquals("Манаса 40", o.getString("address", ""));
        assertEquals(2, o.getInt("order_status", 0));
        // Revert returns the driver to MainActivity with the order cleared and no cancellation
        // notice.
        server.admin("POST", "orders/" + id + "/revert", null);
        started(MainActivity.class);
        assertEquals("", o.getString("customer_id", ""));
        assertFalse(prefs("status_prefs").contains("ORDER_TO_ADDRESS_CANCELLED"));

        assign(id);
        // Cancel also clears the order, but leaves the address as a notice for MainActivity.
        server.admin("POST", "orders/" + id + "/cancel", null);
        started(MainActivity.class);
        assertEquals("", o.getString("customer_id", ""));
        assertEquals("Манаса 40", prefs("status_prefs").getString("ORDER_TO_ADDRESS_CANCELLED", "")); // MainActivity's notice
    }

    @Test
    public void statusPollBouncesOnAChangedStatusAndClearsAnOrderTakenAway() {
        long id = order("Боконбаева 1", 0.006, "0"), taken = order("Боконбаева 3", 0.007, "0");
        assign(id);
        SharedPreferences o = prefs("order_save_preferences");
        // Makes the local status differ from the server's. After the poll the app goes to
        // ConnectionActivity but keeps the order id.
        o.edit().putInt("order_status", 3).commit();
        idle(10);
        started(ConnectionActivity.class);
        assertEquals("" + id, o.getString("customer_id", ""));

        // Points the stored order at one not assigned to this driver. The next poll clears it and
        // records the address with the suffix shown as the notice.
        o.edit().putString("customer_id", "" + taken).putString("address", "Боконбаева 3").commit();
        idle(10);
        started(ConnectionActivity.class);
        assertEquals("", o.getString("customer_id", ""));
        assertEquals("Боконбаева 3 (2-водитель ката)", prefs("status_prefs").getString("ORDER_TO_ADDRESS_CANCELLED", ""));
    }

    @Test
    public void publishedEventsShowNewestFirstAndOpeningThemClearsTheBadge() {
        server.admin("POST", "events", json("{'name':'Собрание','message':'В 18:00 в офисе'}"));
        // The second event's id is kept so it can be deleted later. It is the newest, so it lists
        // first.
        long newest = server.admin("POST", "events", json("{'name':'Ремонт дороги','message':'Ахунбаева закрыта'}"))
                .getAsJsonObject("event").get("id").getAsLong();
        // Both events must be counted as unread before the list is built, so the badge reads 2.
        TestServer.waitFor("both events", () -> prefs("events").getInt("unread_events_count", 0) == 2);
        ActivityController<AvailableOrdersActivity> list = Robolectric.buildActivity(AvailableOrdersActivity.class).setup();
        TextView badge = list.get().findViewById(R.id.count_badge);
        assertEquals("2", badge.getText().toString());
        list.get().findViewById(R.id.message).performClick();
        // The message button opens the events screen.
        ActivityController<EventsActivity> events = Robolectric.buildActivity(EventsActivity.class, started(EventsActivity.class)).setup();
        ListView rows = events.get().findViewById(R.id.events_list);
        assertEquals(2, rows.getAdapter().getCount());
        View top = rows.getAdapter().getView(0, null, rows);
        assertEquals("Ремонт дороги", text(top, R.id.event_name));
        assertEquals("Ахунбаева закрыта", text(top, R.id.event_message));
        assertFalse(text(top, R.id.event_date).isEmpty());
        // Once the events screen has been opened, resuming the list hides the badge rather than
        // showing 0.
        list.pause().resume();
        assertEquals(View.GONE, badge.getVisibility());

        server.admin("POST", "events/" + newest + "/delete", null);
        // The deletion is seen through DbHelperMessage's row count. Resuming the events screen
        // reloads its list, leaving the older event on top.
        TestServer.waitFor("the deletion", () -> new DbHelperMessage(app()).numberOfRows() == 1);
        events.pause().resume();
        assertEquals("Собрание", text(rows.getAdapter().getView(0, null, rows), R.id.event_name));
    }

    @Test
    public void alarmReachesTheOtherDriverAndTheirsShowsDistanceAndDials() throws IOException {
        // The second driver signs in through the public API: request an SMS code, read it from the
        // server, exchange it for a token.
        api("api/mobile/driver/registrations/verification_code", "{'username':'" + OTHER + "'}");
        String token = api("api/mobile/v1/authentication/authentications/authenticate",
                "{'username':'" + OTHER + "','password':'" + server.lastSmsCode(OTHER) + "'}").get("auth_token").getAsString();
        List<String> frames = new CopyOnWriteArrayList<>();
        WebSocket other = new OkHttpClient().newWebSocket(new Request.Builder()
                .url("wss://" + DispatchServer.host() + ":" + server.tlsPort() + "/cable?type=driver&token=" + token).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket ws, String text) {
                frames.add(text);
            }
        });
        // The identifier is itself a JSON string inside the JSON command, hence the double
        // escaping.
        other.send("{\"command\":\"subscribe\",\"identifier\":\"{\\\"channel\\\":\\\"DriverOrdersChannel\\\"}\"}");
        // Alarms sent before the subscription is confirmed would not reach this socket.
        TestServer.waitFor("the other driver on line", () -> frames.stream().anyMatch(f -> f.contains("confirm_subscription")));

        list().findViewById(R.id.emergency).performClick();
        EmergencyActivity raise = Robolectric.buildActivity(EmergencyActivity.class, started(EmergencyActivity.class)).setup().get();
        // Confirming the alarm must finish the screen and deliver a frame with action_type 3 and
        // board 106 to the other driver.
        raise.findViewById(R.id.ok).performClick();
        TestServer.waitFor("the alarm at the other driver", () -> raise.isFinishing()
                && frames.stream().anyMatch(f -> f.contains("\"action_type\":3") && f.contains("\"board\":\"106\"")));

        // An alarm from the other driver 0.01° north, which shows as 1.11 km.
        server.admin("POST", "drivers/" + OTHER + "/alarm", json("{'latitude':" + (LAT + 0.01) + ",'longitude':" + LON + "}"));
        EmergencyCallActivity call = Robolectric.buildActivity(EmergencyCallActivity.class, started(EmergencyCallActivity.class)).setup().get();
        assertEquals("Борт 108 активировал тревогу.", text(call, R.id.taxi_id));
        assertEquals("Расстояние 1.11 км.", text(call, R.id.taxi_distance));
        // Help opens the map screen, whose phone button must dial the other driver's number.
        call.findViewById(R.id.help).performClick();
        ActivityController<EmergencyMapActivity> mapScreen = Robolectric.buildActivity(EmergencyMapActivity.class, started(EmergencyMapActivity.class)).setup();
        EmergencyMapActivity map = mapScreen.get();
        map.findViewById(R.id.phone_id).performClick();
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + OTHER, dial.getDataString());
        // Destroyed through the lifecycle alone, so removing the location listener cannot depend
        // on navigation handlers.
        mapScreen.pause().stop().destroy(); // closed by the system, not by back or up
        // Listeners are matched by their class's enclosing class, so any inner or anonymous
        // listener of the map screen counts.
        assertTrue("its GPS updates end", shadowOf(app().getSystemService(LocationManager.class)).getLocationUpdateListeners()
                .stream().noneMatch(l -> l.getClass().getEnclosingClass() == EmergencyMapActivity.class));

        // Without location permission the call screen must still show the board, and cancel must
        // close it.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EmergencyCallActivity blind = Robolectric.buildActivity(EmergencyCallActivity.class).setup().get();
        assertEquals("Борт 108 активировал тревогу.", text(blind, R.id.taxi_id));
        blind.findViewById(R.id.cancel).performClick();
        assertTrue(blind.isFinishing());
        // Code 1000 is a normal closure under the WebSocket standard.
        other.close(1000, null);
    }

    private static void sortBy(Activity list, int label) {
        shadowOf(list).clickMenuItem(R.id.action_orderby);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the dialog item whose text equals the label. indexOf gives -1 if no item has that
        // label.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(list.getString(label)));
    }

    @Test
    public void sortChoicesOrderTheListAsLabelled() {
        // The far order is made first and is about 3.3 km away; the near one is about 0.33 km
        // away.
        long far = order("Жибек Жолу 500", 0.03, "0"), near = order("Логвиненко 1", 0.003, "0");
        AvailableOrdersActivity list = list();
        // The default order matches the time sort, so creation order comes first.
        assertEquals(Arrays.asList(far, near), listed(list));
        sortBy(list, R.string.order_by_location);
        // The location sort puts the nearest order first.
        assertEquals(Arrays.asList(near, far), listed(list));
        sortBy(list, R.string.order_by_time);
        assertEquals(Arrays.asList(far, near), listed(list));
    }

    /** Slips mended: a sort picked while busy (no list shown), and a recycled row kept the tariff of its last order. */
    @Test
    public void sortPickedWhileBusyIsSavedAndARecycledRowShowsOnlyItsOwnTariff() {
        prefs("status_prefs").edit().putString("status", "0").commit();
        // With status "0" the driver is busy. The choice must still be saved as order_type.
        sortBy(list(), R.string.order_by_time);
        assertEquals(HF.orders_ORDER_BY_TIME, prefs("kg.onlinetaxi.vsetaxinew").getInt("order_type", -1));

        prefs("status_prefs").edit().putString("status", "12").commit();
        // The second order is made without tariff_id and without order(), so it is added to mine
        // by hand.
        long priced = order("Шопокова 2", 0.004, "0"), other = server.createOrder(json("{'address':'Шопокова 4'}")); // no tariff
        mine.add(other);
        AvailableOrdersActivity list = list();
        ListView rows = list.findViewById(R.id.clientList_item);
        // Waited for here because order() did not wait for it.
        TestServer.waitFor("the order without tariff", () -> row(list, other) != null);
        View row = rows.getAdapter().getView(at(rows, priced), null, rows);
        assertEquals("Эконом 35 / 12", text(row, R.id.tariff_info_text));
        // The priced row is passed as convertView for the other order. Its tariff text must be
        // empty, not left from the previous order.
        assertEquals("", text(rows.getAdapter().getView(at(rows, other), row, rows), R.id.tariff_info_text));
    }

    /** Slip mended: an error status without a body (a null error stream) crashed the offer and the accept. */
    @Test
    public void offerAndAcceptAnsweredWithAnEmptyErrorLeaveTheListUsable() {
        // user_type "1" gives the row an offer button, as the offer test checks.
        long id = order("Чуй 130", 0.004, "1");
        AvailableOrdersActivity list = list();
        ListView rows = list.findViewById(R.id.clientList_item);
        // The server answers 502 with no body. The finally block turns the outage off even if a
        // wait fails, so later tests are not affected.
        server.outage(502);
        try {
            row(list, id).findViewById(R.id.selection_id).performClick();
            // The progress dialog closing shows that the failed reply was handled.
            TestServer.waitFor("the offer's reply", () -> !ShadowDialog.getLatestDialog().isShowing());
            rows.performItemClick(null, at(rows, id), at(rows, id));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestServer.waitFor("the accept's reply", () -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.outage(0);
        }
        // The list must stay open after both failures.
        assertFalse(list.isFinishing());
    }

    /** Slips mended: an offer without a tariff id or a route crashed the pop-up (start, first camera idle). */
    @Test
    public void popUpForAnOrderWithoutTariffOrRouteShowsStoredPrices() {
        // An offer with no tariff id and no route, 0.01° north.
        Intent offer = new Intent(app(), NewOrderActivity.class).putExtra("customer_id", "1").putExtra("address", "Ахунбаева 1")
                .putExtra("lat", LAT + 0.01).putExtra("lon", LON);
        NewOrderActivity pop = Robolectric.buildActivity(NewOrderActivity.class, offer).setup().get();
        // A short idle lets the work the pop-up posted after starting run.
        idle(0.1);
        SharedPreferences t = prefs("tariff_prefs");
        // 35 and 12 apply only if the preferences lack these values. The text must match whatever
        // is stored.
        assertEquals(t.getInt("initial_price", 35) + " / " + t.getInt("for_km", 12), text(pop, R.id.order_tariff));
        assertEquals("1.11 км", text(pop, R.id.order_distance_text));
    }

    @Test
    public void offerOnAPassengerAppOrderReachesTheServer() {
        long id = order("Чуй 120", 0.004, "1");
        AvailableOrdersActivity list = list();
        View offer = row(list, id).findViewById(R.id.selection_id);
        assertEquals(View.VISIBLE, offer.getVisibility());
        offer.performClick();
        // Waits for both the server's offer and the row's changed label, since they arrive
        // separately.
        TestServer.waitFor("the offer", () -> server.order(id).getAsJsonArray("offers").size() == 1
                && text(row(list, id), R.id.recommend_text).equals("Предложено"));
        JsonObject sent = server.order(id).getAsJsonArray("offers").get(0).getAsJsonObject();
        assertEquals(PHONE, sent.get("driver").getAsString());
        // The distance is sent as the list's text, 0.004° north giving 0.44 km.
        assertEquals("0.44 км", sent.get("distance").getAsString());
    }

    @Test
    public void sessionShowsItselfReportsPositionAndStoresTheDispatchersMessages() {
        // The foreground notification shows the on-line text while the session runs.
        assertEquals(app().getString(R.string.on_line),
                shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A new position 0.001° north. It is broadcast as a float, so the comparison casts the
        // expected value to float too.
        fix(LAT + 0.001, LON);
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "location_update".equals(i.getAction())
                && i.getFloatExtra("lastLocation_lat", 0) == (float) (LAT + 0.001)));
        // The server's copy must be within 1e-4 degrees, about 11 m.
        TestServer.waitFor("the reported position", () -> Math.abs(server.lastLocation(PHONE)[0] - (LAT + 0.001)) < 1e-4);

        server.admin("POST", "drivers/" + PHONE + "/message", json("{'message':'Смена до 22:00'}"));
        MyApp my = (MyApp) app();
        // The dispatcher's message is stored in the Message box.
        TestServer.waitFor("the support message", () -> my.boxStore.boxFor(Message.class).count() == 1);
        assertEquals("Смена до 22:00", my.boxStore.boxFor(Message.class).getAll().get(0).message);
        long id = order("Московская 7", 0.003, "1");
        assign(id);
        // Clears the queue and marks the player busy, so new sounds stay queued where
        // queuedSounds() can see them.
        queuedSounds().clear();
        my.setPreparing(true);
        server.admin("POST", "orders/" + id + "/message", json("{'message':'Выхожу'}"));
        server.admin("POST", "orders/" + id + "/coming", null);
        // The passenger's message and the passenger_is_coming sound must both arrive before
        // checking the message text.
        TestServer.waitFor("the passenger's message and sound", () -> my.boxStore.boxFor(ClientMessage.class).count() == 1
                && queuedSounds().contains(R.raw.passenger_is_coming));
        assertEquals("Выхожу", my.boxStore.boxFor(ClientMessage.class).getAll().get(0).getMessage());
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "new_message".equals(i.getAction())));
    }

    @Test
    public void networkAndGpsChangesPlayTheirSounds() {
        queuedSounds().clear();
        ((MyApp) app()).setPreparing(true);
        prefs("kg.onlinetaxi.vsetaxinew_app_prefs").edit().putBoolean("gps_sounds", true).commit();
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // The original network info is read once, when the array is built. So the states are a
        // loss, then the original network restored.
        for (NetworkInfo state : new NetworkInfo[]{null, cm.getActiveNetworkInfo()}) {
            shadowOf(cm).setActiveNetworkInfo(state);
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle(0);
        }
        // Off, on, off. With the network's two sounds first, the queue must end with
        // gps_established and then gps_lost.
        for (boolean on : new boolean[]{false, true, false}) {
            shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
            idle(0);
        }
        assertEquals(Arrays.asList(R.raw.connection_lost, R.raw.connection_established, R.raw.gps_established, R.raw.gps_lost), queuedSounds());
    }

    @Test
    public void meterTickKeepsAnImmutableTapIntentAndItsRestartAlarmReachesTheReceiver() {
        // The start_order action goes to the same service, with start id 2.
        service.withIntent(new Intent(app(), BackgroundWorkerService.class).setAction("start_order")).startCommand(0, 2);
        idle(0);
        PendingIntent tap = shadowOf(service.get()).getLastForegroundNotification().contentIntent;
        assertEquals(WelcomeActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
        // The notification's tap intent opens WelcomeActivity and is created immutable.
        assertTrue((shadowOf(tap).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.peekNextScheduledAlarm();
        // The restart alarm's intent names this app's package.
        assertEquals(app().getPackageName(), shadowOf(restart.operation).getSavedIntent().getPackage());

        prefs("order_save_preferences").edit().putString("customer_id", "1").commit(); // killed mid-order
        while (shadowOf(app()).getNextStartedService() != null) ;
        alarms.fireAlarm(restart);
        idle(0);
        // Firing the alarm with an order still stored must start the service again.
        assertEquals(BackgroundWorkerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
