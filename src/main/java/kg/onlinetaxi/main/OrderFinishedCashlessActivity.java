/*
 * Shows the end-of-trip summary for an order that was partly paid cashless. On creation it asks
 * the background service to clear the current order and works out the per-km and per-minute
 * waiting prices. It then reads the trip figures passed in the launching intent, fills the summary
 * views, and queues a thank-you sound followed by a voice reading of the cash still due. The cash
 * due is the total price minus the cashless sum. The paid button restarts the connection screen as
 * a new task, the emergency button opens the emergency screen on top, and back presses do nothing.
 */
package kg.onlinetaxi.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.objectbox.Box;

import java.util.List;

import kg.onlinetaxi.R;
import kg.onlinetaxi.bg.BackgroundWorkerService;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.db.Tariff_;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.login.ConnectionActivity;
import kg.onlinetaxi.main.emergency.EmergencyActivity;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

public class OrderFinishedCashlessActivity extends MyAppCompatActivity {
    private TextView mTime, mDistance,
            mWaiting, mCharge, mFullPriceTxt,
            mFinalCashTxt, cashlessPaidTxt;
    private TextView mMoneyToDistance, mMoneyToWait;
    private LinearLayout mPaid, mEmergency;
    /**
     * Starts at the default km price, then is replaced by the stored preference and, if found, by
     * the order's local tariff; the last value is used for the distance cost.
     */
    private double forKm = HF.DEF_KM_PRICE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_cashless);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Tells the background service to clear the current order as soon as this summary opens.
        Intent clearIntent = new Intent(mContext, BackgroundWorkerService.class);
        clearIntent.setAction("clear_order_service");
        startService(clearIntent);

        SharedPreferences sp = getSharedPreferences("tariff_prefs", Context.MODE_PRIVATE);
        int forWaitMin = 0;
        final int waitingSeconds = getIntent().getIntExtra("waitingSeconds", 0);
        // Integer division drops any partial minute, e.g. 150 seconds gives 2 billed minutes and
        // 59 seconds gives 0.
        final int waitingMinute = (waitingSeconds / 60);
        try {
            // getWaitPrice returns a per-minute price that the next line turns into a total, e.g.
            // 5 per minute × 2 minutes = 10; if it throws, the waiting cost stays 0.
            forWaitMin = HF.getWaitPrice(this);

            forWaitMin *= waitingMinute;
        } catch (Exception e) {
            e.printStackTrace();
        }
        forKm = sp.getInt("for_km", HF.DEF_KM_PRICE);

        // Zero means the intent carried no tariff id. When a local tariff has this siteId, its km
        // price and waiting price replace both values above. The waiting total is cast to int and
        // truncated, e.g. 3 minutes × 2.5 = 7.5 shown as 7.
        final int orderTariffId = getIntent().getIntExtra("order_tariff_id", 0);
        if (orderTariffId != 0) {
            final Box<Tariff> box = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class);
            final List<Tariff> tariffs = box.query().equal(Tariff_.siteId, orderTariffId)
                    .build().find();
            if (tariffs.size() > 0) {
                forKm = tariffs.get(0).per_km_price;
                forWaitMin = (int) (waitingMinute * tariffs.get(0).wait_min_price);
            }
        }

        final String waitTime = getIntent().getStringExtra("waitTime");
        final String time = getIntent().getStringExtra("time");

        final float distance = getIntent().getFloatExtra("distance", 0);
        final String totalPrice = getIntent().getStringExtra("total_price");
        final double cashlessPaidSum = getIntent().getDoubleExtra("cashless_paid_sum", 0);
        String orderSumCharged = getIntent().getStringExtra("doplata_sum");

        mTime = findViewById(R.id.time_id);
        mDistance = findViewById(R.id.to_distance);
        mMoneyToDistance = findViewById(R.id.money_for_distance);

        mWaiting = findViewById(R.id.time_to_wait);
        mMoneyToWait = findViewById(R.id.money_for_wait);

        mCharge = findViewById(R.id.money_to_region);
        mFullPriceTxt = findViewById(R.id.fullPriceTxt);
        mFinalCashTxt = findViewById(R.id.finalCashTxt);
        cashlessPaidTxt = findViewById(R.id.cashlessPaidTxt);
        mPaid = findViewById(R.id.paid_id);

        mEmergency = findViewById(R.id.emergency);

        // total_price must be a whole number as text, or Integer.valueOf throws. The difference is
        // truncated, e.g. 350 − 120.5 = 229.5 gives 229, and that figure is what gets voiced.
        int finalCash = (int) (Integer.valueOf(totalPrice) - cashlessPaidSum);

        ((MyApp) getApplication()).addIntoPlayList(R.raw.order_finish_thanks);
        ((MyApp) getApplication()).addIntoPlayList(HF.getVoiceResIds(finalCash));

        mTime.setText(time);
        mWaiting.setText(waitTime);
        try {
            // Falls back to the raw float text if HF.round throws.
            mDistance.setText(HF.round(distance, 2) + " км");
        } catch (Exception e) {
            mDistance.setText(distance + " км");
        }

        mFullPriceTxt.setText(totalPrice + " сом");
        // The cashless sum is a double, so it prints with a decimal, e.g. "120.0 сом".
        cashlessPaidTxt.setText(cashlessPaidSum + " сом");
        mFinalCashTxt.setText(finalCash + " сом");
        mCharge.setText(orderSumCharged + " сом");

        // Distance cost is rounded to one decimal place, e.g. 7.35 km × 12 = 88.2.
        double distanceSum = round(distance * forKm, 1);
        mMoneyToDistance.setText(distanceSum + " Сом");
        mMoneyToWait.setText(forWaitMin + " Сом");

        mPaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_1sec_anim);
                mPaid.startAnimation(a);
                Intent mIntent = new Intent(OrderFinishedCashlessActivity.this, ConnectionActivity.class);
                // Clearing the task removes this summary and every screen under it, so back cannot
                // return to the finished order.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mIntent);
            }
        });

        mEmergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_1sec_anim);
                mEmergency.startAnimation(a);
                Intent mIntent = new Intent(OrderFinishedCashlessActivity.this, EmergencyActivity.class);
                startActivity(mIntent);
            }
        });
    }

    /**
     * Scales by 10^places, rounds half up with Math.round, then scales back, e.g. round(88.25, 1):
     * 882.5 → 883 → 88.3. Negative places are rejected.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Left empty so back presses do nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
