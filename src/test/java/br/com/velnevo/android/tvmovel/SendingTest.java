package br.com.velnevo.android.tvmovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import stubs.DataCollector;

/** Registering, the queue and its rules, against the data-collection stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SendingTest {

    private static final SimpleDateFormat STAMP = new SimpleDateFormat("yyyyMMddHHmmss");

    private Application app;
    private SharedPreferences pref;
    private HttpServer server;
    private Path records;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
        records = Files.createTempFile("records", ".txt");
        server = DataCollector.start(0, records);
        pref.edit().putString("ServerUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        DataSender.setUserAgent("test-agent");
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        Files.deleteIfExists(records);
    }

    private String received() throws Exception {
        return new String(Files.readAllBytes(records), StandardCharsets.UTF_8);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 15_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A queue time that DataSender finds due for the next half second: 60 s ago, whole seconds. */
    private static String dueStamp() throws InterruptedException {
        while (new Date().getTime() % 1000 > 100) {
            Thread.sleep(5);
        }
        return STAMP.format(new Date(new Date().getTime() - 60_000));
    }

    private void queue(String... dataAndStamps) {
        SharedPreferences.Editor editor = pref.edit().putInt("RetryDataCnt", dataAndStamps.length / 2);
        for (int i = 0; i < dataAndStamps.length / 2; i++) {
            editor.putString("PostData" + (i + 1), dataAndStamps[2 * i]);
            editor.putString("DateTime" + (i + 1), dataAndStamps[2 * i + 1]);
        }
        editor.commit();
    }

    static ShadowAlarmManager.ScheduledAlarm alarmFor(Context context, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (receiver.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private ShadowAlarmManager.ScheduledAlarm retryAlarm() {
        return alarmFor(app, DoActionReceiver.class);
    }

    /** Tutorial button, registration form, then LocationActivity until it finishes. */
    private LocationActivity register() throws Exception {
        ShadowBuild.setModel("XT1069");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.exeButton).performClick();
        assertTrue(app.getSharedPreferences("regist", Context.MODE_PRIVATE).getBoolean("TutorialComp", false));

        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.userName)).setText("Maria Silva");
        ((EditText) form.findViewById(R.id.phoneNumber)).setText("11987654321");
        ((EditText) form.findViewById(R.id.contactEmail)).setText("maria@example.com");
        form.findViewById(R.id.sendButton).performClick();
        assertTrue(form.isFinishing());

        LocationActivity sender = Robolectric.buildActivity(LocationActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        until(sender::isFinishing);
        return sender;
    }

    @Test
    public void registrationReachesTheServer() throws Exception {
        LocationActivity sender = register();

        assertEquals("registerInformation\nMaria Silva\n11987654321\nmaria@example.com\n", received());
        SharedPreferences regist = app.getSharedPreferences("regist", Context.MODE_PRIVATE);
        assertTrue(regist.getBoolean("FirstSent", false));
        assertNull(regist.getString("UserName", null));
        assertNull(regist.getString("ContactEmail", null));
        assertEquals(SUG_NotificationService.class.getName(),
                shadowOf(sender).getNextStoppedService().getComponent().getClassName());
        assertFalse(pref.contains("RetryDataCnt"));
    }

    @Test
    public void registrationIsQueuedWhenTheServerIsDown() throws Exception {
        server.stop(0);
        register();
        until(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.sendfailed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, pref.getInt("RetryDataCnt", 0));
        assertTrue(pref.getString("PostData1", "").startsWith("registerInformation\nMaria Silva\n"));
        assertEquals(STAMP.parse(pref.getString("DateTime1", "")).getTime() + 60_000,
                retryAlarm().getTriggerAtMs());
    }

    @Test
    public void retryAlarmSendsTheQueue() throws Exception {
        new DoActionReceiver().onReceive(app, new Intent(app, DoActionReceiver.class));
        // the retry waits for the main looper: the queue is filled just before, due at that time
        String due = dueStamp();
        queue("registerInformation\nMaria\n", due, "viewingLog\ncanal 5\n", due);
        until(() -> !pref.contains("RetryDataCnt"));

        assertEquals("registerInformation\rMaria\nviewingLog\rcanal 5\n", received());
        assertFalse(pref.contains("PostData1") || pref.contains("PostData2"));
        assertTrue(app.getSharedPreferences("regist", Context.MODE_PRIVATE).getBoolean("FirstSent", false));
        assertEquals(SUG_NotificationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void failedRetryKeepsTheItemAndRemindsAgain() throws Exception {
        server.stop(0);
        new DoActionReceiver().onReceive(app, new Intent(app, DoActionReceiver.class));
        String due = dueStamp();
        queue("registerInformation\nMaria\n", due);
        until(() -> !due.equals(pref.getString("DateTime1", due)));

        assertEquals(1, pref.getInt("RetryDataCnt", 0));
        assertEquals("registerInformation\nMaria\n", pref.getString("PostData1", ""));
        Intent reminder = shadowOf(app).getNextStartedService();
        assertEquals(SUG_NotificationService.class.getName(), reminder.getComponent().getClassName());
        assertEquals(11, reminder.getFlags());
        assertEquals(STAMP.parse(pref.getString("DateTime1", "")).getTime() + 60_000,
                retryAlarm().getTriggerAtMs());
    }

    @Test
    public void retryAlarmWaitsWhileTheAppRuns() throws Exception {
        queue("viewingLog\n", dueStamp());
        pref.edit().putBoolean("isRunningApp", true).commit();
        long before = new Date().getTime();
        new DoActionReceiver().onReceive(app, new Intent(app, DoActionReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        long next = retryAlarm().getTriggerAtMs();
        assertTrue(next >= before + 60_000 && next <= new Date().getTime() + 60_000);
        assertEquals(1, pref.getInt("RetryDataCnt", 0));
        assertEquals("", received());
    }

    @Test
    public void onlyDueItemsGoAndTheRestMoveUp() throws Exception {
        String now = STAMP.format(new Date());
        queue("first\n", now, "second\n", dueStamp(), "third\n", now);
        assertTrue(DataSender.sendRetryData(app));
        assertEquals("second\n", received());
        assertEquals(2, pref.getInt("RetryDataCnt", 0));
        assertEquals("first\n", pref.getString("PostData1", ""));
        assertEquals("third\n", pref.getString("PostData2", ""));
        assertFalse(pref.contains("PostData3"));

        queue("fourth\n", dueStamp(), "fifth\n", STAMP.format(new Date()));
        assertTrue(DataSender.sendRetryData(app));
        assertEquals(1, pref.getInt("RetryDataCnt", 0));
        assertEquals("fifth\n", pref.getString("PostData1", ""));
        assertFalse(pref.contains("PostData2"));

        pref.edit().putBoolean("BootReceiverFlag", true).commit();
        assertTrue(DataSender.sendRetryData(app));
        assertEquals("second\nfourth\nfifth\n", received());
        assertFalse(pref.contains("RetryDataCnt") || pref.contains("BootReceiverFlag"));
    }

    @Test
    public void advanceRetryDatesMovesOldItemsIntoTheLastMinute() throws Exception {
        long now = new Date().getTime();
        String old = STAMP.format(new Date(now - 330_000));
        String recent = STAMP.format(new Date(now - 30_000));
        queue("old\n", old, "recent\n", recent);
        DataSender.advanceRetryDates(app);

        long moved = STAMP.parse(pref.getString("DateTime1", "")).getTime();
        assertTrue(moved >= now - 61_000 && moved < now);
        assertEquals(0, (moved - STAMP.parse(old).getTime()) % 60_000);
        assertEquals(recent, pref.getString("DateTime2", ""));
    }
}
