package com.meiqia.client.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具
 */
public class TimeUtils {

    /**
     * 服务器的时间格式, 秒以后的部分(如 .123456)不解析
     */
    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static Date getDateFromString(String time) {
        if (time == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String parseLongToTime(long timeInMillis) {
        return new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US).format(new Date(timeInMillis));
    }
}
