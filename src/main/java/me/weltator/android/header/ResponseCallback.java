/*
 * handleResponse notifies it of each HTTP response's outcome.
 */
package me.weltator.android.header;

/**
 * 回调函数
 */
public interface ResponseCallback {
    void onSuccess();
    void onError();
    void onUnauthorized();
}
