package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Strings, images and text helpers shared by the whole application
public final class AppUtil {

    private static final String[] EN = {
        "", "Exit", "Write", "Help", "About", "Back", "Chat", "Status", "Add contact",
        "Remove contact", "Block/Unblock", "Settings", "Sign out", "Check update", "Save", "Clear",
        "Emoticons", "Invite", "Conversations", "Close chat", "Details", "Sign in", "Cancel",
        "Select", " says:", "Notice", "Too many conversations are open.", "Chat",
        "A conversation is being opened, try again in a moment.", "Chat",
        "Opening the conversation...", "OK", "Menu", "Connection error", "Sign-in failed",
        "Contact list", "Status", "The service could not be reached.", " joined the conversation",
        " left the conversation", " is offline, the message was not sent", "Nickname", "Address",
        "XMessenger Lite", "No account", "Loading contacts ", "Registering...", "Remove contact",
        "Are you sure?", "Yes", "", "", "", "Check update", "Sound", "Off#On#", "Contact list",
        "Online/offline#By group#Groups + offline#", "Online", "Offline", "Exit",
        "Conversations are still open. Exit anyway?", "Invalid name", "Message", "Text", "User",
        "Password", "Remember password", "Nobody is in this conversation.", "", "", "", "Send",
        "Write", "Select", "Contact list", "Connecting...", "Signing in...", "Register", "",
        "Invalid password (6 characters or more)", "", "Registration", "", "", "", "", "", "", "",
        "", "", "", "", "Contacts", "Checking for an update...",
        "Auto reply: too many conversations are open, please try again later.", "", "MSN", "",
        "Buzz", "BUZZ!!!", "Yahoo! accounts", "Sign in invisible", "Sign in", "MSN accounts",
        "Edit", "Delete account", "Sign out all", "Vibrate", "Off#On#", "Available", "Busy",
        "Be right back", "Not at my desk", "On the phone", "Stepped out", "Invisible", "Online",
        "Busy", "Be right back", "Away", "On the phone", "Out to lunch", "Appear offline", "Idle",
        "Details", "Invite", "Invite to a conference", "(nobody)", "<empty>", "No conversation",
        "Empty list", "Other contacts", " declined the invitation", "You have been signed out."
    };

    private static final String[] STATUS_EN = {
        "", "Wrong user name or password.", "Server error, please try later.",
        "The server is not available.", "", "", "", "", "", "", "You are not signed in.",
        "Nickname not accepted.", "The contact list is full.", "The contact is already there.",
        "The contact is already on the list.", "The contact is not online.",
        "Already in this mode.", "The contact is on the opposite list.", "Too many groups.",
        "Invalid group.", "The contact is not in the group.", "Group name too long.",
        "Cannot remove group 0.", "Invalid group.", "Calling too rapidly.",
        "Changing too rapidly.", "Not allowed when offline.", "Invalid user name.", "",
        "Not connected.", "Invalid parameter.", "Unexpected answer from the server.",
        "You cannot add yourself.", "Unknown user.", "", "", "You signed in from another place."
    };

    private static final String[] HELP_EN = {
        "Accounts: tick the MSN and Yahoo! accounts with the centre key and choose Sign in.",
        "Menu (left key) opens the commands of each screen, the right key goes back.",
        "In the contact list, left and right move between groups, * shows the conversations.",
        "# switches between the MSN and Yahoo! tabs.",
        "In a chat, Write opens the message form and Emoticons the picker."
    };

    public static final String[][] uiStrings = {EN, EN};
    public static final String[][] statusMessages = {STATUS_EN, STATUS_EN};
    public static final String[][] helpText = {HELP_EN, HELP_EN};
    public static final String[][] menuTitles = {{"Menu"}, {"Menu"}};
    public static final String[] aboutInfo = {
        "XMessenger Lite", "Version ", "MSN and Yahoo! messenger", "for MIDP 2.0 phones", "",
        "Chat with your MSN and Yahoo! contacts at the same time, with emoticons, conferences and buzz."
    };
    public static final String[] httpHeaders = {
        "Pragma", "no-cache", "Content-Type", "application/x-msn-messenger", "Proxy-Connection",
        "close", "Connection", "close", "Content-Length", "X-MSN-Messenger", "http://", "SessionID="
    };

    public static Image bannerImage, iconImage, splashImage;
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Display display;
    private static MIDlet midlet;
    private static int languageIndex;

    public static final void initialize(MIDlet m) {
        midlet = m;
        display = Display.getDisplay(m);
    }

    public static final MIDlet getMidlet() {
        return midlet;
    }

    public static final Display getDisplay() {
        return display;
    }

    public static final int getLanguageIndex() {
        return languageIndex;
    }

    public static final void setLanguageIndex(int index) {
        languageIndex = index;
    }

    // A command is a char: low byte the command id, high byte the soft-key side
    public static final char bytesToChar(byte id, byte side) {
        return (char) ((side & 0xFF) << 8 | (id & 0xFF));
    }

    public static final byte charLowByte(char c) {
        return (byte) c;
    }

    public static final byte charHighByte(char c) {
        return (byte) (c >> 8);
    }

    // Soft-key label of a command
    public static final String lookupString(char c) {
        return uiStrings[languageIndex][c & 0xFF];
    }

