/*
 * Stand-in for Dropbox's API servers (api.dropboxapi.com and content.dropboxapi.com), which can't
 * be reached here. Installed in the JVM's https URL handler, it answers the Dropbox SDK's standard
 * HTTP client in Dropbox's JSON, keeping the files in a local folder. Only the routes the app calls:
 * files/list_folder, list_folder/continue, get_metadata, upload, download, delete and move. Access
 * tokens are the ones DropboxSignIn issued.
 */
package standin.dropbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;

public final class DropboxServer {
    /** System property under which the current server's connection maker is kept. */
    private static final String DELEGATE = "standin.dropbox.server";
    private static final String INSTALLED = "standin.dropbox.installed";
    private static final int PAGE_SIZE = 100;
    private static final Set<String> TOKENS = Collections.synchronizedSet(new HashSet<String>());

    private final File root;

    private DropboxServer(File root) {
        this.root = root;
    }

    /**
     * Serves Dropbox from the given folder from now on. The URL handler can be installed once per
     * JVM, and each Robolectric sandbox has classes of its own, so the handler finds the current
     * server through the system properties.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void install(File folder) {
        folder.mkdirs();
        Function<URL, URLConnection> server = new DropboxServer(folder)::open;
        System.getProperties().put(DELEGATE, server);
        if (System.getProperty(INSTALLED) == null) {
            System.setProperty(INSTALLED, "true");
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return openConnection(url, Proxy.NO_PROXY);
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    // Once installed, this handler serves every https URL in the JVM, so any host
                    // outside dropboxapi.com fails here rather than reaching the network.
                    if (!url.getHost().endsWith(".dropboxapi.com")) {
                        throw new IOException("No network here: " + url.getHost());
                    }
                    return ((Function<URL, URLConnection>) System.getProperties().get(DELEGATE)).apply(url);
                }
            } : null);
        }
    }

    /** A new access token, as Dropbox issues when a user agrees to sign in. */
    static String issueToken() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        TOKENS.add(token);
        return token;
    }

    /** Forgets every token, as when a user revokes the app's access. */
    public static void revokeTokens() {
        TOKENS.clear();
    }

    private URLConnection open(URL url) {
        return new Call(url);
    }

    /** One HTTP exchange with the stand-in. */
    private final class Call extends HttpsURLConnection {
        private final Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
        private final Map<String, List<String>> responseHeaders = new LinkedHashMap<>();
        private byte[] responseBody;

        Call(URL url) {
            super(url);
            responseCode = -1;
        }

        @Override
        public void addRequestProperty(String key, String value) {
            requestHeaders.put(key, value);
        }

        @Override
        public void setRequestProperty(String key, String value) {
            requestHeaders.put(key, value);
        }

        @Override
        public void connect() {
            // Only sets the flag; the route runs later, in getResponseCode, on the headers and
            // body buffered by then.
            connected = true;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getCipherSuite() {
            // A fixed name: no TLS handshake happens, where a real HTTPS connection reports the
            // suite it negotiated.
            return "TLS_AES_128_GCM_SHA256";
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() {
            // An empty chain, where a real HTTPS connection returns the server's certificates.
            return new Certificate[0];
        }

        @Override
        public OutputStream getOutputStream() {
            return requestBody;
        }

        @Override
        public int getResponseCode() {
            if (responseCode < 0) {
                connect();
                try {
                    handle();
                } catch (JSONException | IOException e) {
                    reply(400, "text/plain", ("Error in call: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                }
            }
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (getResponseCode() >= 400) {
                throw new IOException("Server returned HTTP response code: " + responseCode);
            }
            return new ByteArrayInputStream(responseBody);
        }

        @Override
        public InputStream getErrorStream() {
            return getResponseCode() >= 400 ? new ByteArrayInputStream(responseBody) : null;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            getResponseCode();
            return responseHeaders;
        }

        @Override
        public String getHeaderField(String name) {
            List<String> values = getHeaderFields().get(name);
            return values == null ? null : values.get(0);
        }

        private void reply(int code, String contentType, byte[] body) {
            responseCode = code;
            responseBody = body;
            responseHeaders.put("Content-Type", Collections.singletonList(contentType));
            responseHeaders.put("X-Dropbox-Request-Id", Collections.singletonList(Long.toHexString(System.nanoTime())));
        }

        private void replyJson(JSONObject json) {
            reply(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** Dropbox's answer to a call that failed on the route's own terms: HTTP 409. */
        private void replyError(String summary, JSONObject error) throws JSONException {
            JSONObject json = new JSONObject().put("error_summary", summary).put("error", error);
            reply(409, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        private void handle() throws JSONException, IOException {
            String authorization = requestHeaders.get("Authorization");
            if (authorization == null || !TOKENS.contains(authorization.replaceFirst("^Bearer ", ""))) {
                JSONObject error = new JSONObject().put("error_summary", "invalid_access_token/")
                        .put("error", tag("invalid_access_token"));
                reply(401, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            boolean content = url.getHost().startsWith("content.");
            String argument = content ? requestHeaders.get("Dropbox-API-Arg")
                    : new String(requestBody.toByteArray(), StandardCharsets.UTF_8);
            JSONObject arg = new JSONObject(argument == null || argument.isEmpty() ? "{}" : argument);
            String route = url.getPath().replaceFirst("^/2/", "");
            switch (content + " " + route) {
                case "false files/list_folder":
                    // Only path is read; recursive, limit and the route's other options are
                    // ignored, so a listing holds the folder's direct entries, at most 100 per
                    // page.
                    listFolder(arg.getString("path"), 0);
                    break;
                case "false files/list_folder/continue":
                    String[] cursor = new String(Base64.getUrlDecoder().decode(arg.getString("cursor")),
                            StandardCharsets.UTF_8).split("\n", 2);
                    listFolder(cursor[1], Integer.parseInt(cursor[0]));
                    break;
                case "false files/get_metadata":
                    getMetadata(arg.getString("path"));
                    break;
                case "true files/upload":
                    upload(arg);
                    break;
                case "true files/download":
                    download(arg.getString("path"));
                    break;
                case "false files/delete":
                    delete(arg.getString("path"));
                    break;
                case "false files/move":
                    move(arg.getString("from_path"), arg.getString("to_path"));
                    break;
                default:
                    reply(400, "text/plain", ("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8));
            }
        }

        private void listFolder(String path, int offset) throws JSONException {
            File folder = file(path);
            if (!folder.isDirectory()) {
                notFound("path", folder.exists() ? "not_folder" : "not_found");
                return;
            }
            String[] names = folder.list();
            Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
            JSONArray entries = new JSONArray();
            int end = Math.min(names.length, offset + PAGE_SIZE);
            for (int i = offset; i < end; i++) {
                entries.put(metadata(new File(folder, names[i]), path + "/" + names[i]));
            }
            // The cursor is only the next offset and the path, for example "100\n/Books" in
            // URL-safe base64, so continue just lists the folder again from that offset and does
            // not report changes made since, as Dropbox's cursors do.
            String cursor = Base64.getUrlEncoder().encodeToString((end + "\n" + path).getBytes(StandardCharsets.UTF_8));
            replyJson(new JSONObject().put("entries", entries).put("cursor", cursor).put("has_more", end < names.length));
        }

        private void getMetadata(String path) throws JSONException {
            File file = file(path);
            if (path.isEmpty() || !file.exists()) {
                notFound("path", "not_found");
            } else {
                replyJson(metadata(file, path));
            }
        }

        private void upload(JSONObject arg) throws JSONException, IOException {
            String path = arg.getString("path");
            Object mode = arg.opt("mode");
            String modeTag = mode instanceof JSONObject ? ((JSONObject) mode).getString(".tag")
                    : mode == null ? "add" : mode.toString();
            File file = file(path);
            // Only "overwrite" replaces an existing file: "update" counts as "add" whatever rev it
            // names, and autorename is ignored, so any other mode gives a conflict.
            if (file.exists() && !modeTag.equals("overwrite")) {
                replyError("path/conflict/file/", tag("path")
                        .put("reason", tag("conflict").put("conflict", tag("file")))
                        .put("upload_session_id", "none"));
                return;
            }
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), requestBody.toByteArray());
            replyJson(metadata(file, path));
        }

        private void download(String path) throws JSONException, IOException {
            File file = file(path);
            if (!file.isFile()) {
                notFound("path", "not_found");
                return;
            }
            reply(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            responseHeaders.put("Dropbox-API-Result", Collections.singletonList(metadata(file, path).toString()));
        }

        private void delete(String path) throws JSONException {
            File file = file(path);
            if (path.isEmpty() || !file.exists()) {
                notFound("path_lookup", "not_found");
                return;
            }
            JSONObject metadata = metadata(file, path);
            deleteAll(file);
            replyJson(metadata);
        }

        private void move(String from, String to) throws JSONException {
            File source = file(from);
            File target = file(to);
            if (from.isEmpty() || !source.exists()) {
                notFound("from_lookup", "not_found");
            } else if (target.exists()) {
                replyError("to/conflict/file/", tag("to").put("to", tag("conflict").put("conflict", tag("file"))));
            } else {
                target.getParentFile().mkdirs();
                if (!source.renameTo(target)) {
                    replyError("too_many_write_operations/", tag("too_many_write_operations"));
                    return;
                }
                replyJson(metadata(target, to));
            }
        }

        private void notFound(String where, String reason) throws JSONException {
            replyError(where + "/" + reason + "/", tag(where).put(where, tag(reason)));
        }
    }

    private static JSONObject tag(String tag) throws JSONException {
        return new JSONObject().put(".tag", tag);
    }

    /** The local file behind a Dropbox path such as "/Books/Saga.hoo"; "" is the root. */
    private File file(String path) {
        // Paths map straight onto the local folder, so case matters as much as it does on that
        // file system; Dropbox matches paths regardless of case.
        return path.isEmpty() ? root : new File(root, path.substring(1));
    }

    private static JSONObject metadata(File file, String path) throws JSONException {
        JSONObject json = new JSONObject()
                .put(".tag", file.isDirectory() ? "folder" : "file")
                .put("name", file.getName())
                .put("path_lower", path.toLowerCase())
                .put("path_display", path)
                .put("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()));
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(file.lastModified());
            json.put("client_modified", modified)
                    .put("server_modified", modified)
                    .put("rev", String.format("%015x", file.lastModified()))
                    .put("size", file.length());
        }
        return json;
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
