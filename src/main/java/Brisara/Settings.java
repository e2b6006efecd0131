package Brisara;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The bitmap-font text renderer. The font sheet holds 16 x 16 glyphs indexed by the label value
 * (Latin-1 code). One text at a time is wrapped into lines and drawn, scrolled by whole lines.
 */
public final class Settings {
    /** True while the text block has lines above the box, and below it. */
    public static boolean moreAbove;
    public static boolean moreBelow;
    private static int[][] lines = new int[0][];
    private static int lineGap;
    private static int scroll;
    private static int visibleLines = 1;
    public int fontHeight;
    private int glyphWidth;
    private Image font;

    /** Screens 240 px wide or more take the large font, smaller ones the small font. */
    public void loadFont(int largeId, int smallId, int width, int height) {
        font = Game.loadImage(width >= 240 ? largeId : smallId, 3);
        glyphWidth = font.getWidth() / 16;
        fontHeight = font.getHeight() / 16;
    }

    public static void reset() {
        lines = new int[0][];
        scroll = 0;
    }

    public static int[] concat(int[] first, int[] second) {
        int[] result = new int[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /** Scrolls the text block by the given number of lines, within the text. */
    public static void scrollBy(int delta) {
        scroll += delta;
        if (scroll > lines.length - visibleLines) {
            scroll = lines.length - visibleLines;
        }
        if (scroll < 0) {
            scroll = 0;
        }
    }

    public int labelWidth(int[] label, int length) {
        return length * glyphWidth;
    }

    public void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        int[] label = new int[text.length()];
        for (int i = 0; i < label.length; i++) {
            label[i] = text.charAt(i) & 0xFF;
        }
        drawLabel(graphics, label, x, y, anchor);
    }

    public void drawLabel(Graphics graphics, int[] label, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= labelWidth(label, label.length) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= labelWidth(label, label.length);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontHeight;
        }
        for (int i = 0; i < label.length; i++) {
            SpriteDrawer.drawRegion(graphics, font, label[i] % 16 * glyphWidth, label[i] / 16 * fontHeight, glyphWidth, fontHeight, 0, x + i * glyphWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Wraps the label at its spaces into lines no wider than width, gap px apart. */
    public void setText(int[] label, int gap, int width) {
        lineGap = gap;
        scroll = 0;
        int perLine = width / glyphWidth > 0 ? width / glyphWidth : 1;
        int[][] wrapped = new int[label.length][];
        int count = 0;
        int start = 0;
        while (start < label.length) {
            int end = start + perLine;
            if (end >= label.length) {
                end = label.length;
            } else {
                int space = end;
                while (space > start && label[space] != ' ') {
                    space--;
                }
                if (space > start) {
                    end = space;
                }
            }
            wrapped[count] = new int[end - start];
            System.arraycopy(label, start, wrapped[count++], 0, end - start);
            start = end;
            while (start < label.length && label[start] == ' ') {
                start++;
            }
        }
        lines = new int[count][];
        System.arraycopy(wrapped, 0, lines, 0, count);
    }

    /** Draws the lines that fit in height from the scroll position, centred on centerX. */
    public void drawTextBlock(Graphics graphics, int centerX, int y, int height) {
        visibleLines = height / (fontHeight + lineGap) > 0 ? height / (fontHeight + lineGap) : 1;
        moreAbove = scroll > 0;
        moreBelow = scroll + visibleLines < lines.length;
        drawLines(graphics, centerX, y, scroll, visibleLines);
    }

    /** Draws the whole text, or the part from the scroll position on, centred on centerX. */
    public void drawText(Graphics graphics, int centerX, int y, boolean fromScroll) {
        drawLines(graphics, centerX, y, fromScroll ? scroll : 0, lines.length);
    }

    private void drawLines(Graphics graphics, int centerX, int y, int first, int count) {
        for (int i = first; i < lines.length && i < first + count; i++) {
            drawLabel(graphics, lines[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += fontHeight + lineGap;
        }
    }
}
