/*
 * Sends named API calls through CachedHttpTask and turns each result into at most one callback.
 * The URL is the service.url system property, or a default base, followed by "/" and the api name.
 * A success code passes the data to onSuccess wrapped in a DataMap. An unauthorized code, when a
 * ticket is stored, clears it and restarts at LauncherActivity without calling the callback. Any
 * other result, including a missing meta, goes to onError.
 */
package me.weltator.android.framework;

import android.content.Intent;

import java.util.Map;

import me.weltator.android.MyApplication;
import me.weltator.android.activity.LauncherActivity;
import me.weltator.android.header.CachedHttpTask;
import me.weltator.android.net.error.Meta;
import me.weltator.android.net.error.ResultCode;
import me.weltator.android.storage.TicketStore;

public class ApiClient {

    public static RequestParams newParams() {
        return new RequestParams();
    }

    /**
     * Both outcomes are ignored; the call is only sent.
     */
    public static void request(String api, RequestParams requestParams) {
        requestWithCallback(api, requestParams, new ResponseCallback() {
            @Override
            public void onSuccess(DataMap data) {
            }
            @Override
            public void onError(Meta meta) {
            }
        });
    }

    public static void requestWithCallback(String api, RequestParams requestParams, ResponseCallback callback) {
        // No cache keys are passed, so both are null.
        requestWithCacheKeys(api, requestParams, callback, null, null);
    }

    public static void requestWithCacheKeys(String api, RequestParams requestParams, final ResponseCallback callback,
                                            String cacheKey, String cacheSubKey) {
        new CachedHttpTask<Object>(System.getProperty("service.url", "https://api.service.example") + "/" + api, requestParams.params, cacheKey, cacheSubKey) {

            private Meta meta;
            private Map<String, Object> data;

            // Stores meta and data so onResult can read them; the null returned here is not used
            // by onResult.
            @Override
            public Object parseData(Meta meta, Map<String, Object> data) {
                this.meta = meta;
                this.data = data;
                return null;
            }

            @Override
            public void onResult(Object result) {
                if (meta != null && meta.getCode() == ResultCode.Success.getCode()) {
                    callback.onSuccess(new DataMap(data));
                } else if (meta != null && meta.getCode() == ResultCode.Unauthorized.getCode()) {
                    // With an unauthorized code and no stored ticket, neither callback is called.
                    if (TicketStore.hasTicket()) {
                        TicketStore.clearTicket(MyApplication.appContext);
                        Intent intent = new Intent(MyApplication.appContext, LauncherActivity.class);
                        // NEW_TASK is needed to start an activity from the application context;
                        // CLEAR_TASK drops the current back stack so the launcher is the only
                        // screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        MyApplication.appContext.startActivity(intent);
                    }
                } else {
                    // meta is still null here if parseData never ran.
                    callback.onError(meta);
                }
            }
        };
    }

}
