package br.com.velnevo.android.tvmovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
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
