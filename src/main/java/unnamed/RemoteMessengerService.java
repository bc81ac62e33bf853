/*
 * The Yahoo! client: a worker thread sleeps until login() supplies an account, then opens the
 * socket and sends AUTH, after which packets parsed by PacketReader arrive in handlePacket.
 * handlePacket answers the challenge, loads the buddy list, records buddy status in Preference and
 * turns messages and conference changes into numbered events for the listener. Every outgoing
 * request is a RecordWriter of keyed fields that send() frames with a header carrying the session
 * id last received. close() clears connection and account under the lock, so the run loop waits
 * again until the next login().
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// The Yahoo! client (tab 2): YMSG packets over a socket to the pager server
public final class RemoteMessengerService extends Worker
{
    private static final String PAGER_URL = "socket://scs.msg.yahoo.com:5050";

    /**
     * Values of the header's service field; handlePacket switches on them and each request is sent
     * under one of them.
     */
    private static final int AUTH = 0x57, AUTHRESP = 0x54, LIST = 0x55, LOGON = 0x01,
            LOGOFF = 0x02, ISAWAY = 0x03, ISBACK = 0x04, MESSAGE = 0x06,
            CONFINVITE = 0x18, CONFLOGON = 0x19, CONFDECLINE = 0x1a, CONFLOGOFF = 0x1b,
            CONFADDINVITE = 0x1c, CONFMSG = 0x1d, ADDBUDDY = 0x83, REMBUDDY = 0x84;

    /**
     * Status string given to Preference.set for a buddy that went offline, has no code in its
     * packet, reports code 12, or comes from the buddy list before any presence arrives.
     */
    private static final String OFFLINE = "1515563606";

    // Yahoo! status of each entry of the status menu
    private static final int[] STATUS_CODES = {0, 2, 1, 4, 6, 9, 12};

    /**
     * Non-null while a session is open; run() will not connect again until close() clears it.
     */
    private StreamConnection connection;
    private OutputStream output;
    private PacketReader reader;
    /**
     * Taken from every received packet and echoed in the header of every sent one.
     */
    private long sessionId;
    /**
     * Own status code, written as the header status of each request, including the sign-in answer.
     */
    private long status;
    /**
     * One ItemList per buddy group, rebuilt from each LIST packet.
     */
    private Vector groups = new Vector();
    /**
     * Conferences known by room name (key 57), looked up by findConference.
     */
    private Vector conferences = new Vector();

    public RemoteMessengerService()
    {
        super((byte) 2, "Yahoo!");
        // Registers this instance in the static ContactItem.owner field.
        ContactItem.owner = this;
        Preference.initRegistry();
    }

    /**
     * Connecting is done here, on the worker thread, not in login(); connect() returns once AUTH
     * is sent and the loop waits again.
     */
    public final void run()
    {
        while (!stopped) {
            synchronized (lock) {
                try {
                    // Waits while there is no account or a connection is already open, so one
                    // login() causes one connection attempt.
                    while (!stopped && (account == null || connection != null))
                        lock.wait();
                } catch (InterruptedException e) {
                }
            }
            if (!stopped)
                connect();
        }
    }

    public final void login(String user, String password)
    {
        // Account and password are set under the lock that run() waits on, so the wake-up sees
        // both.
        synchronized (lock) {
            account = user;
            this.password = password;
            lock.notifyAll();
        }
    }

    private void connect()
    {
        // Shows UI string 76 ("Connecting...") and 10 percent.
        progress(76, 10);
        try {
            connection = (StreamConnection) Connector.open(PAGER_URL);
            output = connection.openOutputStream();
            reader = new PacketReader(this, connection.openInputStream());
            send(AUTH, 0, fields());
        } catch (IOException e) {
            // close() also clears account, so a failed attempt is not retried until login() is
            // called again.
            close();
            alert(AppUtil.uiStrings[AppUtil.getLanguageIndex()][33],
                    AppUtil.statusMessages[AppUtil.getLanguageIndex()][3]);
        }
    }

    private void progress(int message, int percent)
    {
        // Event 21 carries the text and event 0 the percentage.
        listener.handleEvent((byte) 21, AppUtil.uiStrings[AppUtil.getLanguageIndex()][message]);
        listener.handleEvent((byte) 0, new Integer(percent));
    }

    private void alert(String alertTitle, String text)
    {
        Vector v = new Vector(2);
        v.addElement(alertTitle);
        v.addElement(text);
        listener.handleEvent((byte) 99, v);
    }

    private void close()
    {
        // Cleared first so isConnected() reports false and selectIndex() stops sending, and the
        // reader is told to stop.
        running = false;
        if (reader != null)
            reader.stopped = true;
        try {
            if (connection != null) {
                if (output != null)
                    output.close();
                connection.close();
            }
        } catch (IOException e) {
        }
        // Cleared under the lock because run() reads both in its wait condition.
        synchronized (lock) {
            connection = null;
            account = null;
        }
        conferences.removeAllElements();
    }

    // Writes one packet: the 20-byte YMSG header, then the fields
    private synchronized void send(int service, long packetStatus, RecordWriter fields)
    {
        // After close() the stream is null and requests are dropped without error.
        if (output == null)
            return;
        byte[] body = fields.toByteArray();
        // Header: "YMSG", bytes 0 and 10, two zero bytes, the body length in two big-endian bytes
        // (only its low 16 bits), then the service in two bytes, the status in four and the
        // session id in four: 20 bytes in all.
        byte[] header = {'Y', 'M', 'S', 'G', 0, 10, 0, 0,
            (byte) (body.length >> 8), (byte) body.length, (byte) (service >> 8), (byte) service,
            (byte) (packetStatus >> 24), (byte) (packetStatus >> 16), (byte) (packetStatus >> 8),
            (byte) packetStatus, (byte) (sessionId >> 24), (byte) (sessionId >> 16),
            (byte) (sessionId >> 8), (byte) sessionId};
        // Write errors are ignored; the method is synchronized so packets from the UI and from
        // handlePacket never interleave on the stream.
        try {
            output.write(header);
            output.write(body);
            output.flush();
        } catch (IOException e) {
        }
    }

    private RecordWriter fields()
    {
        RecordWriter w = new RecordWriter();
        // Every request built from this starts with key 1, the own account.
        w.writeField("1", account);
        return w;
    }

    public final void handlePacket(Attributes p)
    {
        // Packets that arrive after close() are ignored.
        if (p == null || connection == null)
            return;
        sessionId = p.sessionId;
        // The room (key 57) is looked up once here for all conference cases below.
        String room = p.getFirstValue("57");
        ContactGroup group = findConference(room);
        switch (p.service) {
            case AUTH: {
                String answer;
                try {
                    // The answer is the MD5 hex of (MD5 hex of the password + the challenge in key
                    // 94); if Md5 throws, an empty answer is sent.
                    answer = new Md5(new Md5(password).toHexString() + p.getFirstValue("94")).toHexString();
                } catch (IOException e) {
                    answer = "";
                }
                RecordWriter w = new RecordWriter();
                w.writeField("0", account);
                w.writeField("6", answer);
                w.writeField("1", account);
                // Sent with the stored status, so the status chosen in the menu before sign-in is
                // the one used.
                send(AUTHRESP, status, w);
                progress(77, 30);
                return;
            }
            case AUTHRESP: {
                String code = p.getFirstValue("66");
                // Any AUTHRESP ends the session; the listener gets 33 for code "3", 1 for code
                // "13" and 31 for any other or missing code.
                close();
                listener.handleEvent((byte) 1, new Integer("3".equals(code) ? 33 : "13".equals(code) ? 1 : 31));
                return;
            }
            case LIST:
                loadGroups(p.getFirstValue("87"));
                // running becomes true only here, once the buddy list has arrived, not when the
                // socket opens.
                running = true;
                progress(75, 100);
                listener.handleEvent((byte) 2, new Integer(0));
                return;
            case LOGOFF:
                // Without key 7 the packet ends the own session; with it, it lists buddies who
                // left.
                if (!p.hasKey("7")) {
                    close();
                    listener.handleEvent((byte) 1, new Integer(36));
                    return;
                }
                // fall through: a buddy went offline
            case LOGON:
            case ISAWAY:
            case ISBACK: {
                String[] names = p.getValues("7");
                String[] codes = p.getValues("10");
                for (int i = 0; i < names.length; i++) {
                    // Codes of key 10 are matched to names of key 7 by position; a missing code
                    // counts as offline.
                    String code = p.service == LOGOFF || i >= codes.length ? OFFLINE : codes[i];
                    if ("12".equals(code))
                        code = OFFLINE;
                    Preference pref = Preference.set(names[i], code, "0", "0");
                    String idle = entryValue(p, i, "137");
                    // For status 100 the buddy's idle seconds move its since time back, e.g. idle
                    // "90" moves it 90000 ms earlier.
                    if (pref.status == 100 && idle != null)
                        pref.since -= Long.parseLong(idle) * 1000L;
                }
                // One event 9 after all buddies of the packet are updated.
                listener.handleEvent((byte) 9, null);
                return;
            }
            case MESSAGE: {
                String from = p.getFirstValue("4");
                String text = p.getFirstValue("14");
                // A null group marks a one-to-one message.
                if (from != null && text != null)
                    deliver(null, from, text);
                return;
            }
            case CONFINVITE:
            case CONFADDINVITE: {
                boolean known = group != null;
                if (!known)
                    group = new ContactGroup(room, this);
                // A repeated invitation for a room already handled is ignored.
                if (group.isInvitationProcessed())
                    return;
                group.addInvitation(p);
                group.addParticipant(p.getFirstValue("50"));
                group.addParticipants(p.getValues("52"));
                group.addParticipants(p.getValues("53"));
                // Only a new room is stored and announced with event 16; for a known room the
                // invitation only adds participants.
                if (!known) {
                    conferences.addElement(group);
                    listener.handleEvent((byte) 16, new ContactItem(this, null, group));
                }
                return;
            }
            case CONFLOGON:
                conferenceEvent(group, p.getFirstValue("53"), 17, true);
                return;
            case CONFDECLINE:
                conferenceEvent(group, p.getFirstValue("54"), 30, false);
                return;
            case CONFLOGOFF:
                conferenceEvent(group, p.getFirstValue("56"), 19, false);
                return;
            case CONFMSG:
                if (group != null)
                    deliver(group, p.getFirstValue("3"), p.getFirstValue("14"));
                return;
            case ADDBUDDY:
            case REMBUDDY: {
                String code = p.getFirstValue("66");
                // Any code other than "0" is an error: event 5 with 33 for code "3", else 14, and
                // the list is left as is.
                if (code != null && !"0".equals(code)) {
                    listener.handleEvent((byte) 5, new Integer("3".equals(code) ? 33 : 14));
                    return;
                }
                String buddy = p.getFirstValue("7");
                // The group is created only when adding; a removal from an unknown group changes
                // nothing.
                ItemList list = findGroup(p.getFirstValue("65"), p.service == ADDBUDDY);
                if (list != null && buddy != null) {
                    int index = list.indexOf(buddy);
                    if (p.service == REMBUDDY && index >= 0) {
                        list.removeAt(index);
                        // A group left empty is dropped from the list.
                        if (list.items.size() == 0)
                            groups.removeElement(list);
                    } else if (p.service == ADDBUDDY && index < 0) {
                        list.add(Preference.set(buddy, p.hasKey("10") ? p.getFirstValue("10") : OFFLINE, "0", "0"));
                    }
                }
                // Event 5 with 0 follows every success packet, even when the buddy or group was
                // missing.
                listener.handleEvent((byte) 5, new Integer(0));
                return;
            }
            default:
                return;
        }
    }

    private void deliver(ContactGroup group, String from, String text)
    {
        // Holds the group (null for a private message), the sender, the text without markup, then
        // the sender again.
        Vector v = new Vector(4);
        v.addElement(group);
        v.addElement(from);
        v.addElement(MarkupStripper.strip(text));
        v.addElement(from);
        listener.handleEvent((byte) 10, v);
    }

    private void conferenceEvent(ContactGroup group, String who, int event, boolean joined)
    {
        // Events for an unknown room or without a name are dropped.
        if (group == null || who == null)
            return;
        if (joined)
            group.addParticipant(who);
        else
            group.removeParticipant(who);
        Vector v = new Vector(2);
        v.addElement(group);
        v.addElement(who);
        listener.handleEvent((byte) event, v);
    }

    // The value of a key in the i-th buddy's entry, which runs from its key 7 to the next one
    private static String entryValue(Attributes p, int i, String key)
    {
        // pairs alternates key, value; each key 7 lowers i, so i is -1 inside the wanted entry.
        // For i = 1 the second key 7 brings it to -1 and the third to -2, so only keys between
        // them match.
        for (int k = 0; k < p.pairs.length; k += 2) {
            if ("7".equals(p.pairs[k]))
                i--;
            else if (i == -1 && key.equals(p.pairs[k]))
                return p.pairs[k + 1];
        }
        return null;
    }

    // Buddy list of key 87: "group:buddy,buddy\n" for each group
    private void loadGroups(String list)
    {
        groups.removeAllElements();
        // Lines without a colon are skipped; e.g. "Friends:al,bo" gives group Friends with al and
        // bo, both offline until presence arrives.
        Vector lines = AppUtil.splitByChar(list == null ? "" : list, '\n');
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int colon = line.indexOf(':');
            if (colon < 0)
                continue;
            ItemList group = new ItemList(line.substring(0, colon));
            Vector buddies = AppUtil.splitByChar(line.substring(colon + 1), ',');
            for (int j = 0; j < buddies.size(); j++)
                group.add(Preference.set((String) buddies.elementAt(j), OFFLINE, "0", "0"));
            groups.addElement(group);
        }
    }

    private ItemList findGroup(String name, boolean create)
    {
        for (int i = 0; i < groups.size(); i++) {
            ItemList group = (ItemList) groups.elementAt(i);
            if (group.name.equals(name))
                return group;
        }
        // A null name never matches an existing group, and no group is created for it.
        if (!create || name == null)
            return null;
        ItemList group = new ItemList(name);
        groups.addElement(group);
        return group;
    }

    private ContactGroup findConference(String room)
    {
        for (int i = 0; room != null && i < conferences.size(); i++) {
            ContactGroup group = (ContactGroup) conferences.elementAt(i);
            if (group.name.equals(room))
                return group;
        }
        return null;
    }

    public final void setRunning(boolean stop)
    {
        // When signed in, LOGOFF is sent before the socket is closed.
        if (connection != null) {
            send(LOGOFF, 0, fields());
            close();
        }
        // With stop false only the session ends and the thread keeps waiting for the next login();
        // with true run() is woken and exits.
        if (stop) {
            stopped = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    public final boolean isConnected()
    {
        return running;
    }

    public final String getName()
    {
        return account;
    }

    public final int getGroupCount()
    {
        return groups.size();
    }

    public final String getLabel(int i)
    {
        // Out-of-range indexes give an empty string instead of throwing.
        return i >= 0 && i < groups.size() ? ((ItemList) groups.elementAt(i)).name : "";
    }

    public final String getGroupName(byte i)
    {
        return i >= 0 && i < groups.size() ? getLabel(i) : null;
    }

    // Name of the first group that holds the buddy
    public final String getChatLabel(String buddy)
    {
        for (int i = 0; i < groups.size(); i++) {
            if (((ItemList) groups.elementAt(i)).indexOf(buddy) >= 0)
                return getLabel(i);
        }
        return "";
    }

    // Buddies of one group (kind) or of all (-1): online (0), offline (-1) or all (1)
    public final Vector listContacts(byte kind, int id)
    {
        Vector names = new Vector();
        for (int i = 0; i < groups.size(); i++) {
            if (kind != -1 && kind != i)
                continue;
            Vector items = ((ItemList) groups.elementAt(i)).items;
            for (int j = 0; j < items.size(); j++) {
                Preference pref = (Preference) items.elementAt(j);
                boolean offline = pref.status == 101;
                // id 1 takes every buddy, 0 those not offline, -1 those with status 101; a buddy
                // in several groups is listed once.
                if ((id == 1 || offline == (id == -1)) && !names.contains(pref.name))
                    names.addElement(pref.name);
            }
        }
        return names;
    }

    public final long getStatusCode(String buddy)
    {
        Preference pref = Preference.find(buddy);
        // An unknown buddy counts as offline (101).
        return pref == null ? 101 : pref.status;
    }

    public final long getStatusSince(String buddy)
    {
        Preference pref = Preference.find(buddy);
        // An unknown buddy reports the current time.
        return pref == null ? System.currentTimeMillis() : pref.since;
    }

    public final String statusText(long code)
    {
        int index;
        // 101 gives "Offline", 100 "Idle", 8 "Out to lunch", 3, 5, 7 or 99 "Away".
        if (code == 101)
            index = 59;
        else if (code == 100)
            index = 125;
        else if (code == 8)
            index = 123;
        else if (code == 3 || code == 5 || code == 7 || code == 99)
            index = 121;
        else {
            // Menu codes map to "Available" onward, e.g. code 4 is entry 3, string 114 "Not at my
            // desk"; an unknown code shows "Available".
            index = 111;
            for (int i = 0; i < STATUS_CODES.length; i++) {
                if (STATUS_CODES[i] == code)
                    index = 111 + i;
            }
        }
        return AppUtil.uiStrings[AppUtil.getLanguageIndex()][index];
    }

    // Status icon of a buddy (status.png, 16 available to 22 offline)
    public final int getContactFlags(String buddy)
    {
        long code = getStatusCode(buddy);
        if (code == 101 || code == 12)
            return 22;
        if (code == 100 || code == 8)
            return 21;
        // Menu codes give icon 16 + their entry, e.g. code 6 is entry 4, icon 20; an unknown code
        // gets 16.
        if (code == 3 || code == 5 || code == 7 || code == 99)
            return 19;
        for (int i = 0; i < STATUS_CODES.length; i++) {
            if (STATUS_CODES[i] == code)
                return 16 + i;
        }
        return 16;
    }

    // Own status from the status menu; before sign-in it is the status to sign in with
    public final void selectIndex(int index)
    {
        // index must be 0 to 6; the stored code is used by every later request, even when not yet
        // signed in.
        status = STATUS_CODES[index];
        if (!running)
            return;
        RecordWriter w = new RecordWriter();
        w.writeField("10", String.valueOf(status));
        if (status != 0)
            w.writeField("47", "1");
        // Code 0 is sent as ISBACK; any other as ISAWAY with key 47 set, e.g. index 2 sends code 1
        // under ISAWAY.
        send(status == 0 ? ISBACK : ISAWAY, status, w);
    }

    public final boolean register(String buddy, String group)
    {
        RecordWriter w = fields();
        w.writeField("7", buddy);
        w.writeField("65", group);
        w.writeField("14", "");
        send(ADDBUDDY, status, w);
        // Always true; the server's answer arrives later as an ADDBUDDY packet in handlePacket.
        return true;
    }

    public final boolean removeContact(String buddy, String group)
    {
        RecordWriter w = fields();
        w.writeField("7", buddy);
        w.writeField("65", group);
        send(REMBUDDY, status, w);
        return true;
    }

    public final void sendMessage(ContactItem contact, String text)
    {
        // A contact without a conference is sent a private message through notifyFailure.
        if (contact.group == null) {
            notifyFailure(contact.label, text);
            return;
        }
        RecordWriter w = fields();
        // Members go under key 53, the text under 14.
        writeMembers(w, "53", contact.group);
        w.writeField("57", contact.group.name);
        w.writeField("14", text);
        w.writeField("97", "1");
        send(CONFMSG, status, w);
    }

    public final void notifyFailure(String buddy, String text)
    {
        RecordWriter w = fields();
        // Key 5 names the recipient of the private message.
        w.writeField("5", buddy);
        w.writeField("14", text);
        w.writeField("97", "1");
        send(MESSAGE, status, w);
    }

    private void writeMembers(RecordWriter w, String key, ContactGroup group)
    {
        Vector names = group.getParticipantNames();
        for (int i = 0; i < names.size(); i++) {
            // The own account is never listed among the members.
            if (!names.elementAt(i).equals(account))
                w.writeField(key, (String) names.elementAt(i));
        }
    }

    public final ContactItem createConference(String[] names, String message)
    {
        // Returns null when not signed in.
        if (!running)
            return null;
        // Room name is the account, "-" and the time in ms modulo 100000, e.g. ...1234567 ms gives
        // "name-34567".
        ContactGroup group = new ContactGroup(account + "-" + System.currentTimeMillis() % 100000, this, false);
        group.addParticipant(account);
        RecordWriter w = fields();
        w.writeField("50", account);
        w.writeField("57", group.name);
        w.writeField("58", message);
        for (int i = 0; i < names.length; i++)
            w.writeField("52", names[i]);
        w.writeField("13", "0");
        send(CONFINVITE, status, w);
        // The room is stored at once, before any reply, so later conference packets for it are
        // recognised.
        conferences.addElement(group);
        return new ContactItem(this, null, group);
    }

    public final void inviteToGroup(ContactGroup group, String buddy, String message)
    {
        RecordWriter w = fields();
        // Key 51 is the invitee; current members go under key 52.
        w.writeField("51", buddy);
        w.writeField("57", group.name);
        w.writeField("58", message);
        writeMembers(w, "52", group);
        w.writeField("13", "0");
        send(CONFADDINVITE, status, w);
    }

    // Joins the conference of a received invitation
    public final void addGroup(ContactGroup group)
    {
        // An invitation already processed is not joined twice.
        if (group == null || group.isInvitationProcessed())
            return;
        group.takePendingInvites();
        RecordWriter w = fields();
        w.writeField("3", account);
        w.writeField("57", group.name);
        writeMembers(w, "3", group);
        send(CONFLOGON, status, w);
        // Added after the packet is built; writeMembers would leave the own account out anyway.
        group.addParticipant(account);
    }

    // Closes a conversation; a conference is left
    public final void dispatch(Item item)
    {
        ContactItem contact = (ContactItem) item;
        // Only conferences send anything; closing a one-to-one chat does nothing here.
        if (contact == null || contact.group == null)
            return;
        RecordWriter w = fields();
        writeMembers(w, "3", contact.group);
        w.writeField("57", contact.group.name);
        send(CONFLOGOFF, status, w);
        // The room is forgotten, so later packets for it are ignored.
        conferences.removeElement(contact.group);
    }

    public final boolean handleEvent(Item item)
    {
        return false;
    }
}
