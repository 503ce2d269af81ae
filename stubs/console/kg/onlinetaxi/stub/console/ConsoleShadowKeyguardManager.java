/*
 * Device console: the stand-in of the phone (a plain, stdin-driven console over Robolectric).
 * This file: the phone's lock screen service, as the console session uses it. Android accepts a
 * null callback in KeyguardManager.requestDismissKeyguard(activity, callback) (the app's new-order
 * pop-up passes null); Robolectric's shadow calls the callback unconditionally and throws a
 * NullPointerException. With no callback there is nothing to tell, so this shadow just returns.
 */
package kg.onlinetaxi.stub.console;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

@Implements(KeyguardManager.class)
public class ConsoleShadowKeyguardManager extends ShadowKeyguardManager {

    @Implementation(minSdk = Build.VERSION_CODES.O)
    @Override
    protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
        if (callback == null) {
            return;
        }
        super.requestDismissKeyguard(activity, callback);
    }
}
