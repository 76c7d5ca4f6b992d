// Stand-in recorder for tests and the device stand-in, not the real product.
// A small HTTP server on 127.0.0.1: POST /xml (the recorder API) and GET /cam/... (JPEG and MJPEG pictures).
package recorder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StubRecorder {
    private static final int MAX_CONNECTIONS = 64, MAX_LOG = 10000, MAX_BODY = 1 << 20;

    private final RecorderData data;
    private final XmlApi api;
    private final ArrayDeque<String> log = new ArrayDeque<String>();
    private final Set<Socket> open = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private volatile ServerSocket server;
    private volatile ThreadPoolExecutor pool;
    private volatile boolean running;

    /** Loads the recorder's data (users, devices, layouts, rules) from the given XML file. */
    public StubRecorder(File dataFile) {
        try {
            data = RecorderData.load(dataFile);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read recorder data " + dataFile + ": " + e, e);
        }
        api = new XmlApi(data, this);
    }

    /** Starts listening on 127.0.0.1 (port 0 = any free port); returns the port. */
    public synchronized int start(int port) {
        if (running) return getPort();
        try {
            server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot listen on 127.0.0.1:" + port, e);
        }
        running = true;
        pool = new ThreadPoolExecutor(0, MAX_CONNECTIONS, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), r -> {
            Thread t = new Thread(r, "stand-in-recorder-conn");
            t.setDaemon(true);
            return t;
        });
        Thread acceptor = new Thread(this::acceptLoop, "stand-in-recorder-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return getPort();
    }

    /** Stops listening and drops every open connection, which also ends running MJPEG streams. */
    public synchronized void stop() {
        running = false;
        try {
            if (server != null) server.close();
        } catch (IOException e) { /* closing anyway */ }
        for (Socket s : open) closeQuietly(s);
        if (pool != null) pool.shutdownNow();
    }

    public int getPort() {
        ServerSocket s = server;
        return s == null ? -1 : s.getLocalPort();
    }

    /** A copy of the request log, one line per request handled (the newest 10000). */
    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    /** Forgets every session: the next request of each client gets code 1000 and the app logs in again. */
    public void expireSessions() {
        api.expireSessions();
        log("kind=expireSessions session=- device=- action=all sessions dropped");
    }

    /**
     * The next count requests of this kind (as in the log: login, layouts, rules, userButton, device:list, refresh, ...)
     * are answered with error 8 "Recorder busy, try again"; 0 stops failing them.
     */
    public void failNext(String kind, int count) { api.failNext(kind, count); }

    /** Adds a layout (view) with these cells, or replaces the one with that id; a null description removes it. Not while the app asks for layouts. */
    public void setLayout(int id, String description, String... cells) {
        data.layouts.removeIf(l -> l.id == id);
        if (description == null) return;
        RecorderData.Layout l = new RecorderData.Layout();
        l.id = id;
        l.description = description;
        l.cells.addAll(java.util.Arrays.asList(cells));
        data.layouts.add(l);
    }

    /** The camera's PTZ position, e.g. "pan=15 tilt=-10 zoom=2", or null for an unknown device ("rec.cam" for sub-recorder cameras). */
    public String getPtz(String deviceName) {
        RecorderData.Camera c = data.byName.get(deviceName);
        return c == null ? null : ptzText(c);
    }

    /** How many times the user button (rule) with this id was triggered. */
    public long getTriggerCount(int ruleId) {
        for (RecorderData.Rule r : data.rules) if (r.id == ruleId) return r.triggered.get();
        return 0;
    }

    /** Group mode: the device list also shows the sub-recorders (model from the data), which sends the app down its group path. */
    public void setGroupMode(boolean group) { data.group = group; }

    public boolean isGroupMode() { return data.group; }

    boolean isRunning() { return running; }

    static String ptzText(RecorderData.Camera c) {
        double[] p = c.ptz();
        return "pan=" + Math.round(p[0]) + " tilt=" + Math.round(p[1]) + " zoom=" + Math.round(p[2]);
    }

    void log(String line) {
        System.out.println(line);
        synchronized (log) {
            if (log.size() >= MAX_LOG) log.removeFirst();
            log.addLast(line);
        }
    }

    private void acceptLoop() {
        ServerSocket ss = server;
        while (running) {
            final Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                break;   // closed by stop()
            }
            open.add(s);
            try {
                pool.execute(() -> connection(s));
            } catch (RejectedExecutionException e) {   // too many connections at once
                try {
                    respond(s.getOutputStream(), "503 Service Unavailable", "text/plain", "Busy\n", "", false);
                } catch (IOException ignored) { /* dropping it */ }
                closeQuietly(s);
                open.remove(s);
            }
        }
    }

    /** One TCP connection: requests one after another while keep-alive holds. */
    private void connection(Socket s) {
        try {
            s.setSoTimeout(30000);
            s.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream(), 65536);
            boolean keep = true;
            while (keep && running) {
                String request = line(in);
                if (request == null) break;
                if (request.isEmpty()) continue;
                String[] parts = request.split(" ");
                Map<String, String> h = new HashMap<String, String>();
                for (String l = line(in); l != null && !l.isEmpty(); l = line(in)) {
                    int c = l.indexOf(':');
                    if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
                }
                if (parts.length != 3) {
                    respond(out, "400 Bad Request", "text/plain", "Bad request line\n", "", false);
                    break;
                }
                keep = parts[2].equals("HTTP/1.1") ? !"close".equalsIgnoreCase(h.get("connection"))
                        : "keep-alive".equalsIgnoreCase(h.get("connection"));
                if ("100-continue".equalsIgnoreCase(h.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                byte[] body = body(in, h);
                if (body == null) {
                    respond(out, "413 Payload Too Large", "text/plain", "Body too large or broken\n", "", false);
                    break;
                }
                String method = parts[0], path = parts[1].replaceFirst("\\?.*", "");
                if (path.equals("/xml") && method.equals("POST")) {
                    byte[] reply = api.handle(body, host(h.get("host"), s)).getBytes(StandardCharsets.UTF_8);
                    head(out, "HTTP/1.1 200 OK", "text/xml; charset=UTF-8", reply.length, "", false);
                    out.write(reply);
                    out.flush();
                    keep = false;
                } else if (path.startsWith("/cam/") && method.equals("GET")) {
                    keep = Pictures.serve(this, data, path, h, out, keep);
                } else {
                    log("kind=http session=- device=- action=" + method + " " + path + " code=404");
                    keep = respond(out, path.equals("/xml") ? "405 Method Not Allowed" : "404 Not Found", "text/plain",
                            "Not here\n", "", keep);
                }
            }
        } catch (IOException | RuntimeException e) {
            // connection dropped, timed out or sent garbage
        } finally {
            closeQuietly(s);
            open.remove(s);
        }
    }

    /** The host part the client used to reach us (Host header), else our local address; IPv6 keeps its brackets. */
    private static String host(String header, Socket s) {
        if (header == null || header.isEmpty()) return s.getLocalAddress().getHostAddress();
        if (header.startsWith("[")) return header.substring(0, header.indexOf(']') + 1);
        int colon = header.indexOf(':');
        return colon < 0 ? header : header.substring(0, colon);
    }

    private static byte[] body(InputStream in, Map<String, String> h) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
            for (int n; (n = Integer.parseInt(line(in).trim().replaceFirst(";.*", ""), 16)) > 0; line(in)) {
                if (b.size() + n > MAX_BODY || !copy(in, b, n)) return null;
            }
            for (String l = line(in); l != null && !l.isEmpty(); l = line(in)) { /* trailers */ }
            return b.toByteArray();
        }
        int n = h.containsKey("content-length") ? Integer.parseInt(h.get("content-length")) : 0;
        return n >= 0 && n <= MAX_BODY && copy(in, b, n) ? b.toByteArray() : null;
    }

    private static boolean copy(InputStream in, ByteArrayOutputStream b, int n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, Math.min(n, buf.length));
            if (r < 0) return false;
            b.write(buf, 0, r);
            n -= r;
        }
        return true;
    }

    /** One header line (CRLF or LF), ISO-8859-1; null at end of stream. */
    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return sb.length() == 0 ? null : sb.toString();
            if (c != '\r') sb.append((char) c);
            if (sb.length() > 8192) throw new IOException("header line too long");
        }
        return sb.toString();
    }

    static void head(OutputStream out, String status, String type, int length, String extra, boolean keep) throws IOException {
        out.write((status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length + "\r\n" + extra
                + "Connection: " + (keep ? "keep-alive" : "close") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A small complete reply; returns keep (whether the connection stays open). */
    static boolean respond(OutputStream out, String status, String type, String body, String extra, boolean keep)
            throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        head(out, "HTTP/1.1 " + status, type, b.length, extra, keep);
        out.write(b);
        out.flush();
        return keep;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) { /* already closed */ }
    }

    /** Args: [port] [data file] [group]; defaults 0 (any free port) and stubs/recorder-data.xml. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File file = new File(args.length > 1 ? args[1] : "stubs/recorder-data.xml");
        StubRecorder r = new StubRecorder(file);
        if (args.length > 2) r.setGroupMode(Boolean.parseBoolean(args[2]) || args[2].equals("group"));
        int p = r.start(port);
        System.out.println("Stand-in recorder listening on 127.0.0.1:" + p);
        Runtime.getRuntime().addShutdownHook(new Thread(r::stop));
        Thread.currentThread().join();
    }
}
