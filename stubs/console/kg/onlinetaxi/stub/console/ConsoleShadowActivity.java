/*
 * Device console: the stand-in of the phone (a plain, stdin-driven console over Robolectric).
 * This file: a Robolectric shadow of android.app.Activity, used only by the console session, that
 * notes which activities called finishAffinity() / finishAndRemoveTask(). Robolectric itself marks
 * just the calling activity as finishing; the console needs to know that the whole task (the app)
 * was meant to close, so it can close the activities below as a phone would.
 */
package kg.onlinetaxi.stub.console;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ConsoleShadowActivity extends ShadowActivity {

    /** Activities that asked to close their task since the console last looked. */
    private static final List<Activity> TASK_FINISHERS = new ArrayList<>();

    @RealObject
    private Activity self;

    @Implementation
    @Override
    protected void finishAffinity() {
        synchronized (TASK_FINISHERS) {
            TASK_FINISHERS.add(self);
        }
        super.finishAffinity();
    }

    @Implementation
    @Override
    protected void finishAndRemoveTask() {
        synchronized (TASK_FINISHERS) {
            TASK_FINISHERS.add(self);
        }
        super.finishAndRemoveTask();
    }

    /** Returns and forgets the activities that called finishAffinity()/finishAndRemoveTask(). */
    static List<Activity> drainTaskFinishers() {
        synchronized (TASK_FINISHERS) {
            List<Activity> copy = new ArrayList<>(TASK_FINISHERS);
            TASK_FINISHERS.clear();
            return copy;
        }
    }
}
