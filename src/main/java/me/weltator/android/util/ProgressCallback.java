package me.weltator.android.util;

/**
 * Receives the frames of ViewAnimUtils.runProgressTask, all on the main thread.
 */
public interface ProgressCallback {

    /**
     * The fraction done, from above 0 up to 1, after each step.
     */
    void onProgress(float fraction);

    /**
     * Step number (1-based), the number of steps (never 0) and the milliseconds elapsed.
     */
    void onStep(int step, int stepCount, int elapsedMs);

    void onFinished();
}
