// Stand-in for the backend's visitor routes (the visitors on the site, inviting one to chat) and for the
// visitors' side of an invitation: arriving, accepting, rejecting (see BackendServer).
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

final class VisitorRoutes {
    /** VisitInfo status codes: browsing, being invited, rejected the invitation, chatting, chat ended. */
    static final int BROWSING = 0, INVITING = 2, REJECTED = 3, CHATTING = 4, ENDED = 5;

    static void install(final BackendServer s) {
        s.route("GET /visit/search", AGENT, r -> {
            JsonArray visits = new JsonArray();
            if (String.valueOf(id(s.enterprise())).equals(r.query("ent_id"))) {
                JsonArray online = s.data.getAsJsonArray("online_visitors");
                int count = Integer.parseInt(r.query("page_count"));
                // the latest arrival first
                for (int i = online.size() - 1; i >= 0 && visits.size() < count; i--) {
                    visits.add(visitInfo(s, online.get(i).getAsString()));
                }
            }
            return ok(obj("visits", visits));
        });
        s.route("POST /visit/{track_id}/invite", AGENT, r -> {
            String trackId = r.path.get("track_id");
            if (!SessionRoutes.hasPerm(s, r.agent, "invite_visitor_to_chat")) return error(403, "没有权限");
            if (!s.data.getAsJsonArray("online_visitors").contains(new JsonPrimitive(trackId))) return error(400, "访客已离开");
            JsonObject invitation = s.find("invitations", "track_id", trackId);
            if (invitation == null) {
                invitation = obj("track_id", trackId);
                s.data.getAsJsonArray("invitations").add(invitation);
            }
            invitation.addProperty("agent_id", id(r.agent));
            invitation.addProperty("status", INVITING);
            invitation.addProperty("update_on", now());
            return ok(obj("success", true));
        });
    }

    /** A visitor as the visitor list reads it: the latest visit, with the visitor's name and present status. */
    static JsonObject visitInfo(BackendServer s, String trackId) {
        JsonObject visitor = s.find("visitors", "track_id", trackId);
        JsonArray visits = visitor.getAsJsonArray("visits");
        JsonObject info = visits.get(visits.size() - 1).getAsJsonObject().deepCopy();
        info.add("name", visitor.get("name"));
        info.add("update_on", info.get("created_on"));
        int status = BROWSING;
        JsonObject invitation = s.find("invitations", "track_id", trackId);
        if (invitation != null) {
            status = invitation.get("status").getAsInt();
            info.add("update_on", invitation.get("update_on"));
        }
        // an open chat wins; a past chat, with no invitation since, marks the visitor as chat ended
        for (JsonElement c : s.data.getAsJsonArray("conversations")) {
            JsonObject conv = c.getAsJsonObject();
            if (!trackId.equals(conv.get("track_id").getAsString())) continue;
            if (!conv.has("ended_on") || conv.get("ended_on").isJsonNull()) status = CHATTING;
            else if (status == BROWSING) status = ENDED;
        }
        info.addProperty("status", status);
        return info;
    }

    /** The invited visitor takes the invitation: the chat opens with the agent who invited. */
    static JsonObject accept(BackendServer s, String trackId) {
        JsonObject invitation = pendingInvitation(s, trackId);
        s.data.getAsJsonArray("invitations").remove(invitation);
        return s.startConversation(trackId, s.agent(invitation.get("agent_id").getAsLong()));
    }

    /** The invited visitor turns the invitation down; the agents hear of it. */
    static void reject(BackendServer s, String trackId) {
        JsonObject invitation = pendingInvitation(s, trackId);
        invitation.addProperty("status", REJECTED);
        invitation.addProperty("update_on", now());
        s.push(null, event("visit_reject_invite", trackId, invitation.deepCopy()));
    }

    /** A visitor opens the site again: a new visit starts and the agents get it as a browsing record. */
    static JsonObject arrive(BackendServer s, String trackId) {
        JsonObject visitor = s.find("visitors", "track_id", trackId);
        JsonArray visits = visitor.getAsJsonArray("visits");
        JsonObject visit = visits.get(visits.size() - 1).getAsJsonObject().deepCopy();
        visit.addProperty("id", "visit-" + s.newId());
        visit.addProperty("created_on", now());
        visit.addProperty("visit_cnt", visit.get("visit_cnt").getAsInt() + 1);
        visits.add(visit);
        JsonArray online = s.data.getAsJsonArray("online_visitors");
        online.remove(new JsonPrimitive(trackId));
        online.add(trackId);
        JsonObject info = visitInfo(s, trackId);
        s.push(null, event("visitor_come", trackId, info));
        return info;
    }

    private static JsonObject pendingInvitation(BackendServer s, String trackId) {
        JsonObject invitation = s.find("invitations", "track_id", trackId);
        if (invitation == null || invitation.get("status").getAsInt() != INVITING) {
            throw new IllegalStateException("no invitation pending for " + trackId);
        }
        return invitation;
    }

    /** An admin takes a permission from a role; the role's connected agents are told to reload theirs. */
    static void revokePermission(BackendServer s, String role, String key) {
        JsonObject perms = s.data.getAsJsonObject("roles").getAsJsonObject(role);
        for (String area : perms.keySet()) {
            JsonArray items = perms.getAsJsonArray(area);
            for (int i = items.size() - 1; i >= 0; i--) {
                if (key.equals(items.get(i).getAsJsonObject().get("key").getAsString())) items.remove(i);
            }
        }
        for (JsonElement a : s.data.getAsJsonArray("agents")) {
            if (role.equals(a.getAsJsonObject().get("role").getAsString())) {
                s.push(id(a.getAsJsonObject()), event("update_perms", "", new JsonObject()));
            }
        }
    }
}
