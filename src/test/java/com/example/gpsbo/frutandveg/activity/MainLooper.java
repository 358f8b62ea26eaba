package com.example.gpsbo.frutandveg.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs Robolectric's main looper while the app's own threads work, as Android's would run, and
 * moves its clock on with the real time that passes (Picasso's threads wait on that clock).
 */
final class MainLooper {

    /** Returns whether done became true within timeoutMillis. */
    static boolean runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
