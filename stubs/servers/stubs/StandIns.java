/*
 * Starts every stand-in server of XMessenger Lite on this machine: the MSN
 * gateway, Passport and the maker's service on HTTP port 80, the MSN servers on
 * TCP 1863 and the Yahoo! pager on TCP 5050. Accounts come from
 * stubs/accounts.txt; -Dnewest=<version> sets the newest version of the app.
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public final class StandIns {

    public MsnServer msn;
    public YahooServer yahoo;
    public MakerService maker;
    private HttpServer http;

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
        http.createContext("/Application/servlet/gp", msn::passport);
        http.createContext("/Application/servlet/ServletMobil", maker::register);
        http.createContext("/Application/servlet/ServletCheckupdate", maker::checkUpdate);
        http.start();
        msn.startTcp(1863);
        yahoo.start(5050);
        return this;
    }

    public void stop() throws IOException, InterruptedException {
        http.stop(0);
        msn.stop();
        yahoo.stop();
    }

    public static void main(String[] args) throws IOException {
        new StandIns(args.length > 0 ? args[0] : "stubs/accounts.txt", System.getProperty("newest", "1.1.0")).start();
        System.out.println("stand-ins listening on ports 80, 1863 and 5050");
    }
}
