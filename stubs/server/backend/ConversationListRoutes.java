// Stand-in for the backend's conversation list routes (my active conversations, colleagues', one
// conversation, client tags, a visitor's attributes), see BackendServer.
package backend;

import static backend.BackendServer.AGENT;
import static backend.BackendServer.error;
import static backend.BackendServer.id;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class ConversationListRoutes {

    static void install(final BackendServer s) {
        s.route("GET /conversation/agent/active", AGENT, r -> {
            JsonArray list = new JsonArray();
            for (JsonObject conv : open(s)) {
                if (conv.get("agent_id").getAsLong() == id(r.agent)) list.add(conversation(s, conv));
            }
            return ok(obj("conversations", list, "total_count", list.size()));
        });
        // Every open conversation of the enterprise; the app keeps the ones that aren't the agent's own.
        s.route("GET /conversation/agent/colleagues", AGENT, r -> {
            JsonArray list = new JsonArray();
            for (JsonObject conv : open(s)) list.add(conversation(s, conv));
            return ok(obj("conversations", list, "total_count", list.size()));
        });
        s.route("GET /conversation/{id}", AGENT, r -> {
            JsonObject conv = s.find("conversations", "id", r.path.get("id"));
            return conv == null ? error(404, "对话不存在") : ok(conversation(s, conv));
        });
        s.route("GET /agent/client_tags", AGENT, r -> ok(obj("client_tags", s.data.get("tags"))));
        s.route("GET /client/{track_id}/attrs", AGENT, r -> {
            JsonObject visitor = s.find("visitors", "track_id", r.path.get("track_id"));
            if (visitor == null) return error(404, "访客不存在");
            JsonObject attrs = obj("name", visitor.get("name"), "tel", visitor.get("tel"), "email", visitor.get("email"));
            for (String key : visitor.getAsJsonObject("attrs").keySet()) attrs.add(key, visitor.getAsJsonObject("attrs").get(key));
            return ok(attrs);
        });
    }

    static List<JsonObject> open(BackendServer s) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : s.data.getAsJsonArray("conversations")) {
            JsonObject conv = e.getAsJsonObject();
            if (!conv.has("ended_on") || conv.get("ended_on").isJsonNull()) list.add(conv);
        }
        return list;
    }

    /** The visitor's open conversation. */
    static JsonObject openOf(BackendServer s, String trackId) {
        for (JsonObject conv : open(s)) {
            if (trackId.equals(conv.get("track_id").getAsString())) return conv;
        }
        throw new IllegalStateException("no open conversation of " + trackId);
    }

    /**
     * A conversation as the lists read it: the record less its messages, with the visitor's visit (and name)
     * and the last message's content and time (server time text).
     */
    static JsonObject conversation(BackendServer s, JsonObject conv) {
        JsonObject c = conv.deepCopy();
        JsonArray messages = c.getAsJsonArray("messages");
        c.remove("messages");
        JsonObject visitor = s.find("visitors", "track_id", conv.get("track_id").getAsString());
        JsonArray visits = visitor.getAsJsonArray("visits");
        JsonObject visit = visits.get(visits.size() - 1).getAsJsonObject().deepCopy();
        visit.add("name", visitor.get("name"));
        c.add("visit_info", visit);
        if (messages.size() > 0) {
            JsonObject last = messages.get(messages.size() - 1).getAsJsonObject();
            c.add("last_msg_content", last.get("content"));
            c.addProperty("last_msg_created_on", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                    .format(new Date(Long.parseLong(last.get("created_on").getAsString()))));
        }
        c.addProperty("msg_num", messages.size());
        c.addProperty("is_client_online", !c.has("ended_on") || c.get("ended_on").isJsonNull());
        return c;
    }
}
