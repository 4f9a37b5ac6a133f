// Stand-in for the backend's visitor routes behind the client info popup and the conversation menu:
// the visitor's tags, attributes and name, conversation summaries and the visitor blacklist (see BackendServer).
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

import java.util.Map;

final class ClientInfoRoutes {
    /** Attributes kept as the visitor's own fields rather than in its attrs map. */
    private static final String[] VISITOR_FIELDS = {"tel", "email"};

    static void install(final BackendServer s) {
        s.route("POST /agent/client/{track_id}/tags", AGENT, r -> {
            if (!SessionRoutes.hasPerm(s, r.agent, "add_del_client_tag")) return error(403, "没有权限");
            JsonObject visitor = s.find("visitors", "track_id", r.path.get("track_id"));
            JsonObject tag = s.find("tags", "id", r.str("tag_id"));
            if (visitor == null || tag == null) return error(404, "客户或标签不存在");
            setTag(s, visitor, r.str("conv_id"), id(tag), true);
            s.push(null, event("client_add_tag", visitor.get("track_id").getAsString(),
                    obj("tag_id", id(tag), "color", tag.get("color").getAsString())));
            return ok(obj("success", true));
        });
        s.route("DELETE /agent/client/{track_id}/tags/{tag_id}", AGENT, r -> {
            if (!SessionRoutes.hasPerm(s, r.agent, "add_del_client_tag")) return error(403, "没有权限");
            JsonObject visitor = s.find("visitors", "track_id", r.path.get("track_id"));
            JsonObject tag = s.find("tags", "id", r.path.get("tag_id"));
            if (visitor == null || tag == null) return error(404, "客户或标签不存在");
            setTag(s, visitor, r.query("conv_id"), id(tag), false);
            s.push(null, event("client_remove_tag", visitor.get("track_id").getAsString(),
                    obj("tag_id", id(tag), "color", tag.get("color").getAsString())));
            return ok(obj("success", true));
        });
        s.route("GET /client/{track_id}/attrs", AGENT, r -> {
            JsonObject visitor = s.find("visitors", "track_id", r.path.get("track_id"));
            if (visitor == null) return error(404, "客户不存在");
            return ok(attrs(visitor));
        });
        s.route("POST /client/{track_id}/attrs", AGENT, r -> {
            if (!SessionRoutes.hasPerm(s, r.agent, "add_del_client_card")) return error(403, "没有权限");
            JsonObject visitor = s.find("visitors", "track_id", r.path.get("track_id"));
            if (visitor == null) return error(404, "客户不存在");
            for (Map.Entry<String, JsonElement> attr : r.body.getAsJsonObject("attrs").entrySet()) {
                if (isVisitorField(attr.getKey())) {
                    visitor.add(attr.getKey(), attr.getValue());
                } else {
                    visitor.getAsJsonObject("attrs").add(attr.getKey(), attr.getValue());
                }
            }
            s.push(null, event("agent_change_attr", visitor.get("track_id").getAsString(), attrs(visitor)));
            return ok(obj("success", true));
        });
        s.route("PUT /visit/{track_id}", AGENT, r -> {
            JsonObject visitor = s.find("visitors", "track_id", r.path.get("track_id"));
            if (visitor == null) return error(404, "客户不存在");
            visitor.addProperty("name", r.str("name"));
            s.push(null, event("agent_change_name", visitor.get("track_id").getAsString(), obj("name", r.str("name"))));
            return ok(obj("success", true));
        });

        s.route("POST /conversation/{id}/summary", AGENT, r -> {
            JsonObject conv = s.find("conversations", "id", r.path.get("id"));
            if (conv == null) return error(404, "对话不存在");
            if (summary(s, id(conv)) != null) return error(400, "该对话已有小结");
            JsonObject summary = obj("conv_id", id(conv), "track_id", conv.get("track_id").getAsString(),
                    "agent_id", id(r.agent), "created_at", now());
            writeSummary(summary, r.body);
            summaries(s).add(summary);
            conv.addProperty("has_summary", true);
            JsonObject created = event("create_conv_summary", conv.get("track_id").getAsString(), summary);
            created.addProperty("conv_id", id(conv));
            s.push(null, created);
            return ok(obj("success", true));
        });
        s.route("PUT /conversation/{id}/summary", AGENT, r -> {
            JsonObject summary = summary(s, r.pathId("id"));
            if (summary == null) return error(404, "小结不存在");
            writeSummary(summary, r.body);
            return ok(obj("success", true));
        });
        s.route("GET /conversation/{track_id}/summaries_conv_list", AGENT, r -> {
            JsonArray convIds = new JsonArray();
            for (JsonElement e : summaries(s)) {
                JsonObject summary = e.getAsJsonObject();
                if (summary.get("track_id").getAsString().equals(r.path.get("track_id"))) convIds.add(summary.get("conv_id"));
            }
            return ok(obj("conv_ids", convIds));
        });
        s.route("POST /conversation/summaries:batch_get", AGENT, r -> {
            JsonArray found = new JsonArray();
            for (JsonElement convId : r.body.getAsJsonArray("conv_ids")) {
                JsonObject summary = summary(s, convId.getAsLong());
                if (summary != null) found.add(summary);
            }
            return ok(obj("summaries", found));
        });

        s.route("GET /agent/visit/blacklist", AGENT, r -> {
            JsonArray entries = new JsonArray();
            for (JsonElement e : s.data.getAsJsonArray("blacklist")) {
                String trackId = e.getAsJsonObject().get("track_id").getAsString();
                if (r.query("track_id") == null || trackId.equals(r.query("track_id"))) entries.add(e);
            }
            return ok(obj("success", true, "total_count", entries.size(), "visit_blacklist", entries));
        });
        s.route("PUT /agent/visit/blacklist", AGENT, r -> {
            if (!SessionRoutes.hasPerm(s, r.agent, "add_del_client_blacklist")) return error(403, "没有权限");
            String trackId = r.str("track_id");
            if (s.find("blacklist", "track_id", trackId) == null) {
                s.data.getAsJsonArray("blacklist").add(obj("track_id", trackId, "visit_id", r.str("visit_id"),
                        "conv_id", r.body.get("conv_id"), "agent_id", id(r.agent), "created_on", now()));
            }
            s.push(null, event("visit_black_add", trackId, obj("track_id", trackId)));
            return ok(obj("success", true));
        });
        s.route("DELETE /agent/visit/blacklist", AGENT, r -> {
            if (!SessionRoutes.hasPerm(s, r.agent, "add_del_client_blacklist")) return error(403, "没有权限");
            String trackId = r.str("track_id");
            s.data.getAsJsonArray("blacklist").remove(s.find("blacklist", "track_id", trackId));
            s.push(null, event("visit_black_del", trackId, obj("track_id", trackId)));
            return ok(obj("success", true));
        });
    }

