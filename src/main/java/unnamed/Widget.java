/*
 * Abstract base for canvas widgets. Each has a position, an owner canvas it asks to repaint, focus
 * state and a background color, while subclasses supply size, painting and key handling. It also
 * provides drawing helpers: painting shifted by a scroll offset, saving and restoring one
 * clip/font/color snapshot, background and frame fills, and line-stacked triangles.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Widget 
{
	public int x;
    
    public int y;
    
    public TextEntryCanvas owner;
    
    public boolean enabled = false;
    
    private int[] clipSaved = new int[4];
    
    private Font savedFont;
    
    private int savedColor;
    
    private boolean hasSaved;
    
    public int backgroundColor = 0xFFFFFF;
    
    public boolean highlighted = false;
    
    public abstract void handleKey(int i);
    
    public abstract int getWidth(); 
    
    public abstract int getHeight(); 
    
    public abstract void paint(Graphics g);
    
    /**
     * Paints as if y were smaller by offset, then restores y; this scrolls only subclasses whose
     * paint positions by y.
     */
    public final void paintScrolled(Graphics g, int offset)
    {
    	int savedY = y;
        y = savedY - offset;
        paint(g);
        y = savedY;
    }
    
    public final void repaintOwner()
    {
        if (owner == null)
        	return;
        owner.repaint();
    }
    
    /**
     * Even lengths lose one so each line stays centred. Direction 1 with length 5 at (10,10) draws
     * (10,10)-(10,10), (9,11)-(11,11) and (8,12)-(12,12): each step moves one pixel diagonally and
     * widens the line by 2 until it exceeds length. Directions 4 and 8 grow vertical lines
     * instead, limited by maxYDistance.
     */
    public static final void drawDiagonals(Graphics g, int x, int y, int length, int maxYDistance, int color, int direction) 
    {
        int savedColor = g.getColor();
        g.setColor(color);
        if(length % 2 == 0)
            length--;
        int incrementX = 0, yOffset = 0, incrementY = 0, xOffset = 0;
        switch(direction)
        {
            default:
                break;
                case 1:
                	incrementX = -1;
                	incrementY = 1;
                    xOffset = 2;
                	break;
                case 8:
                	incrementX = 1;
                	incrementY = -1;
                    yOffset = 2;
                    break;
                case 2:
                	incrementY = -1;
                	incrementX = -1;
                    xOffset = 2;
                	break;
                case 4:
                	incrementX = -1;
                	incrementY = -1;
                    yOffset = 2;
            		
    	}
        int tmpX = 0;
        int tmpY = 0;
        for(int i = x, j = y; tmpX <= length && tmpY <= maxYDistance; j += incrementY)
		{
			g.drawLine(i, j, i + tmpX, j + tmpY);
			i += incrementX;
			tmpX += xOffset;
			tmpY += yOffset;
		}
        g.setColor(savedColor);
    }
    
    /**
     * Holds a single snapshot, so a second save overwrites the first.
     */
    public final void saveState(Graphics g) 
    {
        if(g == null)
        	return;
        clipSaved[0] = g.getClipX();
        clipSaved[1] = g.getClipY();
        clipSaved[2] = g.getClipWidth();
        clipSaved[3] = g.getClipHeight();
        savedFont = g.getFont();
        savedColor = g.getColor();
        hasSaved = true;
    }

    public final void restoreState(Graphics g) {
        if(g == null)
            return;
        // Restores only after a save, and only once per save.
        if(!hasSaved)
            return;
        g.setClip(clipSaved[0], clipSaved[1], clipSaved[2], clipSaved[3]);
        g.setColor(savedColor);
        g.setFont(savedFont);
        hasSaved = false;
    }

    public final void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.setClip(x, y, getWidth(), getHeight());
        g.fillRect(x, y, getWidth(), getHeight());
    }
    
    public final void drawFrame(Graphics g, int x, int y, int w, int h)
    {
        int c = g.getColor();
        Font f = g.getFont();
        // A highlighted frame is filled with the background color, any other with gray. The black
        // outline from drawRect spans w+1 by h+1 pixels.
        g.setColor(this.highlighted ? this.backgroundColor : 0xAAAAAA);
        g.fillRect(x, y, w, h);
        g.setColor(0x0);
        g.drawRect(x, y, w, h);
        g.setFont(f);
        g.setColor(c);
    }
    
    /**
     * Focus code 200 highlights and -200 unhighlights. The owner repaints only when the state
     * actually changes, and disabled widgets ignore both.
     */
    public final void onFocusKey(int i)
    {
        if(!this.enabled)
            return;
        if(i == 200 || i == -200)
        {
            if(!this.highlighted && i == 200)
            {
                this.highlighted = true;
                this.repaintOwner();
                return;
            }
            if(this.highlighted && i == -200)
            {
                this.highlighted = false;
                this.repaintOwner();
            }
        }
    }
    
}
