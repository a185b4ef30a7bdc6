package com.midara;

import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.function.BooleanSupplier;

/** The tests' wait for work that other threads post to the main thread. */
public class MainLooper {
    /** Runs the main looper, meanwhile waiting for other threads' posts, until done holds (5 s at most). */
    public static void runUntil(BooleanSupplier done) {
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            main.poll(50);
            main.idle();
        }
    }
}
