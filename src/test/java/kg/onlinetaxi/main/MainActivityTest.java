/*
 * Exercises MainActivity, the home screen, against the dispatch server reached through TestServer.
 * Each test starts from the home intent saved by signIn and checks both the app's
 * SharedPreferences and what the server records for the driver's phone. The helpers open the
 * screen and wait until the start-up status "0" is stored both locally and on the server, switch
 * to status "12" with the status toggle, and feed location fixes as broadcasts. Asynchronous work
 * is awaited with TestServer.waitFor, which polls a condition, and started screens are popped from
 * the activity shadow's queue of intents. The tests cover status changes, board orders, the order
 * list, closing the shift, point B, listener and observer leaks, settlement sync and resuming a
 * stored order.
 */
package kg.onlinetaxi.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import io.objectbox.Box;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import kg.onlinetaxi.R;
import kg.onlinetaxi.TestServer;
import kg.onlinetaxi.bg.BackgroundWorkerService;
import kg.onlinetaxi.db.MyAddresses;
import kg.onlinetaxi.db.Settlement;
import kg.onlinetaxi.main.accept.InPlaceActivity;
import kg.onlinetaxi.main.accept.OrderAcceptActivity;
import kg.onlinetaxi.main.driver.ChooseAddressMapActivity;
import kg.onlinetaxi.main.driver.DriverInfoActivity;
import kg.onlinetaxi.stub.server.DispatchServer;
import kg.onlinetaxi.utils.MyApp;

