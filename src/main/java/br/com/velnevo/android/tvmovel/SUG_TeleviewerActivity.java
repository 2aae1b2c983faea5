package br.com.velnevo.android.tvmovel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * オーバーレイを開始し、端末のTVアプリを起動する
 */
public class SUG_TeleviewerActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, SUG_LayerService.class));

        Intent tvIntent = getPackageManager().getLaunchIntentForPackage(
                AppConfig.getInstance().getTvPackageName());
        if (tvIntent != null) {
            startActivity(tvIntent);
        }
        finish();
    }
}
