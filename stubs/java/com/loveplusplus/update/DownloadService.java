package com.loveplusplus.update;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Replacement for the update library's download service: it downloads the file at the "url"
 * extra into the app's external files folder (the cache folder when there is none) and sends
 * "downlaod_apk_progress_updated" with "progress" (0 to 100) as it goes and
 * "downlaod_apk_completed" with "filePath" at the end, the broadcasts the home screen listens for.
 * With "background" (the default) it sends none and opens the package installer itself at the end.
 */
public class DownloadService extends IntentService {

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        boolean background = intent.getBooleanExtra("background", true);
        File dir = getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getCacheDir();
        File file = new File(dir, fileName(url));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int length = connection.getContentLength();
            int lastProgress = -1;
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int progress = length > 0 ? (int) (done * 100 / length) : 0;
                    if (progress != lastProgress && !background) {
                        lastProgress = progress;
                        sendBroadcast(new Intent("downlaod_apk_progress_updated").putExtra("progress", progress));
                    }
                }
            }
            if (background) {
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file),
                        "application/vnd.android.package-archive").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            sendBroadcast(new Intent("downlaod_apk_progress_updated").putExtra("progress", 100));
            sendBroadcast(new Intent("downlaod_apk_completed").putExtra("filePath", file.getAbsolutePath()));
        } catch (Exception e) {
            Log.e("DownloadService", "download failed: " + url, e);
        }
    }

    /** The last path segment of the URL, or "update.apk". */
    private static String fileName(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        name = query >= 0 ? name.substring(0, query) : name;
        return name.isEmpty() ? "update.apk" : name;
    }
}
