/*
 * Checks the home screen against saved preferences: a message list stored as JSON under Messages
 * must appear row by row in the list view with formatted dates, and opening the screen must
 * schedule the repeating check alarm. A second test fires that alarm and follows it through
 * CheckAppReceiver to one run of CheckAppService, which must stop itself and release its wake
 * lock.
 */
package elvenia.pash;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Date;

import elvenia.pash.helper.ModelHelper;
import elvenia.pash.model.MessageModel;
import elvenia.pash.service.CheckAppReceiver;
import elvenia.pash.service.CheckAppService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppTestBase {

    static MessageModel message(String name, Date date, int repeat, int interval) {
        MessageModel model = new MessageModel();
        model.setMessageName(name);
        model.setMessageDate(date);
        // The received date is set equal to the sent date, so both date columns of a row must show
        // the same text.
        model.setMessageReceivedDate(date);
        model.setMessageRepeat(repeat);
        model.setMessageInterval(interval);
        return model;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The check alarm that is scheduled, which must repeat every 10 s towards CheckAppReceiver with request code 10. */
    static ShadowAlarmManager.ScheduledAlarm checkAlarm() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Peeking leaves the alarm scheduled, so the second test can fire this same alarm after
        // checking it.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(10000, alarm.getIntervalMs());
        // Both the request code and the target receiver class are read from the PendingIntent's
        // saved state.
        assertEquals(10, shadowOf(alarm.operation).getRequestCode());
        assertEquals(CheckAppReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    @Test
    public void homeListsTheSavedMessagesAndSchedulesTheCheck() {
        ModelHelper helper = new ModelHelper();
        // The deprecated constructor counts years from 1900 and months from zero; the row must
        // render this time as 09:05 with a lower-case am marker.
        Date first = new Date(126, 11, 17, 9, 5);
        ArrayList<MessageModel> saved = new ArrayList<>();
        saved.add(message("first.mp3", first, 2, 30));
        saved.add(message("second.mp3", new Date(126, 11, 18, 14, 40), 0, 0));
        save("Messages", helper.MessageModelListToJson(saved));

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);

        ListView list = home.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, list);
        assertEquals("first.mp3", text(row, R.id.titleName));
        assertEquals("17-Dec-2026 09:05 am", text(row, R.id.titleDate));
        assertEquals("17-Dec-2026 09:05 am", text(row, R.id.titleReceived));
        // A message with no play date shows an empty play column.
        assertEquals("", text(row, R.id.titlePlay));
        assertEquals("2", text(row, R.id.titleRepeat));
        assertEquals("30", text(row, R.id.titleInterval));
        // Only the second row's date is checked, which shows that the saved order is kept in the
        // list.
        assertEquals("18-Dec-2026 02:40 pm", text(adapter.getView(1, null, list), R.id.titleDate));
        checkAlarm();
    }

    @Test
    public void theCheckAlarmStartsOnePassOfCheckAppService() throws Exception {
        Robolectric.setupActivity(HomeActivity.class);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Firing delivers the alarm's saved intent to the receiver; idling the main looper lets
        // that broadcast run.
        shadowOf(alarms).fireAlarm(checkAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Intent started;
        // Other services may have been started first, so started intents are drained until the one
        // for CheckAppService turns up.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(CheckAppService.class.getName()));

        // startCommand calls onStartCommand with flags 0 and start id 1; the pass can finish after
        // this returns, hence the polling below.
        CheckAppService service = Robolectric.buildService(CheckAppService.class, started).create().startCommand(0, 1).get();
        // Polls up to 100 times at 50 ms, about five seconds in all, for the service to stop
        // itself.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The latest wake lock must be released by the time the service has stopped itself.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
