/*
 * Runs the startup handshake for the driver: it checks connectivity, obtains or reuses an auth
 * token, loads driver data from the server and then opens the screen that fits the saved order
 * state. onCreate starts GetAuthToken when credentials arrived in the intent and no token is
 * stored; otherwise it starts GetAppData. Both tasks end in parseResult, which writes server
 * settings into several SharedPreferences files and ObjectBox boxes, saves any active order, and
 * starts LoadDoplataAsyncT. Unless an app update or a fake-call state takes over, parseResult then
 * fetches the Firebase messaging token and runs AddTokenToServerAndRetrieveAvailableOrdersAsyncT,
 * whose result refills the order rows in the content provider and picks the next activity. The
 * tasks share state only through these preferences, the boxes and the activity fields, and every
 * onPostExecute returns early once the activity is finishing.
 */
package kg.onlinetaxi.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import io.objectbox.Box;
import io.objectbox.exception.UniqueViolationException;
import io.objectbox.query.QueryBuilder;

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
import java.util.HashSet;
import java.util.UUID;

import kg.onlinetaxi.R;
import kg.onlinetaxi.bg.BackgroundWorkerService;
import kg.onlinetaxi.db.ClientMessage;
import kg.onlinetaxi.db.ClientMessage_;
import kg.onlinetaxi.db.Message;
import kg.onlinetaxi.db.Message_;
import kg.onlinetaxi.db.StudentsProvider;
import kg.onlinetaxi.db.Tariff;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.main.MainActivity;
import kg.onlinetaxi.main.OrderProcessActivity;
import kg.onlinetaxi.main.accept.FakeCallWaitingActivity;
import kg.onlinetaxi.main.accept.InPlaceActivity;
import kg.onlinetaxi.main.accept.OrderAcceptActivity;
import kg.onlinetaxi.utils.ApiUrl;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no order state of its own between launches. What a later screen needs is written to
 * preferences or boxes before that screen is started.
 */
