/*
 * Requires two back presses within 1.5 seconds to exit. The first press shows a toast and arms
 * pressCount, and a delayed reset on the activity's main looper disarms it after 1500 ms. A second
 * press inside that window calls the ExitListener.
 */
package me.weltator.android.header;

import android.app.Activity;
import android.os.Handler;

import me.weltator.android.util.ToastUtil;

public class DoubleBackExit {
    int pressCount; //点击次数
    private ExitListener exitListener;

    public void handleBackPress(Activity activity) {
        if (pressCount == 0) {
            pressCount++;
            ToastUtil.show(activity, "再次点击退出");
            Handler delayHandler = new Handler(activity.getMainLooper());

            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After this reset, the next press counts as a first press again.
                    pressCount = 0;
                }
            }, 1500);
        } else if (pressCount >= 1) {
            // Without a listener, a second press does nothing.
            if (exitListener != null) {
                exitListener.onExit();
            }
        }
    }

    public DoubleBackExit setExitListener(ExitListener exitListener) {
        this.exitListener = exitListener;
        return this;
    }



}
