package unnamed;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

import xmsn.MsnMIDlet;

// Starts the MIDlet in MicroEmulator (headless, file record store under
// target/) and drives it with keys and form commands as a user would
public class AppHarness {

    // Starts with an empty record store, as on a new phone
    public static void start() throws Exception {
        // Deleting the emulator's folder in the home directory before launching gives the empty
        // record store.
        deleteTree(new java.io.File(System.getProperty("user.home"), ".microemulator"));
        restart();
    }

    public static void restart() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "xmsn.MsnMIDlet"});
        // Returns only once the core and active tab exist and the first tab shows screen 31, so
        // callers can drive the app at once.
        waitFor(() -> MsnMIDlet.core != null && Session.activeTab != null && screen(tab(0)) == 31);
    }

    private static void deleteTree(java.io.File f) {
        // Children are deleted first because a directory must be empty before it can be deleted.
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        java.io.File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            deleteTree(children[i]);
        f.delete();
    }

    public static void exit() throws Exception {
        if (MsnMIDlet.instance != null)
            MsnMIDlet.exit();
        // Clearing these statics makes the next restart wait for a new instance rather than pass
        // on the old one.
        Session.activeTab = null;
        MsnMIDlet.core = null;
    }

    public static MsnController tab(int i) {
        return Session.tabs[i];
    }

    public static Object field(Object o, String name) {
        try {
            Class<?> c = o.getClass();
            // getDeclaredField sees only the class's own fields, so the search climbs the
            // superclasses.
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
            throw new NoSuchFieldException(name);
        } catch (Exception e) {
            // Wrapped as unchecked, so waitFor treats a missing or unreadable field as not there
            // yet.
            throw new RuntimeException(e);
        }
    }

    public static int screen(MsnController c) {
        return (Integer) field(c, "screenId");
    }

    // The alert (screen 22) text: caption and body
    public static String alert(MsnController c) {
        String[] body = (String[]) field(c.canvas, "bodyLines");
        StringBuilder sb = new StringBuilder(String.valueOf(field(c.canvas, "caption")));
        for (int i = 0; body != null && i < body.length; i++)
            sb.append(i == 0 ? " " : "").append(body[i]);
        return sb.toString();
    }

    public static void key(MsnController c, int code) throws Exception {
        TextEntryCanvas canvas = c.canvas;
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        Thread.sleep(30);
    }

    // Runs a command the way a user does: right or centre key, or the left-key menu
    public static void command(MsnController c, int id) throws Exception {
        TextEntryCanvas canvas = c.canvas;
        try {
            waitFor(() -> (canvas.rightKeyChar & 0xFF) == id || (canvas.centerKeyChar & 0xFF) == id
                    || indexOf(canvas, id) >= 0);
        } catch (AssertionError e) {
            throw new AssertionError("command " + id + " not offered on screen " + screen(c));
        }
        // Matches on the low byte, but a key char equal to 0x8000 as a whole is never pressed.
        if ((canvas.rightKeyChar & 0xFF) == id && canvas.rightKeyChar != 0x8000) {
            key(c, -7);
            return;
        }
        if ((canvas.centerKeyChar & 0xFF) == id && canvas.centerKeyChar != 0x8000) {
            key(c, -5);
            return;
        }
        // With a single command the left key runs it directly and no menu opens.
        boolean single = canvas.charCount == 1;
        key(c, -6);
        if (single)
            return;
        // the menu is built when painted and rebuilt when an event redraws the screen;
        // a press while the entries are being rebuilt opens nothing, so Menu is pressed again;
        // a menu painted mid-rebuild lacks entries, so it is closed and built anew
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            waitFor(() -> {
                if (!canvas.formOpen)
                    key(c, -6);
                return canvas.formOpen;
            });
            waitFor(() -> field(canvas, "form") != null);
            MenuList form = (MenuList) field(canvas, "form");
            int index = indexOf(canvas, id);
            // Stops early if the selection is already far enough or the form was replaced by a
            // rebuild.
            for (int n = 0; n < index && form.getSelectedIndex() < index && field(canvas, "form") == form; n++)
                key(c, -2);
            if (field(canvas, "form") == form && indexOf(canvas, id) == form.getSelectedIndex())
                break;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("command " + id + " not reached in the menu on screen " + screen(c));
            // Closing the stale form lets the next pass open a freshly built one.
            if (field(canvas, "form") == form)
                key(c, -7);
        }
        key(c, -6);
    }

    private static int indexOf(TextEntryCanvas canvas, int id) {
        for (int i = 0; i < canvas.charCount; i++)
            if ((canvas.charBuffer[i] & 0xFF) == id)
                return i;
        return -1;
    }

    // Presses OK on the form that is shown, after filling its fields
    public static void submit(MsnController c, String first, String second) {
        if (first != null)
            c.canvas.textInput.setString(first);
        if (second != null)
            c.canvas.secondInput.setString(second);
        // Calls the command handler directly, not through a key press. A null argument leaves that
        // field as it is.
        c.commandAction(c.canvas.okCommand, c.canvas.dialogForm);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                // A RuntimeException counts as not yet. Checked exceptions from the check
                // propagate.
                if (check.ok())
                    return;
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out: core=" + MsnMIDlet.core + " active=" + Session.activeTab + " tabs=" + (Session.tabs == null ? null : Session.tabs[0]));
            Thread.sleep(50);
        }
    }
}
