/*
 * Shares text plus an image to Weibo through the Sina SDK. The fields are filled by
 * WeiboShareBuilder. share shows loading on a BaseActivity, then works on a new thread. It
 * decrypts a fixed app key string, creates and registers the share API, resolves a bitmap,
 * composes the text and sends a multi-message. Loading is hidden in finally, and any throwable is
 * logged.
 */
package me.weltator.android.framework.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.List;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import me.weltator.android.R;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.util.DesDecryptor;
import me.weltator.android.util.HttpUtil;
import me.weltator.android.util.ImageLoader;

public class WeiboShareHelper {

    Activity activity = null;
    List<String> hashTags;
    String text;
    String link;

    String imageUrl;

    WeiboShareHelper(Activity _activity) {
        activity = _activity;
    }

    final void share() {

        if (activity instanceof BaseActivity)
            ((BaseActivity)activity).showLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String appKey = DesDecryptor.INSTANCE.decrypt("B4B738D75EE049A7DF7F8607311EFEE2", "DES_KEY_PLACEHOLDER");
                    IWeiboShareAPI weiboApi = WeiboShareSDK.createWeiboAPI(activity, appKey);
                    boolean ret = weiboApi.registerApp();
                    log("register to weibo:" + ret);

                    Bitmap bmp = null;

                    // A cached image is used at full size, unlike the other helpers. A download
                    // asks for ?w=400. The bundled icon is used when neither gives a bitmap.
                    if (imageUrl != null) {
                        Bitmap originBitmap = ImageLoader.INSTANCE.getCachedBitmap(imageUrl);
                        if (originBitmap != null) {
                            Log.d("DEBUG", "load thumb from cache");
                            bmp = originBitmap;
                        } else {
                            bmp = HttpUtil.INSTANCE.downloadBitmap(imageUrl + "?w=400");
                        }
                    }
                    if (bmp == null) {
                        bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_263x263);
                    }

                    ImageObject imageObject = new ImageObject();
                    imageObject.setImageObject(bmp);

                    WeiboMultiMessage multi = new WeiboMultiMessage();

                    // The tags go between the text and the link with no separators. For example,
                    // text "Hi", tags [a, b] and link "L" give "Hi#a##b#L".
                    TextObject textObject = new TextObject();
                    textObject.text = text;
                    if (hashTags != null) {
                        for (String tag : hashTags) {
                            textObject.text += "#" + tag + "#";
                        }
                    }
                    textObject.text += link;

                    multi.textObject = textObject;
                    multi.mediaObject = imageObject;

                    SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                    request.transaction = String.valueOf(System.currentTimeMillis());
                    request.multiMessage = multi;

                    // The send result is only logged and is not reported to the caller.
                    boolean sendResult = weiboApi.sendRequest(request);
                    log("send to weibo:" + sendResult);
                } catch (Throwable e) {
                    Log.e("ShareWeiboHelper", "share to weibo failed", e);
                } finally {
                    if (activity instanceof BaseActivity)
                        ((BaseActivity)activity).hideLoading();
                }
            }
        }).start();
    }

    public void log(String message) {
        Log.d("ShareWeiboHelper", message);
    }
}
