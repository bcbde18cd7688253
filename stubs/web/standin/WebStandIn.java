// Stand-in for the web that the app talks to: the settings host, the music site's search and genre
// pages, the cloud API, and the images and files their answers link to. The app reaches it as its
// HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so it reads the absolute URI of
// each request and answers by path, from settings.json and catalogue.tsv in its folder
// (artist, track, genre, file, artwork). HTTPS (the settings host) comes through its CONNECT
// proxy (https.proxyPort=<port + 1>) to the same answers, under a key that keytool makes for that
// host; the app takes the key's file as its trust store. JDK only.
// Alone: java stubs/web/standin/WebStandIn.java [port] [folder]   (defaults: 18089 stubs/web)
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebStandIn implements HttpHandler {

    private final Path folder;

    public WebStandIn(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        WebStandIn web = new WebStandIn(Paths.get(args.length > 1 ? args[1] : "stubs/web"));
        start(port, web);
        Path keyStore = Files.createTempDirectory("standin").resolve("standin.p12");
        startTls(port + 1, web, keyStore);
        System.out.println("web stand-in: proxy on 127.0.0.1:" + port + ", https proxy on " + (port + 1) + ", key " + keyStore);
    }

    public static HttpServer start(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /**
     * An HTTPS server with the handler, behind a CONNECT proxy on the port. Its key, for the
     * settings host, is made into keyStore (PKCS12, password "standin") when that file is missing.
     */
    public static HttpsServer startTls(int port, HttpHandler handler, Path keyStore) throws Exception {
        if (!Files.exists(keyStore)) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=standin",
                    "-ext", "san=ip:203.0.113.10", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                    "-storepass", "standin").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.start();
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client, server.getAddress().getPort()));
            }
        });
        return server;
    }

    /** Reads a CONNECT request's header, answers 200, then passes bytes both ways to the port. */
    private static void tunnel(Socket client, int port) throws Exception {
        // A usual CONNECT proxy opens a connection to the host and port named in the request line.
        // This one skips the whole header, reading until four CR or LF bytes come in a row, and
        // always tunnels to the local HTTPS server, whatever host was asked for.
        try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = client.getInputStream();
            for (int endOfLines = 0; endOfLines < 4; ) {
                int b = in.read();
                if (b < 0) return;
                endOfLines = b == '\r' || b == '\n' ? endOfLines + 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = daemon(() -> {
                in.transferTo(target.getOutputStream());
                target.shutdownOutput();
            });
            target.getInputStream().transferTo(client.getOutputStream());
            up.join();
        }
    }

    private interface Work {
        void run() throws Exception;
    }

    private static Thread daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                // the connection ended
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // Answers are chosen by path alone. The host in the absolute URI or Host header is
        // ignored, so every site reached through the proxy gets the same replies for the same
        // path.
        String path = uri.getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Map<String, String> query = new HashMap<>();
        for (String pair : (uri.getRawQuery() == null ? "" : uri.getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        try {
            if (path.endsWith("/settings.json")) {
                send(exchange, 200, "application/json", Files.readAllBytes(folder.resolve("settings.json")));
            } else if (path.equals("/search/")) {
                send(exchange, 200, "text/html", page(base, matching(query.getOrDefault("quicksearch", ""))));
            } else if (path.startsWith("/genre/")) {
                String genre = path.replaceAll("^/genre/|/$", "");
                List<String[]> entries = new ArrayList<>();
                for (String[] entry : catalogue()) {
                    if (entry[2].equalsIgnoreCase(genre)) entries.add(entry);
                }
                send(exchange, 200, "text/html", page(base, entries));
            } else if (path.equals("/tracks.json")) {
                if (!clientIds().contains(query.get("client_id"))) {
                    send(exchange, 401, "application/json", new byte[0]);
                    return;
                }
                List<String[]> entries = matching(query.getOrDefault("q", ""));
                StringBuilder json = new StringBuilder("[");
                for (String[] entry : entries.subList(0, Math.min(entries.size(), Integer.parseInt(query.get("limit"))))) {
                    json.append(json.length() > 1 ? "," : "")
                            .append("{\"title\":\"").append(escape(entry[0] + " - " + entry[1]))
                            .append("\",\"stream_url\":\"").append(base).append("/files/").append(entry[3])
                            .append("\",\"artwork_url\":\"").append(base).append("/art/").append(entry[4]).append("\"}");
                }
                send(exchange, 200, "application/json", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && isCatalogued(path.substring(7))) {
                send(exchange, 200, "audio/wav", tone(path));
            } else if (path.endsWith(".jpg")) {
                send(exchange, 200, "image/jpeg", image(path));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<String[]> catalogue() throws IOException {
        List<String[]> entries = new ArrayList<>();
        for (String line : Files.readAllLines(folder.resolve("catalogue.tsv"))) {
            if (!line.isBlank()) entries.add(line.split("\t"));
        }
        return entries;
    }

    private boolean isCatalogued(String file) throws IOException {
        for (String[] entry : catalogue()) {
            if (entry[3].equals(file)) return true;
        }
        return false;
    }

    /** The entries whose artist, track or genre holds any of the query's words. */
    private List<String[]> matching(String words) throws IOException {
        List<String> wanted = Arrays.asList(words.toLowerCase().split("\\W+"));
        List<String[]> entries = new ArrayList<>();
        for (String[] entry : catalogue()) {
            String text = (entry[0] + " " + entry[1] + " " + entry[2]).toLowerCase();
            for (String word : text.split("\\W+")) {
                if (wanted.contains(word)) {
                    entries.add(entry);
                    break;
                }
            }
        }
        return entries;
    }

    private List<String> clientIds() throws IOException {
        String settings = Files.readString(folder.resolve("settings.json"));
        Matcher array = Pattern.compile("\"cloudid\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(settings);
        List<String> ids = new ArrayList<>();
        Matcher id = Pattern.compile("\"([^\"]*)\"").matcher(array.find() ? array.group(1) : "");
        while (id.find()) ids.add(id.group(1));
        return ids;
    }

    /** A page in the music site's shape: one playtxt block and one playicn link per entry. */
    private static byte[] page(String base, List<String[]> entries) {
        StringBuilder html = new StringBuilder("<html><body><div class=\"play-list\">\n");
        for (String[] entry : entries) {
            String artistUrl = base + "/music/" + URLEncoder.encode(entry[0], StandardCharsets.UTF_8) + "/";
            html.append("<div class=\"play-item\"><span class=\"playtxt\"><span class=\"ptxt-artist\"><a href=\"")
                    .append(artistUrl).append("\">").append(entry[0]).append("</a></span>")
                    .append("<span class=\"ptxt-track\"><a href=\"").append(artistUrl)
                    .append(URLEncoder.encode(entry[1], StandardCharsets.UTF_8)).append("/\">").append(entry[1])
                    .append("</a></span></span><span class=\"playicn\"><a href=\"").append(base).append("/files/")
                    .append(entry[3]).append("\" class=\"icn-play\">play</a></span></div>\n");
        }
        return html.append("</div></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Half a second of a tone whose pitch follows the file's name, as 8 kHz 8-bit mono WAV. */
    private static byte[] tone(String name) {
        int samples = 4000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        double pitch = 220 + Math.floorMod(name.hashCode(), 440);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * pitch * i / 8000)));
        }
        return wav.array();
    }

    /** A 64 px square of one colour that follows the image's name. */
    private static byte[] image(String name) throws IOException {
        BufferedImage square = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(name.hashCode(), 360) / 360f, 0.6f, 0.8f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) square.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(square, "jpg", out);
        return out.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
