package com.example.gpsbo.frutandveg.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start, not a test: plays Android's part under Robolectric. It launches the manifest's
 * LAUNCHER activity, runs the main looper until the loader finishes and asks for the next screen, starts that
 * screen with the loader's intent, prints two pages of the slideshow and exits. Run it with the
 * stand-in server of stubs/ up (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity loader = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        MainLooper.runUntil(loader::isFinishing, 120000);
        Intent next;
        do {
            // The storage permission request (no answer comes, as when its prompt is left open),
            // then the next screen.
            next = shadowOf(loader).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        if (next == null) {
            System.out.println(((TextView) loader.findViewById(R.id.downcount)).getText()
                    + ": the loader opened nothing (is the stand-in server running? see README)");
            return;
        }
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        printPage(screen, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        printPage(screen, 2);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void printPage(Activity screen, int page) {
        System.out.println("Page " + page + ":");
        for (int slot = 1; slot <= 6; slot++) {
            System.out.println("  " + slot + ": " + text(screen, "friutsName" + slot) + " | "
                    + text(screen, "fruitsPrice" + slot) + " | " + text(screen, "fruitsUnit" + slot) + " | image: "
                    + (((ImageView) screen.findViewById(id(screen, "fruitsImage" + slot))).getDrawable() != null ? "yes" : "no"));
        }
    }

    private static CharSequence text(Activity screen, String name) {
        return ((TextView) screen.findViewById(id(screen, name))).getText();
    }

    private static int id(Activity screen, String name) {
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }
}
