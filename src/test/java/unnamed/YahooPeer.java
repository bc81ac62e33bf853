package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.YahooServer;
import stubs.YahooServer.Packet;

// The other party of a chat: a YMSG client, as a desktop Yahoo! Messenger
public class YahooPeer {
    public final String id;
    private final Socket socket;
    public final LinkedBlockingQueue<Packet> packets = new LinkedBlockingQueue<>();

    private YahooPeer(String id) throws IOException {
        this.id = id;
        socket = new Socket("scs.msg.yahoo.com", 5050);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread t = new Thread(() -> {
            try {
                while (true)
                    packets.add(Packet.read(in));
            } catch (IOException e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public static YahooPeer signIn(String id, String password) throws Exception {
        YahooPeer p = new YahooPeer(id);
        p.send(new Packet(YahooServer.AUTH, 0, "1", id));
        String seed = p.expect(YahooServer.AUTH, null, null).get("94");
        p.send(new Packet(YahooServer.AUTHRESP, 0, "0", id, "6", YahooServer.md5(YahooServer.md5(password) + seed), "1", id));
        p.expect(YahooServer.LIST, null, null);
        return p;
    }

    public void send(Packet p) throws IOException {
        socket.getOutputStream().write(p.bytes(0));
    }

    // Waits for a packet of the service whose field key (if given) has the value
    public Packet expect(int service, String key, String value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Packet p = packets.poll(200, TimeUnit.MILLISECONDS);
            if (p != null && p.service == service && (key == null || value.equals(p.get(key))))
                return p;
        }
        throw new AssertionError(id + " did not get service " + service + " " + key + "=" + value);
    }

    public void say(String to, String text) throws IOException {
        send(new Packet(YahooServer.MESSAGE, 0, "1", id, "5", to, "14", text));
    }

    public void close() throws IOException {
        socket.close();
    }
}
