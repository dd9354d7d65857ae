/*
 * Converts a multimap of parameters into form pairs and starts an HttpFetchTask on the thread pool
 * from the constructor, so creating a subclass instance sends the request. A null param map skips
 * everything: no cache keys are set, no request runs and onResult is never called from here.
 */
package me.weltator.android.header;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import android.os.AsyncTask;

import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 上层更直接的一个调用处
 * 通过新建一个 HttpFetchTask(@extends AsyncTask)
 * 来处理对http请求的封装
 *
 * 在异步请求结束后，会将结果通过 onResult 通知各个 视图层
 */
public abstract class CachedHttpTask<Res> extends BaseHttpTask<Res> {

    /**
     * Holds one pair per key-value combination; stays null when param was null.
     */
    List<NameValuePair> params;

    public CachedHttpTask(String url, SetMultimap<String, String> param, String readCacheKey, String writeCacheKey) {
        super(url);
        if (param != null) {
            this.readCacheKey = readCacheKey;
            this.writeCacheKey = writeCacheKey;
            this.params = new ArrayList<NameValuePair>(param.size());
            for (String k : param.keySet()) {
                Set<String> vSet = param.get(k);
                // Null keys and null value sets are skipped; a key with values a and b yields two
                // pairs.
                if (k != null && vSet != null) {
                    for (String v : vSet) {
                        params.add(new BasicNameValuePair(k, v));
                    }
                }
            }
            // Runs on the thread pool, so several tasks can proceed in parallel instead of
            // queueing on AsyncTask's serial executor.
            new HttpFetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }
}
