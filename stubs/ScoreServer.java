/*
 * Stand-in for the game's score server, which cannot be had: a small HTTP server on this machine
 * that answers the three forms RaceCanvas.run() posts, as "code|text". The SMS that would carry
 * the PIN is printed on this console instead. Start it before the game:
 * java -cp target/classes ScoreServer [port]   (8765 is the port of the JAD's url)
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer {
    private final Map<String, String> pins = new HashMap<String, String>();
    private final Map<String, String> phones = new HashMap<String, String>();
    private final Map<String, Integer> bestScores = new HashMap<String, Integer>();
    private final Random random = new Random();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        final ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> scores.handle(exchange));
        server.start();
        System.out.println("Score server on http://localhost:" + port);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int read; (read = in.read(buffer)) != -1;) {
            body.write(buffer, 0, read);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("ISO-8859-1").split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        String answer = answer(form);
        System.out.println(form + " -> " + answer);
        byte[] reply = answer.getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    synchronized String answer(Map<String, String> form) {
        String phone = form.get("pn");
        if (form.containsKey("pm")) {
            String account = form.get("uid");
            if (!phones.containsKey(account)) {
                return "0|Unknown account " + account;
            }
            int score = Integer.parseInt(form.get("sc"));
            Integer best = bestScores.get(account);
            if ("1".equals(form.get("f")) && (best == null || score > best)) {
                bestScores.put(account, best = score);
            }
            int mine = best == null ? score : best;
            int rank = 1;
            for (int other : bestScores.values()) {
                if (other > mine) {
                    rank++;
                }
            }
            return rank + "|Best score " + mine + " of " + bestScores.size() + " players";
        }
        if (form.containsKey("pw")) {
            if (phone == null || !form.get("pw").equals(pins.get(phone))) {
                return "0|Wrong PIN for " + phone;
            }
            String account = form.get("gid") + "-" + phone;
            phones.put(account, phone);
            return "1|" + account;
        }
        if (phone == null || !phone.matches("[0-9]+")) {
            return "0|Invalid phone number";
        }
        String pin = String.valueOf(1000 + random.nextInt(9000));
        pins.put(phone, pin);
        System.out.println("SMS to " + phone + ": your PIN is " + pin);
        return "1|PIN sent to " + phone;
    }
}
