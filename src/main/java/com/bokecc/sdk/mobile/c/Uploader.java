package com.bokecc.sdk.mobile.c;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.bokecc.sdk.mobile.a.ApiException;
import com.bokecc.sdk.mobile.a.ErrorCode;
import com.bokecc.sdk.mobile.d.HttpUtil;
import com.bokecc.sdk.mobile.d.LogLevel;

/**
 * Uploads one video file to the video cloud on a thread of its own. prepare() registers the
 * video (a signed request to servlet/app/uploadinit, answered in XML with the video id and the
 * address for its bytes); upload() asks that address how many bytes it holds and sends the rest
 * in chunks with a Content-Range header, each answered in JSON with the bytes received. So resume()
 * goes on where a pause or a failure left off. The listener, set before start(), hears
 * onProgress after each chunk, onSuccess when all bytes are in, onError on a failure, and
 * onFinish with "success", "pause" or the error code's name when a run ends.
 */
public class Uploader {

    public static final int WAIT = 1;
    public static final int UPLOAD = 2;
    public static final int PAUSE = 3;
    public static final int FINISH = 4;

    private static final int CHUNK_SIZE = 512 * 1024;
    private static final int TIMEOUT = 30000;

    private final UploadInfo uploadInfo;
    private final String apiKey;
    private UploadListener uploadListener;
    private volatile int status = WAIT;
    private volatile Thread worker;
    private long total;
    private long uploaded;

    /**
     * apiKey is the account's secret key, which signs the requests.
     */
    public Uploader(UploadInfo uploadInfo, String apiKey) {
        this.uploadInfo = uploadInfo;
        this.apiKey = apiKey;
    }

    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Registers the video and uploads it.
     */
    public void start() {
        status = UPLOAD;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    prepare();
                    upload();
                }
                catch(ApiException apiException) {
                    // Each failure is logged and mapped to an ErrorCode for reportError: parser
                    // errors become PROCESS_FAIL and I/O errors become NETWORK_ERROR.
                    Log.e("Uploader", "" + apiException.getMessage());
                    reportError(apiException.getErrorCode());
                }
                catch(XmlPullParserException xmlPullParserException) {
                    Log.e("Uploader", "" + xmlPullParserException);
                    reportError(ErrorCode.PROCESS_FAIL);
                }
                catch(IOException ioException) {
                    Log.e("Uploader", "" + ioException);
                    reportError(ErrorCode.NETWORK_ERROR);
                }
            }
        });
        worker.start();
    }

    /**
     * Stops after the chunk being sent.
     */
    public void pause() {
        if (status == UPLOAD) {
            status = PAUSE;
        }
    }

    /**
     * Goes on with a paused or failed upload, without registering it again.
     */
    public void resume() {
        status = UPLOAD;
        final Thread previous = worker;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (previous != null) {
                        previous.join();
                    }
                    if (status == FINISH) {
                        return;
                    }
                    upload();
                }
                catch(InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                }
                catch(IOException ioException) {
                    Log.e("Uploader", "" + ioException);
                    reportError(ErrorCode.NETWORK_ERROR);
                }
                catch(ApiException apiException) {
                    Log.e("Uploader", apiException.getMessage());
                    reportError(apiException.getErrorCode());
                }
            }
        });
        worker.start();
    }

    /**
     * Registers the video with the cloud, which answers
     * &lt;result&gt;&lt;videoid&gt;..&lt;/videoid&gt;&lt;server&gt;..&lt;/server&gt;&lt;/result&gt;
     * or &lt;result&gt;&lt;error&gt;..&lt;/error&gt;&lt;/result&gt;.
     */
    void prepare() throws ApiException, XmlPullParserException, IOException {
        File file = new File(uploadInfo.getFilePath());
        if (!file.isFile()) {
            throw new ApiException(ErrorCode.INVALID_REQUEST, "No file " + file);
        }
        total = file.length();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", uploadInfo.getUserId());
        params.put("title", uploadInfo.getTitle());
        params.put("filename", file.getName());
        params.put("filesize", String.valueOf(total));
        String resp = HttpUtil.post(System.getProperty("service.url", "http://p.playback.example") + "/servlet/app/uploadinit", params, apiKey);
        if (resp == null) {
            throw new ApiException(ErrorCode.NETWORK_ERROR, "Http Connection Fail.");
        }

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(resp));
        Map<String, String> values = new HashMap<String, String>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && !"result".equals(parser.getName())) {
                values.put(parser.getName(), parser.nextText());
            }
        }
        if (values.containsKey("error")) {
            throw new ApiException(ErrorCode.INVALID_REQUEST, values.get("error"));
        }
        if (values.get("videoid") == null || values.get("server") == null) {
            throw new ApiException(ErrorCode.PROCESS_FAIL, "Http Response Error. " + resp);
        }
        uploadInfo.setVideoId(values.get("videoid"));
        uploadInfo.setServer(values.get("server"));
    }

    /**
     * Sends the bytes the server does not hold yet, chunk by chunk, while the status stays
     * UPLOAD.
     */
    void upload() throws ApiException, IOException {
        if (uploadInfo.getServer() == null) {
            throw new ApiException(ErrorCode.INVALID_REQUEST, "Upload not prepared.");
        }
        File file = new File(uploadInfo.getFilePath());
        total = file.length();
        uploaded = send(null, 0, 0);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            byte[] chunk = new byte[CHUNK_SIZE];
            while (uploaded < total && status == UPLOAD && Thread.currentThread() == worker) {
                in.seek(uploaded);
                int length = in.read(chunk, 0, (int) Math.min(CHUNK_SIZE, total - uploaded));
                uploaded = send(chunk, uploaded, length);
                uploadListener.onProgress(total, uploaded, uploadInfo.getVideoId());
            }
        } finally {
            in.close();
        }
        if (uploaded >= total) {
            status = FINISH;
            uploadListener.onSuccess(uploadInfo, 100);
            uploadListener.onFinish("success");
        } else if (Thread.currentThread() == worker) {
            uploadListener.onFinish("pause");
        }
    }

    /**
     * Posts length bytes of chunk as the range starting at offset (no chunk: only asks) and
     * returns the number of bytes the server holds.
     */
    private long send(byte[] chunk, long offset, int length) throws ApiException, IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uploadInfo.getServer()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            if (chunk != null) {
                connection.setRequestProperty("Content-Range",
                        "bytes " + offset + "-" + (offset + length - 1) + "/" + total);
            }
            OutputStream out = connection.getOutputStream();
            if (chunk != null) {
                out.write(chunk, 0, length);
            }
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("upload answered " + connection.getResponseCode());
            }
            String resp = HttpUtil.readText(connection.getInputStream());
            if (HttpUtil.logLevel == LogLevel.DETAIL) {
                Log.i("Uploader", resp);
            }
            JSONObject result = new JSONObject(resp);
            if (result.getInt("result") != 1) {
                throw new ApiException(ErrorCode.PROCESS_FAIL, "Upload refused. " + resp);
            }
            return result.getLong("received");
        } catch (JSONException e) {
            throw new ApiException(ErrorCode.PROCESS_FAIL, "Http Response Error. " + e.getMessage());
        } finally {
            connection.disconnect();
        }
    }

    private void reportError(ErrorCode errorCode) {
        status = PAUSE;
        int progress = total > 0 ? (int) (uploaded * 100 / total) : 0;
        uploadListener.onError(new ApiException(errorCode, "Upload fail."), progress);
        uploadListener.onFinish(errorCode.name());
    }
}
