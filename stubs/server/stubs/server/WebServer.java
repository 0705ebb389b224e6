package stubs.server;

import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's web service: a small HTTP server on this machine (JDK only) that answers
 * the app's calls from what it keeps in memory. Tests start it with {@link #start()}, which takes a
 * free port on 127.0.0.1 and sets the system property "divestory.server" so MwBase sends every call
 * and download here; {@link #main} starts it standalone.
 *
 * POST .../name.php (form or multipart) goes to the handler registered for "name.php" (the last
 * path segment, case-sensitive); GET of a path returns the bytes put there with {@link #put}.
 *
 * The API files beside this one register their handlers in {@link #registerAll}. A handler gets a
 * {@link Request}: r.get(name) is a text field (UTF-8), r.file(name) a file part, r.account() the
 * account whose uid and token match (null otherwise). It returns the JSON reply text, or
 * {@link #FAIL} for a wrong password or an unknown id. Handlers run one at a time and keep their
 * data with {@link #state}; accounts are in {@link #accounts}; the records API sets
 * {@link #recordCount} so user extra info counts the user's logs.
 */
public class WebServer {
    public static final String FAIL = "{\"error_type\":1}";
    public static final String OK = "{\"error_type\":0}";

    public interface Handler {
        String handle(Request r) throws Exception;
    }

    public static class Account {
        public String uid, mail, password, signature, name, imgUrl, dataId, syncedDataId;
        public int unit = 1, countryId, cityId, resetMails, feedbacks;
    }

    public class Request {
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();

        public String get(String name) {
            return fields.get(name);
        }

        public byte[] file(String name) {
            return files.get(name);
        }

        /** The account of uid when token is SHA-1 of its signature and password; else null. */
        public Account account() {
            Account a = accounts.get(get("uid"));
            if (a == null || a.signature == null || !sha1(a.signature + a.password).equals(get("token"))) return null;
            return a;
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public ToIntFunction<String> recordCount = uid -> 0;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Object> states = new HashMap<>();
    private final HttpServer http;
    private int nextUid = 1001;

    public WebServer(InetSocketAddress address) throws IOException {
        http = HttpServer.create(address, 0);
        http.createContext("/", this::serve);
        registerAll();
        http.start();
    }

    private void registerAll() {
        AccountApi.register(this);
        WatchApi.register(this);
        OtherApi.register(this);
        RecordApi.register(this);
    }

    /** Starts on a free port of 127.0.0.1 and points the app at it. */
    public static WebServer start() throws IOException {
        WebServer s = new WebServer(new InetSocketAddress("127.0.0.1", 0));
        System.setProperty(MwBase.SERVER_PROPERTY, s.root());
        return s;
    }

    public void stop() {
        http.stop(0);
        System.clearProperty(MwBase.SERVER_PROPERTY);
    }

    public String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void handle(String php, Handler h) {
        handlers.put(php, h);
    }

    /** Serves data at path (e.g. "/download/SonyEpo/EPO.zip") to GET. */
    public synchronized void put(String path, byte[] data) {
        files.put(path, data);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T state(String key, Supplier<T> init) {
        return (T) states.computeIfAbsent(key, k -> init.get());
    }

    /** Test setup: a new account; returns its uid. */
    public synchronized String addAccount(String mail, String password, String name) {
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.mail = mail;
        a.password = password;
        a.name = name;
        a.imgUrl = AccountApi.DEFAULT_AVATAR;
        a.dataId = "DS" + a.uid;
        accounts.put(a.uid, a);
        return a.uid;
    }

    public synchronized Account accountByMail(String mail) {
        for (Account a : accounts.values()) if (a.mail.equalsIgnoreCase(mail)) return a;
        return null;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        byte[] out;
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                synchronized (this) {
                    out = files.get(path);
                }
                if (out == null) {
                    code = 404;
                    out = new byte[0];
                }
            } else {
                Handler h = handlers.get(path.substring(path.lastIndexOf('/') + 1));
                if (h == null) {
                    code = 404;
                    out = new byte[0];
                } else {
                    Request r = parse(ex);
                    synchronized (this) {
                        out = h.handle(r).getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=UTF-8"
                : "GET".equals(ex.getRequestMethod()) ? "application/octet-stream" : "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Request parse(HttpExchange ex) throws IOException {
        Request r = new Request();
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/") && m.find()) {
            parseMultipart(body, m.group(1), r);
        } else {
            for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) r.fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return r;
    }

    private static void parseMultipart(byte[] body, String boundary, Request r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            int hdrEnd = indexOf(body, blank, start);
            if (next < 0 || hdrEnd < 0) break;
            String headers = new String(body, start, hdrEnd - start, StandardCharsets.ISO_8859_1);
            byte[] data = Arrays.copyOfRange(body, hdrEnd + 4, next - 2);
            String name = headerParam(headers, "name"), fileName = headerParam(headers, "filename");
            if (fileName != null) {
                r.files.put(name, data);
            } else {
                r.fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Standalone: WebServer [port [mail password]] (the account is added when given). */
    public static void main(String[] args) throws IOException {
        WebServer s = new WebServer(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080));
        if (args.length > 2) System.out.println("account uid " + s.addAccount(args[1], args[2], args[1]));
        System.out.println("serving on " + s.root() + " (run the app with -D" + MwBase.SERVER_PROPERTY + "=" + s.root() + ")");
    }
}
