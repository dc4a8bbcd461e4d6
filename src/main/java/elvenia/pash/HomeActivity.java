/*
 * Shows the home screen. It sets up the Firebase client with this context, starts StartUpReceiver
 * as a service, and schedules a repeating wakeup broadcast to CheckAppReceiver. It then fills the
 * list view from the "Messages" string held in the inherited prefs. The alarm setup has its own
 * try block, so a failure there only shows a toast and the saved messages still load.
 */
package elvenia.pash;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.Toast;

import com.firebase.client.Firebase;

import java.util.ArrayList;

import elvenia.pash.adapter.MessageAdapter;
import elvenia.pash.model.MessageModel;
import elvenia.pash.service.CheckAppReceiver;
import elvenia.pash.service.StartUpReceiver;

public class HomeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The Firebase Android client needs an Android context set before any Firebase reference
        // is used.
        Firebase.setAndroidContext(this);

        //region Message Receiver Service
        AlarmManager alarmManager;
        int REQUEST_CODE = 10;
        PendingIntent pendingIntentML = null;

        try{
            Intent messageLoader = new Intent(context, CheckAppReceiver.class);
            // Request code 10 and the same target give a matching PendingIntent each time onCreate
            // runs, so setRepeating replaces the earlier alarm rather than stacking a second one.
            pendingIntentML = PendingIntent.getBroadcast( context, REQUEST_CODE, messageLoader, PendingIntent.FLAG_UPDATE_CURRENT );
            Intent si=new Intent(getBaseContext(), StartUpReceiver.class);
            startService(si);

            alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
            // The start time is the current elapsed time, so the first broadcast fires at once;
            // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device to deliver it.
            long triggerTime = SystemClock.elapsedRealtime();
            int ms = 1000;
            // Repeat the message check every 10 seconds
            int upTime = ms * 10;
            alarmManager.setRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, upTime, pendingIntentML );
        }
        catch (Exception ex)
        {
            Toast.makeText(HomeActivity.this,ex.getMessage(), Toast.LENGTH_LONG).show();
        }
        //endregion


        ArrayList<MessageModel> messageModels;
        // An empty string is handed to getMessageModels when no messages have been saved yet.
        String messageString = prefs.getString("Messages", "");
        messageModels = modelHelper.getMessageModels(messageString);

        ListView listView = findViewById(R.id.listView);

        final MessageAdapter messageAdapter = new MessageAdapter(HomeActivity.this, messageModels);

        listView.setAdapter(messageAdapter);

    }




}
