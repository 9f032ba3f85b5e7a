/*
 * Stand-in for the Dropbox API server (api.dropboxapi.com and content.dropboxapi.com), run in
 * process. install() puts a URL stream handler factory in place once per JVM; requests to those
 * two hosts are answered here, every other https URL goes to the JDK's own handler.
 *
 * Endpoints: POST content.../2/files/upload, POST content.../2/files/download and
 * POST api.../2/auth/token/revoke. A missing or revoked "Authorization: Bearer" token gets 401.
 *
 * All state lives in files (uploaded files under files/, revoked tokens in revoked-tokens.txt)
 * inside the folder named by the system property dropbox.stub.dir, read on every request, so
 * Robolectric sandboxes with other class loaders share it.
 */
package com.dropbox.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.net.ssl.HttpsURLConnection;

public final class DropboxServerStub {

    /** Set once the factory is in place (the JVM allows only one factory). */
    public static final String INSTALLED_PROPERTY = "dropbox.stub.installed";
    /** Folder that holds the server's state; default: java.io.tmpdir/dropbox-stub. */
    public static final String DIR_PROPERTY = "dropbox.stub.dir";

    private static final Pattern PATH_ARG = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    private DropboxServerStub() { }

    public static void install() {
        synchronized (URL.class) { // a lock that all class loaders share
            if (System.getProperty(INSTALLED_PROPERTY) != null) return;
            final URL jdkHttps; // made before the factory exists, so it keeps the JDK's own handler
            try {
                jdkHttps = new URL("https://localhost/");
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler(jdkHttps) : null);
            System.setProperty(INSTALLED_PROPERTY, "true");
        }
    }

    /** The folder that currently holds the server's state. */
    public static Path folder() {
        return Paths.get(System.getProperty(DIR_PROPERTY,
                Paths.get(System.getProperty("java.io.tmpdir"), "dropbox-stub").toString()));
    }

    static final class Handler extends URLStreamHandler {
        private final URL jdkHttps;

        Handler(URL jdkHttps) { this.jdkHttps = jdkHttps; }

        @Override protected int getDefaultPort() { return 443; }

