/*
 * Runs a messenger client that talks to the server only through HTTP requests to a gateway. A
 * worker thread in run waits for login, then keeps draining pairs of request type and encoded
 * bytes. One queue serves the notification server, and each chat-session Bundle has its own list
 * and message buffer; every item is sent by sendHttpRequest. Each response body is read line by
 * line from the shared inputStream field and handed to processServerLines (sign-in handshake,
 * contact-list sync, presence, redirects, invitations) or processSessionInput (chat-session
 * commands). Contacts and groups sit in static tables shared by every instance. The public command
 * methods only queue Packet bytes and report to the listener through numbered events, while
 * network I/O happens on the run thread.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class MsnClient
        extends Worker
{
    /**
     * Slot 0 always holds this client itself (reset adds it), and the Bundle chat sessions follow,
     * so every scan starts at index 1. Other threads add and remove entries, so access is
     * synchronized on this vector.
     */
    private Vector chatSessions;
    /**
     * Round-robin cursor used by run to pick the next session. It starts at 1 to skip the client's
     * own slot and wraps back to 1 when it passes the end.
     */
    private int sessionIndex;
    /**
     * Gateway session id of the notification connection, taken from the response header by
     * updateSessionHost and sent with every later command or poll. Run treats null as having no
     * session to log out of.
     */
    private String sessionId;
    /**
     * Host that notification requests go to. Reset restores the default, and the response header
     * or an NS redirect replaces it.
     */
    private String gatewayHost;
    /**
     * Flat queue of alternating Byte type and byte[] body for the notification server. Run always
     * removes two elements at once, so producers must add them as a pair under the same lock.
     */
    private Vector pendingQueue;
    /**
     * Time of the last header update from the notification server. Run sends an idle poll once
     * more than 4000 ms have passed.
     */
    private long lastSendTime;
    /**
     * True from login until setRunning or a server-side logout. The inner loop in run keeps going
     * while it is set.
     */
    private boolean connected;
    /**
     * Set when the server ended the session (OUT, or a failed ticket exchange), so that run
     * neither sends its own OUT nor raises event 27 afterwards.
     */
    private boolean disconnected;
    /**
     * Session waiting for the server's switchboard redirect. While it is non-null, attachSession
     * and openSession start no new request, because handleRedirect hands the next XFR reply to
     * this session.
     */
    private Bundle focusedSession;
    /**
     * Session that run serves first on one of every three turns. Sending a message sets it, so
     * replies on that chat are fetched sooner.
     */
    private Bundle preferredSession;
    /**
     * Request kinds; their byte values match the case labels of sendHttpRequest (1, 2, 3, 4 and
     * 5). TYPE_MESSAGE has no case there: enqueuePayload diverts it into a bundle's byte buffer,
     * which run later sends as a single TYPE_COMMAND request.
     */
    private static final Byte TYPE_VERSION;
    private static final Byte TYPE_NS;
    private static final Byte TYPE_TWN;
    private static final Byte TYPE_POLL;
    private static final Byte TYPE_COMMAND;
    private static final Byte TYPE_MESSAGE;
    /**
     * Set when USR answers OK. Run's shutdown sends OUT and leaves the chats only if this is true.
     */
    private boolean signedIn;
    /**
     * Challenge taken from a USR TWN reply. sendHttpRequest passes it to requestPassportTicket and
     * then clears it.
     */
    private String passportTicket;
    /**
     * Contact count announced by SYN. Sign-in completes when loadedCount, which counts LST lines,
     * reaches it.
     */
    private int expectedCount;
    private int loadedCount;
    /**
     * Group count announced by SYN, compared with receivedCount, which counts LSG lines, when the
     * list has no contacts.
     */
    private int pendingCount;
    private int receivedCount;
    /**
     * Incremented before each command by createCommand or resetCommandArgs. The instance
     * initializer sets it to 1, so the first command carries 2.
     */
    private long transactionId;
    /**
     * Reused argument vector. resetCommandArgs empties it and puts a fresh transaction id in slot
     * 0 before a handler adds its arguments.
     */
    private Vector commandArgs;
    /**
     * Single parser shared by all handlers. Nested calls overwrite its fields, so handlers parse
     * the line again before reading fields they rely on.
     */
    private ParsedLine parser;
    private StringBuffer urlBuilder;
    /**
     * Stream of the response being processed. sendHttpRequest sets it around each read and clears
     * it afterwards, and readResponse reads from it, so all reads happen on the thread that made
     * the request.
     */
    private InputStream inputStream;
    private static int lastGroupIndex;
    /**
     * Each entry is a Vector of [Integer position, String id, String name]. Entry 0 is the default
     * group that reset(true) adds.
     */
    public static Vector groupList;
    /**
     * Contacts whose status byte is 2 or 3 are kept in this table, and every other status in
     * allowedContacts. Each value is a Vector of [login, nickname, Byte status, byte[] group
     * positions, Byte list flags, Boolean].
     */
    private static Hashtable otherContacts;
    private static Hashtable allowedContacts;

    /**
     * Boxed type constants are created once, so enqueuePayload can recognise TYPE_MESSAGE by
     * reference. The contact tables start with a capacity of 75.
     */
    static
    {
        TYPE_VERSION = new Byte((byte) 1);
        TYPE_NS = new Byte((byte) 2);
        TYPE_TWN = new Byte((byte) 5);
        TYPE_POLL = new Byte((byte) 4);
        TYPE_COMMAND = new Byte((byte) 3);
        TYPE_MESSAGE = new Byte((byte) 8);
        MsnClient.groupList = new Vector();
        MsnClient.otherContacts = new Hashtable(75);
        MsnClient.allowedContacts = new Hashtable(75);
    }

    /**
     * Registers this instance in Bundle's static codec field, prepares the reusable URL buffer,
     * parser and argument vector, and then calls reset(true), which creates the session list with
     * this client in slot 0 and the default group.
     */
    public MsnClient() {
        super((byte) 1, AppUtil.uiStrings[AppUtil.getLanguageIndex()][98]);
        Bundle.codec = this;
        this.urlBuilder = new StringBuffer();
        this.urlBuilder.ensureCapacity(128);
        this.parser = new ParsedLine();
        this.commandArgs = new Vector(5);
        this.reset(true);
    }

    /**
     * Null is always accepted and clears the preference. A non-null session is ignored unless it
     * is already in chatSessions, so run never serves a bundle that was never registered.
     */
    public final void setPreferredSession(final Bundle preferredSession) {
        if (preferredSession != null) {
            synchronized (this.chatSessions) {
                if (this.chatSessions.indexOf(preferredSession) == -1) {
                    return;
                }
            }
        }
        this.preferredSession = preferredSession;
    }

    public final int getGroupCount() {
        return MsnClient.groupList.size();
    }

    public final String getName() {
        return super.nickname;
    }

    /**
     * Reports whether any chat session (index 1 onward) has its Item enabled flag set. The
     * client's own slot is skipped.
     */
    public final boolean hasActiveSession() {
        synchronized (this.chatSessions) {
            for (int i = 1, size = this.chatSessions.size(); i < size; ++i) {
                if (((Item) this.chatSessions.elementAt(i)).enabled) {
                    return true;
                }
            }
        }
        return false;
    }

    public final String getDisplayName(String s) {
        return getContactNickname(s);
    }

    /**
     * Looks in allowedContacts first and then otherContacts, and reads element 2 of the contact
     * vector. An unknown key yields 2, which getStatusCode maps to "FLN".
     */
    public final byte getStatus(final String key) {
        byte status = 2;
        Vector vector;
        if ((vector = (Vector) MsnClient.allowedContacts.get(key)) == null) {
            vector = (Vector) MsnClient.otherContacts.get(key);
        }
        if (vector != null) {
            status = ((Byte) vector.elementAt(2)).byteValue();
        }
        return status;
    }

    /**
     * True selects allowedContacts, false selects otherContacts. The live static tables are
     * returned, not copies.
     */
    public final Hashtable getContactTable(final boolean b) {
        if (b) {
            return MsnClient.allowedContacts;
        }
        return MsnClient.otherContacts;
    }

    public final String getLabel(int index) {
        return getGroupName(index);
    }

    /**
     * For a given bundle, returns whether it still has unsent message bytes. For null, returns
     * whether any chat session has some.
     */
    public final boolean handleEvent(final Item item) {
        final Bundle bundle;
        if ((bundle = (Bundle) item) != null) {
            if (bundle.buffer.size() != 0) {
                return true;
            }
            return false;
        }
        else {
            synchronized (this.chatSessions) {
                for (int i = 1, size = this.chatSessions.size(); i < size; ++i) {
                    final Bundle session;
                    if ((session = (Bundle) this.chatSessions.elementAt(i)).buffer.size() != 0) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    /**
     * With true, the static contact and group tables are also emptied, and the default group is
     * re-added with the same UI string as both id and name. Both modes rebuild chatSessions with
     * only this client, empty the notification queue, drop the session choices, and restore the
     * default gateway host; sessionId is left as it is.
     */
    private void reset(final boolean b) {
        if (b) {
            MsnClient.otherContacts.clear();
            MsnClient.allowedContacts.clear();
            MsnClient.groupList.removeAllElements();
            final String s;
            MsnClient.addGroup(s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][133], s);
        }
        this.focusedSession = null;
        this.preferredSession = null;
        this.sessionIndex = 1;
        if (this.chatSessions == null) {
            this.chatSessions = new Vector(20);
        }
        else {
            this.chatSessions.removeAllElements();
        }
        this.chatSessions.addElement(this);
        if (this.pendingQueue == null) {
            this.pendingQueue = new Vector(5);
        }
        synchronized (this.pendingQueue) {
            this.pendingQueue.setSize(0);
        }
        this.running = false;
        this.signedIn = false;
        this.gatewayHost = "gateway.messenger.hotmail.com";
    }

    /**
     * Clears everything through reset(true), stores the credentials, and wakes run, which is
     * waiting on lock. Run then queues the VER line that starts the sign-in.
     */
    public final void login(final String account, final String password) {
        this.reset(true);
        super.account = account;
        this.password = password;
        this.disconnected = false;
        this.connected = true;
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }

    /**
     * Clears the account and connected, so run's inner loop stops once no queued item remains.
     * With true it also sets stopped and wakes run, so the outer loop ends.
     */
    public final void setRunning(final boolean stopRequested) {
        super.account = null;
        this.connected = false;
        if (stopRequested) {
            this.stopped = true;
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
        }
    }

    /**
     * ensureConnected returns true when the client is not online, after raising event 1. Listed
     * contacts are refused, and the user's own account raises event 2 with 32. Otherwise two
     * Packet code-17 commands are queued, one with "FL N=" and "F=" and one with "AL N=", each
     * with its own transaction id, and true is returned.
     */
    public final boolean register(final String contact, final String group) {
        if (this.ensureConnected()) {
            return false;
        }
        if (isContactListed(contact)) {
            return false;
        }
        if (contact.equals(super.account)) {
            this.listener.handleEvent((byte) 2, new Integer(32));
            return false;
        }
        Vector command = this.createCommand();
        command.addElement(new StringBuffer().append("FL N=").append(contact)
                                            .toString());
        command.addElement(new StringBuffer().append("F=").append(contact)
                .toString());
        Packet protocolEncoder = new Packet();
        protocolEncoder.encode(17, command);
        this.sendCommand(MsnClient.TYPE_COMMAND, protocolEncoder, null);
        command = this.createCommand();
        command.addElement(new StringBuffer().append("AL N=").append(contact)
                                             .toString());
        (protocolEncoder = new Packet()).encode(17, command);
        this.sendCommand(MsnClient.TYPE_COMMAND, protocolEncoder, null);
        return true;
    }

    /**
     * Sends list entry "FL" with the stored login, which is an empty string for an unknown key.
     * The entry is then dropped from whichever table holds it, and event 9 asks the listener to
     * refresh.
     */
    public final boolean removeContact(final String contact, final String group) {
        if (this.ensureConnected()) {
            return false;
        }
        this.sendListEntry("FL", getContactLogin(contact));
        Vector vector;
        if ((vector = (Vector) MsnClient.allowedContacts.get(contact)) == null) {
            MsnClient.otherContacts.remove(contact);
        }
        else {
            MsnClient.allowedContacts.remove(contact);
        }
        this.listener.handleEvent((byte) 9, null);
        return true;
    }

    /**
     * True stores list flags 4 and sends an AL entry; false stores flags 2 and sends a BL entry.
     * The contact must be in one of the tables, because setBlockFlag dereferences its vector
     * without a check.
     */
    public final boolean setAllowed(final String s, final boolean b) {
        if (this.ensureConnected()) {
            return false;
        }
        if (b) {
            this.setBlockFlag(s, true);
            this.sendListEntry("AL", s);
        }
        else {
            this.setBlockFlag(s, false);
            this.sendListEntry("BL", s);
        }
        return true;
    }

    /**
     * Queues Packet code 17 with a list name and an "N=" argument. REM handling uses it to re-add
     * a removed contact to the other list.
     */
    private void sendNickname(final String s, final String s2) {
        final Vector vector = this.createCommand();
        vector.addElement(s);
        vector.addElement(new StringBuffer().append("N=").append(s2).toString
                ());
        final Packet protocolEncoder = new Packet();
        protocolEncoder.encode(17, vector);
        this.sendCommand(MsnClient.TYPE_COMMAND, protocolEncoder, null);
    }

    /**
     * Queues Packet code 18 with a list name and a value.
     */
    private void sendListEntry(final String s, final String s2) {
        final Vector vector = this.createCommand();
        vector.addElement(s);
        vector.addElement(s2);
        final Packet protocolEncoder = new Packet();
        protocolEncoder.encode(18, vector);
        this.sendCommand(MsnClient.TYPE_COMMAND, protocolEncoder, null);
    }

    public final boolean isBlockedContact(final String s) {
        return hasBlockFlag(s);
    }

    /**
     * For a contact whose status is 2 (offline or unknown), the bundle only takes the new key and
     * requests a switchboard. Otherwise it requests one only when the bundle is idle (state 0),
     * then queues Packet code 12 with the label. Because the type is TYPE_MESSAGE, the bytes go
     * into the bundle buffer and are sent once the session is ready.
     */
    public final void setSessionName(final Bundle bundle, final String label) {
        if (this.getStatus(bundle.key) == 2) {
            bundle.key = label;
            this.attachSession(bundle);
            return;
        }
        if (bundle.state == 0) {
            this.attachSession(bundle);
        }
        final Vector vector = this.createCommand();
        vector.addElement(label);
        final Packet protocolEncoder = new Packet();
        protocolEncoder.encode(12, vector);
        this.sendCommand(MsnClient.TYPE_MESSAGE, protocolEncoder, bundle);
    }

    /**
     * Closes a chat. A bundle in state 4 or state 0 is only removed from the list. Otherwise
     * unsent bytes are dropped, the state becomes 3 and Packet code 99 is queued. The closing flag
     * then lets run remove the bundle once its queues are empty.
     */
    public final void dispatch(final Item item) {
        final Bundle bundle;
        if ((bundle = (Bundle) item) == null) {
            return;
        }
        synchronized (this.chatSessions) {
            if (bundle.state == 4) {
                this.chatSessions.removeElement(bundle);
                return;
            }
            if (this.focusedSession == bundle) {
                this.focusedSession = null;
            }
            if (this.preferredSession == bundle) {
                this.preferredSession = null;
            }
        }
        if (bundle.state == 0) {
            synchronized (this.chatSessions) {
                this.chatSessions.removeElement(bundle);
                return;
            }
        }
        synchronized (bundle.buffer) {
            if (bundle.buffer.size() != 0) {
                bundle.buffer.reset();
            }
        }
        bundle.state = 3;
        final Vector command = this.createCommand();
        final Packet protocolEncoder = new Packet();
        protocolEncoder.encode(99, command);
        this.sendCommand(MsnClient.TYPE_COMMAND, protocolEncoder, bundle);
        bundle.closing = true;
    }

    /**
     * Each pass of the outer loop is one login. The inner loop sends at most one notification item
     * or idle poll per iteration, then serves one chat session: its message buffer, one queued
     * list item or poll, and its buffer again. When the inner loop ends, a signed-in session is
     * logged out, and reset(false) keeps the contact tables.
     */
    public final void run() {
        int size = 0;
        Byte type = null;
        byte[] data = null;
        while (!this.stopped) {
            int waitType;
            synchronized (this.lock) {
                try {
                    this.lock.wait();
                    this.pendingQueue.removeAllElements();
                    // Any earlier queued items are discarded, and the protocol version line goes
                    // out first on every new login.
                    this.sendPayload(MsnClient.TYPE_VERSION, "VER 0 MSNP10 MSNP9 CVR0\r\n".getBytes(), null);
                }
                catch (InterruptedException ex) {
                }
                waitType = 0;
            }
            // size keeps the last queue or buffer size found, so after connected drops the loop
            // still runs while the previous check found pending data.
            while (this.connected || size > 0) {
                try {
                    synchronized (this.pendingQueue) {
                        // More than one element means a full type and body pair is available.
                        if ((size = this.pendingQueue.size()) > 1) {
                            type = (Byte) this.pendingQueue.elementAt(0);
                            data = (byte[]) this.pendingQueue.elementAt(1);
                            this.pendingQueue.removeElementAt(0);
                            this.pendingQueue.removeElementAt(0);
                        }
                    }
                    if (this.connected || size > 0) {
                        if (size > 1) {
                            this.sendHttpRequest(type, data, this.sessionId, this.gatewayHost, this);
                        }
                        else {
                            // An idle poll is sent only once the client is online (running), and
                            // only after 4000 ms with no header update. During sign-in, polls are
                            // queued explicitly instead.
                            if (System.currentTimeMillis() - this.lastSendTime > 4000L && this.running) {
                                this.sendHttpRequest(MsnClient.TYPE_POLL, null, this.sessionId, this.gatewayHost, this);
                            }
                        }
                        if (this.connected || size > 0) {
                            Bundle bundle;
                            synchronized (this.chatSessions) {
                                // Only the client's own slot is present, so there is no chat to
                                // serve and the loop restarts.
                                if (this.chatSessions.size() <= 1) {
                                    continue;
                                }
                                if (this.sessionIndex >= this.chatSessions.size()) {
                                    this.sessionIndex = 1;
                                }
                                bundle = (Bundle) this.chatSessions.elementAt(this.sessionIndex++);
                            }
                            // every third turn serves the preferred and then the focused session first
                            switch (waitType) {
                                case 0:
                                    if (this.preferredSession != null) {
                                        bundle = this.preferredSession;
                                    }
                                    waitType++;
                                    break;
                                case 1:
                                    if (this.focusedSession != null) {
                                        bundle = this.focusedSession;
                                    }
                                    waitType++;
                                    break;
                                case 2:
                                    waitType = 0;
                                    break;
                                default:
                                    break;
                            }
                            // Sessions in state 0 are dropped from the list instead of being
                            // served.
                            if (bundle.state == 0) {
                                synchronized (this.chatSessions) {
                                    this.chatSessions.removeElement(bundle);
                                    continue;
                                }
                            }
                            // Buffered message bytes are flushed only when the session is ready
                            // (state 2) and has at least one participant. All writes made so far
                            // go out together in one TYPE_COMMAND request.
                            if (bundle.state == 2 && bundle.values.size() > 0) {
                                if ((size = bundle.buffer.size()) > 0) {
                                    synchronized (bundle.buffer) {
                                        data = bundle.buffer.toByteArray();
                                        bundle.buffer.reset();
                                    }
                                    this.sendHttpRequest(MsnClient.TYPE_COMMAND, data, bundle.sessionId, bundle.host, bundle);
                                }
                                else if (bundle.closing) {
                                    synchronized (this.chatSessions) {
                                        this.chatSessions.removeElement(bundle);
                                    }
                                }
                            }
                            if (this.connected || size > 0) {
                                synchronized (bundle.list) {
                                    // The list holds type and body pairs like the notification
                                    // queue, so two elements are removed together.
                                    if ((size = bundle.list.size()) > 1) {
                                        type = (Byte) bundle.list.elementAt(0);
                                        data = (byte[]) bundle.list.elementAt(1);
                                        bundle.list.removeElementAt(0);
                                        bundle.list.removeElementAt(0);
                                    }
                                }
                                if (size > 1) {
                                    this.sendHttpRequest(type, data, bundle.sessionId, bundle.host, bundle);
                                }
                                else if (bundle.closing) {
                                    synchronized (this.chatSessions) {
                                        this.chatSessions.removeElement(bundle);
                                    }
                                }
                                else {
                                    // A session with nothing queued is polled after 5000 ms
                                    // without a header update, which is how incoming chat lines
                                    // arrive.
                                    if (System.currentTimeMillis() - bundle.timestamp > 5000L) {
                                        this.sendHttpRequest(MsnClient.TYPE_POLL, null, bundle.sessionId, bundle.host, bundle);
                                    }
                                }
                                if (this.connected || size > 0) {
                                    // Checks the buffer a second time, so message bytes written
                                    // while the list request was in flight go out in the same
                                    // iteration.
                                    if (bundle.state == 2 && bundle.values.size() > 0) {
                                        if ((size = bundle.buffer.size()) > 0) {
                                            synchronized (bundle.buffer) {
                                                data = bundle.buffer.toByteArray();
                                                bundle.buffer.reset();
                                            }
                                            this.sendHttpRequest(MsnClient.TYPE_COMMAND, data, bundle.sessionId, bundle.host, bundle);
                                            continue;
                                        }
                                        if (bundle.closing) {
                                            synchronized (this.chatSessions) {
                                                this.chatSessions.removeElement(bundle);
                                            }
                                        }
                                    }
                                    continue;
                                }
                            }
                        }
                    }
                }
                catch (IndexOutOfBoundsException ex) {
                    // An index error resets the round-robin cursor to the first session. Any other
                    // throwable is ignored, and the loop goes on.
                    this.sessionIndex = 1;
                    continue;
                }
                catch (Throwable t) {
                    continue;
                }
                // Reached only when a pass ends without a continue, that is when connected is
                // false and no queued data was found.
                break;
            }
            // The orderly logout runs only if the server did not end the session itself. OUT is
            // sent to the gateway directly, and each ready chat is left.
            if (!this.disconnected && this.sessionId != null && this.signedIn) {
                this.listener.handleEvent((byte) 26, null);
                this.sendHttpRequest(MsnClient.TYPE_COMMAND, "OUT\r\n".getBytes(), this.sessionId, this.gatewayHost, this);
                this.leaveAllSessions();
                this.sessionId = null;
            }
            // Event 27 reports the end of a session that the user ended, not the server.
            if (!this.disconnected) {
                this.listener.handleEvent((byte) 27, null);
            }
            this.reset(false);
        }
    }

    /**
     * For each ready session (state 2), sends OUT directly rather than queuing it, then marks the
     * session idle and closing so that run later drops it. Sessions in other states are left as
     * they are.
     */
    public final void leaveAllSessions() {
        final int size = this.chatSessions.size();
        this.focusedSession = null;
        this.preferredSession = null;
        for (int i = 1; i < size; ++i) {
            final Bundle bundle;
            if ((bundle = (Bundle) this.chatSessions.elementAt(i)).state == 2) {
                this.sendHttpRequest(MsnClient.TYPE_COMMAND, "OUT\r\n".getBytes(), bundle.sessionId, bundle.host, bundle);
                bundle.state = 0;
                bundle.closing = true;
            }
        }
    }

    /**
     * The MSG header's field 3 gives the payload size in bytes, and exactly that many bytes are
     * read, so the stream is left at the next command line. For a body with "Content-Type:
     * text/plain", the character after the first '/' is 'p'. The text after the blank line is
     * URL-decoded and sent with event 10 as [bundle, nickname, text, sender].
     */
    private void handleMsgCommand(final String s, final Bundle bundle) {
        this.parser.parse(s);
        final int length = Integer.parseInt(this.parser.getField(3));
        String body;
        try {
            body = AppUtil.decodeUtf8(this.readResponse(false, length), 0, length);
        }
        catch (IOException ex) {
            body = "";
        }
        final int slash = body.indexOf("/");
        // only "text/plain" bodies are chat messages
        if (body.charAt(slash + 1) == 'p') {
            final int start = body.indexOf("\r\n\r\n") + 4;
            final String sender = this.parser.getField(1);
            final String nickname = AppUtil.urlDecode(this.parser.getField(2));
            final String text = AppUtil.urlDecode(body.substring(start));
            final Vector vector = new Vector();
            vector.addElement(bundle);
            vector.addElement(nickname);
            vector.addElement(text);
            vector.addElement(sender);
            // A message arriving on a closing session (state 3) raises event 16 first. A
            // multi-party session (kind 1) then moves to state 4, which dispatch and
            // sendChatMessage treat as finished.
            if (bundle.state == 3) {
                this.listener.handleEvent((byte) 16, bundle);
                if (bundle.kind == 1) {
                    bundle.state = 4;
                }
            }
            this.listener.handleEvent((byte) 10, vector);
            return;
        }
        body.charAt(slash + 10);
    }

    /**
     * Reads CRLF-terminated lines until the stream ends. The last two bytes are cut off before
     * decoding, and a line shorter than three characters stops processing. The first three
     * characters select the handler, and unknown commands are skipped.
     */
    private void processSessionInput(final Bundle bundle) {
        byte[] responseBody;
        while ((responseBody = this.readResponse(true, 0)) != null) {
            String decodeUtf8;
            try {
                decodeUtf8 = AppUtil.decodeUtf8(responseBody, 0, responseBody.length - 2);
            }
            catch (IOException ex) {
                decodeUtf8 = "";
            }
            if (decodeUtf8.length() < 3) {
                return;
            }
            this.parser.parse(decodeUtf8);
            final String substring = decodeUtf8.substring(0, 3);
            if (substring.compareTo("MSG") == 0) {
                this.handleMsgCommand(decodeUtf8, bundle);
            }
            else {
                if (substring.compareTo("USR") == 0) {
                    this.handleAuthResponse(decodeUtf8, bundle);
                    continue;
                }
                // The first joiner makes the chat ready for the listener (event 16) and clears the
                // pending focus. A later joiner turns it into a multi-party chat (kind 1) and
                // raises event 17 with [bundle, decoded name, login]. Event 11 follows in both
                // cases.
                if (substring.compareTo("JOI") == 0) {
                    this.parser.parse(decodeUtf8);
                    bundle.addValue(this.parser.getField1());
                    if (bundle.valueCount() == 1) {
                        this.focusedSession = null;
                        this.listener.handleEvent((byte) 16, bundle);
                    }
                    else {
                        bundle.kind = 1;
                        final Vector vector = new Vector();
                        vector.addElement(bundle);
                        vector.addElement(this.parser.getDecodedField2());
                        vector.addElement(this.parser.getField1());
                        this.listener.handleEvent((byte) 17, vector);
                    }
                    this.listener.handleEvent((byte) 11, bundle);
                }
                else if (substring.compareTo("IRO") == 0) {
                    this.parser.parse(decodeUtf8);
                    bundle.addValue(this.parser.getField4());
                    bundle.state = 2;
                    if (bundle.valueCount() == 1) {
                        this.listener.handleEvent((byte) 16, bundle);
                    }
                }
                else if (substring.compareTo("ANS") == 0) {
                    bundle.state = 2;
                }
                else {
                    if (substring.compareTo("BYE") != 0) {
                        continue;
                    }
                    this.handleBye(decodeUtf8, bundle);
                }
            }
        }
    }

    /**
     * Removes the leaving participant. If one remains, the bundle is re-keyed to that participant.
     * If none remain, the state becomes 0, so run drops the bundle and no event is raised.
     * Otherwise event 19 reports [bundle, display name, login].
     */
    private void handleBye(final String s, final Bundle bundle) {
        this.parser.parse(s);
        final String field1Alt;
        bundle.removeValue(field1Alt = this.parser.getField1());
        if (bundle.valueCount() == 1) {
            bundle.key = (String) bundle.values.elementAt(0);
        }
        if (bundle.valueCount() == 0) {
            bundle.state = 0;
            return;
        }
        final String displayName = this.getDisplayName(field1Alt);
        final Vector vector = new Vector();
        vector.addElement(bundle);
        vector.addElement(displayName);
        vector.addElement(field1Alt);
        this.listener.handleEvent((byte) 19, vector);
    }

    /**
     * On OK, the participant list is cleared and Packet code 12 with the bundle's key is queued to
     * the bundle's own list, not its message buffer, and the session becomes ready. Any other
     * answer marks it idle, so run drops it.
     */
    private void handleAuthResponse(final String s, final Bundle bundle) {
        this.parser.parse(s);
        if (this.parser.getField2().equals("OK")) {
            bundle.values.setSize(0);
            this.resetCommandArgs();
            this.commandArgs.addElement(bundle.key);
            final Packet protocolEncoder = new Packet();
            protocolEncoder.encode(12, this.commandArgs);
            this.sendCommand(MsnClient.TYPE_COMMAND, protocolEncoder, bundle);
            bundle.state = 2;
            return;
        }
        bundle.state = 0;
    }

    /**
     * Returns the running flag, which markOnline sets after the contact list has been loaded.
     */
    public final boolean isConnected() {
        return this.running;
    }

    /**
     * Returns true when the client is not online, after raising event 1 with 29. Callers abort on
     * true.
     */
    private boolean ensureConnected() {
        if (!this.running) {
            this.listener.handleEvent((byte) 1, new Integer(29));
            return true;
        }
        return false;
    }

    /**
     * Return codes: 4 when offline (event 25) or when a one-to-one chat targets a listed contact
     * with status 2 (event 20); 3 for a finished session (state 4); 2 for a null bundle or empty
     * text; 5 when encoding fails; 0 when the message is queued.
     */
    public final int sendChatMessage(final Bundle bundle, final String text) {
        if (!this.running) {
            final Vector vector = new Vector();
            vector.addElement(bundle);
            vector.addElement("you");
            vector.addElement(bundle.key);
            this.listener.handleEvent((byte) 25, vector);
            return 4;
        }
        if (bundle != null && text != null && text.length() != 0) {
            if (bundle.state == 4) {
                return 3;
            }
            if (bundle.valueCount() < 2 && isContactListed(bundle.key) && this.getStatus(bundle.key) == 2) {
                final String displayName = this.getDisplayName(bundle.key);
                final Vector vector = new Vector();
                vector.addElement(bundle);
                vector.addElement(displayName);
                vector.addElement(bundle.key);
                this.listener.handleEvent((byte) 20, vector);
                return 4;
            }
            try {
                // The MIME header block is 132 bytes, so the text "hi" gives a length of 134 on
                // the MSG line. The count is in UTF-8 bytes, not characters, and uses the current
                // transaction id without advancing it.
                final byte[] encodeUtf8 = AppUtil.encodeUtf8(new StringBuffer().append("MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\nX-MMS-IM-Format: FN=Microsoft%20Sans%20Serif; EF=; CO=0; CS=0; PF=22\r\n\r\n").append(text).toString());
                final ByteArrayOutputStream stream = new ByteArrayOutputStream(128);
                stream.write("MSG ".getBytes());
                stream.write(String.valueOf(this.transactionId).getBytes());
                stream.write(" N ".getBytes());
                stream.write(String.valueOf(encodeUtf8.length).getBytes());
                stream.write("\r\n".getBytes());
                stream.write(encodeUtf8);
                final byte[] byteArray = stream.toByteArray();
                final Packet protocolEncoder = new Packet();
                protocolEncoder.setBinaryPayload(byteArray);
                this.sendCommand(MsnClient.TYPE_MESSAGE, protocolEncoder, bundle);
                // The session becomes the preferred one so run serves it first. An idle session
                // also requests a switchboard, and the buffered message waits until that session
                // is ready.
                this.preferredSession = bundle;
                if (bundle.state == 0) {
                    this.attachSession(bundle);
                }
                return 0;
            }
            catch (IOException ex) {
                return 5;
            }
        }
        return 2;
    }

    /**
     * Marks the client online and raises event 2 with 0.
     */
    private void markOnline() {
        this.running = true;
        this.listener.handleEvent((byte) 2, new Integer(0));
    }

    /**
     * Handles notification-server lines until the stream ends or an empty response comes back. A
     * line whose first three characters parse to a number is passed to handleErrorCode; for
     * example "911 ..." raises its event and is then skipped, because no table entry matches. The
     * listener gets the status text (event 21) and a progress percentage (event 0) when a step
     * sets progress and an account is still set.
     */
    private void processServerLines() {
        int progress = -1;
        byte[] responseBody;
        while ((responseBody = this.readResponse(true, 0)) != null) {
            if (responseBody.length == 0) {
                return;
            }
            String decodeUtf8;
            try {
                decodeUtf8 = AppUtil.decodeUtf8(responseBody, 0, responseBody.length - 2);
            }
            catch (IOException ex) {
                decodeUtf8 = "";
            }
            if (decodeUtf8.length() < 3) {
                break;
            }
            this.parser.parse(decodeUtf8);
            final String substring = decodeUtf8.substring(0, 3);
            try {
                if (Integer.parseInt(substring) != 0) {
                    this.handleErrorCode(decodeUtf8);
                }
            }
            catch (Exception ex) {
            }
            // each command name is followed by its dispatch number
            int index;
            // For "LST", indexOf finds position 10 and the next ';' is at 14, so substring(13, 14)
            // gives case 2. Two-digit numbers such as "RNG10;" come out the same way.
            if ((index = "GTC0;LSG1;LST2;VER3;CVR4;USR5;PSP6;MSG7;SYN8;CHL9;RNG10;INF11;XFR12;CHG13;QNG14;ILN15;NLN16;FLN17;REM18;ADC19;PRP20;OUT21;".indexOf(substring)) == -1) {
                continue;
            }
            final int end = "GTC0;LSG1;LST2;VER3;CVR4;USR5;PSP6;MSG7;SYN8;CHL9;RNG10;INF11;XFR12;CHG13;QNG14;ILN15;NLN16;FLN17;REM18;ADC19;PRP20;OUT21;".indexOf(";", index);
            try {
                String s = "";
                final int command = Integer.parseInt("GTC0;LSG1;LST2;VER3;CVR4;USR5;PSP6;MSG7;SYN8;CHL9;RNG10;INF11;XFR12;CHG13;QNG14;ILN15;NLN16;FLN17;REM18;ADC19;PRP20;OUT21;".substring(index + 3, end));
                // Each command starts with a fresh argument vector carrying a new transaction id,
                // even when it sends nothing.
                this.resetCommandArgs();
                final Packet protocolEncoder = new Packet();
                boolean send = false;
                switch (command) {
                    case 0:
                    case 11:
                    case 13:
                        break;
                    // Groups count toward sign-in. If the list has no contacts, the client goes
                    // online once as many LSG lines as SYN announced have arrived.
                    case 1: {
                        if (!this.connected) {
                            break;
                        }
                        final String groupName = AppUtil.urlDecode(this.parser.getGroupName());
                        addGroup(this.parser.getGroupId(), groupName);
                        s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][75];
                        ++this.receivedCount;
                        if (this.expectedCount == 0 && this.receivedCount == this.pendingCount) {
                            this.markOnline();
                        }
                        break;
                    }
                    case 2: {
                        if (!this.connected) {
                            break;
                        }
                        // Only flagged lines are stored. New contacts start with status 2, so they
                        // sit in otherContacts until a presence line arrives; group ids from the
                        // trailing list become positions.
                        if (this.parser.isFlagSet()) {
                            final String[] trailingList;
                            final byte[] contactIndexes = buildContactIndexes(trailingList = this.parser.getTrailingList());
                            String nickname;
                            try {
                                nickname = AppUtil.urlDecode(this.parser.getFlaggedField2());
                            }
                            catch (Throwable t) {
                                nickname = this.parser.getField1Stripped();
                            }
                            storeContact(this.parser.getField1Stripped(), this.parser.getConditionalField3(), nickname, (byte) 2, contactIndexes, this.parser.getParsedByte());
                        }
                        ++this.loadedCount;
                        // Progress is reported only when bits 0, 2 and 4 of the count are clear,
                        // for example 8, 10 or 32, which thins the updates. The percentage is 40 +
                        // loaded × 60 / expected, so 30 of 60 gives 70.
                        if ((this.loadedCount & 0x15) == 0) {
                            progress = 40 + this.loadedCount * 60 / this.expectedCount;
                            s = new StringBuffer().append(AppUtil.uiStrings[AppUtil.getLanguageIndex()][45]).append(Integer.toString(this.loadedCount)).append("/").append(Integer.toString(this.expectedCount)).toString();
                            System.gc();
                        }
                        else {
                            progress = -1;
                        }
                        // After the last contact, the client reports 100 %, queues its own "NLN"
                        // presence and goes online.
                        if (this.loadedCount == this.expectedCount) {
                            this.listener.handleEvent((byte) 21, s);
                            this.listener.handleEvent((byte) 0, new Integer(100));
                            progress = 100;
                            this.sendUserPresence(getStatusCode((byte) 1));
                            progress = -1;
                            this.markOnline();
                        }
                        break;
                    }
                    // The VER reply is answered with Packet code 8 carrying the account, and the
                    // CVR reply with code 3 carrying the account.
                    case 3: {
                        this.commandArgs.addElement(super.account);
                        protocolEncoder.encode(8, this.commandArgs);
                        send = true;
                        progress = 10;
                        s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][76];
                        break;
                    }
                    case 4: {
                        this.commandArgs.addElement(super.account);
                        protocolEncoder.encode(3, this.commandArgs);
                        send = true;
                        progress = 15;
                        s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][76];
                        break;
                    }
                    // OK ends authentication and queues a poll to fetch the next lines. TWN stores
                    // the challenge in field 4 and queues TYPE_TWN, which sendHttpRequest turns
                    // into a ticket fetch and feeds back as a PSP line.
                    case 5: {
                        this.parser.parse(decodeUtf8);
                        final String field2;
                        if ((field2 = this.parser.getField2()).equals("OK")) {
                            this.signedIn = true;
                            progress = 35;
                            s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][77];
                            this.sendPayload(MsnClient.TYPE_POLL, (byte[]) null, null);
                            break;
                        }
                        if (field2.equals("TWN")) {
                            this.passportTicket = this.parser.getField4();
                            progress = 25;
                            s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][77];
                            this.sendPayload(MsnClient.TYPE_TWN, (byte[]) null, null);
                        }
                        break;
                    }
                    // PSP lines are produced locally by sendHttpRequest. A real ticket is sent
                    // with Packet code 15. "NULL" or an empty value aborts sign-in: all state is
                    // cleared, and disconnected is set so run skips its own logout, before event 1
                    // with 1.
                    case 6: {
                        if (super.account == null) {
                            break;
                        }
                        final String ticket;
                        if ((ticket = decodeUtf8.substring(4)).length() > 1 && ticket.compareTo("NULL") != 0) {
                            this.commandArgs.addElement(ticket);
                            protocolEncoder.encode(15, this.commandArgs);
                            send = true;
                            s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][77];
                            progress = 20;
                            break;
                        }
                        this.running = false;
                        this.signedIn = false;
                        this.disconnected = true;
                        this.connected = false;
                        synchronized (this.chatSessions) {
                            this.chatSessions.removeAllElements();
                        }
                        synchronized (this.pendingQueue) {
                            this.pendingQueue.removeAllElements();
                        }
                        this.listener.handleEvent((byte) 1, new Integer(1));
                        break;
                    }
                    // Before the client is online, each MSG from the server is answered with
                    // Packet code 7 and two "0" arguments.
                    case 7: {
                        this.handleMsgCommand(decodeUtf8, (Bundle) null);
                        if (!this.running) {
                            this.commandArgs.addElement(String.valueOf(0));
                            this.commandArgs.addElement(String.valueOf(0));
                            protocolEncoder.encode(7, this.commandArgs);
                            send = true;
                        }
                        break;
                    }
                    // SYN is handled only before the client is online. Field 4 gives the contact
                    // count and field 5 the group count. With no contacts, presence is sent at
                    // once; with neither contacts nor groups, the client goes online immediately.
                    case 8: {
                        if (!this.running) {
                            this.parser.parse(decodeUtf8);
                            this.expectedCount = this.parser.getIntField4();
                            this.loadedCount = 0;
                            this.pendingCount = this.parser.getIntField5();
                            this.receivedCount = 0;
                            progress = 40;
                            s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][75];
                            this.sendPayload(MsnClient.TYPE_POLL, (byte[]) null, null);
                            if (this.expectedCount == 0) {
                                this.sendUserPresence(getStatusCode((byte) 1));
                            }
                            if (this.expectedCount == 0 && this.pendingCount == 0) {
                                this.markOnline();
                                progress = -1;
                            }
                        }
                        break;
                    }
                    // The challenge in field 2 is joined with a fixed string and its MD5 hex
                    // digest is sent as Packet code 9. Those bytes are queued directly instead of
                    // through the send flag below.
                    case 9: {
                        this.parser.parse(decodeUtf8);
                        final String field2Value = this.parser.getField2();
                        final Md5 md5;
                        final String digest = (md5 = new Md5(new StringBuffer().append(field2Value).append("Q1P7W2E4J9R8U3S5").toString())).toHexString();
                        this.commandArgs.addElement("msmsgs@msnmsgr.com");
                        this.commandArgs.addElement("32\r\n");
                        this.commandArgs.addElement(digest);
                        protocolEncoder.encode(9, this.commandArgs);
                        this.sendPayload(MsnClient.TYPE_COMMAND, protocolEncoder.toBytes(), null);
                        break;
                    }
                    case 10: {
                        this.handleSessionInvite(decodeUtf8);
                        break;
                    }
                    case 12: {
                        this.handleRedirect(decodeUtf8);
                        break;
                    }
                    case 15: {
                        this.handleContactUpdate(decodeUtf8);
                        break;
                    }
                    case 16: {
                        s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][45];
                        this.handleContactStatus(decodeUtf8);
                        break;
                    }
                    case 17: {
                        this.handleContactRemove(decodeUtf8);
                        break;
                    }
                    // A removal from AL re-adds the login to BL, and a removal from BL re-adds it
                    // to AL.
                    case 18: {
                        this.parser.parse(decodeUtf8);
                        final String field3Raw;
                        if ((field3Raw = this.parser.getField3()) != "") {
                            if (this.parser.getField2().equals("AL")) {
                                this.sendNickname("BL", field3Raw);
                                break;
                            }
                            if (this.parser.getField2().equals("BL")) {
                                this.sendNickname("AL", field3Raw);
                            }
                        }
                        break;
                    }
                    // FL stores a not-yet-listed login with status 2, group position 0 and list
                    // flags 11, and raises event 5. BL and AL only update the flags of a known
                    // contact, and RL answers by adding the contact back through register.
                    case 19: {
                        this.parser.parse(decodeUtf8);
                        final String field3Stripped;
                        if ((field3Stripped = this.parser.getField3Stripped()).length() == 0) {
                            break;
                        }
                        if (this.parser.getField2().equals("FL")) {
                            try {
                                if (!isContactListed(this.parser.getConditionalField5())) {
                                    final byte[] contactIndexes = buildContactIndexes((String[]) null);
                                    storeContact(this.parser.getField3Stripped(), this.parser.getConditionalField5(), AppUtil.urlDecode(this.parser.getField4Stripped()), (byte) 2, contactIndexes, (byte) 11);
                                    this.listener.handleEvent((byte) 5, new Integer(0));
                                }
                                break;
                            }
                            catch (Exception ex) {
                                break;
                            }
                        }
                        if (this.parser.getField2().equals("BL")) {
                            this.setBlockFlag(field3Stripped, true);
                            break;
                        }
                        if (this.parser.getField2().equals("AL")) {
                            this.setAllowFlag(field3Stripped, true);
                            break;
                        }
                        if (this.parser.getField2().equals("RL")) {
                            this.register(this.parser.getField3Stripped(), "");
                        }
                        break;
                    }
                    case 20: {
                        this.parser.parse(decodeUtf8);
                        if (this.parser.getField1().compareTo("MFN") == 0) {
                            super.nickname = AppUtil.urlDecode(this.parser.getField2());
                        }
                        break;
                    }
                    // A server logout tears everything down. "OTH" reports 36 and "ERR" reports 3;
                    // the ERR case also covers the synthetic "OUT ERR" produced after a failed
                    // HTTP exchange. Any other OUT raises 29 only if the client was still
                    // connected.
                    case 21: {
                        final boolean wasConnected = this.connected;
                        this.disconnected = true;
                        this.connected = false;
                        this.running = false;
                        this.signedIn = false;
                        synchronized (this.chatSessions) {
                            this.chatSessions.removeAllElements();
                        }
                        synchronized (this.pendingQueue) {
                            this.pendingQueue.removeAllElements();
                        }
                        int intValue;
                        if (decodeUtf8.indexOf("OTH") >= 0) {
                            intValue = 36;
                        }
                        else if (decodeUtf8.indexOf("ERR") >= 0) {
                            intValue = 3;
                        }
                        else {
                            if (!wasConnected) {
                                break;
                            }
                            intValue = 29;
                        }
                        this.listener.handleEvent((byte) 1, new Integer(intValue));
                        break;
                    }
                    // Table commands with no case of their own, such as QNG, end up here. Their
                    // non-numeric prefix fails to parse inside handleErrorCode, and they are
                    // ignored.
                    default: {
                        this.handleErrorCode(decodeUtf8);
                        break;
                    }
                }
                if (send) {
                    this.sendCommand(MsnClient.TYPE_COMMAND, protocolEncoder, null);
                }
                if (progress != -1 && super.account != null) {
                    this.listener.handleEvent((byte) 21, s);
                    this.listener.handleEvent((byte) 0, new Integer(progress));
                    progress = -1;
                }
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Maps a three-digit server code to a listener event. Code 208 raises event 2, 403 is ignored,
     * and every other listed code raises event 1 with a message number. An unlisted code stores
     * the whole line in MsnController.lastError before raising event 1 with 31, and a non-numeric
     * prefix is ignored through the catch.
     */
    private void handleErrorCode(final String s) {
        if (s.length() < 3 || s == null) {
            return;
        }
        try {
            switch (Integer.parseInt(s.substring(0, 3))) {
                case 201:
                    this.listener.handleEvent((byte) 1, new Integer(30));
                    break;
                case 206:
                case 280:
                case 281:
                case 500:
                case 501:
                case 600:
                case 601:
                case 602:
                case 603:
                case 604:
                case 605:
                case 910:
                case 912:
                case 914:
                case 915:
                case 916:
                case 917:
                case 918:
                case 919:
                case 921:
                case 922:
                    this.listener.handleEvent((byte) 1, new Integer(3));
                    break;
                case 208:
                    this.listener.handleEvent((byte) 2, new Integer(27));
                    break;
                case 209:
                    this.listener.handleEvent((byte) 1, new Integer(11));
                    break;
                case 210:
                    this.listener.handleEvent((byte) 1, new Integer(12));
                    break;
                case 215:
                    this.listener.handleEvent((byte) 1, new Integer(13));
                    break;
                case 216:
                    this.listener.handleEvent((byte) 1, new Integer(14));
                    break;
                case 217:
                    this.listener.handleEvent((byte) 1, new Integer(15));
                    break;
                case 218:
                    this.listener.handleEvent((byte) 1, new Integer(16));
                    break;
                case 219:
                    this.listener.handleEvent((byte) 1, new Integer(17));
                    break;
                case 223:
                    this.listener.handleEvent((byte) 1, new Integer(18));
                    break;
                case 224:
                    this.listener.handleEvent((byte) 1, new Integer(19));
                    break;
                case 225:
                    this.listener.handleEvent((byte) 1, new Integer(20));
                    break;
                case 229:
                    this.listener.handleEvent((byte) 1, new Integer(21));
                    break;
                case 230:
                    this.listener.handleEvent((byte) 1, new Integer(22));
                    break;
                case 231:
                    this.listener.handleEvent((byte) 1, new Integer(23));
                    break;
                case 403:
                    break;
                case 520:
                case 540:
                case 707:
                case 711:
                case 712:
                case 714:
                case 715:
                case 717:
                case 731:
                case 920:
                case 923:
                case 924:
                case 928:
                    this.listener.handleEvent((byte) 1, new Integer(2));
                    break;
                case 713:
                    this.listener.handleEvent((byte) 1, new Integer(24));
                    break;
                case 800:
                    this.listener.handleEvent((byte) 1, new Integer(25));
                    break;
                case 911:
                    this.listener.handleEvent((byte) 1, new Integer(1));
                    break;
                case 913:
                    this.listener.handleEvent((byte) 1, new Integer(26));
                    break;
                default:
                    MsnController.lastError = s;
                    this.listener.handleEvent((byte) 1, new Integer(31));
                    break;
            }
        }
        catch (Exception ex) {}
    }

    private void incrementTransactionId() {
        ++this.transactionId;
    }

    /**
     * Returns a new argument vector whose first element is the next transaction id; for example, a
     * counter of 5 yields 6.
     */
    private final Vector createCommand() {
        final Vector vector = new Vector(5);
        this.incrementTransactionId();
        vector.addElement(new Long(this.transactionId));
        return vector;
    }

    /**
     * Moves the contact between the two tables according to its new status. Status 2 or 3 belongs
     * in otherContacts and any other status in allowedContacts, the same split storeContact uses.
     * The contact then gets the new status and a nickname of at most 40 characters. Event 9 asks
     * for a refresh even for unknown contacts.
     */
    private void handleContactUpdate(final String s) throws Exception {
        try {
            this.parser.parse(s);
            boolean b = true;
            final String contact = this.parser.getInitialContact();
            Vector vector;
            if ((vector = (Vector) MsnClient.allowedContacts.get(contact)) == null) {
                vector = (Vector) MsnClient.otherContacts.get(contact);
                b = false;
            }
            if (vector != null) {
                final byte byteField2 = this.parser.getByteField2();
                final String truncateDisplay = truncateDisplay(AppUtil.urlDecode(this.parser.getInitialNickname()));
                if (b) {
                    if (byteField2 == 2 || byteField2 == 3) {
                        vector = (Vector) MsnClient.allowedContacts.remove(contact);
                        MsnClient.otherContacts.put(contact, vector);
                    }
                }
                else if (byteField2 != 2 && byteField2 != 3) {
                    vector = (Vector) MsnClient.otherContacts.remove(contact);
                    MsnClient.allowedContacts.put(contact, vector);
                }
                vector.setElementAt(new Byte(byteField2), 2);
                vector.setElementAt(truncateDisplay, 1);
            }
            this.listener.handleEvent((byte) 9, null);
        }
        catch (Exception ex) {
        }
    }

    /**
     * A status line always puts the contact into allowedContacts before its status byte and
     * shortened nickname are stored, whatever status byte the line carries.
     */
    private void handleContactStatus(final String s) throws Exception {
        try {
            this.parser.parse(s);
            boolean b = true;
            final String contact = this.parser.getOnlineContact();
            final String truncateDisplay = truncateDisplay(AppUtil.urlDecode(this.parser.getField3()));
            Vector vector;
            if ((vector = (Vector) MsnClient.allowedContacts.get(contact)) == null) {
                b = false;
                vector = (Vector) MsnClient.otherContacts.get(contact);
            }
            if (vector != null) {
                final byte byteField1 = this.parser.getByteField1();
                if (!b) {
                    vector = (Vector) MsnClient.otherContacts.remove(contact);
                    MsnClient.allowedContacts.put(contact, vector);
                }
                vector.setElementAt(new Byte(byteField1), 2);
                vector.setElementAt(truncateDisplay, 1);
            }
            this.listener.handleEvent((byte) 9, null);
        }
        catch (Exception ex) {
        }
    }

    /**
     * A sign-off moves the contact into otherContacts and sets its status to 2.
     */
    private void handleContactRemove(final String s) throws Exception {
        try {
            this.parser.parse(s);
            boolean b = true;
            final String field1;
            Vector vector;
            if ((vector = (Vector) MsnClient.allowedContacts.get(field1 = this.parser.getField1())) == null) {
                b = false;
                vector = (Vector) MsnClient.otherContacts.get(field1);
            }
            if (vector != null) {
                if (b) {
                    vector = (Vector) MsnClient.allowedContacts.remove(field1);
                    MsnClient.otherContacts.put(field1, vector);
                }
                vector.setElementAt(new Byte((byte) 2), 2);
            }
            this.listener.handleEvent((byte) 9, null);
        }
        catch (Exception ex) {
        }
    }

    /**
     * A redirect naming " NS " moves the whole login to a new notification host: reset(true)
     * empties the tables and VER is queued again. Any other redirect answers the pending
     * switchboard request of focusedSession. It stores the host and the cookie from field 5,
     * queues Packet code 11 through the session-opening request type, and clears focusedSession so
     * that another chat can request one.
     */
    private void handleRedirect(final String s) throws Exception {
        if (s.indexOf(" NS ") >= 3) {
            this.parser.parse(s);
            this.reset(true);
            this.gatewayHost = this.parser.getNamePart();
            this.sendPayload(MsnClient.TYPE_VERSION, "VER 0 MSNP10 MSNP9 CVR0\r\n".getBytes(), null);
            return;
        }
        final Bundle focusedSession = this.focusedSession;
        if (this.focusedSession != null) {
            this.focusedSession = null;
            this.parser.parse(s);
            focusedSession.host = this.parser.getNamePart();
            focusedSession.authCookie = this.parser.getField5();
            this.resetCommandArgs();
            this.commandArgs.addElement(super.account);
            this.commandArgs.addElement(this.parser.getField5());
            final Packet protocolEncoder = new Packet();
            protocolEncoder.encode(11, this.commandArgs);
            this.sendCommand(MsnClient.TYPE_NS, protocolEncoder, focusedSession);
            focusedSession.state = 1;
        }
    }

    /**
     * Reads fields left by the parse in processServerLines; it does not parse again itself. An
     * idle bundle with the same key is reused, otherwise a new one is added. The session then
     * stores the cookie, host and session id and queues Packet code 14 with the account, cookie
     * and session id.
     */
    private void handleSessionInvite(final String s) {
        final String field5Value = this.parser.getField5();
        Bundle bundle = null;
        synchronized (this.chatSessions) {
            final int size = this.chatSessions.size();
            int i;
            // Stops at the first session that is idle (state 0) and keyed by the inviter. If there
            // is none, i ends equal to size.
            for (i = 1; i < size && ((bundle = (Bundle) this.chatSessions.elementAt(i)).state != 0 || bundle.key.compareTo(field5Value) != 0); ++i) {}
            if (i == size) {
                bundle = new Bundle(this, field5Value);
                this.chatSessions.addElement(bundle);
            }
        }
        bundle.values.setSize(0);
        bundle.authCookie = this.parser.getField4();
        bundle.host = this.parser.getHostPart();
        bundle.sessionId = this.parser.getInviteSessionId();
        this.resetCommandArgs();
        this.commandArgs.addElement(super.account);
        this.commandArgs.addElement(bundle.authCookie);
        this.commandArgs.addElement(bundle.sessionId);
        final Packet protocolEncoder = new Packet();
        protocolEncoder.encode(14, this.commandArgs);
        this.sendCommand(MsnClient.TYPE_NS, protocolEncoder, bundle);
        bundle.state = 1;
    }

    /**
     * Adds the bundle if it is absent. While another session still awaits its redirect, null is
     * returned and no request is made. Otherwise the bundle becomes the focused session, Packet
     * code 10 with "SB" goes on the notification queue, and the bundle enters state 1.
     */
    private Bundle attachSession(final Bundle bundle) {
        synchronized (this.chatSessions) {
            if (this.chatSessions.indexOf(bundle) == -1) {
                this.chatSessions.addElement(bundle);
            }
        }
        if (this.focusedSession != null) {
            return null;
        }
        this.focusedSession = bundle;
        final Vector vector = this.createCommand();
        vector.addElement("SB");
        final Packet protocolEncoder = new Packet();
        protocolEncoder.encode(10, vector);
        this.sendCommand(MsnClient.TYPE_COMMAND, protocolEncoder, null);
        bundle.state = 1;
        return this.focusedSession;
    }

    /**
     * Returns null while a switchboard request is pending. Otherwise it creates a session whose
     * only participant is the given contact and requests a switchboard for it.
     */
    public final Bundle openSession(final String s) {
        if (this.focusedSession != null) {
            return null;
        }
        final Bundle bundle = new Bundle(this, s);
        bundle.addValue(s);
        bundle.state = 1;
        synchronized (this.chatSessions) {
            this.chatSessions.addElement(bundle);
        }
        this.attachSession(bundle);
        return bundle;
    }

    /**
     * Queues Packet code 5 carrying a status code string such as "NLN".
     */
    public final void sendUserPresence(final String s) {
        final Vector vector = this.createCommand();
        vector.addElement(s);
        final Packet protocolEncoder = new Packet();
        protocolEncoder.encode(5, vector);
        this.sendCommand(MsnClient.TYPE_COMMAND, protocolEncoder, null);
    }

    /**
     * True clears bit 4 and sets bit 2 of the list flags, and false does the reverse. Flags 4
     * become 2, and 11 stays 11. The contact must be present in one of the tables.
     */
    private void setAllowFlag(final String s, final boolean b) {
        Vector vector;
        if ((vector = (Vector) MsnClient.allowedContacts.get(s)) == null) {
            vector = (Vector) MsnClient.otherContacts.get(s);
        }
        final byte n = ((Byte) vector.elementAt(4)).byteValue();
        byte flags;
        if (b) {
            flags = (byte) ((byte) (n & ~4) | 2);
        }
        else {
            flags = (byte) ((byte) (n | 4) & ~2);
        }
        vector.setElementAt(new Byte(flags), 4);
        this.listener.handleEvent((byte) 9, null);
    }

    /**
     * Overwrites the whole flags byte with 4 or 2 instead of changing single bits, so other bits,
     * such as the 8 in flags 11, are lost.
     */
    private void setBlockFlag(final String contact, final boolean blocked) {
        Vector vector;
        if ((vector = (Vector) MsnClient.allowedContacts.get(contact)) == null) {
            vector = (Vector) MsnClient.otherContacts.get(contact);
        }
        byte flags;
        if (blocked) {
            flags = 4;
        }
        else {
            flags = 2;
        }
        vector.setElementAt(new Byte(flags), 4);
        this.listener.handleEvent((byte) 9, null);
    }

    /**
     * Makes up to three POST attempts with the credentials and challenge in the request headers
     * and body. The first attempt that gets any response returns: on 200 with the first ticket
     * header, the two header parts are joined, and otherwise null. Only an exception leads to
     * another attempt.
     */
    private String requestPassportTicket(final String user, final String password, final String challenge) {
        final String url = "https://www.login-proxy.example/Application/servlet/gp";
        final String authorization = new StringBuffer().append("Passport1.4 OrgVerb=GET,OrgURL=http%3A%2F%2Fmessenger%2Emsn%2Ecom,sign-in=").append(user).append(",pwd=").append(password).append(",").append(challenge).toString();
        HttpConnection httpConnection = null;
        String ticket = null;
        OutputStream openOutputStream = null;
        for (int i = 0; i < 3; ++i) {
            try {
                (httpConnection = (HttpConnection) Connector.open(url)).setRequestMethod("POST");
                httpConnection.setRequestProperty("SoftwareName", "XMessengerLite");
                httpConnection.setRequestProperty("RtnMethod", "Header");
                httpConnection.setRequestProperty("Authorization1", new StringBuffer().append("sign-in=").append(user).append(",pwd=").append(password).append(",").toString());
                httpConnection.setRequestProperty("Authorization2", challenge);
                (openOutputStream = ((OutputConnection) httpConnection).openOutputStream()).write(new StringBuffer().append("Authorization: ").append(authorization).toString().getBytes());
                final int responseCode = httpConnection.getResponseCode();
                if (responseCode == 200 && (ticket = httpConnection.getHeaderField("Xcome-Mtkt1")) != null) {
                    ticket = new StringBuffer().append(ticket).append(httpConnection.getHeaderField("Xcome-Mtkt2")).toString();
                }
                return ticket;
            }
            catch (Throwable t) {
            }
            finally {
                if (httpConnection != null) {
                    this.closeQuietly(httpConnection, null, openOutputStream);
                }
            }
        }
        return null;
    }

    private void closeQuietly(final Object o, final InputStream inputStream, final OutputStream outputStream) {
        try {
            if (o != null) {
                ((HttpConnection) o).close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
        catch (IOException ex) {
        }
    }

    /**
     * In line mode, reads through the closing CRLF, so "OK\r\n" returns 4 bytes and callers cut
     * off 2. Otherwise it reads exactly length bytes, or to the end of the stream when length is
     * 0, since the count is already 1 when first compared. The buffer grows by 1024 bytes at a
     * time. An exception or an empty read returns null, and bytes already read are discarded.
     */
    public final byte[] readResponse(final boolean untilLineEnd, final int length) {
        byte[] array = new byte[1024];
        int count = 0;
        int previous = 0;
        try {
            int c;
            while ((c = this.inputStream.read()) != -1) {
                array[count++] = (byte) (c & 0xFF);
                if (untilLineEnd) {
                    if (c == 10 && previous == 13) {
                        break;
                    }
                }
                else if (count == length) {
                    break;
                }
                previous = c;
                if (count == array.length) {
                    final byte[] larger = new byte[count + 1024];
                    System.arraycopy(array, 0, larger, 0, count);
                    array = larger;
                    System.gc();
                }
            }
        }
        catch (Exception ex) {
            return null;
        }
        if (count > 0) {
            final byte[] result = new byte[count];
            System.arraycopy(array, 0, result, 0, count);
            System.gc();
            return result;
        }
        return null;
    }

    /**
     * Builds the URL for the request type. Type 5 makes no gateway request; it fetches a ticket
     * and feeds a synthetic PSP line to processServerLines. Other types make up to four attempts,
     * each processing the response body, until one returns 200 with the gateway header. If the
     * last attempt did not return 200, a synthetic "OUT ERR" line is processed for the target.
     */
    private void sendHttpRequest(final Byte type, final byte[] body, final String sessionId, final String host, final Object target) {
        HttpConnection httpConnection = null;
        int responseCode = -1;
        OutputStream openOutputStream = null;
        final byte byteValue = type.byteValue();
        if (host == null) {
            return;
        }
        this.urlBuilder.setLength(0);
        switch (byteValue) {
            case 1: {
                this.urlBuilder.append(AppUtil.httpHeaders[10]).append
                        ("gateway.messenger.hotmail.com").append
                        ("/gateway/gateway.dll?").append
                        ("Action=open&Server=NS&IP=").append(host);
                break;
            }
            case 2: {
                this.urlBuilder.append("http://").append
                        ("gateway.messenger.hotmail.com").append
                        ("/gateway/gateway.dll?").append
                        ("Action=open&Server=SB&IP=").append(host);
                break;
            }
            case 3: {
                this.urlBuilder.append(AppUtil.httpHeaders[10]).append(host).append("/gateway/gateway.dll?").append(AppUtil.httpHeaders[11]).append(sessionId);
                break;
            }
            case 4: {
                this.urlBuilder.append(AppUtil.httpHeaders[10]).append(host).append("/gateway/gateway.dll?Action=poll&").append(AppUtil.httpHeaders[11]).append(sessionId);
                break;
            }
            case 5: {
                try {
                    final StringBuffer sb = new StringBuffer(256);
                    final String passportTicket = this.requestPassportTicket(super.account, this.password, this.passportTicket);
                    // Fetching the ticket can take a long time. If the user logged out meanwhile,
                    // the result is thrown away.
                    if (!this.connected) {
                        return;
                    }
                    this.passportTicket = null;
                    final String s4 = (passportTicket != null) ? passportTicket : "NULL";
                    sb.append("PSP ");
                    sb.append(s4.trim()).append("\r\n");
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(sb.toString().getBytes());
                    this.inputStream = new DataInputStream(byteArrayInputStream);
                    this.processServerLines();
                    this.inputStream = null;
                    return;
                }
                catch (Throwable t) {
                    break;
                }
            }
            default: {
                return;
            }
        }
        final String string = this.urlBuilder.toString();
        this.urlBuilder.setLength(0);
        for (int i = 0; i <= 3; ++i) {
            boolean failed = false;
            try {
                try {
                    httpConnection = (HttpConnection) Connector.open(string, 3, true);
                }
                catch (Throwable t) {
                }
                int n;
                if (body != null && body.length != 0) {
                    httpConnection.setRequestMethod("POST");
                    n = body.length;
                }
                else {
                    httpConnection.setRequestMethod("GET");
                    n = 0;
                }
                httpConnection.setRequestProperty("Pragma", "no-cache");
                httpConnection.setRequestProperty("Content-Type", "application/x-msn-messenger");
                httpConnection.setRequestProperty("Proxy-Connection", "close");
                httpConnection.setRequestProperty("Connection", "close");
                httpConnection.setRequestProperty("Content-Length", String.valueOf(n));
                responseCode = -1;
                if (body != null) {
                    (openOutputStream = ((OutputConnection) httpConnection).openOutputStream()).write(body);
                    openOutputStream.flush();
                }
                responseCode = httpConnection.getResponseCode();
                final String headerField = httpConnection.getHeaderField("X-MSN-Messenger");
                final long length = ((ContentConnection) httpConnection).getLength();
                // getLength returns -1 when the size is unknown, so such bodies are read as well;
                // only a declared length of 0 skips the read.
                if (length != 0L) {
                    this.inputStream = ((InputConnection) httpConnection).openInputStream();
                    if (headerField == null) {
                        this.handleReadEnd(false, target);
                    }
                    else if (headerField.indexOf("Session=close") != -1) {
                        this.handleReadEnd(true, target);
                    }
                    else {
                        final int index = headerField.indexOf(";");
                        // For a header "SessionID=s1; GW-IP=h1", the ten characters of
                        // "SessionID=" and the eight of "; GW-IP=" are skipped, giving session
                        // "s1" and host "h1".
                        this.updateSessionHost(headerField.substring(10, index), headerField.substring(index + 8), target);
                    }
                }
                else if (headerField != null) {
                    final int index = headerField.indexOf(";");
                    this.updateSessionHost(headerField.substring(10, index), headerField.substring(index + 8), target);
                }
                if (responseCode == 200 && headerField != null) {
                    break;
                }
            }
            catch (IOException ex) {
                failed = true;
            }
            catch (Throwable t) {
                failed = true;
            }
            finally {
                this.closeQuietly(httpConnection, this.inputStream, openOutputStream);
                httpConnection = null;
                this.inputStream = null;
                openOutputStream = null;
            }
            // a failed attempt is only retried while still connected
            if (failed && !this.connected) {
                return;
            }
        }
        try {
            if (responseCode != 200) {
                final ByteArrayInputStream byteArrayInputStream2 = new ByteArrayInputStream("OUT ERR\r\n".getBytes());
                this.inputStream = new DataInputStream(byteArrayInputStream2);
                this.handleReadEnd(false, target);
                this.inputStream = null;
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private final void resetCommandArgs() {
        this.commandArgs.removeAllElements();
        this.incrementTransactionId();
        this.commandArgs.addElement(new Long(this.transactionId));
    }

    /**
     * Adds the pair at the end of its queue.
     */
    private void sendPayload(final Byte b, final byte[] array, final Object o) {
        this.enqueuePayload(b, array, o, true);
    }

    /**
     * A null target means the notification queue. For a bundle, TYPE_MESSAGE bytes are appended to
     * its byte buffer, and any other type goes to its list as a pair. Inserting at the front adds
     * data first and then type, so the pair keeps its order.
     */
    private void enqueuePayload(final Byte type, final byte[] data, final Object target, final boolean atEnd) {
        if (target == null) {
            synchronized (this.pendingQueue) {
                if (atEnd) {
                    this.pendingQueue.addElement(type);
                    this.pendingQueue.addElement(data);
                }
                else {
                    this.pendingQueue.insertElementAt(data, 0);
                    this.pendingQueue.insertElementAt(type, 0);
                }
            }
            return;
        }
        final Bundle bundle = (Bundle) target;
        // Compared by reference, so callers must pass the TYPE_MESSAGE constant itself, not an
        // equal Byte.
        if (type == MsnClient.TYPE_MESSAGE) {
            synchronized (bundle.buffer) {
                try {
                    bundle.buffer.write(data);
                }
                catch (IOException ex) {
                }
            }
            return;
        }
        synchronized (bundle.list) {
            if (atEnd) {
                bundle.list.addElement(type);
                bundle.list.addElement(data);
            }
            else {
                bundle.list.insertElementAt(data, 0);
                bundle.list.insertElementAt(type, 0);
            }
        }
    }

    private void sendCommand(final Byte b, final Packet protocolEncoder, final Object o) {
        this.sendPayload(b, protocolEncoder.toBytes(), o);
    }

    /**
     * For the client itself, stores the new session id and host and restarts the idle timer. A
     * bundle gets the same update, or is marked idle and loses focus and preference if the id is
     * null. Whatever body is waiting on the stream is then processed by the matching line handler.
     */
    private void updateSessionHost(final String sessionId, final String gatewayHost, final Object target) {
        final boolean notificationServer = target instanceof MsnClient;
        Bundle bundle = null;
        if (notificationServer) {
            this.sessionId = sessionId;
            this.gatewayHost = gatewayHost;
            this.lastSendTime = System.currentTimeMillis();
        }
        else {
            bundle = (Bundle) target;
            if (sessionId != null) {
                bundle.sessionId = sessionId;
                bundle.host = gatewayHost;
                bundle.timestamp = System.currentTimeMillis();
            }
            else {
                synchronized (this.chatSessions) {
                    if (bundle == this.focusedSession) {
                        this.focusedSession = null;
                    }
                    if (bundle == this.preferredSession) {
                        this.preferredSession = null;
                    }
                    bundle.state = 0;
                }
            }
        }
        if (this.inputStream == null) {
            return;
        }
        if (notificationServer) {
            this.processServerLines();
            return;
        }
        this.processSessionInput(bundle);
    }

    /**
     * The index must be a valid position whenever the list is non-empty. Element 2 of the entry is
     * the name.
     */
    public static final String getGroupName(final int index) {
        if (MsnClient.groupList.size() > 0) {
            return (String) ((Vector) MsnClient.groupList.elementAt(index)).elementAt(2);
        }
        return "";
    }

    /**
     * Appends a group, holding its position, id and name.
     */
    public static final void addGroup(final String id, final String name) {
        final Vector vector = new Vector();
        MsnClient.lastGroupIndex = MsnClient.groupList.size();
        vector.addElement(new Integer(MsnClient.lastGroupIndex));
        vector.addElement(id);
        vector.addElement(name);
        MsnClient.groupList.addElement(vector);
    }

    /**
     * Maps the given group ids to their positions in the group list; a null list
     * yields a single zero.
     */
    public static final byte[] buildContactIndexes(final String[] keys) {
        // Example: with group ids ["d", "g1", "g2"] and keys ["g2", "g1"], the result is [1, 2],
        // in group-list order and not key order. Keys that match no group leave trailing zeros,
        // which means the default group.
        byte[] indexes;
        if (keys == null) {
            (indexes = new byte[1])[0] = 0;
        }
        else {
            indexes = new byte[keys.length];
            int n = 0;
            for (int i = 0; i < MsnClient.groupList.size(); ++i) {
                final String s = (String) ((Vector) MsnClient.groupList.elementAt(i)).elementAt(1);
                for (int j = 0; j < keys.length; ++j) {
                    if (s.compareTo(keys[j]) == 0) {
                        indexes[n++] = (byte) i;
                    }
                }
            }
        }
        return indexes;
    }

    /**
     * A key counts as listed if either table holds it, whatever its status.
     */
    public static final boolean isContactListed(final String s) {
        return MsnClient.otherContacts.containsKey(s) || MsnClient.allowedContacts.containsKey(s);
    }

    /**
     * The contact vector is built in the fixed layout that the other helpers read by index. Status
     * 2 or 3 selects otherContacts, and put replaces an entry under the same key only in that
     * table. The method always returns false.
     */
    public static final boolean storeContact(final String key, final String login, final String nickname, final byte status, final byte[] groups, final byte listFlags) throws Exception {
        final Vector vector = new Vector();
        vector.addElement(login);
        vector.addElement(nickname);
        vector.addElement(new Byte(status));
        vector.addElement(groups);
        vector.addElement(new Byte(listFlags));
        vector.addElement(new Boolean(false));
        if (status == 2 || status == 3) {
            MsnClient.otherContacts.put(key, vector);
        }
        else {
            MsnClient.allowedContacts.put(key, vector);
        }
        return false;
    }

    /**
     * Falls back to the key itself when the contact is unknown.
     */
    public static final String getContactNickname(final String key) {
        String nickname = key;
        Vector vector;
        if ((vector = (Vector) MsnClient.allowedContacts.get(key)) == null) {
            vector = (Vector) MsnClient.otherContacts.get(key);
        }
        if (vector != null) {
            nickname = (String) vector.elementAt(1);
        }
        return nickname;
    }

    /**
     * Returns an empty string for an unknown contact, which removeContact then sends as it is.
     */
    public static final String getContactLogin(final String key) {
        String login = "";
        Vector vector;
        if ((vector = (Vector) MsnClient.allowedContacts.get(key)) == null) {
            vector = (Vector) MsnClient.otherContacts.get(key);
        }
        if (vector != null) {
            login = (String) vector.elementAt(0);
        }
        return login;
    }

    /**
     * Tests bit 4 of the list flags, so after setBlockFlag(s, true) stores 4 this returns true.
     * Unknown contacts count as not blocked.
     */
    public static final boolean hasBlockFlag(final String s) {
        boolean b = false;
        Vector vector;
        if ((vector = (Vector) MsnClient.allowedContacts.get(s)) == null) {
            vector = (Vector) MsnClient.otherContacts.get(s);
        }
        if (vector != null) {
            b = (((Byte) vector.elementAt(4)).byteValue() & 0x4) != 0x0;
        }
        return b;
    }

    /**
     * Status 2, status 3 and any unknown value share label 59, and statuses 5 and 7 share label
     * 121.
     */
    public static final String getStatusLabel(final byte b) {
        String s;
        if (b == 1) {
            s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][118];
        }
        else if (b == 2) {
            s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][59];
        }
        else if (b == 3) {
            s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][59];
        }
        else if (b == 4) {
            s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][119];
        }
        else if (b == 5) {
            s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][121];
        }
        else if (b == 6) {
            s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][120];
        }
        else if (b == 7) {
            s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][121];
        }
        else if (b == 8) {
            s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][122];
        }
        else if (b == 9) {
            s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][123];
        }
        else {
            s = AppUtil.uiStrings[AppUtil.getLanguageIndex()][59];
        }
        return s;
    }

    /**
     * Maps status bytes 1 to 9 to their three-letter codes; any other value maps to "FLN". This is
     * the inverse of parseStatusCode for 1 to 9.
     */
    public static final String getStatusCode(final byte b) {
        String s;
        if (b == 1) {
            s = "NLN";
        }
        else if (b == 2) {
            s = "FLN";
        }
        else if (b == 3) {
            s = "HDN";
        }
        else if (b == 4) {
            s = "BSY";
        }
        else if (b == 5) {
            s = "IDL";
        }
        else if (b == 6) {
            s = "BRB";
        }
        else if (b == 7) {
            s = "AWY";
        }
        else if (b == 8) {
            s = "PHN";
        }
        else if (b == 9) {
            s = "LUN";
        }
        else {
            s = "FLN";
        }
        return s;
    }

    /**
     * Example: "BSY" gives 4. Any string not listed gives 2, the same value used for offline
     * contacts.
     */
    public static final byte parseStatusCode(final String s) {
        int n;
        if (s.compareTo("NLN") == 0) {
            n = 1;
        }
        else if (s.compareTo("FLN") == 0) {
            n = 2;
        }
        else if (s.compareTo("HDN") == 0) {
            n = 3;
        }
        else if (s.compareTo("BSY") == 0) {
            n = 4;
        }
        else if (s.compareTo("IDL") == 0) {
            n = 5;
        }
        else if (s.compareTo("BRB") == 0) {
            n = 6;
        }
        else if (s.compareTo("AWY") == 0) {
            n = 7;
        }
        else if (s.compareTo("PHN") == 0) {
            n = 8;
        }
        else if (s.compareTo("LUN") == 0) {
            n = 9;
        }
        else {
            n = 2;
        }
        return (byte) n;
    }

    /**
     * For the client itself, whatever the stream holds is processed as server lines. With no
     * stream, readResponse's exception path returns null and nothing happens. For a bundle, the
     * gateway session and host are cleared and the bundle goes idle, so run drops it.
     */
    private void handleReadEnd(final boolean b, final Object o) {
        if (o instanceof MsnClient) {
            if (this.inputStream == null && this.connected) {
                this.processServerLines();
                this.inputStream = null;
                return;
            }
            this.processServerLines();
            return;
        }
        final Bundle bundle;
        (bundle = (Bundle) o).sessionId = null;
        bundle.host = null;
        synchronized (this.chatSessions) {
            if (bundle == this.focusedSession) {
                this.focusedSession = null;
            }
            if (bundle == this.preferredSession) {
                this.preferredSession = null;
            }
            bundle.state = 0;
        }
    }

    public final Vector listContacts(final byte b, final int n) {
        return null;
    }

    /**
     * Strings over 40 characters are cut to 37 characters plus "...", giving exactly 40; for
     * example, a 50-character nickname becomes 40 characters.
     */
    public final String truncateDisplay(final String s) {
        if (s == null) {
            return s;
        }
        if (s.length() > 40) {
            return new StringBuffer().append(s.substring(0, 37)).append("...").toString();
        }
        return s;
    }

    {
        // The instance initializer runs before the constructor body, so the cursor and transaction
        // counter are set before reset and any command.
        this.sessionIndex = 1;
        this.transactionId = 1L;
        this.inputStream = null;
    }
}
