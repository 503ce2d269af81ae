/*
 * Tests OrderProcessActivity, the taximeter, together with BackgroundWorkerService, using helpers
 * imported from OnPlaceTest and TestServer.started. onBoard creates an assigned order and stores
 * status 3. It presses the on-seat button in InPlaceActivity, builds the taximeter from the intent
 * that started, and hands the queued service command over with deliver. The tests read the meter's
 * counters from the order preferences and compare the screen's texts with prices worked out from
 * the tariff constants. They also follow the finish, cancel and second-order paths to the screens
 * and server records these lead to. After every test, stopService stops the service.
 */
package kg.onlinetaxi.main;

import static kg.onlinetaxi.TestServer.started;
import static kg.onlinetaxi.main.accept.OnPlaceTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import kg.onlinetaxi.R;
import kg.onlinetaxi.TestServer;
import kg.onlinetaxi.bg.BackgroundWorkerService;
import kg.onlinetaxi.fragments.AvailableOrdersFragment;
import kg.onlinetaxi.login.ConnectionActivity;
import kg.onlinetaxi.login.WelcomeActivity;
import kg.onlinetaxi.main.driver.DriverInfoActivity;
import kg.onlinetaxi.main.driver.HistoryActivity;
import kg.onlinetaxi.main.accept.InPlaceActivity;
import kg.onlinetaxi.main.accept.OnPlaceTest;
import kg.onlinetaxi.utils.HF;

/** The taximeter: client on board, the meter, finish and pay, a cancel meanwhile, a second order. */
@RunWith(RobolectricTestRunner.class)
public class OrderProcessTest {
    // tariff 2 "Комфорт" in stubs/server/data/tariffs.json
    private static final double INITIAL = 60, PER_KM = 16, PER_WAIT_MIN = 4, PER_MIN = 1;
    /**
     * Server id of the order created by onBoard; the tests query its status and total, or cancel
     * it, through this id.
     */
    private long id;
    /**
     * Controller of the taximeter screen, kept so that tests can pause and resume it.
     */
    private ActivityController<OrderProcessActivity> screen;

    @After
    public void stopService() {
        // Stops the service that the on-place flow started, using OnPlaceTest's own stop helper.
        new OnPlaceTest().stop();
    }

    /**
     * The assigned order, the driver on place for waitedMinutes (status 3), "client on board" in InPlaceActivity,
     * then the taximeter screen opened with InPlaceActivity's intent and its start_order handed to the service.
     */
    private Intent onBoard(double waitedMinutes, Object... fields) {
        id = assignedOrder(fields);
        order().edit().putInt("order_status", 3).commit();
        // start_page_order_time is set waitedMinutes into the past, so the on-place screen counts
        // that much waiting; for example, 7.5 minutes is 450000 ms.
        InPlaceActivity inPlace = Robolectric.buildActivity(InPlaceActivity.class, new Intent(app(), InPlaceActivity.class)
                .putExtra("start_page_order_time", System.currentTimeMillis() - (long) (waitedMinutes * 60000))).setup().get();
        // Runs the work the on-place screen posted before the on-seat button is pressed.
        idle(0);
        inPlace.findViewById(R.id.onseat).performClick();
        Intent opened = started(OrderProcessActivity.class);
        // The taximeter is built by hand from the captured intent, and deliver() passes the queued
        // start_order to the service.
        screen = Robolectric.buildActivity(OrderProcessActivity.class, opened).setup();
        deliver();
        return opened;
    }

    /** A view's text once the screen has re-read the meter (it does on resume). */
    private String text(int viewId) {
        screen.pause().resume();
        // Lets the work posted by the resume run before the text is read.
        idle(0);
        return ((TextView) screen.get().findViewById(viewId)).getText().toString();
    }

    private static int stored(String key) {
        return order().getInt(key, -1);
    }

