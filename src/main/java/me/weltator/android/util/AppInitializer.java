package me.weltator.android.util;

import android.util.Log;

/**
 * Run once the home screen opens: makes the app's folders on external storage, which the
 * draft, recording and list files are written into.
 */
public enum AppInitializer {
    INSTANCE;

    public void init() {
        if (!FileUtils.isExternalStorageReady()) {
            Log.w("AppInitializer", "external storage not mounted");
            return;
        }
        FileUtils.cacheDir.mkdirs();
        for (int i = 0; i < 3; i++) {
            FileUtils.getFolder(i);
            FileUtils.getVideoDir(i).mkdirs();
        }
    }
}
