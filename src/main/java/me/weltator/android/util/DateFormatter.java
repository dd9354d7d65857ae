package me.weltator.android.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public enum DateFormatter {
    INSTANCE;

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Time of a post, reply or notice relative to now: "刚刚" under a minute (or in the future),
     * then "N分钟前", "N小时前", "N天前" up to a week, and the date after that.
     */
    public String format(long time) {
        long diff = System.currentTimeMillis() - time;
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return (diff / MINUTE) + "分钟前";
        } else if (diff < DAY) {
            return (diff / HOUR) + "小时前";
        } else if (diff < 7 * DAY) {
            return (diff / DAY) + "天前";
        }
        return formatDate(time);
    }

    /**
     * A calendar date such as "1990-01-01"; parseDate reads it back.
     */
    public String formatDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
    }

    /**
     * Midnight of the given "yyyy-MM-dd" date in milliseconds, or 0 if the text is not such a
     * date.
     */
    public long parseDate(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
