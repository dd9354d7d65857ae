/*
 * Extends MediaPlayer so that, once setVideoInfo has supplied the video, user, key and context,
 * prepare or prepareAsync fetches play info over HTTP on a background thread. That thread parses
 * the offered qualities and opens the highest-priority URL of the lowest quality. Without a video
 * id it falls back to plain MediaPlayer preparation, and a chosen URL containing ".pcm" is wrapped
 * into a loopback proxy URL instead. The asyncPrepare flag, set by the entry points before any
 * source is opened, decides whether openSource prepares synchronously or asynchronously. SDK
 * failures reach the listener from setOnErrorListener as ErrorCode values with extra -1.
 */
package com.bokecc.sdk.mobile.b;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bokecc.sdk.mobile.a.ApiException;
import com.bokecc.sdk.mobile.a.ErrorCode;
import com.bokecc.sdk.mobile.d.HttpUtil;
import com.bokecc.sdk.mobile.d.LogLevel;

/**
 * 支持本地代理播放的MediaPlayer。
 */
public class CachedMediaPlayer extends MediaPlayer {
    /**
     * Kept apart from MediaPlayer's own listener so dispatchError can report SDK-level failures to
     * it.
     */
    private MediaPlayer.OnErrorListener errorListener;
    String secretKey;
    String userId;
    String videoId;
    PlayInfo playInfo;
    TreeMap<Integer, QualityInfo> qualities;
    /**
     * While this stays -1, startProxy returns without opening anything.
     */
    private int proxyPort = -1;
    /**
     * Picks prepareAsync or prepare in openSource; prepare, prepareAsync and playAsync set it
     * before any source is opened.
     */
    private boolean asyncPrepare = false;
    Context context;
    /**
     * Non-null once a ".pcm" URL has been chosen; prepare and prepareAsync then go through
     * startProxy instead of fetching again.
     */
    private String proxyUrl;

