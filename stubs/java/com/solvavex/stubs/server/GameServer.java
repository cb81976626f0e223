package com.solvavex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game's server, its CDNs and the NTP time server (DESIGN.md, "Stand-ins"):
 * written from the app's callers, it is not the real service. One JDK HttpServer on a local port
 * answers the paths the app calls on every *.gamehost.example host (they share one path space);
 * a UDP socket on the same port number answers NTP with the server clock. Everything the app posts
 * is kept in memory only ({@link GameStore}); files come from the data folder stubs/data/server
 * ({@link DataFiles}; see {@link #dataDir()}).
 *
 * The app is pointed at it by the system property solitaire.server=host:port (UrlConfig.get(),
 * TimeUtil); {@link #startForApp()} starts a server and sets it.
 *
 * Paths: POST /api-sync, GET /api-leaderboard/, POST /api-worldtour ({@link WorldTourHandler}),
 * POST /api-googleplaypurchase[test] (always {"success": false}), /api/v2/MobileStats (POST, GET),
 * POST /api/v2/MobileSync, POST /api/v2/MobilePrefsUpload, POST /api/v2/MobileFeedback,
 * /api/v2/MobileDeck (GET, POST), GET /api/v2/MobileEvent, GET /api/v2/MobileUpdate, GET
 * /store/apps/details?id= (the app store's page of a package: 200 when store/published.txt lists
 * it, else 404); any other GET is a data-folder file; anything else is 404.
 */
public class GameServer {
    public static final String PROPERTY = "solitaire.server";
    public static final String DATA_PROPERTY = "solitaire.server.data";
    public static final String HOST = "127.0.0.1";

    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 86400L;

    private final HttpServer http;
    private final DatagramSocket udp;
    private final ExecutorService executor;
    private final DataFiles files;
    private final GameStore store = new GameStore();
    private final WorldTourHandler worldTour;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile long timeOffsetMillis;

    private GameServer(HttpServer http, DatagramSocket udp, File dataDir) {
        this.http = http;
        this.udp = udp;
        this.files = new DataFiles(dataDir);
        this.worldTour = new WorldTourHandler(store, files);
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread t = new Thread(runnable, "GameServer-http");
            t.setDaemon(true);
            return t;
        });
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        Thread ntp = new Thread(this::serveTime, "GameServer-ntp");
        ntp.setDaemon(true);
        ntp.start();
    }

    /**
     * Starts a server on a free local port.
     */
    public static GameServer start() throws IOException {
        return start(0);
    }

    /**
     * Starts a server on the given local port (0: a free one), HTTP and UDP on the same number.
     */
    public static GameServer start(int port) throws IOException {
        for (int attempt = 0; ; attempt++) {
            HttpServer http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
            int bound = http.getAddress().getPort();
            try {
                DatagramSocket udp = new DatagramSocket(new InetSocketAddress(HOST, bound));
                return new GameServer(http, udp, dataDir());
            } catch (SocketException e) {
                http.stop(0);
                if (port != 0 || attempt >= 10) {
                    throw e;
                }
            }
        }
    }

    /**
     * Starts a server and sets solitaire.server to it. When the property already names a local
     * port that is free again, that port is reused: some app classes keep server URLs in static
     * fields, read once per class loader, and they keep working across a restart.
     */
    public static GameServer startForApp() throws IOException {
        int port = 0;
        String old = System.getProperty(PROPERTY);
        if (old != null && old.startsWith(HOST + ":")) {
            port = GameStore.number(old.substring(HOST.length() + 1));
        }
        GameServer server;
        try {
            server = start(port);
        } catch (IOException e) {
            if (port == 0) {
                throw e;
            }
            server = start(0);
        }
        System.setProperty(PROPERTY, server.getAddress());
        return server;
    }

    /**
     * The property solitaire.server.data when set; else server/ in the stand-ins' data folder:
     * the property stubs.data, or the first stubs/data found from the working directory upwards.
     */
    static File dataDir() {
        String dir = System.getProperty(DATA_PROPERTY);
        if (dir != null && !dir.isEmpty()) {
            return new File(dir).getAbsoluteFile();
        }
        String shared = System.getProperty("stubs.data");
        if (shared != null && !shared.isEmpty()) {
            return new File(shared, "server").getAbsoluteFile();
        }
        File base = new File(System.getProperty("user.dir", ".")).getAbsoluteFile();
        for (File d = base; d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/data/server");
            if (f.isDirectory()) {
                return f;
            }
        }
        return new File(base, "stubs/data/server");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /**
     * host:port, the value for solitaire.server.
     */
    public String getAddress() {
        return HOST + ":" + getPort();
    }

    public String getBaseUrl() {
        return "http://" + getAddress();
    }

    public void stop() {
        http.stop(0);
        udp.close();
        executor.shutdownNow();
    }

    public GameStore getStore() {
        return store;
    }

    /**
     * Every request received so far, oldest first.
     */
    public List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    /**
     * The requests received on one path (e.g. "/api/v2/MobileStats").
     */
    public List<Request> getRequests(String path) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) {
            if (r.getPath().equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * Moves the server clock (NTP answers, dates in answers) away from the machine's clock.
     */
    public void setTimeOffsetMillis(long offset) {
        timeOffsetMillis = offset;
    }

    public long nowMillis() {
        return System.currentTimeMillis() + timeOffsetMillis;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = Request.read(exchange, nowMillis());
            requests.add(request);
            response = route(request);
        } catch (Exception e) {
            response = Response.error(500, String.valueOf(e));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        } finally {
            exchange.close();
        }
    }

    private Response route(Request r) throws IOException {
        String path = r.getPath();
        boolean post = r.isPost();
        if (post && (path.equals("/api-googleplaypurchase") || path.equals("/api-googleplaypurchasetest"))) {
            return store.purchase(r);
        }
        switch (path) {
            case "/api-sync":
                return post ? store.sync(r) : Response.notFound();
            case "/api-leaderboard/":
            case "/api-leaderboard":
                return store.leaderboard(r);
            case "/api-worldtour":
                return post ? worldTour.handle(r) : Response.notFound();
            case "/api/v2/MobileStats":
                return post ? store.postStats(r) : store.getStats(r);
            case "/api/v2/MobileSync":
                return post ? store.mobileSync(r) : Response.notFound();
            case "/api/v2/MobilePrefsUpload":
                return post ? store.prefs(r) : Response.notFound();
            case "/api/v2/MobileFeedback":
                return post ? store.feedback(r) : Response.notFound();
            case "/api/v2/MobileDeck":
                return store.deck(r, files, getBaseUrl());
            case "/api/v2/MobileEvent":
                return store.event(r, files, getBaseUrl());
            case "/api/v2/MobileUpdate":
                path = "/api/v2/MobileUpdate.json";
                break;
            case "/store/apps/details":
                return post ? Response.notFound() : files.storePage(r.query("id"));
            default:
                if (post) {
                    return Response.notFound();
                }
        }
        Response file = files.get(path, getBaseUrl(), r.getTime());
        return file != null ? file : Response.notFound();
    }

    private void serveTime() {
        byte[] buffer = new byte[512];
        while (!udp.isClosed()) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(in);
                if (in.getLength() < 48) {
                    continue;
                }
                byte[] out = ntpReply(buffer, nowMillis());
                udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (udp.isClosed()) {
                    return;
                }
            }
        }
    }

    /**
     * A 48-byte NTP server reply (mode 4, stratum 1, reference "LOCL") to a client request,
     * carrying the given time as reference, receive and transmit time stamps.
     */
    static byte[] ntpReply(byte[] request, long nowMillis) {
        byte[] out = new byte[48];
        int version = (request[0] >> 3) & 7;
        if (version < 3 || version > 4) {
            version = 4;
        }
        out[0] = (byte) ((version << 3) | 4);
        out[1] = 1;
        out[2] = request[2];
        out[3] = (byte) -20;
        out[12] = 'L';
        out[13] = 'O';
        out[14] = 'C';
        out[15] = 'L';
        writeTimeStamp(out, 16, nowMillis);
        System.arraycopy(request, 40, out, 24, 8);
        writeTimeStamp(out, 32, nowMillis);
        writeTimeStamp(out, 40, nowMillis);
        return out;
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long millis) {
        long seconds = Math.floorDiv(millis, 1000L) + OFFSET_1900_TO_1970;
        long fraction = Math.floorMod(millis, 1000L) * 0x100000000L / 1000L;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    /**
     * Starts a server (port from the first argument, default a free one), prints its port and
     * serves until the process ends.
     */
    public static void main(String[] args) throws Exception {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getPort());
        System.out.println("solitaire.server=" + server.getAddress() + "  data=" + server.files.root);
        Thread.currentThread().join();
    }
}
