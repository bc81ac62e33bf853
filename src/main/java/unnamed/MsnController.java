package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import xmsn.MsnMIDlet;

// This class handles the UI logic
public final class MsnController extends Thread implements CommandListener {

    public byte mode;
    public Session session;
    public static boolean splashPending = true;
    private static int splashDelayMs = 3000;
    private static int listWidth;
    private Item[] items;
    private String[] menuLabels;
    private int[] menuIds;
    public ToggleMenu menu;
    public int accountIndex, accountSlot;
    public boolean editingAccount;
    private String[] remoteMenuLabels = {
        AppUtil.uiStrings[AppUtil.getLanguageIndex()][111],
        AppUtil.uiStrings[AppUtil.getLanguageIndex()][112],
        AppUtil.uiStrings[AppUtil.getLanguageIndex()][113],
        AppUtil.uiStrings[AppUtil.getLanguageIndex()][114],
        AppUtil.uiStrings[AppUtil.getLanguageIndex()][115],
        AppUtil.uiStrings[AppUtil.getLanguageIndex()][116],
        AppUtil.uiStrings[AppUtil.getLanguageIndex()][117],
    };
    private int[] remoteMenuIds = {16, 17, 18, 19, 20, 21, 22};
    private String[] localMenuLabels = {
        AppUtil.uiStrings[AppUtil.getLanguageIndex()][118],
        AppUtil.uiStrings[AppUtil.getLanguageIndex()][119],
        AppUtil.uiStrings[AppUtil.getLanguageIndex()][120],
        AppUtil.uiStrings[AppUtil.getLanguageIndex()][121],
        AppUtil.uiStrings[AppUtil.getLanguageIndex()][122],
        AppUtil.uiStrings[AppUtil.getLanguageIndex()][123],
        AppUtil.uiStrings[AppUtil.getLanguageIndex()][124],
    };
    private int[] localMenuIds = {1, 4, 6, 7, 8, 9, 2};
    private int screenId;
    private int previousScreenId;
    public TextEntryCanvas canvas;
    private int savedScreenId, contentY;
    private MenuList listView;
    private TextEditor editor;
    private int scrollY;
    private byte groupIndex;
    private Vector itemKeys;
    private String[] itemNames;
    private int selectedItem, statusIndex;
    private String alertTitle, alertText, title;
    public Worker messenger;
    private MsnClient localService;
    private RemoteMessengerService remoteService;
    private int historyIndex;
    private int magicCount = 10, currentIndex = -1;
    private Vector[] lineStyles, lineTexts;
    private int magicLen = 128;
    private int[] usedChars;
    private int[] lastLineMark;
    public int soundOn;
    public Vector accountRows;
    public boolean accountActive;
    private ContactItem[] remoteContacts;
    private Bundle[] localContacts;
    private byte[] slotUsed;
    private Vector emoticonMarks;
    private String plainText;
    public int rememberFlag;
    public String userName = "", password = "";
    private int savedSelection, savedTop;
    private static Image aboutImage = null;
    public static String lastError;
    public static final byte[] emoticonCodes = {
        0, // :)
        1, // :d
        3, // :-o
        4, // :p
        6, // :@
        7, // :s
        8, // :$
        9, // :(
        10, // :'(
        11, // :|
        19, // :-#
        20, // :-*
        67, // :-[
        2, // ;)
        15, // +o(
        16, // <:o)
        17, // |-)
        18, // *-)
        21, // ^o)
        13, // 8o|
        14, // 8-|
        22, // 8-)
        5, // (h)
        12, // (a)
        23, // (l)
        24, // (u)
        25, // (m)
        26, // (@)
        27, // (&)
        28, // (sn)
        29, // (bah)
        30, // (S)
        31, // (*)
        32, // (#)
        33, // (r)
        34, // ({)
        35, // (})
        36, // (k)
        37, // (f)
        38, // (w)
        39, // (o)
        40, // (g)
        41, // (^)
        42, // (p)
        43, // (i)
        44, // (c)
        45, // (t)
        46, // (mp)
        47, // (au)
        48, // (ap)
        49, // (co)
        50, // (mo)
        51, // (~)
        52, // (8)
        53, // (pi)
        54, // (so)
        55, // (e)
        56, // (z)
        57, // (x)
        58, // (ip)
        59, // (um)
        60, // (y)
        61, // (n)
        62, // (b)
        63, // (d)
        64, // (pl)
        65, // (st)
        66, // (li)
        68, // (6)
        69 // !% is new line
    };
    public static final String[] emoticonTexts = {
        ":)",
        ":d",
        ":-o",
        ":p",
        ":@",
        ":s",
        ":$",
        ":(",
        ":'(",
        ":|",
        ":-#",
        ":-*",
        ":-[",
        ";)",
        "+o(",
        "<:o)",
        "|-)",
        "*-)",
        "^o)",
        "8o|",
        "8-|",
        "8-)",
        "(h)",
        "(a)",
        "(l)",
        "(u)",
        "(m)",
        "(@)",
        "(&)",
        "(sn)",
        "(bah)",
        "(S)",
        "(*)",
        "(#)",
        "(r)",
        "({)",
        "(})",
        "(k)",
        "(f)",
        "(w)",
        "(o)",
        "(g)",
        "(^)",
        "(p)",
        "(i)",
        "(c)",
        "(t)",
        "(mp)",
        "(au)",
        "(ap)",
        "(co)",
        "(mo)",
        "(~)",
        "(8)",
        "(pi)",
        "(so)",
        "(e)",
        "(z)",
        "(x)",
        "(ip)",
        "(um)",
        "(y)",
        "(n)",
        "(b)",
        "(d)",
        "(pl)",
        "(st)",
        "(li)",
        "(6)",
        "!%"
    };
    private Object waitLock = new Object();
    private boolean stopped;
    private int threadState;
    public static final String[] remoteSmileys = {
        ":)", //0
        ":-/", //1
        ":-O", //2
        ">:)", //3
        "O:-)", //4
        ":-&", //5
        "(:|", //6
        "@-)", //7
        ":(", //8
        ":x", //9
        "X-(", //10
        ":((", //11
        ":-B", //12
        ":-$", //13
        "=P~", //14
        ":^O", //15
        ";)", //16
        ":\">", //17
        ":->", //18
        ":))", //19
        "=;", //20
        "[-(", //21
        ":-?", //22
        ":-w", //23
        ":D", //24
        ":-P", //25
        "B-)", //26
        ":|", //27
        "I-)", //28
        ":o)", //29
        "#-o", //30
        ":-<", //31
        ";;)", //32
        ":-*", //33
        ":-S", //34
        "/:)", //35
        "8-|", //36
        "8-}", //37
        "=D>", //38
        ">:P", //39
        ">:D<", //40
        "=((", //41
        "#:-S", //42
        "=))", //43
        "L-)", //44
        "<:-P", //45
        ":-SS", //46
        "<):)", //47
        "[-O<", //48
        "$-)", //49
        ":-\"", //50
        "b-(", //51
        ":)>-", //52
        "[-X", //53
        "\\:D/", //54
        ">:/", //55
        ";))", //56
        ":-@", //57
        "^:)^", //58
        ":-j", //59
        "(*)", //60
        ":@)", //61
        "3:-O", //62
        ":(|)", //63
        "~:>", //64
        "@};-", //65
        "%%-", //66
        "**==", //67
        "(~~)", //68
        "~O)", //69
        "*-:)", //70
        "8-X", //71
        "=:)", //72
        ">-)", //73
        ":-L" //74
    };

    public MsnController(MIDlet midlet, Session session, byte mode) {
        this.mode = mode;
        this.session = session;
        if (mode == 1) {
            localService = new MsnClient();
            messenger = localService;
            menuLabels = localMenuLabels;
            menuIds = localMenuIds;
        } else if (mode == 2) {
            remoteService = new RemoteMessengerService();
            messenger = remoteService;
            menuLabels = remoteMenuLabels;
            menuIds = remoteMenuIds;
        }
        AppUtil.initialize(midlet);
        screenId = 0;
        previousScreenId = 0;
        scrollY = 0;
        canvas = null;
        try {
            magicCount = Integer.parseInt(AppUtil.getMidlet().getAppProperty("MagicCount"));
            magicLen = Integer.parseInt(AppUtil.getMidlet().getAppProperty("MagicLen"));
        } catch (Exception e) {
            magicCount = 10;
            magicLen = 3072;
        }
        usedChars = new int[magicCount];
        lastLineMark = new int[magicCount];
        for (int i = 0; i < magicCount; ++i) {
            usedChars[i] = 0;
            lastLineMark[i] = -1;
        }
        Vector values = this.session.loadEntries(mode, -1);
        userName = (String) values.elementAt(0);
        password = (String) values.elementAt(1);
        rememberFlag = Byte.parseByte((String) values.elementAt(2));
        soundOn = Integer.parseInt((String) values.elementAt(3));
        if (rememberFlag == 0)
            password = "";
        start();
    }

