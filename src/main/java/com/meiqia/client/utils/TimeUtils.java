/*
 * Converts between epoch millis, server time text and display text, works out local day boundaries
 * for reports and lists, and inserts header rows into message and conversation lists. Every
 * formatter is a new SimpleDateFormat with Locale.US, so no formatter is shared between threads.
 * All day boundaries come from getZeroTimeDaysAgo and use the device's default time zone. Both
 * refresh methods remove their old header rows before inserting new ones, so they can run again
 * after the list changes.
 */
package com.meiqia.client.utils;

import com.meiqia.client.model.CustomerTime;
import com.meiqia.client.model.MMessage;
import com.meiqia.client.model.TimeMessage;
import com.meiqia.client.stroage.model.Conversation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间工具
 */
public class TimeUtils {

    /**
     * 服务器的时间格式, 秒以后的部分(如 .123456)不解析
     */
    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * 报表请求的起止时间: UTC, 如 2017-05-01T16:00:00Z
     */
    private static final String REQUEST_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * 相邻两条消息相隔超过这么久(毫秒)时, 中间插一行时间
     */
    private static final long TIME_ITEM_INTERVAL = 5 * 60 * 1000;

    /**
     * Null input, or text that doesn't match the pattern, gives null. Parsing stops after the
     * seconds and ignores the rest, and the text is read in the device's time zone.
     */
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

