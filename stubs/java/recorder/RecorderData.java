// Stand-in recorder for tests and the device stand-in, not the real product.
// The recorder's data (users, devices, streams, layouts, rules) read from a small XML file, plus each camera's PTZ state.
package recorder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class RecorderData {

    static final class User {
        String name, password;
        Set<String> rights = new LinkedHashSet<String>();
    }

    static final class Stream {
        int index;
        String type;          // snapshot, actisnapshot, mjpeg, h264, mpeg4, rtspcam, ...
        int width, height;    // 0 = unknown resolution
        String user, password; // picture credentials, null = open
        int port;             // listed-only streams (RTSP): their port; served streams use the recorder's port
        String path;          // listed-only streams: their path
        int fps;

        boolean isJpeg() { return type.equalsIgnoreCase("snapshot") || type.equalsIgnoreCase("actisnapshot"); }
        boolean isMjpeg() { return type.equalsIgnoreCase("mjpeg"); }
        boolean served() { return isJpeg() || isMjpeg(); }
        boolean isRtsp() { return Arrays.asList("rtspcam", "mpeg4", "h264").contains(type.toLowerCase()); }
    }

    static final class Preset {
        String name, label;
        double pan, tilt, zoom;
    }

    static final class Layout {
        int id;
        String description;
        List<String> cells = new ArrayList<String>();
    }

    static final class Rule {
        int id;
        String name;
        final AtomicLong triggered = new AtomicLong();
    }

    static final class Camera {
        static final double PAN = 180, TILT = 90, ZMAX = 10;   // PTZ limits: pan +-180, tilt +-90, zoom 1..10
        String name, localName, description, vendor, model, status, viewUser, viewPassword;
        boolean move, zoomable, home, push;
        List<Preset> presets = new ArrayList<Preset>();
        List<Stream> streams = new ArrayList<Stream>();
        List<Camera> children = new ArrayList<Camera>();
        final AtomicLong frames = new AtomicLong();
        private double pan, tilt, zoom = 1, vPan, vTilt, vZoom;
        private long since = System.nanoTime();

        boolean isRecorder() { return !children.isEmpty(); }
        boolean ok() { return "ok".equalsIgnoreCase(status); }
        boolean hasPtz() { return move || zoomable || home; }

        /** Current pan, tilt and zoom, with a running push motion carried up to now. */
        synchronized double[] ptz() {
            settle();
            return new double[] { pan, tilt, zoom };
        }

        private void settle() {
            long now = System.nanoTime();
            double dt = (now - since) / 1e9;
            since = now;
            pan = clamp(pan + vPan * dt, -PAN, PAN);
            tilt = clamp(tilt + vTilt * dt, -TILT, TILT);
            zoom = clamp(zoom + vZoom * dt, 1, ZMAX);
        }

        private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

        /** Runs one doAction command; returns null when done, else the reason it was refused. */
        synchronized String command(String action, String param, String value) {
            settle();
            boolean direction = "direction".equals(param);
            if ("Recall".equals(action) && "preset".equals(param)) {
                for (Preset p : presets)
                    if (p.name.equals(value)) { pan = p.pan; tilt = p.tilt; zoom = p.zoom; vPan = vTilt = vZoom = 0; return null; }
                return "Unknown preset " + value;
            }
            if ("Move".equals(action) && direction && "home".equals(value)) {
                if (!home && !move) return "Home not supported";
                pan = 0; tilt = 0; zoom = 1; vPan = vTilt = vZoom = 0;
                return null;
            }
            boolean isMove = "Move".equals(action) || "PushMove".equals(action);
            boolean isZoom = "Zoom".equals(action) || "PushZoom".equals(action);
            if (!direction || !(isMove || isZoom)) return "Unknown action " + action + " " + param;
            if (isMove ? !move : !zoomable) return action + " not supported by " + name;
            boolean pushing = action.startsWith("Push");
            double dx = 0, dy = 0, dz = 0;
            if (isMove && "left".equals(value)) dx = -1;
            else if (isMove && "right".equals(value)) dx = 1;
            else if (isMove && "up".equals(value)) dy = 1;
            else if (isMove && "down".equals(value)) dy = -1;
            else if (isZoom && "tele".equals(value)) dz = 1;
            else if (isZoom && "wide".equals(value)) dz = -1;
            else if (!(pushing && "stop".equals(value))) return "Unknown direction " + value;
            if (pushing) {           // push: start moving at a steady speed until "stop"
                if (isMove) { vPan = dx * 60; vTilt = dy * 40; } else vZoom = dz * 3;
            } else {                 // step: one fixed step
                pan = clamp(pan + dx * 15, -PAN, PAN);
                tilt = clamp(tilt + dy * 10, -TILT, TILT);
                zoom = clamp(zoom + dz, 1, ZMAX);
            }
            return null;
        }
    }

    boolean group;
    String remoteAccess;
    final List<User> users = new ArrayList<User>();
    final List<Camera> devices = new ArrayList<Camera>();          // top level, in list order
    final Map<String, Camera> byName = new LinkedHashMap<String, Camera>(); // full names, "rec.cam" for sub-recorder cameras
    final List<Layout> layouts = new ArrayList<Layout>();
    final List<Rule> rules = new ArrayList<Rule>();

    static RecorderData load(File file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Element root = f.newDocumentBuilder().parse(file).getDocumentElement();
        RecorderData d = new RecorderData();
        d.group = Boolean.parseBoolean(root.getAttribute("group"));
        d.remoteAccess = attr(root, "remoteAccess", "no");
        for (Element e : children(root, null)) {
            String tag = e.getTagName();
            if (tag.equals("user")) {
                User u = new User();
                u.name = e.getAttribute("name");
                u.password = e.getAttribute("password");
                for (String r : e.getAttribute("rights").trim().split("\\s+")) if (!r.isEmpty()) u.rights.add(r);
                d.users.add(u);
            } else if (tag.equals("device")) {
                d.devices.add(d.camera(e, null));
            } else if (tag.equals("layout")) {
                Layout l = new Layout();
                l.id = Integer.parseInt(e.getAttribute("id"));
                l.description = e.getAttribute("description");
                for (Element c : children(e, "cell")) l.cells.add(c.getTextContent().trim());
                d.layouts.add(l);
            } else if (tag.equals("rule")) {
                Rule r = new Rule();
                r.id = Integer.parseInt(e.getAttribute("id"));
                r.name = e.getAttribute("name");
                d.rules.add(r);
            }
        }
        return d;
    }

    private Camera camera(Element e, Camera parent) {
        Camera c = new Camera();
        c.localName = e.getAttribute("name");
        if (!c.localName.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("bad device name '" + c.localName + "'");
        c.name = parent == null ? c.localName : parent.name + "." + c.localName;
        c.description = attr(e, "description", c.localName);
        c.vendor = attr(e, "vendor", "Generic");
        c.model = attr(e, "model", "Camera");
        c.status = attr(e, "status", "ok");
        c.viewUser = attr(e, "viewUser", null);
        c.viewPassword = attr(e, "viewPassword", "");
        for (Element p : children(e, "ptz")) {
            c.move = Boolean.parseBoolean(p.getAttribute("move"));
            c.zoomable = Boolean.parseBoolean(p.getAttribute("zoom"));
            c.home = Boolean.parseBoolean(p.getAttribute("moveHome"));
            c.push = Boolean.parseBoolean(p.getAttribute("push"));
        }
        for (Element p : children(e, "preset")) {
            Preset pr = new Preset();
            pr.name = p.getAttribute("name");
            pr.label = p.getTextContent().trim().isEmpty() ? pr.name : p.getTextContent().trim();
            pr.pan = Double.parseDouble(attr(p, "pan", "0"));
            pr.tilt = Double.parseDouble(attr(p, "tilt", "0"));
            pr.zoom = Double.parseDouble(attr(p, "zoom", "1"));
            c.presets.add(pr);
        }
        for (Element s : children(e, "stream")) {
            Stream st = new Stream();
            st.index = c.streams.size();
            st.type = s.getAttribute("type");
            st.width = Integer.parseInt(attr(s, "width", "0"));
            st.height = Integer.parseInt(attr(s, "height", "0"));
            st.user = attr(s, "user", null);
            st.password = attr(s, "password", "");
            st.port = Integer.parseInt(attr(s, "port", "554"));
            st.path = attr(s, "path", "/" + c.name);
            st.fps = Math.max(5, Math.min(15, Integer.parseInt(attr(s, "fps", "10"))));
            c.streams.add(st);
        }
        byName.put(c.name, c);
        for (Element k : children(e, "device")) c.children.add(camera(k, c));
        return c;
    }

    /** The full device list as the recorder shows it: sub-recorders only in group mode. */
    List<Camera> listed() {
        List<Camera> out = new ArrayList<Camera>();
        for (Camera c : devices) if (group || !c.isRecorder()) out.add(c);
        return out;
    }

    User user(String name) {
        for (User u : users) if (u.name.equals(name)) return u;
        return null;
    }

    static String attr(Element e, String name, String def) {
        return e.hasAttribute(name) ? e.getAttribute(name) : def;
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) out.add((Element) n);
        return out;
    }
}
