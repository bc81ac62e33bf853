package unnamed;

import static org.junit.Assert.*;
import static unnamed.AppHarness.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StandIns;

// MSN tab jobs, against the stand-in gateway, notification server and switchboards
public class MsnTest {
    StandIns servers;
    MsnPeer bob, carol;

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

    // Saves the account in the first MSN slot, ticks it and signs in
    static MsnController signIn(String user, String password) throws Exception {
        start();
        MsnController msn = tab(0);
        command(msn, 105);
        command(msn, 106);
        msn.canvas.optionsGroup.setSelectedIndex(0, true);
        submit(msn, user, password);
        key(msn, -5);
        key(msn, -1);
        key(msn, -5);
        assertEquals(14, screen(msn));
        return msn;
    }

    static MsnController signedIn() throws Exception {
        MsnController msn = signIn("alice@hotmail.com", "alice123");
        waitFor(() -> screen(msn) == 15 && msn.canvas.title != null);   // the list is drawn
        return msn;
    }

    static String[] shown(MsnController c) {
        return (String[]) field(field(c, "listView"), "items");
    }

    // Moves the list to a contact and runs a command on it
    static void onContact(MsnController c, String id, int command) throws Exception {
        Thread.sleep(500);                               // let the list settle after updates
        Vector keys = (Vector) field(c, "itemKeys");
        for (int i = 0; i < keys.indexOf(id); i++)
            key(c, -2);
        command(c, command);
    }

    static boolean shows(MsnController c, String name) {
        return java.util.Arrays.asList(shown(c)).contains(name);
    }

    @Test
    public void wrongPasswordGivesTheAlert() throws Exception {
        MsnController msn = signIn("alice@hotmail.com", "wrong-password");
        waitFor(() -> screen(msn) == 22);
        assertEquals("Wrong user name or password.", alert(msn).trim().replace("Sign-in failed ", ""));
    }

    @Test
    public void contactListViewsAndDetails() throws Exception {
        bob = MsnPeer.signIn("bob@hotmail.com", "bob12345");
        MsnController msn = signedIn();
        assertEquals("Online", msn.canvas.title);
        waitFor(() -> shows(msn, "Bob"));
        key(msn, -4);                                    // offline contacts
        assertEquals("Offline", msn.canvas.title);
        assertTrue(shows(msn, "Carol") && shows(msn, "Dave") && !shows(msn, "Bob"));
        key(msn, -3);
        command(msn, 126);                               // details of Bob
        assertEquals(34, screen(msn));
        assertEquals("[Nickname, Bob, Address, bob@hotmail.com, Status, Online]",
                java.util.Arrays.toString(shown(msn)));
        command(msn, 5);
        command(msn, 11);                                // settings: list by group
        key(msn, -2);
        key(msn, -2);
        key(msn, -4);
        command(msn, 14);
        assertEquals("Other contacts", msn.canvas.title);
        key(msn, -4);
        assertEquals("Friends", msn.canvas.title);
        assertTrue(shows(msn, "Bob") && shows(msn, "Carol") && !shows(msn, "Dave"));
    }

    @Test
    public void aListOfMoreThan151Contacts() throws Exception {
        servers.stop();
        StringBuilder accounts = new StringBuilder("msn alice@hotmail.com alice123 Alice Many:c0@hotmail.com");
        for (int i = 1; i < 160; i++)
            accounts.append(",c").append(i).append("@hotmail.com");
        for (int i = 0; i < 160; i++)
            accounts.append("\nmsn c").append(i).append("@hotmail.com pass").append(i).append(" C").append(i);
        java.nio.file.Path file = java.nio.file.Paths.get("target/many-contacts.txt");
        java.nio.file.Files.write(file, accounts.toString().getBytes());
        servers = new StandIns(file.toString(), "1.1.0").start();
        MsnController msn = signedIn();
        key(msn, -4);                                    // offline contacts
        waitFor(() -> shown(msn).length == 160);
    }

    @Test
    public void ownStatusIsSentToContacts() throws Exception {
        bob = MsnPeer.signIn("bob@hotmail.com", "bob12345");
        MsnController msn = signedIn();
        bob.expect("NLN NLN alice@hotmail.com");
        command(msn, 7);
        assertEquals(19, screen(msn));
        key(msn, -2);                                    // Busy
        command(msn, 23);
        bob.expect("NLN BSY alice@hotmail.com");
        assertEquals(4, msn.getCurrentCode());
    }

    @Test
    public void addRemoveBlockAndUnblockContacts() throws Exception {
        bob = MsnPeer.signIn("bob@hotmail.com", "bob12345");
        MsnController msn = signedIn();
        waitFor(() -> shows(msn, "Bob"));
        command(msn, 8);
        submit(msn, "erin@hotmail.com", null);
        key(msn, -4);
        waitFor(() -> shows(msn, "Erin"));
        onContact(msn, "erin@hotmail.com", 9);
        assertEquals(18, screen(msn));
        command(msn, 49);
        waitFor(() -> !shows(msn, "Erin"));
        command(msn, 8);                                 // an unknown address: the server's error
        submit(msn, "nobody@hotmail.com", null);
        waitFor(() -> screen(msn) == 22);
        assertEquals("Contact list Invalid user name.", alert(msn));
        command(msn, 5);
        key(msn, -3);
        onContact(msn, "bob@hotmail.com", 10);           // block
        bob.expect("FLN alice@hotmail.com");
        assertTrue(MsnClient.hasBlockFlag("bob@hotmail.com"));
        command(msn, 10);                                // unblock
        bob.expect("NLN NLN alice@hotmail.com");
        assertFalse(MsnClient.hasBlockFlag("bob@hotmail.com"));
    }

