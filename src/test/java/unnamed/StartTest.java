package unnamed;

import static org.junit.Assert.*;
import static unnamed.AppHarness.*;

import org.junit.After;
import org.junit.Test;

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
        assertEquals(105, msn.canvas.charBuffer[0] & 0xFF);
    }
}
