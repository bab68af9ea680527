/*
 * Starts the stand-ins for the servers ValvoVo talks to, on 127.0.0.1 only: the Google Tasks API
 * (TasksApiStub), the sign-in (SignInStub) and the version check that getLatestVersion posts to
 * http://www.appvendor.example/gttversion.php, which arrives here in proxy form when the program
 * runs with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. There is no stand-in for the
 * licence status server.
 *
 * Usage: GoogleStub <port> [start data in Takeout JSON shape] [latest version]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.json.JSONObject;

public final class GoogleStub {

    public final HttpServer server;
    public final TasksApiStub tasksApi;
    public final String token = UUID.randomUUID().toString();

    /** Starts the server, loads the start data and signs the user in. */
    public GoogleStub(int port, JSONObject data, String latestVersion) throws IOException {
        tasksApi = new TasksApiStub(token);
        if (data != null) {
            tasksApi.load(data);
        }
        // Plain HTTP on the loopback address, while the real Google Tasks API answers only over
        // HTTPS.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tasks/v1/", tasksApi);
        server.createContext("/gttversion.php", exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (latestVersion == null || !exchange.getRequestMethod().equals("POST")) {
                TasksApiStub.send(exchange, 404, "Not Found");
            } else {
                TasksApiStub.send(exchange, 200, latestVersion);
            }
        });
        server.start();
        SignInStub.signIn(token);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        JSONObject data = args.length > 1 ? new JSONObject(Files.readString(Paths.get(args[1]))) : null;
        GoogleStub stub = new GoogleStub(Integer.parseInt(args[0]), data, args.length > 2 ? args[2] : null);
        System.out.println("Google stand-in on http://127.0.0.1:" + stub.server.getAddress().getPort()
                + "/ signed in " + System.getProperty("user.home") + "/.valvovo/tokens, token " + stub.token);
    }
}
