/*
 * Shows the driver the open orders read from the StudentsProvider content provider, and lets them
 * accept an order, offer themselves for one, or take an order "from the board". fillData rebuilds
 * the shared availableOrders list from the provider, and OrdersAdapter draws that same list
 * object, working out each row's distance from lastKnownLocation. That location is loaded from
 * saved preferences at start and replaced by "location_update" broadcasts afterwards. The three
 * AsyncTasks post JSON with the stored auth token: on success AcceptOrderAsyncT and GetBoard write
 * the order into order_save_preferences and open the next screen, while OfferDrive marks a row as
 * offered. onResume registers the observer and receiver that onPause removes, and sends the driver
 * on to the screen that matches a stored order status.
 */
package kg.onlinetaxi.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.maps.model.LatLng;

import io.objectbox.Box;
import io.objectbox.exception.UniqueViolationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kg.onlinetaxi.R;
import kg.onlinetaxi.bg.BackgroundWorkerService;
import kg.onlinetaxi.db.StudentsProvider;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.db.Tariff_;
import kg.onlinetaxi.includes.model.AvailableOrder;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.login.UpdateAppActivity;
import kg.onlinetaxi.main.accept.InPlaceActivity;
import kg.onlinetaxi.main.accept.OrderAcceptActivity;
import kg.onlinetaxi.main.driver.EventsActivity;
import kg.onlinetaxi.main.emergency.EmergencyActivity;
import kg.onlinetaxi.utils.ApiUrl;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mContext, showProgressDialog and dismissProgressDialog are not declared here and come from
 * MyAppCompatActivity; each AsyncTask shows the progress dialog before its request and dismisses
 * it when the result arrives.
 */
public class AvailableOrdersActivity extends MyAppCompatActivity {
    private Button back;
    private Button side;
    private LinearLayout emergencyLayout;
    private FrameLayout messageLayout;
    private ListView listClients;
    /**
     * Four separate preference files. prefs holds order_type and last_activity_name, appPrefs is
     * only checked for the point-filter key, storedOrderPrefs holds the current order that the
     * next screens read, and lastLocationPrefs holds the last saved fix.
     */
    private SharedPreferences prefs, appPrefs, storedOrderPrefs, lastLocationPrefs;
    /**
     * Order id shared by the intent handlers, the list dialog and AcceptOrderAsyncT, which reads
     * it on its worker thread. It has to be assigned on the UI thread before execute() is called.
     */
    private String str_order_id;
    private TextView textEventCount;
    /**
     * Action matched by broadcastReceiver; the filter is registered in onResume and removed in
     * onPause.
     */
    private IntentFilter intentFilter = new IntentFilter("location_update");
    /**
     * A single list instance shared with OrdersAdapter. fillData clears and refills it in place,
     * so the adapter sees new rows without being recreated.
     */
    private ArrayList<AvailableOrder> availableOrders = new ArrayList<>();

