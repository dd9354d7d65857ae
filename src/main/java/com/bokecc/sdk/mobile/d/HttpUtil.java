package com.bokecc.sdk.mobile.d;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP helpers of the SDK: signed form requests to the video cloud and URL encoding.
 */
public class HttpUtil {

    /** The SDK's version, sent with every play URL. */
    public static String version = "1.0.0";

    public static LogLevel logLevel = LogLevel.GENERAL;

    private static final int TIMEOUT = 10000;

    /**
     * Posts the params, signed with the account's secret key, as a form to url and returns the
     * answer's text; null when the connection fails or the answer is not HTTP 200.
     */
    public static String post(String url, Map<String, String> params, String secretKey) {
        String body = signQuery(params, secretKey);
        if (logLevel == LogLevel.DETAIL) {
            Log.i("HttpUtil", url + " " + body);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("HttpUtil", url + " answered " + connection.getResponseCode());
                return null;
            }
            String text = readText(connection.getInputStream());
            if (logLevel == LogLevel.DETAIL) {
                Log.i("HttpUtil", text);
            }
            return text;
        } catch (IOException e) {
            Log.e("HttpUtil", url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The params as a query string sorted by name, then "time" (seconds) and "hash": the
     * upper-case MD5 of the query up to time followed by "&amp;salt=&lt;secretKey&gt;". A null
     * value is sent empty.
     */
    public static String signQuery(Map<String, String> params, String secretKey) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                String value = param.getValue() == null ? "" : param.getValue();
                query.append(param.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String time = "time=" + System.currentTimeMillis() / 1000;
        query.append(query.length() > 0 ? "&" : "").append(time);
        return query + "&hash=" + md5(query + "&salt=" + secretKey);
    }

    public static String encodeUrl(String url) throws IOException {
        return URLEncoder.encode(url, "UTF-8");
    }

    /** Reads the stream to its end as UTF-8 and closes it. */
    public static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
