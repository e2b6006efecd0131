package Brisara;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws a region of an image, as MIDP 2.0 Graphics.drawRegion does. */
public final class SpriteDrawer {

    public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }
}
