package Brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** Logo, flags, title, intro and help lead to the main menu of the demo. */
    @Test
    public void firstStartLeadsThroughTheIntroToTheDemoMenu() {
        Phone.toMenu();
        assertEquals(0, MenuScreen.currentScreen);
        assertTrue(Game.demoMode);
        assertTrue(Game.instance.getLabelData(32).length > 0);
    }
}
