/*
 * Named entries with a status byte, kept in one static registry keyed by name. Every constructor
 * adds the new entry, replacing any entry already under that name. initRegistry must therefore run
 * before any entry is created or looked up. getOrCreate and set look entries up by name and create
 * them when absent.
 */
package unnamed;

import java.util.Hashtable;

public final class Preference {
    public String name;
    public byte status;
    public long since;
    private static Hashtable registry;

    public Preference(String name, long status, boolean firstFlag, boolean secondFlag) {
        this.init(name, status, firstFlag, secondFlag);
        registry.put(name, this);
    }

    public Preference(String name, String status, String firstFlag, String secondFlag) {
        this.update(name, status, firstFlag, secondFlag);
        registry.put(name, this);
    }

    public Preference(String name) {
        this(name, 101L, false, false);
    }

    public final void update(String name, String status, String firstFlag, String secondFlag) {
        // The status must be a decimal number and each flag string non-empty, otherwise parsing
        // throws. A flag is true only when its first char is '1'.
        this.init(name, Long.parseLong(status), firstFlag.charAt(0) == '1', secondFlag.charAt(0) == '1');
    }

    private void init(String name, long status, boolean firstFlag, boolean secondFlag) {
        this.name = name;
        // Two status codes map to fixed values; any other value is cast to a byte, so 300 becomes
        // 44.
        if (status == 999L) {
            this.status = 100;	
        } else if (status == 1515563606L) {
            this.status = 101;
        } else {
            this.status = (byte)status;
        }
        // since records when the status became 100; any other status leaves its earlier value.
        if (this.status == 100) {
            this.since = System.currentTimeMillis();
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

    /**
     * Re-keys the registry entry; an entry already under newName is replaced.
     */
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

    public static final Preference set(String name, String status, String firstFlag, String secondFlag) {
        if (!exists(name)) {
            // The constructor registers the new entry itself, so find returns it below.
            new Preference(name, status, firstFlag, secondFlag);
        } else {
            // Updates the existing object in place, so references already held stay current.
            find(name).update(name, status, firstFlag, secondFlag);
        }
        return find(name);
    }
}
