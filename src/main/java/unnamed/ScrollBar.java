/*
 * Draws a vertical scroll track of width BAR_WIDTH with a thumb whose position and size are given
 * as percentages of the track height. paint stores the track height that paintThumb reads, so
 * paintThumb gives a correct result only after a paint call has set it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollBar
{
    private boolean focused = false;
    public boolean active = false;

    /**
     * Static, so every bar and MenuList's wrap width share the same value.
     */
    public static int BAR_WIDTH = 6;

    private int trackHeight;

    public final void paint(Graphics gc, int x, int y, int height, int offset,
                            int barSize)
    {
        trackHeight = height;

        // The caller's colour and font are saved here and restored at the end, so drawing the bar
        // leaves the Graphics state unchanged.
        int savedColor = gc.getColor();
        Font savedFont = gc.getFont();

        if (!focused && !active) {
            gc.setColor(0x80FF80);
        } else {
            gc.setColor(0x80FF80);
        }

        gc.fillRect(x, y, BAR_WIDTH, height);
        paintThumb(gc, x, y, offset, barSize);

        gc.setColor(savedColor);
        gc.setFont(savedFont);
    }

    public final void paintThumb(Graphics gc, int x, int y, int offset,
                                 int barSize)
    {
        int savedColor = gc.getColor();
        int height = trackHeight;
        // Converts percent to pixels: a 200 px track with offset 50 and size 25 puts the thumb at
        // y + 100, 50 px tall. The height is then kept between 5 and the track height.
        int thumbY = y + offset * height / 100;
        int thumbHeight = barSize * height / 100;

        if (thumbHeight < 5) {
            thumbHeight = 5;
        } else if (thumbHeight > height) {
            thumbHeight = height;
        }

        if (!focused && !active) {
            gc.setColor(0x8040);
        } else {
            gc.setColor(0x8040);
        }

        gc.fillRect(x, thumbY, BAR_WIDTH, thumbHeight);

        // One-pixel white lines above and below the thumb separate it from the track.
        gc.setColor(0xFFFFFF);
        gc.fillRect(x, thumbY - 1, BAR_WIDTH, 1);
        gc.fillRect(x, thumbY + thumbHeight, BAR_WIDTH, 1);

        gc.setColor(savedColor);
    }

    public final int getBarWidth()
    {
        return BAR_WIDTH;
    }
}
