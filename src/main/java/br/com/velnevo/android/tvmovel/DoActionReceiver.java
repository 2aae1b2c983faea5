package br.com.velnevo.android.tvmovel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DoActionReceiver extends BroadcastReceiver {
    Handler handler = new Handler();

    public static void cancelNextTask(Context context) {
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context.getApplicationContext(),
                DoActionReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(), 0, intent, 0);
        alarmManager.cancel(pendingIntent);
    }

    public static void setNextTask(Context context, long nextTimeStamp) {
        Date nowDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Log.w("sugteleviewer_br", "DoActionReceiver::setNextTask:" + sdf.format(nowDate) + ", nextTimeStamp:"
                + Long.toString(nextTimeStamp));

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intentSub = new Intent(context.getApplicationContext(),
                DoActionReceiver.class);
        PendingIntent pendingIntentSub = PendingIntent.getBroadcast(
                context.getApplicationContext(), 0, intentSub, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextTimeStamp, pendingIntentSub);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i("Teste_Shared_Preferences", "Método Receive chamado");
        final SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("pref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        try {
            if (prefs.getBoolean("isRunningApp", false)) {
                Log.i("Teste_Shared_Preferences", "isRunning=True");
                // NOTE 動作中のとき
                // 次回送信登録処理
                Date nextSendDate = new Date();
                long nextSendTime = nextSendDate.getTime() + 60 * 1000;
                cancelNextTask(context);
                setNextTask(context, nextSendTime);
            } else {
                Log.i("Teste_Shared_Preferences", "isRunning=False");
                // 非動作中の場合、再送処理
                DataSender.setUserAgent(new WebView(context).getSettings()
                        .getUserAgentString());
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                editor.putBoolean("inRetry", true);
                                editor.commit();
                                DataSender.sendRetryData(context);
                                editor.remove("inRetry");
                                editor.commit();
                            }
                        });
                    }
                });
                thread.start();
            }
        } catch (Exception e) {
            Log.w("sugteleviewer_br", "DoActionReceiver::onReceive:Exception", e);
        }
    }
}
