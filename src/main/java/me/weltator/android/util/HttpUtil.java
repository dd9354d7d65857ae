/*
 * Sends HTTP requests through a fresh Apache HttpClient for each call, made by
 * NetworkHelper.createHttpClient with its fixed timeouts. post sends a UTF-8 form with a ticket
 * header loaded through the stored context, uploadImage sends a multipart image, and
 * downloadBitmap fetches and decodes an image. Network failures are printed and become a null
 * result, so callers must check for null; setContext must run before post.
 */
package me.weltator.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import me.weltator.android.storage.TicketStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public enum HttpUtil {

    INSTANCE;

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the raw response with its entity unread, so the caller must consume it; any status
     * code, error codes included, is passed back as it is.
     */
    public HttpResponse post(String url, List<NameValuePair> params) {
        Log.d("HttpUtil", "post " + url + " -- " + params);
        HttpClient client = NetworkHelper.createHttpClient();
        HttpPost post = new HttpPost(url);
        HttpResponse response = null;
        try {
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            post.setHeader("p", TicketStore.loadTicket(context));
            // Params are encoded in list order as UTF-8, matching the charset given in the
            // Content-Type header.
            post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            response = client.execute(post);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Posts the bytes as a multipart part named "image" with file name temp.jpg to the
     * "service.url" system property plus "/upload", falling back to a built-in base. No ticket
     * header is sent, and null means the request failed.
     */
    public HttpResponse uploadImage(final byte[] data) {
        Log.d("HttpUtil", "uploadImage");
        HttpClient client = NetworkHelper.createHttpClient();
        HttpPost post = new HttpPost(System.getProperty("service.url", "http://image.service.example") + "/upload");
        Log.d("HttpUtil", "http://image.service.example/upload");
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("image", new ByteArrayBody(data, "temp.jpg"));
        HttpEntity entity = builder.build();
        post.setEntity(entity);
        HttpResponse response = null;
        try {
            response = client.execute(post);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("HttpUtil", "upload done.");
        return response;
    }

    /**
     * Returns null when the request fails, the status is not 200 or the body cannot be read;
     * otherwise BitmapFactory decodes the body, and it also gives null for data it cannot decode.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        HttpGet get = new HttpGet(url.toString());

        HttpClient c = NetworkHelper.createHttpClient();
        HttpResponse response = null;
        try {
            response = c.execute(get);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            return null;
        }

        HttpEntity httpEntity = response.getEntity();
        byte[] bytes = null;
        try {
            bytes = EntityUtils.toByteArray(httpEntity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bytes != null) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return bitmap;
    }
}
