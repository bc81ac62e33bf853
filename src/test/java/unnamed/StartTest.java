package unnamed;

import static org.junit.Assert.*;
import static unnamed.AppHarness.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import xmsn.MsnMIDlet;

// Jobs 1-4, 14 and 17: start, saved accounts, settings, help and about, tabs, exit
public class StartTest {

    @After
    public void tearDown() throws Exception {
        exit();
    }

    @Test
    public void startShowsAccountsOfBothServices() throws Exception {
        start();
        MsnController msn = tab(0);
        assertSame(msn, Session.activeTab);
        assertEquals("XMessenger Lite", msn.canvas.title);
        ToggleMenu menu = msn.menu;
        assertEquals((byte) 2, field(menu, "itemCount"));
        assertEquals("<empty>", ((String[]) field(menu, "labels"))[1]);
    }

    @Test
    public void savedAccountsAreAddedEditedPickedDeletedAndKept() throws Exception {
        start();
        MsnController msn = tab(0);
        command(msn, 105);                       // MSN accounts
        assertEquals(32, screen(msn));
        key(msn, -2);                            // second slot
        command(msn, 106);                       // edit it
        submit(msn, "b\u0101d@hotmail.com", "alice123");
        assertEquals(22, screen(msn));
        assertTrue(alert(msn).contains("Invalid name"));
        command(msn, 5);
        key(msn, -2);
        command(msn, 106);
        submit(msn, "alice@hotmail.com", "short");
        assertTrue(alert(msn).contains("Invalid password"));
        command(msn, 5);
        key(msn, -2);
        command(msn, 106);
        msn.canvas.optionsGroup.setSelectedIndex(0, true);
        submit(msn, "alice@hotmail.com", "alice123");
        assertEquals(32, screen(msn));
        assertEquals("alice@hotmail.com", ((String[]) field(msn.menu, "labels"))[1]);

        exit();
        restart();
        msn = tab(0);
        command(msn, 105);
        assertEquals("alice@hotmail.com", ((String[]) field(msn.menu, "labels"))[1]);
        key(msn, -2);
        key(msn, -5);                            // pick it
        assertEquals(31, screen(msn));
        assertEquals("alice@hotmail.com", msn.userName);
        assertEquals("alice123", msn.password);
        assertTrue(msn.accountActive);

        command(msn, 105);
        key(msn, -2);
        command(msn, 107);                       // delete, with confirmation
        assertEquals(33, screen(msn));
        command(msn, 49);
        assertEquals(32, screen(msn));
        assertEquals("<empty>", ((String[]) field(msn.menu, "labels"))[1]);
    }

    @Test
    public void settingsAreSavedAndKept() throws Exception {
        start();
        MsnController msn = tab(0);
        command(msn, 11);
        assertEquals(8, screen(msn));
        assertEquals(1, Session.soundMode);
        key(msn, -5);                            // sound: on -> off
        key(msn, -2);
        key(msn, -2);
        key(msn, -4);                            // contact list: by group
        command(msn, 14);
        assertEquals(31, screen(msn));
        exit();
        restart();
        assertEquals(0, Session.soundMode);
        assertEquals(1, Session.contactListMode);
        assertEquals(1, Session.vibrateMode);
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        start();
        MsnController msn = tab(0);
        command(msn, 3);
        assertEquals(6, screen(msn));
        assertEquals("Help", msn.canvas.title);
        Vector rows = (Vector) field(msn.canvas.items[0], "rows");
        assertTrue(rows.size() > AppUtil.helpText[1].length);
        command(msn, 4);
        assertEquals(7, screen(msn));
        rows = (Vector) field(msn.canvas.items[1], "rows");
        assertEquals("Version 1.0.0", rows.elementAt(1));
        command(msn, 5);
        assertEquals(6, screen(msn));
    }

    @Test
    public void hashSwitchesToAnActiveTab() throws Exception {
        start();
        MsnController msn = tab(0), yahoo = tab(1);
        key(msn, 35);
        assertSame(msn, Session.activeTab);      // Yahoo! has no active account
        yahoo.accountActive = true;
        msn.accountActive = true;
        key(msn, 35);
        assertSame(yahoo, Session.activeTab);
        key(yahoo, 35);
        assertSame(msn, Session.activeTab);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start();
        command(tab(0), 1);
        assertNull(MsnMIDlet.instance);
    }
}