    private static int price(double distanceSum) {
        // stored() returns int, so /60 truncates to whole minutes before the tariff is applied.
        // For example, 150 waiting seconds give 2 minutes, which is 8, and 3 ride seconds give 0,
        // so with no distance the price is 60 + 8 = 68 after the final int cast.
        return (int) (INITIAL + distanceSum + stored("waitingTimeInSeconds") / 60 * PER_WAIT_MIN + stored("orderTimeInSeconds") / 60 * PER_MIN);
    }

    @Test
    public void clientOnBoardOpensTheTaximeterAndTheServiceCounts() {
        int waited = onBoard(7.5).getIntExtra("waitingSeconds", 0); // 5 free minutes, then 2.5 paid
        // The window up to 160 seconds allows for time passing between setting the start time and
        // pressing the on-seat button.
        assertTrue(String.valueOf(waited), waited >= 150 && waited < 160);
        // Boarding moves the order to status 4, both on the server and in the stored order.
        assertEquals(4, serverStatus(id));
        assertEquals(4, stored("order_status"));
        idle(3);
        assertTrue(stored("orderTimeInSeconds") >= 3);
        // Waiting stops counting once the client is on board, so the stored waiting time still
        // equals the seconds handed over.
        assertEquals(waited, stored("waitingTimeInSeconds"));
        assertEquals(HF.getHHMMSS(stored("orderTimeInSeconds")), text(R.id.order_time_text));
        assertEquals(HF.getHHMMSS(waited), text(R.id.wait_time_text));
        // 150 waiting seconds are 2 whole minutes and the ride's few seconds make no whole minute,
        // so the price is 60 + 2 × 4 = 68.
        assertEquals((int) (INITIAL + 2 * PER_WAIT_MIN) + " сом", text(R.id.price_text));
    }

    @Test
    public void gpsTrackAndWaitingArePricedAsTheTariffSays() {
        onBoard(0);
        // The track goes 0.009 degrees north, then 0.012 degrees east. Each leg's length comes
        // from Location.distanceBetween, is converted to kilometres, and is summed and priced at
        // 16 per kilometre.
        double[][] track = {{LAT, LON}, {LAT + 0.009, LON}, {LAT + 0.009, LON + 0.012}};
        double km = 0;
        float sum = 0;
        // The first fix sits at the track's start, so only the two later legs add distance.
        fix(LAT, LON);
        for (int i = 1; i < track.length; i++) {
            fix(track[i][0], track[i][1]);
            float[] m = new float[1];
            Location.distanceBetween(track[i - 1][0], track[i - 1][1], track[i][0], track[i][1], m);
            km += m[0] / 1000f;
            sum += PER_KM * (m[0] / 1000f);
        }
        idle(1);
        // The stored total_distance must match the summed kilometres within 1e-4; the screen shows
        // it rounded to two places.
        assertEquals(km, order().getFloat("total_distance", 0), 1e-4);
        assertEquals(HF.round(order().getFloat("total_distance", 0), 2) + " км", text(R.id.distance_text));
        assertEquals(price(sum) + " сом", text(R.id.price_text));

        // The wait button switches the meter to waiting, and deliver passes the resulting service
        // command on.
        screen.get().findViewById(R.id.btn_wait).performClick();
        deliver();
        idle(61); // the car stays put: each second is waiting
        assertEquals(price(sum) + " сом", text(R.id.price_text));
        // 61 seconds give one whole waiting minute, and the ride time also passes a minute, so the
        // price is the initial fare plus distance plus 4 plus 1.
        assertEquals((int) (INITIAL + sum + PER_WAIT_MIN + PER_MIN), price(sum));
    }

    @Test
    public void kilometresDrivenOutsideTheAreaPricedRegionDoNotCountAsUsedThere() {
        onBoard(0);
        // The first fix lands in the area-priced region. The used kilometres must grow by exactly
        // the 0.01-degree leg inside it, measured with distanceBetween, while the later legs
        // ending outside every region add nothing.
        fix(42.95, 74.40); // in "Пригород", area_priced (stubs/server/data/doplata.json)
        float used = order().getFloat("ORDER_DISTANCE_AREA_PRICED_USED_KM", 0);
        float[] m = new float[1];
        Location.distanceBetween(42.95, 74.40, 42.96, 74.40, m);
        fix(42.96, 74.40);
        fix(42.96, 74.46); // out of every region
        fix(42.97, 74.47);
        assertEquals(used + m[0] / 1000f, order().getFloat("ORDER_DISTANCE_AREA_PRICED_USED_KM", 0), 1e-3);
    }

