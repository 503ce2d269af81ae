/*
 * Offers two actions: one opens the dialer with the support number, the other opens the Play Store
 * page of the kg.onlinetaxi.vsetaxinew package.
 */
package kg.onlinetaxi.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import kg.onlinetaxi.R;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;

public class UpdateAppActivity extends MyAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);
        findViewById(R.id.callSupportCenterB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = getString(R.string.phone_num1);
                // Uri.fromParts encodes the number as the scheme-specific part of a tel URI.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                startActivity(intent);
            }
        });
        findViewById(R.id.updateB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When no app can open the link, the exception is swallowed and the tap does
                // nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id=" + "kg.onlinetaxi.vsetaxinew")));
                } catch (ActivityNotFoundException anfe) {
                }
            }
        });
    }
}
