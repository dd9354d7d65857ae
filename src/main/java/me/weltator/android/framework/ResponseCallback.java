/*
 * Receives a request's outcome: parsed data on success, or the error meta.
 */
package me.weltator.android.framework;

import me.weltator.android.net.error.Meta;

public interface ResponseCallback {

    void onSuccess(DataMap data);
    void onError(Meta meta);

}
