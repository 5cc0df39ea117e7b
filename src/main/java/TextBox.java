/*
 * Splits a text into lines that fit a width and pages that fit a height, then draws one page, or
 * two while one scrolls into the next. The layout is built only by setFont, from the text and size
 * already set. After that, getCount, lineLength and draw read the lines and pageStart arrays.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wrapped, paged text. In the text "/n" ends a line and "/p" ends a page. Callers call
 * setPosition, setText and setFont in that order, and setFont lays the text out.
 */
public class TextBox {
    private int width;
    private int height;
    private String text = "";
    private Font font;
    private String[] lines;
    private int lineCount;
    // The first line of each page, and after the last page the line count.
    private int[] pageStart;
    private int pageCount;
    private int pageHeight;
    private boolean newPage;

    /**
     * The wrap width and the page height in px.
     */
    public void setPosition(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * A line ends at "/n" or before the character that would pass the width; a page ends at "/p"
     * or before the line that would pass the height.
     */
    public void setFont(Font font) {
        this.font = font;
        // Every line added uses up at least one character of the text, so text.length() + 1 slots
        // hold all lines, and one more slot is enough for the page starts.
        lines = new String[text.length() + 1];
        pageStart = new int[text.length() + 2];
        lineCount = 0;
        pageCount = 0;
        newPage = true;
        StringBuffer line = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            if (text.startsWith("/n", i) || text.startsWith("/p", i)) {
                addLine(line.toString());
                line.setLength(0);
                // The marker is two characters. Its second character says whether the next line
                // starts a page.
                newPage = text.charAt(i + 1) == 'p';
                i += 2;
            } else {
                char c = text.charAt(i++);
                // A character is always placed on an empty line, even one wider than the width, so
                // the loop always advances and never adds an empty line through wrapping.
                if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width) {
                    addLine(line.toString());
                    line.setLength(0);
                }
                line.append(c);
            }
        }
        if (line.length() > 0) {
            addLine(line.toString());
        }
        // Empty text gets one page. Its pageStart[0] and pageStart[1] are both 0, so that page has
        // no lines.
        if (pageCount == 0) {
            pageCount = 1;
        }
        // The closing entry is what lets lineLength and drawPage read pageStart[page + 1] for the
        // last page.
        pageStart[pageCount] = lineCount;
    }

    private void addLine(String s) {
        // newPage starts true, so the first line always opens page 0 and pageStart[pageCount - 1]
        // is never read at -1. The second test keeps at least one line on every page. With height
        // 60 and font height 20, three lines fit and the fourth starts a new page.
        if (newPage || (pageHeight + font.getHeight() > height && pageStart[pageCount - 1] < lineCount)) {
            pageStart[pageCount++] = lineCount;
            pageHeight = 0;
            newPage = false;
        }
        lines[lineCount++] = s;
        pageHeight += font.getHeight();
    }

    /**
     * The number of pages, at least 1.
     */
    public int getCount() {
        return pageCount;
    }

    /**
     * The number of characters on the page.
     */
    public int lineLength(int page) {
        int n = 0;
        // The sum covers the lines of one page only. The "/n" and "/p" markers are not counted
        // because they were never stored.
        for (int i = pageStart[page]; i < pageStart[page + 1]; i++) {
            n += lines[i].length();
        }
        return n;
    }

    /**
     * Draws page with its top left at x, y. When next >= 0 and steps > 0 the page has moved up by
     * height * step / steps and page next follows one page height below it. clip keeps the
     * drawing inside the box, and centre centres each line in the width. Callers pass outline -1
     * and shown 0 only: no outline, the whole page.
     */
    public void draw(Graphics g, int x, int y, int color, int outline, int page, int next, int step, int steps, int shown, boolean clip, boolean centre) {
        if (clip) {
            g.setClip(x, y, width, height);
        }
        g.setColor(color);
        g.setFont(font);
        if (next >= 0 && steps > 0) {
            // With height 100, step 3 and steps 10, the page moves up 30 px and the next page is
            // drawn 70 px below the original y.
            y -= height * step / steps;
            drawPage(g, x, y + height, next, centre);
        }
        drawPage(g, x, y, page, centre);
    }

    private void drawPage(Graphics g, int x, int y, int page, boolean centre) {
        for (int i = pageStart[page]; i < pageStart[page + 1]; i++) {
            if (centre) {
                g.drawString(lines[i], x + width / 2, y, 17);
            } else {
                g.drawString(lines[i], x, y, 20);
            }
            y += font.getHeight();
        }
    }
}
