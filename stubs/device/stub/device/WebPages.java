package stub.device;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the web engine beneath the phone's WebView (Robolectric's loads nothing): the
 * page a WebView is told to load is fetched, its text printed, and the WebView's client is told
 * as a browser tells it: the page started, each redirect offered to shouldOverrideUrlLoading and
 * then followed, the page finished (also when the last address cannot be reached).
 */
public final class WebPages {
    /** The address each web view was last told to load, once it has been loaded. */
    private static final Map<WebView, String> loaded = new WeakHashMap<>();

    private WebPages() {
    }

    /** Loads what the web views of the screen and of its shown dialog have newly been told to load. */
    static void tick(Activity current) {
        if (current != null) {
            load(current.getWindow().getDecorView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            load(dialog.getWindow().getDecorView());
        }
    }

    /** Loads what the web views under the view have newly been told to load. */
    public static void load(View view) {
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url != null && !url.equals(loaded.get(view))) {
                loaded.put((WebView) view, url);
                open((WebView) view, url);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                load(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void open(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (client == null) {
            client = new WebViewClient();
        }
        for (int hops = 0; hops < 10; hops++) {
            client.onPageStarted(web, url, null);
            System.out.println("== Web page: " + url);
            try {
                HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
                page.setInstanceFollowRedirects(false);
                int code = page.getResponseCode();
                String location = page.getHeaderField("Location");
                if (code / 100 == 3 && location != null) {
                    String next = new URL(new URL(url), location).toString();
                    System.out.println("   redirected to " + next);
                    if (client.shouldOverrideUrlLoading(web, next)) {
                        return;
                    }
                    url = next;
                    continue;
                }
                InputStream in = code >= 400 ? page.getErrorStream() : page.getInputStream();
                String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                text = text.replaceAll("(?s)<(script|style).*?</\\1>", " ").replaceAll("<[^>]*>", " ")
                        .replaceAll("\\s+", " ").trim();
                System.out.println("   " + code + " " + (text.length() > 400 ? text.substring(0, 400) + "..." : text));
            } catch (IOException e) {
                System.out.println("   cannot be reached: " + e);
                client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, String.valueOf(e.getMessage()), url);
            }
            client.onPageFinished(web, url);
            return;
        }
    }
}
