// A stand-in for the outside translation service, for development and tests only.
// It is an HTTP proxy on 127.0.0.1 that answers the translate URL itself (nothing is forwarded):
// the reply holds the decoded text q marked with its language pair, e.g. "[en>vi] hello".
// Start: java stubs/TranslateProxy.java <port>
// then point the emulator's JVM at it: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class TranslateProxy {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/ajax/services/language/translate", exchange -> {
            String q = "", pair = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String part : (query == null ? "" : query).split("&")) {
                int eq = part.indexOf('=');
                String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
                if (part.startsWith("q=")) q = value;
                if (part.startsWith("langpair=")) pair = value;
            }
            byte[] body = ("{\"responseData\": {\"translatedText\":\"[" + pair.replace('|', '>') + "] " + q
                    + "\"}, \"responseDetails\": null, \"responseStatus\": 200}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("TranslateProxy listening on 127.0.0.1:" + args[0]);
    }
}
