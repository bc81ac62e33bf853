package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shows wrapped lines (help, about, a chat history with emoticons) and,
// in chat mode, the message being written below them
public final class TextEditor extends Widget
{
    public String text = "";
    public int cursor;
    public boolean showCursor = true;

    private int width, height, rowHeight;
    private Font font;
    private boolean chat;
    private MsnController listener;
    private Image icon;
    private Vector rows = new Vector(), rowMarks = new Vector(), marks = new Vector();
    private String[] inputRows = new String[0];
    private int scroll;

    public TextEditor(int width, int height, int rowHeight, Font font, boolean chat,
                      MsnController listener, boolean enable)
    {
        this.width = width;
        this.height = height;
        this.rowHeight = rowHeight;
        this.font = font;
        this.chat = chat;
        this.listener = listener;
        this.enabled = enable;
    }

    public final void setLines(String[] lines)
    {
        rows = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] wrapped = AppUtil.wrapText(lines[i], font, width - Layout.margin);
            for (int j = 0; j < wrapped.length; j++)
                rows.addElement(wrapped[j]);
        }
        rowMarks = new Vector();
    }

    // History rows and their emoticon marks (code | offset << 8 | row << 16)
    public final void setContent(Vector lineTexts, Vector lineMarks)
    {
        rows = lineTexts == null ? new Vector() : lineTexts;
        rowMarks = lineMarks == null ? new Vector() : lineMarks;
        refresh();
    }

    public final void setIcon(Image img)
    {
        icon = img;
    }

    // The message being written; marks are code | position << 8
    public final void setText(String s, Vector textMarks, int cursorPos)
    {
        text = s == null ? "" : s;
        marks = textMarks == null ? new Vector() : textMarks;
        cursor = Math.min(cursorPos, text.length());
        refresh();
        if (chat && listener != null)
            listener.handleKey(AppUtil.bytesToChar((byte) 109, (byte) 0), 0);
    }

    public final Vector getMarks()
    {
        return marks;
    }

    public final int getCharCount()
    {
        return text.length();
    }

    // Deletes the character before the cursor
    public final void flushInput()
    {
        if (cursor == 0)
            return;
        cursor--;
        for (int i = marks.size() - 1; i >= 0; i--) {
            int mark = ((Integer) marks.elementAt(i)).intValue();
            int pos = (mark & 0xFF00) >> 8;
            if (pos == cursor)
                marks.removeElementAt(i);
            else if (pos > cursor)
                marks.setElementAt(new Integer(mark & ~0xFF00 | (pos - 1) << 8), i);
        }
        text = text.substring(0, cursor) + text.substring(cursor + 1);
        refresh();
    }

    public final void clearText()
    {
        text = "";
        marks = new Vector();
        cursor = 0;
        refresh();
    }

    public final void clear()
    {
        showCursor = false;
        scroll = 0;
    }

    // Re-wraps the message being written and scrolls to the last row
    public final void refresh()
    {
        inputRows = chat && text.length() > 0
                ? AppUtil.wrapTextWide(text, font, width - Layout.margin) : new String[0];
        scroll = Math.max(0, rows.size() + inputRows.length - visibleRows());
        repaintOwner();
    }

    private int visibleRows()
    {
        return Math.max(1, (height - (inputRows.length > 0 ? 2 : 0)) / rowHeight);
    }

    public final void handleKey(int key)
    {
        int total = rows.size() + inputRows.length;
        if (key == -1 && scroll > 0)
            scroll--;
        else if (key == -2 && scroll < total - visibleRows())
            scroll++;
        else if (chat && key == -3 && cursor > 0)
            cursor--;
        else if (chat && key == -4 && cursor < text.length())
            cursor++;
        else
            return;
        repaintOwner();
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getWidth()
    {
        return width;
    }

    public final void paint(Graphics g)
    {
        saveState(g);
        fillBackground(g, 0xFFFFFF);
        g.setFont(font);
        int top = y, count = visibleRows();
        for (int i = scroll; i < rows.size() && i < scroll + count; i++, top += rowHeight)
            drawRow(g, (String) rows.elementAt(i), i, rowMarks, top, -1);
        if (inputRows.length > 0) {
            int firstInput = Math.max(0, scroll - rows.size());
            if (firstInput == 0 && rows.size() > 0) {
                g.setClip(x, y, width, height);
                g.setColor(0x808080);
                g.drawLine(x, top, x + width, top);
            }
            top += 2;
            int start = 0;
            for (int i = 0; i < inputRows.length; i++) {
                if (i >= firstInput && top + rowHeight <= y + height) {
                    drawRow(g, inputRows[i], -1, marks, top, start);
                    top += rowHeight;
                }
                start += inputRows[i].length();
            }
        }
        restoreState(g);
    }

    // Draws one row; emoticon markers are looked up in rowMarks, by row for
    // the history and by text position (start + offset) for the message
    private void drawRow(Graphics g, String s, int row, Vector rowMarks, int top, int start)
    {
        int color = 0x000000;
        if (s.length() > 0 && s.charAt(0) == '\u0001') {
            color = 0x0000AA;
            s = s.substring(1);
        } else if (s.length() > 0 && s.charAt(0) == '\u0002') {
            color = 0xCC0000;
            s = s.substring(1);
        }
        int left = x + 2, textTop = top + (rowHeight - font.getHeight()) / 2;
        for (int i = 0; i <= s.length(); i++) {
            // at a wrap the cursor stands at the start of the next row
            if (start >= 0 && showCursor && start + i == cursor && (i < s.length() || cursor == text.length())) {
                g.setClip(x, y, width, height);
                g.setColor(0x000000);
                g.drawLine(left, top + 1, left, top + rowHeight - 2);
            }
            if (i == s.length())
                break;
            char c = s.charAt(i);
            g.setClip(x, y, width, height);
            if (c == '\uffff') {
                int code = findMark(rowMarks, row, start >= 0 ? start + i : i);
                if (icon != null && code >= 0) {
                    int cols = icon.getWidth() / 16;
                    g.clipRect(left, top, 16, 16);
                    g.drawImage(icon, left - code % cols * 16, top - code / cols * 16, Graphics.TOP | Graphics.LEFT);
                }
                left += 16;
            } else {
                g.setColor(color);
                g.drawChar(c, left, textTop, Graphics.TOP | Graphics.LEFT);
                left += font.charWidth(c);
            }
        }
    }

    private static int findMark(Vector list, int row, int offset)
    {
        for (int i = 0; i < list.size(); i++) {
            int mark = ((Integer) list.elementAt(i)).intValue();
            if ((row < 0 || mark >> 16 == row) && (mark >> 8 & 0xFF) == offset)
                return mark & 0xFF;
        }
        return -1;
    }
}
