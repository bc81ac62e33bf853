package unnamed;

import static org.junit.Assert.*;
import static unnamed.AppHarness.*;
import static unnamed.MsnTest.onContact;
import static unnamed.MsnTest.shown;
import static unnamed.MsnTest.shows;
import static stubs.YahooServer.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StandIns;
import stubs.YahooServer.Packet;

// Yahoo! tab jobs, against the stand-in pager server
public class YahooTest {
    StandIns servers;
    YahooPeer bob, carol;

    // Each test starts with the stand-ins as the accounts file gives them
    @Before
    public void servers() throws Exception {
        servers = new StandIns("stubs/accounts.txt", "1.1.0").start();
    }

    @After
    public void tearDown() throws Exception {
        try {
            exit();
            if (bob != null)
                bob.close();
            if (carol != null)
                carol.close();
        } finally {
            servers.stop();
        }
    }

    // Saves the account in the first Yahoo! slot, ticks it and signs in
    static MsnController signIn(String user, String password, boolean invisible) throws Exception {
        start();
        MsnController msn = tab(0), yahoo = tab(1);
        command(msn, 102);
        command(msn, 106);
        msn.canvas.optionsGroup.setSelectedIndex(0, true);
        msn.canvas.secondOptions.setSelectedIndex(0, invisible);
        submit(msn, user, password);
        key(msn, -5);
        key(msn, -1);
        key(msn, -5);
        assertSame(yahoo, Session.activeTab);
        return yahoo;
    }

    static MsnController signedIn() throws Exception {
        MsnController yahoo = signIn("alice_y", "alice123", false);
        waitFor(() -> screen(yahoo) == 15 && yahoo.canvas.title != null);   // the list is drawn
        return yahoo;
    }

    // Whether a conversation of the tab holds the text
    static boolean heard(MsnController c, String text) {
        for (Vector lines : (Vector[]) field(c, "lineTexts"))
            if (lines != null && lines.contains(text))
                return true;
        return false;
    }

    static Vector rows(MsnController c) {
        return (Vector) field(c.canvas.items[0], "rows");
    }

    @Test
    public void signInWithProgressAndWrongPassword() throws Exception {
        MsnController yahoo = signIn("alice_y", "alice123", false);
        assertEquals(14, screen(yahoo));
        waitFor(() -> screen(yahoo) == 15);
        assertEquals("Online", yahoo.canvas.title);
        exit();
        // MSN and Yahoo! ticked together, the Yahoo! password wrong: MSN signs in, Yahoo! fails
        start();
        MsnController msn = tab(0), wrong = tab(1);
        command(msn, 105);
        command(msn, 106);
        msn.canvas.optionsGroup.setSelectedIndex(0, true);
        submit(msn, "alice@hotmail.com", "alice123");
        key(msn, -5);
        command(msn, 102);
        command(msn, 106);
        submit(msn, "alice_y", "not-her-password");
        key(msn, -5);                                        // pick: its password was not remembered
        submit(msn, null, "not-her-password");
        key(msn, -1);
        key(msn, -5);
        waitFor(() -> screen(msn) == 15 && screen(wrong) == 22);
        assertEquals("Sign-in failed Wrong user name or password.", alert(wrong));
        // the right password and Sign in again: the signed-in MSN tab is left as it is
        key(msn, 35);
        command(wrong, 5);
        key(wrong, -5);                                      // pick: its password was not remembered
        submit(wrong, null, "alice123");
        key(wrong, -1);
        key(wrong, -5);
        assertEquals(15, screen(msn));
        waitFor(() -> screen(wrong) == 15);
        assertEquals(15, screen(msn));
    }

