package me.weltator.android.util;

import android.content.Intent;
import android.net.Uri;

public class IntentUtil {

    /**
     * The "id" extra, or else the last path segment of the data Uri (a link such as
     * ".../post/123" gives "123"). Null when neither is there.
     */
    public static String getIdFromIntent(Intent intent) {
        String id = intent.getStringExtra("id");
        if (id == null) {
            Uri data = intent.getData();
            if (data != null) {
                id = data.getLastPathSegment();
            }
        }
        return id;
    }
}
