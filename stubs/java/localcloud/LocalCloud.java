// Local replacement of the Google Drive v3 and Dropbox v2 servers, in process and without network.
// The real client libraries reach it through the HttpTransport that AndroidHttp hands out and the
// HttpRequestor of DropboxClientFactory. It keeps the files in a local folder (folder()) and
// answers the calls AudioShop makes from what it stores: Drive files create (folders too), update
// with media and list; Dropbox upload, list_folder, download and delete_v2.
package localcloud;

import com.dropbox.core.http.HttpRequestor;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Requests reach the store along two paths, each ending in one dispatcher. The Drive client builds
 * a LowLevelHttpRequest from DriveTransport; its execute() collects and un-gzips the body, calls
 * drive(), and wraps the Reply in a DriveResponse. The Dropbox client gets an Uploader from
 * DropboxRequestor, which buffers the body until finish() calls dropbox() and turns the Reply into
 * a Response. drive() and dropbox() are static synchronized, so they share the class lock and
 * requests from any thread touch the folder one at a time; the files on disk are the only state
 * they share.
 */
public final class LocalCloud {

    /**
     * Metadata with this mimeType gets no size in withSize, since a folder never has content
     * written for it.
     */
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    /**
     * Content type of every Reply.json answer, for Drive and Dropbox alike.
     */
    private static final String JSON = "application/json; charset=UTF-8";

    private LocalCloud() {
    }

    /** The store: drive/ holds each Drive file as ID.json (metadata) and ID.bin, dropbox/ the Dropbox tree. */
    public static File folder() {
        // The localcloud.dir system property wins; otherwise the folder is audioshop-localcloud
        // under java.io.tmpdir. Nothing is created here: drive() and dropbox() call mkdirs on
        // their own subfolder for each request.
        return new File(System.getProperty("localcloud.dir",
                new File(System.getProperty("java.io.tmpdir"), "audioshop-localcloud").getPath()));
    }

    public static HttpTransport driveTransport() {
        // A new transport for each call, but it holds no state, so every transport reads and
        // writes the same files.
        return new DriveTransport();
    }

    public static HttpRequestor dropboxRequestor() {
        return new DropboxRequestor();
    }

    /**
     * An answer independent of either protocol. headers is read only by the Dropbox Uploader;
     * DriveResponse reports no headers, so entries put here for Drive would not reach the client.
     */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            // The body is the compact JSON text of the element, encoded as UTF-8.
            return new Reply(status, JSON, json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- Drive v3 ----

    private static final class DriveTransport extends HttpTransport {
        @Override
        protected LowLevelHttpRequest buildRequest(String method, String url) {
            return new LowLevelHttpRequest() {
                // Header names are stored lowercased, so execute() finds "Authorization" under
                // "authorization" whatever case the client used.
                private final Map<String, String> mHeaders = new HashMap<>();

                @Override
                public void addHeader(String name, String value) {
                    mHeaders.put(name.toLowerCase(Locale.US), value);
                }

                @Override
                public LowLevelHttpResponse execute() throws IOException {
                    // Stays empty when the request has no content, as for a list GET; the create
                    // branch of drive() then treats it as an empty JSON object.
                    byte[] body = new byte[0];
                    if (getStreamingContent() != null) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        getStreamingContent().writeTo(out);
                        body = out.toByteArray();
                        // A gzip-encoded body is inflated here, because drive() parses JSON and
                        // multipart text from plain bytes.
                        if ("gzip".equals(getContentEncoding())) {
                            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
                        }
                    }
                    // X-HTTP-Method-Override takes precedence over the request method: a POST
                    // carrying the override PATCH is dispatched to the PATCH upload branch.
                    String override = mHeaders.get("x-http-method-override");
                    return new DriveResponse(drive(override != null ? override : method, URI.create(url),
                            mHeaders.get("authorization"), getContentType(), body));
                }
            };
        }
    }

    /**
     * Exposes only the status, type and body of a Reply; the content is never encoded.
     */
    private static final class DriveResponse extends LowLevelHttpResponse {
        private final Reply mReply;

        DriveResponse(Reply reply) {
            mReply = reply;
        }

