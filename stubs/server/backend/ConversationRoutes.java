// Stand-in for the backend's routes of one conversation (see BackendServer): the message streams, sending
// to the visitor and to colleagues, @-reminders, online agents, transfer, ending, the rating invitation,
// quick replies, and the upload host with the download of what was uploaded.
package backend;

import static backend.BackendServer.AGENT;
import static backend.BackendServer.OPEN;
import static backend.BackendServer.disc;
import static backend.BackendServer.error;
import static backend.BackendServer.event;
import static backend.BackendServer.id;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.png;
import static backend.BackendServer.publicAgent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

public final class ConversationRoutes {
    /** Where uploaded files are fetched back; the upload host of the app. */
    static final String FILES_URL = "https://upload.example/files/";
    private static final Color[] AVATAR_COLORS = {new Color(0x1E88E5), new Color(0xE53935), new Color(0x43A047), new Color(0xFB8C00)};

    static void install(final BackendServer s) {
        s.route("GET /conversation/{track_id}/streams", AGENT, r -> streams(s, r.path.get("track_id"),
                Long.parseLong(r.query("conv_id")), "1".equals(r.query("include")), "1".equals(r.query("order")),
                Integer.parseInt(r.query("limit")), "earlier".equals(r.query("type"))));
        s.route("POST /agent/send_msg", AGENT, r -> {
            JsonObject conv = openConversation(s, r.str("track_id"));
            if (conv == null) return ok(obj("success", false, "message", "对话已结束"));
            JsonObject message = store(s, conv, r, "reply");
            return ok(obj("success", true, "msg", obj("id", id(message), "created_on", message.get("created_on").getAsString())));
        });
        s.route("POST /agent/send_internal_msg", AGENT, r -> {
            JsonObject conv = conversation(s, r.body.get("conversation_id").getAsLong());
            if (conv == null) return error(404, "对话不存在");
            JsonObject message = store(s, conv, r, "internal");
            return ok(obj("id", id(message), "created_on", message.get("created_on").getAsString()));
        });
        s.route("POST /conversation/{conv_id}/internal_remind", AGENT, r -> {
            JsonObject conv = conversation(s, r.pathId("conv_id"));
            long to = r.body.get("agent_id").getAsLong();
            if (conv == null || s.agent(to) == null) return ok(obj("success", false));
            if (!conv.has("reminds")) conv.add("reminds", new JsonArray());
            conv.getAsJsonArray("reminds").add(obj("agent_id", to, "by", id(r.agent)));
            s.push(to, event("internal_remind", conv.get("track_id").getAsString(),
                    obj("conversation_id", id(conv), "from", publicAgent(r.agent))));
            return ok(obj("success", true));
        });
        s.route("GET /agent/online_agents", AGENT, r -> {
            JsonArray agents = new JsonArray();
            for (JsonElement a : s.data.getAsJsonArray("agents")) {
                if (s.tokens.containsValue(id(a.getAsJsonObject()))) agents.add(publicAgent(a.getAsJsonObject()));
            }
            return ok(obj("agents", agents));
        });
        s.route("POST /agent/conversation/{id}/redirect", AGENT, r -> {
            JsonObject conv = conversation(s, r.pathId("id"));
            JsonObject to = s.agent(r.body.get("to").getAsLong());
            if (conv == null || to == null || ended(conv)) return error(400, "无法转接该对话");
            JsonObject from = s.agent(conv.get("agent_id").getAsLong());
            conv.addProperty("agent_id", id(to));
            s.push(null, event("agent_redirect", conv.get("track_id").getAsString(), obj("conversation_id", id(conv),
                    "from", publicAgent(from), "to", publicAgent(to), "conversation_body", body(s, conv))));
            return ok(body(s, conv));
        });
        s.route("POST /agent/end_conversation", AGENT, r -> {
            JsonObject conv = conversation(s, r.body.get("conversation_id").getAsLong());
            if (conv == null || ended(conv)) return ok(obj("success", false, "message", "对话已结束"));
            conv.addProperty("ended_on", BackendServer.now());
            conv.addProperty("ended_by", "agent");
            s.push(null, event("end_conv_agent", conv.get("track_id").getAsString(), obj("conversation_id", id(conv))));
            return ok(obj("success", true));
        });
        s.route("POST /conversation/{conv_id}/invite_evaluation", AGENT, r -> {
            JsonObject conv = conversation(s, r.pathId("conv_id"));
            if (conv == null || ended(conv)) return ok(obj("success", false));
            JsonObject invite = obj("id", Long.parseLong(s.newId()), "action", "invite_evaluation",
                    "agent_id", id(r.agent), "created_on", String.valueOf(System.currentTimeMillis()));
            conv.getAsJsonArray("messages").add(invite);
            return ok(obj("success", true, "msg", obj("id", id(invite), "created_on", invite.get("created_on").getAsString())));
        });
        s.route("GET /agent/quick_replies", AGENT, r -> {
            JsonArray mine = new JsonArray(), ent = new JsonArray();
            for (JsonElement g : s.data.getAsJsonArray("quick_reply_groups")) {
                JsonElement owner = g.getAsJsonObject().get("agent_id");
                if (owner.isJsonNull()) ent.add(g);
                else if (owner.getAsLong() == id(r.agent)) mine.add(g);
            }
            return ok(obj("agent_quick_reply_group", mine, "ent_quick_reply_group", ent));
        });
        s.route("POST /upload", OPEN, r -> upload(s, r));
        s.route("GET /files/{key}", OPEN, r -> {
            JsonObject file = uploads(s).getAsJsonObject(r.path.get("key"));
            // the seed agents' avatars (avatar-N.png): a disc of a colour of their own
            Matcher avatar = Pattern.compile("avatar-(\\d+)\\.png").matcher(r.path.get("key"));
            if (file == null && avatar.matches()) return png(disc(AVATAR_COLORS[Integer.parseInt(avatar.group(1)) % AVATAR_COLORS.length]));
            if (file == null) return error(404, "文件不存在");
            return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                    .setBody(new Buffer().write(Base64.getDecoder().decode(file.get("data").getAsString())));
        });
    }

