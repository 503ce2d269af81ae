/*
 * Confirms an emergency alarm. Cancel closes the screen, and ok runs setEmergency, which POSTs an
 * empty body with the stored auth token to ApiUrl.ON_EMERGENCY_CALL_API off the main thread. The
 * progress dialog is shown before the request and dismissed after it. If the reply JSON has
 * success true, the activity closes; otherwise the "data" text is shown as a toast. A 401 or 403
 * broadcasts show_session_expired and leaves the result empty, which fails to parse and ends in
 * the generic error toast.
 */
package kg.onlinetaxi.main.emergency;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.utils.ApiUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyActivity extends MyAppCompatActivity {

    private LinearLayout ok, cancel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency);
        // Keeps the screen on while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        cancel = (LinearLayout)findViewById(R.id.cancel);
        ok = (LinearLayout)findViewById(R.id.ok);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task is created on every tap, because an AsyncTask instance can run only
                // once. Each tap therefore sends another request.
                new setEmergency().execute();
            }
        });
    }

    private class setEmergency extends AsyncTask<String, String, String> {

        HttpURLConnection httpURLConnection;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        protected String doInBackground(String... params) {

            StringBuilder result = new StringBuilder();

            // The token comes from auth_prefs. It is an empty string when absent and is sent
            // unchanged in the Authorization header.
            String token = getSharedPreferences("auth_prefs", MODE_PRIVATE).getString("auth_token", "");

            try {
                URL url = new URL(ApiUrl.ON_EMERGENCY_CALL_API);

                httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));
                httpURLConnection.setRequestProperty("Authorization", token);

                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body is empty, so only the headers carry information to the server.
                writer.write("");
                writer.flush();
                writer.close();
                os.close();

                // Opening the output stream already connected, so this call has no further effect.
                httpURLConnection.connect();

                int rcode = httpURLConnection.getResponseCode();

                Log.d("rcode", String.valueOf(rcode));

                // A 200 body is read from the input stream. Codes other than 200, 401 and 403 are
                // read from the error stream so their text still reaches onPostExecute.
                if (rcode == HttpURLConnection.HTTP_OK) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                    String line;

                    while ((line = reader.readLine()) != null) {
                        result.append(line);

                    }
                    reader.close();
                } else if (rcode == HttpURLConnection.HTTP_UNAUTHORIZED || rcode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // Nothing is appended here, so the result stays empty.
                    sendBroadcast(new Intent("show_session_expired"));
                } else {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));

                    String line;

                    while ((line = reader.readLine()) != null) {
                        result.append(line);

                    }
                    reader.close();
                }


            } catch (Exception e) {
                // After an exception, the result holds whatever was read before it, often nothing.
                e.printStackTrace();

            } finally {
                httpURLConnection.disconnect();
            }

            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // UI work is skipped when the activity is already finishing.
            if (isFinishing()) {
                return;
            }

            try {

                dismissProgressDialog();

                JSONObject jObj = new JSONObject(result);
                // The reply is expected to carry a boolean "success" and, on failure, an error
                // text in "data".
                if (jObj.getBoolean("success")) {
                    finish();
                } else {
                    String error = jObj.getString("data");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                // This catch covers an empty or non-JSON body, including the 401 and 403 path, and
                // a missing "success" or "data" key.
                Log.e("JSONException", "Error: " + e.toString());
                Toast.makeText(getApplicationContext(), "Произошла ошибка! Попробуйте позже. ", Toast.LENGTH_LONG).show();
            }
        }
    }

}
