/*
 * Shares a link to QQ through the Tencent connect SDK. The constructor decrypts a fixed token
 * string, stores a QQAuth in the static tencent field and builds a QQShare from its token.
 * QQShareBuilder fills the package-private fields before calling share. share shows loading on a
 * BaseActivity, then works on a new thread: it fills a Bundle, turns the thumbnail into a local
 * file, calls shareToQQ, and hides loading in finally.
 */
package me.weltator.android.framework.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.tencent.connect.auth.QQAuth;

import java.io.File;
import java.io.IOException;

import me.weltator.android.R;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.util.DesDecryptor;
import me.weltator.android.util.HttpUtil;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.ImageUtil;
import org.apache.commons.lang3.StringUtils;

public class QQShareHelper {

    /**
     * Static, so each new helper replaces the instance set by earlier ones.
     */
    public static QQAuth tencent;

    Activity activity = null;

    String title;
    String summary;
    String targetUrl;
    String imageLocalUrl;
    String imageUrl;

    /**
     * Defaults sent as appName, req_type and cflag. Of these, only shareFlags is changed by the
     * builder.
     */
    String appName = "Playbox";
    int shareType = 1;
    int shareFlags = 0;

    QQShareHelper(Activity _activity) {

        activity = _activity;

        String token = DesDecryptor.INSTANCE.decrypt("2CC09CE3C1C449643723AC82F5111123", "DES_KEY_PLACEHOLDER");
        tencent = QQAuth.createInstance(token, activity);

        shareApi = new com.tencent.connect.share.QQShare(activity, tencent.getQQToken());
    }

    /**
     * Field initializers run before the constructor body, so this null does not undo the
     * assignment made in the constructor.
     */
    com.tencent.connect.share.QQShare shareApi = null;

    final void share() {

        if (activity instanceof BaseActivity)
            ((BaseActivity)activity).showLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    log("doShareToQQ");

                    final Bundle bundle = new Bundle();

                    // An empty or null title is sent as a single space instead.
                    bundle.putString("title", StringUtils.isEmpty(title) ? " "
                            : title);
                    bundle.putString("targetUrl", targetUrl);
                    bundle.putString("summary", summary);
                    if (StringUtils.isNotBlank(imageLocalUrl))
                        bundle.putString("imageLocalUrl", imageLocalUrl);
                    // For a non-blank imageUrl, the thumbnail comes from the image cache, else a
                    // download with ?w=200, else the bundled icon. It is then written to a Temp
                    // folder on external storage, and its path replaces any imageLocalUrl set
                    // above. An IOException skips the image, but the share still goes on.
                    if (StringUtils.isNotBlank(imageUrl)) {
                        try {
                            Bitmap bitmap = null;
                            if (imageUrl != null) {
                                bitmap = ImageLoader.INSTANCE.getCachedBitmap(imageUrl);
                                if (bitmap != null) {
                                    Log.d("DEBUG", "load thumb from cache");
                                } else {
                                    bitmap = HttpUtil.INSTANCE.downloadBitmap(imageUrl + "?w=200");
                                }
                            }
                            if (bitmap == null) {
                                bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_263x263);
                            }

                            File temp = new File(Environment.getExternalStorageDirectory(), "Playbox/Temp");
                            temp.mkdirs();
                            // A millisecond timestamp names the file, so later shares write new
                            // files rather than reuse one.
                            temp = new File(temp, System.currentTimeMillis() + ".jpg");
                            String canonicalPath = temp.getCanonicalPath();

                            ImageUtil.INSTANCE.saveAsPng(bitmap, canonicalPath);
                            log(canonicalPath);
                            bundle.putString("imageLocalUrl", canonicalPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    bundle.putString("appName", appName);
                    bundle.putInt("req_type", shareType);
                    bundle.putInt("cflag", shareFlags);

                    // The listener only logs the outcome; cancel does nothing.
                    shareApi.shareToQQ(activity, bundle, new com.tencent.tauth.IUiListener() {

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onComplete(Object response) {
                            log("onComplete: " + response.toString());
                        }

                        @Override
                        public void onError(com.tencent.tauth.UiError error) {
                            log("onError: " + error.errorMessage + "->"+ error.errorDetail + "->"+ error.errorCode);
                        }
                    });
                } catch (Throwable e) {
                    // Any throwable is logged, and finally hides the loading indicator whether or
                    // not the share call succeeded.
                    Log.e("ShareQQHelper", "doShareToQQ failed", e);
                } finally {
                    if (activity instanceof BaseActivity)
                        ((BaseActivity)activity).hideLoading();
                }
            }
        }).start();
    }

    public void log(String message) {
        Log.d("ShareQQHelper", message);
    }
}
