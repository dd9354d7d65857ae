/*
 * Loads a CachedHttpTask's result in the background: from the cache file when one is found,
 * otherwise by posting the task's parameters and passing the response to handleResponse. The
 * parsed result goes to the owner's onResult on the main thread.
 */
package me.weltator.android.header;

import org.apache.http.HttpResponse;

import android.os.AsyncTask;

import me.weltator.android.MyApplication;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.HttpUtil;

class HttpFetchTask extends AsyncTask {

    final CachedHttpTask owner;

    HttpFetchTask(CachedHttpTask owner) {
        this.owner = owner;
    }

    protected Object fetchData(Void... params) {
        /**
         * 在开始请求时，会先查找是否有缓存，有则读缓存
         */
        if (owner.readCacheKey != null) {
            String json = FileUtils.readFile(owner.readCacheKey +
                    TicketStore.loadTicket(MyApplication.appContext));
            // Any non-null file content ends the fetch, even if parsing it yields null, and no
            // network request is made.
            if (json != null) {
                return owner.parseCache(json);
            }
        }

        /**
         * 若没有缓存，则发出 http 请求，获取结果
         * 结果的解析在 父类的 handleResponse 里面做
         */
        HttpResponse response = HttpUtil.INSTANCE.post(owner.url, owner.params);
        // The HandlerCallback methods run here on the background thread; their messages reach the
        // handler on its own thread.
        return owner.handleResponse(response, new HandlerCallback());
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchData((Void[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        owner.onResult(o);
        super.onPostExecute(o);
    }
}
