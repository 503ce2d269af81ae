/*
 * Shows the fare breakdown when a trip ends and tells BackgroundWorkerService to clear the current
 * order. The distance and waiting charges use the stored per-km and waiting prices, or the local
 * Tariff named by "order_tariff_id" when one matches. It queues a thank-you clip and a spoken
 * total. The paid button restarts ConnectionActivity in a fresh task, and back is disabled, so the
 * buttons are the only way out.
 */
package kg.onlinetaxi.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class OrderFinishedActivity extends MyAppCompatActivity {

    private TextView mTime, mDistance, mMoneyToDistance, mWaiting
            , mMoneyToWait, mCharge, mTotal;
    private LinearLayout mPaid;
    private LinearLayout mEmergency;

    /**
     * Overwritten first by the stored "for_km" and then by the matching tariff's per-km price.
     */
    private double forKm = HF.DEF_KM_PRICE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent clearIntent = new Intent(mContext, BackgroundWorkerService.class);
        clearIntent.setAction("clear_order_service");
        startService(clearIntent);

        SharedPreferences sp = getSharedPreferences("tariff_prefs", MODE_PRIVATE);

        int waiting = 0;
        // Whole minutes only, so 150 waiting seconds count as 2.
        int waitedMinutes = getIntent().getIntExtra("waitingSeconds", 0) / 60;
        try {
            // If getWaitPrice throws, waiting stays 0 unless a matching tariff sets it below.
            int wait_price = HF.getWaitPrice(OrderFinishedActivity.this);
            waiting = wait_price * waitedMinutes;
        } catch (Exception e){
            e.printStackTrace();
        }

        forKm = sp.getInt("for_km", HF.DEF_KM_PRICE);

        int order_tariff_id = getIntent().getIntExtra("order_tariff_id", 0);
        // An id of 0, the default, means no tariff, so the stored prices are kept.
        if(order_tariff_id != 0){
            final List<Tariff> tariffList = ((MyApp)getApplication()).boxStore.boxFor(Tariff.class).query().equal(Tariff_.siteId, order_tariff_id).build().find();
            if (tariffList.size() > 0) {
                forKm = tariffList.get(0).per_km_price;
                // The tariff's minute price is multiplied and then truncated, so 2 minutes at 7.5
                // gives 15.
                waiting = (int) (waitedMinutes * tariffList.get(0).wait_min_price);
            }
        }

        String waitTime = getIntent().getStringExtra("waitTime");
        String time = getIntent().getStringExtra("time");
        float distance = getIntent().getFloatExtra("distance", 0);
        String total_price = getIntent().getStringExtra("total_price");
        String doplata_sum = getIntent().getStringExtra("doplata_sum");

        mTime = findViewById(R.id.time_id);
        mDistance = findViewById(R.id.to_distance);
        mMoneyToDistance = findViewById(R.id.money_for_distance);
        mWaiting = findViewById(R.id.time_to_wait);
        mMoneyToWait = findViewById(R.id.money_for_wait);
        mCharge = findViewById(R.id.money_to_region);
        mTotal = findViewById(R.id.total);
        mPaid = findViewById(R.id.paid_id);
        mEmergency = findViewById(R.id.emergency);

        ((MyApp) getApplication()).addIntoPlayList(R.raw.order_finish_thanks);
        ((MyApp) getApplication()).addIntoPlayList(HF.getVoiceResIds(Integer.parseInt(total_price)));

        mTime.setText(time);
        mWaiting.setText(waitTime);
        mDistance.setText(HF.round(distance, 2) + " км");
        mTotal.setText(total_price + " сом");
        mCharge.setText(doplata_sum + " сом");
        // Distance times the per-km price, rounded to one place, so 3.46 at 12 gives 41.52 and
        // shows 41.5.
        double distance_to_money = round(distance * forKm, 1);
        mMoneyToDistance.setText(Double.toString(distance_to_money) + " Сом");
        mMoneyToWait.setText(Integer.toString(waiting) + " Сом");

        mPaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_1sec_anim);
                mPaid.startAnimation(myAnim);

                Intent intent = new Intent(mContext, ConnectionActivity.class);
                // CLEAR_TASK with NEW_TASK removes this screen and the rest of the task, so back
                // cannot return to the summary.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        mEmergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_1sec_anim);
                mEmergency.startAnimation(myAnim);

                Intent intent = new Intent(mContext, EmergencyActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Empty on purpose, so the summary can only be left through its buttons.
     */
    @Override
    public void onBackPressed() {}

    /**
     * Scales by 10^places, rounds half up with Math.round, and scales back, so 41.52 with 1 place
     * gives 415.2, then 415, then 41.5. A negative places value is rejected.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

}
