/*
 * Plays the other party of a chat over a line-based TCP protocol on port 1863. signIn opens the
 * notification connection, walks the version, client, login and sync handshake, and returns that
 * peer. call and answer each open a second MsnPeer on a switchboard host. Each MsnPeer runs a
 * daemon thread that queues incoming lines, joins MSG bodies to their header and answers CHL
 * challenges itself. expect takes lines from that queue until one has the wanted prefix. send is
 * synchronized, so the reader's QRY reply and the test's own writes never interleave on the
 * socket.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.MsnServer;

// The other party of a chat: an MSNP10 client over TCP, as a desktop messenger
public class MsnPeer {
    public final String passport;
    private final Socket socket;
    private final OutputStream out;
    /**
     * Filled by the reader thread; expect removes and drops lines that don't match, so a line
     * skipped while waiting for another prefix is lost.
     */
    public final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Only QRY replies use and advance this id; the commands in signIn, call, answer and say carry
     * fixed ids.
     */
    private int trid = 1;

    private MsnPeer(String passport, String host) throws IOException {
        this.passport = passport;
        socket = new Socket(host, 1863);
        out = socket.getOutputStream();
        InputStream in = new BufferedInputStream(socket.getInputStream());
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    String line = readLine(in);
                    if (line == null)
                        return;
                    String[] f = line.split(" ");
                    if (f[0].equals("MSG")) {
                        // The last field of a MSG header is the payload length in bytes; the loop
                        // repeats because read may return fewer bytes than asked.
                        byte[] b = new byte[Integer.parseInt(f[f.length - 1])];
                        for (int n = 0; n < b.length; )
                            n += in.read(b, n, b.length - n);
                        line = line + "\n" + new String(b, "UTF-8");
                    }
                    // Field 2 is the challenge, hashed with the product key; the 32-character
                    // digest follows the QRY line with no line end, so it goes through the raw
                    // send. The CHL line is still queued.
                    if (f[0].equals("CHL"))
                        send("QRY " + (trid++) + " " + MsnServer.PRODUCT_ID + " 32\r\n"
                                + md5(f[2] + MsnServer.PRODUCT_KEY), false);
                    lines.add(line);
                }
            } catch (IOException e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static String md5(String s) {
        return stubs.YahooServer.md5(s);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads one byte at a time so the stream stays exactly at the MSG payload; trim drops the
        // carriage return, and end of stream gives null, which ends the reader thread.
        for (int c; (c = in.read()) != -1; ) {
            if (c == '\n')
                return new String(b.toByteArray(), "UTF-8").trim();
            b.write(c);
        }
        return null;
    }

    public static MsnPeer signIn(String passport, String password) throws Exception {
        MsnPeer p = new MsnPeer(passport, "gateway.messenger.hotmail.com");
        p.send("VER 1 MSNP10 CVR0");
        p.expect("VER");
        p.send("CVR 2 0x0409 winnt 5.1 i386 MSNMSGR 6.2.0208 MSMSGS " + passport);
        p.expect("CVR");
        p.send("USR 3 TWN I " + passport);
        // Field 4 of the USR reply is the challenge handed to the login service.
        String challenge = p.expect("USR").split(" ")[4];
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.login-proxy.example/Application/servlet/gp").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization1", "sign-in=" + passport + ",pwd=" + password + ",");
        c.setRequestProperty("Authorization2", challenge);
        c.getResponseCode();
        // The ticket is the two response headers joined together.
        p.send("USR 4 TWN S " + c.getHeaderField("Xcome-Mtkt1") + c.getHeaderField("Xcome-Mtkt2"));
        p.expect("USR 4 OK");
        p.send("SYN 5 0 0");
        p.expect("SYN");
        p.send("CHG 6 NLN 0");
        p.expect("CHG");
        return p;
    }

    public void send(String line) throws IOException {
        send(line + "\r\n", true);
    }

    private synchronized void send(String text, boolean counted) throws IOException {
        out.write(text.getBytes("UTF-8"));
        out.flush();
    }

    public String expect(String prefix) throws Exception {
        // Waits up to 20 seconds, polling the queue every 200 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            String line = lines.poll(200, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(prefix))
                return line;
        }
        throw new AssertionError(passport + " did not get " + prefix);
    }

    // Answers a ring and joins the switchboard
    public MsnPeer answer(String rng) throws Exception {
        String[] f = rng.split(" ");
        // In "RNG 11752013 sb.example:1863 CKI 849102291.520491113 …" this connects to sb.example
        // and sends "ANS 1 <passport> 849102291.520491113 11752013"; the port is always 1863, set
        // by the constructor.
        MsnPeer sb = new MsnPeer(passport, f[2].substring(0, f[2].indexOf(':')));
        sb.send("ANS 1 " + passport + " " + f[4] + " " + f[1]);
        sb.expect("ANS");
        return sb;
    }

    // Opens a switchboard and calls the contact
    public MsnPeer call(String contact) throws Exception {
        send("XFR 9 SB");
        // Field 3 of the XFR reply is host:port and field 5 the auth string for USR.
        String[] f = expect("XFR").split(" ");
        MsnPeer sb = new MsnPeer(passport, f[3].substring(0, f[3].indexOf(':')));
        sb.send("USR 1 " + passport + " " + f[5]);
        sb.expect("USR");
        sb.send("CAL 2 " + contact);
        // Returns only after the called contact has joined the switchboard.
        sb.expect("JOI");
        return sb;
    }

    public void say(String text) throws IOException {
        // The byte count in the MSG line is the UTF-8 length of the headers, the blank line and
        // the text together.
        byte[] body = ("MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + text).getBytes("UTF-8");
        send("MSG 3 N " + body.length + "\r\n" + new String(body, "UTF-8"), true);
    }

    public void close() throws IOException {
        socket.close();
    }
}
