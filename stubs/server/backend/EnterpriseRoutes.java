// Stand-in for the backend's start-up sync routes (agents, groups, enterprise settings, ticket
// categories, custom fields) and the version file of the update check (see BackendServer).
package backend;

import static backend.BackendServer.AGENT;
import static backend.BackendServer.OPEN;
import static backend.BackendServer.id;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.publicAgent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class EnterpriseRoutes {

    static void install(final BackendServer s) {
        s.route("GET /agent/agents", AGENT, r -> {
            JsonObject agents = new JsonObject();
            for (JsonElement a : s.data.getAsJsonArray("agents")) {
                JsonObject agent = publicAgent(a.getAsJsonObject());
                // The list gives a range of agent ids as its text ("[2,3]"), as the app's agent model keeps it.
                if (agent.get("privilege_range").isJsonArray()) agent.addProperty("privilege_range", agent.get("privilege_range").toString());
                agents.add(String.valueOf(id(a.getAsJsonObject())), agent);
            }
            return ok(agents);
        });
        s.route("GET /agent/agent_groups", AGENT, r -> ok(obj("agent_groups", s.data.get("groups"))));
        s.route("GET /agent/enterprise_config", AGENT, r -> ok(s.enterprise().get("config")));
        s.route("GET /enterprise/features", AGENT, r -> ok(s.enterprise().get("features")));
        s.route("GET /agent/tickets_v2/categories", AGENT, r -> {
            boolean mine = String.valueOf(id(s.enterprise())).equals(r.query("enterprise_id"));
            return ok(obj("categories", mine ? s.data.getAsJsonObject("tickets").get("categories") : new JsonArray()));
        });
        s.route("GET /client/custom_field", AGENT, r -> ok(obj("custom_attrs", s.data.get("custom_attrs"))));
        s.route("GET /client/attr_order", AGENT, r -> ok(obj("orders", s.data.get("attr_order"))));
        s.route("GET /android_version.txt", OPEN, r -> ok(s.data.get("version")));
    }
}
