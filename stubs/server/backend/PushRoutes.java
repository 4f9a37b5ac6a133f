// Stand-in for the backend route a screen opened from a push notification reads: one conversation by id
// (ConversationActivity asks for it when the push named no conversation it holds).
package backend;

import static backend.BackendServer.error;
import static backend.BackendServer.ok;

import com.google.gson.JsonObject;

final class PushRoutes {
    private PushRoutes() {
    }

    static void install(BackendServer s) {
        s.route("GET /conversation/{conv_id}", BackendServer.AGENT, r -> {
            JsonObject conv = ConversationRoutes.conversation(s, r.pathId("conv_id"));
            return conv == null ? error(404, "对话不存在") : ok(ConversationRoutes.body(s, conv));
        });
    }
}
