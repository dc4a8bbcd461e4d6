/*
 * Feeds the messaging service pushes shaped like those Firebase delivers, each pointing at a local
 * temp file as its FilePath. Each message must be added to the Messages preference, copied into
 * the NPAS folder of external storage and announced by a notification, and it is played at once
 * unless it carries a play date. With the screen off, the service must hold a wake lock and
 * disable the keyguard while a message plays, then restore both once playback ends, the message is
 * scheduled, or the download fails. A file name leading outside the folder must save and play
 * nothing.
 */
package elvenia.pash.firebase;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import elvenia.pash.HomeActivity;
import elvenia.pash.R;
import elvenia.pash.helper.ModelHelper;
import elvenia.pash.model.MessageModel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * A few fixed bytes serve as file content and are compared byte for byte after the copy.
     */
    private final byte[] audio = {'I', 'D', '3', 1, 2, 3, 4};
    private final List<MediaPlayer> players = new ArrayList<>();
    private MyFirebaseMessagingService service;
    private File source;

    @Before
    public void setUp() throws Exception {
        source = File.createTempFile("message", ".mp3");
        Files.write(source.toPath(), audio);
        // Every data source reports a 1000 ms duration with no preparation delay, so any player
        // can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records each player the app creates, so a test can count them and drive their listeners.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /** A push as Firebase hands it over: the message JSON under "message". */
    private void receive(String fields) {
        Bundle bundle = new Bundle();
        bundle.putString("time", "17-Dec-2026 10:00 am");
        // The caller's fields are spliced in after FilePath as comma-separated JSON members
        // without braces; the file URI lets the download read the temp file without the network.
        bundle.putString("message", "{\"FilePath\":\"" + source.toURI() + "\"," + fields + "}");
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void messagesAreSavedDownloadedPlayedUnlessScheduledAndListed() throws Exception {
        receive("\"FileName\":\"now.mp3\",\"MessageRepeat\":\"2\"");
        receive("\"FileName\":\"later.mp3\",\"MessagePlayDate\":\"18-Dec-2026 08:00 am\"");

        ArrayList<MessageModel> saved = new ModelHelper().getMessageModels(
                PreferenceManager.getDefaultSharedPreferences(service).getString("Messages", ""));
        assertEquals(2, saved.size());
        assertEquals("now.mp3", saved.get(0).getMessageName());
        // MessageRepeat arrives as a JSON string but must be saved as an int.
        assertEquals(2, saved.get(0).getMessageRepeat());
        assertNull(saved.get(0).getMessagePlayDate());
        assertEquals("18-Dec-2026 08:00 am", new ModelHelper().getDateString(saved.get(1).getMessagePlayDate()));

        String folder = Environment.getExternalStorageDirectory() + File.separator + "NPAS";
        assertArrayEquals(audio, Files.readAllBytes(new File(folder, "now.mp3").toPath()));
        assertArrayEquals(audio, Files.readAllBytes(new File(folder, "later.mp3").toPath()));
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(0));
        // Only the message without a play date creates a player.
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(folder + File.separator + "now.mp3"), shadowOf(players.get(0)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = home.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // The later message is the second row, so the list keeps the order of arrival.
        assertEquals("later.mp3", ((TextView) adapter.getView(1, null, list).findViewById(R.id.titleName)).getText().toString());
    }

    @Test
    public void withTheScreenOffTheDeviceSleepsAndLocksAgainOncePlayedScheduledOrFailed() {
        // With the screen reported off, the service must take its wake lock and keyguard steps on
        // receipt.
        shadowOf((PowerManager) service.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        ShadowKeyguardManager.ShadowKeyguardLock keyguard = shadowOf(
                ((KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test"));

        receive("\"FileName\":\"now.mp3\"");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(keyguard.isEnabled());
        // Invoking the completion listener the service registered simulates playback ending.
        shadowOf(players.get(0)).invokeCompletionListener();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(keyguard.isEnabled());

        receive("\"FileName\":\"later.mp3\",\"MessagePlayDate\":\"18-Dec-2026 08:00 am\"");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(keyguard.isEnabled());

        // Deleting the source makes the next download fail, which must still release the wake lock
        // and re-enable the keyguard.
        source.delete();
        receive("\"FileName\":\"lost.mp3\"");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(keyguard.isEnabled());
    }

    @Test
    public void aFileNameThatClimbsOutOfTheFolderSavesNothing() {
        // The slash is escaped in the JSON, so the parsed name is two dots, a slash and x, which
        // resolved against NPAS points at external storage itself.
        receive("\"FileName\":\"..\\/x\"");

        assertFalse(new File(Environment.getExternalStorageDirectory(), "x").exists());
        // The NPAS folder must exist yet stay empty, and no player may be created.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "NPAS").list().length);
        assertEquals(0, players.size());
    }
}
