/*
 * Drives pause and resume cycles through the emulator and checks how the game reacts on each kind
 * of screen. On the main menu and on info screen 13, a resume sets Game.interrupted, which stays
 * set under navigation keys until '5' or the left soft key clears it. On a level, a resume leaves
 * interrupted clear and opens the pause menu instead. interrupt() pauses and restarts the running
 * MIDlet, then lets frames pass so the game loop has reacted before anything is asserted.
 */
package Brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class InterruptTest {

    /** Minimising pauses; the menu shows the resume message, a level its pause menu. */
    @Test
    public void pauseAndResumeShowTheResumeMessageOrThePauseMenu() throws Exception {
        Phone.toMenu();
        interrupt();
        assertTrue(Game.interrupted);
        assertTrue(Phone.painted());
        Phone.press(Phone.DOWN, Phone.SOFT_RIGHT);
        assertTrue(Game.interrupted);
        assertEquals(0, MenuScreen.menuTable[0][21]);
        // The char '5' is passed as its int key code.
        Phone.press('5');
        assertFalse(Game.interrupted);
        assertEquals(0, MenuScreen.currentScreen);
        // From item 0, DOWN and FIRE open main-menu item 1, which MenuTest maps to info screen 13.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.reach(13);
        interrupt();
        assertTrue(Game.interrupted);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(Game.interrupted);
        Phone.reach(13);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.reach(6);
        // From item 1, UP moves to Play, the first FIRE opens the mode list and the second picks
        // mode 0, whose rules screen is 19.
        Phone.press(Phone.UP, Phone.FIRE, Phone.FIRE);
        Phone.reach(19);
        Phone.press(Phone.FIRE);
        Phone.reach(8);
        interrupt();
        assertFalse(Game.interrupted);
        assertTrue(GameScreen.paused);
        assertTrue(Phone.painted());
    }

    /** As MicroEmulator's window does when it is iconified and restored. */
    private static void interrupt() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        // The pause is held for a while before startApp, so the game thread can see it.
        Thread.sleep(300);
        access.startApp();
        Phone.frames(2);
    }
}
