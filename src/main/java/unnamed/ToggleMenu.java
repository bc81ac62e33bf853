package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ToggleMenu extends Widget
{
    public TextEntryCanvas canvas;
    private MsnController listener;
    public int selected;
    private byte itemCount;
    private int iconOverride;
    private boolean wrapAround;
    private byte[] checked; 
    private byte[] flags;
    private String[] labels;
    private Image[] icons; // row backgrounds: 0-3 full-width rows, 4-5 the 100px button
    private int labelWidth;
    private int itemWidth;
    private static int rowHeight;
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
                int v;
                if(i >= 4)
                    v = 100;
                else
                {
                	v = getWidth() - 10;
                    itemWidth = v - 18;
                }
                icons[i] = Image.createImage(v, rowHeight);
                g = icons[i].getGraphics();
                g.setClip(0, 0, 9, rowHeight);
                g.setColor(0xEAEAEA);
                g.fillRect(0, 0, icons[i].getWidth(), icons[i].getHeight());
                g.drawImage(TextEntryCanvas.progressBar, -(19 * (i + 2)), 0, 20);
                g.translate(v - 9, 0);
                g.setClip(0, 0, 9, rowHeight);
                g.setColor(0xEAEAEA);
                g.fillRect(0, 0, icons[i].getWidth(), icons[i].getHeight());
                g.drawImage(TextEntryCanvas.progressBar, -10 - 19 * (i + 2), 0, 20);
                g.translate(-(v - 9), 0);
                g.translate(8, 0);
                v -= 18;
                for(int j = 0; j < v; j++)
                {
                    g.translate(1, 0);
                    g.setClip(0, 0, 1, rowHeight);
                    g.drawImage(TextEntryCanvas.progressBar, -9 - 19 * (i + 2), 0, 20);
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
    		case 35: // '#' key
                if (listener != null)
                	listener.handleKey(AppUtil.bytesToChar((byte)'c', (byte)0), 0);

                break;
    		case -5:
                char key = (char)AppUtil.bytesToChar((byte)'J', (byte)0);
                listener.handleKey(key, selected);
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
        int i = g.getTranslateX();
        int j = g.getTranslateY();
        int k = g.getFont().getHeight();
        g.translate(x + 5, y + 5);
        for(int l = 0; l < itemCount; l++)
        {
            int i1 = 2;
            if(l == selected) 
            	i1++;
            g.drawImage(icons[i1], 0, 0, 20);
            int j1;
            if(iconOverride == -1)
            {
                int k1;
                if(l == 0)
                    k1 = 0;
                else
                    k1 = 2;
                if(checked[l] != 0)
                    k1++;
                j1 = iconTable[k1];
            } else
            {
                j1 = iconOverride;
            }
            g.setClip(5, (rowHeight - 13) / 2, 13, 13);
            g.drawImage(AppUtil.bannerImage, 5 - j1 * 13, (rowHeight - 13) / 2, 20);
            g.setClip(25, 0, itemWidth - 10, rowHeight);
            if(checked[l] != 0)
                g.setColor(0xFFFFFF);
            else
                g.setColor(0x3F3F3F);
            g.drawString(labels[l], 25, (rowHeight - k) / 2, 20);
            g.translate(0, rowHeight + 2);
            g.setClip(0, 0, canvas.getWidth(), canvas.getContentHeight());
        }

        g.translate(i - g.getTranslateX(), j - g.getTranslateY());
        g.translate(x + (getWidth() - 100) / 2, y + (rowHeight + 2) * itemCount);
        if(wrapAround)
        {
        	int imageIndex;
        	if (selected == -1)
        		imageIndex = 5;
            else
                imageIndex = 4;

            g.drawImage(icons[imageIndex], 0, 0, 20);
            if(labelWidth == 0)
                labelWidth = g.getFont().stringWidth(AppUtil.UI_TEXT[AppUtil.getLanguageIndex()][104]);
            g.setColor(0x0);
            g.drawString(AppUtil.UI_TEXT[AppUtil.getLanguageIndex()][104], (100 - labelWidth) / 2, (rowHeight - k) / 2, 20);
        }
        g.translate(i - g.getTranslateX(), j - g.getTranslateY());
        g.setClip(x, y, canvas.getWidth(), canvas.getContentHeight());
    }
}
