package com.meiqia.client.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meiqia.client.BackendTestBase;
import com.meiqia.client.R;
import com.meiqia.client.ui.MainActivity;
import com.meiqia.client.ui.widget.ColorfulRingProgressView;
import com.meiqia.client.utils.TimeUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import backend.BackendServer;

/**
 * The reports from the drawer, against the stand-in's seed: its report records lie minutes and days
 * before the server start (so a run in the first minutes after midnight would see them in the day before).
 * The report pages cut the server's UTC hours for UTC+8 (from hour 16 on), so the device runs in China time.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest extends BackendTestBase {
    /** China time for the app and the stand-in, set before the stand-in starts (rules run before @Before). */
    @Rule
    public final ExternalResource mChinaTime = new ExternalResource() {
        private TimeZone mZone;

        @Override
        protected void before() {
            mZone = TimeZone.getDefault();
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        }

        @Override
        protected void after() {
            TimeZone.setDefault(mZone);
        }
    };

    @Test
    public void agentWithoutReportPermissionSeesHisFiguresForThePeriod() throws Exception {
        final MainActivity main = signIn("li@corp.test", "agent123");
        openDrawerItem(main, main.getString(R.string.mq_person_report));
        // today: his conversations 520 (rated good; 180 s, first reply after 60 s) and 521 (120 s, no reply)
        waitFor(() -> "2".equals(text(main, R.id.conversation_cnt_text)) && "50%".equals(text(main, R.id.join_percent_text)));
        assertEquals(Arrays.asList("4", "2", "30", "1", "0", "100%"), texts(main, R.id.msg_cnt_text, R.id.duration_minute_tv,
                R.id.duration_second_tv, R.id.wait_minute_tv, R.id.wait_second_tv, R.id.good_percent_text));
        assertEquals(Arrays.asList(100f, 50f), rings(main, R.id.good_percent_chart, R.id.join_percent_chart));
        assertEquals(Arrays.asList(1f, 1f, 0f, 0f), bars(main));

        // yesterday: conversation 523, rated bad, 300 s long, first reply after 120 s
        shadowOf(main).clickMenuItem(R.id.item_yesterday);
        waitFor(() -> "1".equals(text(main, R.id.conversation_cnt_text)) && "100%".equals(text(main, R.id.join_percent_text)));
        assertEquals(Arrays.asList("4", "5", "0", "2", "0", "0%"), texts(main, R.id.msg_cnt_text, R.id.duration_minute_tv,
                R.id.duration_second_tv, R.id.wait_minute_tv, R.id.wait_second_tv, R.id.good_percent_text));
        assertEquals(Arrays.asList(0f, 100f), rings(main, R.id.good_percent_chart, R.id.join_percent_chart));
        assertEquals(Arrays.asList(1f, 0f, 0f, 1f), bars(main));
    }

    @Test
    public void enterpriseReportShowsTodayOnEachPage() throws Exception {
        final MainActivity main = openEnterpriseReport();
        // conversations 520, 521 (agent li), 522 (admin: 260 s, first reply after 30 s) from 4 visits of 2 visitors
        assertEquals(Arrays.asList("6", "75%", "3", "6", "0", "30"), texts(main, R.id.msg_cnt_tv, R.id.eff_conv_percent_tv,
                R.id.duration_minute_tv, R.id.duration_second_tv, R.id.wait_minute_tv, R.id.wait_second_tv));
        assertEquals(Arrays.asList(75f), rings(main, R.id.eff_conv_percent_chart));
        // one point an hour, 0点 to 0点 of the next day
        assertEquals(Arrays.asList(25f, 3f), line(main, R.id.all_conversation_percent_chart));
        assertEquals("00点", label(main, R.id.all_conversation_percent_chart, 24));

        assertEquals(Arrays.asList("2", "4", "7"), texts(main, R.id.visitor_cnt_text, R.id.visit_cnt_text, R.id.visit_page_cnt_text));
        assertEquals(Arrays.asList(25f, 4f), line(main, R.id.all_visitor_chart));

        // ratings: 520 good, 522 medium, of 3 conversations
        assertEquals(Arrays.asList("50%", "66.67%"), texts(main, R.id.good_percent_text, R.id.join_percent_text));
        assertEquals(Arrays.asList(2f, 1f, 1f, 0f), bars(main));
    }

    @Test
    public void changingThePeriodChangesTheEnterpriseFigures() throws Exception {
        final MainActivity main = openEnterpriseReport();

        shadowOf(main).clickMenuItem(R.id.item_last_week);
        final int[] week = stored(TimeUtils.get7DaysAgoZeroTime(), TimeUtils.getTodayEndTime());
        waitFor(() -> String.valueOf(week[0]).equals(text(main, R.id.conv_cnt_tv))
                && String.valueOf(week[2]).equals(text(main, R.id.visit_cnt_text)) && bars(main).get(0) == week[3]);
        assertEquals(String.valueOf(week[1]), text(main, R.id.msg_cnt_tv));
        // one point a day: the 7 local days touch 8 UTC days
        assertEquals(Arrays.asList(8f, (float) week[0]), line(main, R.id.all_conversation_percent_chart));
        assertEquals(Arrays.asList(8f, (float) week[2]), line(main, R.id.all_visitor_chart));
        Calendar today = Calendar.getInstance();
        assertEquals((today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH),
                label(main, R.id.all_conversation_percent_chart, 7));

        // a custom range: from 3 days ago to yesterday, picked in the two date dialogs
        long begin = TimeUtils.getTodayZeroTime() - 3 * 86400000L, end = TimeUtils.getTodayZeroTime() - 1000;
        shadowOf(main).clickMenuItem(R.id.item_custom);
        pickDate(begin);
        pickDate(end);
        final int[] custom = stored(begin, end);
        waitFor(() -> String.valueOf(custom[0]).equals(text(main, R.id.conv_cnt_tv))
                && String.valueOf(custom[2]).equals(text(main, R.id.visit_cnt_text)) && bars(main).get(0) == custom[3]);
        assertEquals(String.valueOf(custom[1]), text(main, R.id.msg_cnt_tv));
        assertEquals(Arrays.asList(4f, (float) custom[0]), line(main, R.id.all_conversation_percent_chart));
        assertEquals("报表日期：" + TimeUtils.parseShowTime(begin) + " - " + TimeUtils.parseShowTime(end),
                text(main, R.id.report_time_text));
    }

    /** The admin (with see_data_report) opens the enterprise report; returns once today's pages are in. */
    private MainActivity openEnterpriseReport() throws Exception {
        final MainActivity main = signIn("admin@corp.test", "admin123");
        openDrawerItem(main, main.getString(R.string.mq_enterprise_report));
        waitFor(() -> main.findViewById(R.id.comment_barChart) != null && "3".equals(text(main, R.id.conv_cnt_tv))
                && "4".equals(text(main, R.id.visit_cnt_text)) && "50%".equals(text(main, R.id.good_percent_text)));
        return main;
    }

    /** Sets the open date dialog to the day and confirms it. */
    private static void pickDate(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the stand-in stores from..to: conversations begun, their messages, visits, evaluations. */
    private int[] stored(long from, long to) throws Exception {
        Field field = BackendServer.class.getDeclaredField("data");
        field.setAccessible(true);
        JsonObject data = (JsonObject) field.get(mServer);
        int[] counts = new int[4];
        for (JsonElement c : data.getAsJsonArray("conversations")) {
            if (!within(c.getAsJsonObject().get("created_on"), from, to)) continue;
            counts[0]++;
            for (JsonElement m : c.getAsJsonObject().getAsJsonArray("messages")) {
                if (within(m.getAsJsonObject().get("created_on"), from, to)) counts[1]++;
            }
        }
        for (JsonElement v : data.getAsJsonArray("visitors")) {
            for (JsonElement visit : v.getAsJsonObject().getAsJsonArray("visits")) {
                if (within(visit.getAsJsonObject().get("created_on"), from, to)) counts[2]++;
            }
        }
        for (JsonElement e : data.getAsJsonArray("evaluations")) {
            if (within(e.getAsJsonObject().get("created_on"), from, to)) counts[3]++;
        }
        return counts;
    }

    private static boolean within(JsonElement time, long from, long to) {
        String text = time.getAsString();
        long millis = text.matches("\\d+") ? Long.parseLong(text) : TimeUtils.getDateFromString(text).getTime();
        return millis >= from && millis <= to;
    }

    private static String text(MainActivity main, int id) {
        TextView view = (TextView) main.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static List<String> texts(MainActivity main, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(text(main, id));
        return texts;
    }

    private static List<Float> rings(MainActivity main, int... ids) {
        List<Float> percents = new ArrayList<>();
        for (int id : ids) percents.add(((ColorfulRingProgressView) main.findViewById(id)).getPercent());
        return percents;
    }

    /** The bar chart's values: ratings, good, medium, bad. */
    private static List<Float> bars(MainActivity main) {
        List<Float> values = new ArrayList<>();
        BarChart chart = (BarChart) main.findViewById(R.id.comment_barChart);
        if (chart.getData() == null) return Arrays.asList(-1f);
        for (BarEntry entry : ((BarDataSet) chart.getData().getDataSets().get(0)).getYVals()) values.add(entry.getVal());
        return values;
    }

    /** A line chart's point count and the sum of its values. */
    private static List<Float> line(MainActivity main, int id) {
        float sum = 0;
        List<Entry> entries = ((LineChart) main.findViewById(id)).getData().getDataSet().getYVals();
        for (Entry entry : entries) sum += entry.getVal();
        return Arrays.asList((float) entries.size(), sum);
    }

    /** A line chart's x label at the index as its axis shows it. */
    private static String label(MainActivity main, int id, int index) {
        LineChart chart = (LineChart) main.findViewById(id);
        return chart.getXAxis().getValueFormatter().getXValue(chart.getData().getXVals().get(index), index, null);
    }

    /** Taps the drawer row with this name, as a person does. */
    private static void openDrawerItem(MainActivity main, String name) {
        View row = drawerRow(main.getWindow().getDecorView(), name);
        if (row == null) throw new AssertionError("no drawer item " + name);
        row.performClick();
    }

    private static View drawerRow(View view, String name) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_name);
                if (label != null && name.contentEquals(label.getText())) return list.getChildAt(i);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = drawerRow(((ViewGroup) view).getChildAt(i), name);
                if (row != null) return row;
            }
        }
        return null;
    }
}
