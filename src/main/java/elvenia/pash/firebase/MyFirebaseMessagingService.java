/*
 * Receives push messages that name an audio file and its URL, records each one in a JSON history
 * kept in default SharedPreferences under "Messages", then downloads the file and may play it.
 * onMessageReceived parses the payload, posts a notification, and wakes the device if the screen
 * is off. It then appends a MessageModel to the history and calls DownloadFile. The wake lock and
 * keyguard lock live in fields so that releaseWakeLock can drop them later: when playback
 * completes, at once when a MessagePlayDate is given, or when the download or playback fails.
 */
package elvenia.pash.firebase;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import elvenia.pash.HomeActivity;
import elvenia.pash.R;
import elvenia.pash.helper.ModelHelper;
import elvenia.pash.model.MessageModel;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /** The push token is the DeviceID that RegisterActivity sends as RegistrationID. */
    @Override
    public void onNewToken(String token) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("RegistrationID", token).commit();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            // getData() is a Map whose toString looks like {time=..., message={...}}; the two
            // rewrites turn it into {'time':'...','message':{...}}, which org.json accepts because
            // it allows single-quoted strings. This assumes time precedes message in that text and
            // that the message value is JSON object text.
            JSONObject jsonObjectTemp = new JSONObject(remoteMessage.getData().toString()
                    .replaceAll("time=","'time':'")
                    .replaceAll(", message=","','message':")
            );
            // getString on a nested object returns its JSON text, which is parsed a second time
            // below.
            String messagesJson = jsonObjectTemp.getString("message");

            JSONObject jsonObjectSMS = new JSONObject(messagesJson);


            // FileName and FilePath are required: a missing one throws JSONException, and then
            // nothing is notified, stored or downloaded. The other four fields default to an empty
            // string, which later code reads as unset.
            String FileName = jsonObjectSMS.getString("FileName");
            String FilePath = jsonObjectSMS.getString("FilePath");
            String MessageInterval = jsonObjectSMS.has("MessageInterval") ? jsonObjectSMS.getString("MessageInterval") : "";
            String MessageRepeat = jsonObjectSMS.has("MessageRepeat") ? jsonObjectSMS.getString("MessageRepeat") : "";
            String MessagePlayDate = jsonObjectSMS.has("MessagePlayDate") ? jsonObjectSMS.getString("MessagePlayDate") : "";
            String MessageDate = jsonObjectSMS.has("MessageDate") ? jsonObjectSMS.getString("MessageDate") : "";


            // The arguments are body then title, so the notification's title reads "Playing
            // Message".
            sendNotification("File Received", "Playing Message");


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = null;
            // The wake lock is taken and the keyguard disabled only when the screen is off;
            // otherwise mWakeLock stays null and releaseWakeLock has no wake lock to release.
            if (!pm.isScreenOn()) {
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "My Tag");
                mWakeLock.acquire();
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                mKeyguardLock = keyguardManager.newKeyguardLock("TAG");
                mKeyguardLock.disableKeyguard();


            }


            // The whole history is read, appended to and written back. An empty or unreadable
            // stored value yields an empty list, so the new message starts a fresh history.
            ModelHelper modelHelper = new ModelHelper();
            //get Message data
            ArrayList<MessageModel> messageModels = modelHelper.getMessageModels(prefs.getString("Messages", ""));
            //create new instance
            MessageModel messageModel = new MessageModel();
            //store new data
            if(!MessagePlayDate.isEmpty()){
                // Dates go through getDate, which tries the /Date(ms)/ form first and then text
                // forms. Interval and repeat must be decimal integer text.
                messageModel.setMessagePlayDate(modelHelper.getDate(MessagePlayDate,modelHelper.formatTime));
            }
            if(!MessageDate.isEmpty()){
                messageModel.setMessageDate(modelHelper.getDate(MessageDate,modelHelper.formatTime));
            }
            if(!MessageInterval.isEmpty()){
                messageModel.setMessageInterval(Integer.parseInt(MessageInterval));
            }
            if(!MessageRepeat.isEmpty()){
                messageModel.setMessageRepeat(Integer.parseInt(MessageRepeat));
            }



            messageModel.setMessageName(FileName);
            messageModel.setMessageReceivedDate(new Date());
            //store in history
            messageModels.add(messageModel);
            //update data
            prefs.edit().putString("Messages", modelHelper.MessageModelListToJson(messageModels)).commit();

            // Runs after the history is saved, so a failed download still leaves the message in
            // the list.
            DownloadFile(FileName, FilePath, MessageInterval, MessageRepeat, MessagePlayDate, MessageDate);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Set by onMessageReceived and cleared by releaseWakeLock, possibly later from the playback
     * completion callback.
     */
    PowerManager pm;
    protected PowerManager.WakeLock mWakeLock;
    KeyguardManager.KeyguardLock mKeyguardLock;

    /** Lets the device sleep and lock again once the message is saved and played, or has failed. */
    private void releaseWakeLock() {
        // isHeld is checked first because releasing a lock that is not held throws.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        mWakeLock = null;
        // Both fields end up null, so a second call does nothing.
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }
    }

    private void sendNotification(String messageBody, String title) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping opens HomeActivity and clears any activities above an existing instance of it;
        // FLAG_ONE_SHOT lets the PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = null;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // With the fixed id 0, each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    public void DownloadFile(String FileName, String FilePath, String MessageInterval, String MessageRepeat, String MessagePlayDate, String MessageDate) {
        try {
            URL url = new URL(FilePath);

            URLConnection connection = url.openConnection();
            connection.connect();
            // getting file length
            connection.getContentLength();

            // input stream to read file - with 1k buffer
            InputStream input = new BufferedInputStream(url.openStream(), 1024);

            // Files are saved in an NPAS folder at the external storage root, which is created on
            // first use.
            File f = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "NPAS");
            if (!f.exists()) {
                f.mkdirs();
            }

            String mFileName = f + File.separator + FileName;
            String baseDir = f.getCanonicalPath();
            // Canonical paths resolve .. and symbolic links, so a FileName such as ../x.mp3 lands
            // outside NPAS and is rejected. An empty FileName resolves to NPAS itself and is
            // rejected too, because that path lacks the trailing separator.
            if (!new File(mFileName).getCanonicalPath().startsWith(baseDir + File.separator)) {
                input.close();
                throw new IOException("Invalid file name: " + FileName);
            }

            // Output stream to write file
            OutputStream output = new FileOutputStream(mFileName);
            byte data[] = new byte[1024];

            long total = 0;
            int count;

            // Copies in 1 KB chunks until read returns -1 at end of stream; only count bytes are
            // written each time, because the last read may fill only part of the buffer.
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

            // With no play date the file plays at once; otherwise the wake lock is dropped now,
            // since nothing in this method plays the file.
            if (MessagePlayDate.isEmpty()) {

                final MediaPlayer m = new MediaPlayer();
                // If setDataSource or prepare fails, the player is released before the exception
                // is rethrown; the outer catch then logs it and releases the wake lock.
                try {
                    m.setDataSource(mFileName);
                } catch (IOException e) {
                    m.release();
                    throw e;
                }
                try {
                    m.prepare();

                } catch (IOException e) {
                    m.release();
                    throw e;
                }
                m.start();

                // start returns while playback continues, so the listener keeps the device awake
                // until the clip ends.
                m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        releaseWakeLock();
                    }
                });


            } else {
                releaseWakeLock();
            }


        } catch (Exception e) {
            Log.e(TAG, "Could not download or play " + FileName, e);
            releaseWakeLock();
        }
    }


}
