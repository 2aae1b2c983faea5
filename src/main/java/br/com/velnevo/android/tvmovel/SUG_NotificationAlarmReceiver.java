/*
 * Reads the FirstSent flag from the private "regist" preferences on each broadcast. Only when that
 * flag is true does it look at the package of the top running task. If that package is none of
 * four fixed names, it posts a notification whose tap opens MainActivity.
 */
package br.com.velnevo.android.tvmovel;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

public class SUG_NotificationAlarmReceiver extends BroadcastReceiver {

	/**
	 * An empty name from getTopPackageName matches none of the listed packages, so the
	 * notification is also posted when the task list is empty.
	 */
	private void notifyIfOutsideApp(Context context){
		String strTopPackage = this.getTopPackageName(context);
		if (!strTopPackage.equals("br.com.velnevo.android.tvmovel") && 
			!strTopPackage.equals("com.android.mobiletv.app") &&
			!strTopPackage.equals("com.samsung.sec.mtv") &&
			!strTopPackage.equals("com.samsung.mobiletv")) {
			// if not the main app, attach a notification

			Notification notification = new Notification();
			notification.icon = R.drawable.icon;
			notification.tickerText = context.getText(R.string.localNotification);

			Intent notificationIntent = new Intent(context, MainActivity.class);
			// Request code 0 and no flags, so repeated posts get an equal PendingIntent for the
			// same MainActivity intent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			notification.setLatestEventInfo(context, context.getText(R.string.app_name), context.getText(R.string.notifyUseMobileTV), contentIntent);

			// Finally we can assign our notification id
			final int NOTIFICATION_ID = 1; // or any number unique for the application
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// A fixed id of 1 makes each post replace the earlier notification instead of adding
			// another.
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	private String getTopPackageName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for only the most recent task, whose top activity gives the package in the
		// foreground.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks.isEmpty()) return ""; // from Android 5 on, only this app's own tasks are listed
		ComponentName cn = tasks.get(0).topActivity;
		String packageName = cn.getPackageName();

		return packageName;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("SUG_NotificationAlarmReceiver", "onReceive");

		SharedPreferences sharedPreference = context.getSharedPreferences("regist", Context.MODE_PRIVATE);

		// Verifica se já foi iniciado no sistema operacional.
	 
		boolean bFirstSent = sharedPreference.getBoolean("FirstSent", false);
		 
		// Nothing is shown until FirstSent has been stored as true; a missing key reads as false.
		if(bFirstSent){
			notifyIfOutsideApp(context);
		}

	}

}
