/*
 * Covers the login screen's three launch routes and its login call against the local PashServer.
 * With nothing saved it asks for permissions and stays; saved UserInfo alone forwards to
 * registration, and UserInfo plus LoggedIn forwards to home, finishing the login screen in both
 * cases. Pressing Login saves the number, the server's token and user info containing it, or shows
 * the server's or the connection's error in an alert.
 */
package elvenia.pash;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PashServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void launchWithNoLoginAsksPermissionsAndShowsTheForm() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        // The first started intent is the permission request, recognised by its action; nextScreen
        // then finds no screen behind it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(null, nextScreen(activity));
        assertFalse(activity.isFinishing());
        LinearLayout form = (LinearLayout) activity.findViewById(R.id.input_mobile).getParent();
        // The form's second child is the Login button, the same view the login helper clicks.
        assertEquals("Login", ((Button) form.getChildAt(1)).getText().toString());
    }

    @Test
    public void launchWithUserInfoAloneOpensRegister() {
        // An empty JSON object under UserInfo is enough to trigger the forward.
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

    @Test
    public void loginWithANumberSavesTheTokenAndOpensRegister() {
        LoginActivity activity = login("0711000001");

        assertEquals(RegisterActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("0711000001", prefs.getString("Mobile", null));
        // The saved token must equal the one the server stored for this number in its tokens map.
        assertEquals(PashServer.tokens.get("0711000001"), prefs.getString("Token", null));
        assertTrue(prefs.getString("UserInfo", "").contains(prefs.getString("Token", null)));
    }

    @Test
    public void loginWithAnEmptyNumberShowsTheServersMessage() {
        LoginActivity activity = login("");

        assertEquals(null, nextScreen(activity));
        // The server answers an empty number with a Message field, which the screen appends
        // directly after its own fixed prefix.
        assertEquals("Some error occurred while logging in!A mobile number is required.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void loginWithTheServerDownShowsTheConnectionError() throws Exception {
        // Closing the socket makes the request fail with a refused connection; the finally
        // restarts the server so later tests still have one.
        PashServer.stop();
        try {
            login("0711000002");
        } finally {
            PashServer.start();
        }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .matches("Some error occurred while logging in!.*Connection refused.*"));
        // A failed login must leave UserInfo unsaved, so the next launch still shows the form.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("UserInfo"));
    }
}
