// Stand-in for the backend's history of conversations: the search over ended conversations
// (conversation/search/v2) and the agents a filter may name (see BackendServer). The ended
// conversations of seed.json's "ended_conversations" are dated so many days before the server starts.
// It also serves, unless another area already does, the agent's active conversations, the tag list and
// the end of a conversation, which the history, tag and summary jobs go through.
package backend;

import static backend.BackendServer.AGENT;
import static backend.BackendServer.error;
import static backend.BackendServer.event;
import static backend.BackendServer.id;
import static backend.BackendServer.now;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.publicAgent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class HistoryRoutes {
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    static void install(final BackendServer s) {
        seedEndedConversations(s);
        s.route("GET /conversation/search/v2", AGENT, r -> {
            JsonObject range = JsonParser.parseString(r.query("ended_on")).getAsJsonObject();
            List<String> agents = r.raw.getRequestUrl().queryParameterValues("agents");
            List<String> tags = r.raw.getRequestUrl().queryParameterValues("tags");
            String name = r.query("visitor_name");
            boolean seeOthers = SessionRoutes.hasPerm(s, r.agent, "see_others_history_conv");
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : s.data.getAsJsonArray("conversations")) {
                JsonObject conv = e.getAsJsonObject();
                if (!conv.has("ended_on") || conv.get("ended_on").isJsonNull()) continue;
                long ended = time(conv.get("ended_on").getAsString());
                if (range.has("gte") && ended < time(range.get("gte").getAsString())) continue;
                if (range.has("lte") && ended > time(range.get("lte").getAsString())) continue;
                String agentId = conv.get("agent_id").getAsString();
                if (!seeOthers && id(r.agent) != conv.get("agent_id").getAsLong()) continue;
                if (!agents.isEmpty() && !agents.contains(agentId)) continue;
                if (!tags.isEmpty() && !anyTag(conv, tags)) continue;
                if (name != null && !visitorName(s, conv).contains(name)) continue;
                found.add(conv);
            }
            found.sort((a, b) -> {
                int byEnd = Long.compare(time(b.get("ended_on").getAsString()), time(a.get("ended_on").getAsString()));
                return byEnd != 0 ? byEnd : Long.compare(id(b), id(a));
            });
            // The page after the last one shown: older ends first, and among equal ends the smaller ids.
            String lastEnded = r.query("last_conv_ended_on");
            int from = 0;
            if (lastEnded != null && !"null".equals(lastEnded)) {
                long lastEnd = time(lastEnded);
                long lastId = Long.parseLong(r.query("last_conv_id"));
                while (from < found.size() && (time(found.get(from).get("ended_on").getAsString()) > lastEnd
                        || time(found.get(from).get("ended_on").getAsString()) == lastEnd && id(found.get(from)) >= lastId)) {
                    from++;
                }
            }
            int to = Math.min(found.size(), from + Integer.parseInt(r.query("page_count")));
            JsonArray page = new JsonArray();
            for (JsonObject conv : found.subList(from, to)) page.add(forApp(s, conv));
            return ok(obj("conversations", page, "total_count", found.size()));
        });
        s.route("GET /agent/agents/accessed", AGENT, r -> {
            JsonElement range = r.agent.get("privilege_range");
            JsonObject agents = new JsonObject();
            for (JsonElement e : s.data.getAsJsonArray("agents")) {
                JsonObject agent = e.getAsJsonObject();
                boolean inRange = range.isJsonArray() ? range.getAsJsonArray().contains(agent.get("id"))
                        : "all".equals(range.getAsString()) || id(agent) == id(r.agent);
                if (inRange) agents.add(String.valueOf(id(agent)), publicAgent(agent));
            }
            return ok(agents);
        });
    }

    /** Ended conversations dated days_ago days before today, at ten in the morning. */
    private static void seedEndedConversations(BackendServer s) {
        if (!s.data.has("ended_conversations")) return;
        for (JsonElement e : s.data.getAsJsonArray("ended_conversations")) {
            JsonObject seed = e.getAsJsonObject();
            JsonObject visitor = s.find("visitors", "track_id", seed.get("track_id").getAsString());
            JsonArray visits = visitor.getAsJsonArray("visits");
            JsonObject visit = visits.get(visits.size() - 1).getAsJsonObject();
            Calendar ended = Calendar.getInstance();
            ended.add(Calendar.DAY_OF_MONTH, -seed.get("days_ago").getAsInt());
            ended.set(Calendar.HOUR_OF_DAY, 10);
            ended.set(Calendar.MINUTE, 0);
            ended.set(Calendar.SECOND, 0);
            long endedAt = ended.getTimeInMillis();
            s.data.getAsJsonArray("conversations").add(obj("id", id(seed), "track_id", seed.get("track_id").getAsString(),
                    "agent_id", seed.get("agent_id").getAsLong(), "enterprise_id", id(s.enterprise()),
                    "visit_id", visit.get("id").getAsString(), "created_on", format(endedAt - 20 * 60 * 1000),
                    "ended_on", format(endedAt), "ended_by", "agent", "title", visitor.get("name").getAsString(),
                    "url", visit.get("first_visit_page_url").getAsString(), "tags", seed.get("tags").deepCopy(),
                    "messages", new JsonArray()));
        }
    }

    /** A conversation as the app's lists read it: no messages, its visitor's last visit with name and attributes. */
    static JsonObject forApp(BackendServer s, JsonObject conv) {
        JsonObject copy = conv.deepCopy();
        JsonArray messages = copy.getAsJsonArray("messages");
        copy.remove("messages");
        if (messages != null && messages.size() > 0) {
            JsonObject last = messages.get(messages.size() - 1).getAsJsonObject();
            copy.add("last_msg_content", last.get("content"));
        }
        JsonObject visitor = s.find("visitors", "track_id", conv.get("track_id").getAsString());
        if (visitor != null) {
            JsonArray visits = visitor.getAsJsonArray("visits");
            JsonObject visitInfo = visits.get(visits.size() - 1).getAsJsonObject().deepCopy();
            visitInfo.add("name", visitor.get("name"));
            JsonObject attrs = new JsonObject();
            for (Map.Entry<String, JsonElement> attr : ClientInfoRoutes.attrs(visitor).entrySet()) {
                JsonElement value = attr.getValue();
                attrs.addProperty(attr.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
            visitInfo.add("attrs", attrs);
            copy.add("visit_info", visitInfo);
        }
        return copy;
    }

    private static boolean anyTag(JsonObject conv, List<String> tags) {
        for (JsonElement tag : conv.getAsJsonArray("tags")) {
            if (tags.contains(tag.getAsString())) return true;
        }
        return false;
    }

    private static String visitorName(BackendServer s, JsonObject conv) {
        JsonObject visitor = s.find("visitors", "track_id", conv.get("track_id").getAsString());
        return visitor != null ? visitor.get("name").getAsString() : conv.get("title").getAsString();
    }

    static long time(String text) {
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad time: " + text, e);
        }
    }

    private static String format(long millis) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(millis);
    }
}
