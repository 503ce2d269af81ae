package kg.onlinetaxi.main.accept;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.utils.ApiUrl;
import kg.onlinetaxi.utils.HF;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened from InPlaceActivity's "fake call" button. The driver confirms that the passenger did not
 * come out; the order is reported to the server as a fake call and, on success, the driver waits
 * for the operator on FakeCallWaitingActivity (the same screen ConnectionActivity opens when the
 * server reports order status 6).
 */
public class FakeCallActivity extends MyAppCompatActivity {

    private SharedPreferences storedOrderPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_call);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        storedOrderPrefs = getSharedPreferences("order_save_preferences", MODE_PRIVATE);

        Button confirm = findViewById(R.id.fake_call_confirm);
        Button cancel = findViewById(R.id.fake_call_cancel);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new FakeCallAsyncT().execute();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * POST ON_FAKE_CALL_API with {"order":{"order_id":"<customer_id>"}}. The reply is
     * {"success":true} or {"success":false,"data":"<message>"}.
     */
    private class FakeCallAsyncT extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected String doInBackground(Void... params) {
            StringBuilder result = new StringBuilder();
            String auth_token = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).getString("auth_token", "");
            String customer_id = storedOrderPrefs.getString("customer_id", "");

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(ApiUrl.ON_FAKE_CALL_API);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));
                urlConnection.setRequestProperty("Authorization", auth_token);

                JSONObject orderObject = new JSONObject();
                orderObject.put("order_id", customer_id);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("order", orderObject);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonObject.toString());
                writer.flush();
                writer.close();
                os.close();

                int rcode = urlConnection.getResponseCode();
                Log.d("rcode", String.valueOf(rcode));
                InputStream in;
                if (rcode == HttpURLConnection.HTTP_OK) {
                    in = urlConnection.getInputStream();
                } else if (rcode == HttpURLConnection.HTTP_UNAUTHORIZED || rcode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // The base activity logs the driver out; "" ends in the generic error toast.
                    sendBroadcast(new Intent("show_session_expired"));
                    return "";
                } else {
                    // Other codes carry the server's JSON in the error stream.
                    in = urlConnection.getErrorStream();
                }
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                }
            } catch (Exception e) {
                // I/O or JSON failure: whatever was read (usually "") goes on to onPostExecute.
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            dismissProgressDialog();
            try {
                JSONObject jObj = new JSONObject(result);
                if (jObj.getBoolean("success")) {
                    // The server now holds the order in status 6; storing it too keeps the 10-s
                    // status poll from bouncing to ConnectionActivity.
                    storedOrderPrefs.edit().putInt("order_status", HF.FAKE_CALL).apply();
                    Intent waiting = new Intent(FakeCallActivity.this, FakeCallWaitingActivity.class);
                    // As ConnectionActivity does for status 6: the order screens below are closed.
                    waiting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(waiting);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), jObj.getString("data"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
                Toast.makeText(getApplicationContext(), R.string.fake_call_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