    @Test
    public void chatBothWaysWithEmoticonsAndNewMessageAlert() throws Exception {
        bob = MsnPeer.signIn("bob@hotmail.com", "bob12345");
        MsnController msn = signedIn();
        waitFor(() -> shows(msn, "Bob"));
        command(msn, 6);
        assertEquals(20, screen(msn));
        command(msn, 73);
        submit(msn, "hi (h)", null);
        assertEquals("hi \uffff", ((TextEditor) msn.canvas.items[0]).text);
        command(msn, 72);
        MsnPeer sb = bob.answer(bob.expect("RNG"));
        assertTrue(sb.expect("MSG alice@hotmail.com Alice").endsWith("hi (h)"));
        sb.say("hello :)");
        TextEditor editor = (TextEditor) msn.canvas.items[0];
        waitFor(() -> ((Vector) field(editor, "rows")).contains("hello \uffff") && !handlingEvent());
        Vector rows = (Vector) field(editor, "rows");
        assertEquals("\u0001Bob says:", rows.elementAt(rows.size() - 2));
        assertEquals(new Integer(0 | 6 << 8 | (rows.size() - 1) << 16), ((Vector) field(editor, "rowMarks")).lastElement());
        command(msn, 94);                                // back to the list: the next message blinks
        assertFalse(msn.canvas.listLocked);
        sb.say("are you there?");
        waitFor(() -> msn.canvas.listLocked);
        sb.close();
    }

    // True while a thread is still inside MsnController.handleEvent, e.g. after it added a message's rows
    static boolean handlingEvent() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals(MsnController.class.getName()) && frame.getMethodName().equals("handleEvent"))
                    return true;
        return false;
    }

    @Test
    public void incomingConversationsListSwitchAndClose() throws Exception {
        bob = MsnPeer.signIn("bob@hotmail.com", "bob12345");
        carol = MsnPeer.signIn("carol@hotmail.com", "carol123");
        MsnController msn = signedIn();
        MsnPeer fromBob = bob.call("alice@hotmail.com");
        MsnPeer fromCarol = carol.call("alice@hotmail.com");
        fromBob.say("ping from bob");
        fromCarol.say("ping from carol");
        waitFor(() -> YahooTest.heard(msn, "ping from bob") && YahooTest.heard(msn, "ping from carol"));
        command(msn, 18);
        assertEquals(26, screen(msn));
        waitFor(() -> shown(msn).length == 2);
        key(msn, -2);
        command(msn, 6);
        assertEquals(20, screen(msn));
        String other = msn.canvas.title;
        assertTrue(other.equals("Bob") || other.equals("Carol"));
        command(msn, 19);                                // close it
        assertEquals(15, screen(msn));
        command(msn, 18);
        assertEquals(1, shown(msn).length);
        assertFalse(other.equals(shown(msn)[0]));
        (other.equals("Bob") ? fromBob : fromCarol).expect("BYE alice@hotmail.com");
    }

    @Test
    public void inviteAThirdContact() throws Exception {
        bob = MsnPeer.signIn("bob@hotmail.com", "bob12345");
        carol = MsnPeer.signIn("carol@hotmail.com", "carol123");
        MsnController msn = signedIn();
        MsnPeer sb = bob.call("alice@hotmail.com");
        sb.say("hi");
        command(msn, 18);
        waitFor(() -> shown(msn).length == 1);
        command(msn, 6);
        command(msn, 17);
        assertEquals(21, screen(msn));
        assertEquals("[Carol]", java.util.Arrays.toString(shown(msn)));
        command(msn, 127);
        MsnPeer carolSb = carol.answer(carol.expect("RNG"));
        sb.expect("JOI carol@hotmail.com");
        waitFor(() -> msn.canvas.title.equals("Bob, Carol"));
        carolSb.say("hi all");
        sb.expect("MSG carol@hotmail.com");
        carolSb.close();
        sb.close();
    }

    @Test
    public void signOutAndBeingSignedOutByAnotherSignIn() throws Exception {
        bob = MsnPeer.signIn("bob@hotmail.com", "bob12345");
        MsnController msn = signedIn();
        bob.expect("NLN NLN alice@hotmail.com");
        command(msn, 108);
        bob.expect("FLN alice@hotmail.com");
        waitFor(() -> screen(msn) == 35);
        exit();
        MsnController again = signedIn();
        MsnPeer other = MsnPeer.signIn("alice@hotmail.com", "alice123");
        waitFor(() -> screen(again) == 22);
        assertEquals("Sign-in failed You signed in from another place.", alert(again));
        other.close();
    }
}
