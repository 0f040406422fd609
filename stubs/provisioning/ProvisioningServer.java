/*
 * Stand-in for the provisioning server, which is outside this app and can't be had here: serves
 * the server list from the JSON file named on the command line, read anew for each request, at
 * the address the app asks (its string resource provisioning_url).
 * Run: java stubs/provisioning/ProvisioningServer.java stubs/provisioning/servers.json
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ProvisioningServer {

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8088), 0);
        server.createContext("/servers", exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + file + " at http://127.0.0.1:8088/servers");
    }
}