    // ---- for tests: what the visitor and the server hold ----

    /** The conversation with this id as the server holds it (messages, agent, ended_on, reminds), or null. */
    public static JsonObject conversation(BackendServer s, long id) {
        synchronized (s) {
            for (JsonElement c : s.data.getAsJsonArray("conversations")) {
                if (id(c.getAsJsonObject()) == id) return c.getAsJsonObject();
            }
            return null;
        }
    }

    /** What the visitor's chat shows of the open conversation: every message but the agents' internal notes. */
    public static List<JsonObject> visitorSees(BackendServer s, String trackId) {
        synchronized (s) {
            List<JsonObject> seen = new ArrayList<>();
            JsonObject conv = openConversation(s, trackId);
            for (JsonElement m : conv.getAsJsonArray("messages")) {
                if (!"internal".equals(str(m.getAsJsonObject(), "type"))) seen.add(m.getAsJsonObject());
            }
            return seen;
        }
    }

    /** The bytes uploaded under this key, or null. */
    public static byte[] uploaded(BackendServer s, String key) {
        synchronized (s) {
            JsonObject file = uploads(s).getAsJsonObject(key);
            return file == null ? null : Base64.getDecoder().decode(file.get("data").getAsString());
        }
    }

    // ---- state ----

    static List<JsonObject> conversations(BackendServer s, String trackId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement c : s.data.getAsJsonArray("conversations")) {
            if (trackId.equals(c.getAsJsonObject().get("track_id").getAsString())) list.add(c.getAsJsonObject());
        }
        list.sort((a, b) -> Long.compare(id(a), id(b)));
        return list;
    }

    static JsonObject openConversation(BackendServer s, String trackId) {
        JsonObject open = null;
        for (JsonObject conv : conversations(s, trackId)) {
            if (!ended(conv)) open = conv;
        }
        return open;
    }

    static boolean ended(JsonObject conv) {
        return conv.has("ended_on") && !conv.get("ended_on").isJsonNull();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** Keeps a message the agent sent; uploaded media get the URL they are fetched from. */
    private static JsonObject store(BackendServer s, JsonObject conv, BackendServer.Req r, String type) {
        String contentType = r.str("type") == null ? "text" : r.str("type");
        JsonObject message = obj("id", Long.parseLong(s.newId()), "content", r.str("content"), "content_type", contentType,
                "from_type", "agent", "type", type, "agent_id", id(r.agent), "created_on", String.valueOf(System.currentTimeMillis()));
        if ("photo".equals(contentType) || "audio".equals(contentType) || "file".equals(contentType)) {
            message.addProperty("media_url", FILES_URL + r.str("content"));
        }
        if (r.body.has("extra")) message.add("extra", r.body.get("extra"));
        conv.getAsJsonArray("messages").add(message);
        // the agent's colleagues hear of it on the push socket; the sender has it already
        JsonObject pushed = messageEvent(s, conv, message);
        for (JsonElement a : s.data.getAsJsonArray("agents")) {
            if (id(a.getAsJsonObject()) != id(r.agent)) s.push(id(a.getAsJsonObject()), pushed.deepCopy());
        }
        return message;
    }

    // ---- streams ----

    /**
     * The conversations of one visitor next to conv_id: type "later" those after it, "earlier" those before it
     * (include: conv_id itself too), the nearest `limit` of them, newest first unless order is 1; each as its
     * stream of events (init_conv, then messages, invitations and ratings).
     */
    private static MockResponse streams(BackendServer s, String trackId, long convId, boolean include, boolean ascending,
                                        int limit, boolean earlier) {
        List<JsonObject> picked = new ArrayList<>();
        List<JsonObject> all = conversations(s, trackId);
        if (earlier) Collections.reverse(all);
        for (JsonObject conv : all) {
            long id = id(conv);
            boolean next = earlier ? id < convId : id > convId;
            if ((next || (include && id == convId)) && picked.size() < limit) picked.add(conv);
        }
        picked.sort((a, b) -> ascending ? Long.compare(id(a), id(b)) : Long.compare(id(b), id(a)));
        JsonArray ids = new JsonArray(), streams = new JsonArray();
        for (JsonObject conv : picked) {
            ids.add(id(conv));
            JsonArray stream = new JsonArray();
            JsonObject init = event("init_conv", trackId, body(s, conv));
            init.addProperty("id", id(conv));
            init.addProperty("created_on", String.valueOf(millis(conv.get("created_on").getAsString())));
            stream.add(init);
            for (JsonElement m : conv.getAsJsonArray("messages")) {
                stream.add(messageEvent(s, conv, m.getAsJsonObject()));
            }
            for (JsonElement e : s.data.getAsJsonArray("evaluations")) {
                JsonObject rating = e.getAsJsonObject();
                if (rating.get("conv_id").getAsLong() != id(conv)) continue;
                JsonObject event = event("client_evaluation", trackId, obj("level", rating.get("level").getAsInt(),
                        "content", rating.get("content").getAsString()));
                event.addProperty("id", id(rating));
                event.addProperty("created_on", rating.get("created_on").getAsString());
                stream.add(event);
            }
            streams.add(stream);
        }
        return ok(obj("conv_ids", ids, "streams", streams));
    }

    /** A stored message as an event of the stream and the push socket: its action, visitor and agent. */
    private static JsonObject messageEvent(BackendServer s, JsonObject conv, JsonObject message) {
        JsonObject event = message.deepCopy();
        if (!event.has("action")) event.addProperty("action", "message");
        event.addProperty("track_id", conv.get("track_id").getAsString());
        event.addProperty("conv_id", id(conv));
        JsonObject agent = s.agent((message.has("agent_id") ? message : conv).get("agent_id").getAsLong());
        if (agent != null) event.add("agent", publicAgent(agent));
        return event;
    }

    /** The conversation as init_conv and transfers carry it: without its messages, with the visit it came from. */
    static JsonObject body(BackendServer s, JsonObject conv) {
        JsonObject body = conv.deepCopy();
        body.remove("messages");
        body.remove("reminds");
        JsonObject visitor = s.find("visitors", "track_id", conv.get("track_id").getAsString());
        for (JsonElement v : visitor.getAsJsonArray("visits")) {
            if (v.getAsJsonObject().get("id").getAsString().equals(conv.get("visit_id").getAsString())) {
                body.add("visit_info", v);
            }
        }
        return body;
    }

    /** Server time text (yyyy-MM-dd'T'HH:mm:ss, this machine's zone, as the app reads it) in milliseconds. */
    static long millis(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return Long.parseLong(time);
        }
    }

    // ---- upload ----

    private static JsonObject uploads(BackendServer s) {
        if (!s.data.has("uploads")) s.data.add("uploads", new JsonObject());
        return s.data.getAsJsonObject("uploads");
    }

    /** multipart/form-data with one part "file"; voice (.amr) answers audio_key/url, anything else photo_key/url. */
    private static MockResponse upload(BackendServer s, BackendServer.Req r) {
        String contentType = r.raw.getHeader("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the bytes
        String body = new String(r.raw.getBody().readByteArray(), StandardCharsets.ISO_8859_1);
        int partStart = body.indexOf(boundary);
        int headersEnd = body.indexOf("\r\n\r\n", partStart);
        int partEnd = body.indexOf("\r\n" + boundary, headersEnd);
        if (partStart < 0 || headersEnd < 0 || partEnd < 0) return error(400, "没有文件");
        String headers = body.substring(partStart, headersEnd);
        int nameAt = headers.indexOf("filename=\"");
        String fileName = nameAt < 0 ? "file" : headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10));
        byte[] data = body.substring(headersEnd + 4, partEnd).getBytes(StandardCharsets.ISO_8859_1);
        int dot = fileName.lastIndexOf('.');
        String key = s.newId() + (dot < 0 ? "" : fileName.substring(dot));
        uploads(s).add(key, obj("name", fileName, "data", Base64.getEncoder().encodeToString(data)));
        String kind = key.endsWith(".amr") ? "audio" : "photo";
        return ok(obj("success", true, kind + "_key", key, kind + "_url", FILES_URL + key));
    }
}
