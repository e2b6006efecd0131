package Brisara;

import javax.microedition.lcdui.Graphics;

/**
 * Screen-wipe transition effect used between game states.
 *
 * Negative {@link #mode} values shrink the black wipe area to reveal the
 * screen; positive values grow it to cover the screen.
 */
public final class ScreenTransition {
    /** Whether a transition effect is currently active. */
    public static boolean active  = false;
    /** Transition mode: negatives shrink the wipe area, positives grow it. */
    public static int mode    = 0;
    /** Current width (or height) of the black wipe area. */
    public static int extentX = 0;
    /** Current height of the black wipe area for the box modes. */
    public static int extentY = 0;

    /**
     * Begins transition mode and initializes wipe extents.
     *
     * @param mode transition mode code (negative = shrink, positive = grow)
     */
    public static void start(int mode) {
        ScreenTransition.mode = mode;
        active       = true;
        switch (ScreenTransition.mode) {
            // Shrink modes start fully covered: -3 as two half-width side bars, -2 as full-width
            // rows, -1 as one full-height bar.
            case -3:
                extentX = Game.screenWidth / 2; break;
            case -2:
                extentX = Game.screenWidth; break;
            case -1:
                extentX = Game.screenHeight; break;
            case 1:
            case 2:
            case 3:
                extentX = 0; break;
            case 4:
                extentX = 0; extentY = 0; break;
            case -4:
                // -4 starts one step larger than the screen, so the first shrink still covers it:
                // 240 x 320 gives 247 x 330, with steps of 7 and 10.
                extentX = Game.screenWidth + Game.screenWidth / 32; extentY = Game.screenHeight + Game.screenHeight / 32; break;
            default:
                // An unknown code ends any running transition at once.
                ScreenTransition.mode = 0; active = false;
        }
    }

    /** Steps transition in the active direction (expansion or contraction). */
    public static void step() {
        if (ScreenTransition.mode < 0) contract();
        if (ScreenTransition.mode > 0) expand();
    }

    /** Shrinks the black wipe area. */
    private static void contract() {
        switch (mode) {
            // Steps use integer division. A dimension below the divisor gives a step of 0 and the
            // wipe never finishes. At 240 px wide, mode -2 moves 15 px per step.
            case -1: extentX -= Game.screenHeight / 20; break;
            case -2: extentX -= Game.screenWidth / 16; break;
            case -3: extentX -= Game.screenWidth / 24; break;
            case -4:
                extentX -= Game.screenWidth / 32; extentY -= Game.screenHeight / 32;
                // Clamped at 0 because -4 counts as done only when both extents are exactly 0.
                if (extentX < 0) extentX = 0;
                if (extentY < 0) extentY = 0; break;
        }
    }

    /** Grows the black wipe area. */
    private static void expand() {
        switch (mode) {
            case 1: extentX += Game.screenHeight / 20; break;
            case 2: extentX += Game.screenWidth / 16; break;
            case 3: extentX += Game.screenWidth / 24; break;
            case 4: extentX += Game.screenWidth / 32; extentY += Game.screenHeight / 32; break;
        }
    }

    /** Marks transition complete once wipe extents satisfy each mode's exit condition. */
    private static void checkDone() {
        // Only render calls this, so a transition ends only when drawn, and the frame past the
        // limit is drawn first.
        boolean done = false;
        switch (mode) {
            case -1: case -2: case -3: if (extentX < 0) done = true; break;
            case 1: if (extentX > Game.screenHeight) done = true; break;
            case 2: if (extentX > Game.screenWidth) done = true; break;
            case 3: if (extentX > Game.screenWidth / 2) done = true; break;
            case 4: if (extentX > Game.screenWidth && extentY > Game.screenHeight) done = true; break;
            case -4: if (extentX == 0 && extentY == 0) done = true; break;
        }
        if (done) { mode = 0; active = false; }
    }

    /**
     * Renders current wipe pattern onto the supplied graphics context.
     *
     * @param g graphics context used for transition draw calls
     */
    public static void render(Graphics g) {
        if (!active) return;
        // rowH must be positive: on a screen under 20 px tall, y never advances and the mode 2
        // loop does not end.
        int rowH = Game.screenHeight / 20, x = 0, y = 0;
        switch (mode) {
            case -1: case 1:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, Game.screenWidth, extentX); break;
            case -2: case 2:
                g.setColor(0, 0, 0);
                // Mode 2 rows alternate between bars on the left and right edges.
                while (y < Game.screenHeight) {
                    g.fillRect(x, y, extentX, rowH); y += rowH;
                    if (x == 0) x = Game.screenWidth - extentX; else x = 0;
                } break;
            case -3: case 3:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, extentX, Game.screenHeight);
                g.fillRect(Game.screenWidth - extentX, 0, extentX, Game.screenHeight); break;
            case 4: case -4:
                g.setColor(0, 0, 0);
                // Box modes fill a rectangle centred on the screen.
                g.fillRect((Game.screenWidth - extentX) / 2, (Game.screenHeight - extentY) / 2, extentX, extentY); break;
        }
        checkDone();
    }
}
