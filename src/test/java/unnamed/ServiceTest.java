package unnamed;

import static org.junit.Assert.*;
import static unnamed.AppHarness.*;

import org.junit.After;
import org.junit.Test;

import stubs.StandIns;

// Job 16: register the product and check for an update, from the settings screen
public class ServiceTest {
    StandIns servers;

    @After
    public void tearDown() throws Exception {
        exit();
        if (servers != null)
            servers.stop();
    }

    static String answer(MsnController c) throws Exception {
        waitFor(() -> screen(c) == 22);
        String text = alert(c);
        command(c, 5);
        assertEquals(8, screen(c));
        return text.trim();
    }

    @Test
    public void registerWithAnEmail() throws Exception {
        servers = new StandIns("stubs/accounts.txt", "1.1.0").start();
        start();
        MsnController msn = tab(0);
        command(msn, 11);
        command(msn, 78);
        submit(msn, "", null);
        assertEquals("Invalid name", answer(msn));
        command(msn, 78);
        submit(msn, "alice@example.com", null);
        assertEquals("Thank you, alice@example.com is registered.", answer(msn));
        command(msn, 78);
        submit(msn, "alice@example.com", null);
        assertEquals("alice@example.com is already registered.", answer(msn));
        command(msn, 5);                                 // Back: where Settings was opened from
        assertEquals(31, screen(msn));
    }

    @Test
    public void checkForAnUpdate() throws Exception {
        servers = new StandIns("stubs/accounts.txt", "1.1.0").start();
        start();
        MsnController msn = tab(0);
        command(msn, 11);
        command(msn, 13);
        assertEquals("Version 1.1.0 is available.", answer(msn));
        servers.stop();
        servers = new StandIns("stubs/accounts.txt", "1.0.0").start();
        command(msn, 13);
        assertEquals("You have the newest version.", answer(msn));
        command(msn, 14);                                // Save, too, leads there
        assertEquals(31, screen(msn));
    }

    @Test
    public void noServiceGivesTheFailureText() throws Exception {
        start();
        MsnController msn = tab(0);
        command(msn, 11);
        command(msn, 13);
        assertEquals("The service could not be reached.", answer(msn));
        command(msn, 78);
        submit(msn, "alice@example.com", null);
        assertEquals("The service could not be reached.", answer(msn));
    }
}
