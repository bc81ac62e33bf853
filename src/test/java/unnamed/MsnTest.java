package unnamed;

import static org.junit.Assert.*;
import static unnamed.AppHarness.*;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

// MSN tab jobs, against the stand-in gateway, notification server and switchboards
public class MsnTest {
    static StandIns servers;

    @BeforeClass
    public static void servers() throws Exception {
        servers = new StandIns("stubs/accounts.txt", "1.1.0").start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        servers.stop();
    }

    @After
    public void tearDown() throws Exception {
        exit();
    }

    // Saves the account in the first MSN slot, picks it and signs in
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
        return msn;
    }

    @Test
    public void signInShowsTheContactList() throws Exception {
        MsnController msn = signIn("alice@hotmail.com", "alice123");
        assertEquals(14, screen(msn));
        waitFor(() -> screen(msn) == 15);
        assertEquals("Online", msn.canvas.title);
    }
}
