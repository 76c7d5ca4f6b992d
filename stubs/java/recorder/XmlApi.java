// Stand-in recorder for tests and the device stand-in, not the real product.
// Answers the app's POST /xml requests (sessions, layouts, rules, devices, presets, PTZ) from RecorderData.
package recorder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;
import recorder.RecorderData.Camera;
import recorder.RecorderData.Stream;

final class XmlApi {
    // Codes the app treats specially, and the stand-in's own failure codes.
    static final int OK = 0, INSIDE_ERRORS = 626, NOT_AUTHORIZED = 1000, BAD_LOGIN = 1004, BAD_XML = 10000;
    static final int BAD_REQUEST = 2, UNKNOWN_DEVICE = 3, NOT_SUPPORTED = 4, DENIED = 5, UNKNOWN_RULE = 6, UNREACHABLE = 7, BUSY = 8;

    private static final class Session {
        final RecorderData.User user;
        final long timeoutMs;
        volatile long expires;

        Session(RecorderData.User user, long timeoutMs) {
            this.user = user; this.timeoutMs = timeoutMs; touch();
        }
        void touch() { expires = System.currentTimeMillis() + timeoutMs; }
    }

    /** One request being answered: the payload, the final error and the fields of its log line. */
    private static final class Call {
        final StringBuilder out = new StringBuilder();
        String kind = "unknown", session = "-", device = "-", action = "-";
        int code = OK;
        String message = "OK";

        void fail(int c, String m) { code = c; message = m; }
    }

    private final RecorderData data;
    private final StubRecorder recorder;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> failing = new ConcurrentHashMap<String, Integer>();   // kind -> requests left to fail

    XmlApi(RecorderData data, StubRecorder recorder) {
        this.data = data;
        this.recorder = recorder;
    }

    void expireSessions() { sessions.clear(); }

    void failNext(String kind, int count) {
        if (count > 0) failing.put(kind, count);
        else failing.remove(kind);
    }

    /** Counts one request of this kind down against failNext; true while such requests are to fail. */
    private boolean failing(String kind) {
        boolean[] fail = { false };
        failing.computeIfPresent(kind, (k, n) -> { fail[0] = true; return n > 1 ? n - 1 : null; });
        return fail[0];
    }

