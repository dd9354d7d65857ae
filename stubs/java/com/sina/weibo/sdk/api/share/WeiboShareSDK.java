package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Weibo SDK's share entry. No Weibo app is installed here: a request is
 * accepted when it carries a text, and its text is written to the log under the tag "Weibo" and
 * printed, as the phone shows it, in a "== Shared to Weibo" line.
 */
public final class WeiboShareSDK {
    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
                if (request.multiMessage == null || request.multiMessage.textObject == null) {
                    return false;
                }
                Log.i("Weibo", "share " + request.transaction + " " + request.multiMessage.textObject.text);
                System.out.println("== Shared to Weibo: " + request.multiMessage.textObject.text
                        + " | image: " + (request.multiMessage.mediaObject != null && request.multiMessage.mediaObject.image != null ? "yes" : "no"));
                return true;
            }
        };
    }
}
