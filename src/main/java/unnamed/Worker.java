/*
 * Abstract runnable base for an account session. It holds the account, password, nickname and
 * listener read by its thread, and declares login, connection, group and contact operations for
 * subclasses.
 */
package unnamed;

import java.util.Vector;

public abstract class Worker implements Runnable 
{
    
    public Object lock = new Object();
    
    public boolean running, stopped;
    
    public String account;
    
    public String password;
    
    public String nickname;
    
    public MsnController listener;
    
    public abstract int getGroupCount();
    
    public abstract String getName();
    
    public abstract void login(String user, String password);
    
    public abstract void setRunning(boolean running);
    
    public abstract String getLabel(int i);
    
    public abstract boolean isConnected();
    
    public Worker(byte mode, String name)
    {
        // The thread starts inside this constructor, so run can begin before a subclass
        // constructor has set its own fields.
        new Thread(this).start();
    }
    
    public abstract void   run();
    
    public abstract boolean register(String contact, String group);
    
    public abstract boolean removeContact(String contact, String group);
    
    public abstract void   dispatch(Item contact);
    
    public abstract boolean handleEvent(Item contact);
    
    public abstract Vector listContacts(byte kind, int id);
    
}