    public final void openMainScreen() {
        canvas = new TextEntryCanvas();
        if (mode == 1) {
            canvas.highlightColor = 0xFF;
            canvas.setTileImage(AppUtil.iconImage);
        } else {
            canvas.highlightColor = 0xFFFF00;
            canvas.setTileImage(AppUtil.splashImage);
        }
        canvas.listener = this;
        AppUtil.getDisplay().setCurrent(canvas);
        if (splashPending) {
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(splashDelayMs);
            } catch (Exception ex) {
            }
        }
        splashPending = false;
        listWidth = canvas.getWidth() - Layout.margin - 2;
        showScreen(31, null);
    }

    // Free resources
    public final void shutdown() {
        try {
            if (messenger != null && messenger.isConnected()) {
                messenger.setRunning(true);
            }
            if (canvas != null) {
                canvas.stop();
                canvas = null;
            }
            stopped = true;
            synchronized (waitLock) {
                threadState = 0;
                waitLock.notifyAll();
            }
        } catch (Exception ex) {
        }
    }

    // Index of the last contact-list group for the current list mode
    private int resolveSelection() {
        int pos = 0;
        int groupCount = messenger.getGroupCount();
        switch (Session.contactListMode) {
            case 0:
                pos = 2;
                break;
            case 1:
                pos = groupCount;
                break;
            case 2:
                pos = groupCount + 1;
                break;
            default:
                break;
        }
        return pos;
    }

    // Handles a key press/menu command (used from UI screens),
    // calling showScreen() to open appropriate screens
    public final void handleKey(char keyCode, int index) {
        byte cmd = AppUtil.charLowByte(keyCode);
        switch (cmd) {
            case 1:
            case 12:
            case 19:
                handleCommand(cmd, AppUtil.charHighByte(keyCode));
                return;
            case 2:
            case 73:
                showForm();
                return;
            case 3:
                showScreen(6, null);
                return;
            case 4:
                showScreen(7, null);
                return;
            case 5:
                if (previousScreenId == 20) {
                    Item currentContact;
                    if (mode == 1) {
                        currentContact = localContacts[currentIndex];
                    } else {
                        currentContact = remoteContacts[currentIndex];
                    }
                    showScreen(20, currentContact.getTitle().toString());
                    return;
                }
                if (previousScreenId == 14 && screenId == 22) {
                    messenger.setRunning(false);
                    showScreen(35, null);
                    return;
                }
                if (screenId == 7) {
                    showScreen(6, null);
                    return;
                }
                switch (screenId) {
                    case 8:
                        showScreen(savedScreenId, null);
                        break;
                    case 20:
                        if (canvas.gridMode) {
                            canvas.reset();
                            canvas.appendKeyChar((byte) 15, (byte) 4);
                            canvas.appendKeyChar((byte) 72, (byte) 1);
                            canvas.appendKeyChar((byte) 73, (byte) 1);
                            canvas.appendKeyChar((byte) 16, (byte) 1);
                            canvas.appendKeyChar((byte) 17, (byte) 1);
                            canvas.appendKeyChar((byte) 18, (byte) 1);
                            canvas.appendKeyChar((byte) 94, (byte) 1);
                            canvas.appendKeyChar((byte) 19, (byte) 1);
                            canvas.appendKeyChar((byte) 1, (byte) 1);
                            canvas.setGridMode(false);
                            Item currentContact;
                            if (mode == 1) {
                                currentContact = localContacts[currentIndex];
                            } else {
                                currentContact = remoteContacts[currentIndex];
                            }
                            canvas.setTitleText(0, currentContact.getTitle().toString());
                        }
                        break;
                    case 21:
                    case 27: {
                        Item currentContact;
                        if (mode == 1) {
                            currentContact = localContacts[currentIndex];
                        } else {
                            currentContact = remoteContacts[currentIndex];
                        }
                        showScreen(20, currentContact.getTitle().toString());
                        break;
                    }
                    case 32:
                        showScreen(31, null);
                        break;
                    case 34:
                        showScreen(15, null);
                        break;
                    default:
                        showScreen(previousScreenId, null);
                        break;
                }
                return;
            case 6: {
                if (mode == 2) {
                    if (screenId == 26) {
                        int selected = listView.getSelectedIndex();
                        int j;
                        for (j = 0; j < remoteContacts.length; j++) {
                            if ((slotUsed[j] == 1) && (remoteContacts[j] == items[selected])) {
                                currentIndex = j;
                                break;
                            }
                        }
                        if (j >= remoteContacts.length) {
                            return;
                        }
                        items = null;
                        remoteContacts[currentIndex].enabled = false;
                        showScreen(20, remoteContacts[currentIndex].getTitle().toString());
                        return;
                    }
                    selectedItem = listView.getSelectedIndex();
                    if (selectedItem == -1)
                        return;
                    String buddyId = (String) itemKeys.elementAt(selectedItem);
                    int slotIndex;
                    if (((slotIndex = findContact(remoteContacts, buddyId, true)) != -1)
                            && (Runtime.getRuntime().freeMemory() >= 10240L)) {
                        currentIndex = slotIndex;
                        remoteContacts[currentIndex].enabled = false;
                        showScreen(20, buddyId);
                        return;
                    }
                    alertTitle = "";
                    alertText = AppUtil.uiStrings[AppUtil.getLanguageIndex()][26];
                    showScreen(22, null);
                    return;
                }
                if (screenId == 26) {
                    int selected = listView.getSelectedIndex();
                    int i;
                    for (i = 0; i < localContacts.length; i++) {
                        if ((slotUsed[i] == 1) && (localContacts[i] == items[selected])) {
                            currentIndex = i;
                            break;
                        }
                    }
                    if (i >= localContacts.length) {
                        return;
                    }
                    items = null;
                    localContacts[currentIndex].enabled = false;
                    Item currentContact;
                    if (mode == 1) {
                        currentContact = localContacts[currentIndex];
                    } else {
                        currentContact = remoteContacts[currentIndex];
                    }
                    showScreen(20, currentContact.getTitle().toString());
                    localService.setPreferredSession(localContacts[currentIndex]);
                    return;
                }
                selectedItem = listView.getSelectedIndex();
                String buddyId = (String) itemKeys.elementAt(selectedItem);
                if (localService.getStatus(buddyId) != 2 || isOnlineContact(buddyId)) {
                    boolean needSession = true;
                    Vector chatSessions = getSessionsFor(buddyId);
                    for (int k = 0; k < chatSessions.size(); ++k) {
                        Bundle sess = (Bundle) chatSessions.elementAt(k);
                        Vector sessionValues = sess.values;
                        if ((sessionValues.size() <= 1) && (sess.kind != 1)) {
                            needSession = false;
                            for (int m = 0; m < localContacts.length; m++) {
                                if (sess == localContacts[m]) {
                                    currentIndex = m;
                                    break;
                                }
                            }
                            sess.enabled = false;
                            Item currentContact;
                            if (mode == 1) {
                                currentContact = localContacts[currentIndex];
                            } else {
                                currentContact = remoteContacts[currentIndex];
                            }
                            showScreen(20, currentContact.getTitle().toString());
                            localService.setPreferredSession(sess);
                            break;
                        }
                    }
                    if (needSession) {
                        if (Runtime.getRuntime().freeMemory() < 10240L) {
                            alertTitle = null;
                            alertText = AppUtil.uiStrings[AppUtil.getLanguageIndex()][26];
                            showScreen(22, null);
                            return;
                        }
                        currentIndex = findFreeSlot();
                        if (currentIndex < 0) {
                            alertTitle = "";
                            alertText = AppUtil.uiStrings[AppUtil.getLanguageIndex()][26];
                            showScreen(22, null);
                            return;
                        }
                        try {
                            localContacts[currentIndex] = localService.openSession(buddyId);
                        } catch (Exception ex) {
                            localContacts[currentIndex] = null;
                        }
                        if (localContacts[currentIndex] == null) {
                            slotUsed[currentIndex] = 0;
                            alertTitle = AppUtil.uiStrings[AppUtil.getLanguageIndex()][27];
                            alertText = AppUtil.uiStrings[AppUtil.getLanguageIndex()][28];
                            showScreen(22, null);
                            return;
                        }
                        canvas.setTitleText(0, AppUtil.uiStrings[AppUtil.getLanguageIndex()][29]);
                        canvas.setCaption("", AppUtil.uiStrings[AppUtil.getLanguageIndex()][30]);
                        canvas.reset();
                        canvas.repaint();
                        canvas.serviceRepaints();
                        Item currentContact;
                        if (mode == 1) {
                            currentContact = localContacts[currentIndex];
                        } else {
                            currentContact = remoteContacts[currentIndex];
                        }
                        showScreen(20, currentContact.getTitle().toString());
                        localService.setPreferredSession(localContacts[currentIndex]);
                    }
                    return;
                }
                return;
            }
            case 7:
                if (messenger.isConnected()) {
                    showScreen(19, null);
                    return;
                }
                alertTitle = "";
                alertText = AppUtil.statusMessages[AppUtil.getLanguageIndex()][10];
                showScreen(22, null);
                return;
            case 8:
                if (messenger.isConnected()) {
                    showForm();
                    return;
                }
                alertTitle = "";
                alertText = AppUtil.statusMessages[AppUtil.getLanguageIndex()][10];
                showScreen(22, null);
                return;
            case 9:
                if (messenger.isConnected()) {
                    selectedItem = listView.getSelectedIndex();
                    if (selectedItem >= 0) {
                        showScreen(18, null);
                        return;
                    }
                    break;
                }
                alertTitle = "";
                alertText = AppUtil.statusMessages[AppUtil.getLanguageIndex()][10];
                showScreen(22, null);
                return;
            case 10: {
                int selected;
                if ((selected = listView.getSelectedIndex()) > -1) {
                    String contactName = (String) itemKeys.elementAt(selected);
                    boolean isBlocked = localService.isBlockedContact(contactName);
                    listView.setItemFlag(selected, !isBlocked);
                    if (isBlocked)
                        localService.setAllowed(contactName, false);
                    else
                        localService.setAllowed(contactName, true);
                    return;
                }
                break;
            }
            case 11:
                showScreen(8, null);
                return;
            case 13:
                showScreen(16, null);
                canvas.serviceRepaints();
                return;
            case 14: {
                int[] states = listView.getStateIndexes();
                Session.soundMode = states[0];
                Session.vibrateMode = states[1];
                Session.contactListMode = states[2];
                groupIndex = getStatus();
                showScreen(savedScreenId, null);
                session.saveSettings((byte) Session.soundMode, (byte) Session.contactListMode,
                        (byte) Session.vibrateMode);
                return;
            }
            case 15:
                if (editor != null)
                    editor.flushInput();
                if ((editor.getCharCount() == 0) && ((plainText == null) || (plainText.length() == 0))) {
                    canvas.removeChar(AppUtil.bytesToChar((byte) 94, (byte) 1));
                    canvas.appendKeyChar((byte) 94, (byte) 4);
                    return;
                }
                break;
            case 16:
                if (editor != null)
                    editor.clear();
                canvas.reset();
                canvas.appendKeyChar((byte) 23, (byte) 1);
                canvas.appendKeyChar((byte) 5, (byte) 4);
                canvas.setTitleText(0, AppUtil.uiStrings[AppUtil.getLanguageIndex()][16]);
                canvas.setGridMode(true);
                return;
            case 17:
                if (mode == 2 && findFreeContactSlot(remoteContacts) == -1) {
                    alertTitle = "";
                    alertText = AppUtil.uiStrings[AppUtil.getLanguageIndex()][26];
                    showScreen(22, null);
                    return;
                }
                showScreen(21, null);
                return;
            case 18: // display the sessions handled by the current service
                showScreen(26, null);
                return;
            case 20:
                if (screenId == 34)
                    return;
                if (screenId == 27)
                    historyIndex += index > 0 ? 1 : -1;
                else
                    historyIndex = 0;
                showScreen(27, AppUtil.uiStrings[AppUtil.getLanguageIndex()][20]);
                return;
            case 21:
                if (isValidUserName(userName) && (password.length() != 0)) {
                    if (mode == 1) {
                        for (int i = 0; i < localContacts.length; i++) {
                            localContacts[i] = null;
                            slotUsed[i] = 0;
                        }
                    } else {
                        for (int i = 0; i < remoteContacts.length; i++) {
                            remoteContacts[i] = null;
                            slotUsed[i] = 0;
                        }
                    }
                    canvas.reset();
                    canvas.appendKeyChar((byte) 22, (byte) 4);
                    canvas.setProgress(5);
                    savedSelection = 0;
                    savedTop = 0;
                    listView = null;
                    messenger.listener = this;
                    messenger.login(userName, password);
                    return;
                }
                handleKey(AppUtil.bytesToChar((byte) 2, (byte) 1), 0);
                return;
            case 22:
                switch (screenId) {
                    case 14:
                    case 23:
                    case 24:
                        messenger.setRunning(false);
                        showScreen(35, null);
                        break;
                    case 18:
                    case 33:
                        showScreen(previousScreenId, null);
                        break;
                    default:
                        break;
                }
                return;
            case 23:
            case 49:
            case 127:
                switch (screenId) {
                    case 18:
                    case 33: {
                        if (screenId == 33) {
                            int type;
                            if (accountIndex == 1)
                                type = 1;
                            else
                                type = 2;
                            Vector currentValues = session.loadEntries((byte) type, -1);
                            Vector storedValues = session.loadEntries((byte) type, (byte) accountSlot);
                            if (((String) currentValues.elementAt(0))
                                    .compareTo((String) storedValues.elementAt(0)) == 0) {
                                Session.tabs[type - 1].userName = "";
                                Session.tabs[type - 1].password = "";
                                Session.tabs[type - 1].rememberFlag = 0;
                                session.saveEntry((byte) type, -1, (byte) 0, "", "", (byte) 0);
                            }
                            session.saveEntry((byte) type, accountSlot, (byte) 0, "", "", (byte) 0);
                            showScreen(previousScreenId, null);
                            return;
                        }
                        String buddy = (String) itemKeys.elementAt(selectedItem);
                        showScreen(previousScreenId, null);
                        String label;
                        if (mode != 2 || Session.contactListMode == 1)
                            label = messenger.getLabel(groupIndex);
                        else
                            label = remoteService.getChatLabel(buddy);
                        messenger.removeContact(buddy, label);
                        return;
                    }
                    case 19:
                        statusIndex = listView.getSelectedIndex();
                        if (mode == 1) {
                            int code = menuIds[statusIndex];
                            try {
                                if (code == 2)
                                    code = 3;
                                localService.sendUserPresence(MsnClient.getStatusCode((byte) code));
                            } catch (Exception ex) {
                            }
                        } else {
                            remoteService.selectIndex(statusIndex);
                        }
                        showScreen(previousScreenId, null);
                        return;
                    case 20: {
                        char backChar = AppUtil.bytesToChar((byte) 5, (byte) 4);
                        insertEmoticon(canvas.getSelectedIndex());
                        handleKey(backChar, 0);
                        return;
                    }
                    case 21:
                        if (mode == 1) {
                            int selected = listView.getSelectedIndex();
                            String contactName = (String) itemKeys.elementAt(selected);
                            Item currentContact = localContacts[currentIndex];
                            localService.setSessionName(localContacts[currentIndex], contactName);
                            showScreen(previousScreenId, currentContact.getTitle().toString());
                        } else {
                            ContactItem conversation = remoteContacts[currentIndex];
                            byte[] checked = listView.iconStates;
                            itemKeys.setSize(0);
                            if (checked != null) {
                                int checkedCount = 0;
                                for (int i = 0; i < checked.length; i++) {
                                    if (checked[i] != 0) {
                                        checkedCount++;
                                        itemKeys.addElement(itemNames[i]);
                                    }
                                }
                                if (checkedCount > 0) {
                                    itemNames = new String[checkedCount];
                                    itemKeys.copyInto(itemNames);
                                    if (conversation.hasGroup()) {
                                        for (int i = 0; i < checkedCount; i++) {
                                            remoteService.inviteToGroup(conversation.group, itemNames[i],
                                                    "please join my conversation");
                                        }
                                        showScreen(20, conversation.getTitle().toString());
                                    } else {
                                        ContactItem conference;
                                        if ((conference = remoteService.createConference(itemNames,
                                                "please join my conversation")) != null) {
                                            int slot;
                                            if ((slot = findFreeContactSlot(remoteContacts)) != -1) {
                                                slotUsed[slot] = 1;
                                                remoteContacts[slot] = conference;
                                                currentIndex = slot;
                                            }
                                        }
                                        showScreen(20, remoteContacts[currentIndex].getTitle().toString());
                                    }
                                } else {
                                    showScreen(20, conversation.getTitle().toString());
                                }
                            }
                        }
                        itemNames = null;
                        itemKeys = null;
                        return;
                    default:
                        return;
                }
            case 70:
                if (--groupIndex < 0)
                    groupIndex = (byte) resolveSelection();
                showScreen(15, null);
                return;
            case 71:
                if (++groupIndex > resolveSelection())
                    groupIndex = 0;
                showScreen(15, null);
                return;
            case 72:
            case 100:
                if (screenId == 6)
                    return;
                if (screenId != 15 && screenId != 26) {
                    String msgText;
                    if (cmd == 100)
                        msgText = "<ding>";
                    else
                        msgText = replaceSmileys(editor.text, editor.getMarks());
                    if ((msgText != null) && (msgText.length() != 0)) {
                        if (mode == 1) {
                            if (localService.sendChatMessage(localContacts[currentIndex], msgText) != 0)
                                return;
                        } else {
                            remoteService.sendMessage(remoteContacts[currentIndex], msgText);
                        }
                        if (cmd == 100) {
                            msgText = AppUtil.uiStrings[AppUtil.getLanguageIndex()][101];
                        } else {
                            editor.clearText();
                            canvas.removeChar(AppUtil.bytesToChar((byte) 94, (byte) 1));
                            canvas.appendKeyChar((byte) 94, (byte) 4);
                        }
                        String[] lines;
                        if (cmd == 100) {
                            lines = AppUtil.splitLines("\u0002" + msgText);
                        } else {
                            String[] sentLines = AppUtil.splitLines(msgText);
                            lines = new String[sentLines.length + 1];
                            lines[0] = "\u0001" + AppUtil.truncateWithSuffix(messenger.getName(), AppUtil.defaultFont,
                                    AppUtil.uiStrings[AppUtil.getLanguageIndex()][24], listWidth);
                            for (int s = 0; s < sentLines.length; s++)
                                lines[s + 1] = sentLines[s];
                        }
                        addLines(lines, currentIndex, listWidth, AppUtil.defaultFont);
                        editor.setContent(lineTexts[currentIndex], lineStyles[currentIndex]);
                        return;
                    }
                    return;
                }
                handleKey(AppUtil.bytesToChar((byte) 102, (byte) 1), 0);
                return;
            case 74:
                switch (screenId) {
                    case 15:
                    case 26:
                        handleKey(AppUtil.bytesToChar((byte) 6, (byte) 0), 0);
                        break;
                    case 19:
                    case 21:
                        handleKey(AppUtil.bytesToChar((byte) 23, (byte) 1), 0);
                        break;
                    case 31:
                        if (index == -1) {
                            if (Session.tabs[0] != null && Session.tabs[0].messenger.stopped)
                                break;
                            if (menu.getState((byte) 0) == 0)
                                Session.tabs[0].accountActive = false;
                            else
                                Session.tabs[0].accountActive = true;
                            if (menu.getState((byte) 1) == 0)
                                Session.tabs[1].accountActive = false;
                            else
                                Session.tabs[1].accountActive = true;
                            session.activateDefault();
                            break;
                        }
                        if (isValidUserName(Session.tabs[index].userName)
                                && isValidPassword(Session.tabs[index].password)) {
                            menu.toggle((byte) index);
                            break;
                        }
                        if (index == 0)
                            accountIndex = 1;
                        else
                            accountIndex = 0;
                        showScreen(32, null);
                        break;
                    case 32:
                    case 35: {
                        editingAccount = true;
                        int offset = 4 * index;
                        String username = (String) accountRows.elementAt(offset);
                        String pass = (String) accountRows.elementAt(offset + 1);
                        accountSlot = index;
                        if (isValidUserName(username) && isValidPassword(pass)) {
                            int tab;
                            if (accountIndex == 1)
                                tab = 0;
                            else
                                tab = 1;
                            Session.tabs[tab].userName = username;
                            Session.tabs[tab].password = pass;
                            String rememberValue = (String) accountRows.elementAt(offset + 2);
                            if (rememberValue.compareTo("0") == 0)
                                Session.tabs[tab].rememberFlag = 0;
                            else
                                Session.tabs[tab].rememberFlag = 1;
                            String soundValue = (String) accountRows.elementAt(offset + 3);
                            if (soundValue.compareTo("0") == 0)
                                Session.tabs[tab].soundOn = 0;
                            else
                                Session.tabs[tab].soundOn = 1;
                            Session.tabs[tab].accountActive = true;
                            if (screenId == 35) {
                                session.activateTab(mode);
                                break;
                            }
                            showScreen(31, null);
                            break;
                        }
                        if (isValidUserName(username))
                            showForm();
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 78:
                showForm();
                return;
            case 94:
                showScreen(15, null);
                return;
            case 99:
                if (screenId == 32)
                    return;
                session.switchToNextTab(this);
                return;
            case 102:
            case 105:
                if (cmd == 102)
                    accountIndex = 0;
                else
                    accountIndex = 1;
                showScreen(32, null);
                return;
            case 106:
                editingAccount = false;
                accountSlot = menu.selected;
                showForm();
                return;
            case 107:
                accountSlot = menu.selected;
                if (isValidUserName((String) accountRows.elementAt(accountSlot * 4))) {
                    showScreen(33, null);
                    return;
                }
                break;
            case 108:
                session.tickConnected();
                return;
            case 109: {
                if (editor == null)
                    return;
                if ((editor.text != null) && (editor.text.length() != 0))
                    canvas.appendKeyChar((byte) 15, (byte) 4);
                else
                    canvas.appendKeyChar((byte) 94, (byte) 4);
                canvas.removeChar(AppUtil.bytesToChar((byte) 94, (byte) 1));
                canvas.removeChar(AppUtil.bytesToChar((byte) 19, (byte) 1));
                canvas.removeChar(AppUtil.bytesToChar((byte) 1, (byte) 1));
                if ((editor.text != null) && (editor.text.length() != 0))
                    canvas.appendKeyChar((byte) 94, (byte) 1);
                canvas.appendKeyChar((byte) 19, (byte) 1);
                canvas.appendKeyChar((byte) 1, (byte) 1);
                return;
            }
            case 126:
                historyIndex = 0;
                showScreen(34, AppUtil.uiStrings[AppUtil.getLanguageIndex()][20]);
                return;
            default:
                break;
        }
    }

    // Handles UI events (triggered by lower layers after processing server responses),
    // calling showScreen() to open the appropriate resulting screen
    public final void handleEvent(byte evType, Object evData) {
        if (listView != null) {
            savedSelection = listView.getSelectedIndex();
            savedTop = listView.topIndex;
        }
        switch (evType) {
            case 0: {
                int percent = (Integer) evData;
                canvas.setProgress(percent);
                return;
            }
            case 1: {
                if (evData instanceof String) {
                    alertTitle = AppUtil.uiStrings[AppUtil.getLanguageIndex()][33];
                    alertText = (String) evData + " : " + lastError;
                    showScreen(22, null);
                    lastError = "";
                    return;
                }
                int status;
                if ((status = ((Integer) evData).intValue()) != 0) {
                    alertTitle = AppUtil.uiStrings[AppUtil.getLanguageIndex()][34];
                    alertText = AppUtil.statusMessages[AppUtil.getLanguageIndex()][status];
                    showScreen(22, null);
                    return;
                }
                showScreen(14, null);
                return;
            }
            case 2:
            case 29: {
                int status;
                if ((status = ((Integer) evData).intValue()) != 0) {
                    alertTitle = AppUtil.uiStrings[AppUtil.getLanguageIndex()][35];
                    alertText = AppUtil.statusMessages[AppUtil.getLanguageIndex()][status];
                    showScreen(22, null);
                    return;
                }
                canvas.hideProgress();
                showScreen(15, null);
                return;
            }
            case 3: {
                int status;
                if ((status = ((Integer) evData).intValue()) != 0) {
                    alertTitle = AppUtil.uiStrings[AppUtil.getLanguageIndex()][36];
                    alertText = AppUtil.statusMessages[AppUtil.getLanguageIndex()][status];
                    showScreen(22, null);
                    return;
                }
                showScreen(15, null);
                return;
            }
            case 4:
                return;
            case 5:
            case 6:
            case 7: {
                int status;
                if ((status = ((Integer) evData).intValue()) != 0) {
                    alertTitle = "";
                    alertText = AppUtil.statusMessages[AppUtil.getLanguageIndex()][status];
                    showScreen(22, null);
                    return;
                }
                if (screenId == 15) {
                    showScreen(screenId, null);
                    return;
                }
                break;
            }
            case 8:
                return;
            case 9:
                if (screenId == 15) {
                    showScreen(screenId, null);
                    return;
                }
                break;
            case 10: {
                Vector vec = (Vector) evData;
                String senderName = (String) vec.elementAt(1);
                String encodedText = (String) vec.elementAt(2);
                int slotIndex = -1;
                Item contact;
                if (mode == 1) {
                    contact = (Bundle) vec.elementAt(0);
                    for (int i = 0; i < localContacts.length; i++) {
                        if (contact.equals(localContacts[i])) {
                            slotIndex = i;
                            break;
                        }
                    }
                    if (slotIndex < 0) {
                        if ((slotIndex = findFreeSlot()) < 0) {
                            alertTitle = "";
                            alertText = AppUtil.uiStrings[AppUtil.getLanguageIndex()][26];
                            localService.sendChatMessage((Bundle) vec.elementAt(0),
                                    AppUtil.uiStrings[AppUtil.getLanguageIndex()][96]);
                            showScreen(22, null);
                            return;
                        }
                        localContacts[slotIndex] = (Bundle) contact;
                    }
                } else {
                    ContactGroup groupKey;
                    if ((groupKey = (ContactGroup) vec.elementAt(0)) != null) {
                        slotIndex = findContactByRef(groupKey);
                    } else {
                        slotIndex = findContact(remoteContacts, (String) vec.elementAt(3), true);
                    }
                    if (slotIndex < 0) {
                        String rejectName = (String) vec.elementAt(3);
                        remoteService.notifyFailure(rejectName,
                                AppUtil.uiStrings[AppUtil.getLanguageIndex()][96]);
                        return;
                    }
                    contact = remoteContacts[slotIndex];
                }
                String[] lines;
                if (encodedText.compareTo("<ding>") == 0) {
                    String dingText = AppUtil.uiStrings[AppUtil.getLanguageIndex()][101];
                    lines = AppUtil.splitLines("\u0002" + dingText);
                } else {
                    String[] sentLines = AppUtil.splitLines(encodedText);
                    lines = new String[sentLines.length + 1];
                    lines[0] = "\u0001" + AppUtil.truncateWithSuffix(senderName, AppUtil.defaultFont,
                            AppUtil.uiStrings[AppUtil.getLanguageIndex()][24], listWidth);
                    for (int s = 0; s < sentLines.length; s++)
                        lines[s + 1] = sentLines[s];
                }
                if (!addLines(lines, slotIndex, listWidth, AppUtil.defaultFont)) {
                    if (mode == 1) {
                        localService.sendChatMessage(localContacts[slotIndex],
                                AppUtil.uiStrings[AppUtil.getLanguageIndex()][96]);
                        return;
                    }
                    remoteService.sendMessage((ContactItem) contact,
                            AppUtil.uiStrings[AppUtil.getLanguageIndex()][96]);
                    return;
                }
                if ((slotIndex == currentIndex) && (screenId == 20)) {
                    editor.setContent(lineTexts[slotIndex], lineStyles[slotIndex]);
                    if (Session.activeTab != this)
                        contact.enabled = true;
                } else {
                    contact.enabled = true;
                    if (screenId == 20) {
                        if (mode == 1) {
                            if ((!canvas.gridMode) && (slotIndex == currentIndex))
                                showScreen(screenId, localService.getDisplayName(localContacts[currentIndex].key));
                            else
                                canvas.listLocked = localService.hasActiveSession();
                        } else if ((!canvas.gridMode) && (slotIndex == currentIndex)) {
                            showScreen(screenId, senderName);
                        } else {
                            canvas.listLocked = anyOnline();
                        }
                    } else if (screenId == 28) {
                        canvas.listLocked = localService.hasActiveSession();
                    } else {
                        showScreen(screenId, null);
                    }
                }
                if (screenId == 26)
                    showScreen(26, null);
                try {
                    AppUtil.vibrate();
                    TextEntryCanvas.theme.play(0, false);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            case 11:
                return;
            case 16: {
                Item newContact = (Item) evData;
                Item[] slots;
                if (mode == 1) {
                    slots = localContacts;
                } else {
                    slots = remoteContacts;
                }
                int slotCount = slotUsed.length;
                for (int i = 0; i < slotCount; i++) {
                    if (newContact.equals(slots[i]))
                        return;
                }
                if (mode == 1) {
                    Bundle incomingChat = (Bundle) evData;
                    for (int i = 0; i < slotCount; i++) {
                        Bundle existing;
                        if ((slotUsed[i] == 1) && ((existing = localContacts[i]).state == 0)
                                && (existing.key.compareTo(incomingChat.key) == 0)) {
                            localContacts[i] = incomingChat;
                            return;
                        }
                    }
                    for (int i = 0; i < slotCount; i++) {
                        if (slotUsed[i] == 0) {
                            slotUsed[i] = 1;
                            slots[i] = newContact;
                            if (mode == 2)
                                remoteService.addGroup(remoteContacts[i].group);
                            return;
                        }
                    }
                    localService.sendChatMessage(incomingChat, AppUtil.uiStrings[AppUtil.getLanguageIndex()][96]);
                    return;
                }
                ContactItem[] remoteSlots = (ContactItem[]) slots;
                ContactItem incomingContact = (ContactItem) newContact;
                for (int i = 0; i < slotCount; i++) {
                    if ((slotUsed[i] == 1) && (remoteSlots[i].group == incomingContact.group))
                        return;
                }
                for (int i = 0; i < slotCount; i++) {
                    if (slotUsed[i] == 0) {
                        slotUsed[i] = 1;
                        slots[i] = newContact;
                        if (mode == 2)
                            remoteService.addGroup(remoteContacts[i].group);
                        return;
                    }
                }
                return;
            }
            case 17:
            case 19:
            case 20:
            case 25:
            case 30: {
                Vector vec = (Vector) evData;
                String id = (String) vec.elementAt(1);
                boolean found = false;
                int slotIndex = -1;
                if (mode == 1) {
                    Bundle currentSession = (Bundle) vec.elementAt(0);
                    for (int i = 0; i < localContacts.length; i++) {
                        if ((slotUsed[i] == 1) && (localContacts[i] == currentSession)) {
                            slotIndex = i;
                            found = true;
                            break;
                        }
                    }
                } else if ((slotIndex = findContactByRef((ContactGroup) vec.elementAt(0))) != -1) {
                    found = true;
                }
                if (!found)
                    return;
                if (screenId == 26) {
                    showScreen(26, null);
                    return;
                }
                if ((slotIndex == currentIndex) && (screenId == 20)) {
                    Item currentEntry;
                    if (mode == 1) {
                        currentEntry = localContacts[currentIndex];
                    } else {
                        currentEntry = remoteContacts[currentIndex];
                    }
                    canvas.title = currentEntry.getTitle().toString();
                }
                String message;
                if (evType == 17)
                    message = id + AppUtil.uiStrings[AppUtil.getLanguageIndex()][38];
                else if (evType == 25)
                    message = AppUtil.statusMessages[AppUtil.getLanguageIndex()][10];
                else if (evType == 19)
                    message = id + AppUtil.uiStrings[AppUtil.getLanguageIndex()][39];
                else if (evType == 30)
                    message = id + AppUtil.uiStrings[AppUtil.getLanguageIndex()][134];
                else
                    message = id + AppUtil.uiStrings[AppUtil.getLanguageIndex()][40];
                addLines(AppUtil.splitLines(message), slotIndex, listWidth, AppUtil.defaultFont);
                if ((slotIndex == currentIndex) && (screenId == 20))
                    editor.setContent(lineTexts[slotIndex], lineStyles[slotIndex]);
                break;
            }
            case 21:
                canvas.setMessage((String) evData);
                return;
            case 22:
                showScreen(14, null);
                return;
            case 23:
                return;
            case 24:
                return;
            case 26:
                title = AppUtil.uiStrings[AppUtil.getLanguageIndex()][12];
                alertTitle = "";
                alertText = AppUtil.uiStrings[AppUtil.getLanguageIndex()][135];
                showScreen(30, null);
                return;
            case 27:
                screenId = 14;
                previousScreenId = 14;
                showScreen(35, null);
                session.saveFirstTab(this);
                return;
            case 28: {
                Vector vec = (Vector) evData;
                String message = (String) vec.elementAt(0);
                int progress = (Integer) vec.elementAt(1);
                canvas.setProgress(progress);
                canvas.setMessage(message);
                return;
            }
            case 99: {
                Vector vec = (Vector) evData;
                alertTitle = (String) vec.elementAt(0);
                alertText = (String) vec.elementAt(1);
                showScreen(22, null);
                return;
            }
            default:
                break;
        }
    }

    public final void handleAction(int action) {
        if (action == Canvas.KEY_POUND)
            session.switchToNextTab(this);
    }

    private void refreshCanvas() {
        canvas.resetScroll();
        canvas.clearItems();
        canvas.reset();
        if (mode == 1)
            canvas.listLocked = localService.hasActiveSession();
        else
            canvas.listLocked = anyOnline();
        contentY = canvas.barHeight;
    }

    private synchronized void showScreen(int screen, Object extra) {
        if (canvas == null)
            return;
        boolean sameScreen = (this.screenId == screen);
        Font font = AppUtil.defaultFont;
        refreshCanvas();
        if (!sameScreen) {
            if ((screen != 7) && (this.screenId != 7))
                previousScreenId = this.screenId;
            this.screenId = screen;
        }
        if ((mode == 1) && (this.screenId != 20))
            localService.setPreferredSession(null);
        canvas.setFrameDelay(200);
        switch (screen) {
            case 6: {
                String heading = AppUtil.uiStrings[AppUtil.getLanguageIndex()][3];
                canvas.appendKeyChar((byte) 5, (byte) 4);
                canvas.appendKeyChar((byte) 4, (byte) 1);
                contentY = canvas.setTitleText(0, heading);
                editor = new TextEditor(canvas.getWidth(),
                        canvas.getHeight() - canvas.getBottomBarHeight() - contentY, 14, font,
                        false, this, true);
                editor.showCursor = false;
                editor.setLines(AppUtil.helpText[AppUtil.getLanguageIndex()]);
                editor.refresh();
                canvas.addItem(editor, scrollY, contentY, 4);
                return;
            }
            case 7: {
                String heading = AppUtil.uiStrings[AppUtil.getLanguageIndex()][4];
                canvas.appendKeyChar((byte) 5, (byte) 4);
                contentY = canvas.setTitleText(0, heading);
                try {
                    if (aboutImage == null)
                        aboutImage = Image.createImage("/res/about.png");
                } catch (IOException ex) {
                }
                ImageWidget view = new ImageWidget(aboutImage);
                canvas.addItem(view, scrollY, contentY, 4);
                contentY += view.height;
                editor = new TextEditor(canvas.getWidth(), canvas.getHeight()
                        - canvas.getBottomBarHeight() - contentY, 14, font, false, this, true);
                editor.showCursor = false;
                String[] aboutLines = AppUtil.wrapTextWide(AppUtil.aboutInfo[5], font, canvas.getWidth()
                        - Layout.margin * 2);
                String[] allLines = new String[AppUtil.aboutInfo.length + aboutLines.length - 1];
                for (int k = 0; k < AppUtil.aboutInfo.length - 1; ++k)
                    allLines[k] = AppUtil.aboutInfo[k];
                for (int k = 0; k < aboutLines.length; ++k)
                    allLines[AppUtil.aboutInfo.length - 1 + k] = aboutLines[k];
                String version;
                if ((version = AppUtil.getMidlet().getAppProperty("MIDlet-Version")) == null)
                    version = "1.0.0";
                allLines[1] = AppUtil.aboutInfo[1].concat(version);
                editor.setLines(allLines);
                editor.refresh();
                canvas.addItem(editor, scrollY, contentY, 4);
                return;
            }
            case 8: {
                if (previousScreenId != 22)
                    savedScreenId = previousScreenId;
                canvas.appendKeyChar((byte) 5, (byte) 4);
                canvas.appendKeyChar((byte) 14, (byte) 1);
                canvas.appendKeyChar((byte) 78, (byte) 1);
                canvas.appendKeyChar((byte) 13, (byte) 1);
                canvas.appendKeyChar((byte) 1, (byte) 1);
                contentY = canvas.setTitleText(0,
                        AppUtil.uiStrings[AppUtil.getLanguageIndex()][11]);
                String[] settingsItems = new String[6];
                settingsItems[0] = AppUtil.uiStrings[AppUtil.getLanguageIndex()][54];
                settingsItems[1] = AppUtil.uiStrings[AppUtil.getLanguageIndex()][55];
                settingsItems[2] = AppUtil.uiStrings[AppUtil.getLanguageIndex()][109];
                settingsItems[3] = AppUtil.uiStrings[AppUtil.getLanguageIndex()][110];
                settingsItems[4] = AppUtil.uiStrings[AppUtil.getLanguageIndex()][56];
                settingsItems[5] = AppUtil.uiStrings[AppUtil.getLanguageIndex()][57];
                listView = new MenuList(canvas.getWidth(), canvas.getContentHeight(), 0, 20, font,
                        settingsItems, null, false, this, true);
                listView.showScrollBar = false;
                listView.setTwoColumn(true);
                int[] flags = {2, 2, 3};
                int[] defaults = {Session.soundMode, Session.vibrateMode, Session.contactListMode};
                listView.setStateArrays(true, defaults, flags);
                canvas.addItem(listView, scrollY, contentY, 4);
                return;
            }
            case 14:
                canvas.listLocked = false;
                canvas.setHighlightBox(true);
                groupIndex = 0;
                itemKeys = null;
                selectedItem = 0;
                statusIndex = 0;
                if (mode == 2) {
                    if (soundOn == 1)
                        statusIndex = 6;
                    else
                        statusIndex = 0;
                    remoteService.selectIndex(statusIndex);
                }
                currentIndex = -1;
                lineStyles = new Vector[magicCount];
                lineTexts = new Vector[magicCount];
                remoteContacts = new ContactItem[magicCount];
                localContacts = new Bundle[magicCount];
                slotUsed = new byte[magicCount];
                emoticonMarks = null;
                plainText = null;
                canvas.appendKeyChar((byte) 11, (byte) 1);
                canvas.appendKeyChar((byte) 3, (byte) 1);
                canvas.appendKeyChar((byte) 4, (byte) 1);
                canvas.appendKeyChar((byte) 1, (byte) 1);
                contentY = canvas.setTitleText(0, AppUtil.uiStrings[AppUtil.getLanguageIndex()][43]);
                if (userName.length() == 0)
                    canvas.showMessage(AppUtil.uiStrings[AppUtil.getLanguageIndex()][44], 2);
                else
                    canvas.showMessage(userName, 2);
                canvas.setProgress(0);
                return;
            case 15: {
                String[] names = null;
                int[] flags = null;
                int lastGroup;
                if ((lastGroup = resolveSelection()) == groupIndex) {
                    this.screenId = previousScreenId;
                    showScreen(26, null);
                    return;
                }
                canvas.appendKeyChar((byte) 18, (byte) 1);
                canvas.appendKeyChar((byte) 7, (byte) 1);
                String heading = "";
                // room for every MSN contact, online and offline
                int contactCount = mode == 1 ? localService.getContactTable(true).size()
                        + localService.getContactTable(false).size() : 0;
                String[] allItems = new String[contactCount];
                itemKeys = new Vector();
                int[] allFlags = new int[contactCount];
                int count = 0;
                switch (Session.contactListMode) {
                    case 0:
                        heading = groupIndex == 0 ? AppUtil.uiStrings[AppUtil.getLanguageIndex()][58]
                                : AppUtil.uiStrings[AppUtil.getLanguageIndex()][59];
                        if (mode == 1) {
                            Hashtable table = localService.getContactTable(groupIndex == 0);
                            Enumeration e = table.keys();
                            while (e.hasMoreElements()) {
                                String id = (String) e.nextElement();
                                Vector fields;
                                if ((fields = (Vector) table.get(id)) != null) {
                                    allItems[count] = (String) fields.elementAt(1);
                                    itemKeys.addElement(id);
                                    allFlags[count] = ((Byte) fields.elementAt(2)).byteValue();
                                    if ((((Byte) fields.elementAt(4)).byteValue() & 4) != 0)
                                        allFlags[count] |= 0x20000;
                                    if (isOnlineContact(id))
                                        allFlags[count] |= 0x10000;
                                    count++;
                                }
                            }
                            break;
                        }
                        if (groupIndex == 0)
                            itemKeys = remoteService.listContacts((byte) -1, 0);
                        else
                            itemKeys = remoteService.listContacts((byte) -1, -1);
                        names = new String[count = itemKeys.size()];
                        flags = new int[count];
                        itemKeys.copyInto(names);
                        for (int k = 0; k < count; k++) {
                            flags[k] = remoteService.getContactFlags((String) itemKeys.elementAt(k));
                            if (isOnlineContact(names[k]))
                                flags[k] |= 0x10000;
                        }
                        break;
                    case 1:
                    case 2: {
                        if (mode == 2) {
                            if (Session.contactListMode == 1) {
                                heading = messenger.getLabel(groupIndex);
                                itemKeys = messenger.listContacts(groupIndex, 1);
                            } else if (groupIndex == lastGroup - 1) {
                                itemKeys = messenger.listContacts((byte) -1, -1);
                                heading = AppUtil.uiStrings[AppUtil.getLanguageIndex()][59];
                            } else {
                                itemKeys = messenger.listContacts(groupIndex, 0);
                                heading = messenger.getLabel(groupIndex);
                            }
                            names = new String[count = itemKeys.size()];
                            flags = new int[count];
                            itemKeys.copyInto(names);
                            for (int k = 0; k < count; k++) {
                                flags[k] = remoteService.getContactFlags((String) itemKeys.elementAt(k));
                                if (isOnlineContact(names[k]))
                                    flags[k] |= 0x10000;
                            }
                            break;
                        }
                        boolean includeAll = false;
                        Hashtable table;
                        if (Session.contactListMode == 1) {
                            heading = messenger.getLabel(groupIndex);
                            table = localService.getContactTable(true);
                        } else if (groupIndex == lastGroup - 1) {
                            table = localService.getContactTable(false);
                            heading = AppUtil.uiStrings[AppUtil.getLanguageIndex()][59];
                            includeAll = true;
                        } else {
                            table = localService.getContactTable(true);
                            heading = MsnClient.getGroupName(groupIndex);
                        }
                        boolean secondPass = false;
                        while (true) {
                            Enumeration e = table.keys();
                            while (e.hasMoreElements()) {
                                String id = (String) e.nextElement();
                                Vector fields;
                                if ((fields = (Vector) table.get(id)) == null)
                                    continue;
                                byte[] labels = (byte[]) fields.elementAt(3);
                                byte state = (Byte) fields.elementAt(4);
                                for (int k = 0; k < labels.length; k++) {
                                    if ((labels[k] == groupIndex) || includeAll) {
                                        allItems[count] = (String) fields.elementAt(1);
                                        itemKeys.addElement(id);
                                        allFlags[count] = ((Byte) fields.elementAt(2)).byteValue();
                                        if ((state & 4) != 0)
                                            allFlags[count] |= 0x20000;
                                        if (isOnlineContact(id))
                                            allFlags[count] |= 0x10000;
                                        count++;
                                        break;
                                    }
                                }
                            }
                            if (secondPass || (Session.contactListMode == 2) || includeAll)
                                break;
                            table = localService.getContactTable(false);
                            secondPass = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (names == null) {
                    names = new String[count];
                    flags = new int[count];
                    System.arraycopy(allItems, 0, names, 0, count);
                    System.arraycopy(allFlags, 0, flags, 0, count);
                }
                if (count > 0) {
                    canvas.appendKeyChar((byte) 6, (byte) 1);
                    canvas.appendKeyChar((byte) 126, (byte) 4);
                }
                contentY = canvas.setTitleText(1, heading);
                listView = new MenuList(canvas.getWidth(), canvas.getContentHeight(), 18, 18,
                        font, names, flags, false, this, true);
                listView.showScrollBar = false;
                if (sameScreen && (count > 0))
                    listView.setScrollPosition(savedTop, savedSelection);
                canvas.appendKeyChar((byte) 8, (byte) 1);
                canvas.appendKeyChar((byte) 9, (byte) 1);
                if (mode == 1)
                    canvas.appendKeyChar((byte) 10, (byte) 1);
                canvas.appendKeyChar((byte) 11, (byte) 1);
                canvas.appendKeyChar((byte) 3, (byte) 1);
                canvas.appendKeyChar((byte) 108, (byte) 1);
                canvas.appendKeyChar((byte) 1, (byte) 1);
                canvas.addItem(listView, scrollY, contentY, 4);
                return;
            }
            case 16: {
                this.screenId = 8;
                canvas.setTitleText(0, AppUtil.uiStrings[AppUtil.getLanguageIndex()][53]);
                String[] lines = new String[4];
                lines[0] = AppUtil.uiStrings[AppUtil.getLanguageIndex()][95];
                listView = new MenuList(canvas.getWidth(), canvas.getContentHeight(), 10,
                        canvas.getContentHeight() / 2, font, lines, null, true, this, true);
                listView.showScrollBar = false;
                listView.setTwoColumn(true);
                canvas.addItem(listView, scrollY, contentY, 4);
                canvas.showMessage(AppUtil.uiStrings[AppUtil.getLanguageIndex()][95], 2);
                canvas.setProgress(50);
                alertTitle = "";
                title = AppUtil.uiStrings[AppUtil.getLanguageIndex()][82];
                synchronized (waitLock) {
                    threadState = 2;
                    waitLock.notifyAll();
                }
                return;
            }
            case 18: {
                String contactName = (String) itemKeys.elementAt(selectedItem);
                canvas.setTitleText(0, AppUtil.uiStrings[AppUtil.getLanguageIndex()][47]);
                canvas.setCaption(AppUtil.uiStrings[AppUtil.getLanguageIndex()][48], contactName);
                canvas.appendKeyChar((byte) 49, (byte) 1);
                canvas.appendKeyChar((byte) 22, (byte) 4);
                return;
            }
            case 19: {
                canvas.appendKeyChar((byte) 23, (byte) 1);
                canvas.appendKeyChar((byte) 5, (byte) 4);
                contentY = canvas.setTitleText(0, AppUtil.uiStrings[AppUtil.getLanguageIndex()][7]);
                listView = new MenuList(canvas.getWidth(), canvas.getContentHeight(), 18, 18, font,
                        menuLabels, menuIds, false, this, true);
                listView.showScrollBar = false;
                listView.setSelectedIndex(statusIndex);
                canvas.addItem(listView, scrollY, contentY, 4);
                return;
            }
            case 20: {
                if ((plainText != null) && (plainText.length() != 0))
                    updateCommands(1);
                else
                    updateCommands(0);
                contentY = canvas.setTitleText(0, (String) extra);
                editor = new TextEditor(canvas.getWidth(), canvas.getHeight()
                        - canvas.getBottomBarHeight() - contentY, 16, font, true, this, true);
                if (mode == 1)
                    editor.setIcon(AppUtil.iconImage);
                else
                    editor.setIcon(AppUtil.splashImage);
                if (currentIndex > -1) {
                    editor.setContent(lineTexts[currentIndex], lineStyles[currentIndex]);
                    parseEmoticons("", currentIndex);
                    editor.setText(plainText, emoticonMarks, 0);
                    lastLineMark[currentIndex] = -1;
                }
                editor.showCursor = false;
                canvas.addItem(editor, scrollY, contentY, 4);
                return;
            }
            case 21: {
                canvas.appendKeyChar((byte) 5, (byte) 4);
                int headingId;
                if (mode == 1)
                    headingId = 17;
                else
                    headingId = 128;
                contentY = canvas.setTitleText(0, AppUtil.uiStrings[AppUtil.getLanguageIndex()][headingId]);
                int onlineCount = mode == 1 ? localService.getContactTable(true).size()
                        : remoteService.listContacts((byte) -1, 0).size() + 1;
                String[] choices = new String[onlineCount];
                itemKeys = new Vector();
                int[] choiceFlags = new int[onlineCount];
                int choiceCount = 0;
                if (mode == 1) {
                    Vector sessionValues = localContacts[currentIndex].values;
                    int valueCount = sessionValues.size();
                    Vector exclude = new Vector(valueCount + 1);
                    for (int i = 0; i < valueCount; ++i)
                        exclude.addElement(sessionValues.elementAt(i));
                    exclude.addElement(localContacts[currentIndex].key);
                    Hashtable table = localService.getContactTable(true);
                    Enumeration e = table.keys();
                    while (e.hasMoreElements()) {
                        String candidate = (String) e.nextElement();
                        boolean isExcluded = false;
                        for (int k = 0; k < exclude.size(); ++k) {
                            if (candidate.equals(exclude.elementAt(k))) {
                                isExcluded = true;
                                break;
                            }
                        }
                        Vector entry;
                        if (!isExcluded && (entry = (Vector) table.get(candidate)) != null) {
                            choices[choiceCount] = (String) entry.elementAt(1);
                            itemKeys.addElement(candidate);
                            choiceFlags[choiceCount] = ((Byte) entry.elementAt(2)).byteValue();
                            if (choiceFlags[choiceCount] == 3)
                                choiceFlags[choiceCount] |= 0x20000;
                            if (isOnlineContact(candidate))
                                choiceFlags[choiceCount] |= 0x10000;
                            ++choiceCount;
                        }
                    }
                    int[] tmpFlags = new int[choiceCount];
                    itemNames = new String[choiceCount];
                    System.arraycopy(choices, 0, itemNames, 0, choiceCount);
                    System.arraycopy(choiceFlags, 0, tmpFlags, 0, choiceCount);
                    listView = new MenuList(canvas.getWidth(), canvas.getContentHeight(), 18, 18,
                            font, itemNames, tmpFlags, false, this, true);
                } else {
                    Vector members = remoteContacts[currentIndex].getMemberNames();
                    itemKeys = remoteService.listContacts((byte) -1, 0);
                    int memberCount = members.size();
                    for (int i = 0; i < memberCount; i++) {
                        int memberIndex;
                        if ((memberIndex = itemKeys.indexOf(members.elementAt(i))) != -1)
                            itemKeys.removeElementAt(memberIndex);
                    }
                    if (!remoteContacts[currentIndex].hasGroup())
                        itemKeys.insertElementAt(remoteContacts[currentIndex].label, 0);
                    int itemCount = itemKeys.size();
                    itemNames = new String[itemCount];
                    int[] tmpFlags = new int[itemCount];
                    itemKeys.copyInto(itemNames);
                    System.arraycopy(choiceFlags, 0, tmpFlags, 0, itemCount);
                    for (int m = 0; m < itemCount; m++) {
                        tmpFlags[m] = remoteService.getContactFlags((String) itemKeys.elementAt(m));
                        if (isOnlineContact(itemNames[m]))
                            tmpFlags[m] |= 0x10000;
                    }
                    byte[] checked = new byte[itemCount];
                    listView = new MenuList(canvas.getWidth(), canvas.getContentHeight(), 18, 18,
                            font, itemNames, tmpFlags, false, this, true,
                            1, checked, itemNames, null, false);
                }
                listView.showScrollBar = false;
                if (itemKeys.size() > 0)
                    canvas.appendKeyChar((byte) 127, (byte) 1);
                canvas.addItem(listView, scrollY, contentY, 4);
                return;
            }
            case 22:
            case 30: {
                if (screen != 30) {
                    canvas.appendKeyChar((byte) 5, (byte) 4);
                    title = AppUtil.uiStrings[AppUtil.getLanguageIndex()][25];
                } else {
                    canvas.appendKeyChar((byte) 1, (byte) 4);
                }
                canvas.setTitleText(0, title);
                canvas.setCaption(alertTitle, alertText);
                return;
            }
            case 23:
                this.screenId = 14;
                canvas.appendKeyChar((byte) 22, (byte) 4);
                contentY = canvas.setTitleText(0, AppUtil.uiStrings[AppUtil.getLanguageIndex()][43]);
                canvas.showMessage(AppUtil.uiStrings[AppUtil.getLanguageIndex()][45], 2);
                canvas.setProgress(0);
                return;
            case 24:
                this.screenId = 8;
                contentY = canvas.setTitleText(0, AppUtil.uiStrings[AppUtil.getLanguageIndex()][43]);
                canvas.showMessage(AppUtil.uiStrings[AppUtil.getLanguageIndex()][46], 2);
                canvas.setProgress(50);
                groupIndex = getStatus();
                synchronized (waitLock) {
                    threadState = 1;
                    waitLock.notifyAll();
                }
                return;
            case 26: {
                canvas.appendKeyChar((byte) 7, (byte) 1);
                canvas.appendKeyChar((byte) 11, (byte) 1);
                canvas.appendKeyChar((byte) 3, (byte) 1);
                canvas.appendKeyChar((byte) 108, (byte) 1);
                canvas.appendKeyChar((byte) 1, (byte) 1);
                if (Session.contactListMode == 1)
                    groupIndex = (byte) messenger.getGroupCount();
                else if (Session.contactListMode == 2)
                    groupIndex = (byte) (messenger.getGroupCount() + 1);
                contentY = canvas.setTitleText(1, AppUtil.uiStrings[AppUtil.getLanguageIndex()][18]);
                int count = 0;
                for (int i = 0; i < slotUsed.length; i++) {
                    if (slotUsed[i] == 1)
                        count++;
                }
                String[] labels = new String[count];
                int[] flags = new int[count];
                items = new Item[count];
                Item[] entries;
                if (mode == 1)
                    entries = localContacts;
                else
                    entries = remoteContacts;
                int k = 0;
                for (int j = 0; j < entries.length; j++) {
                    if (slotUsed[j] == 1) {
                        items[k] = entries[j];
                        labels[k] = entries[j].getTitle().toString();
                        if (mode == 1) {
                            if (localContacts[j].valueCount() > 1)
                                flags[k] = 25;
                            else
                                flags[k] = 10;
                        } else if (remoteContacts[j].hasGroup()) {
                            flags[k] = 25;
                        } else {
                            flags[k] = 10;
                        }
                        if (entries[j].enabled)
                            flags[k] |= 0x10000;
                        ++k;
                    }
                }
                listView = new MenuList(canvas.getWidth(), canvas.getContentHeight(), 18, 18, font,
                        labels, flags, false, this, true);
                listView.showScrollBar = false;
                listView.emptyHint = true;
                if (count != 0)
                    canvas.appendKeyChar((byte) 6, (byte) 4);
                canvas.addItem(listView, scrollY, contentY, 4);
                return;
            }
            case 27:
            case 34: {
                Vector names;
                if (screen == 34) {
                    names = new Vector();
                    selectedItem = listView.getSelectedIndex();
                    names.addElement((String) itemKeys.elementAt(selectedItem));
                } else {
                    Item currentContact;
                    if (mode == 1) {
                        currentContact = localContacts[currentIndex];
                    } else {
                        currentContact = remoteContacts[currentIndex];
                    }
                    names = currentContact.getMemberNames();
                }
                if (names.size() > 0) {
                    int size = names.size();
                    if (historyIndex >= size)
                        historyIndex = 0;
                    else if (historyIndex < 0)
                        historyIndex = size - 1;
                    String heading = AppUtil.uiStrings[AppUtil.getLanguageIndex()][20];
                    if (size > 1)
                        heading = heading + " (" + (historyIndex + 1) + "/" + size + ")";
                    contentY = canvas.setTitleText(0, heading);
                    String contactName = (String) names.elementAt(historyIndex);
                    String nickname = null;
                    int rowCount;
                    if (mode == 1) {
                        nickname = MsnClient.getContactNickname(contactName);
                        rowCount = 6;
                    } else {
                        rowCount = 4;
                    }
                    String[] rows = new String[rowCount];
                    int[] icons = new int[rowCount];
                    int[] colors = new int[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        icons[i] = -1;
                        colors[i] = 0;
                    }
                    int row = 0;
                    if (mode == 1) {
                        row++;
                        rows[0] = AppUtil.uiStrings[AppUtil.getLanguageIndex()][41];
                        colors[1] = 65280;
                        row++;
                        rows[1] = nickname;
                    }
                    rows[row++] = AppUtil.uiStrings[AppUtil.getLanguageIndex()][42];
                    colors[row] = 65280;
                    rows[row++] = contactName;
                    rows[row++] = AppUtil.uiStrings[AppUtil.getLanguageIndex()][7];
                    if (mode == 1) {
                        rows[row] = MsnClient.getStatusLabel(localService.getStatus(contactName));
                        colors[row] = 65280;
                        icons[row] = localService.getStatus(contactName);
                    } else {
                        long status = remoteService.getStatusCode(contactName);
                        colors[row] = 65280;
                        rows[row] = remoteService.statusText(status);
                        if (status == 100L) {
                            long since = remoteService.getStatusSince(contactName);
                            long now = System.currentTimeMillis();
                            int elapsed = (int) ((now - since) / 1000L);
                            int hours = elapsed / 3600;
                            int rest = elapsed % 3600;
                            int minutes = rest / 60;
                            int seconds = rest % 60;
                            StringBuffer buffer = new StringBuffer(32);
                            buffer.append(" ");
                            if (hours > 0)
                                buffer.append(hours).append("h ");
                            if (minutes > 0)
                                buffer.append(minutes).append("m ");
                            if (seconds > 0)
                                buffer.append(seconds).append("s");
                            rows[row] = rows[row] + buffer.toString();
                        }
                        icons[row] = remoteService.getContactFlags(contactName);
                    }
                    listView = new MenuList(canvas.getWidth(), canvas.getContentHeight(), 18, 15, font,
                            rows, icons, false, this, true, colors);
                    listView.showScrollBar = false;
                    listView.setTwoColumn(true);
                    listView.forwardKeys = true;
                    canvas.addItem(listView, scrollY, contentY, 4);
                } else {
                    alertText = AppUtil.uiStrings[AppUtil.getLanguageIndex()][68];
                    title = AppUtil.uiStrings[AppUtil.getLanguageIndex()][20];
                    alertTitle = "";
                    this.screenId = 20;
                    showScreen(22, null);
                }
                canvas.appendKeyChar((byte) 5, (byte) 4);
                return;
            }
            case 28: {
                canvas.setTitleText(0, AppUtil.uiStrings[AppUtil.getLanguageIndex()][60]);
                canvas.setCaption("", AppUtil.uiStrings[AppUtil.getLanguageIndex()][61]);
                char confirmChar = (Character) extra;
                canvas.appendKeyChar(AppUtil.charLowByte(confirmChar), AppUtil.charHighByte(confirmChar));
                canvas.appendKeyChar((byte) 5, (byte) 4);
                return;
            }
            case 31: {
                canvas.listLocked = false;
                contentY = canvas.setTitleText(0, AppUtil.uiStrings[AppUtil.getLanguageIndex()][43]);
                canvas.setHighlightBox(true);
                menu = new ToggleMenu(canvas, (byte) 2, this, true, -1);
                for (int i = 0; i < Session.tabs.length; i++) {
                    String accountName = Session.tabs[i].userName;
                    int state;
                    if (!Session.tabs[i].accountActive && Session.tabs[i].rememberFlag != 1)
                        state = 0;
                    else
                        state = 1;
                    if (accountName == null || accountName.length() == 0)
                        accountName = AppUtil.uiStrings[AppUtil.getLanguageIndex()][130];
                    menu.setItem((byte) i, (byte) state, (byte) 1, accountName);
                }
                canvas.addItem(menu, scrollY, contentY, 4);
                canvas.appendKeyChar((byte) 105, (byte) 1);
                canvas.appendKeyChar((byte) 102, (byte) 1);
                canvas.appendKeyChar((byte) 11, (byte) 4);
                canvas.appendKeyChar((byte) 3, (byte) 1);
                canvas.appendKeyChar((byte) 1, (byte) 1);
                return;
            }
            case 32:
                break;
            case 33: {
                String accountName = (String) accountRows.elementAt(accountSlot * 4);
                if (isValidUserName(accountName)) {
                    canvas.setTitleText(0, AppUtil.uiStrings[AppUtil.getLanguageIndex()][107]);
                    canvas.setCaption(AppUtil.uiStrings[AppUtil.getLanguageIndex()][48], accountName);
                    canvas.appendKeyChar((byte) 49, (byte) 1);
                    canvas.appendKeyChar((byte) 22, (byte) 4);
                    return;
                }
                return;
            }
            case 35:
                canvas.listLocked = false;
                if (mode == 2) {
                    accountIndex = 0;
                    break;
                }
                accountIndex = 1;
                break;
            default:
                return;
        }
        // account list of one service (screens 32 and 35)
        canvas.listLocked = false;
        int type;
        int headingId;
        int firstIndex;
        if (accountIndex == 0) {
            type = 2;
            headingId = 102;
            firstIndex = 15;
        } else {
            type = 1;
            headingId = 105;
            firstIndex = 0;
        }
        accountRows = session.loadEntries((byte) type, 0);
        contentY = canvas.setTitleText(0, AppUtil.uiStrings[AppUtil.getLanguageIndex()][headingId]);
        menu = new ToggleMenu(canvas, (byte) 3, this, false, firstIndex);
        for (int i = 0; i < 3; i++) {
            String accountName = (String) accountRows.elementAt(i * 4);
            if (!isValidUserName(accountName))
                accountName = AppUtil.uiStrings[AppUtil.getLanguageIndex()][130];
            menu.setItem((byte) i, (byte) 0, (byte) 1, accountName);
        }
        canvas.addItem(menu, scrollY, contentY, 4);
        canvas.appendKeyChar((byte) 106, (byte) 1);
        canvas.appendKeyChar((byte) 107, (byte) 1);
        canvas.appendKeyChar((byte) 11, (byte) 1);
        canvas.appendKeyChar((byte) 3, (byte) 1);
        canvas.appendKeyChar((byte) 1, (byte) 1);
        if (screen == 32) {
            canvas.appendKeyChar((byte) 5, (byte) 4);
            return;
        }
    }

    public final String registerUser() {
        String result;
        try {
            String url = "http://www.service.example/Application/servlet/ServletMobil";
            url += "?PhoneModel=" + AppUtil.getMidlet().getAppProperty("PhoneModel");
            url += "&ProjectModal=" + AppUtil.getMidlet().getAppProperty("ProjectModal");
            url += "&Language=" + AppUtil.getMidlet().getAppProperty("Language");
            url += "&Area=" + AppUtil.getMidlet().getAppProperty("Area");
            url += "&Version=" + AppUtil.getMidlet().getAppProperty("MIDlet-Version");
            url += "&Name=" + AppUtil.getMidlet().getAppProperty("MIDlet-Name");
            url += "&UserEmail=" + AppUtil.urlEncode(userName);
            HttpConnection hc = (HttpConnection) Connector.open(url);
            hc.setRequestMethod(HttpConnection.POST);
            hc.setRequestProperty("Content-Length", String.valueOf(0));
            try {
                hc.getResponseCode();
            } catch (Throwable t) {
            }
            String responseStr;
            if ((responseStr = hc.getHeaderField("Reg_Result")) != null) {
                result = responseStr;
            } else {
                result = AppUtil.uiStrings[AppUtil.getLanguageIndex()][37];
            }
            hc.close();
        } catch (Exception ex) {
            result = AppUtil.uiStrings[AppUtil.getLanguageIndex()][37];
        }
        return result;
    }

    public final String checkForUpdate() {
        String result;
        try {
            String url = "http://www.service.example/Application/servlet/ServletCheckupdate";
            url += "?PhoneModel=" + AppUtil.getMidlet().getAppProperty("PhoneModel");
            url += "&ProjectModal=" + AppUtil.getMidlet().getAppProperty("ProjectModal");
            url += "&Language=" + AppUtil.getMidlet().getAppProperty("Language");
            url += "&Area=" + AppUtil.getMidlet().getAppProperty("Area");
            url += "&Version=" + AppUtil.getMidlet().getAppProperty("MIDlet-Version");
            url += "&Name=" + AppUtil.getMidlet().getAppProperty("MIDlet-Name");
            HttpRequest httpConn = new HttpRequest(url, false);
            httpConn.method = "POST";
            httpConn.setHeader("Content-Length", String.valueOf(0));
            try {
                httpConn.getStatusCode();
            } catch (Throwable t) {
            }
            String responseStr;
            if ((responseStr = httpConn.getHeader("Checkupdate")) != null) {
                result = responseStr;
            } else {
                result = AppUtil.uiStrings[AppUtil.getLanguageIndex()][37];
            }
        } catch (Exception ex) {
            result = AppUtil.uiStrings[AppUtil.getLanguageIndex()][37];
        }
        return result;
    }

    // First index in emoticonTexts that can start with the given character
    public static final int firstEmoticonIndex(char first) {
        switch (first) {
            case ':':
                return 0;
            case ';':
                return 13;
            case '+':
                return 14;
            case '|':
                return 16;
            case '(':
                return 22;
            case '!':
                return 69;
            case '*':
                return 17;
            case '<':
                return 15;
            case '^':
                return 18;
            case '8':
                return 19;
        }
        return 0;
    }

    // Last index in emoticonTexts that can start with the given character
    public static final int lastEmoticonIndex(char first) {
        switch (first) {
            case ':':
                return 12;
            case ';':
                return 13;
            case '+':
                return 14;
            case '|':
                return 16;
            case '(':
                return 68;
            case '!':
                return 69;
            case '*':
                return 17;
            case '<':
                return 15;
            case '^':
                return 18;
            case '8':
                return 21;
        }
        return 0;
    }

    public final void parseEmoticons(String input, int slotIndex) {
        if (input == null)
            return;
        emoticonMarks = new Vector();
        Vector codeList = new Vector();
        StringBuffer msgFilter = new StringBuffer(input);
        if (mode == 2)
            msgFilter = new StringBuffer(encodeSmileys(input, codeList, remoteSmileys, "#$%(*/38:;<=>@BILOX[\\^~"));
        for (int i = 0; mode == 1 && i < msgFilter.length() - 1; ++i) {
            char keyChar = msgFilter.charAt(i);
            switch (keyChar) {
                case ':':
                case ';':
                case '+':
                case '|':
                case '(':
                case '!':
                case '*':
                case '<':
                case '^':
                case '8': {
                    int codeIndex = firstEmoticonIndex(keyChar);
                    while (codeIndex <= lastEmoticonIndex(keyChar)) {
                        int tokenLen = emoticonTexts[codeIndex].length();
                        int tokenEnd = i + tokenLen > msgFilter.length() ? msgFilter.length()
                                : i + tokenLen;
                        String token = msgFilter.toString().substring(i, tokenEnd).toLowerCase();
                        if ((token.compareTo("(s)") == 0) && (msgFilter.charAt(i + 1) == 'S'))
                            token = token.toUpperCase();
                        if (emoticonTexts[codeIndex].compareTo(token) == 0) {
                            codeList.addElement(findEmoticonCode(token));
                            for (int k = 0; k < tokenLen - 1; ++k) {
                                msgFilter = msgFilter.deleteCharAt(i);
                            }
                            msgFilter.setCharAt(i, '\uffff');
                            break;
                        }
                        ++codeIndex;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        plainText = msgFilter.toString();
        int startPos = 0;
        int charIdx = 0;
        while ((startPos = plainText.indexOf(65535, startPos)) >= 0) {
            int markerCode = ((Integer) codeList.elementAt(charIdx)).intValue();
            int marker = markerCode | startPos << 8;
            emoticonMarks.addElement(new Integer(marker));
            ++startPos;
            ++charIdx;
        }
        System.gc();
    }

    // Appends wrapped lines to a conversation history, dropping old messages
    // when the history would exceed magicLen
    public final boolean addLines(String[] newLines, int slotIndex, int maxWidth, Font font) {
        if ((newLines != null) && (slotIndex < magicCount)) {
            for (int k = 0; k < newLines.length; k++) {
                if (newLines[k] == null)
                    return true;
            }
            if (lineStyles[slotIndex] == null)
                lineStyles[slotIndex] = new Vector();
            if (lineTexts[slotIndex] == null)
                lineTexts[slotIndex] = new Vector();
            Vector newMarks = new Vector();
            Vector wrapped = new Vector();
            Vector localCodes = new Vector();
            if (mode == 1) {
                for (int i = 0; i < newLines.length; i++) {
                    if (newLines[i] != null) {
                        StringBuffer buffer = new StringBuffer(newLines[i]);
                        for (int j = 0; j < buffer.length() - 1; j++) {
                            char ch = buffer.charAt(j);
                            switch (ch) {
                                case '(':
                                case '*':
                                case '+':
                                case '8':
                                case ':':
                                case ';':
                                case '<':
                                case '^':
                                case '|': {
                                    int codeIndex = firstEmoticonIndex(ch);
                                    while (codeIndex <= lastEmoticonIndex(ch)) {
                                        int tokenLength = emoticonTexts[codeIndex].length();
                                        int tokenEnd = j + tokenLength > buffer.length() ? buffer
                                                .length() : j + tokenLength;
                                        String emoticonToken = buffer.toString()
                                                .substring(j, tokenEnd).toLowerCase();
                                        if ((emoticonToken.compareTo("(s)") == 0)
                                                && (buffer.charAt(j + 1) == 'S'))
                                            emoticonToken = emoticonToken.toUpperCase();
                                        if (emoticonTexts[codeIndex].compareTo(emoticonToken) == 0) {
                                            localCodes.addElement(findEmoticonCode(emoticonToken));
                                            for (int k = 0; k < tokenLength - 1; k++)
                                                buffer = buffer.deleteCharAt(j);
                                            buffer.setCharAt(j, '\uffff');
                                            break;
                                        }
                                        codeIndex++;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        newLines[i] = buffer.toString();
                    }
                }
            } else {
                for (int i = 0; i < newLines.length; i++)
                    newLines[i] = encodeSmileys(newLines[i], localCodes, remoteSmileys,
                            "#$%(*/38:;<=>@BILOX[\\^~");
            }
            int localPos = 0;
            int styleCount = lineTexts[slotIndex].size();
            for (int i = 0; i < newLines.length; i++) {
                String[] chunks;
                if ((chunks = AppUtil.wrapTextWide(newLines[i], font, maxWidth)) != null) {
                    for (int c = 0; c < chunks.length; c++) {
                        wrapped.addElement(chunks[c]);
                        int lastIdx = 0;
                        while ((lastIdx = chunks[c].indexOf(65535, lastIdx)) >= 0) {
                            int codeVal = (Integer) localCodes.elementAt(localPos);
                            int offset = chunks[c].charAt(0) == '\u0001' ? lastIdx - 1 : lastIdx;
                            newMarks.addElement(new Integer(codeVal | (offset << 8 | styleCount << 16)));
                            lastIdx++;
                            localPos++;
                        }
                        styleCount++;
                    }
                }
            }
            int pendingChars = 0;
            for (int i = 0; i < wrapped.size(); i++) {
                pendingChars += ((String) wrapped.elementAt(i)).length() << 1;
            }
            int rowsToShift = -1;
            if (pendingChars + usedChars[slotIndex] >= magicLen) {
                boolean trimmed = false;
                int excess = pendingChars + usedChars[slotIndex] - magicLen;
                int removedChars = 0;
                int i = 0;
                while (i < lineTexts[slotIndex].size()) {
                    String currentLine;
                    if ((currentLine = (String) lineTexts[slotIndex].elementAt(i)).charAt(0) != '\u0001'
                            || excess >= 0 && (lastLineMark[slotIndex] <= -1 || i < lastLineMark[slotIndex])) {
                        excess -= currentLine.length();
                        removedChars += currentLine.length();
                        i++;
                        continue;
                    }
                    if (excess >= 0) {
                        System.gc();
                        return false;
                    }
                    rowsToShift = i - 1;
                    if (lastLineMark[slotIndex] > -1)
                        lastLineMark[slotIndex] -= i;
                    for (int k = lineStyles[slotIndex].size() - 1; k >= 0; k--) {
                        int mark;
                        int row;
                        if ((row = (mark = (Integer) lineStyles[slotIndex].elementAt(k)) >> 16) > rowsToShift) {
                            lineStyles[slotIndex].setElementAt(
                                    new Integer(mark << 16 >> 16 | row - (rowsToShift + 1) << 16), k);
                        } else {
                            lineStyles[slotIndex].removeElementAt(k);
                        }
                    }
                    for (int k = rowsToShift; k >= 0; k--)
                        lineTexts[slotIndex].removeElementAt(k);
                    usedChars[slotIndex] -= removedChars;
                    trimmed = true;
                    break;
                }
                if (!trimmed) {
                    rowsToShift = lineTexts[slotIndex].size() - 1;
                    lineStyles[slotIndex].removeAllElements();
                    lineTexts[slotIndex].removeAllElements();
                    usedChars[slotIndex] = 0;
                    lastLineMark[slotIndex] = -1;
                }
            }
            usedChars[slotIndex] += pendingChars;
            if ((screenId == 20) && (currentIndex == slotIndex))
                lastLineMark[slotIndex] = -1;
            else if (lastLineMark[slotIndex] < 0)
                lastLineMark[slotIndex] = lineTexts[slotIndex].size();
            for (int i = 0; i < newMarks.size(); i++) {
                if (rowsToShift > -1) {
                    int mk;
                    int row = (mk = (Integer) newMarks.elementAt(i)) >> 16;
                    newMarks.setElementAt(new Integer(mk << 16 >> 16 | row - (rowsToShift + 1) << 16), i);
                }
                lineStyles[slotIndex].addElement(newMarks.elementAt(i));
            }
            for (int i = 0; i < wrapped.size(); i++) {
                lineTexts[slotIndex].addElement(wrapped.elementAt(i));
            }
            System.gc();
            return true;
        }
        return true;
    }

    private Integer findEmoticonCode(String token) {
        int maxCodes = emoticonTexts.length;
        for (int i = 0; i < maxCodes; i++) {
            if (emoticonTexts[i].compareTo(token) == 0)
                return new Integer(emoticonCodes[i]);
        }
        return null;
    }

    private boolean isValidPassword(String password) {
        if ((password != null) && (password.length() != 0)) {
            int maxLen;
            if (accountIndex == 0)
                maxLen = 32;
            else
                maxLen = 129;
            int len;
            if (((len = password.length()) >= 6) && (len <= maxLen))
                return true;
            return false;
        }
        return false;
    }

    private boolean isValidUserName(String text) {
        if ((text != null) && (text.length() != 0)) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) >= '\u00FF')
                    return false;
            }
            return true;
        }
        return false;
    }

    public final void commandAction(Command command, Displayable source) {
        if (command == canvas.okCommand) {
            switch (screenId) {
                case 8:
                    userName = canvas.textInput.getString();
                    title = AppUtil.uiStrings[AppUtil.getLanguageIndex()][82];
                    if (!isValidUserName(userName)) {
                        title = AppUtil.uiStrings[AppUtil.getLanguageIndex()][25];
                        alertTitle = AppUtil.uiStrings[AppUtil.getLanguageIndex()][62];
                        alertText = userName;
                        showScreen(22, null);
                        break;
                    }
                    showScreen(24, null);
                    canvas.repaint();
                    canvas.serviceRepaints();
                    break;
                case 14:
                case 31: {
                    String accountName = canvas.textInput.getString();
                    String accountPass = canvas.secondInput.getString();
                    if (!isValidUserName(accountName)) {
                        title = AppUtil.uiStrings[AppUtil.getLanguageIndex()][25];
                        alertTitle = AppUtil.uiStrings[AppUtil.getLanguageIndex()][62];
                        alertText = accountName;
                        showScreen(22, null);
                        break;
                    }
                    if (!isValidPassword(accountPass)) {
                        title = AppUtil.uiStrings[AppUtil.getLanguageIndex()][25];
                        alertTitle = AppUtil.uiStrings[AppUtil.getLanguageIndex()][80];
                        alertText = "";
                        showScreen(22, null);
                        break;
                    }
                    Session.tabs[accountIndex].userName = accountName;
                    Session.tabs[accountIndex].password = accountPass;
                    Session.tabs[accountIndex].rememberFlag = canvas.optionsGroup.isSelected(0) ? 1 : 0;
                    if (accountIndex == 1)
                        Session.tabs[accountIndex].soundOn = canvas.secondOptions.isSelected(0) ? 1 : 0;
                    else
                        Session.tabs[accountIndex].soundOn = 0;
                    showScreen(31, null);
                    break;
                }
                case 15: {
                    String contactId;
                    if ((contactId = canvas.textInput.getString()).length() != 0) {
                        String group;
                        if (mode == 2) {
                            if (Session.contactListMode == 0) {
                                group = "other";
                            } else if ((group = remoteService.getGroupName(groupIndex)) == null) {
                                group = "other";
                            }
                        } else {
                            group = messenger.getLabel(groupIndex);
                        }
                        messenger.register(contactId, group);
                    }
                    break;
                }
                case 20: {
                    StringBuffer sb = new StringBuffer(canvas.textInput.getString());
                    for (int i = 0; i < sb.length(); i++) {
                        if (sb.charAt(i) == '\n') {
                            sb.setCharAt(i, '%');
                            sb.insert(i, '!');
                            i++;
                        }
                    }
                    parseEmoticons(sb.toString(), currentIndex);
                    editor.setText(plainText, emoticonMarks, 0);
                    break;
                }
                case 32:
                case 35: {
                    if ((Session.tabs[0] != null) && Session.tabs[0].messenger.stopped)
                        break;
                    String accountName = canvas.textInput.getString();
                    String accountPass = canvas.secondInput.getString();
                    if (!isValidUserName(accountName)) {
                        title = AppUtil.uiStrings[AppUtil.getLanguageIndex()][25];
                        alertTitle = AppUtil.uiStrings[AppUtil.getLanguageIndex()][62];
                        alertText = accountName;
                        showScreen(22, null);
                        break;
                    }
                    if (!isValidPassword(accountPass)) {
                        title = AppUtil.uiStrings[AppUtil.getLanguageIndex()][25];
                        alertTitle = AppUtil.uiStrings[AppUtil.getLanguageIndex()][80];
                        alertText = "";
                        showScreen(22, null);
                        break;
                    }
                    int remember;
                    if (canvas.optionsGroup.isSelected(0))
                        remember = 1;
                    else
                        remember = 0;
                    int sound;
                    if ((accountIndex == 0) && canvas.secondOptions.isSelected(0))
                        sound = 1;
                    else
                        sound = 0;
                    int type;
                    if (accountIndex == 1)
                        type = 1;
                    else
                        type = 2;
                    session.saveEntry((byte) type, accountSlot, (byte) remember, accountName, accountPass,
                            (byte) sound);
                    if (editingAccount) {
                        int tab;
                        if (accountIndex == 0)
                            tab = 1;
                        else
                            tab = 0;
                        Session.tabs[tab].userName = accountName;
                        Session.tabs[tab].password = accountPass;
                        Session.tabs[tab].rememberFlag = remember;
                        Session.tabs[tab].soundOn = sound;
                        Session.tabs[tab].accountActive = true;
                        showScreen(31, null);
                        break;
                    }
                    if (screenId == 32) {
                        showScreen(32, null);
                        break;
                    }
                    showScreen(35, null);
                    break;
                }
                default:
                    break;
            }
            AppUtil.getDisplay().setCurrent(canvas);
            return;
        }
        if (command == canvas.backCommand)
            AppUtil.getDisplay().setCurrent(canvas);
    }

    private void showForm() {
        canvas.dialogForm = new Form("");
        canvas.dialogForm.addCommand(canvas.okCommand);
        canvas.dialogForm.addCommand(canvas.backCommand);
        canvas.dialogForm.setCommandListener(this);
        switch (screenId) {
            case 8:
                canvas.dialogForm.setTitle(AppUtil.uiStrings[AppUtil.getLanguageIndex()][78]);
                canvas.textInput = new TextField(AppUtil.uiStrings[AppUtil.getLanguageIndex()][42],
                        rememberFlag == 1 ? userName : "", 30, TextField.EMAILADDR);
                canvas.dialogForm.append(canvas.textInput);
                break;
            case 14:
            case 31: {
                int titleId;
                int maxLen;
                if (accountIndex == 0) {
                    titleId = 105;
                    maxLen = 32;
                } else {
                    titleId = 102;
                    maxLen = 129;
                }
                canvas.dialogForm.setTitle(AppUtil.uiStrings[AppUtil.getLanguageIndex()][titleId]);
                canvas.textInput = new TextField(
                        AppUtil.uiStrings[AppUtil.getLanguageIndex()][65],
                        Session.tabs[accountIndex].userName, maxLen, TextField.EMAILADDR);
                canvas.secondInput = new TextField(
                        AppUtil.uiStrings[AppUtil.getLanguageIndex()][66],
                        Session.tabs[accountIndex].rememberFlag == 1 ? Session.tabs[accountIndex].password
                                : "", 255,
                        TextField.PASSWORD);
                canvas.dialogForm.append(canvas.textInput);
                canvas.dialogForm.append(canvas.secondInput);
                if (screenId != 31) {
                    canvas.optionsGroup = new ChoiceGroup(
                            AppUtil.uiStrings[AppUtil.getLanguageIndex()][67],
                            Choice.MULTIPLE);
                    canvas.optionsGroup.append(AppUtil.uiStrings[AppUtil.getLanguageIndex()][67], null);
                    canvas.optionsGroup.setSelectedIndex(0,
                            Session.tabs[accountIndex].rememberFlag == 1);
                    canvas.dialogForm.append(canvas.optionsGroup);
                    if (accountIndex == 1) {
                        canvas.secondOptions = new ChoiceGroup(
                                AppUtil.uiStrings[AppUtil.getLanguageIndex()][103],
                                Choice.MULTIPLE);
                        canvas.secondOptions
                                .append(AppUtil.uiStrings[AppUtil.getLanguageIndex()][103], null);
                        canvas.secondOptions.setSelectedIndex(0, Session.tabs[accountIndex].soundOn != 0);
                        canvas.dialogForm.append(canvas.secondOptions);
                    }
                }
                break;
            }
            case 15:
                canvas.dialogForm.setTitle(AppUtil.uiStrings[AppUtil.getLanguageIndex()][8]);
                canvas.textInput = new TextField(AppUtil.uiStrings[AppUtil.getLanguageIndex()][42], "", 30,
                        TextField.EMAILADDR);
                canvas.dialogForm.append(canvas.textInput);
                break;
            case 20: {
                String text = editor.text;
                Vector marks = editor.getMarks();
                canvas.dialogForm.setTitle(AppUtil.uiStrings[AppUtil.getLanguageIndex()][63]);
                canvas.textInput = new TextField(AppUtil.uiStrings[AppUtil.getLanguageIndex()][64], "", 256,
                        TextField.ANY);
                canvas.textInput.setString(replaceSmileys(text, marks));
                canvas.dialogForm.append(canvas.textInput);
                break;
            }
            case 32:
            case 35: {
                int titleId;
                int maxLen;
                if (accountIndex == 0) {
                    titleId = 102;
                    maxLen = 32;
                } else {
                    titleId = 105;
                    maxLen = 129;
                }
                canvas.dialogForm.setTitle(AppUtil.uiStrings[AppUtil.getLanguageIndex()][titleId]);
                int offset = 4 * accountSlot;
                String username = (String) accountRows.elementAt(offset);
                String storedPassword = (String) accountRows.elementAt(offset + 1);
                String rememberValue = (String) accountRows.elementAt(offset + 2);
                String soundValue = (String) accountRows.elementAt(offset + 3);
                canvas.textInput = new TextField(
                        AppUtil.uiStrings[AppUtil.getLanguageIndex()][65], username, maxLen,
                        TextField.EMAILADDR);
                canvas.secondInput = new TextField(
                        AppUtil.uiStrings[AppUtil.getLanguageIndex()][66],
                        rememberValue.compareTo("0") != 0 ? storedPassword : "", 255,
                        TextField.PASSWORD);
                canvas.dialogForm.append(canvas.textInput);
                canvas.dialogForm.append(canvas.secondInput);
                canvas.optionsGroup = new ChoiceGroup(
                        AppUtil.uiStrings[AppUtil.getLanguageIndex()][67], Choice.MULTIPLE);
                canvas.optionsGroup.append(AppUtil.uiStrings[AppUtil.getLanguageIndex()][67], null);
                canvas.optionsGroup.setSelectedIndex(0, rememberValue.compareTo("0") != 0);
                canvas.dialogForm.append(canvas.optionsGroup);
                if (accountIndex == 0) {
                    canvas.secondOptions = new ChoiceGroup(
                            AppUtil.uiStrings[AppUtil.getLanguageIndex()][103],
                            Choice.MULTIPLE);
                    canvas.secondOptions
                            .append(AppUtil.uiStrings[AppUtil.getLanguageIndex()][103], null);
                    canvas.secondOptions.setSelectedIndex(0, soundValue.compareTo("0") != 0);
                    canvas.dialogForm.append(canvas.secondOptions);
                }
                break;
            }
            default:
                break;
        }
        AppUtil.getDisplay().setCurrent(canvas.dialogForm);
    }

    // Turns emoticon markers back into their text form
    public final String replaceSmileys(String input, Vector codeSequence) {
        if (codeSequence.size() == 0)
            return input;
        StringBuffer filtered = new StringBuffer(input);
        outer:
        for (int i = codeSequence.size() - 1; i >= 0; i--) {
            int infoByte = (Integer) codeSequence.elementAt(i);
            int pos = (infoByte & 0xFF00) >> 8;
            int code = infoByte & 0xFF;
            filtered.deleteCharAt(pos);
            if (code == 69 && mode == 1) {
                filtered.insert(pos, '\n');
            } else {
                if (mode == 1) {
                    for (int ii = 0; ii < emoticonCodes.length; ii++) {
                        if (emoticonCodes[ii] == code) {
                            filtered.insert(pos, emoticonTexts[ii]);
                            continue outer;
                        }
                    }
                    continue;
                }
                filtered.insert(pos, remoteSmileys[code]);
            }
        }
        return filtered.toString();
    }

    private void insertEmoticon(int code) {
        if (mode == 1) {
            if (code >= emoticonCodes.length)
                return;
        } else if (code >= remoteSmileys.length) {
            return;
        }
        int cursorPos = editor.cursor;
        Vector codeSequence = editor.getMarks();
        String tmpText = editor.text;
        int codeIndex = -1;
        for (int i = 0; i < codeSequence.size(); i++) {
            int mark;
            int pos;
            if ((pos = ((mark = (Integer) codeSequence.elementAt(i)) & 0xFF00) >> 8) >= cursorPos) {
                if (codeIndex < 0)
                    codeIndex = i;
                pos++;
                codeSequence.setElementAt(new Integer(mark & ~0xFF00 | pos << 8), i);
            }
        }
        int newCode = cursorPos << 8 | code;
        if (codeIndex < 0)
            codeSequence.addElement(new Integer(newCode));
        else
            codeSequence.insertElementAt(new Integer(newCode), codeIndex);
        StringBuffer localSB = new StringBuffer(tmpText);
        localSB.insert(cursorPos, '\uffff');
        editor.setText(localSB.toString(), codeSequence, cursorPos + 1);
    }

    private int findFreeSlot() {
        for (int i = 0; i < slotUsed.length; i++) {
            if (slotUsed[i] == 0) {
                slotUsed[i] = 1;
                return i;
            }
        }
        return -1;
    }

    private boolean anyOnline() {
        if (remoteContacts == null)
            return false;
        int slotCount = remoteContacts.length;
        for (int i = 0; i < slotCount; ++i) {
            Item contactItem = remoteContacts[i];
            if ((slotUsed[i] == 1) && contactItem.enabled)
                return true;
        }
        return false;
    }

    private boolean isOnlineContact(String username) {
        if (mode == 1) {
            if (localContacts == null)
                return false;
            int entryCount = localContacts.length;
            for (int i = 0; i < entryCount; i++) {
                Bundle entry;
                if ((entry = localContacts[i]) != null
                        && entry.key.compareTo(username) == 0 && entry.enabled
                        && entry.valueCount() <= 1)
                    return true;
            }
        } else {
            if (remoteContacts == null)
                return false;
            int entryCount = remoteContacts.length;
            for (int i = 0; i < entryCount; i++) {
                ContactItem remoteEntry = remoteContacts[i];
                if ((slotUsed[i] == 1) && (remoteEntry.group == null) && (remoteEntry.label != null)
                        && remoteEntry.enabled) {
                    if (username == null)
                        return true;
                    if (remoteEntry.label.compareTo(username) == 0)
                        return true;
                }
            }
        }
        return false;
    }

    public final byte getStatus() {
        return 0;
    }

    private Vector getSessionsFor(String buddyId) {
        Vector sessionList = new Vector(2);
        int slotCount = slotUsed.length;
        for (int j = 0; j < slotCount; ++j) {
            if ((slotUsed[j] == 1) && (localContacts[j] != null) && (localContacts[j].key.compareTo(buddyId) == 0))
                sessionList.addElement(localContacts[j]);
        }
        return sessionList;
    }

    private void handleCommand(byte cmd, byte menuSide) {
        boolean needsConfirm = false;
        switch (cmd) {
            case 1:
            case 12:
                if (mode == 1) {
                    if (screenId != 28 && messenger.handleEvent(null)) {
                        needsConfirm = true;
                        break;
                    }
                    accountActive = false;
                    break;
                }
                accountActive = false;
                break;
            case 19:
                if (mode == 1 && screenId == 20 && localService.handleEvent(localContacts[currentIndex]))
                    needsConfirm = true;
                break;
            default:
                return;
        }
        if (needsConfirm) {
            char confirmChar = AppUtil.bytesToChar(cmd, menuSide);
            showScreen(28, new Character(confirmChar));
            return;
        }
        switch (cmd) {
            case 1:
                MsnMIDlet.exit();
                return;
            case 12: {
                messenger.setRunning(false);
                Item[] slotSources;
                if (mode == 1) {
                    slotSources = localContacts;
                } else {
                    slotSources = remoteContacts;
                }
                for (int slot = 0; slot < slotSources.length; slot++) {
                    slotUsed[slot] = 0;
                    slotSources[slot] = null;
                }
                if (messenger.isConnected()) {
                    handleEvent((byte) 26, null);
                } else {
                    showScreen(35, null);
                    session.saveFirstTab(this);
                }
                if (rememberFlag == 0)
                    password = "";
                canvas.listLocked = false;
                return;
            }
            case 19:
                if (lineTexts[currentIndex] != null) {
                    lineTexts[currentIndex].removeAllElements();
                    lineTexts[currentIndex] = null;
                }
                if (lineStyles[currentIndex] != null) {
                    lineStyles[currentIndex].removeAllElements();
                    lineStyles[currentIndex] = null;
                }
                usedChars[currentIndex] = 0;
                lastLineMark[currentIndex] = -1;
                if (mode == 1)
                    messenger.dispatch(localContacts[currentIndex]);
                else
                    messenger.dispatch(remoteContacts[currentIndex]);
                slotUsed[currentIndex] = 0;
                localContacts[currentIndex] = null;
                showScreen(15, null);
                break;
            default:
                break;
        }
    }

    public final void run() {
        while (!stopped) {
            int request;
            synchronized (waitLock) {
                try {
                    while (threadState == 0 && !stopped)
                        waitLock.wait();
                } catch (InterruptedException ex) {
                }
                request = threadState;
                threadState = 0;
            }
            if (request == 1) {
                alertText = registerUser();
                title = AppUtil.uiStrings[AppUtil.getLanguageIndex()][82];
                alertTitle = "";
                screenId = 8;
                showScreen(22, null);
                continue;
            }
            if (request == 2) {
                alertText = checkForUpdate();
                showScreen(22, null);
            }
        }
        if (canvas != null)
            canvas.setMessage(null);
    }

    private final int findContact(ContactItem[] contacts, String buddyId, boolean create) {
        if (contacts == null)
            return -1;
        int entryCount = contacts.length;
        for (int i = 0; i < entryCount; i++) {
            if ((slotUsed[i] == 1) && (contacts[i].group == null) && (contacts[i].label != null)
                    && (contacts[i].label.compareTo(buddyId) == 0))
                return i;
        }
        int slot;
        if (create && (slot = findFreeContactSlot(contacts)) != -1) {
            contacts[slot] = new ContactItem(remoteService, buddyId);
            slotUsed[slot] = 1;
            return slot;
        }
        return -1;
    }

    private int findFreeContactSlot(ContactItem[] contacts) {
        int len = contacts.length;
        for (int i = 0; i < len; i++) {
            if (slotUsed[i] == 0)
                return i;
        }
        return -1;
    }

    private int findContactByRef(ContactGroup group) {
        int len = remoteContacts.length;
        for (int i = 0; i < len; i++) {
            if ((slotUsed[i] == 1) && (remoteContacts[i].group != null)
                    && (remoteContacts[i].group == group))
                return i;
        }
        return -1;
    }

    // Replaces the longest matching smiley at each position with a marker character
    private String encodeSmileys(String text, Vector codeList, String[] keys,
                                 String startChars) {
        StringBuffer sb = new StringBuffer(text.length());
        int maxCodes = keys.length;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (startChars.indexOf(ch) != -1) {
                int found = -1;
                for (int j = 0; j < maxCodes; j++) {
                    if (text.regionMatches(true, i, keys[j], 0, keys[j].length())) {
                        if (found != -1) {
                            if (keys[found].length() < keys[j].length())
                                found = j;
                        } else {
                            found = j;
                        }
                    }
                }
                if (found != -1) {
                    codeList.addElement(new Integer(found));
                    sb.append('\uffff');
                    i += keys[found].length() - 1;
                } else {
                    sb.append(ch);
                }
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public final int getCurrentCode() {
        if (!messenger.isConnected())
            return menuIds[6];
        return menuIds[statusIndex];
    }

    public final boolean hasContacts() {
        if (mode == 1)
            return localService.hasActiveSession();
        return anyOnline();
    }

    public final void showLogin() {
        showScreen(14, null);
        handleKey(AppUtil.bytesToChar((byte) 21, (byte) 1), 0);
    }

    public final void showRegister() {
        handleKey(AppUtil.bytesToChar((byte) 12, (byte) 1), 0);
    }

    public final void clearOnline() {
        if (screenId == 20) {
            if (mode == 1) {
                Bundle s = localContacts[currentIndex];
                s.enabled = false;
                canvas.listLocked = localService.hasActiveSession();
                return;
            }
            ContactItem remoteEntry = remoteContacts[currentIndex];
            remoteEntry.enabled = false;
            canvas.listLocked = anyOnline();
        }
    }

    public final void showAccounts() {
        showScreen(31, null);
    }

    public final void requestExit() {
        if ((Session.tabs[0] != null) && Session.tabs[0].messenger.stopped)
            return;
        session.onTabDisconnected(this);
    }

    private void updateCommands(int hasDraft) {
        canvas.reset();
        if (hasDraft == 1)
            canvas.appendKeyChar((byte) 15, (byte) 4);
        else
            canvas.appendKeyChar((byte) 94, (byte) 4);
        canvas.appendKeyChar((byte) 72, (byte) 1);
        canvas.appendKeyChar((byte) 73, (byte) 1);
        canvas.appendKeyChar((byte) 16, (byte) 1);
        canvas.appendKeyChar((byte) 17, (byte) 1);
        canvas.appendKeyChar((byte) 20, (byte) 1);
        if ((mode == 2) && !remoteContacts[currentIndex].hasGroup())
            canvas.appendKeyChar((byte) 100, (byte) 1);
        canvas.appendKeyChar((byte) 18, (byte) 1);
        if (hasDraft == 1)
            canvas.appendKeyChar((byte) 94, (byte) 1);
        canvas.appendKeyChar((byte) 19, (byte) 1);
        canvas.appendKeyChar((byte) 1, (byte) 1);
    }

    public final boolean hasRemoteSlot() {
        if (mode == 2) {
            if (findFreeContactSlot(remoteContacts) == -1)
                return false;
            return true;
        }
        return false;
    }
}
