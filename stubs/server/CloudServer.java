// Stand-in for the cloud-play servers (API, hub, stat, images) used in local tests.
// It is NOT the real product: a small fake that answers the SDK's requests on 127.0.0.1.
// Run: java stubs/server/CloudServer.java [httpPort] [hubPort] [appsFile]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer {
    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    static final Map<String, String[]> APPS = new HashMap<>();
    static final String[] FIELDS = {"id", "name", "packageName", "url", "apkName", "md5",
            "orientation", "channelDuration", "channelTipsBegin", "thresholdHD"};
    static final Random RANDOM = new Random();
    static int hubPort;
    static byte[] logo;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int wantHub = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        String appsFile = args.length > 2 ? args[2] : "stubs/server/apps.tsv";

        List<String> lines = Files.readAllLines(Path.of(appsFile), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] cols = line.split("\t", -1);
            if (cols.length >= FIELDS.length) APPS.put(cols[0].trim(), cols);
        }
        logo = makeLogo();

        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket hub = new ServerSocket(wantHub, 50, local);
        hubPort = hub.getLocalPort();
        HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/", CloudServer::handleHttp);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        OUT.println("CloudServer http=" + http.getAddress().getPort() + " hub=" + hubPort);

        while (true) {
            Socket s = hub.accept();
            new Thread(() -> new HubConnection(s).run(), "hub-conn").start();
        }
    }

    static byte[] makeLogo() throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1E, 0x6F, 0xD9));
        g.fillRect(0, 0, 96, 96);
        g.setColor(new Color(0x8F, 0xC1, 0xF5));
        g.fillRect(24, 24, 48, 48);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP

    static void handleHttp(HttpExchange ex) throws IOException {
        try (ex) {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = Objects.toString(ex.getRequestHeaders().getFirst("Host"), "");
                host = host.replaceFirst(":\\d+$", "");
            }
            String path = uri.getPath();
            String method = ex.getRequestMethod();
            if (host.equals("api.cloudplay.example") && path.equals("/play/v1") && method.equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(ex, 200, "application/json; charset=utf-8", device(body).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("stat.cloudplay.example") && path.equals("/stat") && method.equals("GET")) {
                stat(uri.getRawQuery());
                reply(ex, 200, "text/plain; charset=utf-8", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("img.cloudplay.example") && path.equals("/logo.png") && method.equals("GET")) {
                reply(ex, 200, "image/png", logo);
            } else {
                reply(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    static String device(String body) {
        String appId = find(body, "\"appId\"\\s*:\\s*\"?(\\d+)");
        String channel = find(body, "\"channel\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
        String[] app = appId == null ? null : APPS.get(appId);
        String json;
        int result;
        String session = "-";
        if (app == null) {
            result = -104;
            json = "{\"result\":-104,\"msg\":\"no such app\"}";
        } else {
            result = 0;
            session = UUID.randomUUID().toString().replace("-", "");
            json = "{\"result\":0,\"msg\":\"ok\",\"data\":{\"ip\":\"127.0.0.1\",\"port\":" + hubPort
                    + ",\"session\":\"" + session + "\",\"app\":" + appJson(app) + "}}";
        }
        OUT.println("device appId=" + appId + " channel=" + channel + " result=" + result + " session=" + session);
        return json;
    }

    static String appJson(String[] app) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < FIELDS.length; i++) {
            String v = app[i].trim();
            boolean number = i == 0 || i >= 6;
            sb.append('"').append(FIELDS[i]).append("\":").append(number ? v : quote(v)).append(',');
            if (i == 2) sb.append("\"icon\":\"http://img.cloudplay.example/logo.png\",");
        }
        sb.setLength(sb.length() - 1);
        return sb.append('}').toString();
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static void stat(String rawQuery) {
        StringBuilder sb = new StringBuilder("stat");
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                if (part.isEmpty()) continue;
                int eq = part.indexOf('=');
                String k = eq < 0 ? part : part.substring(0, eq);
                String v = eq < 0 ? "" : part.substring(eq + 1);
                sb.append(' ').append(URLDecoder.decode(k, StandardCharsets.UTF_8))
                  .append('=').append(URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        OUT.println(sb);
    }

    static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    // ---------------------------------------------------------------- Hub

    static class HubConnection {
        final Socket socket;
        final DataOutputStream out;
        volatile String session = "-";
        volatile boolean closed;
        boolean streaming;

        HubConnection(Socket socket) {
            this.socket = socket;
            DataOutputStream o = null;
            try {
                o = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            } catch (IOException ignored) {
            }
            this.out = o;
        }

        void run() {
            try (socket) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    int type = in.readUnsignedByte();
                    int len = in.readInt();
                    in.readLong(); // pts, unused
                    if (len < 0 || len > (1 << 20)) break;
                    byte[] payload = in.readNBytes(len);
                    if (payload.length < len) break;
                    String text = new String(payload, StandardCharsets.UTF_8);
                    if (type == 1) {
                        if (!onProtocol(text)) break;
                    } else if (type == 2) {
                        OUT.println("touch session=" + session + " " + text.replace("\r", "\\r").replace("\n", "\\n"));
                    }
                }
            } catch (IOException ignored) {
                // connection ended
            } finally {
                closed = true;
                OUT.println("hub closed session=" + session);
            }
        }

        /** Handles one JSON message; returns false when the connection should close. */
        boolean onProtocol(String json) throws IOException {
            String id = find(json, "\"id\"\\s*:\\s*(\\d+)");
            String q = find(json, "\"quality\"\\s*:\\s*(\\d+)");
            int quality = q == null ? 1 : Integer.parseInt(q);
            if ("1".equals(id)) {
                String s = find(json, "\"session\"\\s*:\\s*\"([^\"]*)\"");
                session = s == null ? "-" : s;
                OUT.println("hub connect session=" + session + " quality=" + quality);
                send(1, 0, "{\"id\":100,\"data\":{\"maxContacts\":10,\"maxX\":1079,\"maxY\":1919,\"maxPressure\":255}}"
                        .getBytes(StandardCharsets.UTF_8));
                sendVideoInfo(quality);
                if (!streaming) {
                    streaming = true;
                    Thread t = new Thread(this::stream, "hub-stream");
                    t.setDaemon(true);
                    t.start();
                }
            } else if ("3".equals(id)) {
                OUT.println("hub quality session=" + session + " quality=" + quality);
                sendVideoInfo(quality);
            } else if ("2".equals(id)) {
                OUT.println("hub disconnect session=" + session);
                return false;
            }
            return true;
        }

        void sendVideoInfo(int quality) throws IOException {
            int w = quality == 2 ? 720 : 640, h = quality == 2 ? 1280 : 1136;
            send(1, 0, ("{\"id\":101,\"data\":{\"width\":" + w + ",\"height\":" + h + ",\"quality\":" + quality + "}}")
                    .getBytes(StandardCharsets.UTF_8));
        }

        synchronized void send(int type, long pts, byte[] payload) throws IOException {
            out.writeByte(type);
            out.writeInt(payload.length);
            out.writeLong(pts);
            out.write(payload);
            out.flush();
        }

        void stream() {
            try {
                for (int n = 0; !closed; n++) {
                    byte[] video = new byte[400];
                    RANDOM.nextBytes(video);
                    video[0] = 0; video[1] = 0; video[2] = 0; video[3] = 1;
                    video[4] = (byte) (n % 20 == 0 ? 0x65 : 0x41); // IDR slice, else non-IDR slice
                    byte[] audio = new byte[200];
                    RANDOM.nextBytes(audio);
                    long us = System.currentTimeMillis() * 1000L;
                    send(3, us, video);
                    send(4, us, audio);
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                try { socket.close(); } catch (IOException ignored) { }
            }
        }
    }
}
