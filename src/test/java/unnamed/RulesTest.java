package unnamed;

import static org.junit.Assert.*;
import static unnamed.AppHarness.*;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on: stored entries, command chars, text, emoticon marks,
// MSN commands and buddy status codes; run inside the started MIDlet
public class RulesTest {

    @BeforeClass
    public static void startApp() throws Exception {
        start();
    }

    @AfterClass
    public static void exitApp() throws Exception {
        exit();
    }

    @Test
    public void storedEntriesKeepTheirSlotsAndForgetUnrememberedPasswords() {
        Session session = MsnMIDlet_core();
        session.saveEntry((byte) 2, 2, (byte) 0, "bob_y", "bob12345", (byte) 1);
        session.saveEntry((byte) 2, 0, (byte) 1, "alice_y", "alice123", (byte) 0);
        Vector saved = session.loadEntries((byte) 2, 0);
        assertEquals(12, saved.size());
        assertEquals("[alice_y, alice123, 1, 0, , , 0, 0, bob_y, , 0, 1]", saved.toString());
        assertEquals("[, , 0, 0]", session.loadEntries((byte) 1, -1).toString());
    }

    private static Session MsnMIDlet_core() {
        return xmsn.MsnMIDlet.core;
    }

    @Test
    public void commandCharsAndSplitting() {
        char c = AppUtil.bytesToChar((byte) 106, (byte) 4);
        assertEquals(106, AppUtil.charLowByte(c));
        assertEquals(4, AppUtil.charHighByte(c));
        assertEquals("Edit", AppUtil.lookupString(c));
        assertEquals("[a, , b]", AppUtil.splitByChar("a\u0002\u0002b\u0002", '\u0002').toString());
        assertEquals("[a, b]", java.util.Arrays.toString(AppUtil.splitLines("a\r\nb")));
    }

    @Test
    public void wrappingCountsEmoticonsAndBreaksAtSpaces() {
        javax.microedition.lcdui.Font f = AppUtil.defaultFont;
        int w = f.stringWidth("hello ");
        assertEquals("[hello , world]", java.util.Arrays.toString(AppUtil.wrapText("hello world", f, w + 2)));
        String[] wide = AppUtil.wrapTextWide("\u0001\uffff\uffff\uffff", f, 40);
        assertEquals(2, wide.length);
        assertEquals("\u0001\uffff\uffff", wide[0]);
        String cut = AppUtil.truncateWithSuffix("averyveryverylongname", f, " says:", f.stringWidth("averyvery says:"));
        assertTrue(cut, cut.endsWith(".. says:") && f.stringWidth(cut) <= f.stringWidth("averyvery says:"));
        cut = AppUtil.truncateWithSuffix("averyveryverylongname", f, null, f.stringWidth("averyvery..."));
        assertTrue(cut, cut.endsWith("...") && !cut.endsWith("....") && f.stringWidth(cut) <= f.stringWidth("averyvery..."));
        assertEquals("Bob Smith", AppUtil.urlDecode("Bob%20Smith"));
        assertEquals("\u00e9t\u00e9", AppUtil.urlDecode("%C3%A9t%C3%A9"));
    }

    @Test
    public void emoticonMarksRoundTripForBothServices() {
        MsnController msn = tab(0), yahoo = tab(1);
        msn.parseEmoticons("a:)b(h)", 0);
        assertEquals("a\uffffb\uffff", field(msn, "plainText"));
        Vector marks = (Vector) field(msn, "emoticonMarks");
        assertEquals("[" + (0 | 1 << 8) + ", " + (5 | 3 << 8) + "]", marks.toString());
        assertEquals("a:)b(h)", msn.replaceSmileys("a\uffffb\uffff", marks));
        yahoo.parseEmoticons("x:D", 0);
        Vector ymarks = (Vector) field(yahoo, "emoticonMarks");
        assertEquals("x:D", yahoo.replaceSmileys((String) field(yahoo, "plainText"), ymarks));
        assertEquals(24 | 1 << 8, ((Integer) ymarks.elementAt(0)).intValue());
    }

    @Test
    public void msnCommandsAreBuiltAndParsed() {
        Vector args = new Vector();
        args.addElement(new Long(3));
        args.addElement("alice@hotmail.com");
        Packet p = new Packet();
        p.encode(3, args);
        assertEquals("USR 3 TWN I alice@hotmail.com\r\n", new String(p.toBytes()));
        args.addElement("F=alice@hotmail.com");
        args.setElementAt("FL N=alice@hotmail.com", 1);
        p.encode(17, args);
        assertEquals("ADC 3 FL N=alice@hotmail.com F=alice@hotmail.com\r\n", new String(p.toBytes()));
        p.setBinaryPayload("earlier".getBytes());
        p.encode(13, args);
        assertEquals("MSG 3 FL N=alice@hotmail.com F=alice@hotmail.com\r\n", new String(p.toBytes()));
        args.setElementAt("PNG\r\n", 0);
        p.encode(90, args);
        assertEquals("PNG\r\n", new String(p.toBytes()));
        ParsedLine line = new ParsedLine();
        line.parse("RNG 11752013 sb.example:1863 CKI 849102291.520491113 bob@hotmail.com Bob");
        assertEquals("11752013", line.getInviteSessionId());
        assertEquals("sb.example", line.getHostPart());
        assertEquals("849102291.520491113", line.getField4());
        line.parse("LST N=bob@hotmail.com F=Bob C=c1 11 g1,g2");
        assertTrue(line.isFlagSet());
        assertEquals(11, line.getParsedByte());
        assertEquals(2, line.getTrailingList().length);
    }

    @Test
    public void aBadYahooHeaderEndsTheConnectionWithAnAlert() throws Exception {
        MsnController yahoo = tab(1);
        yahoo.messenger.listener = yahoo;                    // as signing in sets it
        PacketReader reader = new PacketReader((RemoteMessengerService) yahoo.messenger,
                new java.io.ByteArrayInputStream("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes()));
        waitFor(() -> reader.stopped && screen(yahoo) == 22
                && alert(yahoo).equals("Sign-in failed Unexpected answer from the server."));
    }

    @Test
    public void aCanvasWithoutATitlePaintsItsSoftKeys() {
        TextEntryCanvas.topBarImage = null;                  // as at the first paint after the start
        TextEntryCanvas canvas = new TextEntryCanvas();
        canvas.appendKeyChar((byte) 1, (byte) 4);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, canvas.getHeight() - 1, 1, 1);
        assertEquals(0x7F7F7F, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void yahooStatusCodesGiveTextAndIcons() {
        RemoteMessengerService yahoo = (RemoteMessengerService) tab(1).messenger;
        Preference.set("idle_y", "999", "0", "0");
        Preference.set("gone_y", "1515563606", "0", "0");
        Preference.set("busy_y", "2", "0", "0");
        assertEquals(100, yahoo.getStatusCode("idle_y"));
        assertEquals("Idle", yahoo.statusText(100));
        assertEquals(22, yahoo.getContactFlags("gone_y"));
        assertEquals("Offline", yahoo.statusText(yahoo.getStatusCode("gone_y")));
        assertEquals(17, yahoo.getContactFlags("busy_y"));
    }
}
