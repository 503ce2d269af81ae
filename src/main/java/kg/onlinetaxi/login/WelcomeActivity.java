/*
 * Makes startup wait on location permission and, on Android M and later, on permission to draw
 * over other apps, and closes the task if either is refused. onCreate starts the chain at
 * checkPermissionLocation. A granted location result goes to checkPermissionStorage, which moves
 * straight on to checkPermissionFloatingWindow. The overlay settings screen reports back through
 * onActivityResult into the same result switch. The requested flag is shared by the location
 * dialog's OK handler and its dismiss listener. The next button saves the city index and moves on
 * only when HF.isOnline returns true.
 */
package kg.onlinetaxi.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import kg.onlinetaxi.Constants;
import kg.onlinetaxi.R;
import kg.onlinetaxi.utils.HF;

public class WelcomeActivity extends FragmentActivity {

    /**
     * Each code picks a branch in onRequestPermissionsResult. The location code goes with the
     * runtime request, and the floating-window code goes with the settings screen.
     */
    private static final int REQUEST_STORAGE = 12345;
    private static final int REQUEST_LOCATION = 12346;
    private static final int REQUEST_PHONE = 12347;
    public static final int FLOATING_WINDOW_REQUEST_CODE = 12348;

    private Button btn_next;
    /**
     * Nothing here changes it, so the "city" preference is written as "1".
     */
    private int cityIndex = 1;
    private String originalProverkaIp = Constants.PROVERKA_IP;
    /**
     * This is the activity itself, so it stays usable inside anonymous listeners, where this would
     * mean the listener.
     */
    private Context mContext = WelcomeActivity.this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        btn_next = findViewById(R.id.next_button);

        // The permission dialogs open over the layout as soon as the screen is created.
        checkPermissionLocation();

        HF.checkGPSEnabled(this);

        final LinearLayout customIpLayout = findViewById(R.id.customIpLayout);
        final TextInputLayout til_ip = findViewById(R.id.til_ip);
        final EditText id_custom_ip = findViewById(R.id.id_custom_ip);

        customIpLayout.setVisibility(View.GONE);

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_1sec_anim);
                btn_next.startAnimation(mAnimation);

                // apply updates the in-memory preferences at once, so the next activity can read
                // "city" even before the disk write ends.
                SharedPreferences.Editor editor = getSharedPreferences("city_prefs", MODE_PRIVATE).edit();
                editor.putString("city", Integer.toString(cityIndex));
                editor.apply();

                // When offline, only a dialog is shown and the user stays on this screen.
                if (HF.isOnline(mContext)) {
                    Intent it = new Intent(mContext, DetectGPSLocationCheckTokenActivity.class);
                    startActivity(it);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage("Пожалуйста, проверьте интернет-соединение.");
                    builder.setPositiveButton("Ok", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    /**
     * Shows a rationale dialog before the system request. If the permission is already granted, it
     * goes straight to the next check.
     */
    private void checkPermissionLocation() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // ask for permission

            requested = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Разрешение местоположения")
                    .setMessage("Разрешение на определение местоположения (также в фоновом режиме) необходимо для отправки вам близко расположенных вам заказов и для отображения клиенту вашего местоположения при принятии вами заказа.")
                    .setPositiveButton("ОК", (dialog, which) -> {
                        // The dialog dismisses itself after OK. Setting this first keeps the
                        // dismiss listener from closing the app while the system request is
                        // pending.
                        requested = true;
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                    })
                    .show()
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Closing without OK and without the permission ends this activity and
                            // the ones below it in the task.
                            if (!requested && ActivityCompat.checkSelfPermission(WelcomeActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                finishAffinity();
                            }
                        }
                    });
        } else {
            checkPermissionStorage();
        }
    }

    /**
     * No storage permission is requested here; the chain goes directly on to the overlay check.
     */
    private void checkPermissionStorage() {
        checkPermissionFloatingWindow();
    }

    /**
     * Shared by the dialog's OK handler and the dismiss listener in checkPermissionLocation.
     */
    boolean requested = false;

    private void checkPermissionFloatingWindow() {
        // Before Android M, drawing over other apps needs no runtime grant, so nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {

                // The dialog can't be cancelled, so only the Settings button closes it, and that
                // leads to the settings screen.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Внимание!")
                        .setMessage("ЧТОБЫ ВИДЕТЬ ЗАКАЗЫ ПОВЕРХ ОКОН необходимо разрешение на показ плавающих(pop-up) окон. Перейдите в настройки и разрешите.")
                        .setCancelable(false)
                        .setPositiveButton("Настройки", (dialog1, which) -> {
                            dialog1.dismiss();
                            // The package URI opens the overlay page for that package name. The
                            // result comes back in onActivityResult.
                            startActivityForResult(new Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:kg.onlinetaxi.vsetaxinew")
                            ), FLOATING_WINDOW_REQUEST_CODE);
                        }).show();

            }
        }
    }

    /**
     * The overlay settings screen answers here, not in onRequestPermissionsResult; its check runs
     * there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FLOATING_WINDOW_REQUEST_CODE) {
            // Empty arrays are enough because the overlay branch reads no grant results and checks
            // canDrawOverlays again.
            onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE:
                // grantResults can be empty when the request is interrupted, and that case counts
                // as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionFloatingWindow();
                } else {
                    finishAffinity();
                }
                break;
            case REQUEST_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Location granted: go on to the next step of the chain.
                    checkPermissionStorage();
                } else {
                    finishAffinity();
                }
                break;
            case REQUEST_PHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionFloatingWindow();
                } else {
                    finishAffinity();
                }
                break;
            case FLOATING_WINDOW_REQUEST_CODE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The settings screen reports no grant, so the permission is read again here
                    // and the task closes if it is still missing.
                    if (!Settings.canDrawOverlays(this)) {
                        finishAffinity();
                    }
                }
                break;
        }
    }
}
