/*
 * Fetches the driver's balance and money history from the server, stores the entries locally and
 * lists them newest first under a header showing the current balance. GetHistory sends an
 * authorised GET in the background. In onPostExecute it empties the local box and the list, turns
 * three response arrays (order commissions, balance changes and daily taxes) into
 * BalanceHistoryItem records put in the box, then reloads mItems from the box sorted by date and
 * refreshes HistoryAdapter. The box is the shared store between the three parse methods and the
 * sorting query, so all parsing has to finish before that query runs. A 401 or 403 reply
 * broadcasts a session-expired intent and leaves an empty result.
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

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kg.onlinetaxi.R;
import kg.onlinetaxi.db.BalanceHistoryItem;
import kg.onlinetaxi.db.BalanceHistoryItem_;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.db.Tariff_;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.utils.ApiUrl;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceHistoryActivity extends MyAppCompatActivity {

    private Context mContext = this;
    private HistoryAdapter mAdapter = new HistoryAdapter();
    /**
     * Backing list read by HistoryAdapter on every call; onPostExecute may replace it with a new
     * list from the query, which the adapter picks up because it reads the field each time.
     */
    private ArrayList<BalanceHistoryItem> mItems = new ArrayList<>();
    private ListView mListView;
    private Box<BalanceHistoryItem> box;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        box = ((MyApp) getApplication()).boxStore.boxFor(BalanceHistoryItem.class);

        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setAdapter(mAdapter);
        // A single fetch per creation; the header view added later depends on this running only
        // once.
        new GetHistory().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class GetHistory extends AsyncTask<String, String, String> {
        public GetHistory() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog stays up until onPostExecute dismisses it, unless the activity is already
            // finishing by then.
            showProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();

            SharedPreferences sp = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE);
            // An empty string is sent when no token is stored; the token goes out as the raw
            // Authorization header value with no scheme prefix.
            String auth_token = sp.getString("auth_token", "");

            try {
                URL url = new URL(ApiUrl.HISTORY_BALANCE_API);

                // Send GET request
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", auth_token);
                conn.connect();
                int rcode = conn.getResponseCode();
                Log.d("rcode", String.valueOf(rcode));
                 /*
                 *
                 * 200 - успешно
                 * 401 - не авторизован
                 * 403 - Заблокирован
                 *
                 * */
                if (rcode == HttpURLConnection.HTTP_OK) {
                    BufferedReader rd =
                            new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    rd.close();
                } else if (rcode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                        rcode == HttpURLConnection.HTTP_FORBIDDEN) {

                    // Returning an empty string makes the JSON parse in onPostExecute fail, so
                    // after the local box is cleared the list shows empty.
                    sendBroadcast(new Intent("show_session_expired"));
                    conn.disconnect();
                    return "";
                } else {
                    // For any other status code the error body is read and returned, and
                    // onPostExecute parses it the same way as a success body.
                    BufferedReader rd =
                            new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    String line;
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    rd.close();
                }
            } catch (Exception e) {
                // After an exception, whatever was appended before the failure is returned, which
                // is often nothing.
                e.printStackTrace();
            }
            Log.d("Response", sb.toString());
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isFinishing()) return;

            dismissProgressDialog();

            // Old local entries are removed before the response is parsed, so an empty or
            // unparseable response leaves nothing to show.
            box.removeAll();
            mItems.clear();

            try {
                JSONObject jsonObj = new JSONObject(result);
                // balance, commissions, balance_history, taxes
                String balance = jsonObj.getString("balance");
                String commissions = jsonObj.getString("commissions");
                // getString on an array field returns its JSON text, which is then parsed again as
                // a JSONArray below. A missing key throws, and the whole update is skipped.
                String balanceHistory = jsonObj.getString("balance_history");
                String taxes = jsonObj.getString("taxes");
                // server response
                JSONArray jsonCommissions = new JSONArray(commissions);
                JSONArray jsonBalanceHistory = new JSONArray(balanceHistory);
                JSONArray jsonTaxes = new JSONArray(taxes);

                parseCommissions(jsonCommissions);
                parseBalanceHistory(jsonBalanceHistory);
                parseTaxes(jsonTaxes);

                // When the box is empty, mItems stays the cleared list. Otherwise it is replaced
                // by all three kinds of entry merged and ordered by date.
                if (box.count() > 0) {
                    // Newest entries first.
                    mItems = (ArrayList<BalanceHistoryItem>) box.query().order(BalanceHistoryItem_.date, QueryBuilder.DESCENDING).build().find();
                }

                // The header is added only after a response that parses, and only once because
                // GetHistory runs once per activity.
                if (mListView != null && !isFinishing()) {
                    LinearLayout headerView = (LinearLayout) getLayoutInflater()
                            .inflate(R.layout.ly_balance_header, null);
                    ((TextView) headerView.findViewById(R.id.text_balance)).setText(balance);
                    mListView.addHeaderView(headerView, null, false);
                }
            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
            }
            // Runs even after a JSONException, so the cleared list is redrawn as empty.
            if (mListView != null && !isFinishing()) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public BalanceHistoryItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id because items are not matched to stable keys.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // ViewHolder pattern: child views are looked up once per new row and reused through
            // the tag when Android recycles a row.
            if (convertView == null) {
                // This a new view we inflate the new layout
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.it_balance_history, parent, false);
                // Now we can fill the layout with the right values
                holder = new ViewHolder();
                holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
                holder.text_description = (TextView) convertView.findViewById(R.id.text_description);
                holder.text_date = (TextView) convertView.findViewById(R.id.text_date);
                holder.text_amount = (TextView) convertView.findViewById(R.id.text_amount);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final BalanceHistoryItem item = getItem(position);
            // Recycled rows carry the previous item's colour and text, so every field is reset
            // before it is filled.
            holder.layout.setBackground(null);
            holder.text_description.setText("");
            holder.text_date.setText("");
            holder.text_amount.setText("");

            try {
                // If formatting throws, the row keeps the blank date set above.
                holder.text_date.setText(HF.dmYHMDF.format(item.date));
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.text_description.setText(item.explainText);
            // Green for ADD; light red for SUBTRACT and ORDER_COMMISSION; yellow for
            // DAILY_COMMISSION. Every status except ADD gets a minus sign. summ already ends with
            // " сом" from the parse methods.
            switch (item.status) {
                case ADD:
                    holder.layout.setBackground(getResources().getDrawable(R.drawable.btn_bg_green));
                    holder.text_amount.setText(" + " + item.summ);
                    break;
                case SUBTRACT:
                    holder.layout.setBackground(getResources().getDrawable(R.drawable.btn_bg_light_red));
                    holder.text_amount.setText(" - " + item.summ);
                    break;
                case ORDER_COMMISSION:
                    holder.layout.setBackground(getResources().getDrawable(R.drawable.btn_bg_light_red));
                    holder.text_amount.setText(" - " + item.summ);
                    break;
                case DAILY_COMMISSION:
                    holder.layout.setBackground(getResources().getDrawable(R.drawable.btn_bg_yellow));
                    holder.text_amount.setText(" - " + item.summ);
                    break;
            }

            return convertView;
        }

        public class ViewHolder {
            LinearLayout layout;
            TextView text_description, text_date, text_amount;
        }

    }

    /**
     * Turns each commission entry into an ORDER_COMMISSION item. A tariff_id found among local
     * tariffs gives a "finished order" text with that tariff's title; -1 gives the same text with
     * the from-board label; any other id, or a null tariff_id, leaves the text empty. A
     * JSONException skips only that entry.
     */
    private void parseCommissions(JSONArray jsonCommissions) {

        if (jsonCommissions == null) return;
        for (int i = 0; i < jsonCommissions.length(); i++) {
            try {
                JSONObject obj = jsonCommissions.getJSONObject(i);
                int tariffId = 0;
                String explainText = "";
                if (!obj.isNull("tariff_id")) {
                    tariffId = obj.getInt("tariff_id");
                    final Box<Tariff> tariffBox = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class);
                    final List<Tariff> result = tariffBox.query().equal(Tariff_.siteId, tariffId)
                            .build().find();
                    if (result.size() > 0) {
                        // Assigns the same value the query matched on, so tariffId does not change
                        // here.
                        tariffId = result.get(0).siteId;
                        explainText = getString(R.string.finished_order_x, result.get(0).title);
                    } else if (tariffId == -1) {
                        explainText = getString(R.string.finished_order_x, getString(R.string.from_board));
                    }
                }
                Date date = null;
                try {
                    // A missing created_at is parsed as an empty string; if that throws
                    // ParseException, date stays null and the item is stored without a date.
                    date = HF.cuatDF.parse(!obj.isNull("created_at") ? obj.getString("created_at") : "");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The amount is stored as display text with the currency suffix, not as a number.
                BalanceHistoryItem item = new BalanceHistoryItem(BalanceHistoryItem.Status.ORDER_COMMISSION,
                        explainText, obj.getString("summ") + " сом",
                        date, tariffId);
                box.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void parseBalanceHistory(JSONArray jsonBalanceHistory) {
        if (jsonBalanceHistory == null) return;
        for (int i = 0; i < jsonBalanceHistory.length(); i++) {
            try {
                JSONObject obj = jsonBalanceHistory.getJSONObject(i);
                Date date = null;
                try {
                    date = HF.cuatDF.parse(!obj.isNull("created_at") ? obj.getString("created_at") : "");
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // A type_balance of "subtract" gives SUBTRACT and any other value gives ADD. A
                // missing comment becomes empty text. A missing sum or type_balance throws and
                // skips this entry.
                BalanceHistoryItem item = new BalanceHistoryItem(
                        "subtract".equals(obj.getString("type_balance")) ? BalanceHistoryItem.Status.SUBTRACT : BalanceHistoryItem.Status.ADD,
                        !obj.isNull("comment") ? obj.getString("comment") : "",
                        obj.getString("sum") + " сом",
                        date, 0);
                box.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each tax entry becomes a DAILY_COMMISSION item with the fixed daily-commission text and its
     * amount field. Tariff id 0 is stored, as for balance entries.
     */
    private void parseTaxes(JSONArray jsonTaxes) {
        if (jsonTaxes == null) return;
        for (int i = 0; i < jsonTaxes.length(); i++) {
            try {
                JSONObject obj = jsonTaxes.getJSONObject(i);
                Date date = null;
                try {
                    date = HF.cuatDF.parse(!obj.isNull("created_at") ? obj.getString("created_at") : "");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                BalanceHistoryItem item = new BalanceHistoryItem(BalanceHistoryItem.Status.DAILY_COMMISSION,
                        getString(R.string.daily_commission),
                        obj.getString("amount") + " сом",
                        date, 0);
                box.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
