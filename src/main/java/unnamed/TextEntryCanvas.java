/*
 * Draws a full-screen view made of an optional title bar, a content area and a soft-key bar, and
 * routes keys to a popup menu, a tile-grid cursor, the focused widget or the listener. The
 * constructor starts a thread that calls repaint about every frameDelay ms and counts tickCounter,
 * and that counter drives the title marquee and every blink phase. Soft-key actions are stored as
 * chars: charBuffer holds up to 20 left-key entries, and rightKeyChar and centerKeyChar hold one
 * each, with 0x8000 marking an empty slot. paintList shows one content mode at a time: a progress
 * bar with its message, a caption with body text, a scrolled tile map or a list of Widget items.
 * With two or more left entries, key -6 sets formOpen, and paintForm then builds a menu from
 * charBuffer when it is first needed.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Runnable supplies the repaint loop, and CommandListener maps commands held in the commands
 * vector back to key codes for the listener.
 */
public final class TextEntryCanvas extends FullCanvas implements Runnable, CommandListener {
    // --- Animation Thread ---
    private boolean running = true;
    /**
     * Milliseconds between frames; setFrameDelay accepts only positive values, so the division by
     * frameDelay there never divides by zero.
     */
    private int frameDelay = 100;
    private Thread animThread;

    public static MidiPlayer theme = new MidiPlayer();

    /**
     * Wrapped message lines, drawn under the progress bar only when textStyle is 2.
     */
    private String[] lines;
    private int textStyle;
    /**
     * Percent from 0 to 100; setProgress ignores anything outside that range.
     */
    private int progress;

    /**
     * When caption or bodyLines is set, paintList draws that text and returns before the grid or
     * item list.
     */
    private String caption;
    private String[] bodyLines;
    /**
     * Grid cursor position counted in 16-pixel tiles.
     */
    private int selCol, selRow;

    public boolean gridMode;
    /**
     * Tile counts of the map, set in setTileImage from the image size divided by 16.
     */
    private int gridCols, gridRows;
    /**
     * Number of whole tiles that fit on screen, worked out again on each grid paint.
     */
    private int viewCols = 0, viewRows = 0;
    /**
     * First visible tile, chosen so the cursor stays in view.
     */
    private int viewY, viewX;
    public String title;
    private Font titleFont;
    /**
     * Only mode 1 changes behaviour: it draws side arrows on the bar and turns left and right keys
     * into fixed chars for the listener.
     */
    private int titleMode;
    /**
     * Pixels above the title text; setTitleText makes barHeight the font height plus twice this.
     */
    private int padding;
    /**
     * When true, the title bar switches to blinkBarImage and the mode 1 arrows hide for 3 of every
     * 6 ticks.
     */
    public boolean listLocked;
    /**
     * Stays 0 until setTitleText gets a non-null title, and 0 makes paintBackdrop draw nothing.
     */
    public int barHeight;
    /**
     * Number of filled slots at the front of charBuffer, from 0 to 20.
     */
    public byte charCount;
    /**
     * Left soft-key entries, kept packed at the front; removeChar shifts later entries down, so
     * slot i holds the i-th entry.
     */
    public char charBuffer[];
    public char rightKeyChar;
    public char centerKeyChar;

    public MsnController listener;

    /**
     * Menu for the left key, built lazily by paintForm and set to null whenever the left entries
     * change so the next paint rebuilds it.
     */
    private MenuList form;
    public boolean formOpen;
    /**
     * Pixels the item list is scrolled; item painting and getScrollIndicators both read it.
     */
    private int scrollOffset;

    public Form dialogForm;
    public TextField textInput;
    public TextField secondInput;
    public ChoiceGroup optionsGroup;
    public ChoiceGroup secondOptions;
    public Command okCommand, backCommand;

    /**
     * Capacity of items; addItem returns -1 once it is full.
     */
    private int maxItems = 10;
    public Widget[] items = null;
    public int itemCount = 0;
    /**
     * nextItemId grows with itemCount and both return to 0 in clearItems, so each id returned by
     * addItem is also the item's index in items.
     */
    private int nextItemId = 0;
    /**
     * Index of the item that gets keys, or -1 when no enabled item has been added.
     */
    private int focusedItem = -1;
    /**
     * Counted once per frame; blink states come from it modulo 6 or 4.
     */
    public int tickCounter;
    /**
     * Set to frames per second by setFrameDelay and used by the title marquee as a pause of about
     * one second before the text moves.
     */
    public static int scrollStep = 0;
    /**
     * Colour of the mode 1 arrows beside the title.
     */
    public int highlightColor = 0xFFCC00;
    /**
     * Marquee frame counter, advanced once for each title paint while the title is too wide.
     */
    private int scrollPos = 0;
    /**
     * Static bar images shared by all instances, created on the first backdrop paint at the width
     * and barHeight current at that moment.
     */
    public static Image topBarImage;
    public static Image blinkBarImage;
    /**
     * Set on each press outside the menu; once the menu opens, the first release is swallowed, so
     * the key that opened it does not also act inside it.
     */
    private boolean keyHeld;

