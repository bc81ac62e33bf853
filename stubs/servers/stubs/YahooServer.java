/*
 * Stand-in for the Yahoo! pager server (YMSG over TCP port 5050), written for
 * XMessenger Lite's tests and tries: sign-in with a challenge (key 94) and the
 * answer md5(md5(password) + challenge) (key 6), buddy lists with groups kept per
 * account, presence (log on, log off, away, back, idle, invisible), IM and buzz
 * relayed between signed-in accounts, add and remove buddy, and conferences
 * (invite, join, decline, message, leave). Accounts come from stubs/accounts.txt.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class YahooServer {

    public static final int LOGON = 0x01, LOGOFF = 0x02, ISAWAY = 0x03, ISBACK = 0x04, MESSAGE = 0x06,
            CONFINVITE = 0x18, CONFLOGON = 0x19, CONFDECLINE = 0x1a, CONFLOGOFF = 0x1b,
            CONFADDINVITE = 0x1c, CONFMSG = 0x1d, AUTHRESP = 0x54, LIST = 0x55, AUTH = 0x57,
            ADDBUDDY = 0x83, REMBUDDY = 0x84;
    public static final long INVISIBLE = 12, IDLE = 999;

    // One YMSG packet: service, status and its key/value fields in order
    public static final class Packet {
        public int service;
        public long status;
        public final List<String[]> fields = new ArrayList<>();

        public Packet(int service, long status, String... pairs) {
            this.service = service;
            this.status = status;
            for (int i = 0; i + 1 < pairs.length; i += 2)
                add(pairs[i], pairs[i + 1]);
        }

        public Packet add(String key, String value) {
            fields.add(new String[] {key, value});
            return this;
        }

        public String get(String key) {
            for (String[] f : fields)
                if (f[0].equals(key))
                    return f[1];
            return null;
        }

        public List<String> all(String key) {
            List<String> v = new ArrayList<>();
            for (String[] f : fields)
                if (f[0].equals(key))
                    v.add(f[1]);
            return v;
        }

        public byte[] bytes(long session) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (String[] f : fields) {
                for (String s : f) {
                    byte[] b = s.getBytes(StandardCharsets.UTF_8);
                    body.write(b, 0, b.length);
                    body.write(0xC0);
                    body.write(0x80);
                }
            }
            byte[] b = body.toByteArray();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {'Y', 'M', 'S', 'G', 0, 10, 0, 0,
                (byte) (b.length >> 8), (byte) b.length, (byte) (service >> 8), (byte) service,
                (byte) (status >> 24), (byte) (status >> 16), (byte) (status >> 8), (byte) status,
                (byte) (session >> 24), (byte) (session >> 16), (byte) (session >> 8), (byte) session}, 0, 20);
            out.write(b, 0, b.length);
            return out.toByteArray();
        }

        public static Packet read(DataInputStream in) throws IOException {
            byte[] h = new byte[20];
            in.readFully(h);
            if (h[0] != 'Y' || h[1] != 'M' || h[2] != 'S' || h[3] != 'G')
                throw new IOException("not YMSG");
            int len = (h[8] & 0xFF) << 8 | (h[9] & 0xFF);
            Packet p = new Packet((h[10] & 0xFF) << 8 | (h[11] & 0xFF),
                    (long) (h[12] & 0xFF) << 24 | (h[13] & 0xFF) << 16 | (h[14] & 0xFF) << 8 | (h[15] & 0xFF));
            byte[] b = new byte[len];
            in.readFully(b);
            List<String> parts = new ArrayList<>();
            int start = 0;
            for (int i = 0; i + 1 < len; i++) {
                if ((b[i] & 0xFF) == 0xC0 && (b[i + 1] & 0xFF) == 0x80) {
                    parts.add(new String(b, start, i - start, StandardCharsets.UTF_8));
                    start = ++i + 1;
                }
            }
            for (int i = 0; i + 1 < parts.size(); i += 2)
                p.add(parts.get(i), parts.get(i + 1));
            return p;
        }
    }

    static final class Account {
        String id, password, seed;
        Map<String, List<String>> groups = new LinkedHashMap<>();
        Conn conn;
        long status;
        long idleSince;
    }

    static final class Room {
        Set<String> members = new LinkedHashSet<>(), invited = new LinkedHashSet<>();
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private ServerSocket server;
    private Thread acceptor;

    public YahooServer(List<String[]> rows) {
        for (String[] r : rows) {
            Account a = new Account();
            a.id = r[1];
            a.password = r[2];
            for (int i = 3; i < r.length; i++) {
                String[] gc = r[i].split(":");
                List<String> buddies = new ArrayList<>();
                for (String b : gc[1].split(","))
                    buddies.add(b);
                a.groups.put(gc[0], buddies);
            }
            accounts.put(a.id, a);
        }
    }

    public void start(int port) throws IOException {
        server = new ServerSocket(port);
        Thread t = acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(new Conn(s)).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // returns once the accept thread has let go of the port
    public void stop() throws IOException, InterruptedException {
        server.close();
        acceptor.join();
    }

    final class Conn implements Runnable {
        final Socket socket;
        final long session = (long) (Math.random() * 0x7fffffff);
        Account account;
        boolean signedIn;

        Conn(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    Packet p = Packet.read(in);
                    synchronized (YahooServer.this) {
                        handle(p);
                    }
                }
            } catch (IOException e) {
                // gone
            }
            synchronized (YahooServer.this) {
                signOff();
            }
        }

        void send(Packet p) {
            try {
                OutputStream out = socket.getOutputStream();
                synchronized (this) {
                    out.write(p.bytes(session));
                    out.flush();
                }
            } catch (IOException e) {
                // gone
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        void handle(Packet p) {
            if (!signedIn && p.service != AUTH && p.service != AUTHRESP)
                return;
            switch (p.service) {
                case AUTH: {
                    account = accounts.get(p.get("1"));
                    String seed = Long.toString(System.nanoTime(), 36);
                    if (account != null)
                        account.seed = seed;
                    send(new Packet(AUTH, 0, "1", p.get("1"), "94", seed, "13", "1"));
                    break;
                }
                case AUTHRESP:
                    authenticate(p);
                    break;
                case LOGOFF:
                    signOff();
                    close();
                    break;
                case ISAWAY:
                case ISBACK:
                    setStatus(Long.parseLong(p.get("10")));
                    break;
                case MESSAGE: {
                    // A message to an unknown or signed-off account is dropped without any reply,
                    // unlike the real Yahoo! service, which stores messages for offline users and
                    // delivers them at their next sign-in.
                    Account to = accounts.get(p.get("5"));
                    if (to != null && to.conn != null)
                        to.conn.send(new Packet(MESSAGE, 1, "4", account.id, "5", to.id, "14", p.get("14"), "97", "1"));
                    break;
                }
                case ADDBUDDY:
                case REMBUDDY:
                    buddy(p);
                    break;
                case CONFINVITE:
                case CONFADDINVITE:
                    invite(p);
                    break;
                case CONFLOGON:
                case CONFDECLINE:
                case CONFLOGOFF:
                case CONFMSG:
                    conference(p);
                    break;
                default:
                    break;
            }
        }

        void authenticate(Packet p) {
            Account a = accounts.get(p.get("0"));
            if (a == null || a != account) {
                send(new Packet(AUTHRESP, 0, "0", p.get("0"), "66", "3"));
                close();
                return;
            }
            if (!md5(md5(a.password) + a.seed).equals(p.get("6"))) {
                send(new Packet(AUTHRESP, 0, "0", a.id, "66", "13"));
                close();
                return;
            }
            if (a.conn != null) {
                Conn old = a.conn;
                old.signedIn = false;
                old.send(new Packet(LOGOFF, -1));
                old.close();
            }
            a.conn = this;
            signedIn = true;
            a.status = p.status == INVISIBLE ? INVISIBLE : 0;
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, List<String>> g : a.groups.entrySet())
                list.append(g.getKey()).append(':').append(String.join(",", g.getValue())).append('\n');
            send(new Packet(LIST, 0, "87", list.toString(), "3", a.id));
            Packet online = new Packet(LOGON, 0, "0", a.id, "1", a.id);
            for (List<String> g : a.groups.values())
                for (String b : g)
                    addPresence(online, accounts.get(b));
            send(online);
            announce(LOGON);
        }

        void addPresence(Packet p, Account b) {
            if (b == null || b.conn == null || b.status == INVISIBLE)
                return;
            p.add("7", b.id).add("10", String.valueOf(b.status)).add("13", "1");
            if (b.status == IDLE)
                p.add("137", String.valueOf((System.currentTimeMillis() - b.idleSince) / 1000));
        }

        // Sends this account's presence to every signed-in account that lists it
        void announce(int service) {
            for (Account other : accounts.values()) {
                if (other == account || other.conn == null || !lists(other, account.id))
                    continue;
                Packet p = new Packet(service == LOGOFF || account.status == INVISIBLE ? LOGOFF : service, 0);
                if (p.service == LOGOFF)
                    p.add("7", account.id);
                else
                    addPresence(p, account);
                if (p.service != ISAWAY)
                    p.add("47", "0");
                else
                    p.add("47", "1");
                other.conn.send(p);
            }
        }

        void setStatus(long status) {
            boolean wasInvisible = account.status == INVISIBLE;
            account.status = status;
            if (status == IDLE)
                account.idleSince = System.currentTimeMillis();
            announce(wasInvisible ? LOGON : status == 0 ? ISBACK : ISAWAY);
        }

        void signOff() {
            if (account == null || account.conn != this || !signedIn)
                return;
            signedIn = false;
            account.conn = null;
            announce(LOGOFF);
            for (Map.Entry<String, Room> r : rooms.entrySet())
                if (r.getValue().members.remove(account.id))
                    toRoom(r.getValue(), new Packet(CONFLOGOFF, 0, "56", account.id, "57", r.getKey()));
        }

        void buddy(Packet p) {
            String buddy = p.get("7"), group = p.get("65");
            Packet reply = new Packet(p.service, 0, "1", account.id, "7", buddy, "65", group);
            List<String> members = account.groups.get(group);
            boolean listed = lists(account, buddy);
            if (!accounts.containsKey(buddy)) {
                reply.add("66", "3");
            } else if (p.service == ADDBUDDY ? listed : members == null || !members.contains(buddy)) {
                reply.add("66", "2");
            } else if (p.service == ADDBUDDY) {
                if (members == null)
                    account.groups.put(group, members = new ArrayList<>());
                members.add(buddy);
                reply.add("66", "0");
                Account b = accounts.get(buddy);
                if (b.conn != null && b.status != INVISIBLE)
                    reply.add("10", String.valueOf(b.status));
            } else {
                members.remove(buddy);
                if (members.isEmpty())
                    account.groups.remove(group);
                reply.add("66", "0");
            }
            send(reply);
        }

        void invite(Packet p) {
            String name = p.get("57");
            Room room = rooms.get(name);
            if (room == null) {
                rooms.put(name, room = new Room());
                room.members.add(account.id);
            }
            List<String> invitees = p.service == CONFINVITE ? p.all("52") : p.all("51");
            room.invited.addAll(invitees);
            for (String who : invitees) {
                Account a = accounts.get(who);
                if (a == null || a.conn == null)
                    continue;
                Packet inv = new Packet(p.service, 0, "1", who, "50", account.id, "57", name, "58", p.get("58"));
                for (String m : room.members)
                    if (!m.equals(account.id))
                        inv.add("53", m);
                for (String i : room.invited)
                    if (!i.equals(who))
                        inv.add("52", i);
                a.conn.send(inv.add("13", "0"));
            }
        }

        void conference(Packet p) {
            String name = p.get("57");
            Room room = rooms.get(name);
            if (room == null)
                return;
            String me = account.id;
            switch (p.service) {
                case CONFLOGON:
                    room.invited.remove(me);
                    room.members.add(me);
                    toRoom(room, new Packet(CONFLOGON, 0, "53", me, "57", name));
                    break;
                case CONFDECLINE:
                    room.invited.remove(me);
                    toRoom(room, new Packet(CONFDECLINE, 0, "54", me, "57", name, "14", String.valueOf(p.get("14"))));
                    break;
                case CONFLOGOFF:
                    room.members.remove(me);
                    toRoom(room, new Packet(CONFLOGOFF, 0, "56", me, "57", name));
                    break;
                default:
                    toRoom(room, new Packet(CONFMSG, 0, "3", me, "57", name, "14", p.get("14"), "97", "1"));
                    break;
            }
            if (room.members.isEmpty())
                rooms.remove(name);
        }

        void toRoom(Room room, Packet p) {
            for (String m : room.members) {
                Account a = accounts.get(m);
                if (a != account && a.conn != null)
                    a.conn.send(p);
            }
        }
    }

    static boolean lists(Account a, String buddy) {
        for (List<String> g : a.groups.values())
            if (g.contains(buddy))
                return true;
        return false;
    }

    public static String md5(String s) {
        return MsnServer.md5(s);
    }
}
