/*
 * Stand-ins, for the tests and the start command, of the two https hosts the app names and that
 * can't be had here: its POS server https://pos.example/dkf/ (PosServer) and the payment gateway
 * https://pay.lcsw.cn (PayGateway). Both answer on 127.0.0.1:443 with the self-signed certificate
 * target/standin.p12; the JVM that runs the app maps the two names to 127.0.0.1 by
 * -Djdk.net.hosts.file=stubs/standin.hosts and trusts the certificate (see pom.xml).
 * They run in a child JVM (Robolectric's Conscrypt breaks the JDK's HttpsServer in-process),
 * which takes commands on its standard input, one a line, and answers "ok":
 * reset, pay unpaid | pay settle | pay settle-wait.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    private static Process child;
    private static PrintStream toChild;
    private static BufferedReader fromChild;

    private StandIns() {}

    /** Child JVM: args keystore password dataDir stateDir. */
    public static void main(String[] args) throws Exception {
        PosServer pos = new PosServer(new File(args[2]), new File(args[3]));
        PayGateway pay = new PayGateway();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            ks.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            try {
                String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (host.startsWith("pay.lcsw.cn")) pay.handle(ex, body);
                else pos.handle(ex, body);
            } catch (Exception e) {
                send(ex, 500, "application/json", e.toString());
            }
        });
        server.start();
        System.out.println("listening");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.equals("reset")) {
                pos.reset();
                pay.setMode("unpaid");
            } else if (line.startsWith("pay ")) {
                pay.setMode(line.substring(4));
            }
            System.out.println("ok");
        }
        server.stop(0);
    }

    /** Starts the stand-ins once for this JVM (from the project folder) and resets them. */
    public static synchronized void start() throws IOException {
        if (child == null) {
            String java = ProcessHandle.current().info().command().orElse("java");
            child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    StandIns.class.getName(), "target/standin.p12", "changeit", "stubs/data",
                    "target/standin-state")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            toChild = new PrintStream(child.getOutputStream(), true, "UTF-8");
            fromChild = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8));
            String line = fromChild.readLine();
            if (!"listening".equals(line)) throw new IllegalStateException("stand-ins did not start: " + line);
        }
        command("reset");
    }

    /** Sends one command line to the running stand-ins and waits for its "ok". */
    public static synchronized void command(String line) throws IOException {
        toChild.println(line);
        if (!"ok".equals(fromChild.readLine())) throw new IllegalStateException("stand-ins stopped");
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), kv.substring(i + 1));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
