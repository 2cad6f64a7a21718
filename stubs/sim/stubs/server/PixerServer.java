/*
 * Stand-in for the Pixer cloud server, used because the real server cannot be reached (and no run
 * may leave 127.0.0.1). A small HTTP server on 127.0.0.1 that does the server's work in memory:
 * accounts, tokens, codes (printed to its log as the email would carry them), frames, friends,
 * sharing, notifications; uploads are stored under its data folder.
 *
 * Run standalone (after mvn test-compile; org.json comes from the android-all jar):
 *   java -cp target/test-classes:target/classes:$HOME/.m2/repository/org/robolectric/android-all/\
 *     15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar stubs.server.PixerServer [port] [dataDir]
 *   (default port 8480, the port of the app's server_url setting)
 * In-process:      PixerServer s = PixerServer.start(0, null);  PixerApi.setServerUrl(s.url(), null, null);
 *                  ...  s.stop();
 *
 * Protocol, as the app's PixerApi speaks it: POST <base>/index.php<path>, body JSON
 * {"JsonObject": {...request...}} (or multipart/form-data for uploads). Reply: HTTP 200 with
 * JSON {"Code": int, "Message": String, "Data": ...}; Code 200 = OK, 103 = token expired or
 * unknown. An unknown path answers HTTP 404.
 *
 * HOW TO ADD A ROUTE (one file per area, no edits here):
 *   - AccountRoutes (members, check-zone, notifications, write-log, device all-status),
 *     FrameRoutes (frames, friends, sharing), UploadRoutes (picture uploads). Each has
 *     static void register(PixerServer s), called once from the constructor below.
 *   - Inside register:   s.route(PixerApi-path, call -> { ...; return PixerServer.ok(data); });
 *     e.g. s.route("/Friend/List", c -> { Account a = c.account(); ...; return ok(array); });
 *   - Read the request with c.req (JSONObject, "JsonObject" already unwrapped), c.field(name)
 *     and c.file(name) for multipart; c.account() checks AccessToken+UserId (throws code 103).
 *   - Answer with ok(), ok(data), reply(code, message) (add top-level fields with .put), or
 *     throw new ApiError(code, message). Handlers run one at a time (under the server's lock).
 *   - s.store(name, bytes) keeps an upload under dataDir/files and returns its GET URL.
 *   - State lives in the public maps below (accounts, tokens, frames, notices); add fields
 *     to the state classes Account, Frame, Notice where an area needs them.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class PixerServer {

    /** A route handler. */
    public interface Route {
        JSONObject handle(Call call) throws Exception;
    }

    /** Ends a handler with this Code and Message. */
    public static class ApiError extends Exception {
        public final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request. */
    public static class Call {
        public final PixerServer server;
        public final String path;
        /** The JSON request ("JsonObject" unwrapped); empty for multipart. */
        public JSONObject req = new JSONObject();
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        public final Map<String, String> fileNames = new LinkedHashMap<String, String>();

        Call(PixerServer server, String path) {
            this.server = server;
            this.path = path;
        }

        /** A request value from JSON or from a multipart field; null when absent. */
        public String field(String name) {
            if (req.has(name) && !req.isNull(name)) {
                return req.optString(name);
            }
            return fields.get(name);
        }

        public byte[] file(String name) {
            return files.get(name);
        }

        /** The signed-in account named by AccessToken (and UserId when given); code 103 otherwise. */
        public Account account() throws ApiError {
            return server.account(field("AccessToken"), field("UserId"));
        }
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    public final Map<String, Account> tokens = new ConcurrentHashMap<String, Account>();
    public final Map<String, Frame> frames = new ConcurrentHashMap<String, Frame>();
    public final List<Notice> notices = new ArrayList<Notice>();
    public final List<String> log = new ArrayList<String>();
    public final File dataDir;
    public final Random random = new Random();

    private final Map<String, Route> mRoutes = new ConcurrentHashMap<String, Route>();
    private HttpServer mHttp;
    private int mNextId = 1;

    public PixerServer(File dataDir) {
        this.dataDir = dataDir;
        AccountRoutes.register(this);
        FrameRoutes.register(this);
        UploadRoutes.register(this);
    }

    public void route(String path, Route r) {
        if (mRoutes.put(path, r) != null) {
            throw new IllegalStateException("route defined twice: " + path);
        }
    }

    /**
     * Starts on 127.0.0.1:port (0 = a free port). dataDir null = a new temporary folder. Also
     * installs LoopbackOnly, so nothing in this JVM reaches beyond 127.0.0.1.
     */
    public static PixerServer start(int port, File dataDir) throws IOException {
        if (dataDir == null) {
            dataDir = Files.createTempDirectory("pixer-server").toFile();
        }
        dataDir.mkdirs();
        LoopbackOnly.install();
        PixerServer s = new PixerServer(dataDir);
        s.mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.mHttp.createContext("/", s::serve);
        s.mHttp.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "PixerServer");
            t.setDaemon(true);
            return t;
        }));
        s.mHttp.start();
        s.log("listening on " + s.url() + ", data in " + dataDir);
        return s;
    }

    public void stop() {
        if (mHttp != null) {
            mHttp.stop(0);
        }
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    /** The API base URL the app uses: http://127.0.0.1:port/index.php */
    public String url() {
        return "http://127.0.0.1:" + port() + "/index.php";
    }

    public synchronized void log(String line) {
        log.add(line);
        System.out.println("[PixerServer] " + line);
    }

    public synchronized String nextId() {
        return String.valueOf(mNextId++);
    }

    /** A six-digit code, as sent by email. */
    public String code() {
        return String.format(Locale.US, "%06d", random.nextInt(1000000));
    }

    public String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    /** Now in UTC, as the app reads CreateTime. */
    public static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    /** Accounts are keyed by lower-case email. */
    public Account findAccount(String userId) {
        return userId == null ? null : accounts.get(userId.trim().toLowerCase(Locale.US));
    }

    public Account account(String token, String userId) throws ApiError {
        Account a = token == null ? null : tokens.get(token);
        if (a == null || (userId != null && !a.userId.equalsIgnoreCase(userId))) {
            throw new ApiError(103, "Access token expired");
        }
        return a;
    }

    /** Queues a notification for userId (category 100 owner, 101 friend, 102 favorite). */
    public synchronized Notice notify(String userId, int category, int type, String title, String message, Notice.Reply onReply) {
        Notice n = new Notice(nextId(), userId, category, type, title, message, now(), onReply);
        notices.add(n);
        log("notification " + n.id + " to " + userId + ": " + title + " / " + message);
        return n;
    }

    public static JSONObject reply(int code, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("Code", code);
            o.put("Message", message);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return o;
    }

    public static JSONObject ok() {
        return reply(200, "OK");
    }

    public static JSONObject ok(Object data) throws JSONException {
        return ok().put("Data", data);
    }

    // ------------------------------------------------------------------ HTTP

    /**
     * Stores an upload under dataDir/files and returns the URL that serves it back (GET), e.g.
     * for HeadImageUrl or PFHeadImageUrl.
     */
    public String store(String name, byte[] data) throws IOException {
        File dir = new File(dataDir, "files");
        dir.mkdirs();
        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(new File(dir, safe).toPath(), data);
        log("stored " + data.length + " bytes as files/" + safe);
        return "http://127.0.0.1:" + port() + "/files/" + safe;
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        File f = new File(new File(dataDir, "files"), name.replaceAll("[^A-Za-z0-9._-]", "_"));
        byte[] bytes = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
        ex.sendResponseHeaders(f.isFile() ? 200 : 404, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            serveFile(ex, path.substring("/files/".length()));
            return;
        }
        if (path.startsWith("/index.php")) {
            path = path.substring("/index.php".length());
        }
        int status = 200;
        JSONObject out;
        Route r = mRoutes.get(path);
        if (r == null) {
            status = 404;
            out = reply(404, "No such path: " + path);
        } else {
            Call call = new Call(this, path);
            try {
                byte[] body = readAll(ex.getRequestBody());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                parseBody(call, type == null ? "" : type, body);
                synchronized (this) {
                    out = r.handle(call);
                }
            } catch (ApiError e) {
                out = reply(e.code, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace(System.out);
                out = reply(500, String.valueOf(e));
            }
        }
        log(path + " -> " + out.optInt("Code") + " " + out.optString("Message"));
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseBody(Call call, String type, byte[] body) throws JSONException {
        int b = type.indexOf("boundary=");
        if (type.contains("multipart/form-data") && b >= 0) {
            String boundary = type.substring(b + "boundary=".length()).trim();
            if (boundary.startsWith("\"")) {
                boundary = boundary.substring(1, boundary.length() - 1);
            }
            parseMultipart(call, boundary, body);
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            JSONObject o = new JSONObject(text);
            Object inner = o.opt("JsonObject");
            if (inner instanceof JSONObject) {
                o = (JSONObject) inner;
            } else if (inner instanceof String && ((String) inner).trim().startsWith("{")) {
                o = new JSONObject((String) inner);
            }
            call.req = o;
        }
    }

    private static void parseMultipart(Call call, String boundary, byte[] body) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) {
                break;
            }
            int end = next - 2; // CRLF before the delimiter
            byte[] content = new byte[Math.max(0, end - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (name != null) {
                if (fileName != null) {
                    call.files.put(name, content);
                    call.fileNames.put(name, fileName);
                } else {
                    call.fields.put(name, new String(content, StandardCharsets.UTF_8).trim());
                }
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + key + "=\"");
            if (i < 0) {
                return null;
            }
            i -= 1;
        }
        int s = i + key.length() + 4;
        int e = head.indexOf('"', s);
        return e < 0 ? null : head.substring(s, e);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        File dir = args.length > 1 ? new File(args[1]) : null;
        start(port, dir);
        Thread.currentThread().join();
    }
}
