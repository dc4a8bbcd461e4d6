/*
 * Registration must post the mobile number together with the push token the messaging service
 * received. The server keeps that device data only for a number that has logged in, and only then
 * does the screen save LoggedIn and open home.
 */
package elvenia.pash;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import elvenia.pash.firebase.MyFirebaseMessagingService;
import stubs.PashServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class RegisterActivityTest extends AppTestBase {

    @Test
    public void registrationSendsThePushTokenAndOpensHome() {
        login("0711000003");
        // The token arrives before the screen opens, so registration has one to send; the server
        // stores it as the second of the two device fields.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("push-token-3");

        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);

        assertEquals(HomeActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(activity).getString("LoggedIn", null));
        assertEquals("push-token-3", PashServer.devices.get("0711000003")[1]);
    }

    @Test
    public void aNumberThatNeverLoggedInIsNotRegistered() {
        // The number is saved without any login, so the server holds no token for it and answers
        // false.
        save("Mobile", "0711000404");

        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);

        assertNull(nextScreen(activity));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertFalse(prefs.contains("LoggedIn"));
        assertNull(PashServer.devices.get("0711000404"));
    }
}