        @Override protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, null);
        }

        @Override protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            String host = u.getHost().toLowerCase(Locale.ROOT);
            if (host.equals("api.dropboxapi.com") || host.equals("content.dropboxapi.com")) {
                return new Connection(u);
            }
            URL real = new URL(jdkHttps, u.toExternalForm()); // inherits the context's handler
            return proxy == null ? real.openConnection() : real.openConnection(proxy);
        }
    }

    static final class Connection extends HttpsURLConnection {
        private final Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
        private final Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private byte[] responseBody;

        Connection(URL url) { super(url); }

        @Override public void connect() {
            if (connected) return;
            for (Map.Entry<String, List<String>> e : getRequestProperties().entrySet()) {
                if (e.getKey() != null) requestHeaders.put(e.getKey(), String.join(",", e.getValue()));
            }
            connected = true;
        }

        @Override public OutputStream getOutputStream() {
            connect();
            return requestBody;
        }

        @Override public int getResponseCode() throws IOException { respond(); return responseCode; }
        @Override public String getResponseMessage() throws IOException { respond(); return responseMessage; }

        @Override public InputStream getInputStream() throws IOException {
            respond();
            if (responseCode >= 400) throw new IOException("Server returned HTTP response code: " + responseCode);
            return new ByteArrayInputStream(responseBody);
        }

        @Override public InputStream getErrorStream() {
            try {
                respond();
            } catch (IOException e) {
                return null;
            }
            return responseCode >= 400 ? new ByteArrayInputStream(responseBody) : null;
        }

        @Override public Map<String, List<String>> getHeaderFields() {
            getErrorStream(); // answers the request if not yet done
            return Collections.unmodifiableMap(responseHeaders);
        }

        @Override public String getHeaderField(String name) {
            List<String> values = name == null ? null : getHeaderFields().get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /**
         * Does nothing in this stub; a real HttpsURLConnection may close its socket here, but
         * these connections never open one.
         */
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
        /**
         * A fixed value here, whereas HttpsURLConnection reports the cipher suite actually
         * negotiated.
         */
        @Override public String getCipherSuite() { return "TLS_AES_128_GCM_SHA256"; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        /**
         * Gives an empty array in this stub, unlike HttpsURLConnection, which returns the server's
         * certificate chain.
         */
        @Override public Certificate[] getServerCertificates() { return new Certificate[0]; }

        private void respond() throws IOException {
            connect();
            if (responseBody != null) return;
            String endpoint = url.getHost().toLowerCase(Locale.ROOT) + url.getPath();
            boolean upload = endpoint.equals("content.dropboxapi.com/2/files/upload");
            boolean download = endpoint.equals("content.dropboxapi.com/2/files/download");
            boolean revoke = endpoint.equals("api.dropboxapi.com/2/auth/token/revoke");
            if (!upload && !download && !revoke || !"POST".equals(method)) {
                json(404, error("not_found", "unknown endpoint: " + method + " " + endpoint));
                return;
            }
            String auth = requestHeaders.getOrDefault("Authorization", "");
            String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            Path revokedList = folder().resolve("revoked-tokens.txt");
            if (token.isEmpty() || Files.exists(revokedList) && Files.readAllLines(revokedList).contains(token)) {
                json(401, error("invalid_access_token", null));
                return;
            }
            if (revoke) {
                Files.createDirectories(revokedList.getParent());
                Files.write(revokedList, (token + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                json(200, "null");
                return;
            }
            String path = pathArg(requestHeaders.get("Dropbox-API-Arg"));
            if (path == null) {
                json(400, error("bad_request", "Dropbox-API-Arg needs a path like \"/name\""));
                return;
            }
            Path file = folder().resolve("files" + path.toLowerCase(Locale.ROOT));
            // Every upload overwrites an existing file and ignores the mode and other fields of
            // Dropbox-API-Arg, whereas the Dropbox API's default add mode does not overwrite a
            // file that exists.
            if (upload) {
                Files.createDirectories(file.getParent());
                Files.write(file, requestBody.toByteArray());
                json(200, metadata(path, file));
            } else if (Files.isRegularFile(file)) {
                responseHeaders.put("Dropbox-API-Result", List.of(metadata(path, file)));
                answer(200, "application/octet-stream", Files.readAllBytes(file));
            } else {
                json(409, "{\"error_summary\":\"path/not_found/.\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
            }
        }

        private void json(int code, String body) {
            answer(code, "application/json", body.getBytes(StandardCharsets.UTF_8));
        }

        private void answer(int code, String contentType, byte[] body) {
            responseCode = code;
            responseMessage = code == 200 ? "OK" : "Error";
            responseHeaders.put("Content-Type", List.of(contentType));
            responseHeaders.put("Content-Length", List.of(String.valueOf(body.length)));
            responseHeaders.put("X-Dropbox-Request-Id", List.of(Long.toHexString(System.nanoTime())));
            responseBody = body;
        }
    }

    private static String error(String tag, String message) {
        return "{\"error_summary\":" + quote(tag + "/") + ",\"error\":{\".tag\":" + quote(tag) + "}"
                + (message == null ? "" : ",\"user_message\":{\"locale\":\"en\",\"text\":" + quote(message) + "}") + "}";
    }

    /** The "path" of the JSON argument: must start with "/" and hold no empty, "." or ".." part. */
    static String pathArg(String argJson) {
        Matcher m = argJson == null ? null : PATH_ARG.matcher(argJson);
        if (m == null || !m.find()) return null;
        Matcher esc = ESCAPE.matcher(m.group(1));
        StringBuffer path = new StringBuffer();
        while (esc.find()) {
            String e = esc.group(1);
            char c = e.length() == 5 ? (char) Integer.parseInt(e.substring(1), 16)
                    : e.equals("n") ? '\n' : e.equals("t") ? '\t' : e.charAt(0);
            esc.appendReplacement(path, Matcher.quoteReplacement(String.valueOf(c)));
        }
        esc.appendTail(path);
        String p = path.toString();
        if (!p.startsWith("/") || p.endsWith("/") || p.contains("//") || p.contains("\\")
                || p.contains("/./") || p.contains("/../") || p.endsWith("/.") || p.endsWith("/..")) return null;
        return p;
    }

    private static String metadata(String path, Path file) throws IOException {
        byte[] data = Files.readAllBytes(file);
        CRC32 crc = new CRC32();
        crc.update(data);
        long millis = Files.getLastModifiedTime(file).toMillis();
        // Both modified times come from the stored file here, not from a client_modified value a
        // client may send in Dropbox-API-Arg.
        String time = Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
        String lower = path.toLowerCase(Locale.ROOT);
        return "{\".tag\":\"file\",\"name\":" + quote(path.substring(path.lastIndexOf('/') + 1))
                + ",\"id\":" + quote(String.format("id:%08x", lower.hashCode()))
                + ",\"client_modified\":" + quote(time) + ",\"server_modified\":" + quote(time)
                + ",\"rev\":" + quote(String.format("%012x%08x", millis, crc.getValue()))
                + ",\"size\":" + data.length
                + ",\"path_lower\":" + quote(lower) + ",\"path_display\":" + quote(path) + "}";
    }

    /** A JSON string; everything outside printable ASCII is escaped, so it is safe in a header. */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
