package me.weltator.android.activity;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the video tests share: background tasks held until the test lets them run (the phone's
 * parts and the hand on the screen are in stub.device).
 */
public final class VideoScreens {
    private VideoScreens() {
    }

    /** Holds the app's background tasks until {@link PausedExecutorService#runAll()}. */
    public static PausedExecutorService holdBackgroundTasks() {
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        return executor;
    }
}
