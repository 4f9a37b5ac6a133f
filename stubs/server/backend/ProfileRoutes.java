// Stand-in for the backend's file routes of the profile and update jobs: the avatar upload, the
// uploaded files and the release package the version file names (see BackendServer). The agent's
// profile, password, status and kick routes are in SessionRoutes.
package backend;

import static backend.BackendServer.OPEN;
import static backend.BackendServer.error;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class ProfileRoutes {
    /** Where uploaded files are served from, on the upload host the app names. */
    static final String FILES_URL = "https://upload.example/files/";

    static void install(final BackendServer s) {
        // The upload client sends no Authorization header, so anyone may upload.
        s.route("POST /upload", OPEN, r -> {
            String[] part = formPart(r.raw, "file");
            if (part == null) return error(400, "没有上传文件");
            int dot = part[0].lastIndexOf('.');
            String name = s.newId() + (dot < 0 ? "" : part[0].substring(dot));
            files(s).addProperty(name, Base64.getEncoder().encodeToString(part[1].getBytes(StandardCharsets.ISO_8859_1)));
            return ok(obj("success", true, "photo_key", name, "photo_url", FILES_URL + name));
        });
        s.route("GET /files/{name}", OPEN, r -> download(s, r.path.get("name")));
        // The release package lives in the file store under the last segment of the version file's path.
        final HttpUrl release = HttpUrl.parse(s.data.getAsJsonObject("version").get("path").getAsString());
        s.route("GET " + release.encodedPath(), OPEN, r ->
                download(s, release.pathSegments().get(release.pathSize() - 1)));
    }

    /** An agent's record as the stand-in holds it now, for tests. */
    public static JsonObject agent(BackendServer s, long id) {
        return s.agent(id);
    }

    /** A file of the store (uploads, the release package), or null; for tests. */
    public static byte[] file(BackendServer s, String name) {
        return files(s).has(name) ? Base64.getDecoder().decode(files(s).get(name).getAsString()) : null;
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

    /**
     * The file name and content (bytes as ISO-8859-1 chars) of a multipart/form-data part, or null.
     */
    private static String[] formPart(RecordedRequest raw, String name) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(raw.getHeader("Content-Type")));
        if (!boundary.find()) return null;
        String body = new String(raw.getBody().clone().readByteArray(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            if (!headers.contains("name=\"" + name + "\"")) continue;
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            // the part's content ends with the CRLF that comes before the next boundary
            return new String[]{fileName.find() ? fileName.group(1) : name, part.substring(headerEnd + 4, part.length() - 2)};
        }
        return null;
    }
}