    private static boolean isVisitorField(String key) {
        for (String field : VISITOR_FIELDS) {
            if (field.equals(key)) return true;
        }
        return false;
    }

    /** The visitor's attributes as the app reads them: its tel and e-mail when set, then its attrs. */
    static JsonObject attrs(JsonObject visitor) {
        JsonObject attrs = new JsonObject();
        for (String field : VISITOR_FIELDS) {
            if (visitor.has(field) && !visitor.get(field).getAsString().isEmpty()) attrs.add(field, visitor.get(field));
        }
        for (Map.Entry<String, JsonElement> attr : visitor.getAsJsonObject("attrs").entrySet()) {
            attrs.add(attr.getKey(), attr.getValue());
        }
        return attrs;
    }

    /** Puts the tag on (or takes it off) the visitor and the conversation it was set in. */
    private static void setTag(BackendServer s, JsonObject visitor, String convId, long tagId, boolean on) {
        JsonObject conv = convId == null ? null : s.find("conversations", "id", convId);
        for (JsonObject holder : new JsonObject[]{visitor, conv}) {
            if (holder == null) continue;
            JsonArray tags = holder.getAsJsonArray("tags");
            JsonPrimitive tag = new JsonPrimitive(tagId);
            if (on && !tags.contains(tag)) tags.add(tag);
            if (!on) tags.remove(tag);
        }
    }

    static JsonArray summaries(BackendServer s) {
        if (!s.data.has("summaries")) s.data.add("summaries", new JsonArray());
        return s.data.getAsJsonArray("summaries");
    }

    private static JsonObject summary(BackendServer s, long convId) {
        for (JsonElement e : summaries(s)) {
            JsonObject summary = e.getAsJsonObject();
            if (summary.get("conv_id").getAsLong() == convId) return summary;
        }
        return null;
    }

    /** Content and tags as sent; no tag_ids means the summary has none. */
    private static void writeSummary(JsonObject summary, JsonObject body) {
        summary.addProperty("content", body.has("content") ? body.get("content").getAsString() : "");
        summary.add("tag_ids", body.has("tag_ids") ? body.get("tag_ids") : new JsonArray());
        summary.addProperty("updated_at", now());
    }
}