    /** Confirms "finish"; gives the finished screen's intent once complete_order has answered. */
    private Intent finish(Class<?> finishedScreen) {
        idle(2);
        screen.get().findViewById(R.id.btn_finish_order).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent finished = started(finishedScreen);
        // Status 5 is stored as soon as the finished screen starts; afterwards the service must
        // report no order in progress.
        assertEquals(5, stored("order_status"));
        deliver(); // end_order_service
        assertFalse(BackgroundWorkerService.orderInProgress);
        return finished;
    }

    @Test
    public void finishPostsCompleteOrderAndTheSummaryShowsTheSameTotal() {
        onBoard(7.5);
        String shown = (int) (INITIAL + 2 * PER_WAIT_MIN) + " сом";
        Intent finished = finish(OrderFinishedActivity.class);
        assertEquals(5, serverStatus(id));
        // The server's total_price must equal the meter's 68 shown before finishing.
        assertEquals(shown, TestServer.get().order(id).get("total_price").getAsString() + " сом");

        OrderFinishedActivity summary = Robolectric.buildActivity(OrderFinishedActivity.class, finished).setup().get();
        assertEquals(shown, ((TextView) summary.findViewById(R.id.total)).getText().toString());
        // The queued clear_order_service empties the stored customer_id.
        deliver(); // clear_order_service
        assertEquals("", order().getString("customer_id", ""));
        summary.findViewById(R.id.paid_id).performClick();
        // The paid button leads to ConnectionActivity.
        started(ConnectionActivity.class);
    }

