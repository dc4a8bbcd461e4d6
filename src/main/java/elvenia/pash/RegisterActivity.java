/*
 * Completes registration after login. onCreate immediately runs RegisterDevice, which POSTs the
 * stored Mobile, a device identifier and the stored RegistrationID as JSON to SaveRegistrationID.
 * A reply that contains "true" anywhere, in any letter case, sets the "LoggedIn" flag and opens
 * HomeActivity. Any other reply leaves this screen open with nothing changed, and an exception is
 * shown as a toast.
 */
package elvenia.pash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // A new task is started every time this activity is created, so a recreated activity posts
        // the registration again.
        RegisterDevice registerDevice = new RegisterDevice();

        registerDevice.execute();

    }


    public class RegisterDevice extends AsyncTask<Void, Void, Boolean> {
        RegisterDevice() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            return postData();
        }

        /**
         * Saving the flag and moving to HomeActivity already happen inside postData on the worker
         * thread, so nothing is left for this step.
         */
        @Override
        protected void onPostExecute(final Boolean success) {

        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Uses the same lookup as LoginActivity.getImei: the telephony device id first, then
         * ANDROID_ID when that is null or empty.
         */
        private String GetIMEI() {
            String identifier = null;
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null)
                identifier = tm.getDeviceId();

            if (identifier == null || identifier .length() == 0)
                identifier = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);

            return identifier;
        }

        private boolean postData() {

            String url = getText(R.string.baseUrl)+"SaveRegistrationID";
            Boolean success = false;

            try {
                URL url_connection = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) url_connection.openConnection();
                conn.setDoOutput(true);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-type", "application/json");
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                JSONObject userInfo = new JSONObject();
                // Missing "Mobile" or "RegistrationID" entries are sent as empty strings rather
                // than stopping the request.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    userInfo.put("Mobile", prefs.getString("Mobile", ""));
                userInfo.put("IMEI", GetIMEI());
                userInfo.put("DeviceID", prefs.getString("RegistrationID", ""));

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(userInfo.toString());
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                String result = sb.toString();

                // The match is a lowercase substring test; for example, the reply {"Result":TRUE}
                // lowercases to contain "true" and counts as success.
                if (!result.isEmpty()) {
                    if(result.toLowerCase().contains("true")){
                        success = OnLoginSuccess(true);
                    }
                }
            }catch (Exception e){
                // The exception is caught on the worker thread, so its text is captured in a final
                // local for the UI-thread Runnable to show.
                final String s = e.getMessage();
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return success;
        }

        /**
         * Only the true branch does any work. The method returns false only when writing the flag
         * or starting HomeActivity throws.
         */
        public boolean OnLoginSuccess(boolean result) {
            if(result){
                try{
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor edit = prefs.edit();

                    // LoginActivity tests only whether the "LoggedIn" key exists, so the value
                    // stored here is never read there.
                    edit.putString("LoggedIn", "true");
                    edit.commit();

                   Intent intent = new Intent(context, HomeActivity.class);
                    startActivity(intent);
                    // finish keeps the back button from returning to the registration screen.
                    finish();
                }catch (Exception e)
                {
                    return false;
                }
            }
            return true;

        }
    }
}