public class ConnectionActivity extends MyAppCompatActivity {
    /**
     * This activity, typed as Activity, serves the inner AsyncTask classes as the Context for
     * intents, dialogs, toasts and HF helpers.
     */
    private Activity mContext = this;
    Button button;
    /**
     * Held so parseResult can cancel an instance that is still running before it starts a new one
     * from the Firebase token callback.
     */
    private AddTokenToServerAndRetrieveAvailableOrdersAsyncT addTokenToServerAndRetrieveAvailableOrdersAsyncT;
    /**
     * Holds app feature flags such as FILTER_ORDERS_TO_MY_POINT, additional_order_acceptable and
     * order_spread_radius, all written by parseResult.
     */
    private SharedPreferences appPrefs;
    /**
     * Holds the order in progress. A non-empty customer_id marks an active order: it is added to
     * the request bodies and it drives the routing after the order list loads.
     */
    private SharedPreferences storedOrderPrefs;
    /**
     * Holds auth_token, device_hash, the username and the photo-required flags. Removing
     * auth_token here is what sends the user back to login on the next start.
     */
    private SharedPreferences authPrefs;
    /**
     * Receives the scalar pricing values from parseResult, each written only when the server sends
     * a non-null value.
     */
    private SharedPreferences tariffPrefs;
    /**
     * Written only by LoadDoplataAsyncT, which stores a version number and a set of JSON strings.
     */
    private SharedPreferences doplataPrefs;
    /**
     * Cleared and refilled whenever a response carries a non-null tariffs array.
     */
    private Box<Tariff> tariffBox;
    /**
     * Queried for the highest siteId, which GetAppData sends as message_id and parseResult uses to
     * tell whether the box is empty.
     */
    private Box<Message> messageBox;
    /**
     * Queried for the highest siteId, which both request tasks send as chat_message_id.
     */
    private Box<ClientMessage> chatMessageBox;
    /**
     * Set only from the launching intent. While it stays empty, onCreate never starts
     * GetAuthToken.
     */
    private String telephone = "";
    private String password = "";
    /**
     * This placeholder is sent as client_token when fetching the messaging token fails, because
     * the callback overwrites it only on success.
     */
    private String firebaseClientToken = "-";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);

        // The boxes come from the application-wide store in MyApp, so data written here is visible
        // to other screens that open the same store.
        tariffBox = ((MyApp) getApplication()).boxStore.boxFor(Tariff.class);
        messageBox = ((MyApp) getApplication()).boxStore.boxFor(Message.class);
        chatMessageBox = ((MyApp) getApplication()).boxStore.boxFor(ClientMessage.class);

        // Each preferences file is opened by name, so any reader elsewhere must use exactly these
        // names to see the values written here.
        authPrefs = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE);
        appPrefs = this.getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", Context.MODE_PRIVATE);
        tariffPrefs = getSharedPreferences("tariff_prefs", Context.MODE_PRIVATE);
        storedOrderPrefs = getSharedPreferences("order_save_preferences", Context.MODE_PRIVATE);
        doplataPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_doplataPrefs", Context.MODE_PRIVATE);

        button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity closes this activity and the ones below it in the same task,
                // which ends the app from this screen.
                finishAffinity();
            }
        });
        // Credentials are taken only when both extras are present. The username is saved before
        // any request runs, so it is kept even if the login fails.
        if (getIntent() != null && getIntent().hasExtra("username") && getIntent().hasExtra("password")) {
            telephone = getIntent().getStringExtra("username");
            password = getIntent().getStringExtra("password");
            authPrefs.edit().putString("username", telephone).apply();
        }

        // The Play services check only warns the user. The connectivity check and the requests
        // below run whatever status is returned.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                // Tell the user Play services need to be installed or enabled
                Toast.makeText(getApplicationContext(), "Google Play Service is not install/enabled in this device!", Toast.LENGTH_LONG).show();
                GooglePlayServicesUtil.showErrorNotification(status, getApplicationContext());
            } else {
                Toast.makeText(getApplicationContext(), "This device does not support for Google Play Service!", Toast.LENGTH_LONG).show();
            }
        }

        // When offline, no request is made. The dialog's only button closes the app.
        if (HF.isOnline(mContext)) {
            // A stored token takes priority: with a token, or with no telephone, GetAppData runs
            // directly, and a success false response there clears the token and opens
            // LoginActivity. Only fresh credentials with an empty auth_token start a login, for
            // example a launch from the login screen on a new install.
            if (!authPrefs.getString("auth_token", "").equals("") || "".equals(telephone)) {
                new GetAppData().execute();
            } else {
                new GetAuthToken().execute();
            }
        } else {
            AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
            ad.setMessage("Пожалуйста, проверьте интернет-соединение.");
            ad.setPositiveButton("Ok ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishAffinity();
                }
            });
            ad.create().show();
        }
    }

    /**
     * Returns a per-install identifier. The first call creates a random UUID and stores it; later
     * calls read it back, so every login sends the same value until auth_prefs is cleared.
     */
    public String getDeviceHash() {
        if (authPrefs.getString("device_hash", "").equals("")) {
            return generateDeviceHash();
        } else {
            return authPrefs.getString("device_hash", "");
        }
    }

    private String generateDeviceHash() {
        String newUUID = UUID.randomUUID().toString();
        // apply writes to disk later but updates the in-memory preferences at once, so a call to
        // getDeviceHash right after this already sees the new value.
        authPrefs.edit().putString("device_hash", newUUID).apply();
        return newUUID;
    }

    /**
     * Stores the token only when success is true; a false result leaves any old token for
     * parseResult to remove. An empty body, such as one from a failed request, makes the
     * JSONObject constructor throw, and the caller turns that into a toast and finish().
     */
    private void parseToken(String authUrlResult) throws JSONException {
        JSONObject jsonObject = new JSONObject(authUrlResult);
        boolean success = jsonObject.getBoolean("success");
        if (success) {
            String auth_token = (String) jsonObject.get("auth_token");
            authPrefs.edit().putString("auth_token", auth_token).apply();
        }
    }

    /**
     * Posts the login credentials, device hash, region and resume points. It returns the raw
     * response body, or whatever was read before an exception, which is usually nothing.
     */
    private class GetAuthToken extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            StringBuilder builder = new StringBuilder();

            try {
                SharedPreferences cityPrefs = getSharedPreferences("city_prefs", Context.MODE_PRIVATE);
                // The city preference is sent as the integer region, so it must hold a numeric
                // string.
                String city_site_id = cityPrefs.getString("city", "");

                URL authUrl = new URL(ApiUrl.AUTHENTICATE_API);
                HttpURLConnection con = (HttpURLConnection) authUrl.openConnection();
                con.setDoOutput(true);
                con.setDoInput(true);

                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("User-agent", System.getProperty("http.agent"));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("username", ConnectionActivity.this.telephone);
                jsonObject.put("password", ConnectionActivity.this.password);
                jsonObject.put("device_hash", getDeviceHash());
                jsonObject.put("region", Integer.parseInt(city_site_id));
                // order_id is added only when a saved order exists, that is when customer_id is
                // non-empty.
                String customer_id = storedOrderPrefs.getString("customer_id", "");
                if (!customer_id.equals("")) {
                    jsonObject.put("order_id", customer_id);
                }
                // Descending on siteId, so findFirst yields the largest chat siteId already
                // stored. Without any chat messages the key is left out.
                ClientMessage clientMessage = chatMessageBox.query().order(ClientMessage_.siteId, QueryBuilder.DESCENDING).build().findFirst();
                if (clientMessage != null) {
                    jsonObject.put("chat_message_id", clientMessage.getSiteId());
                }

                // The body is written before connect. getOutputStream already opens the
                // connection, so the later connect call changes nothing.
                OutputStream out = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(jsonObject.toString());
                writer.flush();
                writer.close();
                out.close();

                con.connect();

                int status = con.getResponseCode();
                Log.d("rcode", String.valueOf(status));
                // Lines are joined without separators. That is harmless for JSON, but it would
                // merge lines of any text body.
                if (status == HttpURLConnection.HTTP_OK) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    while ((line = r.readLine()) != null) {
                        builder.append(line);
                    }
                    r.close();
                } else if (con.getErrorStream() != null) {
                    // A 401 or any other error carries its JSON body here; with no body it stays "".
                    BufferedReader r = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                    String line;
                    while ((line = r.readLine()) != null) {
                        builder.append(line);
                    }
                    r.close();
                }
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
            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The activity may have been closed while the request ran. Returning here avoids
            // starting activities or showing toasts from a finished screen.
            if (isFinishing()) {
                return;
            }
            try {
                // The token must be saved first, because the tasks that parseResult starts later
                // read auth_token from authPrefs for their Authorization header.
                parseToken(result);
                parseResult(result);
            } catch (JSONException je) {
                HF.showToast(mContext, je.getMessage());
                finish();
            }
        }
    }

    /**
     * Registers the messaging token under the stored auth token. It expects a JSON array of
     * available orders in return, then refreshes the provider rows and chooses the next screen.
     */
    private class AddTokenToServerAndRetrieveAvailableOrdersAsyncT extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            StringBuilder builder = new StringBuilder();
            // Read when the task runs, so the token saved by parseToken during the same startup is
            // the one used.
            String auth_token = authPrefs.getString("auth_token", "");
            try {
                URL loginURL = new URL(ApiUrl.ADD_TOKEN_TO_SERVER);

                HttpURLConnection con = (HttpURLConnection) loginURL.openConnection();
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("User-agent", System.getProperty("http.agent"));
                con.setRequestProperty("Authorization", auth_token);

                JSONObject driverJsonObject = new JSONObject();
                // The token is nested as driver.client_token, so the body looks like
                // {"driver":{"client_token":"..."}}.
                driverJsonObject.put("client_token", firebaseClientToken);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("driver", driverJsonObject);

                OutputStream out = con.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(jsonObject.toString());
                writer.flush();
                writer.close();
                out.close();

                con.connect();
                int status = con.getResponseCode();
                Log.d("rcode", String.valueOf(status));
                if (status == HttpURLConnection.HTTP_OK) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    while ((line = r.readLine()) != null) {
                        builder.append(line);
                    }
                    r.close();
                } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                    if (con.getErrorStream() != null) {
                        BufferedReader r = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                        String line;
                        while ((line = r.readLine()) != null) {
                            builder.append(line);
                        }
                        r.close();
                    }
                    sendBroadcast(new Intent("show_session_expired"));
                    return "";
                } else if (con.getErrorStream() != null) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                    String line;
                    while ((line = r.readLine()) != null) {
                        builder.append(line);
                    }
                    r.close();
                }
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

            return builder.toString();
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            if (isFinishing()) {
                return;
            }
            try {
                // The provider table is wiped only after the body parses as an array, so a failed
                // or rejected request keeps the previous order rows.
                JSONArray parentArray = new JSONArray(data);
                Log.d("DATA", parentArray.toString());
                int result = getContentResolver().delete(StudentsProvider.CONTENT_URI, null, null);
                Log.d("Delete_result", Integer.toString(result));
                // If a required key is missing from any entry, getString throws and the loop
                // stops. Rows already inserted stay, and the service start and navigation below
                // are skipped.
                for (int j = 0; j < parentArray.length(); j++) {
                    JSONObject parentObject = parentArray.getJSONObject(j);
                    String order_id = parentObject.getString("id");
                    String telephone = parentObject.getString("telephone");
                    String address = parentObject.getString("address");
                    String longitude = parentObject.getString("longitude");
                    String latitude = parentObject.getString("latitude");
                    String user_type = parentObject.getString("user_type");
                    // A null tariff_id is stored as "0" and a null created_at as "", so those
                    // columns never receive JSON null.
                    String tariff_id = parentObject.isNull("tariff_id") ? "0" : parentObject.getString("tariff_id");
                    String created_at = parentObject.isNull("created_at") ? "" : parentObject.getString("created_at");
                    String client_id = parentObject.getString("client_id");

                    ContentValues values = new ContentValues();
                    values.put("order_id", order_id);
                    values.put("telephone", telephone);
                    values.put("address", address.toUpperCase());
                    // getString turns a JSON null into the text "null", so both coordinates must
                    // be real values. Otherwise both are stored as "-1"; for example, longitude
                    // 1.5 with latitude null stores -1 and -1.
                    if (longitude != null && !longitude.equals("null") && latitude != null && !latitude.equals("null")) {
                        values.put("longitude", longitude);
                        values.put("latitude", latitude);
                    } else {
                        values.put("longitude", "-1");
                        values.put("latitude", "-1");
                    }
                    values.put("user_type", user_type);
                    values.put("tariff_id", tariff_id);
                    values.put("client_id", client_id);
                    values.put("created_at", created_at);

                    getContentResolver().insert(StudentsProvider.CONTENT_URI, values);
                }
                // The background service is started before navigation whenever the whole array has
                // been stored.
                startService(new Intent(mContext, BackgroundWorkerService.class));
                // The saved order, possibly just written by parseOrder in this startup, decides
                // the screen. A missing order_status reads as 5 and goes through the same switch.
                if (!storedOrderPrefs.getString("customer_id", "").equals("")) {
                    int orderStatus = storedOrderPrefs.getInt("order_status", 5);
                    switch (orderStatus) {
                        case HF.ACCEPTED:
                            Intent orderAcceptIntent = new Intent(mContext, OrderAcceptActivity.class);
                            // The stored start time is passed on. With no stored time, the current
                            // time is used, so the accepted screen's timer starts from now.
                            orderAcceptIntent.putExtra("start_page_order_time", storedOrderPrefs.getLong("start_page_order_time", System.currentTimeMillis()));
                            startActivity(orderAcceptIntent);
                            break;
                        case HF.ON_PLACE:
                            Intent inPlaceIntent = new Intent(mContext, InPlaceActivity.class);
                            inPlaceIntent.putExtra("start_page_order_time", storedOrderPrefs.getLong("start_page_order_time", System.currentTimeMillis()));
                            startActivity(inPlaceIntent);
                            break;
                        // Both on-board statuses send another start command to the service that
                        // was already started above, then open the order-in-progress screen.
                        case HF.CLIENT_ON_BOARD:
                        case HF.ON_BOARD:
                            Intent orderGoingIntent = new Intent(mContext, BackgroundWorkerService.class);
                            startService(orderGoingIntent);
                            Intent orderProcessIntent = new Intent(mContext, OrderProcessActivity.class);
                            startActivity(orderProcessIntent);
                            break;
                        // Any other status value, including the fallback 5, opens the main screen
                        // even though an order id is saved.
                        default:
                            Intent mainActivity = new Intent(mContext, MainActivity.class);
                            startActivity(mainActivity);
                            break;
                    }
                } else {
                    Intent mainActivity = new Intent(mContext, MainActivity.class);
                    startActivity(mainActivity);
                }
            } catch (JSONException e) {
                // A malformed array is only logged, which leaves the user on this screen with the
                // exit button.
                Log.e("JSONException", "Error: " + e.toString());
            }
        }
    }

    /**
     * Fetches the driver data with the stored token. It sends the saved order id and the highest
     * stored message siteIds, and the result goes through the same parseResult as a login.
     */
    private class GetAppData extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            StringBuilder builder = new StringBuilder();

            try {
                SharedPreferences cityPrefs = getSharedPreferences("city_prefs", Context.MODE_PRIVATE);
                String auth_token = authPrefs.getString("auth_token", "");
                URL authUrl = new URL(ApiUrl.GET_DRIVER_DATA);
                HttpURLConnection con = (HttpURLConnection) authUrl.openConnection();
                con.setDoOutput(true);
                con.setDoInput(true);

                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("User-agent", System.getProperty("http.agent"));
                con.setRequestProperty("Authorization", auth_token);
                JSONObject jsonObject = new JSONObject();
                String customer_id = storedOrderPrefs.getString("customer_id", "");
                if (!customer_id.equals("")) {
                    jsonObject.put("order_id", customer_id);
                }
                // message_id is sent as 0 when the message box is empty, while chat_message_id
                // below is left out entirely in that case.
                jsonObject.put("message_id", 0);
                // Ordering by siteId descending makes findFirst return the message with the
                // largest siteId.
                Message message = messageBox.query().order(Message_.siteId, QueryBuilder.DESCENDING).build().findFirst();
                if (message != null) {
                    jsonObject.put("message_id", message.siteId);
                }
                ClientMessage clientMessage = chatMessageBox.query().order(ClientMessage_.siteId, QueryBuilder.DESCENDING).build().findFirst();
                if (clientMessage != null) {
                    jsonObject.put("chat_message_id", clientMessage.getSiteId());
                }

                OutputStream out = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(jsonObject.toString());
                writer.flush();
                writer.close();
                out.close();

                con.connect();

                int status = con.getResponseCode();
                Log.d("rcode", String.valueOf(status));
                if (status == HttpURLConnection.HTTP_OK) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    while ((line = r.readLine()) != null) {
                        builder.append(line);
                    }
                    r.close();
                } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                    sendBroadcast(new Intent("show_session_expired"));
                    if (con.getErrorStream() != null) {
                        BufferedReader r = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                        String line;
                        while ((line = r.readLine()) != null) {
                            builder.append(line);
                        }
                        r.close();
                    }
                } else if (con.getErrorStream() != null) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                    String line;
                    while ((line = r.readLine()) != null) {
                        builder.append(line);
                    }
                    r.close();
                }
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
            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            try {
                // parseToken is not called here, because this path runs only with a token already
                // stored or without credentials to log in with.
                parseResult(result);
            } catch (JSONException je) {
                HF.showToast(mContext, je.getMessage());
                finish();
            }
        }
    }

    /**
     * Loads the surcharge data with a GET carrying the stored token, then stores its version and
     * the list of region objects in doplataPrefs.
     */
    private class LoadDoplataAsyncT extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            StringBuilder result = new StringBuilder();
            String auth_token = authPrefs.getString("auth_token", "");
            try {
                URL url = new URL(ApiUrl.DOPLATA_LOAD);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", auth_token);
                urlConnection.connect();
                int status = urlConnection.getResponseCode();
                Log.d("rcode", String.valueOf(status));
                if (status == HttpURLConnection.HTTP_OK) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = r.readLine()) != null) {
                        result.append(line);
                    }
                    r.close();
                } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                    sendBroadcast(new Intent("show_session_expired"));
                    return "";
                } else if (urlConnection.getErrorStream() != null) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    String line;
                    while ((line = r.readLine()) != null) {
                        result.append(line);
                    }
                    r.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 1");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("Kata", "Kata boldu 2");
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            if (isFinishing()) {
                return;
            }
            try {
                JSONObject resultJson = new JSONObject(data);

                // A null version is stored as 0. It is written before data is parsed, so a bad
                // data field still updates the version but keeps the old region set.
                int version = resultJson.isNull("version") ? 0 : resultJson.getInt("version");
                doplataPrefs.edit().putInt("doplata_version", version).apply();

                // getString returns the array's JSON text, which is parsed again. Each element
                // must be an object, or getJSONObject throws and the set is not stored.
                JSONArray jArray = new JSONArray(resultJson.getString("data"));
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < jArray.length(); i++) {
                    list.add(jArray.getJSONObject(i).toString());
                }
                // The objects are stored as JSON strings in a set, so identical objects collapse
                // into one and the order from the server is not kept.
                doplataPrefs.edit().putStringSet("doplata_regions_strings", new HashSet<>(list)).apply();
            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
            }
        }
    }

    /**
     * Applies a successful response key by key. Each optional key is skipped when absent or null,
     * so the previously saved value stays; a value of the wrong type falls back to a default
     * through the inner catch. A false success clears the token and opens LoginActivity with the
     * server's error text.
     */
    private void parseResult(String result) throws JSONException {
        JSONObject jsonObject = new JSONObject(result);
        // A response without success throws JSONException to the calling task, which shows it and
        // finishes.
        Boolean success = jsonObject.getBoolean("success");
        if (success) {
            boolean updateRequired = false;
            int latest_version_code;
            // The server's version code is stored in both branches. Only a higher one sets
            // updateRequired; for example, 140 sends the user to UpdateAppActivity at the end
            // instead of registering the token. A non-integer falls back to 132 and does not
            // trigger an update.
            if (!jsonObject.isNull("version_code")) {
                try {
                    latest_version_code = jsonObject.getInt("version_code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    latest_version_code = 132;
                }
                // 132 is the version code of this build
                if (latest_version_code > 132) {
                    updateRequired = true;
                    getSharedPreferences("new_version", MODE_PRIVATE).edit().putInt("version_code", latest_version_code).apply();
                } else {
                    getSharedPreferences("new_version", MODE_PRIVATE).edit().putInt("version_code", latest_version_code).apply();
                }
            }
            if (!jsonObject.isNull("car_photo_required")) {
                boolean carPhotoRequired;
                try {
                    carPhotoRequired = jsonObject.getBoolean("car_photo_required");
                } catch (JSONException e) {
                    e.printStackTrace();
                    carPhotoRequired = false;
                }
                authPrefs.edit().putBoolean("car_photo_required", carPhotoRequired).apply();
            }
            // The server's companion_driver flag is stored under FILTER_ORDERS_TO_MY_POINT in
            // appPrefs.
            if (!jsonObject.isNull("companion_driver")) {
                boolean filter_orders_to_my_point;
                try {
                    filter_orders_to_my_point = jsonObject.getBoolean("companion_driver");
                } catch (JSONException e) {
                    e.printStackTrace();
                    filter_orders_to_my_point = false;
                }
                appPrefs.edit().putBoolean("FILTER_ORDERS_TO_MY_POINT", filter_orders_to_my_point).apply();
            }
            if (!jsonObject.isNull("id_photo_required")) {
                boolean id_photo_required;
                try {
                    id_photo_required = jsonObject.getBoolean("id_photo_required");
                } catch (JSONException e) {
                    e.printStackTrace();
                    id_photo_required = false;
                }
                authPrefs.edit().putBoolean("id_photo_required", id_photo_required).apply();
            }
            if (!jsonObject.isNull("tp_photo_required")) {
                boolean tp_photo_required;
                try {
                    tp_photo_required = jsonObject.getBoolean("tp_photo_required");
                } catch (JSONException e) {
                    e.printStackTrace();
                    tp_photo_required = false;
                }
                authPrefs.edit().putBoolean("tp_photo_required", tp_photo_required).apply();
            }
            // Closed statuses clear the saved order before parseOrder runs. FAKE_CALL opens the
            // waiting screen in a cleared task and returns at once, so nothing after it runs: no
            // order save, tariffs, messages or token registration. Other values fall through to
            // parseOrder.
            if (!jsonObject.isNull("order_status")) {
                int order_status;
                try {
                    order_status = jsonObject.getInt("order_status");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A non-integer order_status is treated as 5, which matches none of the listed
                    // cases unless an HF constant equals it.
                    order_status = 5;
                }
                switch (order_status) {
                    case HF.OPEN:
                    case HF.COMPLETE_ORDER:
                    case HF.CANCELLED:
                    case HF.COMPLETE_ORDER_ON_BOARD:
                        HF.clearSavedOrderFromActivity(mContext);
                        break;
                    case HF.FAKE_CALL:
                        Intent fakeCallIntent = new Intent(mContext, FakeCallWaitingActivity.class);
                        fakeCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(fakeCallIntent);
                        return;
                }
            }
            // parseOrder runs after the clear above, so for an active status it writes the order
            // afresh. The three point-filter keys are removed on every successful response.
            parseOrder(jsonObject);
            appPrefs.edit().remove("FILTER_ORDERS_TO_MY_POINT_LAT")
                    .remove("FILTER_ORDERS_TO_MY_POINT_LON")
                    .remove("FILTER_ORDERS_TO_MY_POINT_TITLE")
                    .apply();
            if (!jsonObject.isNull("use_order_to_my_point")) {
                try {
                    getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", Context.MODE_PRIVATE).edit().putBoolean("USE_FEATURE_ORDER_TO_MY_POINT", jsonObject.getBoolean("use_order_to_my_point")).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The surcharge load runs in parallel. Its result is written independently of the
            // navigation chosen below.
            new LoadDoplataAsyncT().execute();
            if (!jsonObject.isNull("tariffs")) {
                // The box is emptied before parsing. If every tariff entry fails, the box is left
                // empty rather than holding the old tariffs.
                tariffBox.removeAll();
                parseTariff(jsonObject.getJSONArray("tariffs"));
            }
            // Each chat message is stored with a null id and its own try, so a bad date or a put
            // failure skips only that entry and the loop continues.
            if (!jsonObject.isNull("client_driver_messages")) {
                try {
                    JSONArray messageArray = jsonObject.getJSONArray("client_driver_messages");
                    for (int i = 0; i < messageArray.length(); i++) {
                        JSONObject object = messageArray.getJSONObject(i);
                        try {
                            chatMessageBox.put(new ClientMessage(
                                    null,
                                    object.getLong("id"),
                                    object.getString("message"),
                                    object.getString("mtype"),
                                    object.getBoolean("driver_read"),
                                    object.getBoolean("client_read"),
                                    HF.dateFromString(object.getString("created_at"))
                            ));
                        }catch (Exception e){
                            Log.e(MyApp.LOG_TAG, "chatMessageBox.put exception: "+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!jsonObject.isNull("messages")) {
                // Emptiness is checked before the new messages are inserted, so the flag says
                // whether any message existed before this response.
                Message existingMessage = messageBox.query().order(Message_.siteId, QueryBuilder.DESCENDING).build().findFirst();
                parseMessages(jsonObject.getJSONArray("messages"), existingMessage == null);
            }
            // Each pricing value goes to tariffPrefs. If the value has the wrong type, the
            // matching HF.DEF_ constant is stored instead, and a null or absent key leaves the old
            // value.
            if (!jsonObject.isNull("initial_price")) {
                int initial_price;
                try {
                    initial_price = jsonObject.getInt("initial_price");
                } catch (JSONException e) {
                    e.printStackTrace();
                    initial_price = HF.DEF_INITIAL_PRICE;
                }
                tariffPrefs.edit().putInt("initial_price", initial_price).apply();
            }
            if (!jsonObject.isNull("for_km")) {
                int for_km;
                try {
                    for_km = jsonObject.getInt("for_km");
                } catch (JSONException e) {
                    e.printStackTrace();
                    for_km = HF.DEF_KM_PRICE;
                }
                tariffPrefs.edit().putInt("for_km", for_km).apply();
            }
            if (!jsonObject.isNull("free_waiting_minutes")) {
                int free_minute;
                try {
                    free_minute = jsonObject.getInt("free_waiting_minutes");
                } catch (JSONException e) {
                    e.printStackTrace();
                    free_minute = HF.DEF_FREE_WAITING_MINUTES;
                }
                tariffPrefs.edit().putInt("free_waiting_minutes", free_minute).apply();
            }
            if (!jsonObject.isNull("wait_price")) {
                int wait_price;
                try {
                    wait_price = jsonObject.getInt("wait_price");
                } catch (JSONException e) {
                    e.printStackTrace();
                    wait_price = HF.DEF_WAIT_PRICE;
                }
                tariffPrefs.edit().putInt("wait_price", wait_price).apply();
            }
            if (!jsonObject.isNull("onplaceable_distance_limit")) {
                int onplaceable_distance_limit;
                try {
                    onplaceable_distance_limit = jsonObject.getInt("onplaceable_distance_limit");
                } catch (JSONException e) {
                    e.printStackTrace();
                    onplaceable_distance_limit = HF.DEF_ON_PLACEABLE_DISTANCE_LIMIT;
                }

                tariffPrefs.edit().putInt("onplaceable_distance_limit", onplaceable_distance_limit).apply();

            }
            if (!jsonObject.isNull("time_price_for_minute")) {
                int time_price_for_minute;
                try {
                    time_price_for_minute = jsonObject.getInt("time_price_for_minute");
                } catch (JSONException e) {
                    e.printStackTrace();
                    time_price_for_minute = HF.DEF_PRICE_FOR_MINUTE;
                }
                tariffPrefs.edit().putInt("time_price_for_minute", time_price_for_minute).apply();
            }
            if (!jsonObject.isNull("board_initial_price")) {
                int initial_price;
                try {
                    initial_price = jsonObject.getInt("board_initial_price");
                } catch (JSONException e) {
                    e.printStackTrace();
                    initial_price = HF.DEF_BOARD_INITIAL_PRICE;
                }
                tariffPrefs.edit().putInt("board_initial_price", initial_price).apply();
            }
            if (!jsonObject.isNull("board_for_km")) {
                int for_km;
                try {
                    for_km = jsonObject.getInt("board_for_km");
                } catch (JSONException e) {
                    e.printStackTrace();
                    for_km = HF.DEF_BOARD_KM_PRICE;
                }
                tariffPrefs.edit().putInt("board_for_km", for_km).apply();
            }
            if (!jsonObject.isNull("order_skip_time")) {
                int orderSkipTime;
                try {
                    orderSkipTime = jsonObject.getInt("order_skip_time");
                } catch (JSONException e) {
                    e.printStackTrace();
                    orderSkipTime = HF.DEF_SKIP_TIME;
                }
                tariffPrefs.edit().putInt("order_skip_time", orderSkipTime).apply();
            }
            // This runs after the tariff refill, so the lookup sees the fresh box. It looks up the
            // server value as a box id and stores that tariff's siteId; with no match, nothing is
            // stored.
            if (!jsonObject.isNull("board_tariff_id")) {
                try {
                    Tariff boardTariff = tariffBox.get(jsonObject.getLong("board_tariff_id"));
                    if (boardTariff != null) {
                        tariffPrefs.edit().putInt("board_tariff_id", boardTariff.siteId).apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!jsonObject.isNull("additional_order_acceptable")) {
                try {
                    appPrefs.edit().putBoolean("additional_order_acceptable", jsonObject.getBoolean("additional_order_acceptable")).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!jsonObject.isNull("order_spread_radius")) {
                try {
                    appPrefs.edit().putInt("order_spread_radius", jsonObject.getInt("order_spread_radius")).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Exactly one of these branches runs: the update screen, or token registration, which
            // leads to the order list and the next screen.
            if (updateRequired) {
                Intent updateIntent = new Intent(mContext, UpdateAppActivity.class);
                startActivity(updateIntent);
            } else {
                // A still-running registration is cancelled first, so two tasks cannot both reach
                // onPostExecute and start activities. cancel(true) makes AsyncTask skip
                // onPostExecute.
                if (addTokenToServerAndRetrieveAvailableOrdersAsyncT != null && addTokenToServerAndRetrieveAvailableOrdersAsyncT.getStatus() != AsyncTask.Status.FINISHED) {
                    addTokenToServerAndRetrieveAvailableOrdersAsyncT.cancel(true);
                }
                // The listener runs on the main thread. The registration task starts whether or
                // not the token was obtained, using the placeholder value after a failure.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            firebaseClientToken = task.getResult();
                        }
                        addTokenToServerAndRetrieveAvailableOrdersAsyncT = new AddTokenToServerAndRetrieveAvailableOrdersAsyncT();
                        addTokenToServerAndRetrieveAvailableOrdersAsyncT.execute();
                    }
                });
                // Subscribes to a messaging topic named after the app's package name.
                FirebaseMessaging.getInstance().subscribeToTopic(getPackageName());
            }
        } else {
            // The token is removed before LoginActivity starts. If error is missing, getString
            // throws after the login screen is already open, and the caller then shows that
            // exception and finishes.
            authPrefs.edit().remove("auth_token").apply();
            Intent loginIntent = new Intent(mContext, LoginActivity.class);
            startActivity(loginIntent);
            String error_text = jsonObject.getString("error");
            Toast.makeText(getApplicationContext(), error_text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the server's order into storedOrderPrefs only for statuses other than the four closed
     * ones. A missing order key or any missing required field throws, is logged, and saves
     * nothing.
     */
    private void parseOrder(JSONObject jsonObject) {
        try {
            JSONObject orderObject = jsonObject.getJSONObject("order");
            if (orderObject == null) {
                return;
            }
            int order_id = orderObject.getInt("id");
            int status = orderObject.getInt("status");
            String telephone = orderObject.getString("telephone");
            // Nullable fields get fixed fallbacks: an empty address, distance 0, coordinates "-1",
            // region "none", wait 0 and tariff 0.
            String address = orderObject.isNull("address") ? "" : orderObject.getString("address");
            double distance = orderObject.isNull("distance") ? 0 : orderObject.getDouble("distance");
            String latitude = orderObject.isNull("latitude") ? "-1" : orderObject.getString("latitude");
            String longitude = orderObject.isNull("longitude") ? "-1" : orderObject.getString("longitude");
            String doplata_region_id_at_start = orderObject.isNull("start_region_id") ? "none" : orderObject.getString("start_region_id");
            String comment = orderObject.isNull("comment") ? "" : orderObject.getString("comment");
            String created_at = orderObject.getString("created_at");
            String user_type = orderObject.getString("user_type");
            int wait_seconds = orderObject.isNull("wait_seconds") ? 0 : orderObject.getInt("wait_seconds");
            int tariff_id = orderObject.isNull("tariff_id") ? 0 : orderObject.getInt("tariff_id");
            // The literal text "null" is treated like JSON null, so route and fixed_price are
            // stored as "" in both cases.
            String route = orderObject.isNull("route") || orderObject.getString("route").equals("null") ? "" : orderObject.getString("route");
            String price = orderObject.isNull("price") || orderObject.getString("price").equals("null") ? "" : orderObject.getString("price");
            switch (status) {
                case HF.OPEN:
                case HF.COMPLETE_ORDER:
                case HF.CANCELLED:
                case HF.COMPLETE_ORDER_ON_BOARD:
                    break;
                default:
                    Log.e(MyApp.LOG_TAG, "ConnectionActivity settings order seconds: " + storedOrderPrefs.getInt("orderTimeInSeconds", 1));
                    // orderTimeInSeconds is rewritten with its local value, or 1 when absent,
                    // rather than a server value, while waitingTimeInSeconds takes wait_seconds
                    // from the server. An empty start_region_id is stored as "none".
                    storedOrderPrefs.edit()
                            .putInt("order_status", status)
                            .putString("customer_id", String.valueOf(order_id))
                            .putString("telephone", telephone)
                            .putString("address", address)
                            .putString("latitude", latitude)
                            .putString("longitude", longitude)
                            .putString("user_type", user_type)
                            .putInt("order_tariff_id", tariff_id)
                            .putFloat("total_distance", (float) distance)
                            .putInt("orderTimeInSeconds", storedOrderPrefs.getInt("orderTimeInSeconds", 1))
                            .putInt("waitingTimeInSeconds", wait_seconds)
                            .putString("doplata_region_id_at_start", doplata_region_id_at_start.equals("") ? "none" : doplata_region_id_at_start)
                            .putString("route", route)
                            .putString("fixed_price", price)
                            .apply();
            }
        } catch (JSONException e) {
            Log.d(MyApp.LOG_TAG, "No order attached to this driver");
        }
    }

    /**
     * Puts each tariff separately. A malformed entry or a unique-constraint clash skips only that
     * entry. Null price fields take the literal fallbacks shown, and a null send_to_all_drivers
     * becomes false.
     */
    private void parseTariff(JSONArray jsonArray) {
        if (jsonArray == null) return;
        for (int j = 0; j < jsonArray.length(); j++) {
            JSONObject parentObject = null;
            try {
                parentObject = jsonArray.getJSONObject(j);
                tariffBox.put(new Tariff(parentObject.getInt("id"),
                        parentObject.getString("title"),
                        parentObject.isNull("initial_price") ? 35 : parentObject.getDouble("initial_price"),
                        parentObject.isNull("per_km_price") ? 12 : parentObject.getDouble("per_km_price"),
                        parentObject.isNull("wait_min_price") ? 3 : parentObject.getDouble("wait_min_price"),
                        parentObject.isNull("per_min_price") ? 0 : parentObject.getDouble("per_min_price"),
                        parentObject.isNull("allowance") ? 0 : parentObject.getDouble("allowance"),
                        parentObject.isNull("free_km") ? 0 : parentObject.getDouble("free_km"),
                        !parentObject.isNull("send_to_all_drivers") && parentObject.getBoolean("send_to_all_drivers"),
                        parentObject.isNull("min_price") ? 0 : parentObject.getDouble("min_price")
                ));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UniqueViolationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores each admin message. An empty or unparseable created_at gives a null date. When a
     * message with the same siteId already exists, only its text and date are updated in place, so
     * its read flag and other fields are kept.
     */
    private void parseMessages(JSONArray jsonArray, boolean isEmpty) {
        if (jsonArray == null) return;
        for (int j = 0; j < jsonArray.length(); j++) {
            Message message = null;
            try {
                JSONObject parentObject = jsonArray.getJSONObject(j);
                Date created_at = null;
                if (!"".equals(parentObject.getString("created_at"))) {
                    try {
                        created_at = HF.cuatDF.parse(parentObject.getString("created_at"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                message = new Message(
                        parentObject.getLong("id"),
                        parentObject.getString("message"),
                        parentObject.getBoolean("from_admin"),
                        created_at,
                        parentObject.has("read") && parentObject.getBoolean("read")
                );
                messageBox.put(message);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UniqueViolationException e) {
                if (message != null) {
                    // The clash is resolved by looking up the stored message with the same siteId.
                    // If none is found, the incoming message is dropped.
                    Message existingMessage = messageBox.query().equal(Message_.siteId, message.siteId).build().findFirst();
                    if (existingMessage != null) {
                        existingMessage.message = message.message;
                        existingMessage.createdAt = message.createdAt;
                        messageBox.put(existingMessage);
                    }
                }
                e.printStackTrace();
            }
        }
    }
}
