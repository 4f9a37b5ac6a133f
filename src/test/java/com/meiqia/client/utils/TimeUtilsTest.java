/*
 * Checks TimeUtils with the default zone fixed to UTC+8: server time text round trips to the
 * second, report periods cover whole local days and are sent in UTC, and refreshTimeItem inserts
 * time rows. The default zone is saved before each test and restored after, so later tests keep
 * their own zone.
 */
package com.meiqia.client.utils;

import com.meiqia.client.model.MMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TimeUtilsTest {
    /**
     * Milliseconds in a day, 86,400,000; the long literal keeps the product in long arithmetic.
     */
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
        // Truncated to whole seconds because the text form keeps seconds only; the second check
        // shows that a fraction such as .123456 is dropped.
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
        // The characters from index 11 on are the time of day, after the date and its separator.
        assertEquals("00:00:00", TimeUtils.parseLongToTime(todayZero).substring(11));
        assertEquals("23:59:59", TimeUtils.parseLongToTime(TimeUtils.getTodayEndTime()).substring(11));
        assertEquals(todayZero - DAY, TimeUtils.getYestodayBeginTime());
        // Yesterday's end for agent status is one second before today's midnight.
        assertEquals(todayZero - 1000, TimeUtils.getAgentStatusYestodayEndTime());
        // 过去7天 / 过去30天: today and the 6 / 29 days before
        assertEquals(todayZero - 6 * DAY, TimeUtils.get7DaysAgoZeroTime());
        assertEquals(todayZero - 29 * DAY, TimeUtils.get30DaysAgoZeroTime());

        String yesterday = TimeUtils.parseShowTime(todayZero - DAY);
        // Local midnight at UTC+8 is 16:00 UTC on the previous day, and today's 23:59:59 local is
        // 15:59:59 UTC on the same date.
        assertEquals(yesterday + "T16:00:00Z", TimeUtils.parseRequestTimeParam(todayZero));
        assertEquals(TimeUtils.parseShowTime(todayZero) + "T15:59:59Z", TimeUtils.parseRequestTimeParam(TimeUtils.getTodayEndTime()));
    }

    @Test
    public void aChatsStartRowShowsItsTimeItselfAndAGapOfOverFiveMinutesGetsATimeRow() {
        // two chats an hour apart: start row (12), visitor text (1); start row, agent text (2) ten minutes on
        List<MMessage> messages = new ArrayList<>();
        // Each pair is an adapter type and a second offset from today's midnight.
        for (long[] typeAndSecond : new long[][]{{12, 0}, {1, 60}, {12, 3600}, {2, 4200}}) {
            MMessage message = new MMessage();
            message.setAdapterType((int) typeAndSecond[0]);
            // created_on holds milliseconds as a string.
            message.setCreated_on(String.valueOf(TimeUtils.getTodayZeroTime() + typeAndSecond[1] * 1000));
            messages.add(message);
        }
        TimeUtils.refreshTimeItem(messages);
        List<Integer> rows = new ArrayList<>();
        for (MMessage message : messages) rows.add(message.getAdapterType());
        // A time row (9) goes before the agent text at 4200 s, because it is 600 s after the start
        // row at 3600 and 600 is over 300. The visitor text 60 s after its start row gets none,
        // and the second start row shows its own time despite the 3540 s gap.
        assertEquals(asList(12, 1, 12, 9, 2), rows);
    }
}
