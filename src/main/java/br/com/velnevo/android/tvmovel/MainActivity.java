package br.com.velnevo.android.tvmovel;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import java.util.Calendar;

public class MainActivity extends Activity implements android.view.View.OnClickListener {

    private WebView webView;
    private CheckBox guardCheckBox;
    private Button startButton;
    private AlertDialog accessibilityOnDialog = null;
    private AlertDialog accessibilityOffDialog = null;
    private final String turnOnAction = "turnOn";
    private final String turnOffAction = "turnOff";
    static boolean launchedOnce = false;

    private int checkAccessibilityService(final String action) {
        Log.i("sugteleviewer_br", "chkAccessibilityServiceRunning");
        int resultService = getAccessibilityState();
        
        if (action != null && action.equals(turnOffAction)) {
            if (resultService >= 1) {
                // NOTE: Prevent double-showing the dialog if there is already one shown.
                if (accessibilityOffDialog == null || !accessibilityOffDialog.isShowing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setCancelable(false);
                    // ユーザーに設定変更を促します
                    builder.setMessage(R.string.warning_msg004);
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    startActivity(intent);
                                }
                            });
                    accessibilityOffDialog = builder.create();
                    accessibilityOffDialog.show();
                }
            }
        } else if (action != null && action.equals(turnOnAction)) {
            if (resultService == 0 || resultService == 1) {
                // NOTE: Prevent double-showing the dialog if there is already one shown.
                if (accessibilityOnDialog == null || !accessibilityOnDialog.isShowing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setCancelable(false);
                    // ユーザーに設定変更を促します
                    if (resultService == 1) {
                        builder.setMessage(R.string.warning_msg005);
                    } else {
                        builder.setMessage(R.string.warning_msg003);
                    }
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    startActivity(intent);
                                }
                            });
                    accessibilityOnDialog = builder.create();
                    accessibilityOnDialog.show();
                    Log.i("MobileWebDiary",
                            "MobileWebDiaryActivity::MobileWebDiaryActivity::onResume: mAccessibilityServiceTurnOnAlertDialog show");
                }
            }
        }
        return resultService;
    }

    /**
     * 開始時刻の7日後を次回アラーム時刻とする
     * 
     * @param startTime 開始時刻 unixtime miliseconds
     * @return 次回アラーム時間の unixtime miliseconds
     */
    public static long nextAlarmTime(final long startTime) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);// 開始時刻
        cal.add(Calendar.DAY_OF_MONTH, 7); // 7日後に
        cal.add(Calendar.MINUTE, 0);
        cal.add(Calendar.SECOND, 0);
        logAlarmTime(cal);
        return cal.getTimeInMillis();
    }

    /**
     * 現在時刻から7日後を次回の起動時刻とする
     */
    private void resetNotificationAlarm() {

        cancelNotificationAlarm();
        final long startTime = System.currentTimeMillis();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "regist", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("StartUpTime", startTime);
        editor.commit();
        final long firstTiming = nextAlarmTime(startTime);
        if (firstTiming > startTime) {
            final Intent go = new Intent(getApplicationContext(), SUG_NotificationAlarmReceiver.class);
            go.setAction("br.com.velnevo.android.tvmovel.notification");
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    0, go, PendingIntent.FLAG_UPDATE_CURRENT);
            final AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, firstTiming,
                    AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    private static void logAlarmTime(Calendar cal) {
        Log.w("sugteleviewer_br", "setNotificationAlarm " + cal.get(Calendar.YEAR) + "/"
                + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + "/"
                + cal.get(Calendar.HOUR) + "/" + cal.get(Calendar.MINUTE));
    }

    /**
     * 通信許可の確認
     * 
     * @param context
     * @return 機内モードでなければtrue
     */
    private boolean checkAirplaneMode(Context context) {
        Log.i("sugteleviewer_br", "MobileWebDiaryActivity::chkNetworkService");
        boolean airplaneModeOn = Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        if (airplaneModeOn) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            // ユーザーに設定変更を促します
            builder.setMessage(R.string.warning_msg002);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    finish();
                }
            }).create().show();
        }
        return !airplaneModeOn;
    }

    private void cancelNotificationAlarm() {
        final Intent go = new Intent(getApplicationContext(), SUG_NotificationAlarmReceiver.class);
        go.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, go,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pendingIntent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exeButton:
                SharedPreferences.Editor e = getApplicationContext().getSharedPreferences("regist",
                Activity.MODE_PRIVATE).edit();
                e.putBoolean("TutorialComp", true);
                e.commit();
                Intent myIntent = new Intent(this, RegistrationActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
                break;
            case R.id.exeButtonTV:
                if (guardCheckBox.isChecked()) {
                    SharedPreferences.Editor editorGuard = getApplicationContext().getSharedPreferences(
                            "regist", Activity.MODE_PRIVATE).edit();
                    editorGuard.putBoolean("TutorialGuardComp", true);
                    editorGuard.commit();
                }
                startTeleviewer();
                break;
            default:
                break;
        }
    }

    private void startTeleviewer() {
        Log.w("sugteleviewer_br", "TeleviewerStart Call");
        setContentView(R.layout.main);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
            if (getApplicationContext()
                    .getSharedPreferences("pref", Context.MODE_PRIVATE)
                    .getInt("accessibilityServiceState", 0) == 2) {
                Toast.makeText(getApplicationContext(), R.string.toast_sendSucceed,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.toast_sendSucceed,
                    Toast.LENGTH_SHORT).show();
        }
        Intent intent = new Intent(MainActivity.this, SUG_TeleviewerActivity.class);
        startActivity(intent);
    }

    private int getAccessibilityState() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "pref", Context.MODE_PRIVATE);
        int resultService = prefs.getInt("accessibilityServiceState", 0);
        Log.w(SUG_TeleviewerActivity.class.getSimpleName(), "isAccessibilityServiceState = " + resultService);
        return resultService;
    }

    private void showUnsupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setCancelable(false);
        builder.setMessage(R.string.error_msg001);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });
        builder.create().show();
    }

    @Override
	protected final void onDestroy() {
		super.onDestroy();
		Log.w("sugteleviewer_br", "MainActivity onDestroy");
	}

	@Override
	protected final void onPause() {
		super.onPause();
		Log.w("sugteleviewer_br", "MainActivity onPause");
	}

	@Override
	protected final void onRestart() {
		super.onRestart();
		Log.w("sugteleviewer_br", "MainActivity onRestart");
	}

	@Override
	protected final void onResume() {
		super.onResume();
		Log.w("sugteleviewer_br", "MainActivity onResume");
		
		// ステータスバーの通知を削除
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.app_name);
		
	}
    
	@Override
    protected final void onStop() {
        super.onStop();
        Log.w("sugteleviewer_br", "MainActivity onStop");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        if (AppConfig.getInstance().getDeviceModel() == DeviceModel.NotSupported) {
            showUnsupportedDialog();
        } else {
        	Log.w("sugteleviewer_br", "MainActivity onCreate");
        	
            if (!checkAirplaneMode(this)) {
                return;
            }

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    "regist", Activity.MODE_PRIVATE);
            
            Log.i("sugteleviewer_br", "bTutorialComp  " + prefs.getBoolean("TutorialComp", false));
            Boolean bTutorialGuardComp = prefs.getBoolean("TutorialGuardComp", false);
            Log.i("sugteleviewer_br", "bTutorialGuardComp  " + bTutorialGuardComp);
            Boolean bsendCheck = prefs.getBoolean("FirstSent", false);
            if (!bsendCheck) {
                Log.i("sugteleviewer_br", "MainActivity::start SUG_NotificationService");
                startService(new Intent(this, SUG_NotificationService.class));
            }

            resetNotificationAlarm();
            int resultService = 0;
            if (AppConfig.getInstance().getReadMode() == ReadMode.READ_ACCESSIBILITY) {
                resultService = checkAccessibilityService(turnOnAction);
                Log.w("sugteleviewer_br", "mainActivity:onCreate resultService " + resultService);
            }

            if (!bsendCheck) {
                Log.w("sugteleviewer_br", "Tutorial start ---------");
                setContentView(R.layout.tutorial);
                webView = (WebView) findViewById(R.id.webView);
                webView.loadUrl("file:///android_asset/index.html");
                startButton = (Button) findViewById(R.id.exeButton);
                startButton.setOnClickListener(this);

            } else {
                if (AppConfig.getInstance().getReadMode() == ReadMode.READ_ACCESSIBILITY) {
                    if(resultService != 0){
                        if (bTutorialGuardComp || !AppConfig.getInstance().hasRegistrationId()) {
                            startTeleviewer();
                        } else {
                            // ガード画面
                            String registrId = AppConfig.getInstance().getRegistrationId();

                            setContentView(R.layout.tutorialguard);
                            webView = (WebView) findViewById(R.id.webView);
                            webView.loadUrl(registrId);

                            guardCheckBox = (CheckBox) findViewById(R.id.checkBox);

                            Button exeButtonTV = (Button) findViewById(R.id.exeButtonTV);
                            exeButtonTV.setOnClickListener(this);
                        }
                    }
                } else {
                    startTeleviewer();
                }
            }
        }
    }

}
