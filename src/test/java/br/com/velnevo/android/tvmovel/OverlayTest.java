package br.com.velnevo.android.tvmovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The overlays of SUG_LayerService and the reader SUG_EventHandlerService that drives them. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void startOverlays(String model) {
        ShadowBuild.setModel(model);
        Robolectric.buildService(SUG_LayerService.class).create().startCommand(0, 1);
    }

    /** Each overlay on the screen as "x,y". */
    private List<String> overlays() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<String> places = new ArrayList<>();
        for (View view : windows.getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            places.add(params.x + "," + params.y);
        }
        return places;
    }

    @Test
    public void overlaysLeaveWithOtherAppsAndComeBackWithTheTv() {
        startOverlays("SC452TV");
        assertEquals(List.of("0,60", "0,390", "712,390"), overlays());

        app.sendBroadcast(new Intent("br.com.velnevo.android.tvmovel.ACTION_SCREEN_OTHER"));
        assertEquals(List.of(), overlays());

        app.sendBroadcast(new Intent("br.com.velnevo.android.tvmovel.ACTION_SCREEN_TV"));
        assertEquals(List.of("0,60", "0,390", "712,390"), overlays());
    }

    @Test
    public void overlaysAreRebuiltWhenTheScreenTurns() throws Exception {
        startOverlays("GT-I9063T");
        assertEquals(List.of("140,305"), overlays());

        RuntimeEnvironment.setQualifiers("+land");
        long end = System.nanoTime() + 5_000_000_000L;
        while (!overlays().equals(List.of("255,385"))) {
            assertTrue("not rebuilt: " + overlays(), System.nanoTime() < end);
            Thread.sleep(50);
        }
    }

    private static AccessibilityEvent windowOf(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        return event;
    }

    @Test
    public void readerShowsOverlaysOnlyOverTheTvAppAndStoresItsState() {
        startOverlays("XT1069");
        SUG_EventHandlerService reader = Robolectric.setupService(SUG_EventHandlerService.class);
        reader.onServiceConnected();
        assertEquals(2, app.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("accessibilityServiceState", 0));

        reader.onAccessibilityEvent(windowOf("com.example.browser"));
        assertEquals(List.of(), overlays());
        reader.onAccessibilityEvent(windowOf("com.android.mobiletv.app"));
        assertEquals(List.of("1026,415", "1026,172"), overlays());

        reader.onUnbind(new Intent());
        assertEquals(1, app.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("accessibilityServiceState", 0));
    }
}
