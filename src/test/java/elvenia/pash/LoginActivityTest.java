package elvenia.pash;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.PashServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PashServer.start();
    }

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The next screen the activity started, past its permission requests. */
    static Intent nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    static void save(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    @Test
    public void launchWithNoLoginAsksPermissionsAndShowsTheForm() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(null, nextScreen(activity));
        assertFalse(activity.isFinishing());
        LinearLayout form = (LinearLayout) activity.findViewById(R.id.input_mobile).getParent();
        assertEquals("Login", ((Button) form.getChildAt(1)).getText().toString());
    }

    @Test
    public void launchWithUserInfoAloneOpensRegister() {
        save("UserInfo", "{}");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        assertEquals(RegisterActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithUserInfoAndLoggedInOpensHome() {
        save("UserInfo", "{}");
        save("LoggedIn", "true");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        assertEquals(HomeActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    static LoginActivity login(String mobile) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.input_mobile)).setText(mobile);
        LinearLayout form = (LinearLayout) activity.findViewById(R.id.input_mobile).getParent();
        form.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void loginWithANumberSavesTheTokenAndOpensRegister() {
        LoginActivity activity = login("0711000001");

        assertEquals(RegisterActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("0711000001", prefs.getString("Mobile", null));
        assertEquals(PashServer.tokens.get("0711000001"), prefs.getString("Token", null));
        assertTrue(prefs.getString("UserInfo", "").contains(prefs.getString("Token", null)));
    }

    @Test
    public void loginWithAnEmptyNumberShowsTheServersMessage() {
        LoginActivity activity = login("");

        assertEquals(null, nextScreen(activity));
        assertEquals("Some error occurred while logging in!A mobile number is required.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void loginWithTheServerDownShowsTheConnectionError() throws Exception {
        PashServer.stop();
        try {
            login("0711000002");
        } finally {
            PashServer.start();
        }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .matches("Some error occurred while logging in!.*Connection refused.*"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("UserInfo"));
    }
}
