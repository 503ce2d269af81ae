/*
 * Lists the orders held behind StudentsProvider and lets the driver accept one as an additional
 * order. onResume registers a ContentObserver and calls fillData, which reloads the shared
 * availableOrders list from the provider and the last saved location from preferences. The
 * observer calls fillData on every change, and onPause unregisters it. Tapping a row asks for
 * confirmation, stores the order in secondOrder and starts AcceptAdditionalOrderAsyncT, which
 * posts the order id and, on success, saves the phone number and keeps the returned tariff through
 * storeTariff. ClientsAdapter renders each row from the saved location and the stored tariffs.
 */
package kg.onlinetaxi.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.exception.UniqueViolationException;
import io.objectbox.query.Query;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kg.onlinetaxi.R;
import kg.onlinetaxi.db.StudentsProvider;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.db.Tariff_;
import kg.onlinetaxi.includes.model.AvailableOrder;
import kg.onlinetaxi.utils.ApiUrl;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

public class AvailableOrdersFragment extends Fragment {

    public static final String TAG = "listfragment";
    private ListView listClients;
    /**
     * This same list instance is handed to ClientsAdapter, so fillData changes it in place and
     * then only needs notifyDataSetChanged. Assigning a new list here would leave the adapter
     * showing the old one.
     */
    private ArrayList<AvailableOrder> availableOrders = new ArrayList<>();
    private ClientsAdapter adapter;

    /**
     * This is a placeholder until onResume replaces it with an observer that has a main-thread
     * Handler; only that replacement is registered, and onPause unregisters it.
     */
    private MyObserver myObserver = new MyObserver(null);

    private SharedPreferences appPrefs;

    private SharedPreferences lastLocationPrefs;

    ProgressDialog pDialog;

    /**
     * fillData sets this only when a saved latitude exists and never resets it to null, so a
     * location from an earlier fill stays in use.
     */
    private Location usersLastLocation;

    /**
     * Holds the order being accepted. The confirm button sets it before the task starts, and both
     * doInBackground and onPostExecute read it, so it must not change while a request is running.
     */
    AvailableOrder secondOrder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        appPrefs = getActivity().getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", Context.MODE_PRIVATE);
        lastLocationPrefs = getActivity().getSharedPreferences("my_last_location_prefs", Context.MODE_PRIVATE);
        listClients = view.findViewById(R.id.clientList_item);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(myObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Handler is built here on the main thread, so onChange, and with it fillData, runs on
        // the UI thread where the list and adapter may be touched.
        myObserver = new MyObserver(new Handler());
        Uri uri = Uri.parse("content://" + "kg.onlinetaxi.vsetaxinew.db.StudentsProvider" + "/students");

        // Passing true also delivers changes for URIs that lie below this one.
        getActivity().getContentResolver().registerContentObserver(uri, true, myObserver);

        // Reloads directly because changes made while paused produced no callback; the observer
        // was unregistered then.
        fillData();
    }

