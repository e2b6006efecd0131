/*
 * Tests the water flow by building boards of BoardPiece on GameScreen's static fields and stepping
 * the moving piece frame by frame, the way GameScreen.update does while water flows. emptyBoard
 * resets that shared state before each test and is called again inside tests that try several
 * boards, since the fields carry over between runs. flow records the cells the water enters and
 * counts each cell's frames. The asserts check the path string with the won, lost and leaking
 * flags, the score, and for survivor and the goal counter the time and goal text.
 */
package Brisara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The water rules of BoardPiece on GameScreen's board, run as GameScreen.update runs them while the water flows. */
public class FlowRulesTest {
    /**
     * The first piece placed, from which flow launches the water.
     */
    private BoardPiece start;
    /**
     * Frames each cell spent moving, indexed col * 9 + row.
     */
    private int[] frames;

    @Before
    public void emptyBoard() {
        // Indexed [col][row]: 7 columns of 9 rows.
        GameScreen.board = new BoardPiece[7][9];
        GameScreen.pieces = new Vector();
        GameScreen.levelWon = GameScreen.levelLost = GameScreen.leaking = false;
        GameScreen.filledCount = GameScreen.bestFilled = GameScreen.goalCount = GameScreen.score = 0;
        GameScreen.gameMode = 0;
        GameScreen.tick = 0;
    }

    private static BoardPiece put(int kind, int x, int y) {
        BoardPiece piece = new BoardPiece(kind, x, y);
        // flow finds the moving piece through the pieces list, so a piece must be in the list as
        // well as on the board.
        GameScreen.board[x][y] = piece;
        GameScreen.pieces.addElement(piece);
        return piece;
    }

    /** Puts the pieces given as kind, x, y; the first is the start. */
    private void board(int... cells) {
        // Reads the arguments three at a time as kind, x, y.
        for (int i = 0; i < cells.length; i += 3) {
            BoardPiece piece = put(cells[i], cells[i + 1], cells[i + 2]);
            if (i == 0) {
                start = piece;
            }
        }
    }

    /** Runs the water from the start as startWater and update do: the cells it entered, in order. */
    private String flow() {
        StringBuffer path = new StringBuffer();
        frames = new int[7 * 9];
        // tryLaunch gives the first piece the water enters, or null when none takes it; that piece
        // is then started from the start in the start's entry direction.
        BoardPiece last = start.tryLaunch();
        if (last == null) {
            return "";
        }
        last.startMove(start, start.entryDir);
        path.append(last.col).append(',').append(last.row);
        // Capped at 2000 frames so a flow that never stops cannot hang the test; it ends once no
        // piece is moving.
        for (int frame = 0; frame < 2000; frame++) {
            GameScreen.tick++;
            BoardPiece moving = null;
            // Only the first moving piece in list order is stepped each frame.
            for (int i = 0; i < GameScreen.pieces.size() && moving == null; i++) {
                BoardPiece piece = (BoardPiece) GameScreen.pieces.elementAt(i);
                moving = piece.moving ? piece : null;
            }
            if (moving == null) {
                break;
            }
            // A cell is added when a different piece starts moving, so a crossing passed twice
            // appears twice but a piece is never listed on consecutive frames.
            if (moving != last) {
                path.append(' ').append(moving.col).append(',').append(moving.row);
                last = moving;
            }
            frames[moving.col * 9 + moving.row]++;
            moving.update(true);
        }
        return path.toString();
    }

    private void assertWon(String path) {
        assertEquals(path, flow());
        assertTrue("won", GameScreen.levelWon);
        assertFalse("lost", GameScreen.levelLost);
    }

    private void assertLeaks(String path) {
        assertEquals(path, flow());
        assertTrue("lost", GameScreen.levelLost);
        assertTrue("leaking", GameScreen.leaking);
        assertFalse("won", GameScreen.levelWon);
    }

    @Test
    public void straightsAndCornersLeadTheWaterToTheEndAndScoreTenAPiece() {
        // start right -> straight -> corner down -> straight -> corner right -> corner up -> corner right -> end
        board(21, 0, 0, 0, 1, 0, 2, 2, 0, 1, 2, 1, 5, 2, 2, 3, 3, 2, 4, 3, 1, 25, 4, 1);
        // Seven cells are entered, the end included, for 7 x 10 = 70; filledCount counts the six
        // pipes before the end.
        assertWon("1,0 2,0 2,1 2,2 3,2 3,1 4,1");
        assertEquals(70, GameScreen.score);
        assertEquals(6, GameScreen.filledCount);
    }