    @Test
    public void buddyListViewsAndDetailsWithIdleTime() throws Exception {
        bob = YahooPeer.signIn("bob_y", "bob12345");        // listed before carol_y, available
        carol = YahooPeer.signIn("carol_y", "carol123");
        long idleSince = System.currentTimeMillis();
        carol.send(new Packet(ISAWAY, IDLE, "10", "999"));
        Thread.sleep(3000);
        MsnController yahoo = signedIn();
        waitFor(() -> shows(yahoo, "bob_y") && shows(yahoo, "carol_y"));
        key(yahoo, -4);
        assertEquals("Offline", yahoo.canvas.title);
        assertTrue(shows(yahoo, "dave_y") && !shows(yahoo, "bob_y") && !shows(yahoo, "carol_y"));
        key(yahoo, -3);
        long idle = (System.currentTimeMillis() - idleSince) / 1000;
        onContact(yahoo, "carol_y", 126);
        String[] rows = shown(yahoo);
        assertEquals("carol_y", rows[1]);
        assertTrue(rows[3] + ", idle for " + idle + "s", rows[3].matches("Idle \\d+s")
                && Integer.parseInt(rows[3].replaceAll("\\D", "")) >= idle - 1);
        command(yahoo, 5);
        command(yahoo, 11);                                  // by group
        key(yahoo, -2);
        key(yahoo, -2);
        key(yahoo, -4);
        command(yahoo, 14);
        assertEquals("Friends", yahoo.canvas.title);
        key(yahoo, -4);
        assertEquals("Family", yahoo.canvas.title);
        assertEquals("[dave_y]", Arrays.toString(shown(yahoo)));
    }

    @Test
    public void ownStatusAndInvisibleSignIn() throws Exception {
        bob = YahooPeer.signIn("bob_y", "bob12345");
        MsnController yahoo = signIn("alice_y", "alice123", true);
        waitFor(() -> screen(yahoo) == 15);
        bob.expect(LOGOFF, "7", "alice_y");                  // shown to bob_y as signed out
        assertEquals(22, yahoo.getCurrentCode());
        command(yahoo, 7);
        for (int i = 0; i < 6; i++)
            key(yahoo, -1);
        command(yahoo, 23);                                  // Available
        bob.expect(LOGON, "7", "alice_y");
        command(yahoo, 7);
        key(yahoo, -2);
        command(yahoo, 23);                                  // Busy
        assertEquals("2", bob.expect(ISAWAY, "7", "alice_y").get("10"));
        assertEquals(17, yahoo.getCurrentCode());
    }

    @Test
    public void addBuddyIntoTheShownGroupAndRemoveIt() throws Exception {
        MsnController yahoo = signedIn();
        command(yahoo, 11);                                  // by group
        key(yahoo, -2);
        key(yahoo, -2);
        key(yahoo, -4);
        command(yahoo, 14);
        key(yahoo, -4);
        assertEquals("Family", yahoo.canvas.title);
        command(yahoo, 8);
        submit(yahoo, "erin_y", null);
        waitFor(() -> shows(yahoo, "erin_y"));
        onContact(yahoo, "erin_y", 9);
        assertEquals(18, screen(yahoo));
        command(yahoo, 49);
        waitFor(() -> !shows(yahoo, "erin_y"));
        assertTrue(shows(yahoo, "dave_y"));
        command(yahoo, 8);
        submit(yahoo, "nobody_y", null);
        waitFor(() -> screen(yahoo) == 22);
        assertTrue(alert(yahoo), alert(yahoo).contains("Unknown user."));
    }

    @Test
    public void chatWithEmoticonsBuzzAndNewMessageAlert() throws Exception {
        bob = YahooPeer.signIn("bob_y", "bob12345");
        MsnController yahoo = signedIn();
        waitFor(() -> shows(yahoo, "bob_y"));
        command(yahoo, 6);
        assertEquals(20, screen(yahoo));
        command(yahoo, 73);
        submit(yahoo, "hi :D", null);
        command(yahoo, 72);
        assertEquals("hi :D", bob.expect(MESSAGE, "4", "alice_y").get("14"));
        bob.say("alice_y", "<font face=\"Arial\">hello :)</font>");
        waitFor(() -> rows(yahoo).contains("hello \uffff"));
        assertEquals(new Integer(0 | 6 << 8 | (rows(yahoo).size() - 1) << 16),
                ((Vector) field(yahoo.canvas.items[0], "rowMarks")).lastElement());
        command(yahoo, 100);                                 // buzz
        assertEquals("<ding>", bob.expect(MESSAGE, "4", "alice_y").get("14"));
        bob.say("alice_y", "<ding>");
        waitFor(() -> rows(yahoo).lastElement().equals("\u0002BUZZ!!!"));
        command(yahoo, 94);
        bob.say("alice_y", "still there?");
        waitFor(() -> yahoo.canvas.listLocked);
    }