    /** Answers one request body. host is the address the client used to reach us (for stream URLs). */
    String handle(byte[] body, String host) {
        Call call = new Call();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = f.newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler());   // report errors by exception only, not on stderr
            Element req = db.parse(new ByteArrayInputStream(body)).getDocumentElement();
            List<Element> ops = RecorderData.children(req, null);
            if (!req.getTagName().equals("request") || ops.isEmpty()) {
                call.fail(BAD_XML, "Not a request");
            } else {
                dispatch(req, ops.get(0), call, host);
            }
        } catch (Exception e) {
            call.fail(BAD_XML, "Cannot read request: " + e.getMessage());
        }
        recorder.log("kind=" + call.kind + " session=" + call.session + " device=" + call.device
                + " action=" + call.action + " code=" + call.code + (call.code == OK ? "" : " (" + call.message + ")"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n");
        // The error element goes last, after at least one complete element.
        sb.append(call.out.length() > 0 ? call.out : "<ack/>\n");
        sb.append("<error code=\"").append(call.code).append("\" severity=\"").append(call.code == OK ? "info" : "error")
                .append("\"><message>").append(esc(call.message)).append("</message></error>\n</result>\n");
        return sb.toString();
    }

    private void dispatch(Element req, Element op, Call call, String host) {
        call.kind = kindOf(req, op);
        if (failing(call.kind)) { call.fail(BUSY, "Recorder busy, try again"); return; }
        if (call.kind.equals("login")) { login(op, call); return; }
        if (call.kind.equals("remoteAccess")) {    // no session needed, and never answered with 1000
            call.out.append("<remoteAccess value=\"").append(esc(data.remoteAccess)).append("\"/>\n");
            return;
        }
        String sid = req.getAttribute("sessionID");
        call.session = sid.isEmpty() ? "-" : sid;
        Session s = sessions.get(sid);
        if (s != null && s.expires < System.currentTimeMillis()) { sessions.remove(sid); s = null; }
        if (call.kind.equals("ptz")) call.device = op.getAttribute("deviceName");
        if (s == null) { call.fail(NOT_AUTHORIZED, "Not logged in or session expired"); return; }
        s.touch();
        String k = call.kind;
        if (k.equals("logout")) sessions.remove(sid);
        else if (k.equals("refresh")) { /* touched above */ }
        else if (k.equals("layouts")) layouts(s, call);
        else if (k.equals("rules")) rules(s, call);
        else if (k.equals("userButton")) trigger(s, op, call);
        else if (k.equals("ptz")) ptz(op, call);
        else if (k.startsWith("device:")) devices(req, op, call, host);
        else call.fail(BAD_REQUEST, "Unknown request " + k);
    }

    private static String kindOf(Element req, Element op) {
        String what = op.getTagName() + "/" + op.getAttribute("action");
        String[][] kinds = { { "session/login", "login" }, { "session/logout", "logout" }, { "session/refresh", "refresh" },
                { "system/remoteAccess", "remoteAccess" }, { "layout/get", "layouts" }, { "rule/get", "rules" },
                { "system/triggerUserButton", "userButton" }, { "device/doAction", "ptz" } };
        for (String[] k : kinds) if (k[0].equals(what)) return k[1];
        if (!what.equals("device/get")) return what;
        Set<String> sections = sections(op);
        if (req.hasAttribute("target")) return "device:group";
        if (sections.contains("ptzPresets")) return "device:presets";
        if (sections.contains("streams")) return "device:activate";
        return "device:list";
    }

    private void login(Element op, Call call) {
        Element cred = first(op, "credentials");
        String user = cred == null ? "" : text(first(cred, "username"));
        String pass = cred == null ? "" : text(first(cred, "password"));
        call.device = "user=" + user;
        call.action = "usedAddress=" + text(first(op, "usedAddress"))
                + (first(op, "remoteAccess") != null ? ",remoteAccess=" + text(first(op, "remoteAccess")) : "");
        RecorderData.User u = data.user(user);
        if (u == null || !u.password.equals(pass)) { call.fail(BAD_LOGIN, "Bad username or password"); return; }
        long timeout = 900;
        try { timeout = Math.max(10, Long.parseLong(text(first(op, "timeout")))); } catch (NumberFormatException e) { /* keep 900 */ }
        byte[] b = new byte[8];
        random.nextBytes(b);
        StringBuilder id = new StringBuilder("S");
        for (byte x : b) id.append(String.format("%02x", x));
        long now = System.currentTimeMillis();
        sessions.values().removeIf(x -> x.expires < now);   // forget the expired ones
        sessions.put(id.toString(), new Session(u, timeout * 1000));
        call.session = id.toString();
        call.out.append("<sessionID>").append(id).append("</sessionID>\n<permissions>\n");
        for (String r : u.rights) call.out.append("<right name=\"").append(esc(r)).append("\"/>\n");
        call.out.append("</permissions>\n");
    }

    private void layouts(Session s, Call call) {
        call.out.append("<account name=\"").append(esc(s.user.name)).append("\">\n");
        for (RecorderData.Layout l : data.layouts) {
            call.out.append("<layoutData id=\"").append(l.id).append("\"><description>").append(esc(l.description)).append("</description>");
            for (String c : l.cells) call.out.append("<cell><deviceID>").append(esc(c)).append("</deviceID></cell>");
            call.out.append("</layoutData>\n");
        }
        call.out.append("</account>\n");
    }

    private void rules(Session s, Call call) {
        // A user without the right sees no buttons (an error here would only make the app retry).
        boolean allowed = s.user.rights.contains("can_control_user_buttons");
        call.action = allowed ? data.rules.size() + " rules" : "no right, no rules";
        if (allowed) for (RecorderData.Rule r : data.rules)
            call.out.append("<rule id=\"").append(r.id).append("\"><name>").append(esc(r.name)).append("</name></rule>\n");
    }

    private void trigger(Session s, Element op, Call call) {
        String id = text(first(op, "id"));
        call.action = "id=" + id;
        if (!s.user.rights.contains("can_control_user_buttons")) { call.fail(DENIED, "No right to user buttons"); return; }
        for (RecorderData.Rule r : data.rules) {
            if (String.valueOf(r.id).equals(id)) {
                call.action += " '" + r.name + "' triggered " + r.triggered.incrementAndGet() + "x";
                return;
            }
        }
        call.fail(UNKNOWN_RULE, "Unknown user button " + id);
    }

    private static Set<String> sections(Element op) {
        Set<String> out = new LinkedHashSet<String>();
        Element s = first(op, "sections");
        if (s != null) for (Element e : RecorderData.children(s, null)) out.add(e.getTagName());
        return out;
    }

    /** device/get in all its forms: the selector and the sections decide what is returned. */
    private void devices(Element req, Element op, Call call, String host) {
        Set<String> sections = sections(op);
        List<String> names = new ArrayList<String>();
        Element sel = first(op, "selector");
        if (sel != null) for (Element n : RecorderData.children(sel, "name")) names.add(text(n));
        if (!names.isEmpty()) call.device = String.join(",", names);
        List<Camera> pool = data.listed();
        if (req.hasAttribute("target")) {        // a sub-recorder's own devices, under their local names
            Camera t = data.byName.get(req.getAttribute("target"));
            call.device = "target=" + req.getAttribute("target");
            pool = t == null ? new ArrayList<Camera>() : t.children;
        }
        if (names.isEmpty()) {
            for (Camera c : pool) device(c, req.hasAttribute("target") ? c.localName : c.name, sections, call, host);
            return;
        }
        for (String n : names) {
            Camera c = null;
            if (!req.hasAttribute("target")) c = data.byName.get(n);
            else for (Camera p : pool) if (p.localName.equals(n)) c = p;
            if (c == null || c.isRecorder()) {
                // Only this device fails; 626 tells the app that the others in the reply are fine.
                call.out.append("<device name=\"").append(esc(n)).append("\"><error code=\"").append(UNKNOWN_DEVICE)
                        .append("\" severity=\"error\"><message>").append(c == null ? "Unknown device" : "Not a camera")
                        .append("</message></error></device>\n");
                call.fail(INSIDE_ERRORS, "Some devices failed");
            } else {
                device(c, n, sections, call, host);
            }
        }
    }

    private void device(Camera c, String name, Set<String> sections, Call call, String host) {
        StringBuilder o = call.out;
        o.append("<device name=\"").append(esc(name)).append("\">\n");
        if (sections.contains("identification"))
            o.append("<identification><description>").append(esc(c.description)).append("</description></identification>\n");
        if (sections.contains("driver"))
            o.append("<driver><vendor>").append(esc(c.vendor)).append("</vendor><model>").append(esc(c.model)).append("</model></driver>\n");
        if (sections.contains("credentials")) {
            o.append("<credentials>");
            if (c.viewUser != null)
                o.append("<account type=\"view\"><username>").append(esc(c.viewUser)).append("</username><password>")
                        .append(b64(c.viewPassword)).append("</password></account>");
            o.append("</credentials>\n");
        }
        if (sections.contains("streams")) {
            o.append("<streams>\n");
            for (Stream s : c.streams) {
                o.append("<stream class=\"").append(s.isJpeg() ? "snapshot" : "live").append("\"><streamType>").append(esc(s.type))
                        .append("</streamType><address>").append(esc(host)).append("</address><port>")
                        .append(s.served() ? recorder.getPort() : s.port).append("</port><path>").append(esc(path(c, s))).append("</path>");
                if (s.user != null)
                    o.append("<username>").append(esc(s.user)).append("</username><password>").append(b64(s.password)).append("</password>");
                if (s.width > 0) o.append("<resolution width=\"").append(s.width).append("\" height=\"").append(s.height).append("\"/>");
                else o.append("<resolution unknown=\"true\"/>");
                o.append("</stream>\n");
            }
            o.append("</streams>\n");
        }
        if (sections.contains("status")) o.append("<status type=\"").append(esc(c.status)).append("\"/>\n");
        if (sections.contains("ptz"))
            o.append("<ptz move=\"").append(c.move).append("\" zoom=\"").append(c.zoomable).append("\" moveHome=\"")
                    .append(c.home).append("\" pushPtz=\"").append(c.push).append("\"/>\n");
        if (sections.contains("ptzPresets")) {
            o.append("<ptzPresets>");
            for (RecorderData.Preset p : c.presets)
                o.append("<preset name=\"").append(esc(p.name)).append("\">").append(esc(p.label)).append("</preset>");
            o.append("</ptzPresets>\n");
        }
        o.append("</device>\n");
    }

    /** The picture path of a served stream (/cam/<device>/<index>.jpg or .mjpg); listed-only streams keep their own. */
    static String path(Camera c, Stream s) {
        return s.served() ? "/cam/" + c.name + "/" + s.index + (s.isJpeg() ? ".jpg" : ".mjpg") : s.path;
    }

    private void ptz(Element op, Call call) {
        String dev = op.getAttribute("deviceName"), act = op.getAttribute("actionName");
        Element p = first(op, "param");
        String param = p == null ? "" : p.getAttribute("name");
        String value = p != null ? text(p) : text(first(op, "string"));
        call.device = dev;
        call.action = act + " " + param + "=" + value;
        Camera c = data.byName.get(dev);
        if (c == null) { call.fail(UNKNOWN_DEVICE, "Unknown device " + dev); return; }
        if (!c.hasPtz()) { call.fail(NOT_SUPPORTED, "No PTZ on " + dev); return; }
        if (!c.ok()) { call.fail(UNREACHABLE, "Device " + dev + " is " + c.status); return; }
        String err = c.command(act, param, value);
        if (err != null) { call.fail(NOT_SUPPORTED, err); return; }
        call.action += " -> " + StubRecorder.ptzText(c);
    }

    private static Element first(Element parent, String tag) {
        List<Element> l = RecorderData.children(parent, tag);
        return l.isEmpty() ? null : l.get(0);
    }

    private static String text(Element e) { return e == null ? "" : e.getTextContent(); }

    static String b64(String s) {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        // No line breaks may stay inside text: the app joins the reply's lines without them.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\r", " ").replace("\n", " ");
    }
}
