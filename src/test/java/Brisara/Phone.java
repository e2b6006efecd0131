package Brisara;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Test helper: starts the MIDlet from the JAD in headless MicroEmulator and presses its keys. */
final class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/Brisara.jad", "Brisara.BrisaraMidlet"});
        waitFor("the game", () -> Game.instance != null && Game.frameCount > 0);
    }

    /** Waits until the screen is shown and no wipe runs, so that it takes keys. */
    static void reach(int screen) {
        waitFor("screen " + screen, () -> Game.screenId == screen && Game.screenDone && !ScreenTransition.active);
        frames(2);
        assertTrue("screen " + screen + " painted", painted());
    }

    /** Starts a new game from the first start up to the main menu. */
    static void toMenu() {
        start();
        reach(1);
        press(FIRE);
        reach(2);
        press(FIRE);
        for (int screen = 3; screen <= 5; screen++) {
            reach(screen);
            press(FIRE);
        }
        reach(6);
    }

    static void press(int... keys) {
        for (int key : keys) {
            Game.canvas.keyPressed(key);
            Game.canvas.keyReleased(key);
            frames(2);
        }
    }

    static void frames(int count) {
        int end = Game.frameCount + count;
        waitFor(count + " frames", () -> Game.frameCount >= end);
    }

    /** Paints the current frame off screen: false when painting throws. */
    static boolean painted() {
        try {
            Game.instance.render(Image.createImage(Game.screenWidth, Game.screenHeight).getGraphics());
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue("waited for " + what + " on screen " + Game.screenId, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
