/*
 * Starts every stand-in server of XMessenger Lite on this machine: the MSN
 * gateway and the maker's service on HTTP port 80, Passport on HTTPS port 443
 * (its key made once into target/standins.p12, which the app's JVM trusts with
 * -Djavax.net.ssl.trustStore), the MSN servers on TCP 1863 and the Yahoo! pager
 * on TCP 5050. Accounts come from stubs/accounts.txt; -Dnewest=<version> sets
 * the newest version of the app.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StandIns {

    public MsnServer msn;
    public YahooServer yahoo;
    public MakerService maker;
    private HttpServer http;
    private HttpsServer https;
    static final String KEYSTORE = "target/standins.p12", PASSWORD = "standins";

    public StandIns(String accountsFile, String newest) throws IOException {
        List<String[]> msnRows = new ArrayList<>(), yahooRows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(accountsFile), StandardCharsets.UTF_8)) {
            String[] row = line.trim().split("\\s+");
            if (row[0].startsWith("#"))
                continue;
            if (row[0].equals("msn"))
                msnRows.add(row);
            else if (row[0].equals("yahoo"))
                yahooRows.add(row);
        }
        msn = new MsnServer(msnRows);
        yahoo = new YahooServer(yahooRows);
        maker = new MakerService(newest);
    }

    public StandIns start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(80), 50);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/gateway/gateway.dll", msn::gateway);
        http.createContext("/Application/servlet/ServletMobil", maker::register);
        http.createContext("/Application/servlet/ServletCheckupdate", maker::checkUpdate);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/Application/servlet/gp", msn::passport);
        https.start();
        msn.startTcp(1863);
        yahoo.start(5050);
        return this;
    }

    public void stop() throws IOException, InterruptedException {
        http.stop(0);
        https.stop(0);
        msn.stop();
        yahoo.stop();
    }

    // the key and certificate of www.login-proxy.example, made with the JDK's keytool when missing
    static SSLContext tls() throws IOException {
        try {
            if (!new File(KEYSTORE).exists()) {
                new File(KEYSTORE).getAbsoluteFile().getParentFile().mkdirs();
                // The certificate is self-signed and valid for ten years, so unlike the real
                // Passport service, whose certificate comes from a public authority, a client
                // accepts it only by trusting this keystore.
                Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "standins", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=www.login-proxy.example",
                        "-ext", "SAN=dns:www.login-proxy.example", "-storetype", "PKCS12", "-keystore", KEYSTORE,
                        "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
                if (p.waitFor() != 0)
                    throw new IOException("keytool failed");
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(KEYSTORE)) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        new StandIns(args.length > 0 ? args[0] : "stubs/accounts.txt", System.getProperty("newest", "1.1.0")).start();
        System.out.println("stand-ins listening on ports 80, 443, 1863 and 5050");
    }
}
