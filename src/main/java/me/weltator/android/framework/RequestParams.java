/*
 * Builds the parameter set for an API call, starting each instance with the stored ticket, the
 * platform and app details. Version, channel and MAC address are looked up once into static fields
 * on first construction and reused by later instances. Values sit in a set multimap, so a key can
 * hold several distinct values and adding the same pair twice keeps one.
 */
package me.weltator.android.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;

import me.weltator.android.MyApplication;
import me.weltator.android.storage.TicketStore;

public class RequestParams {

    /**
     * Read directly by ApiClient as the request's parameters.
     */
    SetMultimap<String, String> params;

    static String appVersion;
    static String channel;
    static String macAddress;
    static String appVersionCode;

    public RequestParams() {
        params = MultimapBuilder.hashKeys().hashSetValues().build();
        params.put("p", TicketStore.ticket);
        params.put("platform" , "android");

        // A null appVersion means the lookup has not succeeded yet, so a lookup that throws before
        // setting it is tried again on the next instance.
        if (appVersion == null) {
            // Any exception stops the remaining lookups, leaving those fields null, and they are
            // still put below.
            try {
                appVersion = MyApplication.appContext.getPackageManager()
                        .getPackageInfo(MyApplication.appContext.getPackageName(), 0).versionName;
                appVersionCode = MyApplication.appContext.getPackageManager()
                        .getPackageInfo(MyApplication.appContext.getPackageName(), 0).versionCode + "";
                channel = MyApplication.appContext.getPackageManager()
                        .getApplicationInfo(MyApplication.appContext.getPackageName(),
                                PackageManager.GET_META_DATA).metaData.getString("channel");
                // Drops the first character of the channel metadata value.
                channel = channel.substring(1);
                WifiManager wm = (WifiManager)MyApplication.appContext.getSystemService(Context.WIFI_SERVICE);
                macAddress = wm.getConnectionInfo().getMacAddress();
            } catch (Exception e) {
            }

        }

        params.put("appver", appVersion);
        params.put("appvercode", appVersionCode);
        params.put("channel", channel);
        params.put("Device-MAC", macAddress);
    }

    public RequestParams addParam(String key, String value) {
        this.params.put(key, value);
        return this;
    }

    public RequestParams addParam(String key, int value) {
        // Example: addParam("type", 2) stores the string "2".
        this.params.put(key, value + "");
        return this;
    }

}