    @Test
    public void incomingConversationsListAndClose() throws Exception {
        bob = YahooPeer.signIn("bob_y", "bob12345");
        carol = YahooPeer.signIn("carol_y", "carol123");
        MsnController yahoo = signedIn();
        bob.say("alice_y", "from bob\u001b[");
        carol.say("alice_y", "<alt #FF0000,#0000FF>from</alt> carol");
        waitFor(() -> heard(yahoo, "from bob") && heard(yahoo, "from carol"));
        command(yahoo, 18);
        assertEquals(26, screen(yahoo));
        waitFor(() -> shown(yahoo).length == 2);
        command(yahoo, 6);
        String first = yahoo.canvas.title;
        assertTrue(rows(yahoo).contains("from " + first.substring(0, first.indexOf('_'))));
        command(yahoo, 19);
        command(yahoo, 18);
        assertEquals(1, shown(yahoo).length);
        assertFalse(first.equals(shown(yahoo)[0]));
    }

    @Test
    public void conferencesInviteJoinAndLeave() throws Exception {
        bob = YahooPeer.signIn("bob_y", "bob12345");
        carol = YahooPeer.signIn("carol_y", "carol123");
        MsnController yahoo = signedIn();
        waitFor(() -> shows(yahoo, "carol_y"));
        onContact(yahoo, "bob_y", 6);
        command(yahoo, 17);
        assertEquals(21, screen(yahoo));
        assertEquals("bob_y", shown(yahoo)[0]);
        key(yahoo, -5);                                      // tick bob and carol
        key(yahoo, -2);
        key(yahoo, -5);
        command(yahoo, 127);
        Packet invite = bob.expect(CONFINVITE, "50", "alice_y");
        carol.expect(CONFINVITE, "50", "alice_y");
        String room = invite.get("57");
        bob.send(new Packet(CONFLOGON, 0, "1", "bob_y", "57", room));
        carol.send(new Packet(CONFDECLINE, 0, "1", "carol_y", "57", room, "14", "busy"));
        waitFor(() -> yahoo.canvas.title.equals("bob_y"));
        waitFor(() -> rows(yahoo).contains("carol_y declined the invitation"));
        bob.send(new Packet(CONFMSG, 0, "1", "bob_y", "57", room, "14", "hi conf"));
        waitFor(() -> rows(yahoo).contains("hi conf"));
        command(yahoo, 19);                                  // leave
        bob.expect(CONFLOGOFF, "56", "alice_y");

        carol.send(new Packet(CONFINVITE, 0, "1", "carol_y", "50", "carol_y", "57", "carol-room", "58", "join", "52", "alice_y"));
        carol.expect(CONFLOGON, "53", "alice_y");            // the app joins the invitation
        carol.send(new Packet(CONFMSG, 0, "1", "carol_y", "57", "carol-room", "14", "welcome"));
        waitFor(() -> heard(yahoo, "welcome"));
        command(yahoo, 18);                                  // the chat with bob and carol's conference
        waitFor(() -> Arrays.asList(shown(yahoo)).equals(Arrays.asList("bob_y", "carol_y")));
        key(yahoo, -2);
        command(yahoo, 6);
        assertEquals("carol_y", yahoo.canvas.title);
        assertTrue(rows(yahoo).contains("welcome"));
    }

    @Test
    public void signOutAndBeingSignedOutByAnotherSignIn() throws Exception {
        bob = YahooPeer.signIn("bob_y", "bob12345");
        MsnController yahoo = signedIn();
        bob.expect(LOGON, "7", "alice_y");
        command(yahoo, 108);
        bob.expect(LOGOFF, "7", "alice_y");
        waitFor(() -> screen(yahoo) == 35);
        exit();
        MsnController again = signedIn();
        YahooPeer other = YahooPeer.signIn("alice_y", "alice123");
        waitFor(() -> screen(again) == 22);
        assertEquals("Sign-in failed You signed in from another place.", alert(again));
        other.close();
    }
}
