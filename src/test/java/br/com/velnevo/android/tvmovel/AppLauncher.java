package br.com.velnevo.android.tvmovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric and prints what its screen shows:
 * mvn test -Dtest=AppLauncher -Dmodel=XT1069 [-Dserver=http://127.0.0.1:8080/]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        ShadowBuild.setModel(System.getProperty("model", "XT1069"));
        String server = System.getProperty("server");
        if (server != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE)
                    .edit().putString("ServerUrl", server).commit();
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("Build.MODEL: " + android.os.Build.MODEL);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("Opens: " + next);
        }
    }

    private static void print(View view) {
        if (view instanceof WebView) {
            System.out.println("Page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
