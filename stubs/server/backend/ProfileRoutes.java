// Stand-in for the backend's release package, which the version file names (see BackendServer). Uploads
// (the avatar too) are ConversationRoutes'; the agent's profile, password, status and kick routes are in
// SessionRoutes.
package backend;

import static backend.BackendServer.OPEN;
import static backend.BackendServer.error;

import com.google.gson.JsonObject;

import java.util.Base64;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

public final class ProfileRoutes {

    static void install(final BackendServer s) {
        // The release package lives in the file store under the last segment of the version file's path.
        final HttpUrl release = HttpUrl.parse(s.data.getAsJsonObject("version").get("path").getAsString());
        s.route("GET " + release.encodedPath(), OPEN, r ->
                download(s, release.pathSegments().get(release.pathSize() - 1)));
    }

    /** An agent's record as the stand-in holds it now, for tests. */
    public static JsonObject agent(BackendServer s, long id) {
        return s.agent(id);
    }

    /** The release package, or an upload (ConversationRoutes keeps them), or null; for tests. */
    public static byte[] file(BackendServer s, String name) {
        return files(s).has(name) ? Base64.getDecoder().decode(files(s).get(name).getAsString()) : ConversationRoutes.uploaded(s, name);
    }

    private static JsonObject files(BackendServer s) {
        if (!s.data.has("files")) s.data.add("files", new JsonObject());
        return s.data.getAsJsonObject("files");
    }

    private static MockResponse download(BackendServer s, String name) {
        byte[] bytes = file(s, name);
        if (bytes == null) return error(404, "文件不存在");
        return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(bytes));
    }
}
