package unnamed;

import java.util.Vector;

public abstract class Worker implements Runnable 
{
    
    public java.lang.Object lock = new java.lang.Object();
    
    public boolean running;
    
    public String title;
    
    public String address;
    
    public String token;
    
    public MsnController listener;
    
    public abstract int getStatus();
    
    public abstract String getName();
    
    public abstract void sendCommand(String command, String argument);
    
    public abstract void setRunning(boolean running);
    
    public abstract String getLabel(int i);
    
    public abstract boolean isConnected();
    
    public Worker(byte mode, String name)
    {
        new Thread(this).start();
    }
    
    public abstract void   run();
    
    public abstract boolean register(String nick, String password);
    
    public abstract boolean login(String user, String password);
    
    public abstract void   dispatch(Contact contact);
    
    public abstract boolean handleEvent(Contact contact);
    
    public abstract Vector fetchItems(byte kind, int id);
    
}