        @Override
        public InputStream getContent() {
            return new ByteArrayInputStream(mReply.body);
        }

        @Override
        public String getContentEncoding() {
            return null;
        }

        @Override
        public long getContentLength() {
            return mReply.body.length;
        }

        @Override
        public String getContentType() {
            return mReply.type;
        }

        @Override
        public String getStatusLine() {
            // For example, a 404 reply gives "HTTP/1.1 404 Error".
            return "HTTP/1.1 " + mReply.status + " " + getReasonPhrase();
        }

        @Override
        public int getStatusCode() {
            return mReply.status;
        }

        @Override
        public String getReasonPhrase() {
            // Only 200 counts as OK; every other code, including 401, 400 and 404, is reported as
            // "Error".
            return mReply.status == 200 ? "OK" : "Error";
        }

        @Override
        public int getHeaderCount() {
            return 0;
        }

        @Override
        public String getHeaderName(int index) {
            return null;
        }

        @Override
        public String getHeaderValue(int index) {
            return null;
        }
    }

    /**
     * Any authorization value that starts with "Bearer " is accepted; the token after it is not
     * checked, so the stub credential's "Bearer local-<name>" passes. A missing header gives 401
     * before anything is read or written.
     */
    private static synchronized Reply drive(String method, URI uri, String auth, String contentType, byte[] body)
            throws IOException {
        if (auth == null || !auth.startsWith("Bearer ")) {
            return driveError(401, "Login Required");
        }
        Map<String, String> query = query(uri.getRawQuery());
        String path = uri.getPath();
        File dir = new File(folder(), "drive");
        // Created on every call, so even the first list before any create works on an existing
        // folder.
        dir.mkdirs();
        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            // The spaces parameter is a comma-separated list and defaults to "drive". For example,
            // spaces=appDataFolder returns only files stored with space appDataFolder; no other
            // query parameter filters the list.
            List<String> spaces = Arrays.asList(
                    (query.containsKey("spaces") ? query.get("spaces") : "drive").split(","));
            JsonArray files = new JsonArray();
            File[] stored = dir.listFiles((d, name) -> name.endsWith(".json"));
            // listFiles returns null if the folder cannot be read; that case lists no files.
            for (File f : stored == null ? new File[0] : stored) {
                JsonObject meta = readJson(f);
                // Every stored metadata file carries a space property, because the create branch
                // always writes one.
                if (spaces.contains(meta.get("space").getAsString())) {
                    files.add(withSize(dir, meta));
                }
            }
            JsonObject list = new JsonObject();
            list.addProperty("kind", "drive#fileList");
            list.add("files", files);
            return Reply.json(200, list);
        }
        if (path.equals("/drive/v3/files") && method.equals("POST")) {
            JsonObject request = body.length == 0 ? new JsonObject() : parse(body);
            JsonObject meta = new JsonObject();
            meta.addProperty("kind", "drive#file");
            // A random UUID with its hyphens removed, 32 hex characters. It also names the ID.json
            // and ID.bin files.
            meta.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
            meta.addProperty("name", request.has("name") ? request.get("name").getAsString() : "Untitled");
            meta.addProperty("mimeType", request.has("mimeType")
                    ? request.get("mimeType").getAsString() : "application/octet-stream");
            // Missing or empty parents become ["root"], and only the first parent decides the
            // space.
            JsonArray parents = request.has("parents") ? request.getAsJsonArray("parents") : new JsonArray();
            if (parents.size() == 0) {
                parents.add(new JsonPrimitive("root"));
            }
            String parent = parents.get(0).getAsString();
            String space;
            // The space is appDataFolder for that parent and drive for root; any other parent
            // passes on its own stored space. So a file created inside a folder in appDataFolder
            // also lands in appDataFolder. An unknown parent id answers 404 before anything is
            // written.
            if (parent.equals("appDataFolder")) {
                space = "appDataFolder";
            } else if (parent.equals("root")) {
                space = "drive";
            } else {
                File parentMeta = new File(dir, parent + ".json");
                if (!parentMeta.isFile()) {
                    return driveError(404, "File not found: " + parent);
                }
                space = readJson(parentMeta).get("space").getAsString();
            }
            meta.add("parents", parents);
            meta.addProperty("space", space);
            meta.addProperty("modifiedTime", rfc3339(new Date()));
            // Only the metadata is written, with no .bin yet, so the reply reports size "0":
            // File.length gives 0 for a missing file.
            writeJson(new File(dir, meta.get("id").getAsString() + ".json"), meta);
            return Reply.json(200, withSize(dir, meta));
        }
        if (path.startsWith("/upload/drive/v3/files/") && method.equals("PATCH")) {
            // The file id is the rest of the path after the upload prefix.
            String id = path.substring("/upload/drive/v3/files/".length());
            File metaFile = new File(dir, id + ".json");
            if (!metaFile.isFile()) {
                return driveError(404, "File not found: " + id);
            }
            JsonObject meta = readJson(metaFile);
            // A simple upload uses the whole body as the content.
            byte[] media = body;
            // A multipart upload must have exactly two parts, JSON metadata first and content
            // second. Its properties are merged over the stored metadata and replace equal keys,
            // so a new name in the first part renames the file.
            if ("multipart".equals(query.get("uploadType"))) {
                List<byte[]> parts = multipart(contentType, body);
                if (parts.size() != 2) {
                    return driveError(400, "Bad multipart body");
                }
                for (Map.Entry<String, JsonElement> e : parse(parts.get(0)).entrySet()) {
                    meta.add(e.getKey(), e.getValue());
                }
                media = parts.get(1);
            }
            // The content file is rewritten in full on each upload; nothing is appended.
            try (OutputStream out = new FileOutputStream(new File(dir, id + ".bin"))) {
                out.write(media);
            }
            // Each update refreshes modifiedTime, which is otherwise set only at create.
            meta.addProperty("modifiedTime", rfc3339(new Date()));
            writeJson(metaFile, meta);
            return Reply.json(200, withSize(dir, meta));
        }
        // Any other method and path combination answers 404 naming both.
        return driveError(404, "Not found: " + method + " " + path);
    }

    /**
     * Returns a copy of the metadata without the internal space key, adding size as a decimal
     * string for non-folders.
     */
    private static JsonObject withSize(File dir, JsonObject meta) {
        JsonObject file = new JsonObject();
        for (Map.Entry<String, JsonElement> e : meta.entrySet()) {
            if (!e.getKey().equals("space")) {
                file.add(e.getKey(), e.getValue());
            }
        }
        File content = new File(dir, meta.get("id").getAsString() + ".bin");
        if (!FOLDER_TYPE.equals(meta.get("mimeType").getAsString())) {
            file.addProperty("size", String.valueOf(content.length()));
        }
        return file;
    }

    /**
     * Builds {"error":{"code":C,"message":M}} and sends it with HTTP status C.
     */
    private static Reply driveError(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return Reply.json(code, reply);
    }

    /** The parts of a multipart/related body, each without its headers. */
    private static List<byte[]> multipart(String contentType, byte[] body) {
        // The boundary is everything after "boundary=" (9 characters), with quotes removed:
        // boundary="abc" gives abc.
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char and back, so binary media survives the String
        // round trip unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        String[] pieces = text.split(java.util.regex.Pattern.quote("--" + boundary));
        // Index 0 is the text before the first delimiter and is skipped. A piece starting with
        // "--" follows the closing delimiter, so the loop ends there.
        for (int i = 1; i < pieces.length; i++) {
            String piece = pieces[i];
            if (piece.startsWith("--")) {
                break;
            }
            // A part's data starts after the blank line that ends its headers, and the CRLF before
            // the next delimiter is dropped. For example, "\r\nContent-Type:
            // application/json\r\n\r\n{}\r\n" yields "{}".
            int start = piece.indexOf("\r\n\r\n") + 4;
            int end = piece.endsWith("\r\n") ? piece.length() - 2 : piece.length();
            parts.add(piece.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    // ---- Dropbox v2 ----

    private static final class DropboxRequestor extends HttpRequestor {
        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            // A GET is answered like a POST with an empty body; the route alone decides the reply.
            return startPost(url, headers).finish();
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) {
            // Keys are lowercased so dropbox() can look up "authorization" and "dropbox-api-arg"
            // in any case.
            Map<String, String> map = new HashMap<>();
            for (Header h : headers) {
                map.put(h.getKey().toLowerCase(Locale.US), h.getValue());
            }
            // The body is buffered in memory. close() and abort() do nothing, so the store is
            // touched only when finish() runs.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            return new Uploader() {
                @Override
                public OutputStream getBody() {
                    return body;
                }

                @Override
                public void close() {
                }

                @Override
                public void abort() {
                }

                @Override
                public Response finish() throws IOException {
                    // Only the URL path is used as the route, so requests to any host are
                    // dispatched the same way.
                    Reply reply = dropbox(URI.create(url).getPath(), map, body.toByteArray());
                    // Content-Type always comes from the reply; extra reply headers such as
                    // Dropbox-API-Result are added after it.
                    Map<String, List<String>> replyHeaders = new HashMap<>();
                    replyHeaders.put("Content-Type", Collections.singletonList(reply.type));
                    for (Map.Entry<String, String> e : reply.headers.entrySet()) {
                        replyHeaders.put(e.getKey(), Collections.singletonList(e.getValue()));
                    }
                    return new Response(reply.status, new ByteArrayInputStream(reply.body), replyHeaders);
                }
            };
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) {
            return startPost(url, headers);
        }
    }

    /**
     * Shares the class lock with drive(), so Dropbox and Drive requests never touch the folder at
     * the same time.
     */
    private static synchronized Reply dropbox(String route, Map<String, String> headers, byte[] body)
            throws IOException {
        String auth = headers.get("authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return dropboxError(401, "invalid_access_token", null);
        }
        File root = new File(folder(), "dropbox");
        root.mkdirs();
        String argText = headers.get("dropbox-api-arg");
        // Arguments come from the Dropbox-API-Arg header when it is present (upload and download),
        // otherwise from the JSON body (list_folder and delete_v2). Every route reads a "path"
        // argument.
        JsonObject arg = argText != null ? parse(argText.getBytes(StandardCharsets.UTF_8)) : parse(body);
        String path = arg.get("path").getAsString();
        // The path is resolved before the switch, so every route matches stored names regardless
        // of case.
        File target = resolve(root, path);
        switch (route) {
            case "/2/files/upload": {
                JsonElement mode = arg.get("mode");
                // mode may be absent (add), a string such as "overwrite", or an object like
                // {".tag":"overwrite"}. Only overwrite replaces an existing entry; add or any
                // other tag on an existing path answers 409 with path/conflict/file/.
                String tag = mode == null ? "add"
                        : mode.isJsonPrimitive() ? mode.getAsString() : mode.getAsJsonObject().get(".tag").getAsString();
                if (target.exists() && !tag.equals("overwrite")) {
                    JsonObject reason = new JsonObject();
                    reason.add(".tag", new JsonPrimitive("conflict"));
                    reason.add("conflict", tag("file"));
                    JsonObject error = tag("path");
                    error.add("reason", reason);
                    error.addProperty("upload_session_id", "none");
                    return dropboxError(409, "path/conflict/file/", error);
                }
                // Missing parent folders are created, so uploading to /new/a.mp3 works without a
                // separate folder call.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    out.write(body);
                }
                return Reply.json(200, metadata(root, target, false));
            }
            case "/2/files/list_folder": {
                // A path that is not a folder answers 409 path/not_found/. An empty path resolves
                // to the root itself.
                if (!target.isDirectory()) {
                    return notFound("path");
                }
                JsonArray entries = new JsonArray();
                File[] children = target.listFiles();
                // Sorting makes the order stable between calls. The whole listing is sent at once,
                // with has_more false and a cursor built from the path.
                Arrays.sort(children);
                for (File child : children) {
                    entries.add(metadata(root, child, true));
                }
                JsonObject result = new JsonObject();
                result.add("entries", entries);
                result.addProperty("cursor", "local:" + path);
                result.addProperty("has_more", false);
                return Reply.json(200, result);
            }
            case "/2/files/download": {
                if (!target.isFile()) {
                    return notFound("path");
                }
                Reply reply;
                try (InputStream in = new FileInputStream(target)) {
                    reply = new Reply(200, "application/octet-stream", readAll(in));
                }
                // The download body is the raw file; its metadata travels as JSON in the
                // Dropbox-API-Result header.
                reply.headers.put("Dropbox-API-Result", metadata(root, target, false).toString());
                return reply;
            }
            case "/2/files/delete_v2": {
                // An empty path answers not_found rather than deleting the whole dropbox folder.
                if (!target.exists() || path.isEmpty()) {
                    return notFound("path_lookup");
                }
                JsonObject result = new JsonObject();
                // Metadata is built before deleting, because afterwards isFile and isDirectory
                // would both be false.
                result.add("metadata", metadata(root, target, true));
                delete(target);
                return Reply.json(200, result);
            }
            default:
                // An unknown route answers 400 in plain text, not in the JSON error shape.
                return new Reply(400, "text/plain", ("Unknown route " + route).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Dropbox paths are case-insensitive: each segment names a stored entry in any case. */
    private static File resolve(File root, String path) {
        // For each segment, the last stored name that matches ignoring case is used; otherwise the
        // caller's spelling is kept, so new entries take the requested case. With Music stored,
        // "/music/a.mp3" resolves to Music/a.mp3.
        File file = root;
        for (String part : path.split("/")) {
            // Empty segments, from the leading slash or doubled slashes, are skipped.
            if (part.isEmpty()) {
                continue;
            }
            File match = new File(file, part);
            String[] names = file.list();
            for (String name : names == null ? new String[0] : names) {
                if (name.equalsIgnoreCase(part)) {
                    match = new File(file, name);
                }
            }
            file = match;
        }
        return file;
    }

    private static JsonObject metadata(File root, File file, boolean tagged) {
        // The path relative to the store root with forward slashes: dropbox/Music/A.mp3 gives
        // "/Music/A.mp3" and a path_lower of "/music/a.mp3".
        String display = file.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
        String lower = display.toLowerCase(Locale.ROOT);
        JsonObject meta = new JsonObject();
        if (tagged) {
            meta.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        }
        meta.addProperty("name", file.getName());
        // The id comes from the hash of the lowercased path, so the same path in any case keeps
        // the same id.
        meta.addProperty("id", "id:" + Integer.toHexString(lower.hashCode()));
        meta.addProperty("path_lower", lower);
        meta.addProperty("path_display", display);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Seconds precision in UTC, taken from the file's modification time; client and server
            // times are equal.
            String modified = format.format(new Date(file.lastModified()));
            meta.addProperty("client_modified", modified);
            meta.addProperty("server_modified", modified);
            // rev is the modification time in milliseconds as hex, padded to at least nine digits:
            // 4096 gives "000001000".
            meta.addProperty("rev", String.format(Locale.US, "%09x", file.lastModified()));
            // Only files get times, rev and size; folders carry just name, id and paths.
            meta.addProperty("size", file.length());
        }
        return meta;
    }

    /**
     * For "path" this builds {".tag":"path","path":{".tag":"not_found"}} with summary
     * "path/not_found/" and status 409.
     */
    private static Reply notFound(String where) {
        JsonObject error = tag(where);
        error.add(where, tag("not_found"));
        return dropboxError(409, where + "/not_found/", error);
    }

    private static Reply dropboxError(int status, String summary, JsonObject error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error_summary", summary);
        // Without a structured error, the summary itself becomes the tag: a 401 carries
        // {".tag":"invalid_access_token"}.
        reply.add("error", error != null ? error : tag(summary));
        return Reply.json(status, reply);
    }

    private static JsonObject tag(String tag) {
        JsonObject object = new JsonObject();
        object.addProperty(".tag", tag);
        return object;
    }

    /**
     * Depth-first, because File.delete fails on a non-empty folder. Each delete result is ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    // ---- shared ----

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs without '=' or with an empty name are dropped, and a repeated name keeps
                // its last value.
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String rfc3339(Date date) {
        // UTC with milliseconds and a trailing Z, the form stored as modifiedTime.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static JsonObject parse(byte[] json) {
        // Throws if the text is not a JSON object, as getAsJsonObject requires one.
        return new JsonParser().parse(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject readJson(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return parse(readAll(in));
        }
    }

    private static void writeJson(File file, JsonObject json) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8 KiB chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
