package com.meiqia.client.utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TimeUtilsTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private TimeZone mDefaultZone;

    @Before
    public void setUp() {
        mDefaultZone = TimeZone.getDefault();
        // The reports slice the server's UTC days for UTC+8 (ReportConversationFragment subList(16, ..)).
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefaultZone);
    }

    @Test
    public void serverTimeTextRoundTripsToTheSecond() {
        long now = System.currentTimeMillis() / 1000 * 1000;
        assertEquals(now, TimeUtils.getDateFromString(TimeUtils.parseLongToTime(now)).getTime());
        assertEquals(TimeUtils.getDateFromString("2026-03-01T09:00:00").getTime(),
                TimeUtils.getDateFromString("2026-03-01T09:00:00.123456").getTime());
    }

    @Test
    public void reportPeriodsCoverWholeLocalDaysAndAreSentInUtc() {
        long todayZero = TimeUtils.getTodayZeroTime();
        long now = System.currentTimeMillis();
        assertTrue(todayZero <= now && now < todayZero + DAY);
        assertEquals("00:00:00", TimeUtils.parseLongToTime(todayZero).substring(11));
        assertEquals("23:59:59", TimeUtils.parseLongToTime(TimeUtils.getTodayEndTime()).substring(11));
        assertEquals(todayZero - DAY, TimeUtils.getYestodayBeginTime());
        assertEquals(todayZero - 1000, TimeUtils.getAgentStatusYestodayEndTime());
        // 过去7天 / 过去30天: today and the 6 / 29 days before
        assertEquals(todayZero - 6 * DAY, TimeUtils.get7DaysAgoZeroTime());
        assertEquals(todayZero - 29 * DAY, TimeUtils.get30DaysAgoZeroTime());

        String yesterday = TimeUtils.parseShowTime(todayZero - DAY);
        assertEquals(yesterday + "T16:00:00Z", TimeUtils.parseRequestTimeParam(todayZero));
        assertEquals(TimeUtils.parseShowTime(todayZero) + "T15:59:59Z", TimeUtils.parseRequestTimeParam(TimeUtils.getTodayEndTime()));
    }
}
