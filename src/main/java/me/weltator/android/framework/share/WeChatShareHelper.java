/*
 * Sends a webpage message to WeChat through the Tencent mm SDK. The fields are filled by
 * WeChatShareBuilder, and share does all its work on a new thread. It decrypts a fixed app id
 * string, creates and registers an IWXAPI, and builds a webpage message with title, description
 * and JPEG thumbnail bytes. It then sends the message with the chosen scene and detaches the API.
 * No loading indicator is shown, and any throwable is logged only at debug level.
 */
package me.weltator.android.framework.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import me.weltator.android.R;
import me.weltator.android.util.DesDecryptor;
import me.weltator.android.util.HttpUtil;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.ImageUtil;

public class WeChatShareHelper {

    Context context = null;

    String title;
    String description;
    String targetUrl;
    String imageUrl;
    int scene = 0;

    WeChatShareHelper(Context _context) {
        context = _context;
    }

    /**
     * Created anew on each share call and detached right after sending.
     */
    com.tencent.mm.sdk.openapi.IWXAPI wxApi;
    final void share() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String WX_APPID = DesDecryptor.INSTANCE.decrypt("5FE6F90146F12A10ED31D7D74A3B5DAF7E06C8DB4E9F7292", "DES_KEY_PLACEHOLDER");

                    wxApi = com.tencent.mm.sdk.openapi.WXAPIFactory.createWXAPI(context.getApplicationContext(), WX_APPID, true);
                    boolean regWatcher = wxApi.registerApp(WX_APPID);
                    log("regester wechat:" + regWatcher);

                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = targetUrl;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title;
                    msg.description = description;

                    Bitmap bmp = null;

                    // A cached image is shrunk with compressImage to 200 by 200. A downloaded one
                    // asks the server for ?w=200 and is used as returned. The bundled icon is used
                    // when both are null.
                    if (imageUrl != null) {
                        Bitmap originBitmap = ImageLoader.INSTANCE.getCachedBitmap(imageUrl);
                        if (originBitmap != null) {
                            Log.d("DEBUG", "load thumb from cache");
                            bmp = ImageUtil.INSTANCE.compressImage(originBitmap, 200.0F, 200.0F);
                        } else {
                            bmp = HttpUtil.INSTANCE.downloadBitmap(imageUrl + "?w=200");
                        }
                    }
                    if (bmp == null) {
                        bmp = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.icon_263x263);
                    }

                    Log.d("DEBUG", "thumb size:" + bmp.getByteCount());

                    msg.thumbData = ImageUtil.INSTANCE.toJpegBytes(bmp);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The current time in milliseconds serves as the request's transaction id.
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    req.scene = scene;
                    boolean sendResult = wxApi.sendReq(req);
                    wxApi.detach();
                    log("send to wechat:" + sendResult);
                } catch (Throwable e) {
                    Log.d("DEBUG", "share wechat:" + e.getLocalizedMessage());
                }
            }
        }).start();
    }

    public void log(String message) {
        Log.d("ShareWeChatHelper", message);
    }
}
