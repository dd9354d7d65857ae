/*
 * Reports request failures as messages with what 0 and a text to a static Handler shared by all
 * instances; success is ignored, and nothing is sent while the handler is null.
 */
package me.weltator.android.header;

import android.os.Handler;

public class HandlerCallback implements ResponseCallback {
    public static Handler handler;
    @Override
    public void onSuccess() {

    }

    @Override
    public void onError() {
        if (handler != null) {
            handler.obtainMessage(0, "网络错误").sendToTarget();
        }
    }

    @Override
    public void onUnauthorized() {
        if (handler != null) {
            handler.obtainMessage(0, "未授权").sendToTarget();
        }
    }
}
