/*
 * Runs a repeating timer task every 30 seconds after a one-minute delay. Each run reads two flags
 * from the "regist" preferences and the package of the top running task. It posts a notification
 * when the foreground package is none of five listed names (one from AppConfig) and either flag is
 * false or the last start intent's flags equal 11. onStartCommand records those flags in
 * lastFlags, which also decides whether a tap restarts this service or opens MainActivity. The
 * task watches its own timing through lastActiveTime and rebuilds the timer through resetTimer
 * when runs fall too far apart.
 */
package br.com.velnevo.android.tvmovel;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SUG_NotificationService extends Service {
	/**
	 * Null after onDestroy; resetTimer checks this to tell a destroyed service from a live one.
	 */
	private Timer timer;
    public SUG_NotificationService() {
    	
    }

    /**
     * The stall check uses periodMs * 4 = 120000 ms, so a gap of two minutes or more between runs
     * counts as a stall.
     */
    final int periodMs = 30000; // 30 seconds between executions
    final int initialDelayMs = 60000; // Wait 1 minute before starting to run
    /**
     * Flags of the most recent non-null start intent; the value 11 switches the notification tap
     * to restart this service.
     */
    private int lastFlags = 0;
    /**
     * Time in ms of the last normal run; 0 means no run yet since the timer was started or reset,
     * which turns the stall check off.
     */
    private Long lastActiveTime = 0L;
    
    /**
     * Synchronized with onDestroy, so the timer is not rebuilt while the service is tearing it
     * down. Clearing lastActiveTime before startTimer keeps the new timer's first run from
     * counting as another stall.
     */
    private synchronized void resetTimer() {
		Log.w("SUG_NotificationService", "resetTimer");
		if (timer == null) return; // the service has been destroyed
		// Called from inside the timer's own task; cancel lets the current run finish and stops
		// any further runs of the old timer.
		timer.cancel();
		timer = null;
		lastActiveTime = 0L;
		startTimer();
    }
    
    private void startTimer() {
        timer = new Timer();
        if (timer != null) {
            timer = new Timer();
            // Fixed-rate scheduling: the first run comes after initialDelayMs, then one every
            // periodMs.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                	Long lastCheckedTime = System.currentTimeMillis();
                	// if the last run was more than two minutes ago, reset our timer 
                	if ((((lastActiveTime + (periodMs * 4)) <= lastCheckedTime) && (lastActiveTime != 0))) {
                		resetTimer();
                	} else {
                		lastActiveTime = System.currentTimeMillis();
                		checkAndNotify();
                	}
                }
            }, initialDelayMs, periodMs); // wait for initial_delay then run every PERIOD
        }
    }

	/**
	 * An empty top package passes every name check, so only the flag condition decides in that
	 * case.
	 */
	private void checkAndNotify() {
        SharedPreferences sharedPreference = getSharedPreferences("regist", MODE_PRIVATE);
        boolean bFirstSent = sharedPreference.getBoolean("FirstSent", false);
        boolean bFirstInit = sharedPreference.getBoolean("FirstInit", false);

		Log.w("sugteleviewer_br", "bFirstInit:" + bFirstInit + " bFirstSent:" + bFirstSent);

		String strTopPackage = this.getTopPackageName();
		if (!strTopPackage.equals("br.com.velnevo.android.tvmovel") &&
			!strTopPackage.equals("com.android.mobiletv.app") &&
			!strTopPackage.equals("com.samsung.sec.mtv") &&
			!strTopPackage.equals("com.samsung.mobiletv") &&
			!strTopPackage.equals(AppConfig.getInstance().getTvPackageName()) &&
			(!bFirstInit || !bFirstSent || lastFlags == 11)) {

        	NotificationManager notificationManager = (NotificationManager) SUG_NotificationService.this.getSystemService(NOTIFICATION_SERVICE);


            Notification notification = new Notification(R.drawable.icon, getText(R.string.localNotification), System.currentTimeMillis());
            // With lastFlags 11 a tap starts this service again through getService; otherwise it
            // opens MainActivity through getActivity.
            Intent notificationIntent = (lastFlags == 11) ? new Intent(SUG_NotificationService.this, SUG_NotificationService.class) : new Intent(SUG_NotificationService.this, MainActivity.class);
            // Auto cancel removes the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            PendingIntent pendingIntent = (lastFlags == 11) ? PendingIntent.getService(SUG_NotificationService.this, 0, notificationIntent, 0) : PendingIntent.getActivity(SUG_NotificationService.this, 0, notificationIntent, 0);
            notification.setLatestEventInfo(SUG_NotificationService.this, getText(R.string.app_name), getText(R.string.nosendNotification), pendingIntent);
            // R.string.app_name serves as the id that onDestroy cancels, and each post replaces
            // the previous one.
            notificationManager.notify(R.string.app_name, notification);
		}
	}

    
    private String getTopPackageName() {
		ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks.isEmpty()) return ""; // from Android 5 on, only this app's own tasks are listed
		ComponentName cn = tasks.get(0).topActivity;
		String packageName = cn.getPackageName();
		
		return packageName;
	}

	@Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w("SUG_NotificationService", "onCreate");

        startTimer();
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        Log.w("SUG_NotificationService", "onDestroy");

        if (timer != null) {
            timer.cancel();
            timer = null;

            NotificationManager notificationManager = (NotificationManager) SUG_NotificationService.this.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(R.string.app_name);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
 
    	Log.w("SUG_NotificationService", "onStartCommand intent = " + intent);
    	Log.w("SUG_NotificationService", "onStartCommand flags = " + flags);
    	// A sticky restart can deliver a null intent, which leaves lastFlags at its earlier value.
    	if (intent != null) {
    		lastFlags = intent.getFlags();
    	}
    
    	// We want this service to continue running until it is explicitly stopped, so return sticky.
        return START_STICKY;
    }

}
