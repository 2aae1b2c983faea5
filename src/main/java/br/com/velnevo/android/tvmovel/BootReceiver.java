package br.com.velnevo.android.tvmovel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

public class BootReceiver extends BroadcastReceiver {

    private void scheduleNotificationAlarm(Context context) {
        final Context applicationContext = context.getApplicationContext();
        final SharedPreferences regPrefs = applicationContext.getSharedPreferences(
                "regist", Context.MODE_PRIVATE);

        final long startUpTime = regPrefs.getLong("StartUpTime",
                System.currentTimeMillis());
        Log.w("sugteleviewer_br", "BootReceiver:startUpTime " + startUpTime);
        final long firstTiming = MainActivity.nextAlarmTime(startUpTime);
        final Intent go = new Intent(applicationContext, SUG_NotificationAlarmReceiver.class);
        go.setAction("br.com.velnevo.android.tvmovel.notification");

        final PendingIntent pendingIntent = PendingIntent
                .getBroadcast(applicationContext, 0, go, PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager alarm = (AlarmManager) applicationContext
                .getSystemService(Context.ALARM_SERVICE);

        // 次回アラームを設定(24時間おきに通知を送る)
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, firstTiming,
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("pref", Context.MODE_PRIVATE);
            if (prefs.contains("RetryDataCnt")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("BootReceiverFlag", true);
                editor.putLong("BootReceiverDate", new Date().getTime());
                editor.commit();
                Log.w("sugteleviewer_br", "BootReceiver::strPostData:RetryDataCnt = "
                        + Integer.toString(prefs.getInt("RetryDataCnt", 0)));

                // 30秒後に再送処理を行う
                AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                Intent intentRetry = new Intent(context, DoActionReceiver.class);
                PendingIntent pendingIntentRetry = PendingIntent.getBroadcast(
                        context, 0, intentRetry, 0);
                alarmManager.set(AlarmManager.RTC, new Date().getTime()
                        + 30 * 1000, pendingIntentRetry);
            }

            Boolean bFirstSent = context.getApplicationContext()
                    .getSharedPreferences("regist",
                            Context.MODE_PRIVATE)
                    .getBoolean("FirstSent", false);

            if (!bFirstSent) {
                Log.i("sugteleviewer_br", "BootReceiver::start SUG_NotificationService");
                context.startService(new Intent(context, SUG_NotificationService.class));
            }

            scheduleNotificationAlarm(context);
            Log.i("sugteleviewer_br", "BootReceiver::setNotificationSchedule");
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("sugteleviewer_br", "BootReceiver:", e);
        }
    }
}
