/*
 * Stand-in for the app's account server, which can't be had here. GET /serverlist answers
 * {"ips": <the servers file's JSON array>} encrypted as AESUtil reads it; GET /service records
 * the activation of the uuid and time headers and answers 200.
 * Run: java -cp target/classes accountserver.AccountServer <port> <servers file>
 */
package accountserver;

import com.lorrilio.freegate.util.AESUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AccountServer {
    /** Each activation as {uuid, time}. */
    public final List<String[]> activations = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AccountServer(int port, String serversFile) throws Exception {
        String servers = new String(Files.readAllBytes(Paths.get(serversFile)), StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance(AESUtil.TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AESUtil.KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        String serverList = Base64.getEncoder().encodeToString(
                cipher.doFinal(("{\"ips\": " + servers + "}").getBytes(StandardCharsets.UTF_8)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/serverlist", exchange -> answer(exchange, serverList));
        server.createContext("/service", exchange -> {
            String uuid = exchange.getRequestHeaders().getFirst("uuid");
            String time = exchange.getRequestHeaders().getFirst("time");
            activations.add(new String[]{uuid, time});
            System.out.println("account server: activated " + uuid + " at " + time);
            answer(exchange, "{}");
        });
        server.start();
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("account server on " + new AccountServer(Integer.parseInt(args[0]), args[1]).address());
    }
}
