// Stand-in for the backend's old leave-message routes (agent/tickets, agent/ticket/{id}), which the
// unreachable leave-message screens call; they answer from and change the stored tickets (see BackendServer).
package backend;

import static backend.BackendServer.AGENT;
import static backend.BackendServer.error;
import static backend.BackendServer.event;
import static backend.BackendServer.id;
import static backend.BackendServer.now;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

final class LeaveMessageRoutes {

    static void install(final BackendServer s) {
        // ?status&browser_id&limit&offset&with_count: one page of the tickets with that status ("open": the ones not
        // closed), in stored order
        s.route("GET /agent/tickets", AGENT, r -> {
            String status = r.query("status");
            int limit = Integer.parseInt(r.query("limit"));
            int offset = Integer.parseInt(r.query("offset"));
            JsonArray page = new JsonArray();
            int total = 0;
            for (JsonElement e : tickets(s)) {
                JsonObject ticket = e.getAsJsonObject();
                String stored = ticket.get("status").getAsString();
                if ("open".equals(status) ? "closed".equals(stored) : !status.equals(stored)) continue;
                if (total >= offset && page.size() < limit) page.add(leaveMessage(s, ticket));
                total++;
            }
            JsonObject resp = obj("tickets", page);
            if (Boolean.parseBoolean(r.query("with_count"))) resp.addProperty("total", total);
            return ok(resp);
        });
        // body {status} or {agent_id}: closes/reopens or hands the ticket on; every agent hears of it
        s.route("PUT /agent/ticket/{ticket_id}", AGENT, r -> {
            JsonObject ticket = null;
            for (JsonElement e : tickets(s)) {
                if (id(e.getAsJsonObject()) == r.pathId("ticket_id")) ticket = e.getAsJsonObject();
            }
            if (ticket == null) return error(404, "留言不存在");
            String action;
            if (r.body.has("status")) {
                ticket.addProperty("status", r.str("status"));
                action = "ticket_status_change";
            } else {
                ticket.addProperty("assignee_id", r.str("agent_id"));
                action = "ticket_redirect";
            }
            ticket.addProperty("updated_at", now());
            s.push(null, event(action, ticket.get("track_id").getAsString(), obj("ticket_id", id(ticket))));
            return ok(obj("success", true));
        });
    }

    private static JsonArray tickets(BackendServer s) {
        return s.data.getAsJsonObject("tickets").getAsJsonArray("tickets");
    }

    /** A stored ticket as LeaveMessageBean reads it; its last timeline entry (else the ticket itself) is the last message. */
    private static JsonObject leaveMessage(BackendServer s, JsonObject ticket) {
        String trackId = ticket.get("track_id").getAsString();
        JsonObject visitor = s.find("visitors", "track_id", trackId);
        JsonObject info = VisitorRoutes.visitInfo(s, trackId);
        JsonArray timeline = ticket.getAsJsonArray("timeline");
        JsonObject last = timeline.size() == 0 ? ticket : timeline.get(timeline.size() - 1).getAsJsonObject();
        JsonElement lastContent = last.get("content");
        if (lastContent.isJsonObject()) lastContent = lastContent.getAsJsonObject().get("content");
        boolean closed = "closed".equals(ticket.get("status").getAsString());
        JsonElement assignee = ticket.get("assignee_id");
        return obj("id", id(ticket),
                "agent_id", assignee == null || assignee.isJsonNull() ? 0 : assignee.getAsLong(),
                "enterprise_id", ticket.get("enterprise_id").getAsInt(),
                "track_id", trackId,
                "visit_id", info.get("id").getAsString(),
                "visit_info", info,
                "title", ticket.get("title").getAsString(),
                "type", ticket.get("channel").getAsString(),
                "url", info.get("first_visit_page_url").getAsString(),
                "is_client_online", s.data.getAsJsonArray("online_visitors").contains(new JsonPrimitive(trackId)),
                "last_msg_content", lastContent.getAsString(),
                "created_on", ticket.get("created_at").getAsString(),
                "closed_on", closed ? ticket.get("updated_at").getAsString() : null,
                "last_msg_created_on", last.get("created_at").getAsString(),
                "last_updated", ticket.get("updated_at").getAsString(),
                "tags", visitor.get("tags"));
    }
}
