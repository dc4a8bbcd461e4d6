/*
 * After a login, a boot broadcast must schedule the same check alarm the home screen sets and send
 * exactly one switch-on report, stamped with the current time, to the server under the issued
 * token.
 */
package elvenia.pash;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import elvenia.pash.helper.ModelHelper;
import stubs.PashServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartUpReceiverTest extends AppTestBase {

    @Test
    public void bootSchedulesTheCheckAndReportsTheSwitchOn() {
        login("0711000004");
        String token = PashServer.tokens.get("0711000004");

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        HomeActivityTest.checkAlarm();
        List<String> times = PashServer.switchedOn.get(token);
        assertEquals(1, times.size());
        // The first 11 characters of the app's date string are the day part; the rest must be a
        // time with a lower-case am or pm marker.
        String today = new ModelHelper().getDateString(new Date()).substring(0, 11);
        assertTrue(times.get(0), times.get(0).matches(today + " \\d\\d:\\d\\d [ap]m"));
    }
}
