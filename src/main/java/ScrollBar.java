/*
 * Draws an 8-pixel-wide vertical scroll bar along the right edge of the given area, sizing and
 * placing its thumb in proportion to extent and position against max.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollBar {
    protected int max;
    protected int extent;
    protected int position;

    public void setMax(int h) {
        max = h;
    }

    public void setExtent(int e) {
        extent = e;
    }

    /**
     * Clamps to the range 0 to max minus extent; for example, 900 with extent 250 and max 1000
     * becomes 750.
     */
    public void setPosition(int p) {
        if (p < 0) {
            position = 0;
        } else if (p + extent >= max) {
            position = max - extent;
        } else {
            position = p;
        }
    }

    public void paint(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        g.fillRect(x + w - 8 - 1, y, 8, h - 1);

        g.setColor(0);
        g.drawRect(x + w - 8, y, 7, h - 1);

        // A max of 0 is treated as 1 to avoid dividing by zero. With max 1000, extent 250 and a
        // height of 200, the thumb is 50 pixels tall, and position 500 puts it 100 pixels down.
        // The thumb starts at a minimum of 2 pixels and is shortened so it does not run past the
        // bottom.
        int total = max > 0 ? max : 1;
        int bh = extent * h / total;
        if (bh < 2) {
            bh = 2;
        }

        int bp = position * h / total;

        if (bp + 1 + bh >= h) {
            bh = h - bp - 1;
        }

        g.fillRoundRect(x + w - 8 + 1, y + bp + 1, 6, bh - 1, 3, 3);
    }
}
