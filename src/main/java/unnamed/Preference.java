package unnamed;

import java.util.Hashtable;

public final class Preference {
    public String name;
    public byte type;
    public long timestamp;
    private static Hashtable registry;

    public Preference(String name, long type, boolean firstFlag, boolean secondFlag) {
        this.init(name, type, firstFlag, secondFlag);
        registry.put(name, this);
    }

    public Preference(String name, String timestamp, String type, String value) {
        this.update(name, timestamp, type, value);
        registry.put(name, this);
    }

    public Preference(String name) {
        this(name, (long)101, false, false);
    }

    public final void update(String name, String type, String firstFlag, String secondFlag) {
        this.init(name, Long.parseLong(type), firstFlag.charAt(0) == '1', secondFlag.charAt(0) == '1');
    }

    private void init(String name, long type, boolean firstFlag, boolean secondFlag) {
        this.name = name;
        if (type == 999L) {
            this.type = 100;	
        } else if (type == 1515563606L) {
            this.type = 101;
        } else {
            this.type = (byte)type;
        }
        if (this.type == 100) {
            this.timestamp = System.currentTimeMillis();
        }
    }

    public final void validate(String name, String value) {
        value.charAt(0);
    }

    public static final void initRegistry() {
        registry = new Hashtable(20);
    }

    public static final boolean exists(String name) {
        return registry.containsKey(name);
    }

    public static final Preference find(String name) {
        return (Preference)registry.get(name);
    }

    public final synchronized void rename(String newName) {
        registry.remove(this.name);
        this.name = newName;
        registry.put(newName, this);
    }

    public static final Preference getOrCreate(String name) {
        if (!exists(name)) {
            new Preference(name);
        }
        return find(name);
    }

    public static final Preference set(String name, String timestamp, String type, String value) {
        if (!exists(name)) {
            new Preference(name, timestamp, type, value);
        } else {
            find(name).update(name, timestamp, type, value);
        }
        return find(name);
    }
}
