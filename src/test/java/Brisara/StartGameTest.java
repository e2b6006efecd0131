/*
 * Starts each of the three modes from the main menu in turn. For each, it checks the rules screen
 * 19 + mode shown on a first start, the loading screen with its progress, and the level opening
 * with its intro and with start and end pieces on the board. Each loop leaves through the pause
 * menu back to row 0, item 0, so the next loop's DOWN presses pick the next mode.
 */
package Brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartGameTest {

    /** Play, then each mode: its rules on the first start, the loading bar, the level. */
    @Test
    public void eachModeShowsItsRulesThenLoadsAndOpensItsLevel() {
        Phone.toMenu();
        for (int mode = 0; mode < 3; mode++) {
            Phone.press(Phone.FIRE);
            assertEquals(1, MenuScreen.currentScreen);
            for (int i = 0; i < mode; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.reach(19 + mode);
            assertEquals(mode, Game.gameMode);
            Phone.press(Phone.FIRE);
            // The loading screen is waited for while it is still in progress, so painting is
            // checked part-way through loading.
            Phone.waitFor("loading", () -> Game.screenId == 7 && GameScreen.loadingProgress > 0);
            assertTrue(Phone.painted());
            Phone.reach(8);
            assertEquals(100, GameScreen.loadingProgress);
            assertTrue(GameScreen.showingIntro);
            assertEquals(mode, GameScreen.gameMode);
            assertNotNull(GameScreen.board[GameScreen.startPos[0]][GameScreen.startPos[1]]);
            assertNotNull(GameScreen.board[GameScreen.endPos[0]][GameScreen.endPos[1]]);
            // The intro is given 32 frames before FIRE dismisses it, the same wait startLevel
            // uses.
            Phone.frames(32);
            Phone.press(Phone.FIRE);
            assertTrue(!GameScreen.showingIntro && Phone.painted());
            // back to the main menu through the pause menu
            Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
            Phone.reach(6);
            assertEquals(0, MenuScreen.currentScreen);
        }
    }
}
