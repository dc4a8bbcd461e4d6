/*
 * Runs the app interactively under Robolectric with the local PashServer, following the launch
 * intent screen by screen and printing each screen's text views and list rows. On a screen with a
 * mobile field it reads numbers from standard input and presses Login until a next screen is
 * started or input ends, printing any alert that is showing. Permission requests are granted as
 * they appear, and the run ends when a screen starts no further screen.
 */
package elvenia.pash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.UUID;

import elvenia.pash.firebase.MyFirebaseMessagingService;
import stubs.PashServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here, with the server stand-in running: the manifest's
 * launcher activity first, then each screen it opens, printing what each shows. The login screen
 * reads a mobile number from standard input; the permissions it asks for are granted.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Running through JUnit lets the Robolectric runner set up the Android environment;
        // failures are printed and turn into a nonzero exit code.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PashServer.start();
        // Each AsyncTask runs at once on this thread, so a click's request has finished before the
        // next screen is looked for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        // Firebase hands the app its push token.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(UUID.randomUUID().toString());

        // The launch intent names the manifest's launcher activity, which is the first screen.
        Intent next = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("elvenia.pash");
        while (next != null) {
            Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start and resume; the looper is idled
            // afterwards so posted work also runs.
            Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + screenClass.getSimpleName());
            show(screen.findViewById(android.R.id.content), "  ");
            // A screen may start the next one during setup, as the login screen does when a login
            // is already saved.
            next = nextScreen(screen);
            EditText mobile = screen.findViewById(R.id.input_mobile);
            String typed;
            // Only a screen with the mobile field waits for input; any other screen that starts
            // nothing leaves next null and ends the outer loop.
            while (next == null && mobile != null && (typed = prompt(input)) != null) {
                mobile.setText(typed);
                ((ViewGroup) mobile.getParent()).getChildAt(1).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // Only a dialog that is still showing is printed and dismissed, so an earlier
                // dismissed one is not reported again.
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("  Dialog: " + shadowOf(dialog).getMessage());
                    dialog.dismiss();
                }
                next = nextScreen(screen);
            }
        }
        PashServer.stop();
    }

    private static String prompt(BufferedReader input) throws Exception {
        System.out.print("Type a mobile number and press Enter (end of input quits): ");
        System.out.flush();
        return input.readLine();
    }

    /** The next screen the activity started; a permission request is granted as a user would. */
    private static Intent nextScreen(Activity screen) {
        // Walks every intent started so far; each one without a component is a permission request
        // whose names are granted before the search goes on.
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null) {
                return started;
            }
            String[] asked = started.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            System.out.println("  Asks for and is granted: " + String.join(", ", asked));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        return null;
    }

    private static void show(View view, String indent) {
        // ListView is tested before ViewGroup because it is one: its rows come from the adapter
        // rather than its child views, each followed by a blank line.
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            System.out.println(indent + "List of " + adapter.getCount() + ":");
            for (int i = 0; i < adapter.getCount(); i++) {
                show(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
                System.out.println();
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field with a hint prints the hint in brackets; an empty one without a hint
            // prints nothing after the colon.
            boolean empty = text.getText().length() == 0 && text.getHint() != null;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + (empty ? "[" + text.getHint() + "]" : text.getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
