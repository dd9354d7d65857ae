package me.weltator.android.util;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public enum StringUtil {
    INSTANCE;

    /**
     * The items joined with the separator: ["a","b"] and "," give "a,b".
     */
    public static String join(List<String> items, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(items.get(i));
        }
        return builder.toString();
    }

    /**
     * Section text as shown: Windows and old Mac line breaks become "\n" and trailing blanks
     * and line breaks are dropped. Null stays null.
     */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        String result = text.replace("\r\n", "\n").replace('\r', '\n');
        int end = result.length();
        while (end > 0 && Character.isWhitespace(result.charAt(end - 1))) {
            end--;
        }
        return result.substring(0, end);
    }

    /**
     * The image host answers an upload with {"url":"..."}; this gives that url, or null when the
     * answer is not such an object.
     */
    public String parseUploadResult(String response) {
        try {
            JSONObject json = JSON.parseObject(response);
            return json == null ? null : json.getString("url");
        } catch (JSONException e) {
            Log.e("StringUtil", "bad upload answer: " + response);
            return null;
        }
    }

    /**
     * At most maxLength characters; a longer text is cut and gets "..." appended.
     */
    public String shorten(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength) + "...";
    }
}
