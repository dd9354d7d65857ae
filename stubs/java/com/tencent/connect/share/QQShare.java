package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * Stand-in for the QQ SDK's share. No QQ app is installed here: a share with a target URL is
 * answered as done, one without as an error (-6, as QQ refuses it), and its title is written to
 * the log under the tag "QQ"; what it shares is printed in a "== Shared to QQ" line.
 */
public class QQShare {
    public QQShare(Context context, QQToken token) {
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        String targetUrl = params.getString("targetUrl");
        if (targetUrl == null || targetUrl.isEmpty()) {
            listener.onError(new UiError(-6, "targetUrl is empty", null));
            return;
        }
        Log.i("QQ", "share " + params.getString("title") + " " + targetUrl + " cflag " + params.getInt("cflag"));
        System.out.println("== Shared to QQ (cflag " + params.getInt("cflag") + "): " + params.getString("title") + " | "
                + params.getString("summary") + " | " + targetUrl + " | image: "
                + (params.getString("imageUrl") != null || params.getString("imageLocalUrl") != null ? "yes" : "no"));
        listener.onComplete("{\"ret\":0}");
    }
}
