package me.weltator.android.util;

public class TimeUtil {

    /**
     * Buckets the time between two millisecond stamps for analytics events, so an event
     * parameter takes only a few values. Example: 95 s gives "1-3分钟".
     */
    public static String formatDuration(long startTime, long stopTime) {
        long seconds = (stopTime - startTime) / 1000;
        if (seconds < 10) {
            return "10秒以内";
        } else if (seconds < 30) {
            return "10-30秒";
        } else if (seconds < 60) {
            return "30秒-1分钟";
        } else if (seconds < 3 * 60) {
            return "1-3分钟";
        } else if (seconds < 10 * 60) {
            return "3-10分钟";
        } else if (seconds < 30 * 60) {
            return "10-30分钟";
        }
        return "30分钟以上";
    }
}
