package me.weltator.android.header;

import a.a.a.y;

import android.os.AsyncTask;

import com.b.a.b.aj;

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

    List<y> params;

    /**
     * The request starts from the constructor. With a null param, no cache keys or params are set
     * and nothing runs.
     */
    public CachedHttpTask(String url, aj<String, String> param, String readCacheKey, String writeCacheKey) {
        super(url);
        if (param != null) {
            this.readCacheKey = readCacheKey;
            this.writeCacheKey = writeCacheKey;
            // One pair per key and value, so a key with several values is sent several times.
            this.params = new ArrayList<y>(param.b());
            for (String k : param.f()) {
                Set<String> vSet = param.c(k);
                if (k != null && vSet != null) {
                    for (String v : vSet) {
                        params.add(new a.a.a.k.l(k, v));
                    }
                }
            }
            // The thread pool executor lets several tasks run in parallel instead of one after
            // another.
            new HttpFetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }
}
