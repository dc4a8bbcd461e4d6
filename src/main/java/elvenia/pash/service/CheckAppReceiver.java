/*
 * Broadcast receiver that starts CheckAppService each time it gets a broadcast.
 */
package elvenia.pash.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class CheckAppReceiver extends BroadcastReceiver {
    public Context mContext;

    public void onReceive(Context context, Intent intent)
    {
        // Overwritten on every broadcast, so it holds the context of the most recent one.
        mContext = context;
        try
        {
            Intent background = new Intent(context, CheckAppService.class);
            context.startService(background);
        }
        catch(Exception ex)
        {
            // If starting the service throws, the exception message is shown as a long toast
            // instead of propagating.
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1;
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000;


}
