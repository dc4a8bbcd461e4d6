package elvenia.pash;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import elvenia.pash.firebase.MyFirebaseMessagingService;
import stubs.PashServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PashServer.start();
    }

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void registrationSendsThePushTokenAndOpensHome() {
        LoginActivityTest.login("0711000003");
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("push-token-3");

        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);

        assertEquals(HomeActivity.class.getName(), LoginActivityTest.nextScreen(activity).getComponent().getClassName());
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(activity).getString("LoggedIn", null));
        assertEquals("push-token-3", PashServer.devices.get("0711000003")[1]);
    }

    @Test
    public void aNumberThatNeverLoggedInIsNotRegistered() {
        LoginActivityTest.save("Mobile", "0711000404");

        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);

        assertNull(LoginActivityTest.nextScreen(activity));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertFalse(prefs.contains("LoggedIn"));
        assertNull(PashServer.devices.get("0711000404"));
    }
}
