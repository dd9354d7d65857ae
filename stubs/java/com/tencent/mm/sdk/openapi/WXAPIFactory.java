package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;

/**
 * Stand-in for the WeChat SDK. No WeChat app is installed here, so sendReq does what the WeChat
 * app does when it is done: it opens the app's "&lt;package&gt;.wxapi.WXEntryActivity" with the
 * answer, which handleIntent hands to the activity's handler. A sign-in is answered with the
 * auth code given by the system property "stub.wechat.code" (default "wx-10001"); an empty code
 * answers as a refused sign-in (-4). A share is answered as sent, written to the log under the tag
 * "WeChat" and printed in a "== Shared to WeChat" line.
 */
public final class WXAPIFactory {
    private static final String EXTRA_TYPE = "wxapi_resp_type";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                BaseResp resp;
                if (req instanceof SendAuth.Req) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = System.getProperty("stub.wechat.code", "wx-10001");
                    auth.state = ((SendAuth.Req) req).state;
                    auth.errCode = auth.code.isEmpty() ? -4 : 0;
                    resp = auth;
                } else if (req instanceof SendMessageToWX.Req) {
                    int scene = ((SendMessageToWX.Req) req).scene;
                    WXMediaMessage shared = ((SendMessageToWX.Req) req).message;
                    Log.i("WeChat", "share scene " + scene + " " + shared.title);
                    System.out.println("== Shared to WeChat " + (scene == 1 ? "timeline" : "chat") + ": "
                            + shared.title + " | " + shared.description + " | " + (shared.mediaObject == null ? null : shared.mediaObject.webpageUrl)
                            + " | image: " + (shared.thumbData != null ? "yes" : "no"));
                    resp = new SendMessageToWX.Resp();
                } else {
                    return false;
                }
                resp.transaction = req.transaction;
                Bundle bundle = new Bundle();
                resp.toBundle(bundle);
                Intent intent = new Intent().setClassName(context.getPackageName(),
                        context.getPackageName() + ".wxapi.WXEntryActivity");
                intent.putExtras(bundle);
                intent.putExtra(EXTRA_TYPE, resp instanceof SendAuth.Resp ? "auth" : "message");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                String type = intent.getStringExtra(EXTRA_TYPE);
                if (type == null) {
                    return false;
                }
                BaseResp resp = "auth".equals(type) ? new SendAuth.Resp() : new SendMessageToWX.Resp();
                resp.fromBundle(intent.getExtras());
                handler.onResp(resp);
                return true;
            }

            @Override
            public void detach() {
            }
        };
    }
}
