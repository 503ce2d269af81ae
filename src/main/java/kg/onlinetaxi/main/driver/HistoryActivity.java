/*
 * Fetches the driver's orders from the history endpoint, starting at the first day of the current
 * month, and shows them in a ListView. onCreate starts GetHistory with that date. doInBackground
 * does the authorised GET off the main thread and returns the raw body, "" or null. onPostExecute
 * parses the body into mItems, sorts it and refreshes OrdersAdapter. The task and the adapter
 * share mItems, which is changed only in onPostExecute on the main thread.
 */
package kg.onlinetaxi.main.driver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.utils.ApiUrl;
import kg.onlinetaxi.utils.HF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's orders since the first day of the current month (finished and cancelled), newest
 * first; opened from the profile (DriverInfoActivity.clickOrderHistory).
 */
public class HistoryActivity extends MyAppCompatActivity {

    private Context mContext = this;
    /**
     * The adapter reads mItems only when getCount or getView run, so declaring mItems after it is
     * harmless.
     */
    private OrdersAdapter mAdapter = new OrdersAdapter();
    private ArrayList<Item> mItems = new ArrayList<>();
    private ListView mListView;

    /**
     * One parsed order row; date may be null, and both the sort and getView handle that case.
     */
    static class Item {
        long id;
        Date date;
        String address, price;
        boolean finished;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setAdapter(mAdapter);
        // Only the day changes, so month and year stay current. On day 17 the request carries the
        // same month's day 01, formatted as yyyy-MM-dd and appended to HISTORY_API.
        Calendar monthStart = Calendar.getInstance();
        monthStart.set(Calendar.DAY_OF_MONTH, 1);
        new GetHistory().execute(new SimpleDateFormat("yyyy-MM-dd").format(monthStart.getTime()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class GetHistory extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        /** The answer's text; "" once the session has expired, null when the request failed. */
        @Override
        protected String doInBackground(String... params) {
            SharedPreferences sp = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE);
            // With no stored token, the Authorization header is sent as an empty string.
            String auth_token = sp.getString("auth_token", "");
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(ApiUrl.HISTORY_API + params[0]).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", auth_token);
                conn.connect();
                int rcode = conn.getResponseCode();
                // 401 and 403 both send the "show_session_expired" broadcast and return "".
                // onPostExecute treats "" as an empty history and shows no error toast.
                if (rcode == HttpURLConnection.HTTP_UNAUTHORIZED || rcode == HttpURLConnection.HTTP_FORBIDDEN) {
                    sendBroadcast(new Intent("show_session_expired"));
                    return "";
                }
                // Any other non-200 code returns null, just like an exception, and leads to the
                // error toast.
                if (rcode != HttpURLConnection.HTTP_OK) return null;
                StringBuilder sb = new StringBuilder();
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                // Lines are joined without separators, which leaves JSON intact because its line
                // breaks can only be whitespace.
                rd.close();
                return sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Skips all UI work once the activity is finishing.
            if (isFinishing()) return;
            dismissProgressDialog();
            // Cleared before parsing, so an empty or failed answer leaves an empty list.
            mItems.clear();
            boolean failed = result == null;
            if (!failed && !result.isEmpty()) {
                try {
                    JSONArray orders = new JSONObject(result).getJSONArray("orders");
                    for (int i = 0; i < orders.length(); i++) {
                        JSONObject obj = orders.getJSONObject(i);
                        Item item = new Item();
                        // getLong and getInt throw on a missing id or status, which ends the loop
                        // in the JSONException branch. The optString fields fall back to "", or to
                        // "0" for price.
                        item.id = obj.getLong("id");
                        item.date = HF.dateFromString(obj.optString("created_at"));
                        item.address = obj.optString("address");
                        item.price = obj.optString("price", "0");
                        // Every status except 7 counts as finished; rows with status 7 get the
                        // order_cancelled text and the light red background.
                        item.finished = obj.getInt("status") != 7;
                        mItems.add(item);
                    }
                    // Newest date first. When either date is null or both are equal, the higher id
                    // goes first: two orders with the same created_at and ids 41 and 40 are listed
                    // 41, then 40.
                    mItems.sort((a, b) -> a.date != null && b.date != null && !a.date.equals(b.date)
                            ? b.date.compareTo(a.date) : Long.compare(b.id, a.id));
                } catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                    failed = true;
                }
            }
            // Covers both a null answer and a JSONException. The adapter is still notified below,
            // so the screen shows whatever mItems now holds.
            if (failed) {
                Toast.makeText(getApplicationContext(), "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show();
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    private class OrdersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Item getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and looks up the four views once per row; recycled rows reuse the holder
            // stored in the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.it_history, parent, false);
                holder = new ViewHolder();
                holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
                holder.text_date = (TextView) convertView.findViewById(R.id.text_date);
                holder.text_address = (TextView) convertView.findViewById(R.id.text_address);
                holder.text_price = (TextView) convertView.findViewById(R.id.text_price);
                holder.text_status = (TextView) convertView.findViewById(R.id.text_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Item item = getItem(position);
            // A null date shows as an empty field instead of reaching the formatter.
            holder.text_date.setText(item.date == null ? "" : HF.dmYHMDF.format(item.date));
            holder.text_address.setText(item.address);
            holder.text_price.setText(item.price + " сом");
            holder.text_status.setText(item.finished ? R.string.order_finished : R.string.order_cancelled);
            // Text and background both derive from finished, so a recycled row is always fully
            // repainted.
            holder.layout.setBackground(getResources().getDrawable(item.finished ? R.drawable.btn_bg_green : R.drawable.btn_bg_light_red));
            return convertView;
        }

        class ViewHolder {
            LinearLayout layout;
            TextView text_date, text_address, text_price, text_status;
        }
    }
}
