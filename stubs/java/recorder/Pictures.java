// Stand-in recorder for tests and the device stand-in, not the real product.
// Draws live test pictures (description, time, frame counter, PTZ marker) and serves them as JPEG snapshots and MJPEG streams.
package recorder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import javax.imageio.ImageIO;
import recorder.RecorderData.Camera;
import recorder.RecorderData.Stream;

final class Pictures {
    static {
        System.setProperty("java.awt.headless", "true");
        ImageIO.setUseCache(false);
    }

    private static volatile boolean noFonts;

    /** One JPEG of the camera as it looks now, w x h pixels. */
    static byte[] frame(Camera c, int w, int h) throws IOException {
        long n = c.frames.incrementAndGet();
        double[] p = c.ptz();
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((c.name.hashCode() & 255) / 255f, 0.5f, 0.3f));
        g.fillRect(0, 0, w, h);
        // A grid that slides against pan/tilt and widens with zoom, as if the scene moved.
        int m = Math.min(w, h), step = Math.max(6, (int) (m / 8.0 * (1 + (p[2] - 1) / 3)));
        int ox = Math.floorMod((int) (-p[0] / Camera.PAN * w * 2), step), oy = Math.floorMod((int) (p[1] / Camera.TILT * h * 2), step);
        g.setColor(new Color(255, 255, 255, 35));
        for (int x = ox; x < w; x += step) g.drawLine(x, 0, x, h);
        for (int y = oy; y < h; y += step) g.drawLine(0, y, w, y);
        // The PTZ marker: its place follows pan (x) and tilt (y), its size follows zoom.
        int r = (int) Math.max(3, m * (0.03 + 0.025 * (p[2] - 1)));
        int mx = (int) (w / 2 + p[0] / Camera.PAN * (w / 2 - r)), my = (int) (h / 2 - p[1] / Camera.TILT * (h / 2 - r));
        g.setColor(new Color(255, 150, 0));
        g.fillOval(mx - r, my - r, 2 * r, 2 * r);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(Math.max(1, m / 200f)));
        g.drawLine(mx - r, my, mx + r, my);
        g.drawLine(mx, my - r, mx, my + r);
        g.drawLine(w / 2 - 6, h / 2, w / 2 + 6, h / 2);
        g.drawLine(w / 2, h / 2 - 6, w / 2, h / 2 + 6);
        // A dot running along the bottom edge every 3 s, so motion shows even without text.
        int d = Math.max(4, m / 40);
        g.setColor(Color.GREEN);
        g.fillRect((int) (System.currentTimeMillis() % 3000 * (w - d) / 3000), h - d, d, d);
        if (!noFonts) {
            try {
                int fs = Math.max(10, h / 20);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fs));
                String[] lines = { c.description, c.name + "  " + w + "x" + h,
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), "frame " + n,
                        String.format("pan %.0f  tilt %.0f  zoom %.1f", p[0], p[1], p[2]) };
                for (int i = 0; i < lines.length; i++) {
                    g.setColor(Color.BLACK);
                    g.drawString(lines[i], 6, (i + 1) * (fs + 3) + 1);
                    g.setColor(Color.WHITE);
                    g.drawString(lines[i], 5, (i + 1) * (fs + 3));
                }
            } catch (Throwable t) {   // no fonts in this JDK: keep drawing the rest
                noFonts = true;
            }
        }
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream(32768);
        ImageIO.write(im, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /**
     * Serves GET /cam/<device>/<index>.jpg (snapshot) or .mjpg (MJPEG, close-delimited).
     * Returns true when the connection may carry another request.
     */
    static boolean serve(StubRecorder rec, RecorderData data, String path, Map<String, String> headers, OutputStream out,
            boolean keep) throws IOException {
        String rest = path.substring("/cam/".length());
        int slash = rest.lastIndexOf('/'), dot = rest.lastIndexOf('.');
        Camera c = slash > 0 ? data.byName.get(rest.substring(0, slash)) : null;
        Stream s = null;
        String ext = dot > slash ? rest.substring(dot + 1) : "";
        try {
            int i = Integer.parseInt(rest.substring(slash + 1, dot > slash ? dot : rest.length()));
            s = c != null && i >= 0 && i < c.streams.size() ? c.streams.get(i) : null;
        } catch (NumberFormatException e) { /* no such stream */ }
        String kind = ext.equals("mjpg") ? "mjpeg" : "jpeg";
        String line = "kind=" + kind + " session=- device=" + (c == null ? "-" : c.name) + " action=GET " + path;
        if (s == null || !(ext.equals("jpg") ? s.isJpeg() : ext.equals("mjpg") && s.isMjpeg())) {
            rec.log(line + " code=404");
            return StubRecorder.respond(out, "404 Not Found", "text/plain", "No such stream\n", "", keep);
        }
        if (s.user != null && !authorized(headers.get("authorization"), s)) {
            rec.log(line + " code=401");
            return StubRecorder.respond(out, "401 Unauthorized", "text/plain", "Credentials required\n",
                    "WWW-Authenticate: Basic realm=\"stand-in recorder\"\r\n", keep);
        }
        if (!c.ok()) {
            rec.log(line + " code=503 (camera " + c.status + ")");
            return StubRecorder.respond(out, "503 Service Unavailable", "text/plain", "Camera " + c.status + "\n", "", keep);
        }
        int w = s.width > 0 ? s.width : 640, h = s.height > 0 ? s.height : 480;
        if (s.isJpeg()) {
            byte[] jpeg = frame(c, w, h);
            rec.log(line + " code=200 bytes=" + jpeg.length);
            StubRecorder.head(out, "HTTP/1.1 200 OK", "image/jpeg", jpeg.length, "Cache-Control: no-cache\r\n", keep);
            out.write(jpeg);
            out.flush();
            return keep;
        }
        // MJPEG: HTTP/1.0 style, no length and no chunking; the stream ends when either side closes.
        rec.log(line + " code=200 streaming " + s.fps + " fps");
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=ipcframe\r\n"
                + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        long sent = 0, period = 1000 / s.fps, next = System.currentTimeMillis();
        try {
            while (rec.isRunning()) {
                byte[] jpeg = frame(c, w, h);
                // Part header: ASCII only and well under 198 bytes before the JPEG's FF D8.
                out.write(("--ipcframe\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                sent++;
                next += period;
                long wait = next - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
                else next = System.currentTimeMillis();
            }
        } catch (IOException e) {
            // the client went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        rec.log("kind=mjpeg-end session=- device=" + c.name + " action=" + path + " frames=" + sent);
        return false;
    }

    private static boolean authorized(String header, Stream s) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String pair = new String(java.util.Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(s.user + ":" + s.password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
