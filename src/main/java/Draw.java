/*
 * Drawing helpers shared by the game's screens: outlined text, the soft key icons and nine-cell
 * frames. Each one sets the clip to the cell it draws and offsets the whole image so that only
 * that cell shows through. The clip is left changed, so callers reset it before drawing elsewhere.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Draw {
    /**
     * 0 to n - 1, from GameCanvas.random.
     */
    public static int randomInt(int n) {
        return GameCanvas.random.nextInt(n);
    }

    /**
     * The text in outlineColor at the four 1 px offsets, then in color on top.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The soft key icon from the 16 px symbol strip: 1 the left soft key (cell 3) in the bottom
     * left corner, 2 the right soft key (cell 4) in the bottom right corner.
     */
    public static void drawHud(Graphics g, Image symbols, int which) {
        int x = which == 1 ? 0 : 160;
        g.setClip(x, 204, 16, 16);
        // The strip is shifted left by (which + 2) cells. For which 1 it is drawn at 0 - 48, so
        // cell 3 lands in the clip at x 0; for which 2 it is drawn at 160 - 64 = 96, so cell 4
        // lands at x 160.
        g.drawImage(symbols, x - (which + 2) * 16, 204, 0);
    }

    /**
     * A w x h box framed by img cut into 3 x 3 equal cells: corners at the corners, edges and
     * centre repeated between them. The clip is left on the box.
     */
    public static void drawFrame(Graphics g, Image img, int x, int y, int w, int h) {
        int cw = img.getWidth() / 3;
        int ch = img.getHeight() / 3;
        for (int ty = y; ty < y + h; ty += ch) {
            // The last row is pinned to the bottom edge, so it may overlap the row before it. For
            // an image 24 px high (ch 8) and h 20, the rows start at y, y + 8 and y + 12.
            int row = ty == y ? 0 : (ty + ch >= y + h ? 2 : 1);
            int dy = row == 2 ? y + h - ch : ty;
            for (int tx = x; tx < x + w; tx += cw) {
                // The first cell is always column 0, and later cells reach column 2 once they
                // would touch the right edge. With cw 8 and w 20, columns 0, 1 and 2 are drawn at
                // x, x + 8 and x + 12.
                int col = tx == x ? 0 : (tx + cw >= x + w ? 2 : 1);
                int dx = col == 2 ? x + w - cw : tx;
                g.setClip(dx, dy, cw, ch);
                g.drawImage(img, dx - col * cw, dy - row * ch, 0);
            }
        }
        g.setClip(x, y, w, h);
    }
}
