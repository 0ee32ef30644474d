// Stand-in for the tamarind circle's web server: its three PHP pages, served by the JDK's HttpServer.
// Run it with: java stubs/server/circle/CircleServer.java PORT MEMBERS_FILE
// The app reaches it as an HTTP proxy (http.proxyHost, http.proxyPort); pages are routed by path.
// It sends no mail: it prints the mail that it would send.
package circle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CircleServer {
    // Articles by member id, and the mails sent, each as the form that was posted
    public final Map<String, Map<String, String>> articles = new ConcurrentHashMap<>();
    public final List<Map<String, String>> mails = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final Set<String> ids;

    public CircleServer(int port, String members) throws IOException {
        Matcher m = Pattern.compile("\"id\"\\s*:\\s*\"?(\\d+)").matcher(members);
        ids = m.results().map(r -> r.group(1)).collect(Collectors.toSet());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/list-des-membres-imgsync.php", ex -> answer(ex, 200, members));
        memberPage("/inc/update-article.php", form -> {
            articles.put(form.get("id"), form);
            System.out.println("article of member " + form.get("id") + ", type " + form.get("type") + ": " + form.get("article"));
        });
        memberPage("/inc/inform-by-email.php", form -> {
            mails.add(form);
            System.out.println("mail to " + form.get("email") + ": Dear " + form.get("fname") + ", your article is on the circle's site.");
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // A page that takes a member's posted form: 200 once it is handled, 404 when its id is not a member's
    private void memberPage(String path, Consumer<Map<String, String>> handle) {
        server.createContext(path, ex -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            if (!ids.contains(form.get("id"))) {
                answer(ex, 404, "no such member");
                return;
            }
            handle.accept(form);
            answer(ex, 200, "ok");
        });
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        CircleServer server = new CircleServer(Integer.parseInt(args[0]), Files.readString(Path.of(args[1])));
        System.out.println("tamarind circle stand-in on 127.0.0.1:" + server.port());
    }
}
