package br.com.velnevo.android.tvmovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    private void topApp(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    private String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void reminderComesAMinuteAfterStartUntilTheAppOpens() throws Exception {
        topApp("com.example.browser");
        ServiceController<SUG_NotificationService> service =
                Robolectric.buildService(SUG_NotificationService.class).create();
        Thread.sleep(50_000);
        assertNull(notifications.getNotification(R.string.app_name));

        Thread.sleep(12_000);
        Notification reminder = notifications.getNotification(R.string.app_name);
        assertEquals(app.getString(R.string.nosendNotification), text(reminder));
        assertEquals(MainActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(notifications.getNotification(R.string.app_name));
        service.destroy();
    }

    @Test
    public void useTvNoticeOnlyWhenRegisteredAndOutsideTheApp() {
        Intent alarm = new Intent("br.com.velnevo.android.tvmovel.notification");
        topApp("com.example.browser");
        new SUG_NotificationAlarmReceiver().onReceive(app, alarm);
        assertNull(notifications.getNotification(1));

        app.getSharedPreferences("regist", Context.MODE_PRIVATE).edit().putBoolean("FirstSent", true).commit();
        topApp(app.getPackageName());
        new SUG_NotificationAlarmReceiver().onReceive(app, alarm);
        assertNull(notifications.getNotification(1));

        topApp("com.example.browser");
        new SUG_NotificationAlarmReceiver().onReceive(app, alarm);
        Notification notice = notifications.getNotification(1);
        assertEquals(app.getString(R.string.notifyUseMobileTV), text(notice));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // from Android 5 on, the task list holds only this app's own tasks: none once it is closed
        app.getSystemService(NotificationManager.class).cancelAll();
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
        new SUG_NotificationAlarmReceiver().onReceive(app, alarm);
        assertEquals(app.getString(R.string.notifyUseMobileTV), text(notifications.getNotification(1)));
    }
}
