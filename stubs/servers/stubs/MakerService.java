/*
 * Stand-in for the maker's registration and update service, written for
 * XMessenger Lite's tests and tries: ServletMobil registers the e-mail of the
 * request (an address already registered is told so) and answers in the
 * Reg_Result header; ServletCheckupdate compares the request's Version with
 * the newest version it is given and answers in the Checkupdate header.
 */
package stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;

public final class MakerService {

    private final String newest;
    private final Set<String> registered = new HashSet<>();

    public MakerService(String newest) {
        this.newest = newest;
    }

    static Map<String, String> query(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    public void register(HttpExchange x) throws IOException {
        String email = query(x).get("UserEmail");
        String answer;
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            answer = "Registration refused: the address is not valid.";
        else synchronized (registered) {
            answer = registered.add(email.toLowerCase()) ? "Thank you, " + email + " is registered."
                    : email + " is already registered.";
        }
        reply(x, "Reg_Result", answer);
    }

    public void checkUpdate(HttpExchange x) throws IOException {
        String version = query(x).get("Version");
        reply(x, "Checkupdate", version != null && compare(version, newest) < 0
                ? "Version " + newest + " is available." : "You have the newest version.");
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0)
                return d;
        }
        return 0;
    }

    private static void reply(HttpExchange x, String header, String answer) throws IOException {
        x.getResponseHeaders().add(header, answer);
        x.sendResponseHeaders(200, -1);
        x.close();
    }
}
