package me.weltator.android.framework.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.tencent.connect.b.m;

import java.io.File;
import java.io.IOException;

import me.weltator.android.R;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.util.DesDecryptor;
import me.weltator.android.util.HttpUtil;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.ImageUtil;

/**
 * Builds a share bundle for the QQ SDK and sends it from a worker thread. QQShareBuilder sets the
 * fields before share() is called.
 */
public class QQShareHelper {

    /**
     * This field is static, so each new helper replaces the instance used by every earlier one.
     */
    public static m tencent;

    Activity activity = null;

    String title;
    String summary;
    String targetUrl;
    String imageLocalUrl;
    String imageUrl;

    String appName = "Playbox";
    int shareType = 1;
    int shareFlags = 0;

    QQShareHelper(Activity _activity) {

        activity = _activity;

        String token = DesDecryptor.INSTANCE.decrypt("2C0406F9158F750521E99322ECF0C372", "DES_KEY_PLACEHOLDER");
        tencent = com.tencent.connect.b.m.a(token, activity);

        // shareApi is built from tencent, so this line must come after tencent is assigned.
        shareApi = new com.tencent.connect.c.a_2(activity, tencent.a());
    }

    /**
     * Field initializers run before the constructor body. This null therefore never overwrites the
     * value set in the constructor.
     */
    com.tencent.connect.c.a_2 shareApi = null;

    final void share() {

        // The dialog is shown on the calling thread. The worker's finally block dismisses it,
        // whatever the outcome.
        if (activity instanceof BaseActivity)
            ((BaseActivity)activity).showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    log("doShareToQQ");

                    final Bundle bundle = new Bundle();

                    // A single space is sent as the title whenever the check on title holds.
                    bundle.putString("title", b.a.a.a.c.a(title) ? " "
                            : title);
                    bundle.putString("targetUrl", targetUrl);
                    bundle.putString("summary", summary);
                    if (b.a.a.a.c.d(imageLocalUrl))
                        bundle.putString("imageLocalUrl", imageLocalUrl);
                    if (b.a.a.a.c.d(imageUrl)) {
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
                            // If both the cache and the download give no bitmap, the bundled icon
                            // is used, so a file is always written.
                            if (bitmap == null) {
                                bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_263x263);
                            }

                            File temp = new File(Environment.getExternalStorageDirectory(), "Playbox/Temp");
                            temp.mkdirs();
                            temp = new File(temp, System.currentTimeMillis() + ".jpg");
                            String canonicalPath = temp.getCanonicalPath();

                            ImageUtil.INSTANCE.saveAsPng(bitmap, canonicalPath);
                            log(canonicalPath);
                            // This replaces any imageLocalUrl put earlier, so a given imageUrl
                            // wins over a given local path.
                            bundle.putString("imageLocalUrl", canonicalPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    bundle.putString("appName", appName);
                    bundle.putInt("req_type", shareType);
                    bundle.putInt("cflag", shareFlags);

                    shareApi.a(activity, bundle, new com.tencent.tauth.b_2() {

                        @Override
                        public void a() {
                        }

                        @Override
                        public void a(Object arg0) {
                            log("onComplete: " + arg0.toString());
                        }

                        @Override
                        public void a(com.tencent.tauth.c arg0) {
                            log("onError: " + arg0.b + "->"+ arg0.c + "->"+ arg0.a);
                        }
                    });
                } catch (Throwable e) {
                } finally {
                    if (activity instanceof BaseActivity)
                        ((BaseActivity)activity).dismissProgressDialog();
                }
            }
        }).start();
    }

    public void log(String message) {
        Log.d("ShareQQHelper", message);
    }
}