    /**
     * Created without a handler. onResume replaces it with a Handler-backed instance before
     * registering, and onPause unregisters whichever instance is current.
     */
    MyObserver myObserver = new MyObserver(null);
    /**
     * Stays null until fillData finds the status "12", so code that can run before that checks it
     * for null.
     */
    private OrdersAdapter adapter;
    /**
     * Null until a fix is loaded from lastLocationPrefs or received by broadcast. While it is
     * null, rows show no distance and ordering by location falls back to fillData.
     */
    private Location lastKnownLocation;
    private String[] ORDER_BY_TYPES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order);
        // Indexed by the order_type values: HF.orders_ORDER_BY_LOCATION (0), HF.orders_ORDER_BY_TIME (1).
        ORDER_BY_TYPES = new String[]{
                getString(R.string.order_by_location),
                getString(R.string.order_by_time),
        };

        prefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew", MODE_PRIVATE);
        appPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", MODE_PRIVATE);
        storedOrderPrefs = getSharedPreferences("order_save_preferences", MODE_PRIVATE);
        lastLocationPrefs = getSharedPreferences("my_last_location_prefs", MODE_PRIVATE);

        // Only the latitude key is tested, so a saved latitude without the other keys still builds
        // a location with those fields at 0 and a "dummy" provider.
        if (lastLocationPrefs.contains("lastLocation_lat")) {
            lastKnownLocation = new Location(lastLocationPrefs.getString("last_location_provider", "dummy"));
            lastKnownLocation.setLatitude(lastLocationPrefs.getFloat("lastLocation_lat", 0));
            lastKnownLocation.setLongitude(lastLocationPrefs.getFloat("lastLocation_lng", 0));
            lastKnownLocation.setBearing(lastLocationPrefs.getFloat("lastLocation_bearing", 0));
            lastKnownLocation.setSpeed(lastLocationPrefs.getFloat("lastLocation_speed", 0));
            lastKnownLocation.setAccuracy(lastLocationPrefs.getFloat("lastLocation_accuracy", 0));
            lastKnownLocation.setTime(lastLocationPrefs.getLong("lastLocation_time", 0));
        }

        // 132 is the version code of this build
        SharedPreferences new_version = getSharedPreferences("new_version", MODE_PRIVATE);
        int last_version_code;
        // A version_code stored with another type throws ClassCastException. The bad key is then
        // removed and the current code is assumed, so no update is forced.
        try {
            last_version_code = new_version.getInt("version_code", 132);
        } catch (ClassCastException e) {
            e.printStackTrace();
            new_version.edit().remove("version_code").apply();
            last_version_code = 132;
        }
        // Only a strictly newer stored code forces the update screen. For example, 133 > 132
        // redirects, while 132 or a missing key, which defaults to 132, continues.
        boolean mustUpdate = last_version_code > 132;
        if (mustUpdate) {
            Intent intent = new Intent(mContext, UpdateAppActivity.class);
            startActivity(intent);
            finish();
            // Returning here skips the rest of setup, so no views, listeners or adapter are
            // created for the finishing activity.
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setTitle("Заказы");
        }

        // initView has to run before fillData, which calls listClients.setAdapter, and before
        // initClick, which attaches listeners to the same views.
        initView();

        HF.checkGPSEnabled(this);

        fillData();

        initClick();

        // With a customer_id extra, user_type "0" accepts that order at once, while "1" or "2"
        // makes an offer for it instead. user_type is only read when customer_id is present.
        if (getIntent() != null && getIntent().getStringExtra("customer_id") != null && getIntent().getStringExtra("user_type").equals("0")) {
            str_order_id = getIntent().getStringExtra("customer_id");
            new AcceptOrderAsyncT().execute();
        } else if (getIntent() != null && getIntent().getStringExtra("customer_id") != null && (getIntent().getStringExtra("user_type").equals("1") || getIntent().getStringExtra("user_type").equals("2"))) {
            str_order_id = getIntent().getStringExtra("customer_id");
            // The offer runs 500 ms later through the adapter, which looks the id up in its list;
            // if the id is absent or no adapter exists yet, nothing is sent.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null)
                        adapter.makeOfferByOrderId(str_order_id);
                }
            }, 500);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getStringExtra("customer_id") != null && intent.getStringExtra("user_type").equals("0")) {
            str_order_id = intent.getStringExtra("customer_id");
            new AcceptOrderAsyncT().execute();
        } else if (intent != null && intent.getStringExtra("customer_id") != null && (intent.getStringExtra("user_type").equals("1") || intent.getStringExtra("user_type").equals("2"))) {
            str_order_id = intent.getStringExtra("customer_id");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null)
                        adapter.makeOfferByOrderId(str_order_id);
                }
            }, 500);
        }
    }

    private void initView() {
        back = findViewById(R.id.back);
        side = findViewById(R.id.side);
        emergencyLayout = findViewById(R.id.emergency);
        messageLayout = findViewById(R.id.message);
        listClients = findViewById(R.id.clientList_item);
        textEventCount = findViewById(R.id.count_badge);
    }

    /**
     * Wires the list, back, board, emergency and message controls. A list tap and the board button
     * each ask for confirmation in a dialog before any request is made.
     */
    private void initClick() {
        listClients.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                AlertDialog.Builder builder = new AlertDialog.Builder(AvailableOrdersActivity.this);

                builder.setMessage("Принять заказ?");

                builder.setPositiveButton("Принять", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The observer can refill the list while the dialog is open, so the
                        // position is checked against the current count before the row is read.
                        if (adapter.getCount() != 0 && adapter.getCount() > position) {
                            AvailableOrder item = adapter.getItem(position);
                            // str_order_id is written here on the UI thread before execute(), and
                            // AcceptOrderAsyncT then reads it in the background.
                            str_order_id = item.getOrder_id();
                            new AcceptOrderAsyncT().execute();
                        }
                    }
                });
                builder.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();

            }
        });

        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_1sec_anim);
                back.startAnimation(a);

                finish();
            }
        });

        side.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_1sec_anim);
                side.startAnimation(a);

                AlertDialog.Builder builder = new AlertDialog.Builder(AvailableOrdersActivity.this);

                builder.setMessage("Взять заказ с борта?");

                builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The board request needs no selected row; GetBoard sends only the saved
                        // position, if there is one.
                        new GetBoard().execute();
                    }
                });
                builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });
        emergencyLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_1sec_anim);
                v.startAnimation(a);
                Intent it = new Intent(mContext, EmergencyActivity.class);
                startActivity(it);
            }
        });

        messageLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_1sec_anim);
                v.startAnimation(a);
                Intent it = new Intent(mContext, EventsActivity.class);
                startActivity(it);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_orderby:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.select_order_type);

                // The saved order_type preselects the dialog entry and defaults to 0, the first
                // entry of ORDER_BY_TYPES.
                int selected = this.prefs.getInt("order_type", 0);
                builder.setSingleChoiceItems(ORDER_BY_TYPES, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // default falls into case 0, so any index other than 1 saves and
                            // applies ordering by location.
                            default:
                            case 0:
                                prefs.edit().putInt("order_type", HF.orders_ORDER_BY_LOCATION).apply();
                                if (adapter != null) adapter.orderBy(HF.orders_ORDER_BY_LOCATION);
                                break;
                            case 1:
                                prefs.edit().putInt("order_type", HF.orders_ORDER_BY_TIME).apply();
                                if (adapter != null) adapter.orderBy(HF.orders_ORDER_BY_TIME);
                                break;
                        }
                        // No adapter exists while the status is not "12": the choice is only saved.
                        if (adapter != null) adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                AlertDialog dlg = builder.create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Both the observer and the receiver are unregistered on every pause and registered again
        // in onResume, so the pairs stay balanced.
        getContentResolver().unregisterContentObserver(myObserver);

        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("onResume", "execute onresume");

        // A fresh observer bound to a Handler created on the main thread, so onChange, and
        // therefore fillData, runs on the UI thread and may touch the list and the adapter.
        myObserver = new MyObserver(new Handler());
        Uri uri = Uri.parse("content://kg.onlinetaxi.vsetaxinew.db.StudentsProvider/students");
        // notifyForDescendants is true, so changes to any URI under students also trigger a
        // refill.
        this.getContentResolver().registerContentObserver(uri, true, myObserver);

        // fillData runs on every resume as well as in onCreate, so the list picks up provider
        // changes made while the screen was paused.
        fillData();

        registerReceiver(broadcastReceiver, intentFilter);

        // Records this screen as the last one shown, under last_activity_name in prefs.
        prefs.edit().putString("last_activity_name", "AvailableOrdersActivity").apply();

        setBadge();

        // A non-empty customer_id means an order is in progress. The stored order_status picks the
        // screen that resumes it, and this activity then finishes. A status that matches none of
        // the cases keeps the driver on this screen.
        if (!storedOrderPrefs.getString("customer_id", "").equals("")) {
            int order_status = storedOrderPrefs.getInt("order_status", 5);

            switch (order_status) {
                case HF.ON_PLACE: {
                    Intent i = new Intent(mContext, InPlaceActivity.class);
                    // start_page_order_time is forwarded when stored; otherwise the current time
                    // is sent.
                    i.putExtra("start_page_order_time", storedOrderPrefs.getLong("start_page_order_time", System.currentTimeMillis()));
                    startActivity(i);
                    finish();
                    break;
                }
                case HF.CLIENT_ON_BOARD:
                case HF.ON_BOARD: {
                    Intent i = new Intent(mContext, OrderProcessActivity.class);

                    // The background worker service is started before the in-ride screen opens,
                    // for both board statuses.
                    startService(new Intent(mContext, BackgroundWorkerService.class));

                    startActivity(i);
                    finish();
                    break;
                }
                case HF.ACCEPTED: {
                    Intent i = new Intent(mContext, OrderAcceptActivity.class);
                    i.putExtra("start_page_order_time", storedOrderPrefs.getLong("start_page_order_time", System.currentTimeMillis()));
                    startActivity(i);
                    finish();
                    break;
                }
            }
        }
    }

    /**
     * Shows unread_events_count from the events preferences on the badge, capped at 99 (150
     * displays "99"), and hides the badge when the count is 0. Visibility is only changed when it
     * differs from the current state.
     */
    private void setBadge() {
        final SharedPreferences eventPrefs = getSharedPreferences("events", MODE_PRIVATE);

        if (textEventCount != null) {
            if (eventPrefs.getInt("unread_events_count", 0) == 0) {
                if (textEventCount.getVisibility() != View.GONE)
                    textEventCount.setVisibility(View.GONE);
            } else {
                String val = String.valueOf(Math.min(eventPrefs.getInt("unread_events_count", 0), 99));
                textEventCount.setText(val);
                if (textEventCount.getVisibility() != View.VISIBLE)
                    textEventCount.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles "location_update" broadcasts. Extras with the provider key replace lastKnownLocation;
     * without it there is no location. The list is then redrawn so the distances follow the new
     * position.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("last_location_provider")) {
                // Coordinates arrive as float extras; any key that is missing gives 0 for that
                // field.
                lastKnownLocation = new Location(bundle.getString("last_location_provider", "dummy"));
                if (bundle.containsKey("last_location_provider")) {
                    lastKnownLocation.setLatitude(bundle.getFloat("lastLocation_lat", 0));
                    lastKnownLocation.setLongitude(bundle.getFloat("lastLocation_lng", 0));
                    lastKnownLocation.setBearing(bundle.getFloat("lastLocation_bearing", 0));
                    lastKnownLocation.setSpeed(bundle.getFloat("lastLocation_speed", 0));
                    lastKnownLocation.setAccuracy(bundle.getFloat("lastLocation_accuracy", 0));
                    lastKnownLocation.setTime(bundle.getLong("lastLocation_time", 0));
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Posts {"order":{"order_id":...},"filtering_order_to_my_point":bool} to the accept endpoint.
     * On success it copies the matching row into storedOrderPrefs, marks it ACCEPTED and opens
     * OrderAcceptActivity; on failure it shows the server's data text.
     */
    private class AcceptOrderAsyncT extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected String doInBackground(Void... voids) {
            HttpURLConnection urlConnection = null;
            String result = "";
            int rcode = 0;
            // With no saved token, the Authorization header is sent with an empty value.
            String token = getSharedPreferences("auth_prefs", MODE_PRIVATE).getString("auth_token", "");
            try {
                URL url = new URL(ApiUrl.ORDER_ACCEPT_API);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));
                urlConnection.setRequestProperty("Authorization", token);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("order_id", str_order_id);

                JSONObject json = new JSONObject();
                json.put("order", jsonObject);
                // Sends true whenever the point-filter latitude key exists in appPrefs, whatever
                // its value.
                json.put("filtering_order_to_my_point", appPrefs.contains("FILTER_ORDERS_TO_MY_POINT_LAT"));

                Log.d("LOG", json.toString());

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(json.toString());
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();

                // Reading the response code sends the request and waits for the reply; the code
                // picks the stream to read below.
                rcode = urlConnection.getResponseCode();
                Log.d("rcode", String.valueOf(rcode));

                BufferedReader bufferedReader;

                if (rcode == HttpURLConnection.HTTP_OK) {
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                    result = stringBuilder.toString();
                } else if (rcode == HttpURLConnection.HTTP_UNAUTHORIZED || rcode == HttpURLConnection.HTTP_FORBIDDEN) {
                    sendBroadcast(new Intent("show_session_expired"));
                    return "";
                } else if (urlConnection.getErrorStream() != null) {
                    // Non-200 bodies go through the same parsing, so a JSON error reply shows its
                    // "data" text in the toast. An error without a body leaves the result "".
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                    result = stringBuilder.toString();
                }

                Log.d("Result ", result);

            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 1");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 2");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 3");
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Nothing is shown when the activity is already finishing.
            if (AvailableOrdersActivity.this.isFinishing()) {
                return;
            }
            try {
                // The dialog is dismissed first, so it closes even when parsing below throws.
                dismissProgressDialog();

                JSONObject obj = new JSONObject(result);

                // getBoolean throws if success is missing, and that ends in the catch below.
                Boolean status = obj.getBoolean("success");
                JSONObject tariff = null;
                // isNull is true for both a missing key and an explicit null, so either leaves
                // tariff null, and order_tariff_id is then stored as 0.
                if (!obj.isNull("tariff")) {
                    tariff = obj.getJSONObject("tariff");
                }

                if (status) {
                    Tariff t = null;
                    if (tariff != null) {
                        // parseTariff replaces the local copy of the tariff and returns null on
                        // failure, which also stores order_tariff_id as 0.
                        t = parseTariff(tariff);
                    }
                    // The accepted order is looked up by id in the current list. If the observer
                    // removed it in the meantime, nothing but order_status below is written; if
                    // the id appears twice, the last match wins.
                    for (int i = 0; i < availableOrders.size(); i++) {
                        AvailableOrder order = availableOrders.get(i);
                        if (str_order_id.equals(order.getOrder_id())) {
                            SharedPreferences.Editor editor = storedOrderPrefs.edit();
                            editor.putString("customer_id", order.getOrder_id());
                            editor.putString("telephone", order.getTelephone());
                            editor.putString("address", order.getAddress());
                            editor.putString("longitude", order.getLongitude());
                            editor.putString("latitude", order.getLatitude());
                            editor.putString("user_type", order.getUser_type());
                            editor.putInt("order_tariff_id", t == null ? 0 : t.siteId);
                            editor.putString("route", order.route);
                            editor.putString("fixed_price", order.fixed_price);
                            Log.e(MyApp.LOG_TAG, "accepted order.route: " + order.route);
                            Log.e(MyApp.LOG_TAG, "order.fixed_price: " + order.fixed_price);
                            editor.apply();
                        }
                    }

                    // order_status is set to ACCEPTED even when no row matched, and
                    // start_page_order_time is only forwarded when it is already stored.
                    Intent it = new Intent(mContext, OrderAcceptActivity.class);
                    ((MyApp) getApplication()).addIntoPlayList(R.raw.make_a_call_to_customer);
                    storedOrderPrefs.edit().putInt("order_status", HF.ACCEPTED).apply();
                    if (storedOrderPrefs.contains("start_page_order_time")) {
                        it.putExtra("start_page_order_time", storedOrderPrefs.getLong("start_page_order_time", System.currentTimeMillis()));
                    }
                    startActivity(it);
                } else {
                    // On failure the server's data text is shown as a toast; a missing data field
                    // throws and is only logged.
                    String sorry = obj.getString("data");
                    Toast.makeText(getApplicationContext(), sorry, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
            }
        }
    }

    /**
     * Posts client_id, order_id and distance to the recommendation endpoint. On success it marks
     * the row at mposition as recommended, so the row draws as already offered.
     */
    private class OfferDrive extends AsyncTask<Void, Void, String> {

        /**
         * The row index is captured when the task is created, and doInBackground reads the order
         * id from availableOrders at that index on the worker thread.
         */
        int mposition;
        /**
         * distance is sent as the text it was given. From the row button it is the shown label,
         * either the number followed by the km string or the operator text; from
         * makeOfferByOrderId it is the bare number or "".
         */
        String mdistance, mclient_id;

        public OfferDrive(int position, String distance, String client_id) {
            mposition = position;
            mdistance = distance;
            mclient_id = client_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();

        }

        @Override
        protected String doInBackground(Void... voids) {
            HttpURLConnection urlConnection = null;
            String result = "";
            int rcode = 0;
            String token = getSharedPreferences("auth_prefs", MODE_PRIVATE).getString("auth_token", "");
            try {
                URL url = new URL(ApiUrl.ON_RECOMMENDATION_API);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));
                urlConnection.setRequestProperty("Authorization", token);

                JSONObject json = new JSONObject();
                json.put("client_id", mclient_id);
                json.put("order_id", availableOrders.get(mposition).getOrder_id());
                json.put("distance", mdistance);

                Log.d("LOG", json.toString());

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(json.toString());
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();

                rcode = urlConnection.getResponseCode();
                Log.d("rcode", String.valueOf(rcode));

                BufferedReader bufferedReader;

                if (rcode == HttpURLConnection.HTTP_OK) {
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                    result = stringBuilder.toString();
                } else if (rcode == HttpURLConnection.HTTP_UNAUTHORIZED || rcode == HttpURLConnection.HTTP_FORBIDDEN) {
                    sendBroadcast(new Intent("show_session_expired"));
                    return "";
                } else if (urlConnection.getErrorStream() != null) {
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                    result = stringBuilder.toString();
                }
                Log.d("Result ", result);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 1");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 2");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 3");
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (AvailableOrdersActivity.this.isFinishing()) {
                return;
            }

            try {
                dismissProgressDialog();

                JSONObject obj = new JSONObject(result);

                Boolean status = obj.getBoolean("success");

                // The size check keeps the write inside the list; when it fails, the else branch
                // reads data just as for a failed request.
                if (status && availableOrders.size() > mposition) {
                    AvailableOrder order = availableOrders.get(mposition);
                    // Only the row object in memory is changed. The next fillData replaces it with
                    // a new object built from the provider.
                    order.setRecommended("1");
                    availableOrders.set(mposition, order);
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    String sorry = obj.getString("data");
                    Toast.makeText(getApplicationContext(), sorry, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
            }
        }
    }

    /**
     * Both onChange overloads end in fillData, so any change reported by the provider reloads the
     * whole list.
     */
    private class MyObserver extends ContentObserver {

        public MyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d("Observer2", "OnChange ishtedi");
            fillData();
        }
    }

    /**
     * Clears availableOrders and refills it from every provider row in cursor order. It then
     * refreshes or creates the adapter over that same list or, when the stored status is not "12",
     * asks the driver to change status instead.
     */
    public void fillData() {
        // Clearing in place keeps the adapter's reference to this list valid.
        availableOrders.clear();
        Cursor cursor = getContentResolver().query(StudentsProvider.CONTENT_URI, null, null, null, null);
        try {
            // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop adds
            // nothing and the list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The eleven column values are passed by position, so their order here decides
                // which AvailableOrder field each column fills.
                availableOrders.add(
                        new AvailableOrder(
                                cursor.getString(cursor.getColumnIndex("order_id")),
                                cursor.getString(cursor.getColumnIndex("telephone")),
                                cursor.getString(cursor.getColumnIndex("address")),
                                cursor.getString(cursor.getColumnIndex("longitude")),
                                cursor.getString(cursor.getColumnIndex("latitude")),
                                cursor.getString(cursor.getColumnIndex("user_type")),
                                cursor.getString(cursor.getColumnIndex("client_id")),
                                cursor.getString(cursor.getColumnIndex("tariff_id")),
                                cursor.getString(cursor.getColumnIndex("created_at")),
                                cursor.getString(cursor.getColumnIndex("ROUTE")),
                                cursor.getString(cursor.getColumnIndex("FIXED_PRICE"))
                        )
                );
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }


        // Only a status of exactly "12" shows the orders; a missing status reads as "" and brings
        // up the dialog.
        final String statusAppPrefs = getSharedPreferences("status_prefs", MODE_PRIVATE).getString("status", "");
        if (statusAppPrefs.equals("12")) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                // The adapter gets the application context, which it uses to inflate rows and load
                // the button animation.
                adapter = new OrdersAdapter(getApplicationContext(), availableOrders);
                listClients.setAdapter(adapter);
            }
        } else {
            // Both buttons leave this screen: one opens MainActivity and finishes, the other only
            // finishes.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Ваш текущий статус \"Занят\", чтобы увидеть заказы сделайте ваш статус \"На линии\"");

            builder.setPositiveButton("Изменить статус", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent it = new Intent(mContext, MainActivity.class);
                    startActivity(it);
                    finish();
                }
            });
            builder.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Draws availableOrders rows with distance, tariff label, age and offer button, and can
     * reorder the list or send an offer by order id.
     */
    private class OrdersAdapter extends BaseAdapter {

        Context context;
        ArrayList<AvailableOrder> result, resultWithoutOrder;

        /**
         * result and resultWithoutOrder are the same list reference. HF.sortByLocation sorts it in
         * place, so resetting reloads it in the provider's order (by arrival).
         */
        public OrdersAdapter(Context context, ArrayList<AvailableOrder> result) {
            this.context = context;
            this.result = result;
            this.resultWithoutOrder = result;
        }


        @Override
        public int getCount() {
            // The count and the items come from result, which orderBy may reassign.
            return result.size();
        }

        @Override
        public AvailableOrder getItem(int position) {
            return result.get(position);
        }

        /**
         * Ordering by location needs a known position. Without one, or for time order, fillData
         * reloads the list in provider order; either way the list view is then redrawn.
         */
        public void orderBy(int newOrderType) {
            if (result != null) {
                if (newOrderType == HF.orders_ORDER_BY_LOCATION && lastKnownLocation != null) {
                    result = HF.sortByLocation(result, lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                } else {
                    fillData();
                }

                notifyDataSetChanged();
            }
        }

        /**
         * Finds the first row with this id, works out the distance in km from lastKnownLocation to
         * it, and sends an offer. An unknown id returns without any request.
         */
        public void makeOfferByOrderId(String order_id) {
            AvailableOrder drive = null;
            int savePosition = -1;
            if (result != null) {
                for (int i = 0, m = result.size(); i < m; i++) {
                    if (order_id.equals(result.get(i).getOrder_id())) {
                        drive = result.get(i);
                        savePosition = i;
                        break;
                    }
                }
            }
            if (drive == null) return;
            final String client_id = drive.getClient_id();
            String dlatitude = drive.getLatitude();
            String dlongitude = drive.getLongitude();
            String distance = "";
            try {
                // A "-1" coordinate or no known location skips the calculation, and the offer is
                // then sent with distance "".
                if (!dlatitude.equals("-1") && !dlongitude.equals("-1") && lastKnownLocation != null) {
                    LatLng orderLatLng = new LatLng(Double.parseDouble(dlatitude), Double.parseDouble(dlongitude));

                    LatLng myLatLng = new LatLng(
                            lastKnownLocation.getLatitude(),
                            lastKnownLocation.getLongitude());

                    double lat1 = myLatLng.latitude;
                    double lon1 = myLatLng.longitude;
                    double lat2 = orderLatLng.latitude;
                    double lon2 = orderLatLng.longitude;
                    // This local float[] hides the adapter's result list inside this block.
                    float[] result = new float[1];
                    Location.distanceBetween(lat1, lon1, lat2, lon2, result);

                    // distanceBetween gives metres; dividing by 1000 gives km before HF.round is
                    // applied with 2. For example, 3254.7 m becomes 3.2547 first.
                    distance = String.valueOf(HF.round(result[0] / 1000.0, 2));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (savePosition != -1) {
                new OfferDrive(savePosition, distance, client_id).execute();
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row's ViewHolder when convertView is given; otherwise it inflates
         * it_available_order and caches the view lookups in the row's tag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.it_available_order, parent, false);
                holder = new ViewHolder();
                holder.address = convertView.findViewById(R.id.address);
                holder.tariffText = convertView.findViewById(R.id.tariff_info_text);
                holder.unit = convertView.findViewById(R.id.unit);
                holder.order_id = convertView.findViewById(R.id.order_id);
                holder.client_id = convertView.findViewById(R.id.client_id);
                holder.selection_id = convertView.findViewById(R.id.selection_id);
                holder.recommend_text = convertView.findViewById(R.id.recommend_text);
                holder.created_at = convertView.findViewById(R.id.created_at);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final AvailableOrder drive = result.get(position);

            // Rows are recycled, so created_at and the tariff label are cleared before they are
            // maybe set again below.
            holder.created_at.setText("");
            holder.tariffText.setText("");

            int tariffId = 0;
            // An empty tariff id means no tariff lookup, and the tariff label stays empty.
            if (!("".equals(drive.getTariff_id()))) {
                tariffId = Integer.valueOf(drive.getTariff_id());
            }
            // Tariff 0 means no lookup. Otherwise the local ObjectBox store is queried by siteId
            // on each bind, and the first match labels the row with its title, initial price and
            // per-km price cut to int, so 50.0 and 12.5 show as "title 50 / 12".
            if (tariffId != 0) {
                Box<Tariff> tariffBox = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class);
                List<Tariff> list = tariffBox.query().equal(Tariff_.siteId, tariffId).build().find();
                if (list.size() > 0) {
                    Tariff tariff = list.get(0);
                    holder.tariffText.setText(tariff.title + " " + (int) tariff.initial_price + " / " + (int) tariff.per_km_price);
                }
            }
            // Size and style are reset on each bind because a recycled row may still carry the
            // bold 22sp style from a row that had a distance.
            holder.unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.unit.setTypeface(null, Typeface.NORMAL);
            String distance = "";
            String dlatitude = drive.getLatitude();
            String dlongitude = drive.getLongitude();
            try {

                // Same distance calculation as in makeOfferByOrderId, with the same "-1" and
                // no-location skips.
                if (!dlatitude.equals("-1") && !dlongitude.equals("-1") && lastKnownLocation != null) {
                    LatLng orderLatLng = new LatLng(Double.parseDouble(dlatitude), Double.parseDouble(dlongitude));

                    LatLng myLatLng = new LatLng(
                            lastKnownLocation.getLatitude(),
                            lastKnownLocation.getLongitude());

                    double lat1 = myLatLng.latitude;
                    double lon1 = myLatLng.longitude;
                    double lat2 = orderLatLng.latitude;
                    double lon2 = orderLatLng.longitude;
                    float[] result = new float[1];
                    Location.distanceBetween(lat1, lon1, lat2, lon2, result);

                    distance = String.valueOf(HF.round(result[0] / 1000.0, 2));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With a distance the label shows the number followed by the km string, in bold 22sp;
            // otherwise it shows the operator text at the normal size.
            if (!distance.equals("")) {
                holder.unit.setTypeface(null, Typeface.BOLD);
                holder.unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                holder.unit.setText(distance + " " + getString(R.string.km));
            } else {
                holder.unit.setText("От оператора");
            }

            // The offer button is visible only for user_type "1"; for other types it is hidden but
            // keeps its space in the row.
            if (drive.getUser_type().equals("1")) {
                holder.selection_id.setVisibility(View.VISIBLE);
            } else {
                holder.selection_id.setVisibility(View.INVISIBLE);
            }
            // A recommended row gets the green background and the "offered" text; other rows get
            // the orange background and the "offer" text.
            if (drive.getRecommended().equals("1")) {
                holder.recommend_text.setText("Предложено");
                holder.selection_id.setBackgroundResource(R.drawable.green_button);
                holder.selection_id.setClickable(false);

            } else {
                holder.recommend_text.setText("Предложить");
                holder.selection_id.setBackgroundResource(R.drawable.btn_bg_orange);
                holder.selection_id.setClickable(true);
            }

            holder.client_id.setText(drive.getClient_id());
            holder.address.setText(drive.getAddress());
            holder.order_id.setText(drive.getOrder_id());
            // A new listener is attached on every bind, so the captured position and holder match
            // the order the row currently shows.
            holder.selection_id.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation a = AnimationUtils.loadAnimation(context, R.anim.blinking_1sec_anim);
                    holder.selection_id.startAnimation(a);
                    String client_id = holder.client_id.getText().toString();
                    String distance = holder.unit.getText().toString();
                    new OfferDrive(position, distance, client_id).execute();
                }
            });
            // An empty created_at leaves the age blank. Otherwise it is parsed with HF.cuatDF and
            // shown as relative time, and a parse failure also leaves the field blank.
            String createdAtStr = drive.created_at;
            if (!"".equals(createdAtStr)) {
                try {
                    Date date = HF.cuatDF.parse(createdAtStr);
                    holder.created_at.setText(
                            HF.getTimeAgo(date.getTime(), mContext)
                    );
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }

        /**
         * Holds the row's child views so that recycled rows skip findViewById.
         */
        public class ViewHolder {
            private TextView address;
            private TextView tariffText;
            private TextView order_id;
            private TextView unit;
            private TextView client_id;
            private LinearLayout selection_id;
            private TextView recommend_text;
            private TextView created_at;

        }

    }

    /**
     * Replaces the stored tariff that has the same siteId with the one from the server JSON and
     * returns it. Null fields take HF defaults or 0, and a JSON or uniqueness error returns null.
     */
    private Tariff parseTariff(JSONObject tariff) {
        Tariff t;
        Box<Tariff> tariffBox = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class);
        try {
            List<Tariff> list = tariffBox.query().equal(Tariff_.siteId, tariff.getInt("id")).build().find();
            if (list.size() > 0) {
                // Only the first match is removed before the new tariff is put.
                tariffBox.remove(list.get(0));
            }
            t = new Tariff(
                    tariff.getInt("id"),
                    tariff.getString("title"),
                    tariff.isNull("initial_price") ? HF.DEF_INITIAL_PRICE : tariff.getDouble("initial_price"),
                    tariff.isNull("per_km_price") ? HF.DEF_KM_PRICE : tariff.getDouble("per_km_price"),
                    tariff.isNull("wait_min_price") ? HF.DEF_WAIT_PRICE : tariff.getDouble("wait_min_price"),
                    tariff.isNull("per_min_price") ? 0 : tariff.getDouble("per_min_price"),
                    tariff.isNull("allowance") ? 0 : tariff.getDouble("allowance"),
                    tariff.isNull("free_km") ? 0 : tariff.getDouble("free_km"),
                    tariff.isNull("min_price") ? 0 : tariff.getDouble("min_price")
            );
            tariffBox.put(t);
            return t;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UniqueViolationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requests an order taken from the board at the driver's saved position. On success it stores
     * that order as ON_BOARD and opens OrderProcessActivity.
     */
    private class GetBoard extends AsyncTask<String, String, String> {
        HttpURLConnection httpURLConnection;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            StringBuilder stringBuilder = new StringBuilder();
            String api_url = ApiUrl.GET_BOARD_API;
            String token = getSharedPreferences("auth_prefs", MODE_PRIVATE).getString("auth_token", "");
            try {
                URL url = new URL(api_url);

                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));
                httpURLConnection.setRequestProperty("Authorization", token);

                JSONObject jsonObject = new JSONObject();
                // Coordinates are only sent when the saved latitude is above 0; otherwise the body
                // is the empty object {}. The -1 default makes a missing key fail the test.
                if (lastLocationPrefs.getFloat("lastLocation_lat", -1) > 0) {
                    jsonObject.put("latitude",
                            lastLocationPrefs.getFloat("lastLocation_lat", -1));
                    jsonObject.put("longitude",
                            lastLocationPrefs.getFloat("lastLocation_lng", -1));
                }
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(jsonObject.toString());
                writer.flush();
                writer.close();
                outputStream.close();

                httpURLConnection.connect();

                int rcode = httpURLConnection.getResponseCode();
                Log.d("rcode", String.valueOf(rcode));

                BufferedReader bufferedReader;

                if (rcode == HttpURLConnection.HTTP_OK) {
                    bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                } else if (rcode == HttpURLConnection.HTTP_UNAUTHORIZED || rcode == HttpURLConnection.HTTP_FORBIDDEN) {
                    sendBroadcast(new Intent("show_session_expired"));
                    return "";
                } else {
                    bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpURLConnection.disconnect();
            }
            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (AvailableOrdersActivity.this.isFinishing()) {
                return;
            }

            try {
                dismissProgressDialog();

                JSONObject obj = new JSONObject(result);
                Boolean status = obj.getBoolean("success");

                if (status) {
                    // order_id is required; if it is missing, the call throws and the generic
                    // error toast is shown.
                    String order_id = obj.getString("order_id");

                    SharedPreferences.Editor storedOrderPrefsEditor = storedOrderPrefs.edit();
                    storedOrderPrefsEditor.putString("customer_id", order_id);
                    storedOrderPrefsEditor.putInt("order_status", HF.ON_BOARD);
                    // tariff_id is optional. When it is absent, the earlier order_tariff_id value
                    // in storedOrderPrefs is kept.
                    if (!obj.isNull("tariff_id")) {
                        try {
                            storedOrderPrefsEditor.putInt("order_tariff_id", obj.getInt("tariff_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    storedOrderPrefsEditor.apply();

                    Intent i = new Intent(AvailableOrdersActivity.this, OrderProcessActivity.class);
                    i.putExtra("waitMinute", "0");
                    startActivity(i);
                } else {
                    String sorry = obj.getString("data");
                    Toast.makeText(getApplicationContext(), sorry, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
                Toast.makeText(getApplicationContext(), "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show();
            }
        }
    }
}
