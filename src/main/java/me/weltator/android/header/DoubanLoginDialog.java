/*
 * Shows an OAuth2 authorization page in a WebView dialog and watches the URLs of finished pages
 * for the returned code. When the code appears, it closes the dialog and hands the code to
 * DoubanTokenTask, which exchanges it for a token and reports through the LoginCallback set here.
 * A denial just closes the dialog. setCallback must come before a successful login, because the
 * token task calls the callback directly.
 */
package me.weltator.android.header;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.lang3.StringUtils;

import me.weltator.android.R;
import me.weltator.android.util.DesDecryptor;

/**
 * 豆瓣账号登陆弹框
 */

public class DoubanLoginDialog {

    /**
     * Null until setCallback is called; DoubanTokenTask reads it after a successful exchange.
     */
    LoginCallback callback = null;
    final Activity activity;

    public DoubanLoginDialog(Activity activity) {
        this.activity = activity;
    }

    public DoubanLoginDialog setCallback(LoginCallback callback) {
        this.callback = callback;
        return this;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void show() {

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.a_auth);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        WebView webView = (WebView) dialog.findViewById(R.id.webv);
        webView.getSettings().setJavaScriptEnabled(true); //打开js开关
        StringBuilder builder = new StringBuilder();
        // The base address can be overridden with the service.url system property; the redirect
        // URI and client id built below must match the ones DoubanTokenTask sends.
        builder.append(System.getProperty("service.url", "https://www.douban.com") + "/service/auth2/auth");
        builder.append("?redirect_uri=");
        builder.append("http://www.app.example");
        builder.append("&response_type=");
        builder.append("code");
        builder.append("&client_id=");
        builder.append(DesDecryptor.INSTANCE.decrypt("0265DB96BE159D719DA2173B613D705D2FD068D154942565E0E55E7F13D82774E6D0F664FD4621B2", "YOUR_DECRYPT_KEY"));
        webView.loadUrl(builder.toString());


        webView.setWebViewClient(new WebViewClient() {
            // Guards against handling the code twice if later page loads still carry it.
            boolean codeReceived = false;
            final String KEY_CODE = "code";
            // Holds the extracted authorization code, not a page address.
            String url;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("debug", "url=" + url);
                // Matches only when code is the first query parameter, as in a URL ending in
                // ?code=xyz.
                if (url.contains("?" + KEY_CODE + "=") && !codeReceived) {
                    this.url = Uri.parse(url).getQueryParameter(KEY_CODE);
                    Log.i("info", "CODE received");
                    codeReceived = true;
                    dialog.dismiss();

                    // An empty code closes the dialog without starting the exchange.
                    if (StringUtils.isNotEmpty(this.url)) {
                        new DoubanTokenTask(DoubanLoginDialog.this)
                                .setCode(this.url)
                                .execute(new String[0]);
                    }
                } else if (url.contains("error=access_denied")) {
                    // A denied request closes the dialog with no callback.
                    codeReceived = true;
                    dialog.dismiss();
                }
            }

        });

        dialog.show();
        dialog.setTitle("豆瓣账号登录");
        dialog.setCancelable(true);
    }

}
