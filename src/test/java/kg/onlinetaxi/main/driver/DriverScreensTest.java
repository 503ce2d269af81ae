/*
 * Robolectric tests for screens reached from the driver's profile (balance history, support chat,
 * sound settings, support contacts) and for two map pickers, using DriverInfoTest's sign-in,
 * preferences and server helpers. Tests that need BackgroundWorkerService build it into the
 * service field, and stopService destroys it after each test. The sounds setup gives every
 * MediaPlayer source a fixed media info, so sounds can be prepared under Robolectric. json turns
 * single-quoted text into a Gson object, row renders one adapter row and reads one of its
 * TextViews, and fix hands a location_update intent straight to a screen's own receiver.
 */
package kg.onlinetaxi.main.driver;

import static kg.onlinetaxi.main.driver.DriverInfoTest.PHONE;
import static kg.onlinetaxi.main.driver.DriverInfoTest.app;
import static kg.onlinetaxi.main.driver.DriverInfoTest.prefs;
import static kg.onlinetaxi.main.driver.DriverInfoTest.server;
import static kg.onlinetaxi.main.driver.DriverInfoTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;


import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.objectbox.Box;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import kg.onlinetaxi.R;
import kg.onlinetaxi.TestServer;
import kg.onlinetaxi.main.MainActivityTest;
import kg.onlinetaxi.bg.BackgroundWorkerService;
import kg.onlinetaxi.db.Message;
import kg.onlinetaxi.db.Message_;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.db.Tariff_;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

/** The profile's other screens: balance history, support chat, sound settings, support contacts; the map pickers. */
@RunWith(RobolectricTestRunner.class)
public class DriverScreensTest {
    /**
     * An instance field, so each test starts with none. Only tests that build a service set it.
     */
    private ServiceController<BackgroundWorkerService> service;

    @Before
    public void sounds() {
        // Each data source reports a 10 ms duration and no preparation delay. Robolectric's
        // MediaPlayer refuses a data source that has no media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    private static JsonObject json(String text) {
        // Swaps single quotes for double quotes before parsing, so a value that contains an
        // apostrophe cannot be written this way.
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    private static String row(ListAdapter adapter, int position, int id) {
        // Renders a fresh row view with no recycled view and no parent.
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }

    @Test
    public void balanceHistoryListsTheServersItemsNewestFirst() throws Exception {
        signIn();
        long tariff = server.driver(PHONE).get("tariff_id").getAsLong();
        long id = server.createOrder(json("{'address':'Чуй 100','tariff_id':" + tariff + "}"));
        server.admin("POST", "orders/" + id + "/assign", json("{'phone':'" + PHONE + "'}"));
        // Completes the assigned order through the mobile API with the driver's token and a total
        // of 200, which adds the order's " - 20 сом" entry to the history.
        new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "api/mobile/ordering/orders/complete_order")
                .header("Authorization", prefs("auth_prefs").getString("auth_token", "")).post(RequestBody.create(
                        "{\"order\":{\"order_id\":" + id + ",\"total_price\":200}}", MediaType.get("application/json"))).build()).execute().close();

