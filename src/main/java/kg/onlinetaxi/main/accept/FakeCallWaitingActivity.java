/*
 * Keeps the screen on and offers only a refresh action, which reopens the connection screen as the
 * root of a new task. Back presses are ignored, so refresh is the way to leave it.
 */
package kg.onlinetaxi.main.accept;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.login.ConnectionActivity;

public class FakeCallWaitingActivity extends MyAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_call_waiting);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The single View parameter matches the signature Android requires for a handler set with
     * android:onClick in the layout.
     */
    public void clickRefresh(View view) {

        Intent intent = new Intent(mContext, ConnectionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {

    }
}
