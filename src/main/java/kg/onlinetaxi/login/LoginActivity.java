/*
 * Runs the phone sign-in screen in two stages. In the phone stage, a number made of 0 plus nine
 * digits is posted as JSON to the verification-code endpoint by the RequestVCode task. The JSON
 * reply then does one of three things: it moves the screen to the code stage, sends a new number
 * to registration, or restarts this screen. In the code stage, the entered number and code are
 * passed to ConnectionActivity. A handler countdown blocks resending a code for 60 seconds; it is
 * driven by a cooldown end time kept in auth_prefs and is rebuilt from that time on each resume.
 */
package kg.onlinetaxi.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.UUID;

import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.utils.ApiUrl;
import kg.onlinetaxi.utils.HF;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends MyAppCompatActivity {

    private TextInputLayout til_phone, til_password;
    private EditText etext_phone, etext_code;
    private Button submitButton, verifyButton;
    private TextView resendCodeText;

    /**
     * The number last read from the phone field by a click handler. RequestVCode reads it for the
     * request body and again when saving or forwarding the number, so it must be set before the
     * task runs.
     */
    private String str_username, str_code;
    private TextView txt_show_password;
    private Context mContext = this;
    /**
     * authPrefs keeps the last accepted number, the cooldown end time and the device hash;
     * appPrefs only receives the order-to-my-point flag from a registration reply.
     */
    private SharedPreferences authPrefs, appPrefs;
    /**
     * Seconds left before another code may be requested; runnable counts it down and
     * updateResendUI treats 0 or less as the end of the cooldown.
     */
    private int lastAuthSeconds=0;

    private Handler handler = new Handler();
    /**
     * Ticks once a second while lastAuthSeconds is positive: it keeps the code stage shown,
     * decrements, reposts itself, then refreshes the resend text. Once the count is 0 it stops
     * reposting. Example: a count of 2 shows 1, then shows 0 with the link active, then one last
     * run shows the link and stops.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (lastAuthSeconds > 0) {
                verifyUI();
                lastAuthSeconds--;
                handler.postDelayed(this, 1000); // 1 second delay (takes millis)
            }
            updateResendUI();
        }
    };

    /**
     * Restores the countdown whenever the screen returns, so a cooldown started before a pause or
     * recreation keeps counting from the stored end time.
     */
    protected void onResume() {
        super.onResume();
        resumeTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending ticks so the runnable never touches the views of a destroyed activity.
        handler.removeCallbacks(runnable);
    }

    private void resumeTimer() {
        // Milliseconds until the stored cooldown end; with no stored time, the default 0 makes
        // this negative and nothing happens.
        long date=authPrefs.getLong("LAST_AUTH_DATE", 0)-new Date().getTime();
        if(date>=0){// still inside the resend cooldown
            verifyUI();
            // Truncated to whole seconds: 44500 ms left gives 44. Less than one second left gives
            // 0, so the single immediate run only shows the resend link.
            lastAuthSeconds = (int)(date/1000);
            // Removing first keeps one chain of ticks when this is called again, as after
            // onPostExecute followed by onResume.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 0);//start immediately
        }
    }

    /// ON Create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        authPrefs = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE);
        appPrefs = getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", Context.MODE_PRIVATE);

        txt_show_password = findViewById(R.id.txt_show_password);
        til_phone = findViewById(R.id.til_phone);
        til_password= findViewById(R.id.til_password);
        etext_phone = findViewById(R.id.id_username);
        etext_code = findViewById(R.id.password);
        submitButton = findViewById(R.id.sign_in_button);
        verifyButton = findViewById(R.id.verify_button);
        resendCodeText = findViewById(R.id.resend_verification_code_text);

        // The screen starts in the phone stage; the code controls appear only through verifyUI.
        verifyButton.setVisibility(View.GONE);
        resendCodeText.setVisibility(View.GONE);

        // On any focus change of an empty phone field, inserts the leading 0 that the required
        // format starts with.
        etext_phone.setOnFocusChangeListener((v, hasFocus) -> {
            if (etext_phone.getText().length() == 0) {
                etext_phone.setText("0");
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Retrieve the text from the EditText fields
                str_username = etext_phone.getText().toString();
                str_code = etext_code.getText().toString();
                // Only a 0 followed by exactly nine digits, ten characters in all, is sent;
                // anything else gets a toast.
                if (!str_username.equals("") && str_username.matches("0\\d{9}")) {

                    //Request a verification code for the entered number
                    httpRequestVCode(str_username);
                } else {

                    Toast.makeText(getApplicationContext(), "Неправильный формат номера!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Retrieve the text from the EditText fields
                str_username = etext_phone.getText().toString();
                str_code = etext_code.getText().toString();

                // Only checks that both fields are filled, then passes the pair as username and
                // password extras and closes this screen.
                if (!str_code.equals("") && !str_username.equals("")) {

                    Intent intent = new Intent(getApplicationContext(), ConnectionActivity.class);
                    intent.putExtra("username", str_username);
                    intent.putExtra("password", str_code);
                    startActivity(intent);
                    finish();
                } else {

                    Toast.makeText(getApplicationContext(), "Заполните обязательные поля! ", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // For a valid number, switches to the code stage without requesting a code, so a code
        // already received can be entered; no countdown starts here.
        txt_show_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Retrieve the text from the EditText fields
                str_username = etext_phone.getText().toString();

                if (!str_username.equals("") && str_username.matches("0\\d{9}")) {
                    verifyUI();
                } else {

                    Toast.makeText(getApplicationContext(), "Неправильный формат номера!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Prefills the number saved by the last successful code request; the field stays empty on
        // first use.
        etext_phone.setText(authPrefs.getString("username", ""));

    }

    /**
     * The username argument is not passed to the task; doInBackground reads the str_username
     * field.
     */
    private void httpRequestVCode(String username) {
        RequestVCode requestVCode = new RequestVCode();
        requestVCode.execute();
    }

    /**
     * During the cooldown, the resend text shows the remaining time and is not clickable.
     * Afterwards it becomes a link that returns to the phone stage so the number can be submitted
     * again.
     */
    private void updateResendUI() {
        if(lastAuthSeconds>0) {
            verifyUI();
            resendCodeText.setOnClickListener(null);
            resendCodeText.setText(getString(R.string.you_can_send_after_x_sec, HF.getTime(lastAuthSeconds)));
        }
        else{
            resendCodeText.setText(Html.fromHtml(getString(R.string.send_verification_code_one_more_time)));
            resendCodeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    phoneUI();
                }
            });
        }
    }

    /**
     * Code stage: shows the code field, verify button and resend text, locks the phone field and
     * hides submit.
     */
    private void verifyUI() {
        enableVerifyUI();
        disablePhoneUI();
    }

    private void phoneUI(){
        enablePhoneUI();
        disableVerifyUI();
    }

    private void enableVerifyUI(){
        til_password.setVisibility(View.VISIBLE);
        verifyButton.setVisibility(View.VISIBLE);
        resendCodeText.setVisibility(View.VISIBLE);
        txt_show_password.setVisibility(View.GONE);
    }

    /**
     * Clearing the text and listener stops an old countdown or link from showing when the code
     * stage is entered again.
     */
    private void disableVerifyUI(){
        til_password.setVisibility(View.GONE);
        verifyButton.setVisibility(View.GONE);
        resendCodeText.setText("");
        resendCodeText.setVisibility(View.GONE);
        resendCodeText.setOnClickListener(null);
    }
    
    private void disablePhoneUI(){
        etext_phone.setEnabled(false);
        submitButton.setVisibility(View.GONE);
    }

    private void enablePhoneUI(){
        etext_phone.setEnabled(true);
        txt_show_password.setVisibility(View.VISIBLE);
        til_phone.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
    }

    /// ASYNC TASK
    private class RequestVCode extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // If the activity is already finishing, the reply is ignored: no preferences are
            // written and no screen is opened.
            if (LoginActivity.this.isFinishing()) {
                return;
            }
            dismissProgressDialog();
            try {
                // An empty reply, from a network failure or an error with no body, makes this
                // throw and lands in the catch below, which leaves the screen as it was.
                JSONObject data = new JSONObject(result);

                boolean success = data.getBoolean("success");//тру если всё ок
                if (success) {//тру если всё ок
                    // Saves the number and a cooldown end 60000 ms from now; resumeTimer reads it
                    // back a few ms later, which gives 59 or 60 seconds of countdown.
                    authPrefs.edit().
                            putString("username", str_username).
                            putLong("LAST_AUTH_DATE", new Date().getTime()+ 60 * 1000L).apply();
                    verifyUI();
                    resumeTimer();
                    etext_code.requestFocus();
                    Toast.makeText(getApplicationContext(), data.getString("data"), Toast.LENGTH_LONG).show();

                } else {
                    // A failure carrying a register field chooses between registration (value 1)
                    // and a fixed message (any other value); a failure without it restarts the
                    // screen.
                    if (!data.isNull("register")) {//представим пацан хочет зарегаться
                        int register = data.getInt("register");
                        if (register == 1) {//если нету такого номера про отправте его регаться
                            // A missing key counts as false, so this preference is always
                            // overwritten on this path.
                            boolean custom_point = data.has("use_order_to_my_point")
                                               && data.getBoolean("use_order_to_my_point");
                            appPrefs.edit().putBoolean("USE_FEATURE_ORDER_TO_MY_POINT", custom_point).apply();
                            // RegistrationPhoneActivity
                            Intent intent = new Intent(mContext, RegistrationPhoneActivity.class);
                            intent.putExtra("username", str_username);
                            startActivity(intent);
                            finish();
                            Toast.makeText(getApplicationContext(), data.getString("data"), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Для регистрации необходимо приехать к нам в офис", Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // Restarts this activity from scratch, which resets both stages, and shows
                        // the server's message.
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        startActivity(intent);
                        finish();
                        Toast.makeText(getApplicationContext(), data.getString("data"), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Posts {"username": number} as UTF-8 JSON and returns the body line by line, each
            // line ending in a newline. The body comes from the input stream on 200 and from the
            // error stream otherwise.
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                URL url = new URL(ApiUrl.REQUEST_VERIFICATION_CODE_API);

                //create the HttpURLConnection
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);

                // Send POST data request

                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));
                JSONObject requestJson = new JSONObject();
                requestJson.put("username", str_username);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(requestJson.toString());
                // The whole body is flushed and closed before the status is read, so the request
                // is complete when the response is awaited.
                writer.flush();
                writer.close();
                os.close();

                // Get the server response

                urlConnection.connect();
                int code = urlConnection.getResponseCode();
                BufferedReader reader = null;
                if (code == 200) {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    // Read Server Response
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line).append("\n");
                    }

                    reader.close();
                } else if (urlConnection.getErrorStream() != null) {
                    // A 401 or any other error carries its JSON body here; with no body it stays "".
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    // Read Server Response
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line).append("\n");
                    }

                    reader.close();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Returned even after an exception, so a failed request reaches onPostExecute as an
            // empty or partial string.
            return sb.toString();
        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, finishAffinity also closes the activities below this
        // one with the same affinity.
        finishAffinity();
    }

    /**
     * Returns the stored device UUID, creating and saving one when none is stored, so later calls
     * get the same value.
     */
    public String getDeviceHash() {
        if (authPrefs.getString("device_hash", "").equals("")) {
            return generateDeviceHash();
        }
        return authPrefs.getString("device_hash", "");
    }

    private String generateDeviceHash() {
        String device_hash = UUID.randomUUID().toString();
        authPrefs.edit().putString("device_hash", device_hash).apply();
        return device_hash;
    }

}
