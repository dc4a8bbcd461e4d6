/*
 * Started service whose work runs on one background thread created in onCreate. onStartCommand
 * starts that thread only while the isRunning flag is clear. The thread holds a partial wake lock,
 * reads the package of the top activity of the first running task, compares it with this app's
 * package, then releases the lock and stops the service.
 */
package elvenia.pash.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public class CheckAppService extends Service {
    private Context context;
    private boolean isRunning;
    private Thread backgroundThread;
    private PowerManager.WakeLock mWakeLock;

    public CheckAppService() {
    }

    public CheckAppService(Context mContext) {
        // onCreate later replaces this value with the service itself.
        context = mContext;
    }


    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        this.context = this;
        this.isRunning = false;
        // A Thread can be started only once, so each new service instance builds a fresh one here.
        this.backgroundThread = new Thread(myTask);
    }

    public void onDestroy() {
        this.isRunning = false;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guards against a second start request calling start() on the already started thread,
        // which would throw IllegalThreadStateException.
        if(!this.isRunning) {
            this.isRunning = true;
            this.backgroundThread.start();
        }
        // START_STICKY asks the system to recreate the service if it is killed after this call.
        return START_STICKY;
    }


    private Runnable myTask = new Runnable() {
        public void run() {

            try {

                mWakeLock = null;
                PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "a_tag");
                mWakeLock.acquire();

                // get(0) throws if no task is returned; that exception, like any other in this
                // block, goes to the empty catch and the lock cleanup still runs.
                ActivityManager.RunningTaskInfo foregroundTaskInfo =
                        ((ActivityManager)getBaseContext()
                                .getSystemService(Context.ACTIVITY_SERVICE))
                                .getRunningTasks(1)
                                .get(0);

                String foregroundTaskPackageName = foregroundTaskInfo
                        .topActivity
                        .getPackageName();

                if(foregroundTaskPackageName.equals(getPackageName())) {

                }
            } catch (Exception ex) {

            }

            // The lock may be absent or unheld if an exception came before acquire, so release
            // happens only when it is actually held.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            // Stopping the service leads the system to call onDestroy, which clears isRunning.
            CheckAppService.this.stopSelf();
        }
    };
}