    public void fillData() {

        // Clearing before the query makes rows that were removed from the provider disappear; the
        // adapter shares this list.
        availableOrders.clear();

        // Only the latitude key is checked. Missing values fall back to 0, or to "dummy" for the
        // provider, so a saved latitude with no longitude puts the user at longitude 0.
        if (lastLocationPrefs.contains("lastLocation_lat")
                ) {
            Location lastLocation = new Location(
                    lastLocationPrefs.getString("last_location_provider", "dummy"));
            lastLocation.setLatitude(lastLocationPrefs.getFloat("lastLocation_lat", 0));
            lastLocation.setLongitude(lastLocationPrefs.getFloat("lastLocation_lng", 0));
            lastLocation.setBearing(lastLocationPrefs.getFloat("lastLocation_bearing", 0));
            lastLocation.setSpeed(lastLocationPrefs.getFloat("lastLocation_speed", 0));
            lastLocation.setAccuracy(lastLocationPrefs.getFloat("lastLocation_accuracy", 0));
            lastLocation.setTime(lastLocationPrefs.getLong("lastLocation_time", 0));
            usersLastLocation = lastLocation;
        }

        // Asks for all columns with no filter or sort order, so rows appear in whatever order the
        // provider returns them.
        Cursor cursor = getActivity().getContentResolver().query(StudentsProvider.CONTENT_URI, null, null, null, null);

        // On an empty cursor moveToFirst leaves it after the last row, so the loop adds nothing
        // and the list stays empty.
        cursor.moveToFirst();
        try {
            while (!cursor.isAfterLast()) {
                // Each of the ten columns is read by name as a string and passed positionally, so
                // this order must match the AvailableOrder constructor's parameters.
                availableOrders.add(new AvailableOrder(
                        cursor.getString(cursor.getColumnIndex("order_id")),
                        cursor.getString(cursor.getColumnIndex("telephone")),
                        cursor.getString(cursor.getColumnIndex("address")),
                        cursor.getString(cursor.getColumnIndex("longitude")),
                        cursor.getString(cursor.getColumnIndex("latitude")),
                        cursor.getString(cursor.getColumnIndex("user_type")),
                        cursor.getString(cursor.getColumnIndex("client_id")),
                        cursor.getString(cursor.getColumnIndex("tariff_id")),
                        cursor.getString(cursor.getColumnIndex("ROUTE")),
                        cursor.getString(cursor.getColumnIndex("FIXED_PRICE"))));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // The adapter and the click listener are set up on the first fill only; later fills just
        // notify the adapter.
        if (adapter == null) {
            adapter = new ClientsAdapter(getActivity().getApplicationContext(), availableOrders);
            listClients.setAdapter(adapter);
            listClients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View itemView, final int position, long id) {

                    // The default is true, so without this preference every tap offers acceptance;
                    // when it is false, taps do nothing.
                    if(appPrefs.getBoolean("additional_order_acceptable", true)) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setMessage("Принять заказ?");
                        alertDialog.setPositiveButton("Принять", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // the list may have been refilled while the dialog was open
                                if (adapter.getCount() != 0 && adapter.getCount() > position) {
                                    AvailableOrder availableOrder = availableOrders.get(position);
                                    secondOrder = availableOrder;
                                    // secondOrder is assigned before execute because the
                                    // background request reads it.
                                    new AcceptAdditionalOrderAsyncT().execute();
                                }
                            }
                        });
                        alertDialog.setNegativeButton("Назад", null);
                        alertDialog.create().show();
                    }
                }
            });
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds each AvailableOrder to a recycled row view. getItem returns the position, not the
     * order, which is why the click handler reads availableOrders directly.
     */
    private class ClientsAdapter extends BaseAdapter {
        /**
         * A scratch field reused for the order of the row currently being bound.
         */
        AvailableOrder availableOrder = null;
        Context context;
        ArrayList<AvailableOrder> result;

        public ClientsAdapter(Context context, ArrayList<AvailableOrder> result) {
            this.context = context;
            this.result = result;
        }

        @Override
        public int getCount() {
            return result.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row inflates the layout and caches its child views in a ViewHolder tag; a
            // recycled row reads the holder back.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.it_available_order, parent, false);
                holder = new ViewHolder();
                holder.address = convertView.findViewById(R.id.address);
                holder.tariffText = convertView.findViewById(R.id.tariff_info_text);
                holder.unit = convertView.findViewById(R.id.unit);
                holder.order_id = convertView.findViewById(R.id.order_id);
                holder.selection_id = convertView.findViewById(R.id.selection_id);
                holder.recommend_text = convertView.findViewById(R.id.recommend_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int tariff_id = 0;
            // An empty tariff_id leaves the value 0, which skips the Tariff lookup. Any other
            // value must parse as an integer.
            if (!"".equals((availableOrder = result.get(position)).getTariff_id())) {
                tariff_id = Integer.valueOf(availableOrder.getTariff_id());
            }

            // Looks up the stored Tariff whose siteId equals the order's tariff id and shows its
            // title, initial price and per-km price with the decimals cut off: title T with 35.9
            // and 12.0 gives "T 35 / 12". When nothing matches, the text is left as it was.
            if (tariff_id != 0) {
                Query<Tariff> query = ((MyApp) getActivity().getApplication()).boxStore
                        .boxFor(Tariff.class)
                        .query()
                        .equal(Tariff_.siteId, tariff_id)
                        .build();
                List<Tariff> list = query.find();
                if (list.size() > 0) {
                    Tariff tariff = list.get(0);
                    holder.tariffText.setText(tariff.title + " " + ((int) tariff.initial_price) + " / " + ((int) tariff.per_km_price));
                }
            }

            String lat, lon;
            lat = availableOrder.getLatitude();
            lon = availableOrder.getLongitude();
            Log.e(MyApp.LOG_TAG, "lat:" + lat + ", lon:" + lon);
            String dist = "";
            // Any failure, such as a coordinate that is not a number, lands in the catch and
            // leaves dist empty.
            try {
                // "-1" marks an order without known coordinates
                if (!lat.equals("-1") && !lon.equals("-1") && usersLastLocation != null) {
                    LatLng clientLatlon = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
                    double myLat = usersLastLocation.getLatitude();
                    double myLon = usersLastLocation.getLongitude();
                    Log.e(MyApp.LOG_TAG, "myLat:" + myLat + ", myLon:" + myLon);
                    float[] results = new float[1];
                    // distanceBetween writes the distance in metres into results[0]. Dividing by
                    // 1000 gives kilometres, so 2345 m becomes 2.345 before HF.round(..., 2).
                    Location.distanceBetween(myLat, myLon, clientLatlon.latitude, clientLatlon.longitude, results);
                    dist = String.valueOf(HF.round(results[0] / 1000.0, 2));
                    Log.e(MyApp.LOG_TAG, "dist:" + dist);
                }
            } catch (Exception e) {
                e.printStackTrace();
                dist = "";
            }

            // The style is reset for every row because views are recycled: a row that last showed
            // a bold orange distance would otherwise keep that look for an order without one.
            holder.unit.setTextColor(Color.WHITE);
            holder.unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            holder.unit.setTypeface(null, Typeface.NORMAL);

            // With no distance (no coordinates, no saved location, or an error) the row reads "От
            // оператора" in the plain style.
            if (!dist.equals("")) {
                holder.unit.setTypeface(null, Typeface.BOLD);
                holder.unit.setText(dist + " " + getString(R.string.km));
                holder.unit.setTextColor(Color.parseColor("#ffA600"));
                holder.unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
            } else {
                holder.unit.setText("От оператора");
            }

            // user_type "1" shows the selection button. Any other value hides it with INVISIBLE,
            // so its space in the layout is kept.
            if (availableOrder.getUser_type().equals("1")) {
                holder.selection_id.setVisibility(View.VISIBLE);
            } else {
                holder.selection_id.setVisibility(View.INVISIBLE);
            }

            // getRecommended() "1" gives the green "Предложено" state; any other value gives the
            // orange "Предложить" one.
            if (availableOrder.getRecommended().equals("1")) {
                holder.recommend_text.setText("Предложено");
                holder.selection_id.setBackgroundResource(R.drawable.green_button);
                holder.selection_id.setClickable(false);
            } else {
                holder.recommend_text.setText("Предложить");
                holder.selection_id.setBackgroundResource(R.drawable.btn_bg_orange);
                holder.selection_id.setClickable(true);

            }

            holder.address.setText(availableOrder.getAddress());
            holder.order_id.setText(availableOrder.getOrder_id());

            // The click only blinks the button and shows a message that the offer can't be made;
            // no request is sent.
            holder.selection_id.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.blinking_1sec_anim);

                    holder.selection_id.startAnimation(animation);

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setMessage("Вы не можете предложить свою услугу,так как ваш статус данный момент не свободен");
                    alertDialog.setPositiveButton("Ок", null);
                    alertDialog.create().show();

                }
            });
            return convertView;
        }

        public class ViewHolder {
            public TextView address, tariffText, unit, order_id, recommend_text;
            public LinearLayout selection_id;
        }
    }

    /**
     * Rebuilds the list on provider changes. The one-argument onChange forwards to the
     * two-argument one, so either form the platform calls ends in fillData.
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
     * Replaces the local copy of a tariff with one taken from a server JSON object: a stored
     * Tariff with the same siteId is removed, then a new one is built and put. Missing or null
     * prices get defaults (initial 35.0, per km 12.0, waiting 3.0, the rest 0.0), and the key
     * min_price feeds the last argument. Returns the stored tariff, or null after a JSONException
     * or UniqueViolationException.
     */
    private Tariff storeTariff(JSONObject order_tariff) {
        BoxStore store = ((MyApp) getActivity().getApplication()).boxStore;
        Box<Tariff> box = store.boxFor(Tariff.class);
        try {
            Query<Tariff> query = box.query()
                    .equal(Tariff_.siteId, order_tariff.getInt("id"))
                    .build();
            List<Tariff> list = query.find();
            if (list.size() > 0) {
                // Removing the old row first keeps a single row per siteId, so the adapter's
                // lookup by siteId finds the new values.
                box.remove(list.get(0));
            }

            Tariff tariff = new Tariff(
                    order_tariff.getInt("id"),
                    order_tariff.getString("title"),
                    order_tariff.isNull("initial_price") ? 35.0 : order_tariff.getDouble("initial_price"),
                    order_tariff.isNull("per_km_price") ? 12.0 : order_tariff.getDouble("per_km_price"),
                    order_tariff.isNull("wait_min_price") ? 3.0 : order_tariff.getDouble("wait_min_price"),
                    order_tariff.isNull("per_min_price") ? 0.0 : order_tariff.getDouble("per_min_price"),
                    order_tariff.isNull("allowance") ? 0.0 : order_tariff.getDouble("allowance"),
                    order_tariff.isNull("free_km") ? 0.0 : order_tariff.getDouble("free_km"),
                    order_tariff.isNull("min_price") ? 0.0 : order_tariff.getDouble("min_price")
            );

            box.put(tariff);
            return tariff;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UniqueViolationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the selected order to the accept endpoint off the main thread. The result is the
     * response body, or "" if none was read, and onPostExecute parses it.
     */
    private class AcceptAdditionalOrderAsyncT extends AsyncTask<Void, Void, String> {

        // Taken while the fragment is attached: the request may outlive it, and getActivity() is
        // null then.
        private final Context appContext = getActivity().getApplicationContext();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog can't be cancelled, so it blocks the screen until onPostExecute
            // dismisses it.
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The fragment may have been detached during the request, and getActivity() would then
            // be null for the dialogs below.
            if (!isAdded())
                return;

            try {
                dismissProgressDialog();

                // An empty result (a network failure, 401 or 403, or an error without a body)
                // throws here and is only logged, so no message is shown.
                JSONObject respObj = new JSONObject(result);

                boolean success = respObj.getBoolean("success");

                // The tariff is optional: if it is absent or JSON null, order_tariff stays null
                // and nothing is stored.
                JSONObject order_tariff = null;
                if(!respObj.isNull("tariff")) {
                    order_tariff = respObj.getJSONObject("tariff");
                }

                if (success) {
                    appPrefs.edit().putString("SECOND_ORDER_PHONE", secondOrder.getTelephone()).apply();

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("Вы приняли заказ");
                    alertDialog.setMessage("Заказ начнется сразу же как вы окончите текущий заказ.");
                    alertDialog.setPositiveButton("Закрыть", null);
                    alertDialog.create().show();

                    if(order_tariff != null) {
                       storeTariff(order_tariff);
                    }

                } else {
                    // On failure the server's "data" string becomes the toast text. A missing data
                    // key throws and is only logged.
                    String data = respObj.getString("data");
                    Toast.makeText(getActivity().getApplicationContext(), data, Toast.LENGTH_LONG).show();
                }


            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
            }

        }

        @Override
        protected String doInBackground(Void... params) {
            StringBuilder sbResult = new StringBuilder();
            URL url = null;
            // The token is sent exactly as stored in the Authorization header, with no scheme; if
            // none is saved, the header value is empty.
            SharedPreferences authSharedPref = appContext.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE);
            String auth_token = authSharedPref.getString("auth_token", "");

            try {
                url = new URL(ApiUrl.ORDER_ADDITIONAL_ACCEPT_API);
                HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setRequestProperty("Content-Type", "application/json");
                httpUrlConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));

                httpUrlConnection.setRequestProperty("Authorization", auth_token);

                // The request body has the shape {"order":{"order_id":...}}, using secondOrder's
                // id.
                JSONObject jsonOrderObj = new JSONObject();
                jsonOrderObj.put("order_id", secondOrder.getOrder_id());

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("order", jsonOrderObj);

                Log.d("LOG", jsonObj.toString());

                OutputStream os = httpUrlConnection.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(jsonObj.toString());

                writer.flush();
                writer.close();
                os.close();

                httpUrlConnection.connect();

                int status = httpUrlConnection.getResponseCode();
                Log.d("rcode", String.valueOf(status));
                // 200 reads the body. 401/403 broadcast show_session_expired and return "". Any
                // other status reads the error stream, so a server error body still reaches
                // onPostExecute; an error without a body leaves the result "".
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                        BufferedReader br = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                        String line;

                        while ((line = br.readLine()) != null) {
                            sbResult.append(line);
                        }
                        br.close();

                        break;

                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        // The broadcast goes through the application context, which stays valid
                        // after the fragment detaches.
                        Intent intent = new Intent("show_session_expired");
                        appContext.sendBroadcast(intent);

                        return "";
                    default:
                        if (httpUrlConnection.getErrorStream() == null) break;

                        BufferedReader br2 = new BufferedReader(new InputStreamReader(httpUrlConnection.getErrorStream()));
                        String line2;

                        while ((line2 = br2.readLine()) != null) {
                            sbResult.append(line2);
                        }
                        br2.close();

                        break;
                }

                Log.d("Result ", sbResult.toString());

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
            // This runs after caught exceptions too, so a partial or empty body still reaches
            // onPostExecute.
            return sbResult.toString();
        }
    }

    /**
     * The dialog is created once and reused for later requests, and it is not cancelable, so the
     * user can't dismiss it while a request runs.
     */
    protected void showProgressDialog() {
        if (pDialog == null) {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Выполняется операция. Подождите...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
        }
        pDialog.show();
    }

    protected void dismissProgressDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
