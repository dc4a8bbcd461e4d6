/*
 * Broadcast receiver that, on each broadcast, schedules a repeating alarm to send a broadcast to
 * CheckAppReceiver. It then runs a background task that POSTs a "SwitchedOn" call with the current
 * time to the configured base URL. onReceive sets the modelHelper and mContext fields before
 * starting the task, and postData reads both on the background thread, so that order must hold.
 * The task reports success only when the full response was read without an exception.
 */
package elvenia.pash.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import elvenia.pash.R;
import elvenia.pash.helper.ModelHelper;

public class StartUpReceiver extends BroadcastReceiver {

    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    ModelHelper modelHelper;

    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        modelHelper = new ModelHelper();
        mContext = context;

        Intent messageLoader = new Intent(context, CheckAppReceiver.class);
        // Request code 10 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent.
        // Repeated broadcasts therefore update one pending broadcast instead of creating new ones.
        PendingIntent pendingIntentML = PendingIntent.getBroadcast(context, 10, messageLoader, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 1000 ms times 10 gives 10,000 ms, the interval between alarms.
        int tenSeconds = 1000 *10;
        // The first trigger is the current elapsed time, so the alarm fires at once and then every
        // ten seconds. It wakes the device, and setting it again with the same PendingIntent
        // replaces the earlier alarm.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                tenSeconds,
                pendingIntentML);

        new SwitchedOnReceiverTask().execute();
    }


    public class SwitchedOnReceiverTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Ignores the response text and always returns true. success is therefore true whenever
         * the response body was read to the end.
         */
        public boolean OnLoginSuccess(String obj){

            return true;
        }

        public void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // The Boolean from postData goes to onPostExecute on the main thread, which does
            // nothing with it.
            return postData();
        }

        protected void onPostExecute(final Boolean success) {

        }
        @Override
        protected void onCancelled() {
        }

        private boolean postData() {

            // The formatted date from ModelHelper is appended as-is after the base URL string
            // resource.
            String myUrl = mContext.getText(R.string.baseUrl) + "SwitchedOn?Time=" + modelHelper.getDateString(new Date());

            // Stays false whenever any exception is thrown before the response is read.
            Boolean success = false;
            HttpURLConnection conn = null;
            try {
                URL url_connection = new URL(myUrl);

                conn = (HttpURLConnection) url_connection.openConnection();
                // setDoOutput(true) is what allows getOutputStream to be called below.
                conn.setDoOutput(true);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-type", "application/json");
                // With redirects off, a 3xx reply is read as the response instead of being
                // followed.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");

                // Headers must be set before the connection is opened by getOutputStream()
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                conn.setRequestProperty("Token", prefs.getString("Token", ""));

                // No bytes are written, so flushing sends the request with an empty body.
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                wr.flush();
                // getInputStream waits for the reply. A status of 400 or above throws an
                // IOException, which ends in the catch with success still false.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line + "\n");
                }

                String result = sb.toString();
                success = OnLoginSuccess(result);
            } catch (Exception e) {
            } finally {
                if (conn != null) {
                    // Runs on every path once the connection object exists, including after
                    // exceptions.
                    conn.disconnect();
                }
            }

            return success;
        }
    }
}
