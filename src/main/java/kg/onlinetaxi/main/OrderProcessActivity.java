package kg.onlinetaxi.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import kg.onlinetaxi.R;
import kg.onlinetaxi.bg.BackgroundWorkerService;
import kg.onlinetaxi.fragments.AvailableOrdersFragment;
import kg.onlinetaxi.includes.model.DoplataRegion;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.utils.ApiUrl;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.Key;
import kg.onlinetaxi.utils.ServerKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Taximeter screen of an order in progress (status 4 after the client got in, 13 for a board
 * order). BackgroundWorkerService does the metering and rewrites order_save_preferences every
 * second; this screen starts the meter, shows those values, starts paid waiting and completes the
 * order on the server, then hands over to the finished screens. While it is visible the service
 * hides its floating price window.
 */
public class OrderProcessActivity extends MyAppCompatActivity {

    /**
     * True between onResume and onPause. BackgroundWorkerService shows the floating price window
     * on each meter tick while this is false and removes it while it is true.
     */
    public static boolean activityVisible = false;

    private SharedPreferences storedOrderPrefs;
    private SharedPreferences appPrefs;
    private SharedPreferences doplataPrefs;

    private TextView mOrderTime;
    private TextView mWaitTime;
    private TextView mDistance;
    private TextView mPrice;
    private Button mWait;
    private Button mFinish;

    private final Handler refreshHandler = new Handler();
    /**
     * Set once the screen hands over to another one (order finished or gone), so the refresh loop
     * does not react to the prefs being cleared afterwards.
     */
    private boolean leaving = false;

    // Totals of the order as sent to the server; the finished screens get the same values.
    private String sentOrderId = "";
    private int sentOrderStatus = 0;
    private int sentTariffId = 0;
    private int sentOrderSeconds = 0;
    private int sentWaitSeconds = 0;
    private float sentDistance = 0;
    private int sentTotalPrice = 0;
    private int sentDoplataSum = 0;
    private String sentRegionId = "none";
    private String sentStartRegionId = "none";

