// Stand-in for the LXC image server behind DebianMirror.lxcImagesBaseUrl, for runs and tests here
// (the real one cannot be reached). JDK only, run from the repository root:
//   java stubs/ImageServer.java <folder> <truststore.p12> <hosts-file> [port, default 443]
// <folder> holds build directories named YYYYMMDD_HH:MM, each with rootfs.tar.xz. For every mirror's
// lxcImagesBaseUrl path it serves the listing of those directories (ascending), and inside each the
// files with HTTP Range support; SHA256SUMS is the directory's own file when it has one, else
// computed. The host names and paths are read from DebianMirror.kt. A self-signed certificate for
// those hosts is made with keytool; its truststore (password "changeit") and a hosts file mapping
// the hosts to 127.0.0.1 are written for the client JVM:
//   -Djavax.net.ssl.trustStore=<truststore.p12> -Djavax.net.ssl.trustStorePassword=changeit
//   -Djdk.net.hosts.file=<hosts-file>
// Prints "ready" once listening on 127.0.0.1, then runs until killed.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ImageServer {
    static final String PASSWORD = "changeit";
    static final Path MIRRORS = Path.of("src/main/java/dev/galdefen/core/linux/rootfs/DebianMirror.kt");
    static final Pattern BUILD = Pattern.compile("\\d{8}_\\d{2}:\\d{2}");
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/ImageServer.java <folder> <truststore.p12> <hosts-file> [port]");
            System.exit(2);
        }
        Path folder = Path.of(args[0]);
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        Set<String> hosts = new LinkedHashSet<>(), bases = new LinkedHashSet<>();
        Matcher m = Pattern.compile("lxcImagesBaseUrl = \"https://([^/\"]+)(/[^\"]*)\"")
            .matcher(Files.readString(MIRRORS));
        while (m.find()) {
            hosts.add(m.group(1));
            bases.add(m.group(2).endsWith("/") ? m.group(2) : m.group(2) + "/");
        }
        Files.writeString(Path.of(args[2]), "127.0.0.1 " + String.join(" ", hosts) + "\n");

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(hosts, Path.of(args[1]))));
        server.createContext("/", ex -> {
            try (ex) {
                handle(ex, folder, bases);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ready");
    }

    static void handle(HttpExchange ex, Path folder, Set<String> bases) throws Exception {
        String path = ex.getRequestURI().getPath();
        for (String base : bases) {
            if (path.equals(base) || (path + "/").equals(base)) {
                StringBuilder html = new StringBuilder("<html><body>\n");
                for (String dir : builds(folder)) {
                    html.append("<a href=\"").append(dir).append("/\">").append(dir).append("/</a>\n");
                }
                send(ex, html.append("</body></html>\n").toString());
                return;
            }
            String[] rest = path.startsWith(base) ? path.substring(base.length()).split("/", -1) : new String[0];
            if (rest.length != 2 || !BUILD.matcher(rest[0]).matches() || rest[1].isEmpty()) continue;
            Path dir = folder.resolve(rest[0]), file = dir.resolve(rest[1]);
            if (Files.isRegularFile(file)) {
                sendFile(ex, file);
                return;
            }
            if (rest[1].equals("SHA256SUMS") && Files.isDirectory(dir)) {
                send(ex, sha256Sums(dir));
                return;
            }
        }
        ex.sendResponseHeaders(404, -1);
    }

    static List<String> builds(Path folder) throws IOException {
        try (var s = Files.list(folder)) {
            return s.filter(Files::isDirectory).map(p -> p.getFileName().toString())
                .filter(n -> BUILD.matcher(n).matches()).sorted().toList();
        }
    }

    /** Lines of "<sha256>  <name>", the format of the real SHA256SUMS. */
    static String sha256Sums(Path dir) throws Exception {
        StringBuilder sums = new StringBuilder();
        try (var s = Files.list(dir)) {
            for (Path f : s.filter(Files::isRegularFile).sorted().toList()) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (InputStream in = new DigestInputStream(Files.newInputStream(f), md)) {
                    in.transferTo(OutputStream.nullOutputStream());
                }
                sums.append(HexFormat.of().formatHex(md.digest())).append("  ").append(f.getFileName()).append('\n');
            }
        }
        return sums.toString();
    }

    static void send(HttpExchange ex, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** 206 with Content-Range for "bytes=N-", 416 when N is past the end, else 200 with the whole file. */
    static void sendFile(HttpExchange ex, Path file) throws IOException {
        long length = Files.size(file), start = 0;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only an open-ended "bytes=N-" is honoured here; a bounded "bytes=N-M" or a suffix
        // "bytes=-N" fails the match and gets the whole file with 200, unlike a range-capable HTTP
        // server, which returns just the requested span.
        Matcher r = RANGE.matcher(range == null ? "" : range);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (r.matches()) {
            start = Long.parseLong(r.group(1));
            if (start >= length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        ex.sendResponseHeaders(code, length - start == 0 ? -1 : length - start);
        try (InputStream in = Files.newInputStream(file)) {
            in.skipNBytes(start);
            in.transferTo(ex.getResponseBody());
        }
    }

    /** A self-signed certificate for [hosts]; the truststore file gets it as a trusted entry. */
    static SSLContext sslContext(Set<String> hosts, Path trustStore) throws Exception {
        Path tmp = Files.createTempDirectory("image-server"), keyStore = tmp.resolve("server.p12"),
            cert = tmp.resolve("server.crt");
        String san = hosts.stream().map(h -> "dns:" + h).collect(Collectors.joining(",", "san=", ""));
        keytool("-genkeypair", "-alias", "server", "-keyalg", "EC", "-validity", "3650", "-dname",
            "CN=" + hosts.iterator().next(), "-ext", san, "-keystore", keyStore, "-storetype", "PKCS12",
            "-storepass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", keyStore, "-storepass", PASSWORD,
            "-file", cert);
        Files.deleteIfExists(trustStore);
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert, "-keystore", trustStore,
            "-storetype", "PKCS12", "-storepass", PASSWORD);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        for (Path p : List.of(keyStore, cert, tmp)) Files.delete(p);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void keytool(Object... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        for (Object a : args) cmd.add(a.toString());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }
}
