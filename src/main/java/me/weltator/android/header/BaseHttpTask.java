/*
 * Turns an HTTP response into a typed result. handleResponse reports the status to a
 * ResponseCallback and, for status 200, hands the body to parseCache. parseCache splits the JSON
 * into meta and data objects and passes them to the parseData hook. It also parses cached text,
 * and on a success code it writes the raw JSON to a file named by writeCacheKey plus the stored
 * ticket. Subclasses supply onResult and may override parseData, whose default returns null.
 */
package me.weltator.android.header;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import me.weltator.android.MyApplication;
import me.weltator.android.net.error.Meta;
import me.weltator.android.net.error.MetaMapper;
import me.weltator.android.net.error.ResultCode;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.FileUtils;

/**
 *
 * 对http请求的一个附加缓存处理层
 *
 * 在异步请求结束后，会将结果通过 onResult 通知各个 视图层
 *
 */
public abstract class BaseHttpTask<Res> {

    protected String url;
    protected String readCacheKey;  //读缓存的键
    protected String writeCacheKey; //写缓存的键

    public BaseHttpTask(String url) {
        this.url = url;
    }

    /**
     * Receives the parsed result, which is null after any failure; HttpFetchTask calls it from
     * onPostExecute on the main thread.
     */
    public abstract void onResult(Res result);
    /**
     * Hook for subclasses; data is null when the meta code is not Success or the key is absent.
     */
    public Res parseData(Meta meta, Map<String, Object> data) {
        return null;
    }

    protected Res handleResponse(HttpResponse response, ResponseCallback callback) {
        Res result = null;

        // A null response counts as an error and yields null.
        if (response == null) {
            callback.onError();
        } else {
            int statusCode = response.getStatusLine().getStatusCode();
            // The callback runs before the body is read, so onSuccess fires even if parsing later
            // fails; 401 and any other non-200 code return null.
            switch (statusCode) {
                case 200:
                    callback.onSuccess();
                    break;
                case 401:
                    callback.onUnauthorized();
                    break;
                default:
                    callback.onError();
                    break;
            }
            if (statusCode == 200) {
                try {
                    String json = EntityUtils.toString(response.getEntity());
                    result = parseCache(json);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 解析记录
     */
    Res parseCache(String json) {
        Res res = null;

        try {
            if (!StringUtils.isBlank(json)) {
                // Any exception while parsing or handling the JSON ends in the catch below, which
                // returns null.
                HashMap<String, HashMap<String, Object>> jsonMap = JSON.parseObject(json,
                        new TypeReference<HashMap<String, HashMap<String, Object>>>() {
                }, new Feature[0]);
                if (jsonMap != null) {
                    // A missing meta key defaults to Meta.NOT_FOUND.
                    Meta meta = Meta.NOT_FOUND;
                    HashMap<String, Object> data = null;
                    if (jsonMap.containsKey("meta")) {
                        meta = (new MetaMapper(jsonMap.get("meta"))).toMeta();
                    }
                    if (jsonMap.containsKey("data")) {
                        data = jsonMap.get("data");
                    }

                    if (meta.getCode() == ResultCode.Success.getCode()) {
                        // Only successful responses are cached, under writeCacheKey followed by
                        // the stored ticket, so each ticket gets its own file; a cache hit parsed
                        // here is written again.
                        if (writeCacheKey != null) {
                            FileUtils.writeText(json, writeCacheKey +
                                    TicketStore.loadTicket(MyApplication.appContext));
                        }
                        res = parseData(meta, data);
                    } else {
                        Log.e("HttpHelperAbs", "HTTP " + url + " --> error with desc:" + meta.getDesc());
                        // Errors still reach parseData, so subclasses can see the meta, but
                        // without data.
                        res = parseData(meta, null);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = null;
        }
        return res;
    }
}