    /**
     * 构建请求参数。
     */
    final Map<String, String> buildParams(String videoId, String userId, Context context) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("version", "20140214"); // 版本号
        params.put("videoid", videoId); // 视频ID
        params.put("userid", userId); // 用户id
        params.put("dt", Build.MODEL); // 终端类型
        params.put("osversion", "" + Build.VERSION.SDK_INT); // 操作系统版本
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth(); // 获取屏幕的宽
        int height = wm.getDefaultDisplay().getHeight(); // 获取屏幕的高
        params.put("sw", "" + width); // 屏幕分辨率的宽
        params.put("sh", "" + height); // 屏幕分辨率的高
        params.put("sn", getSerialNumber()); // 设备唯一标识
        return params;
    }


    private void openSource(String url) throws IOException {
        // The data source must be set before MediaPlayer can be prepared.
        super.setDataSource(context, Uri.parse(url));
        if (asyncPrepare) {
            super.prepareAsync();
        } else {
            super.prepare();
        }
    }

    /**
     * 获取点播信息。
     * @param params 请求参数。
     * @param secretKey 用户密钥。
     */
    private void fetchPlayInfo(Map<String, String> params, String secretKey) throws ApiException {
        // These empty objects replace the fields only when no ApiException is thrown, so a JSON
        // parse failure leaves empty qualities, which the background thread reports as
        // NETWORK_ERROR.
        PlayInfo playInfo = new PlayInfo();
        TreeMap<Integer, QualityInfo> qualities = new TreeMap<Integer, QualityInfo>();

        try {
            String resp = HttpUtil.post(System.getProperty("service.url", "http://p.playback.example") + "/servlet/app/playinfo", params, secretKey);
            if (resp == null) {
                throw new ApiException(ErrorCode.NETWORK_ERROR, "Http Connection Fail.");
            }

            JSONObject obj = new JSONObject(resp);

            if (obj.isNull("response")) {
                throw new ApiException(ErrorCode.PROCESS_FAIL, "Http Response Error. " + resp);
            }

            JSONObject response = obj.getJSONObject("response");
            // A result of 0 means the server rejected the request; any other value goes on to
            // parsing.
            int result = response.getInt("result");
            if (0 == result) {
                throw new ApiException(ErrorCode.INVALID_REQUEST, "Invalid Request. " + resp);
            }

            playInfo = new PlayInfo(obj);
            JSONArray jsonQualities = response.getJSONArray("qualities");
            for (int i = 0; i < jsonQualities.length(); i++) {
                JSONObject jsonQuality = jsonQualities.getJSONObject(i);
                QualityInfo qualityInfo = new QualityInfo(jsonQuality);
                // Keyed by the numeric quality, so the TreeMap orders qualities ascending and a
                // repeated quality keeps its last entry.
                qualities.put(jsonQuality.getInt("quality"), qualityInfo);
            }

        } catch (JSONException e) {
            Log.e("PlayInfo", e.getMessage());
        }

        this.playInfo = playInfo;
        this.qualities = qualities;
    }

    /**
     * 异步获取播放信息。
     * @return the started thread, which prepare waits for
     */
    private Thread fetchInBackground() {
        // Runs the fetch and playback off the caller's thread; the returned thread lets prepare
        // join it.
        Thread fetch = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = buildParams(videoId, userId, context);
                    fetchPlayInfo(params, secretKey);

                    // An empty map covers both a server that offers no qualities and a JSON parse
                    // failure in fetchPlayInfo.
                    if (qualities.isEmpty()) {
                        dispatchError(ErrorCode.NETWORK_ERROR);
                        return;
                    }

                    // Starts with the smallest quality key, e.g. 10 when qualities {10, 20} are
                    // offered.
                    playQuality(context, qualities.firstKey());
                } catch (ApiException e) {
                    Log.e("DWMedia:ApiExp", e.getErrorCode() + e.getMessage());
                    dispatchError(e.getErrorCode());
                } catch (IOException e) {
                    dispatchError(ErrorCode.NETWORK_ERROR);
                }
            }
        });
        fetch.start();
        return fetch;
    }

    /**
     * 调用错误处理函数。
     */
    private boolean dispatchError(ErrorCode errorCode) {
        if (errorListener == null) {
            return false;
        }

        // Passes the ErrorCode value as what and -1 as extra; returns false without a listener,
        // otherwise whatever the listener returns.
        return errorListener.onError(this, errorCode.getCode(), -1);
    }

    /**
     * 调用MediaPlayer播放指定质量的视频。
     */
    final void playQuality(Context context, int quality) throws IOException {
        // 优先尝试切换到相同质量
        Entry<Integer, String> firstCopy;
        // Needs qualities loaded by fetchPlayInfo. Example: with qualities {10, 20}, a request for
        // 20 takes the first copy of 20, while a request for 30 falls back to 10.
        if (qualities.containsKey(quality)) {
            firstCopy = qualities.get(quality).getUrlsByPriority().firstEntry();
        } else {
            // Falls back to the lowest quality when the requested one is not offered.
            quality = qualities.firstKey();
            QualityInfo firstQuality = qualities.firstEntry().getValue();
            if (firstQuality == null || firstQuality.getUrlsByPriority().isEmpty()) {
                Log.e("DWMediaPlayer", "视频无播放节点，请检查视频状态。");
                return;
            }
            firstCopy = firstQuality.getUrlsByPriority().firstEntry();
        }
            
        if (firstCopy == null) {
            Log.e("DWMediaPlayer", "视频无播放节点，请检查视频状态。");
            return;
        }
        // Records the quality and copy priority actually used in playInfo before the source is
        // opened.
        playInfo.setQuality(quality);
        playInfo.setPriority(firstCopy.getKey());

        // The version is URL-encoded as UTF-8 and appended as an extra query parameter.
        String url = firstCopy.getValue() + "&version=" + URLEncoder.encode(HttpUtil.version, "UTF-8");
        if (HttpUtil.logLevel == LogLevel.DETAIL) {
            Log.i("play url", url);
        }
        // A URL containing ".pcm" plays through the local proxy; any other URL opens directly.
        if (url.indexOf(".pcm") < 0) {
            openSource(url);
        } else {
            proxyUrl = url;
            startProxy();
        }
    }

    /**
     * 当媒体源为PCM类型时，通过本地代理地址播放。
     */
    private void startProxy() throws IOException {
        if (proxyPort == -1) {
            return;
        }

        proxyUrl = "http://127.0.0.1:".concat(proxyPort + "/?").concat("url=").concat(HttpUtil.encodeUrl(proxyUrl));
        openSource(proxyUrl);
    }

    /**
     * 以字符串的形式返回硬件序列号。
     */
    private String getSerialNumber() {
        String serialNumber;
        int sdkVersion = Build.VERSION.SDK_INT;
        // Above API level 8 Build.SERIAL is used; older levels read the ro.serialno property
        // through Build.getString called by reflection; any reflection failure yields an empty
        // string.
        if (sdkVersion > 8) {
            serialNumber = Build.SERIAL;
        } else {
            try {
                Class<?> c = Class.forName("android.os.Build");
                Method get = c.getDeclaredMethod("getString", Class.forName("java.lang.String"));
                if (!get.isAccessible()) {
                    get.setAccessible(true);
                }
                serialNumber = (String) get.invoke(new Build(), "ro.serialno");
            } catch (IllegalAccessException e) {
                Log.e("SerialNumber Error", e.getMessage());
                serialNumber = "";
            } catch (InvocationTargetException e) {
                Log.e("SerialNumber Error", e.getMessage());
                serialNumber = "";
            } catch (NoSuchMethodException e) {
                Log.e("SerialNumber Error", e.getMessage());
                serialNumber = "";
            } catch (ClassNotFoundException e) {
                Log.e("SerialNumber Error", e.getMessage());
                serialNumber = "";
            }
        }

        return serialNumber;
    }

    /**
     * 获取质量列表。
     * @return Map<String, Integer>
     */
    public Map<String, Integer> getQualityMap() {
        // Returns null until play info has been fetched; entries iterate in ascending key order,
        // so two qualities with the same description keep only the higher key.
        Map<String, Integer> list = null;

        if (this.qualities != null) {
            list = new HashMap<String, Integer>();
            for (Entry<Integer, QualityInfo> item : this.qualities.entrySet()) {
                list.put(item.getValue().getDescription(), item.getKey());
            }
        }

        return list;
    }

    /**
     * 异步播放指定质量的视频。
     * @param context Context
     * @param quality int
     */
    public void playAsync(Context context, int quality) throws IOException {
        // Forces asynchronous prepare; qualities must already be loaded or playQuality cannot pick
        // a source.
        this.asyncPrepare = true;
        playQuality(context, quality);
    }

    /**
     * 设置视频信息
     */
    public void setVideoInfo(String videoId, String userId, String secretKey, Context context) {
        this.videoId = videoId;
        this.userId = userId;
        this.secretKey = secretKey;
        this.context = context;
    }

    @Override
    public void prepare() throws IOException {
        // Cleared so that openSource, run later on the background thread, uses synchronous
        // prepare.
        asyncPrepare = false;

        if (proxyUrl != null) {
            // 通过本地代理播放
            startProxy();
        } else if (videoId == null) {
            // 播放本地资源
            Log.i("DWMediaPlayer", "local play.");
            super.prepare();
        } else {
            // 获取点播信息并播放; waits for it, so the source is prepared when prepare returns
            try {
                // Blocks until the source is fetched and prepared, or until the thread has
                // reported an error through the listener; an interrupt becomes an
                // InterruptedIOException.
                fetchInBackground().join();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    }

    @Override
    public void prepareAsync() {
        // In the video id branch this returns at once, and the source is prepared later on the
        // background thread.
        asyncPrepare = true;

        if (proxyUrl != null) {
            // 通过本地代理播放
            try {
                startProxy();
            } catch (IOException e) {
                // IO failures here are only logged, because prepareAsync declares no checked
                // exception.
                Log.e("DWMediaPlayer error", e.getMessage());
            }
        } else if (videoId == null) {
            // 播放本地资源
            Log.i("DWMediaPlayer", "local play.");
            super.prepareAsync();
        } else {
            // 异步获取点播信息并播放
            fetchInBackground();
        }
    }


    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
        // Forwarding keeps the listener wired to MediaPlayer's own errors as well.
        super.setOnErrorListener(listener);
    }
}
