package me.weltator.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class ViewAnimUtils {

    /**
     * Frame interval of runProgressTask in milliseconds.
     */
    private static final int FRAME_MS = 16;

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Calls the callback on the main thread once per frame for durationMs: onStep then onProgress
     * for each of the steps (at least one, so a duration of 0 still gives one step), then
     * onFinished. 100 ms gives 6 steps.
     */
    public static void runProgressTask(int durationMs, final ProgressCallback callback) {
        final int stepCount = Math.max(1, durationMs / FRAME_MS);
        final Handler handler = new Handler(Looper.getMainLooper());
        final long start = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            private int step = 0;

            @Override
            public void run() {
                step++;
                callback.onStep(step, stepCount, (int) (SystemClock.uptimeMillis() - start));
                callback.onProgress(step / (float) stepCount);
                if (step < stepCount) {
                    handler.postDelayed(this, FRAME_MS);
                } else {
                    callback.onFinished();
                }
            }
        });
    }

    /**
     * Moves the view to the given translation over durationMs.
     */
    public static void animateTranslation(View view, float translationX, float translationY, int durationMs) {
        view.animate().translationX(translationX).translationY(translationY).setDuration(durationMs).start();
    }

    /**
     * Scales about the centre from one factor to the other and keeps the end scale.
     */
    public static Animation createScaleAnimation(float fromScale, float toScale, int durationMs,
                                                 Animation.AnimationListener listener) {
        ScaleAnimation animation = new ScaleAnimation(fromScale, toScale, fromScale, toScale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(durationMs);
        animation.setFillAfter(true);
        animation.setAnimationListener(listener);
        return animation;
    }
}