    /**
     * Clears items and texts and ends the run loop, which leaves after its current sleep; nothing
     * sets running back to true.
     */
    public final void stop() {
        clearItems();
        running = false;
        lines = null;
    }

    public final void resetScroll() {
        scrollStep = 0;
    }

    /**
     * A value of 0 or less keeps the old delay but still recomputes scrollStep; for example 250 ms
     * gives a scrollStep of 4.
     */
    public final void setFrameDelay(int ms) {
        if (ms > 0)
            frameDelay = ms;
        scrollStep = 1000 / frameDelay;
    }

    /**
     * Repaints only once strictly more than frameDelay ms have passed, and otherwise sleeps for
     * the rest; interrupts are ignored and the loop checks running again.
     */
    public final void run() {
        long lastTime = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            int elapsed = (int)(now - lastTime);
            if (elapsed > frameDelay) {
                repaint();
                tickCounter++;
                lastTime = now;
            } else {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception e) { }
            }
        }
    }

    /**
     * defaultFont is shared with AppUtil, and barHeightPx makes the soft-key bar exactly one line
     * of that font tall.
     */
    public static final Font defaultFont = AppUtil.defaultFont;
    public static final int barHeightPx = defaultFont.getHeight();
    /**
     * Tile map drawn in grid mode; its size sets gridCols and gridRows.
     */
    private Image mapImage;
    /**
     * Static, so it is shared by every instance; while it is set, the title keeps 60 instead of 30
     * pixels free and tabs are drawn inside the box.
     */
    private static int[] highlightBounds; // [left, top, right, bottom]
    private static Image progressBackground;
    /**
     * One image strip: loadImages cuts the empty bar from columns 0 to 18 (left cap 0-8, fill 9,
     * right cap 10-18) and paintList cuts the filled part from columns 19 to 37.
     */
    public static Image progressBar;
    private static int progressBarHeight;
    /**
     * Width of the fill area between the two 9-pixel caps of the background.
     */
    private static int progressFillWidth;
    private boolean showProgress;

    /**
     * reset() must run before the thread starts, because the char fields default to 0 rather than
     * the 0x8000 empty mark, and the soft-key bar would otherwise appear at once.
     */
    public TextEntryCanvas() {
        caption = null;
        bodyLines = null;
        title = null;
        titleFont = defaultFont;
        titleMode = 0;
        padding = 3;
        barHeight = 0;
        listLocked = false;
        charCount = 0;
        gridMode = false;
        viewCols = 0;
        viewRows = 0;

        reset();

        tickCounter = 0;
        formOpen = false;
        // Command labels come from the current language's uiStrings row, entries 31 and 22.
        okCommand = new Command(AppUtil.uiStrings[AppUtil.getLanguageIndex()][31], Command.SCREEN, 1);
        backCommand = new Command(AppUtil.uiStrings[AppUtil.getLanguageIndex()][22], Command.BACK, 1);
        animThread = new Thread(this);
        animThread.start();
        loadImages();
    }

    /**
     * Height between the title bar and the soft-key bar, less one pixel; for example 208 - 20 - 1
     * - 14 gives 173.
     */
    public final int getContentHeight() {
        return getHeight() - barHeight - 1 - getBottomBarHeight();
    }

    /**
     * The soft-key bar is hidden only when all three key slots are empty.
     */
    public final int getBottomBarHeight() {
        if (rightKeyChar == 0x8000 && centerKeyChar == 0x8000 && charCount == 0)
            return 0;
        return barHeightPx;
    }


    public final void paintHints(Graphics g) {
        if (formOpen)
            return;

        int indicators = getScrollIndicators();
    }

    /**
     * A splash flag draws the splash instead of the normal screen, and an open menu draws the
     * menu; any Throwable is printed and not passed on. The splash image is read from the resource
     * again on every paint while the flag stays set.
     */
    public final void paint(Graphics g) {
        try {
            if (formOpen) {
                paintForm(g);
            } else if (MsnController.splashPending) {
                try {
                    Image splashImg = Image.createImage("/res/Splash01.png");
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    int sx = (getWidth() - splashImg.getWidth()) / 2;
                    int sy = (getHeight() - splashImg.getHeight()) / 2;
                    g.drawImage(splashImg, sx, sy, Graphics.TOP | Graphics.LEFT);
                    System.gc();
                } catch (Exception e) { }
            } else {
                g.setClip(0, 0, getWidth(), getHeight());
                paintContents(g);
                paintSoftKeys(g);
            }
        } catch (Throwable t) {
            System.out.println("EP: " + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Fills only the band between the two bars, so those bars are painted separately.
     */
    public final void paintBackground(Graphics g) {
        g.setColor(0xEAEAEA);
        g.fillRect(0, barHeight, getWidth(), getHeight() - barHeight - getBottomBarHeight());
    }

    /**
     * Titles wider than the space scroll as a marquee: start = scrollPos - scrollStep is clamped
     * at 0, so the text holds still for scrollStep frames and then drops one char per frame. With
     * scrollStep 10 and a 30-char title, scrollPos rises to 40 (an empty tail) and the next paint
     * returns it to 0.
     */
    public final void paintTitle(Graphics g) {
        paintBackdrop(g);

        if (title == null)
            return;

        int width = titleFont.stringWidth(title);
        int spacing = highlightBounds != null ? 60 : 30;
        int available = getWidth() - spacing;
        int offset = 15;
        String clipped = null;

        if (width > available) {
            if (scrollPos++ >= title.length() + scrollStep)
                scrollPos = 0;

            int start = scrollPos - scrollStep;
            if (start < 0)
                start = 0;

            clipped = title.substring(start);
        } else {
            // A title that fits is centred; for example width 176, text 80 and spacing 30 give an
            // offset of 15 + 33 = 48.
            offset += (getWidth() - width - spacing) / 2;
            available = width;
        }

        g.setFont(titleFont);
        g.setColor(0x000000);
        // The clip cuts the text at the space width, and the text is drawn black one pixel
        // down-right and then white on top as a shadow.
        g.setClip(offset, padding, available, titleFont.getHeight());
        g.drawString(clipped != null ? clipped : title, offset + 1, padding + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(clipped != null ? clipped : title, offset, padding, Graphics.TOP | Graphics.LEFT);

        // In title mode 1 the side frames are hidden during the blink phase
        boolean arrowsHidden = listLocked && (tickCounter % 6 >= 3);
        // Arrows are clipped to the bar, and the full clip is restored afterwards for the other
        // painters.
        g.setClip(0, 0, getWidth(), barHeight);
        switch (titleMode) {
            case 1:
                if (!arrowsHidden) {
                    int arrowY = barHeight / 2;
                    Widget.drawDiagonals(g, 2, arrowY, barHeight, titleFont.getHeight(), highlightColor, 8);
                    Widget.drawDiagonals(g, getWidth() - 2, arrowY, barHeight, titleFont.getHeight(), highlightColor, 4);
                }
                break;
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Every line is drawn in black (0): a top edge, both sides, a line at barHeight - 2 and
     * another at barHeight - 1.
     */
    private void paintBorder(Graphics g) {
        int left = 0;
        int darken = 0;
        g.setColor(darken);
        g.drawLine(left, 0, getWidth(), 0);
        g.setColor(darken);
        g.drawLine(left, 0, left, barHeight - 2);
        g.setColor(darken);
        g.drawLine(left, barHeight - 2, getWidth(), barHeight - 2);
        g.setColor(darken);
        g.drawLine(getWidth() - 1, 0, getWidth() - 1, barHeight - 2);
        g.setColor(darken);
        g.drawLine(0, barHeight - 1, getWidth(), barHeight - 1);
    }

    /**
     * blinkBarImage is plain mid grey with the border, and topBarImage is a shaded bar; both are
     * barHeight - 1 pixels tall.
     */
    private void createBarImages() {
        int darkColors[] = {0x3F, 0x3F, 0x3F};
        int lightColors[] = {0xCF, 0xCF, 0xCF};
        int imgW = getWidth();
        int imgH = barHeight - 1;
        blinkBarImage = Image.createImage(imgW, imgH);
        Graphics bg = blinkBarImage.getGraphics();
        bg.setColor(0x7F7F7F);
        bg.fillRect(0, 0, getWidth(), barHeight);
        paintBorder(bg);

        int midX = imgW / 2;

        topBarImage = Image.createImage(imgW, imgH);
        bg = topBarImage.getGraphics();
        bg.setColor(darkColors[0], darkColors[1], darkColors[2]);
        // Dark band 25 pixels wide around the middle; the loop below then paints over every column
        // from 1 to imgW - 1, including this band.
        bg.fillRect(midX - 12, 0, 25, imgH);

        // Gradient from the dark centre to the light edges
        for (int i = 1; i <= midX; i++) {
            int r = darkColors[0] - ((darkColors[0] - lightColors[0]) * i) / midX;
            int gc = darkColors[1] - ((darkColors[1] - lightColors[1]) * i) / midX;
            int b = darkColors[2] - ((darkColors[2] - lightColors[2]) * i) / midX;
            bg.setColor(r, gc, b);
            bg.drawLine(i, 0, i, imgH);
            bg.drawLine(imgW - i, 0, imgW - i, imgH);
        }

        paintBorder(bg);
    }

    /**
     * Chooses the blink image during the locked blink phase, then either draws the tabs moved to
     * the highlight box's top-left corner or draws just the bar.
     */
    public final void paintBackdrop(Graphics g) {
        if (barHeight == 0) // no title: no bar to paint
            return;
        if (topBarImage == null) {
            createBarImages();
        }
        boolean lit;
        Image backdrop;
        if (listLocked && (tickCounter % 6 >= 3)) {
            backdrop = blinkBarImage;
        } else {
            backdrop = topBarImage;
        }

        // The tab highlight follows the same 3-of-6 tick phase whether or not the list is locked.
        lit = tickCounter % 6 >= 3;

        if (highlightBounds != null) {
            int bounds[] = highlightBounds;
            g.setClip(0, 0, backdrop.getWidth(), backdrop.getHeight());
            g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.translate(bounds[0], bounds[1]);
            Session.drawTabs(g, lit);
            g.translate(-bounds[0], -bounds[1]);
        } else {
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * A single left entry shows its own label, and two or more show the generic label from entry
     * 32; while the menu is open the labels come from entries 23 and 22 instead.
     */
    private void paintSoftKeys(Graphics g) {
        String left = "", right = "", center = "";
        int shift = 0;
        if (getBottomBarHeight() == 0)
            return;

        int barY = getHeight() - barHeightPx;
        g.setColor(0x7F7F7F);
        g.fillRect(0, barY, getWidth(), barHeightPx);
        if (formOpen) {
            left = AppUtil.uiStrings[AppUtil.getLanguageIndex()][23];
            center = "";
            right = AppUtil.uiStrings[AppUtil.getLanguageIndex()][22];
        } else {
            if (charCount == 1) {
                char ch = charBuffer[0];
                left = AppUtil.lookupString(ch);
            } else if (charCount != 0) {
                left = AppUtil.uiStrings[AppUtil.getLanguageIndex()][32];
            }

            if (rightKeyChar != 0x8000) {
                right = AppUtil.lookupString(rightKeyChar);
            }

            if (centerKeyChar != 0x8000) {
                center = AppUtil.lookupString(centerKeyChar);
            }
        }

        g.setFont(defaultFont);
        g.setColor(0x000000);

        // barHeightPx equals the height of defaultFont, so this offset is 0 and the text sits at
        // the top of the bar.
        int textY = barY + (barHeightPx - defaultFont.getHeight()) / 2;
        g.drawString(left, 2 + shift, textY, Graphics.TOP | Graphics.LEFT);
        g.drawString(right, (getWidth() - defaultFont.stringWidth(right)) - 2 - shift, textY, Graphics.TOP | Graphics.LEFT);
        g.drawString(center, (getWidth() - defaultFont.stringWidth(center)) / 2, textY, Graphics.TOP | Graphics.LEFT);

        paintHints(g);
    }

    /**
     * Joins the labels of the non-empty slots with newlines, removes the last newline and wraps
     * the lines to the width left beside the scroll bar. It needs at least one entry, or
     * substring(0, -1) throws into paint's handler. Confirming uses the selected row as a
     * charBuffer index, which lines up while each label wraps to one line.
     */
    public final void paintForm(Graphics g) {
        if (form == null) {
            String menuText;
            String strings[];
            String wrapped[];
            MenuList formList;
            menuText = "";
            int widths[] = new int[20];
            for (int i = 0; i < widths.length; i++)
                widths[i] = 11;

            for (int slot = 0; slot < charBuffer.length; slot++) {
                if (charBuffer[slot] == 0x8000)
                    continue;
                char ch = charBuffer[slot];
                menuText = menuText + AppUtil.lookupString(ch) + "\n";
            }

            menuText = menuText.substring(0, menuText.length() - 1);
            strings = AppUtil.splitLines(menuText);
            wrapped = AppUtil.wrapTextLines(strings, defaultFont, getWidth() - ScrollBar.BAR_WIDTH);
            formList = new MenuList(getWidth(), getHeight() - barHeight - barHeightPx, 18, 18, AppUtil.defaultFont, wrapped, widths,
                        true, null, true, true);
            formList.iconOverride = 12;
            formList.x = 0;
            formList.y = 0 + barHeight;
            formList.showScrollBar = false;
            formList.setColors(0x000000, 0xFFFFFF);
            formList.setSelectionColors(0xFFFFFF, 0xFF);
            formList.setScrollBarVisible(false);
            form = formList;
        }
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        paintCenteredTitle(g);
        form.paint(g);
        paintSoftKeys(g);
    }

    /**
     * Looks the command up in commands by index, casts that element to KeyCommand and passes its
     * keyCode to the listener; unknown commands are ignored.
     */
    public final void commandAction(Command c, Displayable d) {
        if (commands == null || listener == null)
            return;
        int index = commands.indexOf(c);
        if (index == -1)
            return;
        KeyCommand cmd = (KeyCommand)commands.elementAt(index);
        listener.handleKey(cmd.keyCode, 0);
    }

    /**
     * Holds KeyCommand objects; reset removes each from the canvas before it empties the vector.
     */
    public Vector commands;

    /**
     * side picks the slot: 1 appends to the left list, 2 sets the centre key, 4 sets the right
     * key, and any other value is ignored. Past 20 left entries the char is dropped but the menu
     * is still cleared, and duplicates are accepted.
     */
    public final void appendKeyChar(byte id, byte side) {
        char ch = AppUtil.bytesToChar(id, side);
        switch (side) {
            case 1:
                if (charCount < 20)
                    charBuffer[charCount++] = ch;
                form = null;
                break;

            case 2:
                centerKeyChar = ch;
                break;

            case 4:
                rightKeyChar = ch;
                break;
        }
    }

    /**
     * Finds the slot from the char's high byte, the same value appendKeyChar used as side. Only
     * the first matching left entry is removed; for example [A, B, C] without B becomes [A, C,
     * empty].
     */
    public final void removeChar(char ch) {
        int key = AppUtil.charHighByte(ch);
        switch (key) {
            case 1:
                for (int i = 0; i < charCount; i++)
                    if (ch == charBuffer[i]) {
                        for (int j = i; j < charCount - 1; j++)
                            charBuffer[j] = charBuffer[j + 1];

                        charBuffer[charCount - 1] = 0x8000;
                        charCount--;
                        form = null;
                        break;
                    }

                break;

            case 2:
                if (ch == centerKeyChar)
                    centerKeyChar = 0x8000;
                break;

            case 4:
                if (ch == rightKeyChar)
                    rightKeyChar = 0x8000;
                break;
        }
    }

    /**
     * Gives the canvas a new empty charBuffer, so earlier entries are gone and the menu will be
     * rebuilt.
     */
    public final void reset() {
        if (commands != null) {
            int count = commands.size();
            for (int i = 0; i < count; i++)
                removeCommand((Command)commands.elementAt(i));

            commands.removeAllElements();
        }
        charCount = 0;
        charBuffer = new char[20];
        // 0x8000 marks an empty slot
        for (int i = 0; i < charBuffer.length; i++)
            charBuffer[i] = 0x8000;

        rightKeyChar = 0x8000;
        centerKeyChar = 0x8000;
        form = null;
    }

    public final void showNotify() { }

    public final void hideNotify() { }

    /**
     * Adds 1 when content lies above the view and 2 when content lies below, so 3 means both.
     */
    public final int getScrollIndicators() {
        int indicators = 0;
        if (scrollOffset > 0)
            indicators++;
        if (scrollOffset + getContentHeight() < getItemsHeight())
            indicators += 2;
        return indicators;
    }

    /**
     * Lowest item bottom minus both bars; with no items this is negative, so the below flag stays
     * off.
     */
    public final int getItemsHeight() {
        int height = 0;
        for (int i = 0; i < itemCount; i++)
            height = Math.max(height, items[i].y + items[i].getHeight());
        return height - barHeight - getBottomBarHeight();
    }

    /**
     * The title is painted last so it covers any items scrolled under the bar.
     */
    public final void paintContents(Graphics g) {
        paintBackground(g);
        paintList(g);
        paintTitle(g);
    }

    /**
     * Only UP and DOWN repeat, and they are fed back through keyPressed.
     */
    public final void keyRepeated(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
            case DOWN:
                keyPressed(keyCode);
                break;
        }
    }

    /**
     * While the menu is open, presses are ignored and the menu works on releases.
     */
    public final void keyPressed(int keyCode) {
        if (formOpen) {
            return;
        }
        handleKey(true, keyCode);
        keyHeld = true;
    }

    public final void keyReleased(int keyCode) {
        if (!formOpen)
            return;

        if (keyHeld) {
            keyHeld = false;
            return;
        }

        handleKey(false, keyCode);
    }

    private void handleKey(boolean pressed, int keyCode) {
        try {
            int gameAction;
            try {
                // getGameAction may throw for an invalid key code; 999 matches no game action, so
                // the raw code is used.
                gameAction = getGameAction(keyCode);
            } catch (Exception e) {
                gameAction = 999;
            }

            if (formOpen) {
                // FIRE acts like key -6
                if (gameAction == FIRE) {
                    keyCode = -6;
                }

                switch (keyCode) {
                    // The menu row index is read as a charBuffer index, and the char in that slot
                    // goes to the listener.
                    case -6: // confirm the selected entry
                        formOpen = false;
                        if (listener != null) {
                            int selIdx = getFormSelection();
                            char selChar = charBuffer[selIdx];
                            listener.handleKey(selChar, 0);
                        }
                        form = null;
                        repaint();
                        break;

                    case -7: { // close without a selection
                        formOpen = false;
                        form = null;
                        repaint();
                        break;
                    }

                    default:
                        if (form != null) {
                            form.handleKey(keyCode);
                        }
                        break;
                }
                return;
            }

            // Title mode 1: left/right keys are forwarded as fixed key chars
            if (titleMode == 1 && title != null) {
                int leftKey = -3;
                int rightKey = -4;
                if (keyCode == 2 || keyCode == leftKey) {
                    char msgChar = AppUtil.bytesToChar((byte)70, (byte)0);
                    listener.handleKey(msgChar, 0);
                    return;
                }
                if (keyCode == 5 || keyCode == rightKey) {
                    char msgChar = AppUtil.bytesToChar((byte)71, (byte)0);
                    listener.handleKey(msgChar, 0);
                    return;
                }
            }
            if (gridMode) {
                int leftKey = -3;
                int rightKey = -4;
                // Cursor moves wrap around; for example with 5 columns, left from column 0 goes to
                // column 4.
                if (keyCode == 2 || keyCode == leftKey) {
                    if (selCol > 0) selCol--;
                    else selCol = gridCols - 1;
                    repaint();
                    return;
                }
                if (keyCode == 5 || keyCode == rightKey) {
                    if (selCol < gridCols - 1) selCol++;
                    else selCol = 0;
                    repaint();
                    return;
                }
                if (keyCode == 1 || keyCode == -1) {
                    if (selRow > 0) selRow--;
                    else selRow = gridRows - 1;
                    repaint();
                    return;
                }
                if (keyCode == 6 || keyCode == -2) {
                    if (selRow < gridRows - 1) selRow++;
                    else selRow = 0;
                    repaint();
                    return;
                }
                // Fire in grid mode sends the first left entry, if there is one.
                if (keyCode == -5 && listener != null) {
                    char selChar = charBuffer[0];
                    if (selChar != 0x8000)
                        listener.handleKey(selChar, 0);
                    return;
                }
            }

            // Soft-key codes are looked at only while the soft-key bar is visible.
            if (getBottomBarHeight() != 0)
                switch (keyCode) {
                    default:
                        break;

                    // Tries an entry with low byte 5 first and then one with 94, searching right,
                    // then centre, then the left list.
                    case -11: {
                        char ch;
                        if ((ch = findCharByKey((byte)5)) != 0xffff) {
                            listener.handleKey(ch, 0);
                            break;
                        }
                        if ((ch = findCharByKey((byte)94)) != 0xffff)
                            listener.handleKey(ch, 0);
                        break;
                    }

                    case -8: {
                        char ch2;
                        if ((ch2 = findCharByKey((byte)15)) != 0xffff)
                            listener.handleKey(ch2, 0);
                        break;
                    }

                    case -6: { // single entry runs directly, several open the menu
                        // One left entry runs at once, and two or more open the menu; the release
                        // of this key is then swallowed through keyHeld.
                        if (charCount <= 0)
                            return;
                        if (charCount == 1) {
                            if (listener != null) {
                                char action = charBuffer[0];
                                listener.handleKey(action, 0);
                            }
                        } else {
                            formOpen = true;
                        }
                        repaint();
                        return;
                    }

                    case -5: // center key
                    case KEY_NUM5: {
                        if (listener == null || centerKeyChar == 0x8000)
                            break;
                        listener.handleKey(centerKeyChar, 0);
                        repaint();
                        return;
                    }
                    // With no right entry, -7 goes on to the widget or listener path below.
                    case -7:
                        if (listener != null && rightKeyChar != 0x8000) {
                            char action = rightKeyChar;
                            listener.handleKey(action, 0);
                            return;
                        }
                        break;

                }

            // Grid mode handles no further keys
            if (gridMode) {
                return;
            }

            // The focused widget gets both handleKey and onFocusKey; with no focus the code goes
            // to listener.handleAction, and a null listener throws into the catch below.
            if (focusedItem >= 0 && itemCount > 0 && items != null) {
                Widget target;
                if ((target = items[focusedItem]) != null) {
                    target.handleKey(keyCode);
                    target.onFocusKey(keyCode);
                }
            } else {
                listener.handleAction(keyCode);
            }
            return;

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Search order is right, centre, then the left list; 0xffff means no match and differs from
     * the 0x8000 empty mark.
     */
    private char findCharByKey(byte keyCode) {
        if (AppUtil.charLowByte(rightKeyChar) == keyCode)
            return rightKeyChar;
        if (AppUtil.charLowByte(centerKeyChar) == keyCode)
            return centerKeyChar;
        for (int i = 0; i < charCount; i++)
            if (AppUtil.charLowByte(charBuffer[i]) == keyCode)
                return charBuffer[i];
        return 0xffff;
    }

    /**
     * Progress drawing can be combined with caption text, but caption text, the grid and the item
     * list exclude each other in that order.
     */
    public final void paintList(Graphics g) {
        if (showProgress) {
            int tx = g.getTranslateX();
            int ty = g.getTranslateY();
            int padding = 5;
            int progressX = padding + 0;
            int progressY = barHeight + (getContentHeight() - 26) / 2;
            g.drawImage(progressBackground, progressX, progressY, Graphics.TOP | Graphics.LEFT);
            if (progress != 0) {
                g.translate(progressX, progressY);
                g.setClip(0, 0, 9, progressBarHeight);
                g.drawImage(progressBar, -19, 0, Graphics.TOP | Graphics.LEFT);
                // Number of filled columns; for example a 148-pixel fill width at 50 percent gives
                // 74 one-pixel columns from strip column 28.
                int fillW = (progressFillWidth * progress) / 100;
                g.translate(8, 0);
                for (int i = 0; i < fillW; i++) {
                    g.translate(1, 0);
                    g.setClip(0, 0, 1, progressBarHeight);
                    g.drawImage(progressBar, -28, 0, Graphics.TOP | Graphics.LEFT);
                }

                g.translate(1, 0);
                g.setClip(0, 0, 9, progressBarHeight);
                g.drawImage(progressBar, -29, 0, Graphics.TOP | Graphics.LEFT);
                // Moves the translation back to the values saved on entry, whatever the loop
                // added.
                g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
            }
            g.setColor(0x000000);
            g.setClip(0, 0, getWidth(), getHeight());
            if (lines != null) {
                switch (textStyle) {
                    case 2: {
                        int centerTextY = progressY + padding + progressBarHeight;
                        for (int i = 0; i < lines.length; i++) {
                            g.drawString(lines[i], 15, centerTextY, Graphics.TOP | Graphics.LEFT);
                            centerTextY += titleFont.getHeight();
                        }
                        break;
                    }
                }
            }
        }
        if (caption != null || bodyLines != null) {
            int headerLines = 0;
            if (caption != null && caption.length() > 0)
                headerLines++;
            int bodyCount = bodyLines != null ? bodyLines.length : 0;
            // Centres the text block vertically and then lifts it 5 pixels; the caption takes a
            // line only when it is non-empty.
            int startY = barHeight + (getContentHeight() - (headerLines + bodyCount) * titleFont.getHeight()) / 2;
            startY -= 5;
            g.setColor(0x000000);
            g.setFont(titleFont);
            if (caption != null) {
                g.drawString(caption, 5, startY, Graphics.TOP | Graphics.LEFT);
                startY += 5;
            }
            if (bodyLines != null) {
                g.setColor(0x333399);
                for (int i = 0; i < bodyLines.length; i++) {
                    startY += titleFont.getHeight();
                    g.drawString(bodyLines[i], 5, startY, Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }
        if (gridMode) {
            if (mapImage != null) {
                int tileSize = 16;
                viewCols = getWidth() / tileSize;
                viewRows = getContentHeight() / tileSize;
                int offsetX = 0, offsetY = 0;
                if (viewCols >= gridCols)
                    offsetX = (getWidth() - mapImage.getWidth()) / 2;
                if (viewRows >= gridRows)
                    offsetY = (getHeight() - barHeight - getBottomBarHeight() - mapImage.getHeight()) / 2;
                // Scrolls so the cursor sits two tiles from the right edge, or aligns the map's
                // right edge when the last column is selected. With 11 visible of 20 columns,
                // column 12 gives viewX 3, column 19 gives 9, and column 3 gives -6, which is
                // clamped to 0.
                viewX = selCol == gridCols - 1 ? gridCols - viewCols : selCol - (viewCols - 2);
                viewY = selRow == gridRows - 1 ? gridRows - viewRows : selRow - (viewRows - 2);
                if (viewX < 0) viewX = 0;
                if (viewY < 0) viewY = 0;
                g.drawImage(mapImage, offsetX - 16 * viewX, offsetY - 16 * viewY + barHeight, Graphics.TOP | Graphics.LEFT);
                // The cursor swaps between blue and red every 2 ticks and is drawn as a 14x14 box
                // inside its 16-pixel tile.
                int blink = tickCounter % 4 < 2 ? 0xFF : 0xFF0000;
                g.setColor(blink);
                g.drawRect(offsetX + 2 + 16 * (selCol - viewX) - 1, offsetY + barHeight + 2 + 16 * (selRow - viewY) - 1, 14, 14);
                return;
            }
            return;
        }
        if (itemCount == 0)
            return;
        // Only items that overlap the visible band are painted, each with the scroll offset.
        for (int i = 0; i < itemCount; i++) {
            Widget item = items[i];
            int top = barHeight + scrollOffset;
            if (item.y + item.getHeight() >= top && item.y <= top + getContentHeight())
                item.paintScrolled(g, scrollOffset);
        }
    }

    /**
     * The first enabled item added gets the focus, and the returned id is the item's array index.
     * Items past maxItems are refused with -1 and are left without an owner.
     */
    public final int addItem(Widget item, int x, int y, int height) {
        if (itemCount >= maxItems)
            return -1;

        item.owner = this;

        if (item.enabled && focusedItem == -1)
            focusedItem = nextItemId;

        if (items == null)
            items = new Widget[maxItems];

        items[itemCount] = item;
        item.x = x;
        item.y = y;
        nextItemId++;
        itemCount++;
        return nextItemId - 1;
    }

    /**
     * Clears the title and messages and hides the progress bar too, but barHeight keeps its value.
     */
    public final void clearItems() {
        for (int i = 0; i < itemCount; i++)
            items[i] = null;

        items = null;
        focusedItem =-1 ;
        nextItemId = 0;
        itemCount = 0;
        title = null;
        lines = null;
        bodyLines = null;
        caption = null;
        showProgress = false;
    }

    /**
     * A null title leaves barHeight unchanged, and the returned height lets callers place content
     * below the bar.
     */
    public final int setTitleText(int mode, String text) {
        title = text;
        titleMode = mode;
        if (title != null)
            barHeight = titleFont.getHeight() + 2 * padding;
        return barHeight;
    }

    public final void showMessage(String text, int mode) {
        textStyle = mode;
        setMessage(text);
        showProgress = true;
    }

    /**
     * serviceRepaints makes the new value appear before this returns, even if the caller goes on
     * with long work on the same thread.
     */
    public final void setProgress(int value) {
        if (value >= 0 && value <= 100) {
            progress = value;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Wraps the message to the screen width less 15 pixels; a null message leaves the old lines in
     * place.
     */
    public final void setMessage(String message) {
        if (message == null)
            return;
        String source[] = { message };
        lines = AppUtil.wrapTextLines(source, titleFont, (getWidth() - 5) - 10);
        repaint();
        serviceRepaints();
    }

    public final void setCaption(String text, String details) {
        caption = text;
        bodyLines = AppUtil.wrapText(details, titleFont, getWidth() - 5);
    }

    /**
     * Each switch puts the cursor back on the top-left tile.
     */
    public final void setGridMode(boolean enabled) {
        gridMode = enabled;
        selCol = 0; selRow = 0;
    }

    /**
     * Row-major index; for example column 2, row 3 with 5 columns gives 17.
     */
    public final int getSelectedIndex() {
        return selCol + selRow * gridCols;
    }

    /**
     * Draws the menu heading over the bar with a shadow, and moves it down one pixel when centring
     * would place it at the very top.
     */
    private void paintCenteredTitle(Graphics g) {
        paintBackdrop(g);
        String menuTitle = " " + AppUtil.menuTitles[AppUtil.getLanguageIndex()][0] + " ";
        int textW = defaultFont.stringWidth(menuTitle);
        int startX = (getWidth() - textW) / 2;
        g.setFont(defaultFont);
        int textY = (barHeight - defaultFont.getHeight()) / 2;
        if (textY == 0)
            textY++;
        g.setColor(0x000000);
        g.drawString(menuTitle, startX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(menuTitle, startX, textY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Valid only after paintForm has built the menu; otherwise form is null.
     */
    public final int getFormSelection() {
        return form.getSelectedIndex();
    }

    /**
     * Partial tiles are dropped, so a 100-pixel-wide map gives 6 columns; a null image keeps the
     * old counts.
     */
    public final void setTileImage(Image img) {
        mapImage = img;
        if (mapImage != null) {
            gridCols = mapImage.getWidth() / 16;
            gridRows = mapImage.getHeight() / 16;
        }
    }

    /**
     * A 25 by 13 box that ends 15 pixels from the right edge; with width 176 and barHeight 19 it
     * is left 136, top 2, right 161, bottom 14.
     */
    public final void setHighlightBox(boolean enabled) {
        if (!enabled) {
            highlightBounds = null;
            return;
        }
        int boxWidth = 25;
        int right = getWidth() - 15;
        int left = right - boxWidth;
        int boxHeight = 13;
        int top = (barHeight - 1 - boxHeight) / 2;
        highlightBounds = new int[4];
        highlightBounds[0] = left;
        highlightBounds[1] = top;
        highlightBounds[2] = right;
        highlightBounds[3] = top + boxHeight - 1;
    }

    public final void hideProgress() {
        showProgress = false;
    }

    /**
     * Runs only once per process, because the image is static; on an IOException
     * progressBackground stays null and the next instance tries again.
     */
    private void loadImages() {
        if (progressBackground != null)
            return;
        try {
        	progressBar = Image.createImage("/res/progress.png");
            progressBarHeight = progressBar.getHeight();
            progressBackground = Image.createImage(getWidth() - 10, progressBarHeight);
            progressFillWidth = progressBackground.getWidth() - 9 - 9;
            Graphics g = progressBackground.getGraphics();
            g.setColor(0xEAEAEA);
            g.fillRect(0, 0, progressBackground.getWidth(), progressBackground.getHeight());
            g.setClip(0, 0, 9, progressBarHeight);
            g.drawImage(progressBar, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.translate(progressBackground.getWidth() - 9, 0);
            g.setClip(0, 0, 9, progressBarHeight);
            g.drawImage(progressBar, -10, 0, Graphics.TOP | Graphics.LEFT);
            g.translate(-(progressBackground.getWidth() - 9), 0);
            // With 8 added first and 1 more before each column, the fill runs from x = 9 to width
            // - 10, right up to the right cap at width - 9.
            g.translate(8, 0);
            for (int i = 0; i < progressFillWidth; i++) {
                g.translate(1, 0);
                g.setClip(0, 0, 1, progressBarHeight);
                g.drawImage(progressBar, -9, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (IOException e) {
            System.out.println("IMG Err: +" + e.getMessage());
        }
    }

}
