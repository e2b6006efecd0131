/*
 * Checks main-menu navigation, the cheat, the sound and language options, and the info and help
 * screens, all on one emulator start. toMenu runs once for the class, and NAME_ASCENDING runs the
 * tests in their a_ to e_ order. Each test must finish through home() on row 0, item 0, because
 * the next test's open() counts DOWN presses from that item. cursor() reads a row's selected item
 * from MenuScreen.menuTable, and cheatShown() renders a frame off screen and checks its pixels.
 */
package Brisara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu on one start: each test leaves the main menu on its first row and item. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void toMenu() {
        Phone.toMenu();
    }

    /** Up and down wrap, select opens a row, back returns to its parent; soft keys per row. */
    @Test
    public void a_menuWrapsOpensRowsAndGoesBack() {
        // UP from item 0 wraps to the last item, 6, so row 0 has seven items.
        Phone.press(Phone.UP);
        assertEquals(6, cursor());
        Phone.press(Phone.DOWN);
        assertEquals(0, cursor());
        // Item 3 opens row 2, the options row used by the sound and language tests.
        open(3);
        assertEquals(2, MenuScreen.currentScreen);
        Phone.press(Phone.DOWN);
        assertTrue(Game.leftSoftKey && Game.rightSoftKey);
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        Phone.frames(2);
        // The menu is back on row 0 with its cursor still on item 3, the item that opened the
        // options row.
        assertEquals(0, MenuScreen.currentScreen);
        assertEquals(3, cursor());
        assertTrue(Game.leftSoftKey && !Game.rightSoftKey);
        home();
        open(3);
        // The options row was left on item 1, yet it reopens on item 0.
        assertEquals("back reset the row's cursor", 0, cursor());
        Phone.press(Phone.SOFT_RIGHT);
        home();
    }

    /** Digits 1, 2, 3 alone turn the cheat on and "Cheat" blinks; another digit restarts; 0 ends it. */
    @Test
    public void b_cheatBlinksUntilZero() {
        // Codes 49, 57, 50 and 51 are '1', '9', '2' and '3'. The '9' breaks the sequence, so the
        // cheat stays off until '1', '2', '3' arrive in a row.
        Phone.press(49, 57, 50, 51);
        assertFalse(MenuScreen.cheatEnabled);
        Phone.press(49, 50, 51);
        assertTrue(MenuScreen.cheatEnabled);
        // Three waits see a whole blink cycle: shown, hidden, then shown again. Each wait fails
        // after 30 seconds.
        Phone.waitFor("Cheat shown", MenuTest::cheatShown);
        Phone.waitFor("Cheat hidden", () -> !cheatShown());
        Phone.waitFor("Cheat shown again", MenuTest::cheatShown);
        // 48 is '0', which ends the cheat and stops the blinking at once.
        Phone.press(48);
        assertFalse(MenuScreen.cheatEnabled);
        assertFalse(cheatShown());
        home();
    }

    /** Options → Sound turns the sound off and on again, staying on the options row. */
    @Test
    public void c_soundTurnsOffAndOn() {
        open(3);
        assertTrue(Game.isSoundEnabled());
        Phone.press(Phone.FIRE);
        assertFalse(Game.isSoundEnabled());
        assertEquals(0, SoundManager.getState(0));
        // Five more frames show that the game loop does not turn sound back on.
        Phone.frames(5);
        assertFalse(Game.isSoundEnabled());
        assertEquals(2, MenuScreen.currentScreen);
        Phone.press(Phone.FIRE);
        assertTrue(Game.isSoundEnabled());
        Phone.press(Phone.SOFT_RIGHT);
        home();
    }

    /** Options → Language loads the other label pack; the list opens on the kept choice. */
    @Test
    public void d_languageChangesTheTexts() {
        // The labels are captured before the switch so both changes can be compared with them.
        int[] english = Game.instance.getLabelData(10);
        open(3);
        // The second item of the options row opens the language list, row 3, with the current
        // language selected.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(3, MenuScreen.currentScreen);
        assertEquals(0, cursor());
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(2, MenuScreen.currentScreen);
        // GameState.data[1] stores the chosen language index: 1 after picking the second entry.
        assertEquals(1, GameState.data[1]);
        assertFalse(java.util.Arrays.equals(english, Game.instance.getLabelData(10)));
        assertTrue(Phone.painted());
        Phone.press(Phone.FIRE);
        assertEquals("opens on the kept language", 1, cursor());
        Phone.press(Phone.DOWN);
        // DOWN from entry 1 wraps to 0, so the list holds two languages.
        assertEquals("wraps after the languages of LG-key", 0, cursor());
        Phone.press(Phone.FIRE);
        assertEquals(0, GameState.data[1]);
        assertArrayEquals(english, Game.instance.getLabelData(10));
        Phone.press(Phone.SOFT_RIGHT);
        home();
    }

    /** Items 7, 8, 19 open 13, 15, 16; Help opens 18-22; the long text scrolls within itself. */
    @Test
    public void e_infoAndHelpScreensReturnToTheMenu() {
        // Pairs of {main-menu item, screen it opens}. Each screen is left with the right soft key,
        // which leads back to screen 6.
        int[][] itemScreens = {{1, 13}, {2, 15}, {5, 16}};
        for (int[] itemScreen : itemScreens) {
            open(itemScreen[0]);
            Phone.reach(itemScreen[1]);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.reach(6);
            assertEquals(0, MenuScreen.currentScreen);
            home();
        }
        // Item 4 opens help row 7. Each FIRE opens topic screen 18 + topic, the next FIRE returns
        // to row 7, and DOWN moves to the next topic.
        open(4);
        for (int topic = 0; topic < 5; topic++) {
            Phone.press(Phone.FIRE);
            Phone.reach(18 + topic);
            if (topic == 0) {
                assertTrue(Settings.moreBelow && !Settings.moreAbove);
                // Only topic 0 scrolls. One DOWN sets moreAbove, and two UPs, one more than
                // needed, still leave the text at its top.
                Phone.press(Phone.DOWN);
                assertTrue(Phone.painted());
                assertTrue(Settings.moreAbove);
                Phone.press(Phone.UP, Phone.UP);
                assertTrue(Phone.painted());
                assertTrue(Settings.moreBelow && !Settings.moreAbove);
            }
            Phone.press(Phone.FIRE);
            Phone.reach(6);
            assertEquals(7, MenuScreen.currentScreen);
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SOFT_RIGHT);
        home();
    }

    /**
     * The third-last entry of each menuTable row holds that row's selected item, so this works on
     * whichever row is current.
     */
    private static int cursor() {
        int[] row = MenuScreen.menuTable[MenuScreen.currentScreen];
        return row[row.length - 3];
    }

    /** From the first item of row 0, selects the given item. */
    private static void open(int item) {
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /**
     * Steps UP to item 0, then asserts the menu is on row 0, so callers must first back out of any
     * sub-row.
     */
    private static void home() {
        while (cursor() != 0) {
            Phone.press(Phone.UP);
        }
        assertEquals(0, MenuScreen.currentScreen);
    }

    /** True when the frame shows the red "Cheat" at the top. */
    private static boolean cheatShown() {
        // Renders the current frame into an off-screen image and reads its top 16 pixel rows.
        Image image = Image.createImage(Game.screenWidth, Game.screenHeight);
        Game.instance.render(image.getGraphics());
        int[] top = new int[Game.screenWidth * 16];
        image.getRGB(top, 0, Game.screenWidth, 0, 0, Game.screenWidth, 16);
        for (int pixel : top) {
            // Alpha is masked off, so only pure red counts as the "Cheat" text.
            if ((pixel & 0xFFFFFF) == 0xFF0000) {
                return true;
            }
        }
        return false;
    }
}
