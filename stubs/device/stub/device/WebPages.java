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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the web engine beneath the phone's WebView (Robolectric's loads nothing): the
 * page a WebView is told to load is fetched, its text printed, and the WebView's client is told
 * as a browser tells it: the page started, each redirect offered to shouldOverrideUrlLoading and
 * then followed, the page finished (also when the last address cannot be reached). A page's form
 * shows its fields (an empty one's placeholder in brackets) and buttons; the person types into a
 * field and taps a button, which posts the form as a browser does. The hosts of
 * -Dstub.device.hosts (default site.example, the app's web site) are this machine, as a hosts
 * file points them: they are answered by the backend stand-in at service.url.
 */
public final class WebPages {
    /** The address each web view was last told to load, once it has been loaded. */
    private static final Map<WebView, String> loaded = new WeakHashMap<>();
    /** The page each web view shows: its address, its HTML, and what was typed into its fields. */
    private static final Map<WebView, Page> pages = new WeakHashMap<>();
    private static final Pattern INPUT = Pattern.compile("<input\\b([^>]*)>");

    private static final class Page {
        final String url;
        final String html;
        final Map<String, String> typed = new HashMap<>();

        Page(String url, String html) {
            this.url = url;
            this.html = html;
        }
    }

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
                open((WebView) view, url, null);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                load(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Types text into the field (by name or placeholder) of a page shown on the screen; false when none has it. */
    static boolean type(Activity current, String field, String text) {
        for (WebView web : Screens.all(current.getWindow().getDecorView(), v -> v instanceof WebView, WebView.class, true)) {
            Page page = pages.get(web);
            Matcher input = page == null ? null : INPUT.matcher(page.html);
            while (input != null && input.find()) {
                if (field.equals(attr(input.group(1), "name")) || field.equals(attr(input.group(1), "placeholder"))) {
                    page.typed.merge(attr(input.group(1), "name"), text, String::concat);
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the button of a page shown on the screen: its form's fields are posted to the form's action; false when no page has it. */
    static boolean tap(Activity current, String button) {
        for (WebView web : Screens.all(current.getWindow().getDecorView(), v -> v instanceof WebView, WebView.class, true)) {
            Page page = pages.get(web);
            Matcher form = Pattern.compile("(?s)<form\\b([^>]*)>(.*?)</form>").matcher(page == null ? "" : page.html);
            while (form.find()) {
                if (form.group(2).matches("(?s).*<button\\b[^>]*>\\s*" + Pattern.quote(button) + "\\s*</button>.*")) {
                    StringBuilder body = new StringBuilder();
                    for (Matcher input = INPUT.matcher(form.group(2)); input.find(); ) {
                        String name = attr(input.group(1), "name");
                        if (name != null) {
                            String value = page.typed.getOrDefault(name, Objects.toString(attr(input.group(1), "value"), ""));
                            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                                    .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
                        }
                    }
                    try {
                        open(web, new URL(new URL(page.url), Objects.toString(attr(form.group(1), "action"), "")).toString(), body.toString());
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /** An attribute's value in a tag's attributes; null when the tag has none. */
    private static String attr(String attributes, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(attributes);
        return m.find() ? m.group(1) : null;
    }

    /** Where an address is fetched from: on a host of -Dstub.device.hosts, the backend stand-in. */
    private static URL served(String url) throws IOException {
        URL address = new URL(url);
        return System.getProperty("service.url") != null
                && Arrays.asList(System.getProperty("stub.device.hosts", "site.example").split(",")).contains(address.getHost())
                ? new URL(System.getProperty("service.url") + address.getFile()) : address;
    }

    @SuppressWarnings("deprecation")
    private static void open(WebView web, String url, String form) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (client == null) {
            client = new WebViewClient();
        }
        for (int hops = 0; hops < 10; hops++) {
            client.onPageStarted(web, url, null);
            System.out.println("== Web page: " + url);
            try {
                HttpURLConnection page = (HttpURLConnection) served(url).openConnection();
                page.setInstanceFollowRedirects(false);
                if (form != null) {
                    // a form sent: posted once, its answer's redirects followed as pages
                    page.setDoOutput(true);
                    page.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    page.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
                    form = null;
                }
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
                String html = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                pages.put(web, new Page(url, html));
                // a field shows what it holds, an empty one its placeholder in brackets
                String text = INPUT.matcher(html).replaceAll(input -> Matcher.quoteReplacement(" " + (attr(input.group(1), "value") != null
                        ? attr(input.group(1), "value") : "[" + attr(input.group(1), "placeholder") + "]") + " "));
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