    @Test
    public void aStraightTakesWaterOnlyAlongItsAxis() {
        board(21, 0, 0, 0, 1, 0, 1, 2, 0);
        // Kind 1 at 2,0 refuses the water from 1,0, so the flow stops after one cell and leaks.
        assertLeaks("1,0");
    }

    @Test
    public void oneWayStraightsPassOnlyTheirWay() {
        board(21, 0, 0, 6, 1, 0, 25, 2, 0);
        assertWon("1,0 2,0");
        emptyBoard();
        board(22, 2, 0, 7, 1, 0, 26, 0, 0);
        assertWon("1,0 0,0");
        emptyBoard();
        board(20, 0, 0, 8, 0, 1, 24, 0, 2);
        assertWon("0,1 0,2");
        emptyBoard();
        board(19, 0, 2, 9, 0, 1, 23, 0, 0);
        assertWon("0,1 0,0");
        // Each row holds a start kind, then a one-way kind and the cell where it sits against the
        // start's direction, so nothing is entered and flow returns "".
        int[][] wrongWay = {{21, 7, 2, 1}, {22, 6, 0, 1}, {20, 9, 1, 2}, {19, 8, 1, 0}};
        for (int[] each : wrongWay) {
            emptyBoard();
            board(each[0], 1, 1, each[1], each[2], each[3]);
            assertEquals("start " + each[0] + " into " + each[1], "", flow());
        }
    }

    @Test
    public void aCrossingIsPassedOncePerAxis() {
        // down through the crossing, round a loop, right through it again, into the end
        board(20, 1, 0, 10, 1, 1, 3, 1, 2, 5, 0, 2, 4, 0, 1, 25, 2, 1);
        // 1,1 appears twice, entered from above and then from the left after the loop; six entries
        // give 60.
        assertWon("1,1 1,2 0,2 0,1 1,1 2,1");
        assertEquals(60, GameScreen.score);
    }

    @Test
    public void junctionsTakeTheirFirstFreeExitRightLeftDownUpButNeverTheirClosedSide() {
        // per kind 13-16: the start feeding the junction at 3,4, and its exits in the order taken
        int[][] feeds = {{20, 3, 3}, {20, 3, 3}, {21, 2, 4}, {21, 2, 4}};
        // exitsOf lists each kind's exits in the order it takes them; sides are the four
        // neighbours of 3,4, each with the straight kind, 0 or 1, placed there.
        String[][] exitsOf = {{"2,4", "3,5"}, {"4,4", "3,5"}, {"4,4", "3,3"}, {"4,4", "3,5"}};
        int[][] sides = {{2, 4, 0}, {4, 4, 0}, {3, 3, 1}, {3, 5, 1}};
        for (int kind = 13; kind <= 16; kind++) {
            int[] feed = feeds[kind - 13];
            String[] exits = exitsOf[kind - 13];
            // taken counts how many of the first exits are left empty: for kind 13 with taken 1,
            // 2,4 stays empty and the path must start "3,4 3,5"; with taken equal to the count all
            // exits are empty.
            for (int taken = 0; taken <= exits.length; taken++) {
                emptyBoard();
                board(feed[0], feed[1], feed[2], kind, 3, 4);
                for (int[] side : sides) {
                    String cell = side[0] + "," + side[1];
                    boolean removed = false;
                    for (int i = 0; i < taken; i++) {
                        removed |= exits[i].equals(cell);
                    }
                    // The feeding start already fills one side, and the removed exits stay empty.
                    if (GameScreen.board[side[0]][side[1]] == null && !removed) {
                        put(side[2], side[0], side[1]);
                    }
                }
                String path = flow();
                if (taken < exits.length) {
                    assertTrue("junction " + kind + ": " + path, path.startsWith("3,4 " + exits[taken]));
                } else {
                    assertEquals("junction " + kind + " with no exit", "3,4", path);
                    // With no filled exit the water stops in the junction and leaks.
                    assertTrue(GameScreen.levelLost && GameScreen.leaking);
                }
            }
        }
    }

