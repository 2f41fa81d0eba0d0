/*
 * STAND-IN, not the real controller: a small replacement that lets the remote-control client run
 * and be tested on this machine. It serves, on 127.0.0.1 only:
 *  - SSH (Apache MINA SSHD) with password login, scp of the project zip and direct-tcpip to the
 *    protocol port;
 *  - the JSON protocol endpoint on TpV1Proto.PROTO_PORT: registry values and the time from its
 *    settings and clock, event subscriptions, commands that change its table of object states and
 *    send the resulting events to the subscribers;
 *  - an MJPEG camera (default port 8081).
 * Settings (java.util.Properties, all optional): ssh.port, user, pass, hostkey (file, default
 * ~/.ctrlstub-hostkey.ser), project, reg.<name>, time.offset (seconds), camera.port, state.<id>,
 * analog.<id>, text.<id>.
 */
package stub;

import com.welrator.json.JSON;
import com.welrator.json.JSONParser;
import com.welrator.tp.comp.TimeAbs;
import com.welrator.tp.v1.TpV1Proto;

import com.sun.net.httpserver.HttpServer;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.StaticDecisionForwardingFilter;
import org.apache.sshd.server.forward.TcpForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ControllerStub {
    private final Properties settings;
    private final Map<Integer, Integer> states = new HashMap<Integer, Integer>();
    private final Map<Integer, Double> analogs = new HashMap<Integer, Double>();
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private SshServer sshd;
    private ServerSocket protoServer;
    private HttpServer camera;

    public ControllerStub(Properties settings) {
        this.settings = settings;
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("state.")) {
                states.put(Integer.valueOf(key.substring(6)), Integer.valueOf(settings.getProperty(key)));
            } else if (key.startsWith("analog.")) {
                analogs.put(Integer.valueOf(key.substring(7)), Double.valueOf(settings.getProperty(key)));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        if (args.length > 0) {
            FileInputStream in = new FileInputStream(args[0]);
            settings.load(in);
            in.close();
        }
        ControllerStub stub = new ControllerStub(settings);
        stub.start();
        System.out.println("Controller stand-in: SSH on 127.0.0.1:" + stub.getSshPort() + ", user '"
                + stub.get("user", "admin") + "', password '" + stub.get("pass", "admin") + "'");
        Thread.currentThread().join();
    }

    private String get(String key, String def) {
        return settings.getProperty(key, def);
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();

        Path root = Files.createTempDirectory("ctrlstub");
        zip(new File(get("project", "stubs/project")), root.resolve(TpV1Proto.PROJECT_ZIP).toFile());

        sshd = SshServer.setUpDefaultServer();
        sshd.setHost(loopback.getHostAddress());
        sshd.setPort(Integer.parseInt(get("ssh.port", "2222")));
        // The host key is kept, since the client refuses a controller whose key has changed.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(get("hostkey",
                new File(System.getProperty("user.home"), ".ctrlstub-hostkey.ser").getPath())).toPath()));
        final String user = get("user", "admin");
        final String pass = get("pass", "admin");
        sshd.setPasswordAuthenticator((u, p, s) -> user.equals(u) && pass.equals(p));
        sshd.setCommandFactory(new ScpCommandFactory());
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.setForwardingFilter(new StaticDecisionForwardingFilter(false) {
            @Override
            public boolean canConnect(TcpForwardingFilter.Type type, SshdSocketAddress address, Session session) {
                return SshdSocketAddress.isLoopback(address.getHostName());
            }
        });
        sshd.start();

        protoServer = new ServerSocket(TpV1Proto.PROTO_PORT, 50, loopback);
        Thread acceptor = new Thread(() -> {
            while (!protoServer.isClosed()) {
                try {
                    Client c = new Client(protoServer.accept());
                    clients.add(c);
                    new Thread(c, "stub-client").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "stub-proto");
        acceptor.setDaemon(true);
        acceptor.start();

        camera = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(get("camera.port", "8081"))), 0);
        camera.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            try {
                for (int n = 0; ; n++) {
                    byte[] jpeg = frame(n);
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes("US-ASCII"));
                    out.write(jpeg);
                    out.write("\r\n".getBytes("US-ASCII"));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // viewer gone
            } finally {
                exchange.close();
            }
        });
        camera.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-camera");
            t.setDaemon(true);
            return t;
        }));
        camera.start();
    }

    public void stop() throws IOException {
        dropConnections();
        protoServer.close();
        camera.stop(0);
        sshd.stop(true);
    }

    public int getSshPort() {
        return sshd.getPort();
    }

    /** The commands received so far, each as "cmd subcmd id". */
    public List<String> getCommands() {
        return commands;
    }

    /** Closes every protocol connection, as a controller restart would. */
    public void dropConnections() {
        for (Client c : clients) {
            c.close();
        }
    }

    /** A camera frame: a solid colour that changes with n, and a bar that moves. */
    private static byte[] frame(int n) throws IOException {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((n % 50) / 50f, 0.6f, 0.8f));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.fillRect((n * 4) % 160, 50, 20, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpeg", out);
        return out.toByteArray();
    }

    private static void zip(File dir, File dst) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dst));
        try (java.util.stream.Stream<Path> files = Files.walk(dir.toPath())) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(dir.toPath().relativize(p).toString().replace('\\', '/')));
                Files.copy(p, out);
                out.closeEntry();
            }
        }
        out.close();
    }

    /** Applies one uictrl command to the table; returns the event it causes, or null. */
    private synchronized Map<String, Object> apply(String subcmd, int id, Map<String, Object> req) {
        Integer state = null;
        switch (subcmd) {
            case "click":
                state = ((Number) req.get("state")).intValue() == 0 ? 1 : 0;
                break;
            case "press": case "hold": case "clickon": case "holdon": case "releaseon":
                state = 1;
                break;
            case "release": case "clickoff": case "holdoff": case "releaseoff":
                state = 0;
                break;
            case "setstate":
                state = ((Number) req.get("state")).intValue();
                break;
            case "pushinc": case "pushdec": case "analog": {
                double old = analogs.containsKey(id) ? analogs.get(id) : 0;
                double value = "analog".equals(subcmd) ? ((Number) req.get("percent")).doubleValue()
                        : old + ("pushinc".equals(subcmd) ? 10 : -10);
                value = Math.max(0, Math.min(100, value));
                analogs.put(id, value);
                return event("uianalog", id, value);
            }
            default:
                return null;
        }
        states.put(id, state);
        return event("uistate", id, state);
    }

    private static Map<String, Object> event(String evt, int id, Object value) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("evt", evt);
        m.put("id", id);
        m.put("value", value);
        return m;
    }

    /** One protocol connection: requests in, replies and events out. */
    private class Client implements Runnable {
        private final Socket socket;
        private final Set<Integer> subscribed = Collections.synchronizedSet(new HashSet<Integer>());

        Client(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            JSONParser parser = new JSONParser();
            try {
                Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
                int c;
                while ((c = in.read()) >= 0) {
                    parser.parseChar((char) c);
                    while (parser.hasData()) {
                        handle((Map<String, Object>) parser.nextData());
                    }
                }
            } catch (Exception e) {
                // connection ended
            }
            close();
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        synchronized void send(Map<String, Object> msg) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((JSON.toJSON(msg) + "\n").getBytes("UTF-8"));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        private void handle(Map<String, Object> req) {
            String cmd = String.valueOf(req.get("cmd"));
            String subcmd = String.valueOf(req.get("subcmd"));
            int id = req.get("id") instanceof Number ? ((Number) req.get("id")).intValue() : 0;
            commands.add(cmd + " " + subcmd + " " + id);
            Map<String, Object> reply = new HashMap<String, Object>();
            reply.put("trans", req.get("trans"));
            List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
            if ("reg".equals(cmd) && "get".equals(subcmd)) {
                String name = (String) req.get("name");
                String value = get("reg." + name, "password".equals(name) ? "1234"
                        : "password_validity_interval".equals(name) ? "60000" : null);
                reply.put("result", value == null ? null : value.matches("-?\\d+") ? (Object) Long.valueOf(value) : value);
            } else if ("server".equals(cmd) && "timeinfo".equals(subcmd)) {
                Calendar now = Calendar.getInstance();
                now.add(Calendar.SECOND, Integer.parseInt(get("time.offset", "0")));
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("curtime", new TimeAbs(now).getTimeAbs());
                reply.put("result", info);
            } else if ("vdev".equals(cmd) && "get".equals(subcmd)) {
                String prop = (String) req.get("prop");
                reply.put("result", "surl".equals(prop) ? "http://127.0.0.1:" + get("camera.port", "8081") + "/"
                        : "sfrm".equals(prop) ? "jpeg" : (Object) Boolean.FALSE);
            } else if ("uievt".equals(cmd)) {
                if ("add".equals(subcmd)) {
                    subscribed.add(id);
                    synchronized (ControllerStub.this) {
                        if (states.containsKey(id)) events.add(event("uistate", id, states.get(id)));
                        if (analogs.containsKey(id)) events.add(event("uianalog", id, analogs.get(id)));
                    }
                    if (settings.containsKey("text." + id)) events.add(event("uitext", id, get("text." + id, "")));
                } else {
                    subscribed.remove(id);
                }
                reply.put("result", Boolean.TRUE);
            } else if ("uictrl".equals(cmd)) {
                Map<String, Object> evt = apply(subcmd, id, req);
                reply.put("result", Boolean.TRUE);
                if (evt != null) {
                    send(reply);
                    for (Client c : clients) {
                        if (c.subscribed.contains(id)) c.send(evt);
                    }
                    return;
                }
            } else {
                reply.put("error", "Unknown command: " + cmd + " " + subcmd);
            }
            send(reply);
            for (Map<String, Object> evt : events) {
                send(evt);
            }
        }
    }
}
