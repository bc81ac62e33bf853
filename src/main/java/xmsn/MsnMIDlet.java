/*
 * MIDlet entry point that keeps static handles to itself and to one Session built on first start;
 * destroyApp calls refreshAll on that Session, and exit runs destroyApp before notifying the
 * platform.
 */
package xmsn;

import javax.microedition.midlet.MIDlet;

import unnamed.Session;

public class MsnMIDlet extends MIDlet {
    
    public static MsnMIDlet instance;
    public static Session core;
        
    // Guards against re-initialising when the MIDlet is resumed
    private static boolean started = false;
    
    public MsnMIDlet() {
        instance = this;
    }
    
    public final void startApp() {
        if (started) return;
        started = true;
        
        core = new Session();
        core.initialize();
    }
    
    public final void pauseApp() {
    }
    
    public final void destroyApp(boolean unconditional) {        
        core.refreshAll();
        started = false;
    }
        
    public static final void exit() {
        // Calling destroyApp first means refreshAll runs before notifyDestroyed ends the MIDlet.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
        // Clearing the flag lets a later startApp build a fresh Session.
        started = false;
    }
}
