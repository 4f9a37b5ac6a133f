// Stand-in for the app's backend (REST API, captcha, version file and the agents' push socket), which
// can't be had here. Tests start it on 127.0.0.1 and point the app at it with -Dbackend.url (README).
// State lives in memory, seeded from backend/seed.json; each route answers from state and request.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class BackendServer extends Dispatcher implements Closeable {
    /** Who may call a route: anyone, an agent held back by the seat limit (temporary token), or a signed-in agent. */
    static final int OPEN = 0, SEAT_LIMITED = 1, AGENT = 2;
    static final Gson GSON = new Gson();
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());

    interface Handler {
        MockResponse handle(Req r) throws Exception;
    }

    /** One request as a handler sees it: path parameters, query, headers, JSON body and the calling agent. */
    static final class Req {
        final RecordedRequest raw;
        final Map<String, String> path = new HashMap<>();
        JsonObject body = new JsonObject();
        JsonObject agent;

        Req(RecordedRequest raw) {
            this.raw = raw;
        }

        String query(String name) {
            return raw.getRequestUrl().queryParameter(name);
        }

        long pathId(String name) {
            return Long.parseLong(path.get(name));
        }

        String str(String key) {
            return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
        }
    }

    private final MockWebServer mServer = new MockWebServer();
    private final Map<String, Object[]> mRoutes = new LinkedHashMap<>();
    final JsonObject data;
    /** token -> agent id; full tokens hold a paid seat, temporary ones only reach the seat-limit screen. */
    final Map<String, Long> tokens = new HashMap<>();
    final Map<String, Long> tmpTokens = new HashMap<>();
    final Map<String, String> captchas = new LinkedHashMap<>();
    final Map<String, Integer> failures = new HashMap<>();
    private final Map<WebSocket, Long> mSockets = new LinkedHashMap<>();
    private final AtomicLong mIds = new AtomicLong(10000);

    public BackendServer() {
        try (InputStreamReader in = new InputStreamReader(
                BackendServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        SessionRoutes.install(this);
        EnterpriseRoutes.install(this);
        VisitorRoutes.install(this);
        StatsRoutes.install(this);
        ConversationRoutes.install(this);
        LeaveMessageRoutes.install(this);
        ConversationListRoutes.install(this);
        TicketRoutes.install(this);
        ProfileRoutes.install(this);
        ClientInfoRoutes.install(this);
        HistoryRoutes.install(this);
        route("GET /pusher/websocket", OPEN, this::pushSocket);
        route("GET /avatars/default.png", OPEN, r -> png(disc(Color.GRAY)));
        mServer.setDispatcher(this);
        MOCK_LOG.setLevel(Level.WARNING);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.mServer.start(InetAddress.getByName("127.0.0.1"), port);
        // An agent without a picture of its own gets the default one (the app loads agents' avatars unchecked).
        for (JsonElement a : server.data.getAsJsonArray("agents")) {
            JsonObject agent = a.getAsJsonObject();
            if (agent.get("avatar").getAsString().isEmpty()) agent.addProperty("avatar", server.url() + "/avatars/default.png");
        }
        return server;
    }

    /** Base URL for the backend.url setting, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + mServer.getPort();
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            for (WebSocket socket : mSockets.keySet()) {
                socket.close(1001, "server shutdown");
            }
        }
        mServer.shutdown();
    }

    void route(String methodAndPath, int access, Handler handler) {
        mRoutes.put(methodAndPath, new Object[]{access, handler});
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String[] segments = request.getRequestUrl().encodedPath().split("/");
        // Routes with fewer path parameters are tried first, so GET /visit/search wins over GET /visit/{visit_id}.
        List<Map.Entry<String, Object[]>> routes = new ArrayList<>(mRoutes.entrySet());
        routes.sort(Comparator.comparingInt(e -> e.getKey().split("\\{").length));
        for (Map.Entry<String, Object[]> entry : routes) {
            String[] spec = entry.getKey().split(" ");
            String[] pattern = spec[1].split("/");
            if (!spec[0].equals(request.getMethod()) || pattern.length != segments.length) continue;
            Req req = new Req(request);
            boolean match = true;
            for (int i = 0; i < pattern.length && match; i++) {
                if (pattern[i].startsWith("{")) {
                    req.path.put(pattern[i].substring(1, pattern[i].length() - 1), segments[i]);
                } else {
                    match = pattern[i].equals(segments[i]);
                }
            }
            if (!match) continue;
            try {
                String text = request.getBody().clone().readUtf8();
                if (text.startsWith("{")) req.body = JsonParser.parseString(text).getAsJsonObject();
                int access = (Integer) entry.getValue()[0];
                String token = request.getHeader("Authorization");
                Long agentId = tokens.get(token);
                if (agentId == null && access == SEAT_LIMITED) agentId = tmpTokens.get(token);
                if (agentId == null && access != OPEN) return error(401, "登录已失效，请重新登录");
                if (agentId != null) req.agent = agent(agentId);
                return ((Handler) entry.getValue()[1]).handle(req);
            } catch (Exception e) {
                return error(500, e.toString());
            }
        }
        return error(404, "not found: " + request.getMethod() + " " + request.getPath());
    }

    /** A placeholder avatar: a disc of one colour on white, 48 px. */
    static BufferedImage disc(Color color) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 48, 48);
        g.setColor(color);
        g.fillOval(0, 0, 48, 48);
        g.dispose();
        return image;
    }

    static MockResponse png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(out.toByteArray()));
    }

    // ---- JSON helpers ----

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return o;
    }

    static MockResponse ok(JsonElement json) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString());
    }

    static MockResponse error(int status, String message, Object... extra) {
        JsonObject o = obj(extra);
        o.addProperty("message", message);
        return ok(o).setResponseCode(status);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    String newId() {
        return Long.toString(mIds.incrementAndGet());
    }

    JsonObject enterprise() {
        return data.getAsJsonObject("enterprise");
    }

    JsonObject agent(long id) {
        for (JsonElement a : data.getAsJsonArray("agents")) {
            if (a.getAsJsonObject().get("id").getAsLong() == id) return a.getAsJsonObject();
        }
        return null;
    }

    /**
     * An agent as the app reads it: the seed record less its password and role; a range listing agent ids
     * goes as its JSON text (the app's agent model holds the range as text).
     */
    static JsonObject publicAgent(JsonObject agent) {
        JsonObject copy = agent.deepCopy();
        copy.remove("password");
        copy.remove("role");
        if (copy.get("privilege_range").isJsonArray()) copy.addProperty("privilege_range", copy.get("privilege_range").toString());
        return copy;
    }

    static long id(JsonObject o) {
        return o.get("id").getAsLong();
    }

    JsonObject find(String list, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    // ---- push socket ----

    /** wss://…/pusher/websocket?token&browser_id&utype=agent&id&ent_id, as MeiQiaService opens it. */
    private MockResponse pushSocket(Req r) {
        final Long agentId = tokens.get(r.query("token"));
        if (agentId == null || !String.valueOf(agentId).equals(r.query("id"))) {
            return error(401, "登录已失效，请重新登录");
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (BackendServer.this) {
                    mSockets.put(webSocket, agentId);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, reason);
                forget(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                forget(webSocket);
            }
        });
    }

    private synchronized void forget(WebSocket webSocket) {
        mSockets.remove(webSocket);
    }

    /** The value of the captcha issued last and not used yet: what a person reads off its image. */
    public synchronized String lastCaptcha() {
        String value = null;
        for (String issued : captchas.values()) value = issued;
        return value;
    }

    /** A copy of the state, for tests that check what a job left on the server. */
    public synchronized JsonObject snapshot() {
        return data.deepCopy();
    }

    public synchronized boolean isConnected(long agentId) {
        return mSockets.containsValue(agentId);
    }

    /** The server ends every agent's push socket with a normal close; each stays connected until the app answers. */
    public synchronized void closeSockets() {
        for (WebSocket socket : mSockets.keySet()) socket.close(1000, "closed by server");
    }

    /** A value of the agent's record as the backend holds it, e.g. status (on_duty, off_duty) or is_online. */
    public synchronized String agentValue(long agentId, String key) {
        return agent(agentId).get(key).getAsString();
    }

    static JsonObject event(String action, String trackId, JsonElement body) {
        return obj("action", action, "track_id", trackId, "body", body);
    }

    /** Sends an event to one agent's sockets, or to every connected agent when agentId is null. */
    synchronized void push(Long agentId, JsonObject event) {
        if (!event.has("id")) event.addProperty("id", newId());
        for (Map.Entry<WebSocket, Long> socket : new ArrayList<>(mSockets.entrySet())) {
            if (agentId == null || agentId.equals(socket.getValue())) socket.getKey().send(event.toString());
        }
    }

    // ---- acting as a visitor, for tests ----

    /** A visitor starts a chat: the conversation goes to the first on-duty agent and every agent hears of it. */
    public synchronized JsonObject openConversation(String trackId) {
        JsonObject agent = null;
        for (JsonElement a : data.getAsJsonArray("agents")) {
            if (agent == null && "on_duty".equals(a.getAsJsonObject().get("status").getAsString())
                    && tokens.containsValue(id(a.getAsJsonObject()))) agent = a.getAsJsonObject();
        }
        return startConversation(trackId, agent);
    }

    /** The visitor's conversation with the given agent (none: unassigned) starts; every agent hears of it. */
    synchronized JsonObject startConversation(String trackId, JsonObject agent) {
        JsonObject visitor = find("visitors", "track_id", trackId);
        JsonArray visits = visitor.getAsJsonArray("visits");
        JsonObject visit = visits.get(visits.size() - 1).getAsJsonObject();
        JsonObject conv = obj("id", mIds.incrementAndGet(), "track_id", trackId,
                "agent_id", agent == null ? 0 : id(agent), "enterprise_id", id(enterprise()),
                "created_on", now(), "visit_id", visit.get("id").getAsString(), "title", visitor.get("name").getAsString(),
                "url", visit.get("first_visit_page_url").getAsString(), "tags", new int[0], "messages", new JsonArray());
        data.getAsJsonArray("conversations").add(conv);
        push(null, event("init_conv", trackId, ConversationListRoutes.conversation(this, conv)));
        return conv;
    }

    /** A visitor writes in the open conversation; every agent gets the message (the app sorts mine from colleagues'). */
    public synchronized JsonObject visitorMessage(String trackId, String content) {
        JsonObject conv = null;
        for (JsonElement c : data.getAsJsonArray("conversations")) {
            JsonObject o = c.getAsJsonObject();
            if (trackId.equals(o.get("track_id").getAsString()) && (!o.has("ended_on") || o.get("ended_on").isJsonNull())) conv = o;
        }
        JsonObject message = obj("id", Long.parseLong(newId()), "content", content, "content_type", "text",
                "from_type", "client", "type", "message", "created_on", String.valueOf(System.currentTimeMillis()));
        conv.getAsJsonArray("messages").add(message);
        JsonObject event = message.deepCopy();
        event.addProperty("action", "message");
        event.addProperty("track_id", trackId);
        event.addProperty("conv_id", id(conv));
        event.add("agent", publicAgent(agent(conv.get("agent_id").getAsLong())));
        push(null, event);
        return message;
    }

    /** The visitor ends the open conversation: it closes, and every agent hears of it. */
    public synchronized JsonObject visitorEnds(String trackId) {
        JsonObject conv = ConversationListRoutes.openOf(this, trackId);
        conv.addProperty("ended_on", now());
        conv.addProperty("ended_by", "client");
        push(null, event("end_conv_client", trackId, obj("conversation_id", id(conv))));
        return conv;
    }

    /** An agent hands the visitor's open conversation to another agent; every agent hears from whom to whom. */
    public synchronized JsonObject redirect(String trackId, long toAgentId) {
        JsonObject conv = ConversationListRoutes.openOf(this, trackId);
        JsonObject from = agent(conv.get("agent_id").getAsLong());
        conv.addProperty("agent_id", toAgentId);
        push(null, event("agent_redirect", trackId, obj("conversation_id", id(conv), "from", publicAgent(from),
                "to", publicAgent(agent(toAgentId)), "conversation_body", ConversationListRoutes.conversation(this, conv))));
        return conv;
    }

    /** A visitor leaves a message, which becomes a ticket waiting to be assigned, with its first timeline entry. */
    public synchronized JsonObject leaveTicket(String trackId, String title, String content) {
        JsonObject visitor = find("visitors", "track_id", trackId);
        JsonArray visits = visitor.getAsJsonArray("visits");
        JsonObject ticket = obj("id", mIds.incrementAndGet(), "title", title, "content", content,
                "status", "unassigned", "track_id", trackId, "visit_id", visits.get(visits.size() - 1).getAsJsonObject().get("id").getAsString(),
                "enterprise_id", String.valueOf(id(enterprise())), "channel", "widget", "priority", 2, "category_id", 0,
                "cc", obj("agents", new JsonArray(), "agent_groups", new JsonArray()),
                "created_at", now(), "updated_at", now(), "timeline", new JsonArray());
        ticket.getAsJsonArray("timeline").add(obj("id", Long.parseLong(newId()), "ticket_id", id(ticket), "action", "create_ticket",
                "agent_id", -1, "content", obj("content", content, "track_id", trackId), "created_at", now(), "updated_at", now()));
        data.getAsJsonObject("tickets").getAsJsonArray("tickets").add(ticket);
        push(null, event("create_ticket", trackId, obj("ticket_id", id(ticket))));
        return ticket;
    }

    /** The invited visitor accepts: the chat opens with the inviting agent (VisitorRoutes). */
    public synchronized JsonObject visitorAccepts(String trackId) {
        return VisitorRoutes.accept(this, trackId);
    }

    /** The invited visitor rejects the invitation (VisitorRoutes). */
    public synchronized void visitorRejects(String trackId) {
        VisitorRoutes.reject(this, trackId);
    }

    /** A visitor comes to the site with a new visit (VisitorRoutes). */
    public synchronized JsonObject visitorComes(String trackId) {
        return VisitorRoutes.arrive(this, trackId);
    }

    /** An admin takes a permission from every agent of a role (VisitorRoutes). */
    public synchronized void revokePermission(String role, String key) {
        VisitorRoutes.revokePermission(this, role, key);
    }

    /** A ticket as stored now, with its timeline (a copy), for tests to see what the app saved. */
    public synchronized JsonObject ticket(long id) {
        return TicketRoutes.ticket(this, id).deepCopy();
    }

    /** The start command: java … backend.BackendServer [port] */
    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend.url=" + server.url());
        Thread.currentThread().join();
    }
}
