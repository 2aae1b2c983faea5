package br.com.velnevo.android.tvmovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowBuild.setModel("XT1069");
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unsupportedPhoneShowsErrorOnly() {
        ShadowBuild.setModel("GT-UNKNOWN");
        MainActivity activity = start();

        assertEquals(app.getString(R.string.error_msg001), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedService());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void airplaneModeAsksForWirelessSettings() {
        ShadowSettings.setAirplaneMode(true);
        MainActivity activity = start();

        assertEquals(app.getString(R.string.warning_msg002), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedService());
        clickOk();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartRemindsAsksForReaderAndShowsTutorial() {
        MainActivity activity = start();

        assertEquals(SUG_NotificationService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        long startUpTime = app.getSharedPreferences("regist", Context.MODE_PRIVATE).getLong("StartUpTime", 0);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(MainActivity.nextAlarmTime(startUpTime), alarm.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SUG_NotificationAlarmReceiver.class.getName(), fired.getComponent().getClassName());

        assertEquals(app.getString(R.string.warning_msg003), dialogMessage());
        clickOk();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(activity.findViewById(R.id.exeButton).hasOnClickListeners());
    }

    @Test
    public void readerPromptFollowsItsState() {
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                .putInt("accessibilityServiceState", 1).commit();
        start();
        assertEquals(app.getString(R.string.warning_msg005), dialogMessage());

        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                .putInt("accessibilityServiceState", 2).commit();
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void registeredStartShowsGuardOnceThenOpensTheTv() {
        app.getSharedPreferences("regist", Context.MODE_PRIVATE).edit().putBoolean("FirstSent", true).commit();
        Robolectric.setupService(SUG_EventHandlerService.class).onServiceConnected();
        ComponentName tvApp = new ComponentName("com.android.mobiletv.app",
                "com.android.mobiletv.app.activity.FullScreen");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(tvApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(tvApp, launcher);

        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/guard.html", shadowOf(webView).getLastLoadedUrl());
        ((CheckBox) activity.findViewById(R.id.checkBox)).setChecked(true);
        activity.findViewById(R.id.exeButtonTV).performClick();

        assertTrue(app.getSharedPreferences("regist", Context.MODE_PRIVATE).getBoolean("TutorialGuardComp", false));
        assertEquals(app.getString(R.string.toast_sendSucceed), ShadowToast.getTextOfLatestToast());
        Intent televiewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(SUG_TeleviewerActivity.class.getName(), televiewer.getComponent().getClassName());

        SUG_TeleviewerActivity opener = Robolectric.buildActivity(SUG_TeleviewerActivity.class, televiewer)
                .setup().get();
        assertEquals(SUG_LayerService.class.getName(),
                shadowOf(opener).getNextStartedService().getComponent().getClassName());
        assertEquals(tvApp, shadowOf(opener).getNextStartedActivity().getComponent());
        assertTrue(opener.isFinishing());

        MainActivity again = start();
        assertNull(again.findViewById(R.id.checkBox));
        assertEquals(SUG_TeleviewerActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nextAlarmIsSevenDaysOn() {
        Calendar start = Calendar.getInstance(TimeZone.getDefault());
        start.set(2026, Calendar.JULY, 1, 10, 30, 15);
        long seven = MainActivity.nextAlarmTime(start.getTimeInMillis());
        start.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(start.getTimeInMillis(), seven);
    }
}
