/*
 * Draws a scrollable on-canvas list of text lines with optional icons, a scroll bar and an
 * optional per-line choice selector. Source labels may be word-wrapped into several display lines;
 * groupStarts maps each source entry (a group) to its first display line, so cursor counts groups
 * while topIndex counts display lines. handleKey moves the cursor through moveUp and moveDown,
 * toggles per-row states in mode 1, cycles stateIndexes in tree mode, or forwards keys to the
 * listener. paint then reads cursor, topIndex and these arrays to draw the visible window.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuList extends Widget
{
    private String[] items;
    /**
     * Index of the first display line drawn, counted in display lines rather than groups.
     */
    public int topIndex;
    /**
     * Selected group, an index into groupStarts; in two-column mode it moves by two and
     * getSelectedIndex halves it.
     */
    private int cursor;
    public int width;
    private int height;
    private int itemHeight;
    /**
     * Whole rows that fit: height / itemHeight, so 100 / 20 gives 5.
     */
    private int visibleCount;
    private int iconWidth;
    /**
     * Per-group icon index in the low 16 bits, bit 0x10000 for blinking and bit 0x20000 for an
     * overlay icon; -1 means no icon.
     */
    private int[] flags;
    public boolean forwardKeys = false;
    /**
     * When not -1, replaces the icon of the selected rows.
     */
    public byte iconOverride = -1;
    private boolean treeMode;
    private boolean twoColumn;
    /**
     * groupStarts[g] is the first display line of source entry g; the values ascend, with one
     * entry per source label.
     */
    private int[] groupStarts;
    /**
     * Advances once per paint of a selected, too-wide line to slide its text; every key press
     * resets it.
     */
    private int scrollTick = 0;
    /**
     * Tree mode only: the current choice per state slot, kept within 0 to stateCounts[slot] - 1 by
     * the fire, right and left keys.
     */
    private int[] stateIndexes;
    private int[] stateCounts;
    /**
     * Mode 1 only: per-row on/off state, toggled by fire through cursor and read per display line
     * by paint.
     */
    public byte[] iconStates;
    public boolean emptyHint = false;
    private Object[] extras;
    private int[] itemColors;
    private int mode;
    private int selectedTextColor = 0xFFFFFF;
    private int selectedBgColor = 0x0000FF;
    private int textColor = 0x000000;
    private int bgColor = 0xFFFFFF;
    /**
     * Row width left after the scroll bar takes its share.
     */
    private int drawWidth;
    public boolean showScrollBar;
    private ScrollBar scrollBar;
    /**
     * Lets paint create the scroll bar only the first time the lines overflow.
     */
    private boolean firstDraw = true;
    private Font font;
    private MsnController listener;
    private boolean wrapAround;

    public MenuList(int width, int height, int iconWidth, int itemHeight,
                    Font font, String[] label, int[] flags, boolean group,
                    MsnController listener, boolean enable, int mode,
                    byte[] iconStates, Object[] extras, int[] itemColors,
                    boolean wrapAround)
    {
        this.width = width;
        this.drawWidth = width;
        this.font = font;
        if (this.font == null) {
            this.font = AppUtil.defaultFont;
        }
        this.itemHeight = itemHeight;
        this.visibleCount = (height / itemHeight);
        this.showScrollBar = true;
        this.height = height;
        this.topIndex = 0;
        this.iconWidth = iconWidth;
        this.flags = flags;
        this.treeMode = false;
        this.twoColumn = false;
        this.listener = listener;
        this.enabled = enable;
        this.itemColors = itemColors;
        this.wrapAround = wrapAround;

        // With group set, each label is word-wrapped and may span several display lines; otherwise
        // every label is one line and groupStarts maps each index to itself.
        if (group) {
            wrapItems(label, this.font, this.width, this.iconWidth);
        } else {
            this.items = label;
            this.groupStarts = new int[this.items.length];
            for (int lineIndex = 0; lineIndex < this.items.length; lineIndex++) {
                this.groupStarts[lineIndex] = lineIndex;
            }
        }

        this.mode = mode;
        // Mode 1 reserves 15 more pixels to the left of the text for the state icon drawn before
        // the normal icon.
        if (this.mode == 1) {
            this.iconStates = iconStates;
            this.extras = extras;
            this.iconWidth += 15;
        }
    }

    public MenuList(int width, int height, int iconWidth, int itemHeight,
                    Font font, String[] label, int[] flags, boolean group,
                    MsnController listener, boolean enable, boolean wrapAround)
    {
        this(width, height, iconWidth, itemHeight, font, label, flags, group,
             listener, enable, 0, null, null, null, wrapAround);
    }

    public MenuList(int width, int height, int iconWidth, int itemHeight,
                    Font font, String[] label, int[] flags, boolean group,
                    MsnController listener, boolean enable)
    {
        this(width, height, iconWidth, itemHeight, font, label, flags, group,
             listener, enable, 0, null, null, null, false);
    }

    public MenuList(int width, int height, int iconWidth, int itemHeight,
                    Font font, String[] label, int[] flags, boolean group,
                    MsnController listener, boolean enable, int[] itemColors)
    {
        this(width, height, iconWidth, itemHeight, font, label, flags, group,
             listener, enable, 0, null, null, itemColors, false);
    }

    /**
     * Builds items and groupStarts together. Labels that wrap to 2, 1 and 3 lines give groupStarts
     * {0, 2, 3} and six items. The wrap width leaves room for the icon column and the scroll bar.
     * A label whose wrap yields null adds no lines, so its start equals the next label's start. A
     * null label array leaves both arrays unset.
     */
    private void wrapItems(String[] label, Font font, int width, int iconWidth)
    {
        if (label == null) {
            return;
        }
        Vector wrappedItems = new Vector();
        groupStarts = new int[label.length];
        int itemIndex = 0;

        for (int sourceIndex = 0; sourceIndex < label.length; sourceIndex++) {
            groupStarts[sourceIndex] = itemIndex;
            String[] wrappedParts = AppUtil.wrapText(label[sourceIndex], font,
                width - iconWidth - ScrollBar.BAR_WIDTH);
            if (wrappedParts != null) {
                for (int partIndex = 0; partIndex < wrappedParts.length; partIndex++) {
                    wrappedItems.addElement(wrappedParts[partIndex]);
                    itemIndex++;
                }
            }
        }

        items = new String[wrappedItems.size()];
        for (int i = 0; i < wrappedItems.size(); i++) {
            items[i] = (String)wrappedItems.elementAt(i);
        }
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getWidth()
    {
        return width;
    }

    public final boolean isInGroup(int groupIndex, int itemIndex)
    {
        if (groupIndex == groupStarts.length - 1) {
            if (itemIndex >= groupStarts[groupIndex]) {
                return true;
            }
            return false;
        }
        if (itemIndex >= groupStarts[groupIndex] &&
            itemIndex < groupStarts[groupIndex + 1]) {
            return true;
        }
        return false;
    }

    public final void paint(Graphics gc)
    {
        if (items == null) {
            return;
        }

        saveState(gc);
        fillBackground(gc, bgColor);
        gc.setClip(x, y, width, height);

        // Once lines outnumber visible rows, a scroll bar is made once and rows are narrowed. When
        // all lines fit, rows use the full width, though a bar that was already made is still
        // painted.
        if (visibleCount < items.length) {
            if (firstDraw) {
                firstDraw = false;
                scrollBar = new ScrollBar();
                drawWidth = width - scrollBar.getBarWidth();
            }
        } else {
            drawWidth = width;
        }

        int drawX = x;
        int drawY = y;

        if (showScrollBar) {
            gc.setClip(drawX, drawY, drawWidth, height);
            gc.setColor(bgColor);
            gc.fillRect(drawX, drawY, drawWidth, height);
            drawFrame(gc, drawX, drawY, drawWidth, height);
        } else {
            // Without the frame, the background reaches two extra pixels down.
            gc.setClip(drawX, drawY, drawWidth, height + 2);
            gc.setColor(bgColor);
            gc.fillRect(drawX, drawY, drawWidth, height + 2);
        }

        // An empty list shows a centred localized message, chosen by emptyHint, and skips the rows
        // and the scroll bar.
        if (items.length <= 0) {
            String emptyLabel;
            if (emptyHint) {
                emptyLabel = AppUtil.uiStrings[AppUtil.getLanguageIndex()][131];
            } else {
                emptyLabel = AppUtil.uiStrings[AppUtil.getLanguageIndex()][132];
            }
            int emptyX = (drawWidth - font.stringWidth(emptyLabel)) / 2;
            int emptyY = (height - font.getHeight()) / 2;
            gc.setFont(font);
            gc.setClip(x, y, drawWidth, height);
            gc.setColor(selectedBgColor);
            gc.drawString(emptyLabel, x + emptyX, y + emptyY,
                          Graphics.LEFT | Graphics.TOP);
            restoreState(gc);
            return;
        }

        // Rows start two pixels below the top edge.
        drawY += 2;

        int endIndex;
        // The loop stops at the end of the list when fewer than visibleCount lines remain after
        // topIndex.
        if (topIndex + visibleCount > items.length) {
            endIndex = items.length;
        } else {
            endIndex = topIndex + visibleCount;
        }

        gc.setFont(font);
        gc.setColor(textColor);

        for (int itemIndex = topIndex; itemIndex < endIndex; itemIndex++) {
            // groupOf gives -1 for the continuation lines of a wrapped entry, so only a group's
            // first line gets an icon.
            int groupIndex = groupOf(itemIndex);
            gc.setClip(drawX, drawY, drawWidth, itemHeight);

            boolean selected;
            int fg;
            // Every line of the selected group is highlighted, not only its first line.
            if (selected = isInGroup(cursor, itemIndex)) {
                gc.setColor(selectedBgColor);
                gc.fillRect(drawX, drawY, drawWidth - 1, itemHeight);
                fg = selectedTextColor;
            } else {
                fg = textColor;
            }

            int textY = drawY + (itemHeight - font.getHeight()) / 2;

            // A per-line colour other than -1 overrides both the normal and the selected text
            // colour.
            if (itemColors != null && itemColors[itemIndex] != -1) {
                gc.setColor(itemColors[itemIndex]);
            } else {
                gc.setColor(fg);
            }

            // In tree mode, a line containing '#' is a list of '#'-terminated choices. The loop
            // walks to the choice numbered by the slot's state and draws it between two diagonal
            // marks. For "Off#On#" with state 1, the second pass gives start 4 and end 6, so "On"
            // is drawn. Text after the last '#' is never shown.
            if (treeMode && items[itemIndex].indexOf('#') > -1) {
                int startIndex = 0;
                int tokenEnd = -1;
                int stateIndex;

                // In two-column mode groups come in pairs, so each pair shares one state slot.
                if (twoColumn) {
                    stateIndex = groupIndex / 2;
                } else {
                    stateIndex = groupIndex;
                }

                if (stateIndex < stateIndexes.length) {
                    int tokenIndex = 0;
                    while (tokenIndex <= stateIndexes[stateIndex]) {
                        startIndex = tokenEnd + 1;
                        tokenEnd = items[itemIndex].indexOf('#', startIndex);
                        tokenIndex++;
                    }

                    if (tokenEnd > -1 && startIndex > -1) {
                        String tokenText =
                            items[itemIndex].substring(startIndex, tokenEnd);
                        gc.drawString(tokenText, drawX + iconWidth + 15, textY,
                                      Graphics.LEFT | Graphics.TOP);
                        drawDiagonals(gc, drawX + iconWidth, textY +
                                     font.getHeight() / 2, 10,
                                     font.getHeight(), 0xFFCC00, 8);
                        drawDiagonals(gc, drawX + iconWidth +
                                     font.stringWidth(tokenText) + 30,
                                     textY + font.getHeight() / 2, 10,
                                     font.getHeight(), 0xFFCC00, 4);
                    }
                }
            } else {
                String displayText = null;
                int textWidth = font.stringWidth(items[itemIndex]);

                // A selected line that is too wide scrolls: after scrollStep paints, each paint
                // drops one more leading character. Once scrollTick passes the text length plus
                // scrollStep, the cycle restarts, so the offset never exceeds the length.
                // Unselected lines that are too wide are truncated with a suffix instead.
                if (selected && textWidth > drawWidth - iconWidth) {
                    if (scrollTick++ >= items[itemIndex].length() +
                        TextEntryCanvas.scrollStep) {
                        scrollTick = 0;
                    }

                    int scrollOffset = scrollTick -
                        TextEntryCanvas.scrollStep;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    displayText = items[itemIndex].substring(scrollOffset);
                } else if (textWidth > drawWidth - iconWidth) {
                    displayText = AppUtil.truncateWithSuffix(items[itemIndex],
                        font, null, drawWidth - iconWidth);
                }

                if (displayText == null) {
                    displayText = items[itemIndex];
                }
                gc.drawString(displayText, drawX + iconWidth, textY,
                              Graphics.LEFT | Graphics.TOP);
            }

            // An icon needs a group's first line, a flag other than -1 and a nonzero icon column;
            // without bannerImage a centred dot is drawn instead.
            if (iconWidth > 0 && groupIndex > -1 && flags != null &&
                groupIndex < flags.length && flags[groupIndex] != -1) {
                if (flags != null && AppUtil.bannerImage != null) {
                    int iconFlag;
                    if (selected && iconOverride != -1) {
                        iconFlag = iconOverride;
                    } else {
                        iconFlag = flags[groupIndex];
                    }

                    // getIconBounds gives one 13x13 cell of bannerImage. The clip window plus a
                    // negative offset shows only that cell, so icon 2 at x 26 is drawn at drawX -
                    // 26 + 2.
                    int[] iconBounds = getIconBounds(iconFlag);
                    int iconY = drawY + (itemHeight - iconBounds[3]) / 2;
                    gc.setClip(drawX + 2, iconY, iconBounds[2], iconBounds[3]);

                    if (mode == 0) {
                        // Flag 0x10000 makes the icon blink with the frame counter
                        if ((flags[groupIndex] & 0x10000) == 0 ||
                            owner.tickCounter % 6 < 3) {
                            gc.drawImage(AppUtil.bannerImage,
                                         drawX - iconBounds[0] + 2,
                                         iconY - iconBounds[1],
                                         Graphics.LEFT | Graphics.TOP);
                        }

                        // Bit 0x20000, set by setItemFlag, overlays icon 3 at the same spot.
                        if ((flags[groupIndex] & 0x20000) != 0) {
                            int[] starBounds = getIconBounds(3);
                            gc.drawImage(AppUtil.bannerImage,
                                         drawX - starBounds[0] + 2,
                                         iconY - starBounds[1],
                                         Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        // In mode 1 the flag icon sits 15 pixels further right and blinks on four
                        // of every eight ticks. The first 13 pixels hold a state icon picked by
                        // iconStates for this line.
                        if ((flags[groupIndex] & 0x10000) == 0 ||
                            (owner.tickCounter & 7) < 4) {
                            gc.setClip(drawX + 15, iconY, 13, 13);
                            gc.drawImage(AppUtil.bannerImage,
                                         drawX - iconBounds[0] + 15,
                                         iconY - iconBounds[1],
                                         Graphics.LEFT | Graphics.TOP);
                        }

                        gc.setClip(drawX + 1, iconY, 13, 13);
                        if (iconStates[itemIndex] != 0) {
                            gc.drawImage(AppUtil.bannerImage,
                                         drawX - 182 + 1,
                                         iconY - iconBounds[1],
                                         Graphics.LEFT | Graphics.TOP);
                        } else {
                            gc.drawImage(AppUtil.bannerImage,
                                         drawX - 169 + 1,
                                         iconY - iconBounds[1],
                                         Graphics.LEFT | Graphics.TOP);
                        }
                    }
                } else {
                    gc.drawString(".",
                                  drawX + (iconWidth - font.stringWidth(".")) / 2,
                                  drawY - 2, Graphics.LEFT | Graphics.TOP);
                }
            }

            drawY += itemHeight;
        }

        // Scroll bar size and position are percentages of the group count. With 3 groups the thumb
        // is 33, and cursor 1 places it at 33. The last group pins it at 100 - 33 = 67 so it
        // touches the bottom.
        if (scrollBar != null) {
            int barWidth = 100 / groupStarts.length;
            int barOffset = cursor * 100 / groupStarts.length;
            if (cursor == groupStarts.length - 1) {
                barOffset = 100 - barWidth;
            }
            gc.setClip(x + drawWidth + 1, y, width - x, height);
            scrollBar.paint(gc, x + drawWidth + 1, y, height, barOffset,
                            barWidth);
        }

        restoreState(gc);
    }

    /**
     * Returns -1 for an empty list; in two-column mode cursor 5 reports entry 2.
     */
    public final int getSelectedIndex()
    {
        if (groupStarts.length == 0) {
            return -1;
        }
        if (twoColumn) {
            return cursor / 2;
        }
        return cursor;
    }

    /**
     * Clamps index into the group range and scrolls it into view. Near the top, topIndex stays 0;
     * near the end, the window is pinned to the last page; otherwise the cursor is roughly
     * centred. With 20 groups and 5 visible, index 10 gives topIndex 8 and index 17 gives 15. The
     * call does nothing in two-column mode.
     */
    public final void setSelectedIndex(int index)
    {
        if (twoColumn) {
            return;
        }
        if (index < 0) {
            index = 0;
        } else if (index >= groupStarts.length) {
            index = groupStarts.length - 1;
        }

        cursor = index;
        if (cursor >= visibleCount - 1) {
            if (cursor + visibleCount >= groupStarts.length) {
                topIndex = groupStarts.length - visibleCount;
            } else {
                topIndex = cursor - visibleCount / 2;
            }
        } else {
            topIndex = 0;
        }
    }

    /**
     * Advances the cursor by one group, or two in two-column mode. Once the new group's lines
     * reach past the window, topIndex scrolls by the lines crossed and is clamped to 0 through
     * items.length - visibleCount. At the last group, it forwards a key to the listener if
     * forwardKeys is set, or else wraps to the top if wrapAround is set. That case returns false,
     * so handleKey requests no repaint.
     */
    private boolean moveDown()
    {
        if (cursor < groupStarts.length - 1) {
            if (twoColumn) {
                cursor += 2;
            } else {
                cursor++;
            }

            int advance;
            if (twoColumn) {
                advance = 2;
            } else {
                if (cursor == groupStarts.length - 1) {
                    // For the last group, the step is its line count minus one: 6 lines with the
                    // last group starting at 3 give 2.
                    advance = items.length - groupStarts[cursor] - 1;
                } else {
                    advance = groupStarts[cursor] - groupStarts[cursor - 1];
                }
            }

            if (groupStarts[cursor] + advance >= visibleCount) {
                topIndex += advance;
                if (topIndex + visibleCount >= items.length) {
                    topIndex = items.length - visibleCount;
                }
                if (topIndex < 0) {
                    topIndex = 0;
                }
            }
            return true;
        }

        if (forwardKeys && listener != null) {
            listener.handleKey(AppUtil.bytesToChar((byte)20, (byte)0), 1);
        } else if (wrapAround) {
            cursor = 0;
            topIndex = 0;
        }
        return false;
    }

    /**
     * Steps the cursor back and scrolls up by the line count of the newly selected group. It
     * scrolls only while that group starts at or before items.length - visibleCount, so the window
     * holds still while the cursor is inside the last page. In two-column mode, a cursor at 1
     * cannot move and may forward a key instead. At the top, wrapAround jumps to the last group
     * and the last page.
     */
    private boolean moveUp()
    {
        if (cursor > 0) {
            if (twoColumn) {
                if (cursor <= 1) {
                    if (forwardKeys && listener != null) {
                        listener.handleKey(AppUtil.bytesToChar((byte)20, (byte)0), 0);
                    }
                    return false;
                }
                cursor -= 2;
            } else {
                cursor--;
            }

            int retreat;
            if (twoColumn) {
                retreat = 2;
            } else if (cursor == 0) {
                retreat = groupStarts[cursor + 1];
            } else {
                retreat = groupStarts[cursor + 1] - groupStarts[cursor];
            }

            if (groupStarts[cursor] <= items.length - visibleCount) {
                topIndex -= retreat;
                if (topIndex < 0) {
                    topIndex = 0;
                }
            }
            return true;
        }

        if (wrapAround) {
            if (items.length - visibleCount > 0) {
                topIndex = items.length - visibleCount;
            }
            cursor = groupStarts.length - 1;
        }
        return false;
    }

    public final void handleKey(int key)
    {
        // Resets scrollTick so the next selected line that is too wide starts scrolling from its
        // beginning.
        scrollTick = 0;

        switch (key) {
        case -2: // down
            if (moveDown()) {
                repaintOwner();
            }
            break;
        case -1: // up
            if (moveUp()) {
                repaintOwner();
            }
            break;
        case -5: // fire
            // In mode 1, fire toggles the selected row's state and returns without a repaint.
            if (mode == 1) {
                if (cursor >= 0) {
                    if (iconStates[cursor] == 0) {
                        iconStates[cursor] = 1;
                    } else {
                        iconStates[cursor] = 0;
                    }
                }
                return;
            }

            // In tree mode, fire advances the selected slot's choice and wraps from the last
            // choice back to 0. Otherwise fire goes to the listener, but only when something is
            // selected.
            if (treeMode) {
                int selected = getSelectedIndex();
                stateIndexes[selected]++;
                if (stateIndexes[selected] >= stateCounts[selected]) {
                    stateIndexes[selected] = 0;
                }
                repaintOwner();
            } else if (!treeMode && listener != null && getSelectedIndex() > -1) {
                listener.handleKey(AppUtil.bytesToChar((byte)74, (byte)0), 0);
            }
            break;
        case Canvas.KEY_STAR:
            if (listener != null) {
                listener.handleKey(AppUtil.bytesToChar((byte)18, (byte)0), 0);
            }
            break;
        case Canvas.KEY_POUND:
            if (listener != null) {
                listener.handleKey(AppUtil.bytesToChar((byte)99, (byte)0), 0);
            }
            break;
        case -4: // right
            // Right cycles the tree choice forward like fire; outside tree mode it forwards a key
            // only when forwardKeys is set.
            if (treeMode) {
                int selected = getSelectedIndex();
                stateIndexes[selected]++;
                if (stateIndexes[selected] >= stateCounts[selected]) {
                    stateIndexes[selected] = 0;
                }
                repaintOwner();
            } else if (forwardKeys && listener != null) {
                listener.handleKey(AppUtil.bytesToChar((byte)20, (byte)0), 1);
            }
            break;
        case -3: // left
            // Left steps the choice back and wraps from 0 to stateCounts - 1.
            if (treeMode) {
                int selected = getSelectedIndex();
                stateIndexes[selected]--;
                if (stateIndexes[selected] < 0) {
                    stateIndexes[selected] = stateCounts[selected] - 1;
                }
                repaintOwner();
            } else if (forwardKeys && listener != null) {
                listener.handleKey(AppUtil.bytesToChar((byte)20, (byte)0), 0);
            }
            break;
        }
    }

    public final void setSelectionColors(int textColor, int bgColor)
    {
        this.selectedTextColor = textColor;
        this.selectedBgColor = bgColor;
    }

    public final void setColors(int textColor, int bgColor)
    {
        this.textColor = textColor;
        this.bgColor = bgColor;
    }

    /**
     * A linear search for the group whose first display line is itemIndex; continuation lines give
     * -1.
     */
    private int groupOf(int itemIndex)
    {
        for (int i = 0; i < groupStarts.length; i++) {
            if (groupStarts[i] == itemIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * paint still resets drawWidth to the full width whenever all lines fit.
     */
    public final void setScrollBarVisible(boolean visible)
    {
        if (visible) {
            if (scrollBar == null) {
                scrollBar = new ScrollBar();
            }
            drawWidth = width - scrollBar.getBarWidth();
        } else {
            drawWidth = width;
        }
    }

    /**
     * Icon n occupies the 13x13 cell at x = 13n of bannerImage. Only the low 16 bits count, so the
     * blink and overlay bits do not shift the cell: flag 0x10002 maps to x 26.
     */
    public final int[] getIconBounds(int iconIndex)
    {
        int[] bounds = new int[4];
        bounds[0] = (iconIndex & 0xFFFF) * 13;
        bounds[1] = 0;
        bounds[2] = 13;
        bounds[3] = 13;
        return bounds;
    }

    /**
     * The cursor starts at 1, moves in steps of two, and getSelectedIndex reports cursor / 2.
     */
    public final void setTwoColumn(boolean enabled)
    {
        twoColumn = enabled;
        cursor = 1;
    }

    /**
     * The caller supplies both arrays with one entry per state slot; paint and handleKey index
     * them by slot only while treeMode is set.
     */
    public final void setStateArrays(boolean treeMode, int[] stateIndexes,
                                     int[] stateCounts)
    {
        this.treeMode = treeMode;
        this.stateIndexes = stateIndexes;
        this.stateCounts = stateCounts;
    }

    public final int[] getStateIndexes()
    {
        if (!treeMode) {
            return null;
        }
        return stateIndexes;
    }

    /**
     * Sets or clears overlay bit 0x20000 in the flags array passed to the constructor; indexes
     * past its end are ignored.
     */
    public final void setItemFlag(int index, boolean value)
    {
        if (flags == null || index >= flags.length) {
            return;
        }
        if (value) {
            flags[index] |= 0x20000;
        } else {
            flags[index] &= ~0x20000;
        }
    }

    /**
     * Restores a saved window and cursor while keeping the distance between them. topIndex is
     * pulled back until a full page fits, then the distance shrinks if the cursor would pass the
     * last group. With 10 groups, 5 visible and the pair (8, 9), topIndex drops to 5 and the
     * cursor becomes 6. Invalid pairs and two-column mode are ignored.
     */
    public final void setScrollPosition(int topIndex, int cursorIndex)
    {
        if (topIndex < 0 || cursorIndex < 0 || topIndex > cursorIndex) {
            return;
        }

        if (!twoColumn) {
            int range = cursorIndex - topIndex;
            while (topIndex + visibleCount > groupStarts.length) {
                topIndex--;
                if (topIndex < 0) {
                    topIndex = 0;
                    break;
                }
            }
            if (topIndex + range >= groupStarts.length) {
                range = groupStarts.length - topIndex - 1;
            }
            this.topIndex = topIndex;
            cursor = this.topIndex + range;
        }
    }
}
