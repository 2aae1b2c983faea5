package br.com.velnevo.android.tvmovel;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * アクセシビリティサービス: 前面のアプリを読み取り、SUG_LayerService に知らせる
 */
public class SUG_EventHandlerService extends AccessibilityService {

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.w("sugteleviewer_br", "SUG_EventHandlerService onServiceConnected");
        storeState(2);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.w("sugteleviewer_br", "SUG_EventHandlerService onUnbind");
        storeState(1);
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            return;
        }
        // TVアプリが前面なら表示、それ以外なら消去
        if (String.valueOf(event.getPackageName()).equals(AppConfig.getInstance().getTvPackageName())) {
            sendBroadcast(new Intent("br.com.velnevo.android.tvmovel.ACTION_SCREEN_TV"));
        } else {
            sendBroadcast(new Intent("br.com.velnevo.android.tvmovel.ACTION_SCREEN_OTHER"));
        }
    }

    @Override
    public void onInterrupt() {
    }

    private void storeState(int state) {
        getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                .putInt("accessibilityServiceState", state).commit();
    }
}
