// Stand-in for the app's backend (its own server can't be had): one small server for every host the
// app calls (stubs/hosts points them at 127.0.0.1, or -Dbackend.address), https on 443 and http on 80. It keeps real state
// (State) and answers each call from the request and that state. Each area registers its endpoints.
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    /** Answers one request; returns a JSON object, or a {@link Request.Raw} for pages and media. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern.substring(1).split("/");
            this.handler = handler;
        }
    }

    private static Backend running;

    public final State state;
    private final List<Route> routes = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();

    private Backend(State state) {
        this.state = state;
        AppApi.register(this);
        BackgroundApi.register(this);
        CompetitionApi.register(this);
        SettingsApi.register(this);
        AuthApi.register(this);
        FeedApi.register(this);
        InputsApi.register(this);
        ArticleApi.register(this);
        WeatherApi.register(this);
        CoursesApi.register(this);
    }

    /** Starts the server once per JVM (tests and the start command call this) and returns it. */
    public static synchronized Backend start() throws Exception {
        if (running == null) {
            Backend backend = new Backend(State.load());
            backend.listen();
            running = backend;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in listening on 127.0.0.1:443 (https) and :80 (http)");
    }

    /** Adds an endpoint. GET matches GET only, POST matches any request with a body, ANY both;
     * a path part written {name} matches one segment and is read with Request.path(name). */
    public void on(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/backend.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        ssl.createSSLEngine();
        String address = System.getProperty("backend.address", "127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", this::serve);
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
            servers.add(server);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        int code = 200;
        try {
            Request request = new Request(exchange);
            Object answer = null;
            boolean found = false;
            for (Route route : routes) {
                if (request.matches(route.method, route.pattern)) {
                    found = true;
                    synchronized (state) {
                        answer = route.handler.handle(request);
                    }
                    break;
                }
            }
            if (!found) {
                code = 404;
                answer = error("404", "Not found: " + request.method + " " + request.path);
            }
            if (answer instanceof Request.Raw) {
                body = ((Request.Raw) answer).bytes;
                type = ((Request.Raw) answer).type;
            } else {
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = error("500", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The envelope of a successful answer. */
    public static JsonObject ok() {
        JsonObject json = new JsonObject();
        json.addProperty("status", "success");
        json.addProperty("status_code", "1000");
        return json;
    }

    /** The envelope of a refused call: the app shows error_text. */
    public static JsonObject error(String code, String text) {
        JsonObject json = new JsonObject();
        json.addProperty("status", "error");
        json.addProperty("status_code", code);
        json.addProperty("error_text", text);
        return json;
    }
}
