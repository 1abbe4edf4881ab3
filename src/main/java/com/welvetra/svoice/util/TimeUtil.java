/*
 * Formats times for display: formatDuration turns a millisecond length into minutes and seconds
 * and adds hours once it reaches an hour, and formatDate renders an epoch-millisecond instant with
 * a pattern the caller supplies.
 */
package com.welvetra.svoice.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间帮助类
 */
public class TimeUtil {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static final String[] weekDayNames = {"日", "一", "二", "三", "四", "五", "六"};

    /**
     * 格式化显示时长
     *
     * @param durationMillis 时长毫秒数
     * @return 20:45 或 01:20:45
     */
    public static String formatDuration(long durationMillis) {
        // Zero and negative lengths print as 00:00, and partial seconds are dropped: 3,725,000 ms
        // is 3725 s or 62 minutes, printed as 01:02:05, while 3,599,999 ms stays 59:59.
        if (durationMillis <= 0) {
            return "00:00";
        }
        long seconds = durationMillis / 1000;
        int minute = (int) (seconds / 60);
        if (minute < 60) {
            return String.format(Locale.ROOT, "%02d:%02d", minute, seconds % 60);
        } else {
            return String.format(Locale.ROOT, "%02d:%02d:%02d", minute / 60, minute % 60, seconds % 60);
        }
    }

    /**
     * 格式化时间
     *
     * @param time    时间
     * @param pattern 方式
     * @return 时间字符串
     */
    public static String formatDate(long time, String pattern) {
        // Each call builds its own SimpleDateFormat, so no formatter instance is shared between
        // calls; Locale.ROOT fixes digits and names, the default time zone applies, and an invalid
        // pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(time));
    }
}
