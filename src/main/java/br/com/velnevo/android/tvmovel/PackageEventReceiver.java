package br.com.velnevo.android.tvmovel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * パッケージイベントをBroadcastReceiverで拾い、初回送信前ならSUG_NotificationServiceをStartする
 */
public class PackageEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences settings = context.getApplicationContext().getSharedPreferences(
                "regist", Context.MODE_PRIVATE);
        Boolean isNotFirst = settings.getBoolean("FirstSent", false);

        if (!isNotFirst) {
            Intent serviceIntent = new Intent(context, SUG_NotificationService.class);
            serviceIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.startService(serviceIntent);
        }
    }
}
