/*
 * Creates Apache HTTP clients with fixed timeouts and checks connectivity through the context
 * given to setContext.
 */
package me.weltator.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public enum NetworkHelper {

    INSTANCE;

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Each call returns a new client that allows 10 s to connect and 15 s of waiting for data.
     */
    public static HttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 15000);
        return new DefaultHttpClient(params);
    }

    /**
     * Needs setContext first; gives true when an active network exists and is connected or
     * connecting, so a network that is still connecting counts as available.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = conn.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting() ? Boolean.TRUE.booleanValue() : Boolean.FALSE.booleanValue();
    }

}