    @Test
    public void finishedOrderIsListedInTheProfilesOrderHistory() {
        onBoard(0);
        finish(OrderFinishedActivity.class);
        DriverInfoActivity profile = Robolectric.buildActivity(DriverInfoActivity.class).setup().get();
        ArrayList<View> link = new ArrayList<>();
        // The history link is found by its visible text among the profile window's views.
        profile.getWindow().getDecorView().findViewsWithText(link, "История заказов", View.FIND_VIEWS_WITH_TEXT);
        link.get(0).performClick();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, started(HistoryActivity.class)).setup().get();
        ListView list = history.findViewById(R.id.list_view);
        TestServer.waitFor("the history", () -> list.getAdapter().getCount() > 0);
        View newest = list.getAdapter().getView(0, null, list);
        // The first row must be the finished order: its address, the server's total_price and the
        // finished status string.
        assertEquals("Чуй 100", ((TextView) newest.findViewById(R.id.text_address)).getText().toString());
        assertEquals(TestServer.get().order(id).get("total_price").getAsString() + " сом",
                ((TextView) newest.findViewById(R.id.text_price)).getText().toString());
        assertEquals(history.getString(R.string.order_finished), ((TextView) newest.findViewById(R.id.text_status)).getText().toString());
    }

    @Test
    public void cashlessSummaryShowsThePaidAndTheDueSums() {
        // The order is cashless with 50 already paid. With the 68 total, the summary must show 68,
        // 50.0 and 68 − 50 = 18.
        onBoard(7.5, "payment_type", 1, "cashless_paid_sum", 50);
        Intent finished = finish(OrderFinishedCashlessActivity.class);
        OrderFinishedCashlessActivity summary = Robolectric.buildActivity(OrderFinishedCashlessActivity.class, finished).setup().get();
        int total = (int) (INITIAL + 2 * PER_WAIT_MIN);
        assertEquals(total + " сом", ((TextView) summary.findViewById(R.id.fullPriceTxt)).getText().toString());
        assertEquals("50.0 сом", ((TextView) summary.findViewById(R.id.cashlessPaidTxt)).getText().toString());
        assertEquals((total - 50) + " сом", ((TextView) summary.findViewById(R.id.finalCashTxt)).getText().toString());
    }

    @Test
    public void orderCancelledWhileTheScreenIsHiddenStopsTheMeterAndTheScreenGoesHome() {
        onBoard(0);
        idle(2);
        screen.pause(); // e.g. the navigator is open: the price floats over it
        idle(2);
        // Pausing the screen adds a window showing the price. It is found among the window manager
        // shadow's views by priceTextView and must show the stored total_price.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
        View overlay = null;
        for (View w : windows) if (w.findViewById(R.id.priceTextView) != null) overlay = w;
        assertEquals(stored("total_price") + " сом", ((TextView) overlay.findViewById(R.id.priceTextView)).getText().toString());
        long t = SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart at the same point act as a tap on that window.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        started(OrderProcessActivity.class); // a tap brings the screen back

        TestServer.get().admin("POST", "orders/" + id + "/cancel", null);
        idle(10); // the order-status poll
        // After the cancel, the service clears the stored order and reports no order in progress.
        TestServer.waitFor("the cleared order", () -> order().getString("customer_id", "").isEmpty());
        assertFalse(BackgroundWorkerService.orderInProgress);
        // Three more idle seconds would let a leftover meter tick write its counters; none may do
        // so, and the price window must be detached.
        idle(3);
        assertFalse("the old meter writes no counters", order().contains("orderTimeInSeconds"));
        assertFalse("nor floats its price", overlay.isAttachedToWindow());
        // Resuming the screen after the cancel sends the driver to MainActivity and finishes the
        // taximeter.
        screen.resume();
        idle(1);
        started(MainActivity.class);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void secondOrderAcceptedFromTheListStoresItsPhone() {
        // The second order is placed 0.02 degrees north of the base point.
        long second = TestServer.get().createOrder(json("address", "Киевская 77", "telephone", "0555777888",
                "latitude", LAT + 0.02, "longitude", LON)); // open when the driver signs in: listed
        onBoard(0);
        ListView list = screen.get().findViewById(R.id.clientList_item);
        int row = -1;
        // Rows are scanned for the one whose order_id text equals the second order's id, and that
        // row is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.order_id)).getText().toString().equals("" + second)) row = i;
        list.performItemClick(null, row, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting stores the second order's phone as SECOND_ORDER_PHONE, and the server records
        // the order as the driver's additional_order_id.
        TestServer.waitFor("the additional order", () -> "0555777888".equals(app()
                .getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", 0).getString("SECOND_ORDER_PHONE", "")));
        assertEquals(second, TestServer.get().driver(PHONE).get("additional_order_id").getAsLong());
    }

    @Test
    public void acceptAfterTheListIsRemovedStillEndsAnExpiredSession() {
        TestServer.get().createOrder(json("address", "Киевская 79", "telephone", "0555777889", "latitude", LAT + 0.02, "longitude", LON));
        onBoard(0);
        ((ListView) screen.get().findViewById(R.id.clientList_item)).performItemClick(null, 0, 0);
        // The stored token is replaced, so the accept request made below runs with an expired
        // token.
        app().getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit().putString("auth_token", "expired").commit();
        CountDownLatch listGone = new CountDownLatch(1); // the request waits in line until the list is gone
        // A task queued first on AsyncTask's serial executor blocks it, so the accept request
        // waits until the latch is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { listGone.await(); } catch (InterruptedException ignored) { } });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        androidx.fragment.app.FragmentManager fragments = screen.get().getSupportFragmentManager();
        // commitNow removes the list fragment at once, while the request is still waiting.
        fragments.beginTransaction().remove(fragments.findFragmentByTag(AvailableOrdersFragment.TAG)).commitNow();
        // Releasing the latch lets the request run. Even though the list is gone, the expired
        // session must still lead to WelcomeActivity.
        listGone.countDown();
        started(WelcomeActivity.class);
    }
}
