// Stand-in for the backend's ticket routes: searching tickets by rule groups, one ticket, its timeline,
// changes (status, category, cc, assignee, group), replies, and the visit a ticket came from (see BackendServer).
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
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;

final class TicketRoutes {

    static void install(final BackendServer s) {
        // The lists: rule groups, order and paging (TicketSearchParam).
        s.route("POST /agent/tickets/v2/search", AGENT, r -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement t : tickets(s)) {
                if (r.body.has("rules") && !matchesAll(t.getAsJsonObject(), r.body.getAsJsonArray("rules"))) continue;
                found.add(t.getAsJsonObject());
            }
            JsonObject orderBy = r.body.has("order_by") ? r.body.getAsJsonObject("order_by") : null;
            if (orderBy != null) {
                final String field = orderBy.get("order_field").getAsString();
                Comparator<JsonObject> byField = Comparator.comparing(t -> text(t.get(field)), Comparator.nullsFirst(Comparator.naturalOrder()));
                found.sort("desc".equals(orderBy.get("order").getAsString()) ? byField.reversed() : byField);
            }
            return page(found, r.body.get("page").getAsInt(), r.body.get("count").getAsInt());
        });
        // The hub's counts: one status and paging.
        s.route("POST /agent/tickets_v2/search", AGENT, r -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement t : tickets(s)) {
                String status = r.str("status");
                if (status == null || status.equals(text(t.getAsJsonObject().get("status")))) found.add(t.getAsJsonObject());
            }
            return page(found, r.body.get("page").getAsInt(), r.body.get("per_page").getAsInt());
        });
        s.route("GET /agent/tickets_v2/{id}", AGENT, r -> {
            JsonObject ticket = ticket(s, r.pathId("id"));
            return ticket == null ? error(404, "工单不存在") : ok(publicTicket(ticket));
        });
        s.route("GET /agent/tickets_v2/{id}/timeline", AGENT, r -> {
            JsonObject ticket = ticket(s, r.pathId("id"));
            if (ticket == null) return error(404, "工单不存在");
            JsonArray timeline = ticket.getAsJsonArray("timeline");
            int perPage = Integer.parseInt(r.query("per_page"));
            int from = Math.min(timeline.size(), Integer.parseInt(r.query("page")) * perPage);
            JsonArray page = new JsonArray();
            for (int i = from; i < Math.min(timeline.size(), from + perPage); i++) page.add(timeline.get(i));
            return ok(obj("timeline", page));
        });
        s.route("PUT /agent/tickets_v2/{id}", AGENT, r -> {
            JsonObject ticket = ticket(s, r.pathId("id"));
            if (ticket == null) return error(404, "工单不存在");
            String status = r.str("status");
            if (status != null) {
                ticket.addProperty("status", status);
                if ("reopen".equals(status)) {
                    addEntry(s, ticket, r.agent, "reopen_ticket", new JsonObject());
                } else {
                    addEntry(s, ticket, r.agent, "update_ticket", obj("status", status));
                }
            }
            if (r.body.has("category_id")) {
                ticket.add("category_id", r.body.get("category_id"));
                addEntry(s, ticket, r.agent, "update_ticket", obj("category_id", r.body.get("category_id")));
            }
            if (r.body.has("cc")) {
                ticket.add("cc", r.body.get("cc"));
                addEntry(s, ticket, r.agent, "update_ticket", obj("cc", r.body.get("cc")));
            }
            // A ticket goes to one agent or to a whole group; either way it is no longer waiting to be assigned.
            for (String key : new String[]{"assignee_id", "group_id"}) {
                if (!r.body.has(key)) continue;
                ticket.addProperty("assignee_id", "assignee_id".equals(key) ? r.str(key) : null);
                ticket.addProperty("group_id", "group_id".equals(key) ? r.str(key) : null);
                if ("unassigned".equals(text(ticket.get("status")))) ticket.addProperty("status", "assigned");
                addEntry(s, ticket, r.agent, "update_ticket", obj(key, r.body.get(key)));
            }
            ticket.addProperty("updated_at", now());
            s.push(null, event("update_ticket", text(ticket.get("track_id")), obj("ticket_id", id(ticket))));
            return ok(publicTicket(ticket));
        });
        s.route("POST /agent/tickets_v2/{id}/replies", AGENT, r -> {
            JsonObject ticket = ticket(s, r.pathId("id"));
            if (ticket == null) return error(404, "工单不存在");
            JsonObject entry = addEntry(s, ticket, r.agent, "ticket_reply", r.body.get("content"));
            entry.addProperty("type", r.str("type"));
            entry.addProperty("content_type", r.str("content_type"));
            // An answer to the visitor starts the work on a ticket that waited for one; internal notes don't.
            if (!"internal".equals(r.str("type")) && "assigned".equals(text(ticket.get("status")))) {
                ticket.addProperty("status", "processing");
            }
            ticket.addProperty("updated_at", now());
            s.push(null, event("ticket_reply", text(ticket.get("track_id")), obj("ticket_id", id(ticket))));
            return ok(entry);
        });
        s.route("GET /visit/{visit_id}", AGENT, r -> {
            for (JsonElement v : s.data.getAsJsonArray("visitors")) {
                for (JsonElement visit : v.getAsJsonObject().getAsJsonArray("visits")) {
                    JsonObject o = visit.getAsJsonObject();
                    if (o.get("id").getAsString().equals(r.path.get("visit_id"))) {
                        JsonObject info = o.deepCopy();
                        info.add("name", v.getAsJsonObject().get("name"));
                        return ok(info);
                    }
                }
            }
            return error(404, "访问记录不存在");
        });
    }

    static JsonArray tickets(BackendServer s) {
        return s.data.getAsJsonObject("tickets").getAsJsonArray("tickets");
    }

    static JsonObject ticket(BackendServer s, long id) {
        for (JsonElement t : tickets(s)) {
            if (id(t.getAsJsonObject()) == id) return t.getAsJsonObject();
        }
        return null;
    }

    /** A ticket as the app reads it: the stored record less its timeline. */
    static JsonObject publicTicket(JsonObject ticket) {
        JsonObject copy = ticket.deepCopy();
        copy.remove("timeline");
        return copy;
    }

    private static JsonObject addEntry(BackendServer s, JsonObject ticket, JsonObject agent, String action, JsonElement content) {
        String now = now();
        JsonObject entry = obj("id", Long.parseLong(s.newId()), "ticket_id", id(ticket), "enterprise_id", id(s.enterprise()),
                "action", action, "agent_id", id(agent), "source", "mobile", "created_at", now, "updated_at", now);
        entry.add("content", content);
        ticket.getAsJsonArray("timeline").add(entry);
        return entry;
    }

    private static MockResponse page(List<JsonObject> found, int page, int perPage) {
        JsonArray tickets = new JsonArray();
        for (int i = page * perPage; i < Math.min(found.size(), (page + 1) * perPage); i++) {
            tickets.add(publicTicket(found.get(i)));
        }
        return ok(obj("count", found.size(), "tickets", tickets));
    }

    /** Every entry of rules must hold; an entry that is itself an array holds when any of its rules does. */
    private static boolean matchesAll(JsonObject ticket, JsonArray rules) throws ParseException {
        for (JsonElement rule : rules) {
            boolean holds = !rule.isJsonArray();
            if (rule.isJsonArray()) {
                for (JsonElement either : rule.getAsJsonArray()) holds |= matches(ticket, either.getAsJsonObject());
            } else {
                holds = matches(ticket, rule.getAsJsonObject());
            }
            if (!holds) return false;
        }
        return true;
    }

    /**
     * One rule: attribute, condition (eq: the ticket's value is one of the values, an empty list asking for
     * nothing; gt/lt: dates after/before the value) and its value.
     */
    private static boolean matches(JsonObject ticket, JsonObject rule) throws ParseException {
        List<String> have = values(ticket, rule.get("attribute").getAsString());
        String condition = rule.get("condition").getAsString();
        if ("eq".equals(condition)) {
            JsonArray wanted = rule.get("value").isJsonArray() ? rule.getAsJsonArray("value") : new JsonArray();
            if (!rule.get("value").isJsonArray()) wanted.add(rule.get("value"));
            if (wanted.size() == 0) return true;
            for (JsonElement w : wanted) {
                if (have.contains(text(w))) return true;
            }
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        long limit = format.parse(rule.get("value").getAsString()).getTime();
        for (String value : have) {
            long time = format.parse(value).getTime();
            if ("gt".equals(condition) ? time > limit : time < limit) return true;
        }
        return false;
    }

    /** The ticket's values of an attribute as text: cc_agents and cc_groups read the cc lists. */
    private static List<String> values(JsonObject ticket, String attribute) {
        List<String> values = new ArrayList<>();
        JsonElement value = ticket.get(attribute);
        if ("cc_agents".equals(attribute) || "cc_groups".equals(attribute)) {
            value = ticket.getAsJsonObject("cc").get("cc_agents".equals(attribute) ? "agents" : "agent_groups");
        }
        if (value != null && value.isJsonArray()) {
            for (JsonElement e : value.getAsJsonArray()) values.add(text(e));
        } else if (text(value) != null) {
            values.add(text(value));
        }
        return values;
    }

    /** A JSON value as text, numbers without a fraction written as whole numbers (2.0 and "2" both read "2"). */
    static String text(JsonElement e) {
        if (e == null || e instanceof JsonNull) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber() && p.getAsDouble() == Math.rint(p.getAsDouble())) return String.valueOf(p.getAsLong());
        return p.getAsString();
    }
}
