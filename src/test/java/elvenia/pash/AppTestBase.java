/*
 * Gives each Robolectric test the local PashServer on its fixed port and makes every AsyncTask run
 * synchronously on the calling thread, so a test sees a request's result right after the click
 * that started it. Static helpers write preferences before an activity is built, skip past the
 * permission-request intents an activity starts, and drive the login form.
 */
package elvenia.pash;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.PashServer;

import static org.robolectric.Shadows.shadowOf;

/** Runs the server stand-in, and each AsyncTask in place on the test's thread. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        // start() returns at once when its socket is already open, so calling it for every test
        // class keeps one server running for the whole JVM.
        PashServer.start();
    }

    @Before
    public void runTasksInPlace() {
        // The overriding executor runs each task immediately instead of letting the paused shadow
        // queue it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void save(String key, String value) {
        // commit writes synchronously, so the value is in place before the test's next line builds
        // an activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    /** The next screen the activity started, past its permission requests. */
    static Intent nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Intents with no component are the permission requests; they are skipped, and null comes
        // back when only those were started.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** Types the number on the login screen and presses Login. */
    static LoginActivity login(String mobile) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        EditText input = activity.findViewById(R.id.input_mobile);
        input.setText(mobile);
        ((ViewGroup) input.getParent()).getChildAt(1).performClick();
        // Draining the main looper lets the click's request and any screen switch it triggers
        // finish before the test inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