    /**
     * Re-reads the service's values once per second while the screen is resumed.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (leaving) return;
            // The order was cleared meanwhile (cancelled by the dispatcher or the client).
            if (storedOrderPrefs.getString("customer_id", "").equals("")) {
                leaveClearedOrder();
                return;
            }
            showMeter();
            refreshHandler.postDelayed(this, HF.second);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_process);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        storedOrderPrefs = getSharedPreferences("order_save_preferences", MODE_PRIVATE);
        appPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", MODE_PRIVATE);
        doplataPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_doplataPrefs", MODE_PRIVATE);

        mOrderTime = findViewById(R.id.order_time_text);
        mWaitTime = findViewById(R.id.wait_time_text);
        mDistance = findViewById(R.id.distance_text);
        mPrice = findViewById(R.id.price_text);
        mWait = findViewById(R.id.btn_wait);
        mFinish = findViewById(R.id.btn_finish_order);
        FrameLayout additionalOrdersContainer = findViewById(R.id.additional_orders_container);

        // Opened after the order was already cleared (for example from a stale notification).
        if (storedOrderPrefs.getString("customer_id", "").equals("")) {
            leaveClearedOrder();
            return;
        }

        startOrderService(getIntent());

        mWait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service counts waiting seconds until the car moves 20 m from here.
                Intent waitIntent = new Intent(mContext, BackgroundWorkerService.class);
                waitIntent.setAction("start_waiting");
                startService(waitIntent);
                mWait.setEnabled(false);
                mWait.setText(R.string.order_process_waiting);
            }
        });

        mFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(R.string.order_process_finish_question);
                builder.setPositiveButton(R.string.order_process_finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        takeOrderTotals();
                        new CompleteOrderAsyncT().execute();
                    }
                });
                builder.setNegativeButton(R.string.order_process_cancel, null);
                builder.create().show();
            }
        });

        // A second order can be taken during this one (orders/additional) unless the server
        // turned that off.
        if (appPrefs.getBoolean("additional_order_acceptable", true)) {
            additionalOrdersContainer.setVisibility(View.VISIBLE);
            if (getSupportFragmentManager().findFragmentByTag(AvailableOrdersFragment.TAG) == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.additional_orders_container, new AvailableOrdersFragment(), AvailableOrdersFragment.TAG)
                        .commit();
            }
        } else {
            additionalOrdersContainer.setVisibility(View.GONE);
        }

        showMeter();
    }

    /**
     * A new order start (from InPlaceActivity or a board order) may reach an instance that is
     * already open.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!storedOrderPrefs.getString("customer_id", "").equals("")) {
            startOrderService(intent);
        }
    }

    /**
     * Sends the service "start_order" with the waiting seconds already owed: int "waitingSeconds"
     * from InPlaceActivity, or String "waitMinute" (minutes) for board orders, else 0. The service
     * resumes its saved counters instead when the order has already been ticking, so sending this
     * on every open is safe and restarts a meter that never started.
     */
    private void startOrderService(Intent intent) {
        int waitingSeconds = 0;
        if (intent != null) {
            if (intent.hasExtra("waitingSeconds")) {
                waitingSeconds = intent.getIntExtra("waitingSeconds", 0);
            } else if (intent.hasExtra("waitMinute")) {
                try {
                    waitingSeconds = Integer.parseInt(intent.getStringExtra("waitMinute")) * 60;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent orderIntent = new Intent(mContext, BackgroundWorkerService.class);
        orderIntent.setAction("start_order");
        orderIntent.putExtra("waitingSeconds", waitingSeconds);
        startService(orderIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.postDelayed(refreshRunnable, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onDestroy() {
        refreshHandler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }

    /**
     * Back is ignored: the order is left only by finishing it.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Shows the values the service wrote on its last tick.
     */
    private void showMeter() {
        int orderSeconds = storedOrderPrefs.getInt("orderTimeInSeconds", 0);
        int waitSeconds = storedOrderPrefs.getInt("waitingTimeInSeconds", 0);
        float distance = storedOrderPrefs.getFloat("total_distance", 0);
        int price = storedOrderPrefs.getInt("total_price_or_fix", storedOrderPrefs.getInt("total_price", 0));
        boolean isWaiting = storedOrderPrefs.getBoolean("isWaiting", false);

        mOrderTime.setText(HF.getHHMMSS(orderSeconds));
        mWaitTime.setText(HF.getHHMMSS(waitSeconds));
        mDistance.setText(HF.round(distance, 2) + " " + getString(R.string.km));
        String priceText = price + " " + getString(R.string.som);
        if (hasFixedPrice()) {
            priceText = getString(R.string.fix_txt) + ": " + priceText;
        }
        mPrice.setText(priceText);

        mWait.setEnabled(!isWaiting);
        mWait.setText(isWaiting ? R.string.order_process_waiting : R.string.order_process_start_waiting);
    }

    /**
     * The service replaces the metered base with fixed_price when that parses as a number.
     */
    private boolean hasFixedPrice() {
        try {
            Double.parseDouble(storedOrderPrefs.getString("fixed_price", ""));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Surcharge of the highest "add" region the order passed through (the service keeps its id in
     * HIGHEST_DOPLATA_REGION_ID). The service's totals do not include it.
     */
    private int getDoplataSum(String regionId) {
        if (regionId == null || regionId.equals("") || regionId.equals("none")) return 0;
        Set<String> regions = doplataPrefs.getStringSet("doplata_regions_strings", new HashSet<String>());
        for (String item : regions) {
            try {
                JSONObject jsonObject = new JSONObject(item);
                if (!jsonObject.getString("region_id").equals(regionId)) continue;
                DoplataRegion doplataRegion = new DoplataRegion();
                doplataRegion.region_id = regionId;
                doplataRegion.type = jsonObject.getString("type");
                doplataRegion.sum = jsonObject.getInt("sum");
                doplataRegion.area_km_price = jsonObject.has("area_km_price") ? jsonObject.getDouble("area_km_price") : 0;
                // Only "add" regions are kept as the highest one, so this is their sum.
                return doplataRegion.type.equals("add") ? (int) doplataRegion.getDoplataSumByType() : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Takes the order's totals once, so the server and the finished screen get the same numbers
     * while the meter keeps ticking during the request.
     */
    private void takeOrderTotals() {
        sentOrderId = storedOrderPrefs.getString("customer_id", "");
        sentOrderStatus = storedOrderPrefs.getInt("order_status", 0);
        sentTariffId = storedOrderPrefs.getInt("order_tariff_id", 0);
        sentOrderSeconds = storedOrderPrefs.getInt("orderTimeInSeconds", 0);
        sentWaitSeconds = storedOrderPrefs.getInt("waitingTimeInSeconds", 0);
        sentDistance = storedOrderPrefs.getFloat("total_distance", 0);
        sentRegionId = storedOrderPrefs.getString("HIGHEST_DOPLATA_REGION_ID", "none");
        sentStartRegionId = storedOrderPrefs.getString("doplata_region_id_at_start", "none");
        sentDoplataSum = getDoplataSum(sentRegionId);
        int priceOrFix = storedOrderPrefs.getInt("total_price_or_fix", storedOrderPrefs.getInt("total_price", 0));
        sentTotalPrice = priceOrFix + sentDoplataSum;
    }

    /**
     * The stored order is gone: stop the service's meter and go home.
     */
    private void leaveClearedOrder() {
        leaving = true;
        refreshHandler.removeCallbacks(refreshRunnable);
        Intent endIntent = new Intent(mContext, BackgroundWorkerService.class);
        endIntent.setAction("end_order_service");
        startService(endIntent);

        Intent mainIntent = new Intent(mContext, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
    }

    /**
     * The server accepted the completion. The local status is set first (5, or 14 for a board
     * order), so the status poll does not see a difference, then the meter is stopped before the
     * finished screen asks the service to clear the order.
     */
    private void onOrderCompleted(int paymentType, double cashlessPaidSum) {
        leaving = true;
        refreshHandler.removeCallbacks(refreshRunnable);

        int finishedStatus = sentOrderStatus == HF.ON_BOARD ? HF.COMPLETE_ORDER_ON_BOARD : HF.COMPLETE_ORDER;
        storedOrderPrefs.edit().putInt("order_status", finishedStatus).commit();

        Intent endIntent = new Intent(mContext, BackgroundWorkerService.class);
        endIntent.setAction("end_order_service");
        startService(endIntent);

        Intent finishedIntent;
        if (paymentType == 1) {
            finishedIntent = new Intent(mContext, OrderFinishedCashlessActivity.class);
            finishedIntent.putExtra("cashless_paid_sum", cashlessPaidSum);
        } else {
            finishedIntent = new Intent(mContext, OrderFinishedActivity.class);
        }
        finishedIntent.putExtra("waitingSeconds", sentWaitSeconds);
        finishedIntent.putExtra("order_tariff_id", sentTariffId);
        finishedIntent.putExtra("time", HF.getHHMMSS(sentOrderSeconds));
        finishedIntent.putExtra("waitTime", HF.getHHMMSS(sentWaitSeconds));
        finishedIntent.putExtra("distance", sentDistance);
        finishedIntent.putExtra("doplata_sum", String.valueOf(sentDoplataSum));
        finishedIntent.putExtra("total_price", String.valueOf(sentTotalPrice));
        startActivity(finishedIntent);
        finish();
    }

    /**
     * Posts the order's totals to COMPLETE_ORDER. Reply {"success":true,"payment_type":0|1,
     * "cashless_paid_sum":n} opens the finished screen; {"success":false,"data":"..."} is shown as
     * a toast and the order goes on.
     */
    private class CompleteOrderAsyncT extends AsyncTask<Void, Void, String> {
        private boolean sessionExpired = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mFinish.setEnabled(false);
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (isFinishing()) return;
            dismissProgressDialog();
            mFinish.setEnabled(true);
            if (sessionExpired) return;
            try {
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.getBoolean("success")) {
                    onOrderCompleted(jsonObject.optInt(Key.PAYMENT_TYPE, 0),
                            jsonObject.optDouble(Key.CASHLESS_PAID_SUM, 0));
                } else {
                    Toast.makeText(getApplicationContext(), jsonObject.getString("data"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
                Toast.makeText(getApplicationContext(), R.string.order_process_error, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            StringBuilder result = new StringBuilder();
            String auth_token = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).getString("auth_token", "");
            try {
                URL url = new URL(ApiUrl.COMPLETE_ORDER);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));
                urlConnection.setRequestProperty("Authorization", auth_token);

                JSONObject orderObject = new JSONObject();
                orderObject.put("order_id", sentOrderId);
                orderObject.put("total_price", sentTotalPrice);
                // Float.toString keeps the stored value's digits (1.25, not 1.2499999523).
                orderObject.put("distance", Double.parseDouble(Float.toString(sentDistance)));
                orderObject.put("wait_seconds", sentWaitSeconds);
                orderObject.put(ServerKey.TOTAL_TIME_IN_SECONDS, sentOrderSeconds);
                orderObject.put("region_id", sentRegionId);
                orderObject.put("start_region_id", sentStartRegionId);
                orderObject.put("doplata_sum", sentDoplataSum);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("order", orderObject);
                Log.d("LOG", jsonObject.toString());

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonObject.toString());
                writer.flush();
                writer.close();
                os.close();

                int rcode = urlConnection.getResponseCode();
                Log.d("rcode", String.valueOf(rcode));
                if (rcode == HttpURLConnection.HTTP_UNAUTHORIZED || rcode == HttpURLConnection.HTTP_FORBIDDEN) {
                    sessionExpired = true;
                    OrderProcessActivity.this.sendBroadcast(new Intent("show_session_expired"));
                    return "";
                }
                // Other non-200 codes carry the server's JSON message in the error stream.
                InputStream in = rcode == HttpURLConnection.HTTP_OK
                        ? urlConnection.getInputStream() : urlConnection.getErrorStream();
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                }
                Log.d("Result ", result.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result.toString();
        }
    }
}