        BalanceHistoryActivity a = Robolectric.buildActivity(BalanceHistoryActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list_view);
        // Expects the balance header row, the completed order and then the older " + 800 сом"
        // top-up, in that order.
        TestServer.waitFor("the history", () -> list.getAdapter().getCount() == 3); // header + 2
        ListAdapter rows = list.getAdapter();
        assertEquals(server.driver(PHONE).get("balance").getAsString(), row(rows, 0, R.id.text_balance));
        // The row's description embeds the local title of the driver's tariff, found by its site
        // id.
        String title = ((MyApp) app()).boxStore.boxFor(Tariff.class).query().equal(Tariff_.siteId, tariff).build().findFirst().title;
        assertEquals(a.getString(R.string.finished_order_x, title), row(rows, 1, R.id.text_description));
        assertEquals(" - 20 сом", row(rows, 1, R.id.text_amount));
        assertEquals("Пополнение баланса", row(rows, 2, R.id.text_description));
        assertEquals(" + 800 сом", row(rows, 2, R.id.text_amount));
    }

    private static boolean lastMessage(TSChatActivity chat, String text, String direction) {
        ListAdapter a = ((ListView) chat.findViewById(R.id.listview)).getAdapter();
        if (a.getCount() == 0) return false;
        TSChatActivity.Item last = (TSChatActivity.Item) a.getItem(a.getCount() - 1);
        // A positive id means the row carries the id the server assigned to the message.
        return last.text.equals(text) && last.direction.equals(direction) && last.id > 0;
    }

    @Test
    public void supportMessageGoesBothWaysAndTheChatKeepsUpdatingAfterAReturn() {
        signIn();
        service = Robolectric.buildService(BackgroundWorkerService.class).create();
        // Sends a no-op push until the server reports at least one delivery, which shows that the
        // service's socket is connected.
        TestServer.waitFor("the socket", () -> server.push(PHONE, json("{'action_type':'-'}")) > 0);
        ActivityController<TSChatActivity> controller = Robolectric.buildActivity(TSChatActivity.class).setup();
        TSChatActivity chat = controller.get();
        ((EditText) chat.findViewById(R.id.main_activity_chat_bottom_message_edittext)).setText("Здравствуйте");
        chat.onSendClicked(null);
        TestServer.waitFor("the sent message under the server's id", () -> lastMessage(chat, "Здравствуйте", "OUT"));

        // Stopping and starting the screen checks that it still receives updates after the driver
        // returns.
        controller.pause().stop(); // the driver leaves the chat and comes back
        controller.start().resume();
        // The server reports exactly one delivery, to the service's socket.
        assertEquals(1, server.admin("POST", "drivers/" + PHONE + "/message", json("{'message':'Чем помочь?'}")).get("delivered").getAsInt());
        TestServer.waitFor("the pushed message", () -> lastMessage(chat, "Чем помочь?", "IN"));
        Box<Message> box = ((MyApp) app()).boxStore.boxFor(Message.class);
        // With the chat open, every stored support message ends up marked read.
        TestServer.waitFor("read", () -> box.query().equal(Message_.read, false).build().count() == 0);
    }

    @Test
    public void soundSwitchesPersistAndTheServiceHonoursThem() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(BackgroundWorkerService.class).create();
        // When it queues a sound, the service logs "adding: " followed by the raw resource id.
        // This is the log entry for the GPS-back sound.
        String gpsBack = "adding: " + R.raw.gps_established;
        service.get().onProviderEnabled(LocationManager.GPS_PROVIDER);
        assertFalse("GPS sounds are off at first", ShadowLog.getLogsForTag(MyApp.LOG_TAG).stream().anyMatch(l -> l.msg.endsWith(gpsBack)));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox gps = settings.findViewById(R.id.gps_sound_chbx), internet = settings.findViewById(R.id.internet_sound_chbx);
        assertFalse(gps.isChecked());
        assertTrue(internet.isChecked());
        gps.performClick();
        internet.performClick();
        // A new screen reads the stored switches, which shows that the clicks were persisted.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((CheckBox) settings.findViewById(R.id.gps_sound_chbx)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.internet_sound_chbx)).isChecked());

        // Disabling and then enabling the provider makes the service see GPS come back under the
        // new setting.
        service.get().onProviderDisabled(LocationManager.GPS_PROVIDER);
        service.get().onProviderEnabled(LocationManager.GPS_PROVIDER);
        assertTrue("GPS sounds now on", ShadowLog.getLogsForTag(MyApp.LOG_TAG).stream().anyMatch(l -> l.msg.endsWith(gpsBack)));
    }

    @Test
    public void techSupportDialsTheOfficeAndOpensWhatsAppOrSaysItIsMissing() {
        TechSupportActivity a = Robolectric.buildActivity(TechSupportActivity.class).setup().get();
        // A bare view is enough as the click argument.
        View any = new View(a);
        a.dialOfficeNumber(any);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + a.getString(R.string.phone_num1), dial.getDataString());
        a.writeUsingWhatsApp(any);
        assertEquals("http://wa.me/996700000000", shadowOf(a).getNextStartedActivity().getDataString());

        // With activity checking on, startActivity fails when no activity resolves the intent, and
        // the screen answers with the toast.
        shadowOf(app()).checkActivities(true); // no app handles the link
        a.writeUsingWhatsApp(any);
        assertEquals("Whatsapp app not installed in your phone", ShadowToast.getTextOfLatestToast());
    }

    /** A location_update as BackgroundWorkerService sends it, handed to the screen's own receiver at once. */
    private static void fix(Activity screen) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(42.8740);
        l.setLongitude(74.6000);
        Intent update = new Intent("location_update");
        HF.addLocationExtrasToIntent(update, l);
        // Only receivers whose class is nested in the screen's class get the intent, so receivers
        // of other live screens are skipped. The call is synchronous, not a queued broadcast.
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers())
            if (w.intentFilter.hasAction("location_update") && w.broadcastReceiver.getClass().getEnclosingClass() == screen.getClass())
                w.broadcastReceiver.onReceive(screen, update);
    }

    @Test
    public void addressPickerTakesAFixAndTypingBeforeItsMapAndKeepsAPickedEntry() {
        signIn();
        Intent choose = new Intent(app(), ChooseAddressMapActivity.class).putExtra(ChooseAddressMapActivity.Companion.getTYPE_EXTRA(), "new");
        // resumed, its map not yet handed over (that waits on the main looper): a fix and a typed search come first
        ChooseAddressMapActivity picker = Robolectric.buildActivity(ChooseAddressMapActivity.class, choose).create().start().resume().get();
        EditText search = picker.findViewById(R.id.addressEditText);
        fix(picker);
        search.setText("Кие");
        // Runs the pending typing task at once, as if the typing pause had elapsed while the map
        // is not ready yet.
        picker.getGetAddressTypingRunnable().run(); // the typing pause ends first
        // Clearing the search leaves only the lookup for the map's centre. The wait ends once the
        // label shows a result rather than the "Определение" text.
        search.setText("");
        TextView found = picker.findViewById(R.id.addressTxt);
        TestServer.waitFor("the lookup of the map's centre", () -> found.getText().length() > 0 && !found.getText().toString().startsWith("Определение"));

        search.setText("Киевская");
        TestServer.waitFor("the suggestions", () -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Picks the first suggestion through the menu's own click listener.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        // One second of looper time gives any delayed search work the chance to run, yet the label
        // must still hold the picked entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("the pick is no new search", "Киевская улица, 77", found.getText().toString());
    }

    @Test
    public void pointMapTakesAFixAndATapBeforeItsMapAndDrawsPointBOnALiveFix() {
        // Stores point B for the filter, which the point map reads.
        prefs("kg.onlinetaxi.vsetaxinew_app_prefs").edit().putFloat("FILTER_ORDERS_TO_MY_POINT_LAT", 42.8753f)
                .putFloat("FILTER_ORDERS_TO_MY_POINT_LON", 74.6050f).commit();
        // resumed, its map not yet handed over: a fix and a tap on my-location come first
        ActivityController<OrderToMyPointOnMap> early = Robolectric.buildActivity(OrderToMyPointOnMap.class).create().start().resume();
        fix(early.get());
        early.get().findViewById(R.id.show_my_location_image).performClick();
        // The early screen, which got its fix and tap before its map, must also survive being torn
        // down.
        early.pause().stop().destroy();

        OrderToMyPointOnMap screen = Robolectric.buildActivity(OrderToMyPointOnMap.class).setup().get(); // no stored location
        shadowOf(Looper.getMainLooper()).idle();
        // Although point B is stored, nothing is drawn before a fix arrives.
        assertEquals(0, MainActivityTest.map(screen).getMarkers().size());
        fix(screen);
        // One live fix draws the car and point B, each with a circle.
        assertEquals("the car and point B", 2, MainActivityTest.map(screen).getMarkers().size());
        assertEquals(2, MainActivityTest.map(screen).getCircles().size());
    }
}
