/*
 * Widget that draws one image at its position and reports the image's size as its own; key presses
 * are ignored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageWidget extends Widget
{
    public Image image;
    
    public int width, height;
    
    public ImageWidget(Image img)
    {
        // A null image becomes a 1x1 blank image, so sizing and painting still work.
        if(img == null)
            image = Image.createImage(1, 1);
        else
            image = img;
        updateSize();
    }
    
    /**
     * The size is cached; call this again after assigning a different image.
     */
    public final void updateSize()
    {
        width = image.getWidth();
        height = image.getHeight();
    }

    public final void handleKey(int i)
    {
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
        // Replaces the caller's clip with the image bounds and does not restore it.
        g.setClip(x, y, width, height);
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
}