    /**
     * The reverse of getDateFromString: device time zone, no fractional seconds.
     */
    public static String parseLongToTime(long timeInMillis) {
        return new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US).format(new Date(timeInMillis));
    }

    /**
     * 消息、工单等的显示时间, 如 2017-05-01 12:30
     */
    public static String parseTime(long timeInMillis) {
        return format("yyyy-MM-dd HH:mm", timeInMillis);
    }

    /**
     * 对话列表的时间: 今天的只显示时分, 更早的加上月日
     */
    public static String parseTimeForHours(String timeInMillis) {
        // The argument is epoch millis as text; text that isn't a number throws
        // NumberFormatException.
        long time = Long.parseLong(timeInMillis);
        // The end bound is 23:59:59.000. A time such as 23:59:59.500 falls past it and is shown
        // with its month and day.
        if (time >= getTodayZeroTime() && time <= getTodayEndTime()) {
            return format("HH:mm", time);
        }
        return format("MM-dd HH:mm", time);
    }

    /**
     * 报表日期的显示, 如 2017-05-01
     */
    public static String parseShowTime(long timeInMillis) {
        return format("yyyy-MM-dd", timeInMillis);
    }

    public static String parseRequestTimeParam(long timeInMillis) {
        SimpleDateFormat format = new SimpleDateFormat(REQUEST_TIME_FORMAT, Locale.US);
        // UTC is set because the trailing Z states UTC. For example, local midnight in UTC+8 is
        // written as 16:00:00Z on the previous day.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeInMillis));
    }

    /**
     * 服务器的时间(自定义字段 datetime)转为本地显示, 不能解析的原样返回
     */
    public static String partServiceTimeToLocalTime(String serviceTime) {
        Date date = getDateFromString(serviceTime);
        if (date == null) {
            return serviceTime;
        }
        return parseTime(date.getTime());
    }

    /**
     * 停留时长, 如 1小时2分3秒
     */
    public static String parseResidenceTime(int seconds) {
        // For example, 3723 seconds gives 1小时2分3秒 and 62 gives 1分2秒. Once there are hours, the
        // minutes always show, so 3600 gives 1小时0分0秒; 0 gives 0秒.
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return hours + "小时" + minutes + "分" + secs + "秒";
        } else if (minutes > 0) {
            return minutes + "分" + secs + "秒";
        }
        return secs + "秒";
    }

    public static long getTodayZeroTime() {
        return getZeroTimeDaysAgo(0);
    }

    /**
     * 今天的最后一秒 23:59:59
     */
    public static long getTodayEndTime() {
        // getZeroTimeDaysAgo(-1) is tomorrow's midnight; one second before it is 23:59:59.000
        // today.
        return getZeroTimeDaysAgo(-1) - 1000;
    }

    /**
     * Same value as getYestodayZeroTime: yesterday's midnight.
     */
    public static long getYestodayBeginTime() {
        return getZeroTimeDaysAgo(1);
    }

    public static long getYestodayZeroTime() {
        return getZeroTimeDaysAgo(1);
    }

    /**
     * 过去7天: 今天和之前的6天
     */
    public static long get7DaysAgoZeroTime() {
        // Six days back plus today makes 7 days; on a Wednesday this gives the previous Thursday's
        // midnight.
        return getZeroTimeDaysAgo(6);
    }

    /**
     * 过去30天: 今天和之前的29天
     */
    public static long get30DaysAgoZeroTime() {
        return getZeroTimeDaysAgo(29);
    }

    /**
     * 客服状态统计只到当前时刻
     */
    public static long getAgentStatusTodayEndTime() {
        return System.currentTimeMillis();
    }

    /**
     * 昨天的最后一秒 23:59:59
     */
    public static long getAgentStatusYestodayEndTime() {
        // One second before today's midnight, in the same 23:59:59 style as getTodayEndTime.
        return getTodayZeroTime() - 1000;
    }

    /**
     * Returns midnight of the day that is days before today; a negative days looks ahead. Adding
     * to DAY_OF_MONTH rolls across month and year ends, so one day before the 1st of a month is
     * the last day of the previous month.
     */
    private static long getZeroTimeDaysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTimeInMillis();
    }

    private static String format(String pattern, long timeInMillis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeInMillis));
    }

    /**
     * 重排按时间先后排好的消息列表里的时间行: 去掉原有的 TimeMessage, 在第一条消息和与上一条相隔超过
     * 5 分钟的消息前各插一行, 时间行的 created_on 与其后的消息相同; 对话开始行自带时间, 其前不插
     */
    public static void refreshTimeItem(List<MMessage> messageList) {
        // Old TimeMessage rows are removed first, so calling this again after messages are added
        // doesn't stack headers.
        for (Iterator<MMessage> iterator = messageList.iterator(); iterator.hasNext(); ) {
            if (iterator.next() instanceof TimeMessage) {
                iterator.remove();
            }
        }
        long lastTime = 0;
        for (int i = 0; i < messageList.size(); i++) {
            String createdOn = messageList.get(i).getCreated_on();
            // created_on must be epoch millis as text; any other text throws
            // NumberFormatException.
            long time = Long.parseLong(createdOn);
            // For example, messages at 0, 60000 and 400000 ms get headers before the first and the
            // third, since 400000 - 60000 = 340000, which exceeds 300000. A conversation-event row
            // gets no header, but its time still becomes lastTime.
            if ((i == 0 || time - lastTime > TIME_ITEM_INTERVAL) && messageList.get(i).getAdapterType() != MMessage.TYPE_CONV_EVENT) {
                TimeMessage timeMessage = new TimeMessage();
                timeMessage.setCreated_on(createdOn);
                timeMessage.setTime(parseTime(time));
                messageList.add(i, timeMessage);
                // Steps past the message that moved down one place, so it isn't checked a second
                // time.
                i++;
            }
            // Header rows are skipped by the i++ above, so lastTime always holds the previous
            // message's time.
            lastTime = time;
        }
    }

    /**
     * 重排按结束时间从新到旧排好的历史对话列表里的日期行: 去掉原有的 CustomerTime, 在每天的第一个对话前
     * 插一行(今天、昨天或日期), 日期行的 ended_on 与其后的对话相同, 再次排序时仍在原处
     */
    public static void refreshTimeItemForCustomerList(List<Conversation> conversationList) {
        // Old CustomerTime rows are removed first, so calling this again doesn't stack headers.
        for (Iterator<Conversation> iterator = conversationList.iterator(); iterator.hasNext(); ) {
            if (iterator.next() instanceof CustomerTime) {
                iterator.remove();
            }
        }
        String lastDay = null;
        for (int i = 0; i < conversationList.size(); i++) {
            Conversation conversation = conversationList.get(i);
            // ended_on must be epoch millis as text.
            long endedOn = Long.parseLong(conversation.getEnded_on());
            String day;
            // Checked newest first: anything from today's midnight onward counts as today, even a
            // time in the future.
            if (endedOn >= getTodayZeroTime()) {
                day = "今天";
            } else if (endedOn >= getYestodayZeroTime()) {
                day = "昨天";
            } else {
                day = parseShowTime(endedOn);
            }
            // Depends on the newest-first order. A day's conversations must sit next to each
            // other; otherwise that day gets a second header.
            if (!day.equals(lastDay)) {
                CustomerTime customerTime = new CustomerTime();
                customerTime.setEnded_on(conversation.ended_on);
                customerTime.setTime(day);
                conversationList.add(i, customerTime);
                // Steps past the conversation that moved down, so it isn't given a header twice.
                i++;
                lastDay = day;
            }
        }
    }
}