/** The home screen's jobs, signed in as a companion driver of the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The driver's phone number: it is used to sign in and as the key for the server's driver
     * record in every status check.
     */
    private static final String PHONE = "0555000505";
    private final Context app = ApplicationProvider.getApplicationContext();
    private DispatchServer server;
    /**
     * The MainActivity intent produced by the sign-in; every test builds the home screen from it.
     */
    private Intent home;

    /** Signs in through LoginActivity and ConnectionActivity; keeps the intent of the home screen. */
    @Before
    public void signIn() {
        server = TestServer.get();
        home = TestServer.signIn(PHONE);
    }

    private SharedPreferences prefs(String name) {
        // Private-mode preferences by file name. These are the same files the app writes, so tests
        // both read state and seed it through them.
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The home screen once the status sends of its start-up are answered (busy). */
    private ActivityController<MainActivity> open() {
        // setup() runs create, start and resume. Start-up sends a status, so the helper waits
        // until both the preference and the server show "0" before a test acts; later status
        // checks would otherwise race that send.
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, home).setup();
        TestServer.waitFor("the start-up status", () -> "0".equals(prefs("status_prefs").getString("status", ""))
                && "0".equals(server.driverStatus(PHONE)));
        return ctl;
    }

    private void goOnline(MainActivity main) {
        // The toggle flips the status. The wait needs "12" in both places because the preference
        // and the server are updated separately.
        main.findViewById(R.id.status_toggle).performClick();
        TestServer.waitFor("on line", () -> "12".equals(prefs("status_prefs").getString("status", ""))
                && "12".equals(server.driverStatus(PHONE)));
    }

    /** A fix as BackgroundWorkerService broadcasts it. */
    private void fix(double lat, double lon) {
        // The coordinates are put as floats, so 42.874 travels as the nearest float value. The
        // wait ends once the screen has stored the fix under lastLocation_lat in
        // my_last_location_prefs.
        app.sendBroadcast(new Intent("location_update").putExtra("last_location_provider", "gps")
                .putExtra("lastLocation_lat", (float) lat).putExtra("lastLocation_lng", (float) lon)
                .putExtra("lastLocation_time", System.currentTimeMillis()));
        TestServer.waitFor("the fix", () -> prefs("my_last_location_prefs").contains("lastLocation_lat"));
    }

    /** The screen's map_view map (the stand-in's markers, circles, camera). */
    public static GoogleMap map(Activity activity) {
        // The casts require a FragmentActivity that hosts a SupportMapFragment with id map_view.
        // getMap() returns the map whose markers and circles the tests count.
        return ((SupportMapFragment) ((androidx.fragment.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.map_view)).getMap();
    }

    /**
     * Clicks a button on the newest dialog, which must be an AndroidX AlertDialog; which is one of
     * the DialogInterface.BUTTON_* constants.
     */
    private static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    private static String next(Activity activity) {
        // Pops the next started activity from the shadow's queue, so each call consumes one
        // intent. It returns null when nothing has been started since the last call.
        Intent i = shadowOf(activity).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void goOnlineThenBusyChangesDriverStatusOnServer() {
        MainActivity main = open().get();
        goOnline(main);
        // After going online the status label reads "На линии"; after the second toggle it reads
        // "Занят" with status "0".
        assertEquals("На линии", ((TextView) main.findViewById(R.id.status_text)).getText().toString());
        main.findViewById(R.id.status_toggle).performClick();
        TestServer.waitFor("busy", () -> "0".equals(server.driverStatus(PHONE))
                && "0".equals(prefs("status_prefs").getString("status", "")));
        assertEquals("Занят", ((TextView) main.findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void boardOrderStoresOrderWithStatus13AndOpensTaximeter() {
        MainActivity main = open().get();
        goOnline(main);
        // The board-order button opens a confirmation dialog. Confirming it leads to an order
        // whose id the server then keeps in the driver record under order_id.
        main.findViewById(R.id.from_board_layout).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // The one-element array lets the lambda keep the intent it popped: next() consumes it, so
        // a second call would return null.
        String[] opened = new String[1];
        TestServer.waitFor("the taximeter", () -> (opened[0] = next(main)) != null);
        assertEquals(OrderProcessActivity.class.getName(), opened[0]);
        SharedPreferences order = prefs("order_save_preferences");
        String id = server.driver(PHONE).get("order_id").getAsString();
        assertEquals(id, order.getString("customer_id", ""));
        // The stored order must carry the id the server assigned and order_status 13.
        assertEquals(13, order.getInt("order_status", 0));
        // Cancels the order on the server after the checks, so it does not stay open there.
        server.admin("POST", "orders/" + id + "/cancel", null);
    }

    @Test
    public void orderListRefusedWhileBusyOpensOnceOnLine() {
        MainActivity main = open().get();
        main.findViewById(R.id.orders_layout).performClick();
        // While the status is "0" the list is refused: nothing is started, and a dialog appears
        // whose positive button changes the status.
        assertNull(next(main));
        click(DialogInterface.BUTTON_POSITIVE); // "Изменить статус"
        // Only the preference is awaited here; the list opens once the local status is "12".
        TestServer.waitFor("on line", () -> "12".equals(prefs("status_prefs").getString("status", "")));
        main.findViewById(R.id.orders_layout).performClick();
        assertEquals(AvailableOrdersActivity.class.getName(), next(main));
    }

    @Test
    public void closingShiftSendsOfflineAndStopsService() {
        // The background service is created and started, and the ActivityManager shadow reports it
        // as running, so the screen sees a live service when the shift is closed.
        ServiceController<BackgroundWorkerService> service =
                Robolectric.buildService(BackgroundWorkerService.class).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BackgroundWorkerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        MainActivity main = open().get();
        main.onBackPressed();
        // The confirmation is a material dialog, and here its negative button is the one labelled
        // "ДА", so that is the button clicked to confirm.
        ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_button_negative).performClick(); // "ДА"
        TestServer.waitFor("the shift closed", main::isFinishing);
        // Once the screen is finishing, the server holds status "9" for this driver.
        assertEquals("9", server.driverStatus(PHONE));
        Intent exit = null;
        // Drains every started service intent and keeps the last one, which must carry
        // action_exit.
        for (Intent i; (i = shadowOf(main).getNextStartedService()) != null; ) exit = i;
        assertEquals("action_exit", exit.getAction());
        // Sending that intent to the running service must make the service stop itself.
        service.withIntent(exit).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void pointBChosenByTypedSearchIsSavedDrawnAndCleared() {
        ActivityController<MainActivity> ctl = open();
        MainActivity main = ctl.get();
        fix(42.8740, 74.6000);
        goOnline(main);
        main.findViewById(R.id.orderToMyPoint).performClick();
        Intent choose = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker is built from the captured intent. Its address label is filled by a lookup of
        // the map's centre, and the wait ends once the text is non-empty and no longer starts with
        // "Определение".
        ChooseAddressMapActivity picker = Robolectric.buildActivity(ChooseAddressMapActivity.class, choose).setup().get();
        TextView found = picker.findViewById(R.id.addressTxt);
        TestServer.waitFor("the lookup of the map's centre", () -> found.getText().length() > 0
                && !found.getText().toString().startsWith("Определение"));
        ((EditText) picker.findViewById(R.id.addressEditText)).setText("Киевская");
        // Typing in the address field brings up suggestions in a PopupMenu. The first item is
        // chosen by calling the menu's click listener directly.
        TestServer.waitFor("the suggestions", () -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        picker.findViewById(R.id.doneButton).performClick();
        assertTrue(picker.isFinishing());

        // The chosen address is saved as a MyAddresses entity in ObjectBox and as the
        // FILTER_ORDERS_TO_MY_POINT_* preferences, here with latitude 42.8753.
        Box<MyAddresses> box = ((MyApp) app).getBoxStore().boxFor(MyAddresses.class);
        assertEquals("Киевская улица, 77", box.getAll().get(0).getTitle());
        SharedPreferences appPrefs = prefs("kg.onlinetaxi.vsetaxinew_app_prefs");
        assertEquals(42.8753f, appPrefs.getFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 0), 1e-4);
        // The picker's result intent is passed back by hand, so that MainActivity's result
        // handling runs on it.
        shadowOf(main).receiveResult(choose, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Киевская улица, 77", ((Button) main.findViewById(R.id.orderToMyPoint)).getText().toString());
        GoogleMap map = map(main);
        // Point B adds one marker and one circle: two of each in total, and the second circle is
        // centred on latitude 42.8753.
        assertEquals(2, map.getMarkers().size());
        assertEquals(2, map.getCircles().size());
        assertEquals(42.8753, map.getCircles().get(1).getCenter().latitude, 1e-4);

        // searchingCompanionOrders clears point B: its preference is removed, a single marker
        // remains and no circle does.
        main.findViewById(R.id.searchingCompanionOrders).performClick();
        assertFalse(appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT"));
        assertEquals(1, map.getMarkers().size());
        assertEquals(0, map.getCircles().size());
    }

    /** Slip mended: the profile removes point B while it is drawn; the return must not crash. */
    @Test
    public void pointBRemovedInProfileIsClearedOnReturn() {
        ActivityController<MainActivity> ctl = open();
        MainActivity main = ctl.get();
        fix(42.8740, 74.6000);
        // Point B is written straight into the preferences, and a pause and resume make the screen
        // read it and draw a second marker.
        prefs("kg.onlinetaxi.vsetaxinew_app_prefs").edit().putFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 42.8753f)
                .putFloat("FILTER_ORDERS_TO_MY_POINT_LON", 74.6050f).putString("FILTER_ORDERS_TO_MY_POINT_TITLE", "Киевская улица, 77").commit();
        ctl.pause().resume();
        assertEquals(2, map(main).getMarkers().size());

        main.findViewById(R.id.driver_layout).performClick();
        Intent profile = shadowOf(main).getNextStartedActivityForResult().intent;
        // The home screen stays paused while the profile runs. disableCompanionFeature with a null
        // view removes point B; the cancelled result and the resume must then redraw without it.
        ctl.pause();
        DriverInfoActivity info = Robolectric.buildActivity(DriverInfoActivity.class, profile).setup().get();
        info.disableCompanionFeature(null);
        shadowOf(main).receiveResult(profile, Activity.RESULT_CANCELED, null);
        ctl.resume();
        // Two idle seconds let any pending blink callbacks run, so the marker and circle counts
        // checked below are final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the circles' blink
        assertEquals(1, map(main).getMarkers().size());
        assertEquals(0, map(main).getCircles().size());
        assertFalse(main.findViewById(R.id.orderToMyPoint).isShown());
    }

    /** Slips mended: a pause within the blink's first second, an observer added again by onResume rerun on clearing point B. */
    @Test
    public void pauseLeavesNoBlinkOrObserverBehindAfterARerunResume() {
        ActivityController<MainActivity> ctl = open();
        MainActivity main = ctl.get();
        // Pausing and resuming runs onResume a second time before point B is cleared. After the
        // pause and two idle seconds, the handler must hold no pending blink runnable.
        ctl.pause().resume();
        main.findViewById(R.id.searchingCompanionOrders).performClick();
        ctl.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(main.getHandler().hasCallbacks(main.getBlinkingPointACircleRunnable()));
        Uri orders = Uri.parse("content://kg.onlinetaxi.vsetaxinew.db.StudentsProvider/students");
        // No content observer whose class is nested in MainActivity may remain registered on the
        // orders URI after the pause.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(orders).stream()
                .noneMatch(o -> o.getClass().getEnclosingClass() == MainActivity.class));
    }

    /** Slip mended: each car move added listeners to the shared animator. */
    @Test
    public void carMovesKeepOneListenerOnTheAnimator() {
        MainActivity main = open().get();
        // Three fixes 0.001 degrees apart each move the car, with two idle seconds for the move to
        // run. The shared animator must still hold exactly one listener.
        for (int i = 0; i < 3; i++) {
            fix(42.8740 + i * 0.001, 74.6000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals(1, main.getValueAnimator().getListeners().size());
    }

    /** Slip mended: no saved city crashed the map's start. */
    @Test
    public void homeOpensWithoutASavedCity() {
        // With the saved city removed, the screen must open and stay open.
        prefs("city_prefs").edit().remove("city").commit();
        assertFalse(open().get().isFinishing());
    }

    /** Slip mended: closing the shift answered with an error status and no body (a null error stream) crashed. */
    @Test
    public void closingShiftAnsweredWithAnEmptyErrorKeepsTheScreen() {
        MainActivity main = open().get();
        // outage(502) makes the server answer with an error status. The finally block restores it
        // even when the wait fails, so the server answers normally again afterwards.
        server.outage(502);
        try {
            main.onBackPressed();
            ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_button_negative).performClick(); // "ДА"
            // The dialog closing marks that the failed reply has been handled.
            TestServer.waitFor("the reply", () -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.outage(0);
        }
        assertFalse(main.isFinishing());
    }

    @Test
    public void settlementsSyncReplacesSettlementBox() {
        Box<Settlement> box = ((MyApp) app).getBoxStore().boxFor(Settlement.class);
        // A stale settlement with id 99 is stored first. Waiting for exactly two entries, Бишкек
        // then Ош, shows that the sync replaced the box rather than adding to it.
        box.put(new Settlement(null, 99, "Старый", null));
        open();
        TestServer.waitFor("the settlements", () -> box.count() == 2);
        List<Settlement> all = box.getAll();
        assertEquals("Бишкек", all.get(0).getTitle());
        assertEquals("Ош", all.get(1).getTitle());
    }

    @Test
    public void storedOrderIsResumedByItsStatus() {
        Class<?>[] screens = {OrderAcceptActivity.class, InPlaceActivity.class, OrderProcessActivity.class};
        // Order statuses 2, 3 and 4 map through screens[status - 2]: for example, 3 gives index 1,
        // InPlaceActivity. Each time the home screen opens that screen and finishes itself.
        for (int status = 2; status <= 4; status++) {
            prefs("order_save_preferences").edit().putString("customer_id", "77").putInt("order_status", status).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
            assertEquals(screens[status - 2].getName(), next(main));
            assertTrue(main.isFinishing());
        }
    }
}
