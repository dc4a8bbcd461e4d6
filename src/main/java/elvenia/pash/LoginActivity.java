/*
 * Logs a user in by mobile number. onCreate asks for a set of runtime permissions. If the
 * inherited prefs already hold "UserInfo", it skips ahead to HomeActivity when "LoggedIn" is also
 * present, or to RegisterActivity when it is not. Otherwise Login_Handset_Click reads the typed
 * number and runs HandsetLoginTask. The task shows a spinner, POSTs the number and a device
 * identifier as JSON to the LoginReceiver endpoint off the UI thread, stores the reply when it
 * carries a Token, and then opens RegisterActivity. The message field carries server or exception
 * text from the worker thread to the error dialog.
 */
package elvenia.pash;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import elvenia.pash.myUtils.TransparentProgressDialog;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * Created at the end of onCreate and shown in onPreExecute, so it must exist before any login
	 * task runs.
	 */
	private TransparentProgressDialog prgDialog;
    Typeface custom_font;
    /**
     * Written by postData on the worker thread and read in onPostExecute on the UI thread; it
     * starts empty, so the dialog then shows only its fixed text.
     */
    String message ="";
    boolean pw_text = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Each permission below is checked and requested separately, and every request uses
        // request code 1.
        int phoneStatePermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE);

        if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            String[] PERMISSIONS = {android.Manifest.permission.READ_PHONE_STATE};
            int REQUEST_READ_PHONE_STATE = 1;
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_READ_PHONE_STATE);
        }

        int readPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);


        // One request asks for both storage permissions when either one is missing.
        if (readPermission != PackageManager.PERMISSION_GRANTED ||writePermission != PackageManager.PERMISSION_GRANTED) {
            String[] PERMISSIONS_STORAGE = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            int REQUEST_EXTERNAL_STORAGE = 1;
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.DISABLE_KEYGUARD) != PackageManager.PERMISSION_GRANTED) {
            String[] PERMISSIONS = {android.Manifest.permission.DISABLE_KEYGUARD};
            int REQUEST_DISABLE_KEYGUARD = 1;
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_DISABLE_KEYGUARD);
        }


        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            String[] PERMISSIONS = {android.Manifest.permission.WAKE_LOCK};
            int REQUEST_WAKE_LOCK = 1;
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_WAKE_LOCK);
        }


        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
            String[] PERMISSIONS = {android.Manifest.permission.RECEIVE_BOOT_COMPLETED};
            int REQUEST_RECEIVE_BOOT_COMPLETED = 1;
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_RECEIVE_BOOT_COMPLETED);
        }


        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BATTERY_STATS) != PackageManager.PERMISSION_GRANTED) {
            String[] PERMISSIONS = {android.Manifest.permission.BATTERY_STATS};
            int REQUEST_BATTERY_STATS = 1;
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_BATTERY_STATS);
        }



        // Skip the login screen when the user has already logged in
        if (prefs.contains("UserInfo")){
            // HomeActivity is the default target; a missing "LoggedIn" key means login stored
            // UserInfo but RegisterActivity has not yet confirmed registration.
            Intent i = new Intent(context, HomeActivity.class);
            if(!prefs.contains("LoggedIn")){
                i = new Intent(context, RegisterActivity.class);
            }
            startActivity(i);
            // finish removes the login screen from the back stack; onCreate still runs to its end,
            // so prgDialog is created anyway.
            finish();
        }

        prgDialog = new TransparentProgressDialog(context, R.drawable.myspinner);

    }

    /**
     * Builds a notification that opens HomeActivity when tapped. The PendingIntent request code
     * and the notify id are both 1, so repeated calls replace the same notification instead of
     * adding more.
     */
    private void makeNotification(Context c){
        Intent intent = new Intent(c, HomeActivity.class);
        int NOTIFICATION_ID = 1;
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                c, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(c)
                .setContentTitle("Notification Title")
                .setContentText("Sample Notification Content")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.logo);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n;
        // build() exists from API 16; older releases only offer getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            n = builder.build();
        }
        else {
            n = builder.getNotification();
        }
        // The flags are ORed onto the built notification, so it is shown as ongoing and is not
        // removed by clear-all.
        n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        notificationManager.notify( NOTIFICATION_ID, n );
    }

     /**
      * Public with a single View parameter, the form Android needs for a click handler named in a
      * layout. The number is sent exactly as typed, with no trimming; an empty field is still
      * posted.
      */
     public void Login_Handset_Click(View view){
         String m_mobile;
         EditText input_mobile = findViewById(R.id.input_mobile);
         m_mobile = input_mobile.getText().toString();
         // A new task is built on each click because an AsyncTask instance can execute only once.
         HandsetLoginTask handsetLoginTask = new HandsetLoginTask(m_mobile);
         handsetLoginTask.execute();
     }


    public class HandsetLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mobile;

        HandsetLoginTask(String m_mobile) {
            mobile = m_mobile;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Runs on the worker thread; the result is true only when OnLoginSuccess parsed and
            // committed a Token.
            return postData(mobile);
        }

        @Override
        protected void onPreExecute() {
            prgDialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (prgDialog != null) {
                prgDialog.dismiss();
            }

            // Success leads to RegisterActivity rather than HomeActivity, because the "LoggedIn"
            // flag is written only after registration succeeds.
            if(success) {

                Intent i = new Intent(context, RegisterActivity.class);
                startActivity(i);
                finish();
            }
            else {

                // The stored message is appended with no separator.
                new AlertDialog.Builder(context)
                        .setMessage("Some error occurred while logging in!"+ message)
                        .show();
            }
        }

        @Override
        protected void onCancelled() {

        }


        /**
         * Builds a JSON body with Mobile and IMEI, POSTs it, and reads the whole reply into one
         * string. A Token reply is saved through OnLoginSuccess; otherwise a Message field from
         * the reply, or the exception text, is kept in message for the dialog.
         */
        private boolean postData(String mobile) {

            String myUrl = getText(R.string.baseUrl)+"LoginReceiver";
            HttpURLConnection conn = null;
            Boolean success= false;
            String result = "";
            String data = "";
            try {
                URL url = new URL(myUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-type", "application/json");
                // Redirects are not followed, so a 3xx reply's own body is read instead of the
                // redirect target's.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Mobile", mobile);
                jsonObject.put("IMEI", getImei());
                data = jsonObject.toString();
                wr.write(data);
                wr.flush();

                // For an HTTP status of 400 or higher, getInputStream throws, so error replies
                // reach the catch block and show the exception text rather than the body's
                // Message.
                BufferedReader reader = new BufferedReader(new
                        InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                result = sb.toString();

                // This is a substring test. Any body mentioning "Token" goes to OnLoginSuccess,
                // which returns false if no Token field parses; the Message is then read as well.
                if(result.contains("Token")){
                    success =   OnLoginSuccess(result);
                }
                if(!success) {
                    if(result.contains("Message")){
                        // Parsing throws if the body is not a JSON object, or if the "Message"
                        // text appeared only inside a value and not as a key; the catch then
                        // stores the exception text instead.
                        JSONObject messageObject = new JSONObject(result);
                        message = messageObject.getString("Message");
                    }
                }
            } catch (Exception e) {
                // getLocalizedMessage can be null, in which case message keeps whatever text it
                // already held.
                String error = e.getLocalizedMessage();
                if(error!=null) {
                    message = error;
                }
            } finally {
                // Runs on every path, including exceptions, so the connection is released even
                // when the post fails.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return success;
        }

        /**
         * Prefers the telephony device id and falls back to ANDROID_ID when it is null or empty.
         * Without READ_PHONE_STATE granted, getDeviceId throws a SecurityException, which
         * postData's catch turns into the dialog message.
         */
        public String getImei() {
            String identifier = null;
            TelephonyManager tm = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            if (tm != null)
                identifier = tm.getDeviceId();
            if (identifier == null || identifier.length() == 0)
                identifier = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            return identifier;
        }

        /**
         * Parses the whole reply and saves three values: the raw body as "UserInfo", the typed
         * mobile as "Mobile", and the reply's Token. getString throws when there is no "Token"
         * key, so commit is not reached and the method returns false.
         */
        public boolean OnLoginSuccess(String result) {
            boolean success=false;
            try {

                JSONObject uInfo = new JSONObject(result);
                edit.putString("UserInfo", result);
                edit.putString("Mobile", mobile);
                edit.putString("Token", uInfo.getString("Token"));
                // commit writes synchronously, which is acceptable here because this runs on the
                // worker thread.
                edit.commit();
                success = true;
            }
            catch (Exception io)
            {
                success = false;
            }
            return success;

        }

    }
}
