/*
 * Vertical list of toggleable rows drawn on a canvas, each with a checked state, flag byte and
 * label. When wrapAround is set, a centred button sits below the rows. Row backgrounds are built
 * once from slices of a shared strip image, and paint stacks them with a state icon and label. Up
 * and down move selected through the rows, and with wrapAround also onto the button at -1. The
 * fire and pound keys forward codes to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ToggleMenu extends Widget
{
    public TextEntryCanvas canvas;
    private MsnController listener;
    /**
     * Index of the highlighted row, or -1 for the bottom button; starts at 0.
     */
    public int selected;
    private byte itemCount;
    /**
     * When not -1, paint draws this icon on every row instead of the one chosen by position and
     * state.
     */
    private int iconOverride;
    private boolean wrapAround;
    private byte[] checked; 
    private byte[] flags;
    private String[] labels;
    private Image[] icons; // row backgrounds: 0-3 full-width rows, 4-5 the 100px button
    private int labelWidth;
    private int itemWidth;
    /**
     * Static, so every menu uses the strip height from the most recent buildIcons call.
     */
    private static int rowHeight;
    /**
     * paint uses slots 0 and 1 for row 0 unchecked and checked, and slots 2 and 3 for every other
     * row.
     */
    private static final int[] iconTable =
    {
    	    27,
    	    0,
    	    28,
    	    15
    	};
    	
    public final int getState(byte index)
    {
        if(index >= this.itemCount)
            return -1;
        return this.checked[index];
    }
    
    public final void toggle(byte index)
    {
        if(index >= this.itemCount)
            return;
        if(checked[index] == 0)
            checked[index] = 1;
        else
            checked[index] = 0;
    }
    
    public final void setItem(byte index, byte itemState, byte itemFlags, String itemLabel)
    {
        if(index >= itemCount) //if item is greater than the item count..
            return;
        checked[index]  = itemState;
        flags[index]    = itemFlags;
        labels[index]   = itemLabel;
    }

    public ToggleMenu(TextEntryCanvas canvas, byte itemCount, MsnController listener, boolean wrapAround, int iconOverride)
    {
    	backgroundColor = 0xFFFFFF;
    	enabled = true;
        this.canvas = canvas;
        this.itemCount = itemCount;
        this.iconOverride = iconOverride;
        checked = new byte[itemCount];
        flags = new byte[itemCount];
        labels = new String[itemCount];
        this.listener = listener;
        this.wrapAround = wrapAround;
        for(int i = 0; i < itemCount; i++)
            labels[i] = "";
        buildIcons();
    }
    
    /**
     * Builds six backgrounds from TextEntryCanvas.progressBar: entries 0-3 are the canvas width
     * minus 10, and entries 4-5 are 100 pixels. For entry i the source slice starts at x =
     * 19*(i+2). For i = 0 the left cap copies columns 38..46, the middle repeats column 47, and
     * the right cap copies 48..56.
     */
    private void buildIcons() 
    {
        if(TextEntryCanvas.progressBar == null)
            System.out.println("Er");
        else
        {
            icons = new Image[6];
            Graphics g;
            rowHeight = TextEntryCanvas.progressBar.getHeight();
            for(int i = 0; i < 6; i++)
            {
                int rowWidth;
                if(i >= 4)
                    rowWidth = 100;
                else
                {
                	rowWidth = getWidth() - 10;
                    // Width left for the label once both 9-pixel caps are removed.
                    itemWidth = rowWidth - 18;
                }
                icons[i] = Image.createImage(rowWidth, rowHeight);
                g = icons[i].getGraphics();
                // Each cap is clipped to 9 pixels and filled light gray first, so transparent
                // parts of the strip show gray.
                g.setClip(0, 0, 9, rowHeight);
                g.setColor(0xEAEAEA);
                g.fillRect(0, 0, icons[i].getWidth(), icons[i].getHeight());
                g.drawImage(TextEntryCanvas.progressBar, -(19 * (i + 2)), 0, Graphics.TOP | Graphics.LEFT);
                g.translate(rowWidth - 9, 0);
                g.setClip(0, 0, 9, rowHeight);
                g.setColor(0xEAEAEA);
                g.fillRect(0, 0, icons[i].getWidth(), icons[i].getHeight());
                g.drawImage(TextEntryCanvas.progressBar, -10 - 19 * (i + 2), 0, Graphics.TOP | Graphics.LEFT);
                g.translate(-(rowWidth - 9), 0);
                // Each loop step advances one pixel before drawing, so columns 9 through
                // rowWidth-10 each get the middle column: rowWidth-18 columns in all.
                g.translate(8, 0);
                rowWidth -= 18;
                for(int j = 0; j < rowWidth; j++)
                {
                    g.translate(1, 0);
                    g.setClip(0, 0, 1, rowHeight);
                    g.drawImage(TextEntryCanvas.progressBar, -9 - 19 * (i + 2), 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    public final int getHeight()
    {
        return canvas.getContentHeight();
    }

    public final int getWidth()
    {
        return canvas.getWidth();
    }
    
    public final void handleKey(int keyCode)
    {
    	switch (keyCode)
    	{
    		// Up key. With wrapAround and 3 items, selected steps 2, 1, 0, -1 and then back to 2.
    		// Without it, 0 goes to 2.
    		case -1:
    			selected--;
    			if (wrapAround)
    			{
    				if (selected < -1)
    				{
    					selected = itemCount - 1;
    					break;
    				}
    			}
    			else if (selected < 0)
    			{
                    selected = itemCount - 1;
                    break;
                }
    				break;
    		// With wrapAround and 3 items, 2 goes to -1 and -1 to 0; without it, 2 goes to 0.
    		case -2:// down
                selected++;
                if (wrapAround)
                {
                    if(selected >= itemCount)
                    {
                        selected = -1;
                        break;
                    }
                }
                else if(selected >= itemCount)
                {
                    selected = 0;
                    break;
                }
                break;
    		case Canvas.KEY_POUND:
                // Sends the code AppUtil.bytesToChar builds from 'c' and 0, with argument 0.
                if (listener != null)
                	listener.handleKey(AppUtil.bytesToChar((byte)'c', (byte)0), 0);

                break;
    		case -5:
                // Sends the code built from 'J' and 0, with the selected index, which is -1 when
                // the button is selected.
                listener.handleKey(AppUtil.bytesToChar((byte)'J', (byte)0), selected);
                break;
    		default:
    			break;
    	}
    }

    public final void paint(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        int originX = g.getTranslateX();
        int originY = g.getTranslateY();
        int fontHeight = g.getFont().getHeight();
        // Rows start 5 pixels in from the widget's corner and are spaced rowHeight+2 apart.
        g.translate(x + 5, y + 5);
        for(int row = 0; row < itemCount; row++)
        {
            // icons[2] is the plain row background and icons[3] the selected one.
            int background = 2;
            if(row == selected) 
            	background++;
            g.drawImage(icons[background], 0, 0, Graphics.TOP | Graphics.LEFT);
            int icon;
            if(iconOverride == -1)
            {
                int iconSlot;
                if(row == 0)
                    iconSlot = 0;
                else
                    iconSlot = 2;
                if(checked[row] != 0)
                    iconSlot++;
                icon = iconTable[iconSlot];
            } else
            {
                icon = iconOverride;
            }
            g.setClip(5, (rowHeight - 13) / 2, 13, 13);
            // bannerImage is treated as a row of 13-pixel cells; shifting it left by icon*13 puts
            // that cell in the clip, centred vertically in the row.
            g.drawImage(AppUtil.bannerImage, 5 - icon * 13, (rowHeight - 13) / 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(25, 0, itemWidth - 10, rowHeight);
            if(checked[row] != 0)
                g.setColor(0xFFFFFF);
            else
                g.setColor(0x3F3F3F);
            // Checked rows draw white text, unchecked rows dark gray.
            g.drawString(labels[row], 25, (rowHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            g.translate(0, rowHeight + 2);
            g.setClip(0, 0, canvas.getWidth(), canvas.getContentHeight());
        }

        // Undoes every translation made above, returning to the caller's origin.
        g.translate(originX - g.getTranslateX(), originY - g.getTranslateY());
        // The button is centred horizontally below all rows; unlike the rows, it has no 5-pixel
        // inset.
        g.translate(x + (getWidth() - 100) / 2, y + (rowHeight + 2) * itemCount);
        if(wrapAround)
        {
        	int imageIndex;
        	if (selected == -1)
        		imageIndex = 5;
            else
                imageIndex = 4;

            g.drawImage(icons[imageIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            // The label width is measured on the first paint and kept even if the language index
            // changes later.
            if(labelWidth == 0)
                labelWidth = g.getFont().stringWidth(AppUtil.uiStrings[AppUtil.getLanguageIndex()][104]);
            g.setColor(0x0);
            g.drawString(AppUtil.uiStrings[AppUtil.getLanguageIndex()][104], (100 - labelWidth) / 2, (rowHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
        }
        g.translate(originX - g.getTranslateX(), originY - g.getTranslateY());
        // Leaves the clip set to the widget's area.
        g.setClip(x, y, canvas.getWidth(), canvas.getContentHeight());
    }
}
