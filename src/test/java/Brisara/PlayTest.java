/*
 * Plays demo levels by key presses and checks piece placement, the water's dry run and flow,
 * scoring, winning, losing, CRAZY swaps, the timeout and the pause menu. One emulator start is
 * shared by the class. Each test calls startLevel, which first returns the menu to row 0, item 0,
 * because the previous test may have left it elsewhere. Each test ends back on the main menu,
 * through toMenuAfterLoss or the win panels. moveTo, firstCell and path turn board coordinates
 * into cursor moves and a route for the water.
 */
package Brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play in the demo; each test starts from the main menu and leaves the game there. */
public class PlayTest {

    @BeforeClass
    public static void menu() {
        Phone.toMenu();
    }

    /** From the main menu: Play, the mode (a new game when one is saved), its rules if shown, past the level's intro. */
    private static void startLevel(int mode) {
        Phone.reach(6);
        // The right soft key backs out of any sub-row, and UP then returns row 0 to its first
        // item.
        while (MenuScreen.currentScreen != 0) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        while (MenuScreen.menuTable[0][MenuScreen.menuTable[0].length - 3] != 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        for (int i = 0; i < mode; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // Row 5 appears when a game is saved. DOWN, FIRE, DOWN, FIRE take the new-game choice, as
        // the doc comment says.
        if (MenuScreen.currentScreen == 5) {
            Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        }
        // A mode's rules screen (19 to 21) shows only on its first start, so either that screen or
        // the level can come next.
        Phone.waitFor("rules or level", () -> Game.screenId == 8 || Game.screenId >= 19 && Game.screenId <= 21);
        if (Game.screenId != 8) {
            Phone.reach(Game.screenId);
            Phone.press(Phone.FIRE);
        }
        Phone.reach(8);
        Phone.frames(32);
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.showingIntro);
    }

    private static void moveTo(int x, int y) {
        // Moves horizontally first, then vertically, one key press per step. For example, going
        // from (6,8) to (4,8) presses LEFT twice.
        while (GameScreen.cursorX != x || GameScreen.cursorY != y) {
            Phone.press(GameScreen.cursorX < x ? Phone.RIGHT : GameScreen.cursorX > x ? Phone.LEFT
                    : GameScreen.cursorY < y ? Phone.DOWN : Phone.UP);
        }
    }

    /** The cell the start piece pours into. */
    private static int[] firstCell() {
        // openSides maps 8 to x+1, 4 to x-1, 2 to y+1 and 1 to y-1. For example, a start at (3,4)
        // with sides 2 pours into (3,5).
        int sides = GameScreen.startPiece.openSides;
        return new int[] {GameScreen.startPos[0] + (sides == 8 ? 1 : sides == 4 ? -1 : 0),
                GameScreen.startPos[1] + (sides == 2 ? 1 : sides == 1 ? -1 : 0)};
    }

    /** Junctions pick their exit by their neighbours: none on a path here. */
    private static boolean junction(BoardPiece piece) {
        return piece.kind >= 13 && piece.kind <= 16;
    }

    private static void toMenuAfterLoss() {
        // The loss panel, screen 10, is waited for without reach(). Screen 12 then takes FIRE to
        // return to the menu.
        Phone.waitFor("the lost level's panel", () -> Game.screenId == 10);
        assertTrue(Phone.painted());
        Phone.reach(12);
        Phone.press(Phone.FIRE);
        Phone.reach(6);
        assertEquals(0, MenuScreen.currentScreen);
    }

    /** The cursor stays on the board, pieces use up the queue, the counter follows the dry run, the water scores. */
    @Test
    public void piecesArePlacedFromTheQueueAndTheWaterScoresThem() {
        startLevel(0);
        moveTo(6, 8);
        // The board spans x 0 to 6 and y 0 to 8, so RIGHT and DOWN at (6,8) must not move the
        // cursor.
        Phone.press(Phone.RIGHT, Phone.DOWN);
        assertEquals("6,8", GameScreen.cursorX + "," + GameScreen.cursorY);
        int[] cell = firstCell();
        moveTo(cell[0], cell[1]);
        // Pieces are dropped on the first cell until one connects to the start (filledCount
        // becomes 1) and is not a junction. Each FIRE uses the next queue entry, and the 200 cap
        // stops the loop if that never happens.
        int placed = GameScreen.pieceIndex;
        do {
            int kind = GameScreen.nextPieceType;
            Phone.press(Phone.FIRE);
            assertEquals(++placed, GameScreen.pieceIndex);
            assertEquals(GameScreen.pieceQueue[placed], GameScreen.nextPieceType);
            assertEquals(kind, GameScreen.board[cell[0]][cell[1]].kind);
        } while ((GameScreen.filledCount == 0 || junction(GameScreen.board[cell[0]][cell[1]])) && placed < 200);
        assertEquals(1, GameScreen.filledCount);
        assertEquals("1/" + GameScreen.goalCount, GameScreen.goalText);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(GameScreen.flowing && Phone.painted());
        Phone.waitFor("the water through the piece", () -> GameScreen.levelLost);
        // The one filled piece scores 10. The water then leaks out of it, since nothing follows
        // it.
        assertEquals(10, GameScreen.score);
        assertTrue(GameScreen.leaking);
        toMenuAfterLoss();
    }

    /** A simple path of exactly length free cells from (x, y) to the cell before the end, else null. */
    private static int[][] path(int x, int y, int[] to, int length, int[][] cells, int depth) {
        if (x < 0 || x > 6 || y < 0 || y > 8 || GameScreen.board[x][y] != null || GameScreen.mapData[x * 9 + y] == -1
                || Math.abs(x - to[0]) + Math.abs(y - to[1]) > length - depth - 1) {
            return null;
        }
        for (int i = 0; i < depth; i++) {
            if (cells[i][0] == x && cells[i][1] == y) {
                return null;
            }
        }
        cells[depth] = new int[] {x, y};
        if (depth == length - 1) {
            return x == to[0] && y == to[1] ? cells : null;
        }
        int[][] found = null;
        for (int d = 0; d < 4 && found == null; d++) {
            found = path(x + (d == 0 ? 1 : d == 1 ? -1 : 0), y + (d == 2 ? 1 : d == 3 ? -1 : 0), to, length, cells, depth + 1);
        }
        return found;
    }

    /** A path of the goal's length, laid by replacing the pieces that do not lead on, wins; the demo then ends. */
    @Test
    public void aPathOfTheGoalsLengthWinsTheLevelAndEndsTheDemo() {
        startLevel(0);
        int s = GameScreen.endPiece.openSides;
        int[] end = GameScreen.endPos;
        // The cell the end piece opens toward, mapped from openSides the same way as in firstCell.
        int[] last = {end[0] + (s == 8 ? 1 : s == 4 ? -1 : 0), end[1] + (s == 2 ? 1 : s == 1 ? -1 : 0)};
        int[] first = firstCell();
        int[][] cells = path(first[0], first[1], last, GameScreen.goalCount, new int[GameScreen.goalCount][], 0);
        for (int k = 0; k < cells.length; k++) {
            // Each piece must carry the water to the next path cell, and the last one into the end
            // piece.
            int[] next = k + 1 < cells.length ? cells[k + 1] : end;
            moveTo(cells[k][0], cells[k][1]);
            // A piece is replaced until it is not a junction and the dry-run head (flowX, flowY)
            // has reached the next cell, or still sits on this cell pointing at the next one.
            do {
                assertTrue("time left to lay the path", GameScreen.timeLeft > 1);
                Phone.press(Phone.FIRE);
            } while (junction(GameScreen.board[cells[k][0]][cells[k][1]])
                    || !(GameScreen.flowX == next[0] && GameScreen.flowY == next[1]
                        || GameScreen.flowX == cells[k][0] && GameScreen.flowY == cells[k][1]
                        && GameScreen.flowX + GameScreen.flowDirX == next[0] && GameScreen.flowY + GameScreen.flowDirY == next[1]));
            assertEquals(k + 1 + "/" + GameScreen.goalCount, GameScreen.goalText);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the water at the end", () -> Phone.painted() && GameScreen.levelWon);
        // 10 per path cell plus 10 once more. For example, a goal of 8 scores 90.
        assertEquals(10 * (cells.length + 1), GameScreen.score);
        assertFalse(GameScreen.levelLost);
        Phone.reach(9);
        // The level bonus is 100 plus 10 per second left: 12 seconds give 220.
        int bonus = 100 + GameScreen.timeLeft * 10;
        assertEquals(bonus, GameScreen.levelBonus);
        int score = GameScreen.score;
        Phone.press(Phone.FIRE);
        // Screen 17 adds the bonus to the score. Its FIRE then returns to the main menu, since the
        // demo ends there.
        Phone.reach(17);
        assertEquals(score + bonus, GameScreen.score);
        Phone.press(Phone.FIRE);
        Phone.reach(6);
        assertEquals("the main menu", 0, MenuScreen.currentScreen);
    }

    /** In CRAZY, a piece placed on another swaps with it, and the queue stays put. */
    @Test
    public void inCrazyAPlacedPieceSwapsWithThePieceThere() {
        startLevel(2);
        int[] cell = firstCell();
        moveTo(cell[0], cell[1]);
        int first = GameScreen.nextPieceType;
        // The first FIRE takes a piece from the queue (pieceIndex becomes 1). The second, on the
        // same cell, swaps: the board gets the next piece, the displaced one goes back into queue
        // slot 1, and the index stays the same.
        Phone.press(Phone.FIRE);
        assertEquals(1, GameScreen.pieceIndex);
        int second = GameScreen.nextPieceType;
        Phone.press(Phone.FIRE);
        assertEquals(1, GameScreen.pieceIndex);
        assertEquals(second, GameScreen.board[cell[0]][cell[1]].kind);
        assertEquals(first, GameScreen.nextPieceType);
        assertEquals(first, GameScreen.pieceQueue[1]);
        // Until the start pours into the cell, an empty cell takes the queued piece and the next is swapped in.
        while (GameScreen.filledCount == 0 && !GameScreen.queueEmpty) {
            int spare = 0;
            // Cells are scanned as index x * 9 + y, the same layout as mapData, so spare / 9 is x
            // and spare % 9 is y.
            while (GameScreen.board[spare / 9][spare % 9] != null || GameScreen.mapData[spare] == -1) {
                spare++;
            }
            moveTo(spare / 9, spare % 9);
            Phone.press(Phone.FIRE);
            moveTo(cell[0], cell[1]);
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.SOFT_LEFT);
        BoardPiece filling = GameScreen.board[cell[0]][cell[1]];
        assertTrue(filling.moving);
        // Once the water is moving through a piece, FIRE on its cell leaves that piece in place.
        Phone.press(Phone.FIRE);
        assertSame("the piece the water is in stays", filling, GameScreen.board[cell[0]][cell[1]]);
        toMenuAfterLoss();
    }

    /** The clock runs out, the water starts by itself and leaks at the start; the panel says so. */
    @Test
    public void whenTheClockRunsOutTheWaterStartsAndLeaks() {
        startLevel(1);
        int time = GameScreen.timeLeft;
        // Waiting for one tick shows that the clock runs, and setting 2 seconds left shortens the
        // wait for the timeout.
        Phone.waitFor("a second off the clock", () -> GameScreen.timeLeft < time);
        GameScreen.timeLeft = 2;
        Phone.waitFor("the lost level", () -> GameScreen.levelLost);
        assertEquals(0, GameScreen.timeLeft);
        // No piece was laid, so the water leaks straight out of the start.
        assertTrue(GameScreen.leaking && GameScreen.lostAtStart);
        toMenuAfterLoss();
        assertTrue(GameScreen.leaking);
    }

    /** Resume, help with scrolling, sound and language, exit up to its confirm, main menu. */
    @Test
    public void thePauseMenuResumesHelpsSetsOptionsAndLeaves() {
        startLevel(0);
        Phone.press(Phone.SOFT_RIGHT);
        // The right soft key pauses the game, and FIRE on the first pause item resumes it.
        assertTrue(GameScreen.paused && Phone.painted());
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.paused);
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // Pause screen 5 is the scrolling help text.
        assertEquals(5, GameScreen.pauseScreen);
        assertTrue(Phone.painted() && Settings.moreBelow && !Settings.moreAbove);
        Phone.press(Phone.DOWN);
        assertTrue(Phone.painted() && Settings.moreAbove);
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.pauseScreen);
        boolean sound = Game.isSoundEnabled();
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(!sound, Game.isSoundEnabled());
        int[] english = GameScreen.labels[0];
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(1, GameState.data[1]);
        // labels[0] is the very array getLabelData(67) returns after the switch, so the pause
        // screens use the new language's labels.
        assertTrue(Phone.painted() && GameScreen.labels[0] == Game.instance.getLabelData(67));
        assertFalse(java.util.Arrays.equals(english, GameScreen.labels[0]));
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        // Pause screen 4 is the exit confirm, which leads back to main menu row 0.
        assertEquals(4, GameScreen.pauseScreen);
        assertTrue(Phone.painted());
        Phone.press(Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.reach(6);
        assertEquals(0, MenuScreen.currentScreen);
    }
}
