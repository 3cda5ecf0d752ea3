// Stand-in for the content server that SettingsActivity's FetchContentTask reads on Wi-Fi (the real
// one can't be had here). It answers every GET with {"carousel": {"data": ...}, "apps_list":
// {"data": ...}}, each "data" a Base64 HTML page made from the request: it names the package that
// was asked about and links to it. Run it as
//     java stubs/ContentServer.java PORT
// and point the app's JVM at it with http.proxyHost=127.0.0.1 and http.proxyPort=PORT.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ContentServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ContentServer::answer);
        server.start();
        System.out.println("content server stand-in listening on 127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String packageName = "";
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("package=")) {
                    packageName = URLDecoder.decode(part.substring("package=".length()), StandardCharsets.UTF_8);
                }
            }
        }
        String json = "{\"carousel\": {\"data\": \"" + page("Carousel", packageName)
                + "\"}, \"apps_list\": {\"data\": \"" + page("Apps list", packageName) + "\"}}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String page(String title, String packageName) {
        String html = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body>"
                + "<h1>" + title + " for " + packageName + "</h1>"
                + "<a href=\"market://details?id=" + packageName + "\">" + packageName + "</a>"
                + "</body></html>";
        return Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
    }
}