    public static final void vibrate() {
        if (Session.vibrateMode != 0)
            display.vibrate(500);
    }

    // Splits at each separator; the empty piece after a final separator is left out
    public static final Vector splitByChar(String s, char sep) {
        Vector parts = new Vector();
        int start = 0, end;
        while ((end = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        if (start < s.length())
            parts.addElement(s.substring(start));
        return parts;
    }

    public static final String[] splitLines(String s) {
        Vector v = splitByChar(s, '\n');
        if (v.size() == 0)
            v.addElement("");
        String[] lines = new String[v.size()];
        for (int i = 0; i < lines.length; i++) {
            String line = (String) v.elementAt(i);
            lines[i] = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
        }
        return lines;
    }

    private static int charWidth(char c, Font font, boolean wide) {
        if (wide && c == '\uffff')
            return 16;
        if (wide && (c == '\u0001' || c == '\u0002'))
            return 0;
        return font.charWidth(c);
    }

    // Breaks a text into rows no wider than width, at spaces where it can
    private static String[] wrap(String text, Font font, int width, boolean wide) {
        if (text == null)
            return null;
        Vector rows = new Vector();
        int len = text.length(), start = 0;
        while (start < len) {
            int w = 0, i = start, lastSpace = -1;
            while (i < len && text.charAt(i) != '\n') {
                w += charWidth(text.charAt(i), font, wide);
                if (w > width && i > start)
                    break;
                if (text.charAt(i) == ' ')
                    lastSpace = i;
                i++;
            }
            int end = i;
            if (i < len && text.charAt(i) != '\n' && lastSpace > start)
                end = lastSpace + 1;
            rows.addElement(text.substring(start, end));
            start = (end < len && text.charAt(end) == '\n') ? end + 1 : end;
        }
        if (rows.size() == 0)
            rows.addElement("");
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }

    public static final String[] wrapText(String text, Font font, int width) {
        return wrap(text, font, width, false);
    }

    // Like wrapText; an emoticon marker is 16 pixels wide, header marks take no room
    public static final String[] wrapTextWide(String text, Font font, int width) {
        return wrap(text, font, width, true);
    }

    public static final String[] wrapTextLines(String[] texts, Font font, int width) {
        Vector rows = new Vector();
        for (int i = 0; i < texts.length; i++) {
            String[] wrapped = wrapText(texts[i], font, width);
            for (int j = 0; j < wrapped.length; j++)
                rows.addElement(wrapped[j]);
        }
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }

    // Shortens text so that it and the suffix fit width ("..." when there is no suffix)
    public static final String truncateWithSuffix(String text, Font font, String suffix, int width) {
        String end = suffix == null ? "" : suffix;
        if (font.stringWidth(text + end) <= width)
            return text + end;
        String dots = suffix == null ? "..." : "..";
        int n = text.length();
        while (n > 0 && font.stringWidth(text.substring(0, n) + dots + end) > width)
            n--;
        return text.substring(0, n) + dots + end;
    }

    // Encodes text for a URL query: its UTF-8 bytes, all but letters, digits and -_.*@ as %XX
    public static final String urlEncode(String s) {
        byte[] b = encodeUtf8(s);
        StringBuffer sb = new StringBuffer(b.length * 3);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*@".indexOf(c) >= 0)
                sb.append((char) c);
            else
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
        }
        return sb.toString();
    }

    public static final String urlDecode(String s) {
        if (s == null || s.indexOf('%') < 0)
            return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                try {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                }
            }
            byte[] b = encodeUtf8(String.valueOf(c));
            out.write(b, 0, b.length);
        }
        byte[] bytes = out.toByteArray();
        try {
            return decodeUtf8(bytes, 0, bytes.length);
        } catch (IOException e) {
            return latin1Decode(bytes, 0, bytes.length);
        }
    }

    public static final String decodeUtf8(byte[] b, int off, int len) throws IOException {
        StringBuffer sb = new StringBuffer(len);
        int end = off + len;
        while (off < end) {
            int c = b[off++] & 0xFF;
            if (c < 0x80) {
                sb.append((char) c);
            } else if ((c & 0xE0) == 0xC0 && off < end) {
                sb.append((char) ((c & 0x1F) << 6 | (b[off++] & 0x3F)));
            } else if ((c & 0xF0) == 0xE0 && off + 1 < end) {
                sb.append((char) ((c & 0x0F) << 12 | (b[off] & 0x3F) << 6 | (b[off + 1] & 0x3F)));
                off += 2;
            } else {
                throw new IOException("bad UTF-8");
            }
        }
        return sb.toString();
    }

    public static final byte[] encodeUtf8(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                out.write(c);
            } else if (c < 0x800) {
                out.write(0xC0 | c >> 6);
                out.write(0x80 | c & 0x3F);
            } else {
                out.write(0xE0 | c >> 12);
                out.write(0x80 | c >> 6 & 0x3F);
                out.write(0x80 | c & 0x3F);
            }
        }
        return out.toByteArray();
    }

    public static final String latin1Decode(byte[] b, int off, int len) {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++)
            chars[i] = (char) (b[off + i] & 0xFF);
        return new String(chars);
    }
}
