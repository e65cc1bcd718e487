// Stands in for the app's server (login, version info, the APK): a small HTTP server on this machine whose
// users and newest version come from the data files beside this one. Start: AppServer.main([port]), default 8765.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class AppServer {
    private static final Path DIR = Paths.get("stubs", "server");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", exchange -> {
            Properties form = new Properties();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.setProperty(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
            }
            Properties users = new Properties();
            try (Reader in = Files.newBufferedReader(DIR.resolve("users.properties"))) {
                users.load(in);
            }
            String userName = form.getProperty("userName"), passWord = users.getProperty(userName + ".passWord");
            if (passWord != null && passWord.equals(form.getProperty("passWord"))) {
                send(exchange, 200, users.getProperty(userName + ".info").getBytes("UTF-8"));
            } else {
                send(exchange, 403, new byte[0]);
            }
        });
        server.createContext("/version", exchange -> send(exchange, 200, new String(Files.readAllBytes(DIR.resolve("version.json")), "UTF-8")
                .replace("HOST", exchange.getRequestHeaders().getFirst("Host")).getBytes("UTF-8")));
        server.createContext("/files/", exchange -> {
            Path file = DIR.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
            send(exchange, Files.isRegularFile(file) ? 200 : 404, Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0]);
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }
}
