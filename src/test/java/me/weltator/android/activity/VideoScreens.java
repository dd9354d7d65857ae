package me.weltator.android.activity;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.function.Predicate;

import me.weltator.android.TestSupport;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the video tests share: the screens the app starts, results handed back, and background
 * tasks held until the test lets them run (the phone's parts are in stub.device).
 */
public final class VideoScreens {
    private VideoScreens() {
    }

    /**
     * The next screen the app starts that the test takes, dropping those started before it; the
     * main looper runs meanwhile, for at most about 15 s. Null when none comes.
     */
    public static Intent nextStarted(Predicate<Intent> which) {
        for (int i = 0; i < 5; i++) {
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (which.test(next)) {
                    return next;
                }
            }
            TestSupport.settle();
        }
        return null;
    }

    /** The next screen of this class the app starts (see {@link #nextStarted(Predicate)}). */
    public static Intent nextStarted(Class<? extends Activity> screen) {
        return nextStarted(intent -> intent.getComponent() != null
                && screen.getName().equals(intent.getComponent().getClassName()));
    }

    /** Hands the finished screen's result to the screen that asked for it with request. */
    public static void giveResult(Activity caller, Intent request, Activity finished) {
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Holds the app's background tasks until {@link PausedExecutorService#runAll()}. */
    public static PausedExecutorService holdBackgroundTasks() {
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        return executor;
    }
}
