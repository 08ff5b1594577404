// Stand-in for the game's server: a single-file program on the JDK's HTTP server, listening on
// 127.0.0.1. It prints each request's method, path and body, and answers with the file
// DIR/<path>.json, or 404 when there is none.
// Run: java stubs/server/GameServer.java PORT DIR

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class GameServer {

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/", "");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " /" + path + " " + body);
            Path file = dir.resolve(path + ".json");
            if (Files.isRegularFile(file)) {
                byte[] answer = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("GameServer on 127.0.0.1:" + args[0] + ", answers from " + dir);
    }
}
