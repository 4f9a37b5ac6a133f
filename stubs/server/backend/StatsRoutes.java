// Stand-in for the backend's report statistics (stats/agents, stats/conv, stats/visit, stats/evaluation; see
// BackendServer): counted from the stored conversations, their messages, the visitors' visits and the
// evaluations that fall in the asked begin..end (UTC text, e.g. 2017-05-01T16:00:00Z), for the agents the
// caller's privilege_range covers. Day lists run over the UTC days of the period, hour keys are UTC hours.
// At start it also turns the seed's relative times into times: "@-2d-300s" becomes the server's time text of
// now less 2 days and 300 s, "@ms-2d-300s" the same instant in milliseconds (as messages carry it).
package backend;

import static backend.BackendServer.AGENT;
import static backend.BackendServer.id;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.LongPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StatsRoutes {
    private static final Pattern RELATIVE = Pattern.compile("@(ms)?((?:[+-]\\d+[dhms])+)");
    private static final Pattern OFFSET = Pattern.compile("([+-]\\d+)([dhms])");
    private static final String UNITS = "dhms";
    private static final long[] UNIT_MILLIS = {86400000L, 3600000L, 60000L, 1000L};
    /** Evaluation levels as the app reads them: 0 bad, 1 medium, 2 good. */
    private static final String[] LEVEL_KEYS = {"bad_cnt", "medium_cnt", "good_cnt"};

    static void install(final BackendServer s) {
        // whole seconds, as the time text holds them
        resolveTimes(s.data, System.currentTimeMillis() / 1000 * 1000);
        s.route("POST /stats/agents", AGENT, r -> {
            long[] period = period(r);
            JsonObject summary = new JsonObject();
            for (JsonElement e : s.data.getAsJsonArray("agents")) {
                JsonObject agent = e.getAsJsonObject();
                if (sees(r.agent, id(agent))) summary.add(String.valueOf(id(agent)), agentStats(s, id(agent), period));
            }
            return ok(obj("summary", summary));
        });
        s.route("POST /stats/conv", AGENT, r -> {
            long[] period = period(r);
            List<JsonObject> days = days(period);
            for (JsonObject conv : conversations(s, period, agentId -> sees(r.agent, agentId))) {
                add(days, period, millis(conv.get("created_on")), "conv_cnt", 1);
                for (JsonElement m : conv.getAsJsonArray("messages")) {
                    add(days, period, millis(m.getAsJsonObject().get("created_on")), "msg_cnt", 1);
                }
            }
            return ok(obj("stats", days));
        });
        s.route("POST /stats/visit", AGENT, r -> {
            long[] period = period(r);
            List<JsonObject> days = days(period);
            for (JsonElement v : s.data.getAsJsonArray("visitors")) {
                boolean first = true;
                for (JsonElement e : v.getAsJsonObject().getAsJsonArray("visits")) {
                    JsonObject visit = e.getAsJsonObject();
                    long created = millis(visit.get("created_on"));
                    if (!in(period, created)) continue;
                    add(days, period, created, "visit_cnt", 1);
                    add(days, period, created, "visit_page_cnt", visit.get("visit_page_cnt").getAsInt());
                    // a visitor counts once, in the hour of its first visit in the period
                    add(days, period, created, "visitor_cnt", first ? 1 : 0);
                    first = false;
                }
            }
            return ok(obj("stats", days));
        });
        s.route("POST /stats/evaluation", AGENT, r -> {
            long[] period = period(r);
            JsonArray stats = new JsonArray();
            for (JsonObject day : days(period)) {
                String date = day.get("date").getAsString();
                long[] dayPeriod = {Math.max(period[0], utc("yyyyMMdd", date)),
                        Math.min(period[1], utc("yyyyMMdd", date) + 86400000L - 1)};
                JsonArray agents = new JsonArray();
                for (JsonElement e : s.data.getAsJsonArray("agents")) {
                    long agentId = id(e.getAsJsonObject());
                    if (!sees(r.agent, agentId)) continue;
                    JsonObject counts = obj("agent", obj("id", agentId), "good_cnt", 0, "medium_cnt", 0, "bad_cnt", 0,
                            "conv_cnt", conversations(s, dayPeriod, id -> id == agentId).size());
                    for (JsonElement ev : s.data.getAsJsonArray("evaluations")) {
                        JsonObject evaluation = ev.getAsJsonObject();
                        if (evaluation.get("agent_id").getAsLong() != agentId || !in(dayPeriod, millis(evaluation.get("created_on")))) continue;
                        String key = LEVEL_KEYS[evaluation.get("level").getAsInt()];
                        counts.addProperty(key, counts.get(key).getAsInt() + 1);
                    }
                    agents.add(counts);
                }
                stats.add(obj(date, agents));
            }
            return ok(obj("stats", stats));
        });
    }

    /** One agent's conversations begun in the period: their count, messages, lengths and waits for a first reply. */
    private static JsonObject agentStats(BackendServer s, long agentId, long[] period) {
        int convs = 0, messages = 0, ended = 0, answered = 0;
        long duration = 0, wait = 0;
        for (JsonObject conv : conversations(s, period, id -> id == agentId)) {
            convs++;
            long created = millis(conv.get("created_on"));
            Long firstReply = null;
            for (JsonElement m : conv.getAsJsonArray("messages")) {
                JsonObject message = m.getAsJsonObject();
                if (in(period, millis(message.get("created_on")))) messages++;
                if (firstReply == null && "agent".equals(message.get("from_type").getAsString())) {
                    firstReply = millis(message.get("created_on"));
                }
            }
            if (firstReply != null) {
                answered++;
                wait += (firstReply - created) / 1000;
            }
            if (conv.has("ended_on") && !conv.get("ended_on").isJsonNull()) {
                ended++;
                duration += (millis(conv.get("ended_on")) - created) / 1000;
            }
        }
        return obj("conv_cnt", convs, "msg_cnt", messages, "duration_time", duration, "wait_time", wait,
                "avg_duration_time", ended == 0 ? 0 : (double) duration / ended,
                "avg_wait_time", answered == 0 ? 0 : (double) wait / answered);
    }

    /** The conversations begun in the period by the agents the filter lets through. */
    private static List<JsonObject> conversations(BackendServer s, long[] period, LongPredicate agents) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : s.data.getAsJsonArray("conversations")) {
            JsonObject conv = e.getAsJsonObject();
            if (agents.test(conv.get("agent_id").getAsLong()) && in(period, millis(conv.get("created_on")))) list.add(conv);
        }
        return list;
    }

    /** The agents a caller's privilege_range covers: "all", "self" or a list of agent ids. */
    private static boolean sees(JsonObject caller, long agentId) {
        JsonElement range = caller.get("privilege_range");
        if (range.isJsonArray()) return range.getAsJsonArray().contains(new JsonPrimitive(agentId));
        return "all".equals(range.getAsString()) || agentId == id(caller);
    }

    private static long[] period(BackendServer.Req r) {
        return new long[]{utc("yyyy-MM-dd'T'HH:mm:ss'Z'", r.str("begin")), utc("yyyy-MM-dd'T'HH:mm:ss'Z'", r.str("end"))};
    }

    private static boolean in(long[] period, long time) {
        return time >= period[0] && time <= period[1];
    }

    /** One map per UTC day of the period: its "date" (yyyyMMdd) and a zeroed bucket per hour (yyyyMMddHH). */
    private static List<JsonObject> days(long[] period) {
        List<JsonObject> days = new ArrayList<>();
        long dayMillis = 86400000L;
        for (long day = period[0] - period[0] % dayMillis; day <= period[1]; day += dayMillis) {
            String date = format("yyyyMMdd", day);
            JsonObject map = obj("date", date);
            for (int hour = 0; hour < 24; hour++) {
                map.add(date + String.format(Locale.US, "%02d", hour), new JsonObject());
            }
            days.add(map);
        }
        return days;
    }

    /** Adds to a count of the hour bucket holding the time, when the time is in the period. */
    private static void add(List<JsonObject> days, long[] period, long time, String key, int count) {
        if (!in(period, time)) return;
        String hour = format("yyyyMMddHH", time);
        for (JsonObject day : days) {
            JsonObject bucket = day.getAsJsonObject(hour);
            if (bucket != null) bucket.addProperty(key, (bucket.has(key) ? bucket.get(key).getAsInt() : 0) + count);
        }
    }

    /** A stored time: milliseconds as text, or the server's local time text (as BackendServer.now writes it). */
    static long millis(JsonElement value) {
        String text = value.getAsString();
        if (text.matches("\\d+")) return Long.parseLong(text);
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    private static long utc(String pattern, String text) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    private static String format(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** Replaces every relative time in the seed ("@-1d-300s", "@ms-300s") by the time it names from now. */
    private static void resolveTimes(JsonElement node, long now) {
        if (node.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : node.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                Matcher relative = value.isJsonPrimitive() ? RELATIVE.matcher(value.getAsString()) : null;
                if (relative != null && relative.matches()) {
                    long time = now;
                    Matcher offset = OFFSET.matcher(relative.group(2));
                    while (offset.find()) {
                        time += Long.parseLong(offset.group(1)) * UNIT_MILLIS[UNITS.indexOf(offset.group(2))];
                    }
                    entry.setValue(new JsonPrimitive(relative.group(1) != null ? String.valueOf(time)
                            : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(time))));
                } else {
                    resolveTimes(value, now);
                }
            }
        } else if (node.isJsonArray()) {
            for (JsonElement item : node.getAsJsonArray()) resolveTimes(item, now);
        }
    }
}
