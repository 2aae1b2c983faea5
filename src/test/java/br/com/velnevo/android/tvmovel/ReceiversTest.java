package br.com.velnevo.android.tvmovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void bootMarksTheQueueForSendingAndSetsTheAlarmsAgain() {
        SharedPreferences pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
        pref.edit().putInt("RetryDataCnt", 1).putString("PostData1", "viewingLog\n").commit();
        long startUpTime = new Date().getTime() - 3 * AlarmManager.INTERVAL_DAY;
        app.getSharedPreferences("regist", Context.MODE_PRIVATE).edit().putLong("StartUpTime", startUpTime).commit();

        long before = new Date().getTime();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(pref.getBoolean("BootReceiverFlag", false));
        ShadowAlarmManager.ScheduledAlarm retry = SendingTest.alarmFor(app, DoActionReceiver.class);
        assertEquals(AlarmManager.RTC, retry.getType());
        assertTrue(retry.getTriggerAtMs() >= before + 30_000
                && retry.getTriggerAtMs() <= new Date().getTime() + 30_000);
        ShadowAlarmManager.ScheduledAlarm notice = SendingTest.alarmFor(app, SUG_NotificationAlarmReceiver.class);
        assertEquals(MainActivity.nextAlarmTime(startUpTime), notice.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, notice.getIntervalMs());
        assertEquals(SUG_NotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void packageEventStartsReminderOnlyBeforeRegistration() {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example"));
        new PackageEventReceiver().onReceive(app, added);
        assertEquals(SUG_NotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        app.getSharedPreferences("regist", Context.MODE_PRIVATE).edit().putBoolean("FirstSent", true).commit();
        new PackageEventReceiver().onReceive(app, added);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
