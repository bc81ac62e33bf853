/*
 * Keeps state for one key: a duplicate-free vector of member name strings, a byte buffer, a
 * timestamp, and assorted flags and strings. getDisplayNames turns the members into nicknames
 * through MsnClient, or uses the key itself when there are fewer than two members.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class Bundle extends Item {
    public static MsnClient codec;
    
    public String key;
    public byte kind;
    public ByteArrayOutputStream buffer;
    public long timestamp;
    public String sessionId;
    public boolean closing;
    public String host;
    public Vector values;
    public Vector list;
    public byte state = 0;
    public String authCookie;

    /**
     * kind starts at 0, list at capacity 2, the buffer at 128 bytes, and values at capacity 1
     * growing by 5.
     */
    public Bundle(Worker parent, String key) {
        super(parent);
        this.kind = 0;
        this.key = key;
        this.list = new Vector(2);
        this.buffer = new ByteArrayOutputStream(128);
        this.values = new Vector(1, 5);
    }

    /**
     * Adds a string value to the internal string list if not already present.
     */
    public final void addValue(String value) {
        // A linear scan with equals makes each add O(n) and silently ignores a repeat of an
        // existing value.
        for (int i = 0; i < this.values.size(); i++) {
            String existing = (String) this.values.elementAt(i);
            if (existing.equals(value))
                return;
        }
        this.values.addElement(value);
    }

    public final void removeValue(String value) {
        this.values.removeElement(value);
    }

    public final int valueCount() {
        return this.values.size();
    }

    /**
     * The live vector is returned, so callers see later adds and removes.
     */
    public final Vector getMemberNames() {
        return this.values;
    }

    public final Vector getDisplayNames() {
        Vector result = new Vector();
        int i = 0;
        int total = this.valueCount();
        Vector raw = this.values;
        String nickname;
        // With zero or one member, for example values ["a"], the result holds only the nickname
        // for key, not for "a".
        if (total < 2) {
            nickname = MsnClient.getContactNickname(this.key);
            result.addElement(nickname);
        } else {
            for (i = 0; i < total; i++) {
                String memberName = (String) raw.elementAt(i);
                nickname = MsnClient.getContactNickname(memberName);
                result.addElement(nickname);
            }
        }
        return result;
    }
}