    @Test
    public void specialStraightsPassTheWaterAndElevenAndTwelveTakeTwiceAsLong() {
        board(21, 0, 0, 17, 1, 0, 11, 2, 0, 2, 3, 0, 18, 3, 1, 12, 3, 2, 24, 3, 3);
        assertWon("1,0 2,0 3,0 3,1 3,2 3,3");
        // a cell takes 14 to 16 frames at one step every 3 ticks, 26 to 31 at one every 6
        for (int cell : new int[] {1 * 9, 3 * 9 + 1}) {
            assertTrue("17/18: " + frames[cell], frames[cell] >= 14 && frames[cell] <= 16);
        }
        // 2,0 and 3,2 hold kinds 11 and 12.
        for (int cell : new int[] {2 * 9, 3 * 9 + 2}) {
            assertTrue("11/12: " + frames[cell], frames[cell] >= 26 && frames[cell] <= 31);
        }
    }

    @Test
    public void theEndWinsOnlyWithTheGoalMet() {
        board(21, 0, 0, 0, 1, 0, 0, 2, 0, 25, 3, 0);
        // The two pipes before the end meet a goal of 2 and win.
        GameScreen.goalCount = 2;
        assertWon("1,0 2,0 3,0");
        emptyBoard();
        board(21, 0, 0, 0, 1, 0, 0, 2, 0, 25, 3, 0);
        // The same path against a goal of 3 loses without a leak.
        GameScreen.goalCount = 3;
        assertEquals("1,0 2,0 3,0", flow());
        assertTrue(GameScreen.levelLost);
        assertFalse(GameScreen.levelWon || GameScreen.leaking);
    }

    @Test
    public void waterLeaksIntoAnEmptyCellAndAtTheBoardEdge() {
        // Nothing lies beyond kind 0 at 1,0, so the water leaks into the empty cell 2,0.
        board(21, 0, 0, 0, 1, 0);
        assertLeaks("1,0");
        emptyBoard();
        // From 6,6 downward the water passes 6,7 and 6,8, the last row, then leaks off the board.
        board(20, 6, 6, 1, 6, 7, 1, 6, 8);
        assertLeaks("6,7 6,8");
        emptyBoard();
        // The end kind 25 takes water from the left in the tests above but not from 3,1 above it,
        // so this leaks.
        board(20, 3, 0, 1, 3, 1, 25, 3, 2);
        assertLeaks("3,1");
    }

    @Test
    public void inSurvivorEachPieceAddsASecond() {
        GameScreen.gameMode = 1;
        GameScreen.timeLeft = 20;
        board(21, 0, 0, 0, 1, 0, 0, 2, 0, 25, 3, 0);
        assertWon("1,0 2,0 3,0");
        // Three cells entered, the end among them, add a second each: 20 + 3 = 23.
        assertEquals(23, GameScreen.timeLeft);
    }

    /** The counter shows the pipes the dry run (run on each placement) fills up to the end, the end piece not among them. */
    @Test
    public void theGoalCounterCountsThePipesOfAPathToTheEnd() {
        for (int goal = 2; goal <= 4; goal++) {
            emptyBoard();
            board(21, 0, 0, 0, 1, 0);
            // Sets the fields update reads for one placement at the cursor, 2,0, the one empty
            // cell between the pipe at 1,0 and the end at 3,0.
            GameScreen.startPiece = start;
            GameScreen.endPiece = put(25, 3, 0);
            GameScreen.startPos = new int[] {0, 0};
            GameScreen.endPos = new int[] {3, 0};
            GameScreen.mapData = new byte[63];
            GameScreen.pieceQueue = new int[] {0, 0};
            GameScreen.nextPieceType = GameScreen.pieceIndex = 0;
            GameScreen.goalCount = goal;
            GameScreen.gameMode = 2;
            GameScreen.timeLeft = 30;
            GameScreen.paused = GameScreen.showingIntro = GameScreen.flowing = GameScreen.queueEmpty = false;
            GameScreen.cursorX = 2;
            GameScreen.cursorY = 0;
            // With this key mask update places the queued kind 0 at the cursor, as the next assert
            // checks.
            Game.keysPressed = 0x10000;
            GameScreen.update();
            assertEquals(0, GameScreen.board[2][0].kind);
            // The dry run counts the pipes 1,0 and 2,0 but not the end, giving 2/2, 2/3 and 2/4.
            assertEquals("2/" + goal, GameScreen.goalText);
        }
    }
}
