package elvenia.pash;

import android.content.Intent;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;
import java.util.List;

import elvenia.pash.helper.ModelHelper;
import stubs.PashServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpReceiverTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PashServer.start();
    }

    @Test
    public void bootSchedulesTheCheckAndReportsTheSwitchOn() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LoginActivityTest.login("0711000004");
        String token = PashServer.tokens.get("0711000004");

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        HomeActivityTest.checkAlarm();
        List<String> times = PashServer.switchedOn.get(token);
        assertEquals(1, times.size());
        assertEquals(new ModelHelper().getDateString(new Date()).substring(0, 11), times.get(0).substring(0, 11));
    }
}
