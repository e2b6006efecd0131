package Brisara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** In a class of its own: after the exit the MIDlet's frame loop stops for good. */
public class ExitTest {

    /** Exit → No stays; Exit → Yes saves and ends the MIDlet (MicroEmulator's launcher takes over). */
    @Test
    public void exitYesSavesAndEndsTheMidlet() {
        Phone.toMenu();
        assertNull(SaveStore.read("GameData"));
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(4, MenuScreen.currentScreen);
        Phone.press(Phone.FIRE);
        assertEquals(0, MenuScreen.currentScreen);
        Phone.press(Phone.FIRE, Phone.DOWN);
        Game.canvas.keyPressed(Phone.FIRE);
        Game.canvas.keyReleased(Phone.FIRE);
        Phone.waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Game.brisaraMidlet);
        assertEquals(255, Game.screenId);
        assertArrayEquals(GameState.data, SaveStore.read("GameData"));
    }
}
