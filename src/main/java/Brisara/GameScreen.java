/*
 * Runs the in-game part of a pipe-and-water puzzle on a 7 by 9 board: a stepped asset loader,
 * level setup, the per-frame play loop with its pause menus, and the level-complete and game-over
 * screens. All state lives in static fields, and each screen follows an init, update, paint and
 * close sequence driven from outside, where update returns -1 to stay and another number to ask
 * for a different screen. Setup runs initGame, then initLevel, then initMap, which builds mapData,
 * board and pieces from generated or resource data. simulateFlow then dry-runs the water to fill
 * filledCount and the flow fields that paint uses for the arrow. Random values come from a
 * 1024-entry pool refilled for each level.
 */
package Brisara;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Percent from 0 to 100 in steps of 5, raised once per updateLoading call; it picks the
     * loading step and also sets the bar fill.
     */
    public static int loadingProgress;
    /**
     * Start of the current one-second window; update sets framesThisSecond back to 0 each time
     * 1000 ms have passed since it, and that 0 is what takes one second off the clock.
     */
    public static long lastSecondTime;
    public static long currentTime;
    public static int framesThisSecond;
    public static Image menuHighlight;
    public static Image leftPanel;
    public static Image rightPanel;
    /**
     * Ten floor images indexed directly by mapData values 0 to 9; blocked cells (-1) reuse entry
     * 0.
     */
    public static Image[] tileImages;
    public static Image backgroundTile;
    public static Image loadingBar;
    /**
     * 27 images loaded from id 128 upward; drawQueue subtracts 128 from a piece's image id to
     * index them, and entries 25 and 26 are shared into hudImages.
     */
    public static Image[] pieceIcons;
    public static Image[] extraImages;
    /**
     * Slots 0 and 1 alias pieceIcons 25 and 26, slots 2 to 15 are ids 221 to 234; paint uses 2 for
     * the cursor, 3 and 4 for queue slots, 5 and 6 on the time bar, 7 behind the queue, 8 and 9 in
     * the top corners and 12 to 15 as flow arrows.
     */
    public static Image[] hudImages;
    public static Image[] effectImages;
    public static Image[] pieceFrames;
    public static Image[] decorImagesA;
    public static Image[] decorImagesB;
    /**
     * Four groups of four animation frames chosen by flow direction: from 0 for negative flowDirY,
     * 4 for positive flowDirY, 8 for negative flowDirX and 12 for positive flowDirX.
     */
    public static Image[] leakImages;
    public static Image loadingBackground;
    public static int digitWidth;
    public static int digitHeight;
    public static Image[] scrollArrows;
    /**
     * Label data for text ids 67 to 79, stored at id minus 67; drawLabel and labelWidth do that
     * subtraction, so only ids in that range may be passed. A language change sets it to null and
     * the settings screen rebuilds it.
     */
    public static int[][] labels;
    public static final int centerY = Game.screenHeight >> 1;
    /**
     * Read position in randomPool; it is taken modulo 1024, so the pool repeats after 1024 draws
     * until initRandom refills it.
     */
    public static int randomIndex;
    public static int[] randomPool;
    /**
     * True while water moves; simulateFlow sets it during its dry run, clears it again afterwards,
     * and returns at once if it is already true.
     */
    public static boolean flowing;
    public static int frameCounter;
    /**
     * Indexed [x][y] with x from 0 to 6 and y from 0 to 8; null marks an empty cell, and every
     * piece put here by this code is also added to pieces.
     */
    public static BoardPiece[][] board;
    public static BoardPiece startPiece;
    public static BoardPiece endPiece;
    /**
     * 63 floor bytes with cell (x, y) at x*9+y; -1 blocks placement and values 0 to 9 select a
     * tileImages entry.
     */
    public static byte[] mapData;
    /**
     * Type the next placement uses; refreshed from pieceQueue[pieceIndex] after each placement
     * press until the queue runs out.
     */
    public static int nextPieceType;
    /**
     * Every BoardPiece on the board, start and end included. Both the live flow and simulateFlow
     * step only the first moving piece found in list order, and drawPieces draws in this order.
     */
    public static Vector pieces;
    public static int pieceIndex;
    /**
     * Chooses between background tile ids 219 and 220; initMap sets it from the level.
     */
    public static int backgroundIndex;
    /**
     * Seconds on the countdown; update starts the water by itself when it reaches 0.
     */
    public static int timeLeft;
    /**
     * Pieces the water passes as counted by the latest dry run, the first launched piece included
     * and the end piece excluded.
     */
    public static int filledCount;
    public static int bestFilled;
    public static int bubbleFrame;
    /**
     * [x, y] cells of the start and end pieces; mirrorPosition changes these arrays in place.
     */
    public static int[] startPos;
    public static int[] endPos;
    // number of blocked tiles per difficulty stage
    private static final int[] BLOCKED_TILES;
    // pixel offsets for the bouncing flow arrow
    private static final int[] BOUNCE_OFFSETS;
    /**
     * Width of label 74 plus a 3 px gap, used as the x offset of the value drawn after that label.
     */
    public static int infoLabelWidth;
    public static Settings font;
    /**
     * 0, 1 or 2 as passed to initLevel. Mode 1 places start and end at random and makes the goal
     * whatever is filled; mode 2 uses a resource queue, has no running clock and lets placed
     * pieces be swapped back into the queue; mode 0 uses resource start and end with a random
     * queue.
     */
    public static int gameMode;
    /**
     * Upcoming piece types: 1024 random entries in modes 0 and 1, the level's own list in mode 2,
     * where reaching its end sets queueEmpty.
     */
    public static int[] pieceQueue;
    public static int goalCount;
    /**
     * Cached HUD strings rebuilt only by updateGoalText, addScore and addTime, so changing the
     * numbers directly leaves the display stale.
     */
    public static String goalText;
    public static String scoreText;
    public static String timeText;
    public static String levelText;
    /**
     * Cursor cell, kept within 0 to 6 and 0 to 8 by update.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * One-step cursor motion read from the keys this frame; update clears it at the start of each
     * play frame.
     */
    public static int moveX;
    public static int moveY;
    /**
     * update turns either flag into a 30-frame wait followed by a screen change; simulateFlow
     * clears both after its dry run, so a preview never ends the level.
     */
    public static boolean levelWon;
    public static boolean levelLost;
    /**
     * Once set, placement presses are ignored for the rest of the level.
     */
    public static boolean queueEmpty;
    /**
     * While set, paint draws the leak animation one cell past the flow head.
     */
    public static boolean leaking;
    public static boolean lostAtStart;
    /**
     * While true, update only counts frames and waits for a fire key after frame 30, and paint
     * shows paintIntro.
     */
    public static boolean showingIntro;
    /**
     * Play frame count that drives the animations; simulateFlow zeroes it for its run and restores
     * it afterwards.
     */
    public static int tick;
    private static Random random;
    /**
     * Zero-based level index; the HUD shows level + 1.
     */
    public static int level;
    public static int score;
    /**
     * Recomputed each frame while the win wait runs and added to score when the level-complete
     * screen is left.
     */
    public static int levelBonus;
    public static boolean stopSoundOnPause;
    public static boolean paused;
    /**
     * Pause sub-screen: 0 main list, 1 help topics, 2 settings, 3 language list, 4 confirmation, 5
     * scrolled help text.
     */
    public static int pauseScreen;
    /**
     * Row of the main pause list, 0 to 4; the confirmation screen reads it to know which action it
     * confirms.
     */
    public static int pauseSelection;
    public static int subSelection;
    public static Image[] flagImages;
    public static Image menuButton;
    /**
     * Label ids sit at even positions; paintPause reads pauseLabels[2*i] for row i.
     */
    public static int[] pauseLabels;
    public static int[] confirmLabels;
    public static int[] settingsLabels;
    public static int[] optionLabels;
    /**
     * Cell, piece type and direction at the head of the water as left by simulateFlow or
     * startWater; drawFlowArrow, the bubble and the leak animation draw from them.
     */
    public static int flowX;
    public static int flowY;
    public static int flowType;
    public static int flowDirX;
    public static int flowDirY;
    /**
     * Screen-sized prerender of background and floor built per level by createBackground; it may
     * be null if that failed.
     */
    public static Image backgroundImage;

    static {
        flowing = false;
        frameCounter = 0;
        pieceIndex = 0;
        backgroundIndex = 0;
        timeLeft = 0;
        filledCount = 0;
        bestFilled = 0;
        bubbleFrame = 0;
        BLOCKED_TILES = new int[]{0, 3, 5, 7, 9, 11};
        BOUNCE_OFFSETS = new int[]{-4, -2, -1, 0, -1, -2};
        infoLabelWidth = 0;
        goalCount = 0;
        // Gives "0/0" until a level sets the real counts.
        goalText = filledCount + "/" + goalCount;
        scoreText = "0";
        timeText = "60\"";
        levelText = " 0";
        cursorX = 0;
        cursorY = 0;
        moveX = 0;
        moveY = 0;
        levelWon = false;
        levelLost = false;
        queueEmpty = false;
        leaking = false;
        lostAtStart = false;
        showingIntro = false;
        // Seeded from the clock; initRandom replaces it at every level.
        random = new Random(System.currentTimeMillis());
        stopSoundOnPause = false;
        pauseLabels = new int[]{6, -1, 4, -5, 15, -2, 9, -3, 20, -4, 0, -1};
        confirmLabels = new int[]{36, 35};
        settingsLabels = new int[]{37, 10};
        optionLabels = new int[]{17, 53, 54, 55, 18};
    }

    /**
     * Prepares the in-game loading screen. The two loading images come from pack 1 and are loaded
     * before that pack is unloaded. A positive save state for the current mode resumes the stored
     * level and score from slot 3 + gameMode; otherwise play starts at level 0 with score 0.
     * Always returns true.
     */
    public static boolean initLoading() {
        MenuScreen.menuTable[1][MenuScreen.menuTable[1].length - 3] = 0;
        SoundManager.stop(0);
        SoundManager.release(0);
        ResourceLoader.unloadPack(3);
        font = Game.textRenderer;
        loadingBar = Game.loadImage(262, 1);
        loadingBackground = Game.loadImage(261, 1);
        ResourceLoader.unloadPack(1);
        loadingProgress = 0;
        Game.setSoftKeys(false, false);
        score = 0;
        int saveState = GameState.getSaveState(Game.gameMode);
        System.out.println("restoreGame = " + saveState);
        if (saveState > 0) {
            level = GameState.loadLevel(3 + Game.gameMode);
            score = GameState.loadScore(3 + Game.gameMode);
        } else {
            level = 0;
        }
        ResourceLoader.readData(11, 0);
        return true;
    }

    public static void closeLoading() {
        System.out.println("close ingame loading");
        loadingBackground = null;
        loadingBar = null;
        System.gc();
    }

    /**
     * Loads count consecutive resource ids starting at firstId from one pack; for example
     * loadImages(128, 27, 0) takes ids 128 to 154.
     */
    private static Image[] loadImages(int firstId, int count, int pack) {
        Image[] images = new Image[count];
        for (int index = 0; index < images.length; index++) {
            images[index] = Game.loadImage(firstId + index, pack);
        }
        return images;
    }

    /**
     * Does one loading step per call: loadingProgress picks the step, then rises by 5, so the 20th
     * call reaches 100 and returns 8 while every earlier call returns -1. Steps 30 and 50 to 95
     * load nothing and only pace the bar. Each image group loads only while still null, so a later
     * run reuses what is cached, but the background tile and scroll arrows are loaded again every
     * time.
     */
    public static int updateLoading() {
        System.out.println("loading :" + loadingProgress);
        switch (loadingProgress) {
            case 0:
                if (labels == null) {
                    labels = new int[13][];
                    for (int index = 0; index < 13; index++) {
                        labels[index] = Game.instance.getLabelData(67 + index);
                    }
                }
                // Needs both labels, filled just above, and font, set by initLoading.
                infoLabelWidth = labelWidth(74) + 3;
                break;
            case 5:
                if (leftPanel == null) {
                    leftPanel = Game.loadImage(127, 0);
                }
                if (rightPanel == null) {
                    rightPanel = Game.loadImage(125, 0);
                }
                break;
            case 10:
                if (pieceIcons == null) {
                    pieceIcons = loadImages(128, 27, 0);
                }
                if (hudImages == null) {
                    hudImages = new Image[16];
                    // Two HUD slots point at the last two piece icons instead of loading their own
                    // copies.
                    hudImages[0] = pieceIcons[25];
                    hudImages[1] = pieceIcons[26];
                    for (int index = 0; index < 14; index++) {
                        hudImages[index + 2] = Game.loadImage(221 + index, 0);
                    }
                }
                break;
            case 15:
                if (pieceFrames == null) {
                    pieceFrames = loadImages(155, 22, 0);
                }
                if (decorImagesA == null) {
                    decorImagesA = loadImages(177, 5, 0);
                    decorImagesB = loadImages(182, 5, 0);
                }
                break;
            case 20:
                if (tileImages == null) {
                    tileImages = loadImages(247, 10, 0);
                }
                // The old tile reference is cleared and gc requested before loading, so the
                // previous image can be reclaimed first.
                backgroundTile = null;
                System.gc();
                backgroundTile = loadImages(219 + backgroundIndex, 1, 0)[0];
                break;
            case 25:
                if (effectImages == null) {
                    effectImages = loadImages(235, 3, 0);
                }
                break;
            case 35:
                if (leakImages == null) {
                    leakImages = loadImages(187, 16, 0);
                }
                break;
            case 40:
                if (extraImages == null) {
                    extraImages = loadImages(203, 16, 0);
                }
                break;
            case 45:
                scrollArrows = new Image[2];
                scrollArrows[0] = Game.loadImage(273, 3);
                scrollArrows[1] = Game.loadImage(274, 3);
                break;
            default:
                break;
        }
        loadingProgress += 5;
        // Exact equality is enough because the value only moves from 0 in steps of 5.
        if (loadingProgress == 100) {
            return 8;
        }
        return -1;
    }

    /**
     * The fill width is loadingProgress percent of barWidth, e.g. progress 40 on a 120 px bar
     * gives 48 px. Two stacked rects of different heights and colours form the outline and the
     * inner fill, and label 1 sits centred just above the bar.
     */
    public static void paintLoading(Graphics graphics) {
        int barY = Game.screenHeight - 20;
        int barWidth = loadingBar.getWidth() - 20;
        int height = loadingBar.getHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        if (loadingBackground != null) {
            graphics.drawImage(loadingBackground, 0, 0, 20);
        }
        graphics.drawImage(loadingBar, (Game.screenWidth - barWidth) / 2, barY, 20);
        graphics.setColor(50425);
        graphics.fillRect((Game.screenWidth - barWidth) / 2, barY + 2, loadingProgress * barWidth / 100, height - 4);
        graphics.setColor(2067162);
        graphics.fillRect((Game.screenWidth - barWidth) / 2, barY + 3, loadingProgress * barWidth / 100, height - 6);
        Game.textRenderer.drawLabel(graphics, Game.instance.getLabelData(1), Game.screenWidth >> 1, barY - 4, 33);
    }

    public static void dispose() {
        clean();
    }

    /**
     * Resets the frame counters and plays sound 121; an exception from the soft keys or the sound
     * is swallowed, so the screen still opens.
     */
    public static boolean initGameOver() {
        try {
            frameCounter = 0;
            tick = 0;
            Game.setSoftKeys(true, false);
            playSoundWithLog(121);
        } catch (Exception e) {}
        return true;
    }

    public static void closeGameOver() {
        frameCounter = 0;
        pieces = null;
        System.gc();
    }

    /**
     * frameCounter rises before the test, so the 30th call returns 12 and the earlier ones return
     * -1.
     */
    public static int updateGameOver() {
        frameCounter++;
        if (frameCounter < 30) {
            return -1;
        }
        return 12;
    }

    /**
     * labelId must be from 67 to 79, the range kept in labels.
     */
    private static void drawLabel(Graphics graphics, int labelId, int x, int y, int anchor) {
        font.drawLabel(graphics, labels[labelId - 67], x, y, anchor);
    }

    private static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        font.drawString(graphics, text, x, y, anchor);
    }

    private static int labelWidth(int labelId) {
        return font.labelWidth(labels[labelId - 67], labels[labelId - 67].length);
    }

    /**
     * After the panels slide in, shows the text at labels index 1 and a blinking reason: label 69
     * when the water leaked, otherwise label 70 if fewer pieces were filled than the goal. The
     * reason is visible on 2 of every 5 frames.
     */
    public static void paintGameOver(Graphics graphics) {
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
        drawPanels(graphics, frameCounter, 8);
        if (frameCounter > 8) {
            Game.textRenderer.setText(labels[1], 3, 3 + (Game.screenWidth >> 1));
            Game.textRenderer.drawText(graphics, Game.screenWidth >> 2, centerY - (leftPanel.getHeight() >> 1) + 8, false);
            if (frameCounter % 5 < 2) {
                if (leaking) {
                    drawLabel(graphics, 69, 3, centerY + 20, 6);
                    // Returning here keeps a leak from also showing the goal message.
                    return;
                }
                if (filledCount < goalCount) {
                    drawLabel(graphics, 70, 3, centerY + 20, 6);
                }
            }
        }
    }

    /**
     * Loads the text at labels index 0 into the renderer once; paintLevelComplete draws it each
     * frame.
     */
    public static boolean initLevelComplete() {
        try {
            frameCounter = 0;
            playSoundWithLog(120);
            Game.textRenderer.setText(labels[0], 3, 3 + (Game.screenWidth >> 1));
            Game.setSoftKeys(true, false);
        } catch (Exception e) {}
        return true;
    }

    public static void closeLevelComplete() {
        SoundManager.stop(0);
        SoundManager.release(0);
        Settings.reset();
        frameCounter = 0;
        System.gc();
    }

    /**
     * On a fire key (mask 0x30020) moves to the next level and adds levelBonus. Demo mode switches
     * the menu to screen 0 and returns 17. Past index 40 the level steps back to 40 and 11 is
     * returned; otherwise 8, the same value updateLoading gives when it finishes.
     */
    public static int updateLevelComplete() {
        frameCounter++;
        if ((Game.keysPressed & 0x30020) != 0) {
            level++;
            score += levelBonus;
            if (Game.demoMode) {
                MenuScreen.setCurrentScreen(0);
                return 17;
            }
            if (level >= 41) {
                level--;
                return 11;
            }
            return 8;
        }
        return -1;
    }

    // slides the side panels in during the first frames
    private static void drawPanels(Graphics graphics, int frame, int frames) {
        // Example with screenWidth 176 and 8 frames: the step is 22, so frame 0 has offset 176
        // with both panels off screen and frame 4 has offset 88. Anchors 6 and 10 centre each
        // panel vertically on centerY, one left-aligned at the left edge and one right-aligned at
        // the right edge.
        if (frame < frames) {
            int offset = Game.screenWidth - Game.screenWidth / frames * frame;
            graphics.drawImage(leftPanel, 0 - offset, centerY, 6);
            graphics.drawImage(rightPanel, Game.screenWidth + offset, centerY, 10);
            return;
        }
        graphics.drawImage(leftPanel, 0, centerY, 6);
        graphics.drawImage(rightPanel, Game.screenWidth, centerY, 10);
    }

    public static void paintLevelComplete(Graphics graphics) {
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
        drawPanels(graphics, frameCounter, 8);
        if (frameCounter > 8) {
            Game.textRenderer.drawText(graphics, Game.screenWidth >> 2, centerY - (leftPanel.getHeight() >> 1) + 8, false);
            drawLabel(graphics, 78, 3, centerY + 20, 6);
            drawString(graphics, " " + goalText, 3 + labelWidth(78), centerY + 20, 6);
        }
    }

    /**
     * Starts a level: initLevel builds the board, simulateFlow computes the first preview, and
     * addScore(0) and addTime(0) refresh the cached strings without changing the values. Keys are
     * cleared so a press from the previous screen does not act in play. Level and score are saved
     * at the start of each level. Four sounds are loaded and 121 plays; sound failures are
     * ignored.
     */
    public static boolean initGame() {
        System.out.println("initingame");
        paused = false;
        Game.setSoftKeys(true, true);
        lastSecondTime = System.currentTimeMillis();
        framesThisSecond = 0;
        tick = 0;
        levelBonus = 0;
        initLevel(Game.gameMode, 0);
        simulateFlow();
        addScore(0);
        addTime(0);
        levelText = " " + (level + 1);
        Game.keysHeld = 0;
        Game.keysPressed = 0;
        Game.textRenderer.setText(labels[1], 3, 3 + (Game.screenWidth >> 1));
        GameState.save(level, score, Game.gameMode);
        try {
            SoundManager.stop(0);
            SoundManager.release(0);
            SoundManager.load(121);
            SoundManager.load(123);
            SoundManager.load(122);
            SoundManager.load(119);
            playSound(121);
        } catch (Exception e) {}
        System.out.println("inited");
        return true;
    }

    /**
     * In mode 1 the goal follows whatever is filled, so only the count is shown; other modes show
     * filled over goal, e.g. "4/12". filledCount is first raised to bestFilled if that is larger.
     */
    public static final void updateGoalText() {
        if (gameMode == 1) {
            goalCount = filledCount;
        }
        if (bestFilled > filledCount) {
            filledCount = bestFilled;
        }
        if (gameMode == 1) {
            goalText = "" + filledCount;
            return;
        }
        goalText = filledCount + "/" + goalCount;
    }

    public static final void addScore(int amount) {
        score += amount;
        scoreText = "" + score;
    }

    /**
     * A zero argument only refreshes the text, as initGame uses it.
     */
    public static final void addTime(int seconds) {
        timeLeft += seconds;
        timeText = timeLeft + "\"";
    }

    /**
     * Draws from 0 up to 73*length, divides by 73 and wraps with % length; for 4 values the draw
     * lies in 0 to 291 and dividing gives 0 to 3. values must not be empty, or nextRandom divides
     * by zero.
     */
    private static final int pickRandom(byte[] values) {
        int length = values.length;
        return values[nextRandom(0, length * 73) / 73 % length];
    }

    private static final void swap(int[] values, int first, int second) {
        int temp = values[first];
        values[first] = values[second];
        values[second] = temp;
    }

    /**
     * Makes values.length swaps of two random positions in place, and a swap may pick the same
     * position twice; the same array is returned.
     */
    private static final int[] shuffle(int[] values) {
        for (int index = 0; index < values.length; index++) {
            swap(values, nextRandom(0, values.length), nextRandom(0, values.length));
        }
        return values;
    }

    // mirrors a 7x9 map along either axis
    private static final byte[] mirrorMap(byte[] map, boolean mirrorX, boolean mirrorY) {
        // The map holds 7 groups of 9 bytes, one per x with y inside, matching x*9+y. mirrorX
        // reverses the group order, so group 0 (bytes 0 to 8) lands at offset 54; mirrorY reverses
        // each group, reading the X-mirrored copy when both are set. Each flip writes a new array,
        // so the input is left as it was, and with neither flag the input itself is returned.
        byte[] rowsMirrored = map;
        byte[] result = map;
        if (mirrorX) {
            System.out.println("miror X");
            rowsMirrored = new byte[map.length];
            for (int row = 0; row < 7; row++) {
                System.arraycopy(map, row * 9, rowsMirrored, (7 - row - 1) * 9, 9);
            }
            map = rowsMirrored;
            result = rowsMirrored;
        }
        if (mirrorY) {
            System.out.println("miror Y");
            result = new byte[map.length];
            for (int row = 0; row < 7; row++) {
                for (int column = 0; column < 9; column++) {
                    result[column + row * 9] = rowsMirrored[row * 9 + (8 - column)];
                }
            }
        }
        return result;
    }

    /**
     * Changes the array in place as well as returning it; (1, 2) mirrored on both axes becomes (5,
     * 6), matching mirrorMap.
     */
    private static final int[] mirrorPosition(int[] position, boolean mirrorX, boolean mirrorY) {
        if (mirrorX) {
            position[0] = 6 - position[0];
        }
        if (mirrorY) {
            position[1] = 8 - position[1];
        }
        return position;
    }

    /**
     * A y flip swaps 19 and 20, the two types initMap gives a vertical axis; an x flip swaps 21
     * and 22, the horizontal ones. Other values pass through.
     */
    private static final int mirrorStartType(int type, boolean mirrorX, boolean mirrorY) {
        int result = type;
        if (mirrorY) {
            switch (type) {
                case 19:
                    result = 20;
                    break;
                case 20:
                    result = 19;
                    break;
                default:
                    break;
            }
        }
        if (mirrorX) {
            switch (result) {
                case 21:
                    result = 22;
                    break;
                case 22:
                    result = 21;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * The same pairing for end types: 23 and 24 swap on a y flip, 25 and 26 on an x flip.
     */
    private static final int mirrorEndType(int type, boolean mirrorX, boolean mirrorY) {
        int result = type;
        if (mirrorY) {
            switch (type) {
                case 23:
                    result = 24;
                    break;
                case 24:
                    result = 23;
                    break;
                default:
                    break;
            }
        }
        if (mirrorX) {
            switch (result) {
                case 25:
                    result = 26;
                    break;
                case 26:
                    result = 25;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    // turns a start piece that would point off the board
    private static final int fixStartType(int type, int[] position) {
        // Only edge cells are tested: type 22 in column 0 or 21 in column 6 takes its x mirror,
        // and 19 in row 0 or 20 in row 8 its y mirror. A given type can match only one of the two
        // tests.
        if (position[0] == 0 && type == 22 || position[0] == 6 && type == 21) {
            return mirrorStartType(type, true, false);
        }
        if (position[1] == 0 && type == 19 || position[1] == 8 && type == 20) {
            return mirrorStartType(type, false, true);
        }
        return type;
    }

    /**
     * Rewrites group codes in place: an x flip swaps 2 and 4, 3 and 5, 6 and 7; a y flip swaps 2
     * and 3, 4 and 5, 8 and 9. Both apply in that order, so with both flips 2 ends as 5. Codes
     * outside 2 to 9 are unchanged.
     */
    private static final int[] mirrorQueue(int[] queue, boolean mirrorX, boolean mirrorY) {
        for (int index = 0; index < queue.length; index++) {
            if (mirrorX) {
                switch (queue[index]) {
                    case 2:
                        queue[index] = 4;
                        break;
                    case 3:
                        queue[index] = 5;
                        break;
                    case 4:
                        queue[index] = 2;
                        break;
                    case 5:
                        queue[index] = 3;
                        break;
                    case 6:
                        queue[index] = 7;
                        break;
                    case 7:
                        queue[index] = 6;
                        break;
                    default:
                        break;
                }
            }
            if (mirrorY) {
                switch (queue[index]) {
                    case 2:
                        queue[index] = 3;
                        break;
                    case 3:
                        queue[index] = 2;
                        break;
                    case 4:
                        queue[index] = 5;
                        break;
                    case 5:
                        queue[index] = 4;
                        break;
                    case 8:
                        queue[index] = 9;
                        break;
                    case 9:
                        queue[index] = 8;
                        break;
                    default:
                        break;
                }
            }
        }
        return queue;
    }

    // replaces group codes with a random piece type of that group
    private static final int[] resolveQueue(int[] queue) {
        // initMap runs it after mirrorQueue, which works on the group codes. Each code from 2 to 9
        // maps to one BoardPiece group array, and any other value is left as it is.
        for (int index = 0; index < queue.length; index++) {
            switch (queue[index]) {
                case 2:
                    queue[index] = pickRandom(BoardPiece.PIECE_GROUP_2);
                    break;
                case 3:
                    queue[index] = pickRandom(BoardPiece.PIECE_GROUP_3);
                    break;
                case 4:
                    queue[index] = pickRandom(BoardPiece.PIECE_GROUP_4);
                    break;
                case 5:
                    queue[index] = pickRandom(BoardPiece.PIECE_GROUP_5);
                    break;
                case 6:
                    queue[index] = pickRandom(BoardPiece.PIECE_GROUP_6);
                    break;
                case 7:
                    queue[index] = pickRandom(BoardPiece.PIECE_GROUP_7);
                    break;
                case 8:
                    queue[index] = pickRandom(BoardPiece.PIECE_GROUP_8);
                    break;
                case 9:
                    queue[index] = pickRandom(BoardPiece.PIECE_GROUP_9);
                    break;
                default:
                    break;
            }
        }
        return queue;
    }

    private static final byte[] generateMap(int levelNumber) {
        // Every cell gets 1 to 3, then 1 or 2 cells become 4, 0 to 3 cells get 5 to 7, and
        // BLOCKED_TILES[stage] cells become -1. Positions are drawn independently, so later steps
        // can overwrite earlier ones and the counts are upper bounds. stage is level / 5 up to 5;
        // level 12 gives stage 2 and at most 5 blocked cells, and level 25 onward uses stage 5.
        byte[] map = new byte[63];
        int stage = levelNumber < 30 ? levelNumber / 5 : 5;
        int blockedCount = BLOCKED_TILES[stage];
        for (int index = 0; index < map.length; index++) {
            map[index] = (byte) nextRandom(1, 4);
        }
        int tileCount = nextRandom(1, 3);
        for (int index = 0; index < tileCount; index++) {
            map[nextRandom(0, map.length)] = 4;
        }
        int specialCount = nextRandom(0, 4);
        for (int index = 0; index < specialCount; index++) {
            map[nextRandom(0, map.length)] = (byte) nextRandom(5, 8);
        }
        for (int index = 0; index < blockedCount; index++) {
            map[nextRandom(0, map.length)] = -1;
        }
        return map;
    }

    // removes blocked tiles around the start and end pieces
    private static void clearAround(int[] start, int[] end) {
        // Each 3 by 3 window is clamped to the board, so start (0, 4) covers x 0 to 1 and y 3 to
        // 5, and blocked cells inside become plain 1 to 3 tiles. The start and end cells
        // themselves are always redrawn as 1 to 3, even from a special tile. It reads mapData, so
        // it must run after the map is assigned.
        int startLeft = start[0] > 0 ? start[0] - 1 : start[0];
        int startRight = start[0] < 6 ? start[0] + 1 : start[0];
        int startTop = start[1] > 0 ? start[1] - 1 : start[1];
        int startBottom = start[1] < 8 ? start[1] + 1 : start[1];
        int endLeft = end[0] > 0 ? end[0] - 1 : end[0];
        int endRight = end[0] < 6 ? end[0] + 1 : end[0];
        int endTop = end[1] > 0 ? end[1] - 1 : end[1];
        int endBottom = end[1] < 8 ? end[1] + 1 : end[1];
        for (int x = startLeft; x <= startRight; x++) {
            for (int y = startTop; y <= startBottom; y++) {
                if (mapData[x * 9 + y] == -1) {
                    mapData[x * 9 + y] = (byte) nextRandom(1, 4);
                }
            }
        }
        for (int x = endLeft; x <= endRight; x++) {
            for (int y = endTop; y <= endBottom; y++) {
                if (mapData[x * 9 + y] == -1) {
                    mapData[x * 9 + y] = (byte) nextRandom(1, 4);
                }
            }
        }
        mapData[start[0] * 9 + start[1]] = (byte) nextRandom(1, 4);
        mapData[end[0] * 9 + end[1]] = (byte) nextRandom(1, 4);
    }

    private static void initMap(int mode) {
        startPos = new int[2];
        endPos = new int[2];
        backgroundIndex = level / 3 % 2;
        pieces = new Vector();
        // Each flag is true for draws 514 to 1020 out of 0 to 1020, a bit under half; only the
        // mode 2 branch applies them.
        boolean mirrorX = nextRandom(0, 1021) > 513;
        boolean mirrorY = nextRandom(0, 1021) > 513;
        board = new BoardPiece[7][9];
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 9; y++) {
                board[x][y] = null;
            }
        }
        int startType;
        int endType;
        switch (mode) {
            case 1:
                {
                    // Start type, start cell and end type are fully random; fixStartType later
                    // turns the start away from an edge it faces, while the end type is not
                    // adjusted.
                    int randomStartType = nextRandom(19, 23);
                    endType = nextRandom(23, 27);
                    endPos[0] = startPos[0] = nextRandom(0, 7);
                    endPos[1] = startPos[1] = nextRandom(0, 9);
                    // End starts equal to start, so the loop always runs at least once; it redraws
                    // the end from x 1 to 5 and y 1 to 7 until it lies outside the 3 by 3 block
                    // around the start.
                    while (endPos[0] == startPos[0] && endPos[1] == startPos[1]
                            || Math.abs(endPos[0] - startPos[0]) < 2 && Math.abs(endPos[1] - startPos[1]) < 2) {
                        endPos[0] = nextRandom(1, 6);
                        endPos[1] = nextRandom(1, 8);
                    }
                    mapData = generateMap(level);
                    clearAround(startPos, endPos);
                    startType = fixStartType(randomStartType, startPos);
                    // Stays 0 here; in mode 1 updateGoalText makes it follow filledCount.
                    goalCount = 0;
                    pieceQueue = new int[1024];
                    for (int index = 0; index < 1024; index++) {
                        // Random types from 0 to 18.
                        pieceQueue[index] = nextRandom(0, 19);
                    }
                    break;
                }
            case 2:
                {
                    int levelIndex;
                    // Picks a resource level from a band that moves with the level; level 12 draws
                    // from 7 to 15, bands overlap, and from level 25 indexes 30 to 40 are used.
                    if (level < 5) {
                        levelIndex = nextRandom(0, 7);
                    } else if (level < 10) {
                        levelIndex = nextRandom(7, 12);
                    } else if (level < 15) {
                        levelIndex = nextRandom(7, 16);
                    } else if (level < 20) {
                        levelIndex = nextRandom(13, 20);
                    } else if (level < 25) {
                        levelIndex = nextRandom(20, 30);
                    } else {
                        levelIndex = nextRandom(30, 41);
                    }
                    byte[] levelData;
                    // From level 10 the layout and map come from ids 12 + i and 53 + i, earlier
                    // from 106 + i and 94 + i. Layout bytes are start type, start x, start y, end
                    // type, end x, end y, then the queue codes.
                    if (level >= 10) {
                        levelData = ResourceLoader.readData(12 + levelIndex, 0);
                        mapData = ResourceLoader.readData(53 + levelIndex, 0);
                    } else {
                        levelData = ResourceLoader.readData(106 + levelIndex, 0);
                        mapData = ResourceLoader.readData(94 + levelIndex, 0);
                        System.out.println("current level = " + level);
                        System.out.println("random level = " + levelIndex);
                        System.out.println("levelData.length = " + levelData.length);
                        System.out.println("mapData.length = " + mapData.length);
                    }
                    startType = mirrorStartType(levelData[0], mirrorX, mirrorY);
                    startPos[0] = levelData[1];
                    startPos[1] = levelData[2];
                    startPos = mirrorPosition(startPos, mirrorX, mirrorY);
                    endType = mirrorEndType(levelData[3], mirrorX, mirrorY);
                    endPos[0] = levelData[4];
                    endPos[1] = levelData[5];
                    endPos = mirrorPosition(endPos, mirrorX, mirrorY);
                    // The goal equals the number of queue codes, e.g. a 20-byte layout gives 14.
                    goalCount = levelData.length - 6;
                    pieceQueue = new int[goalCount];
                    for (int index = 0; index < goalCount; index++) {
                        pieceQueue[index] = levelData[6 + index];
                    }
                    mapData = mirrorMap(mapData, mirrorX, mirrorY);
                    generateMap(level);
                    // Every positive floor value becomes 1, so mode 2 keeps only plain floor, 0
                    // and blocked (-1) cells from the resource map.
                    for (int index = 0; index < mapData.length; index++) {
                        if (mapData[index] > 0) {
                            mapData[index] = 1;
                        }
                    }
                    // Codes are mirrored while still group codes, then turned into concrete types,
                    // then shuffled.
                    pieceQueue = mirrorQueue(pieceQueue, mirrorX, mirrorY);
                    pieceQueue = resolveQueue(pieceQueue);
                    pieceQueue = shuffle(pieceQueue);
                    break;
                }
            default:
                {
                    // Start and end come from layout 12 + level % 41, so level 45 uses id 16, but
                    // the floor is generated and the queue random; goalCount still comes from the
                    // layout length.
                    byte[] levelData = ResourceLoader.readData(12 + level % 41, 0);
                    mapData = generateMap(level);
                    startType = levelData[0];
                    startPos[0] = levelData[1];
                    startPos[1] = levelData[2];
                    endType = levelData[3];
                    endPos[0] = levelData[4];
                    endPos[1] = levelData[5];
                    clearAround(startPos, endPos);
                    goalCount = levelData.length - 6;
                    pieceQueue = new int[1024];
                    for (int index = 0; index < 1024; index++) {
                        pieceQueue[index] = nextRandom(0, 19);
                    }
                    break;
                }
        }
        // Start and end enter both board and pieces, start first, so pieces placed later come
        // after them in the list.
        board[startPos[0]][startPos[1]] = startPiece = new BoardPiece(startType, startPos[0], startPos[1]);
        pieces.addElement(board[startPos[0]][startPos[1]]);
        board[endPos[0]][endPos[1]] = endPiece = new BoardPiece(endType, endPos[0], endPos[1]);
        pieces.addElement(board[endPos[0]][endPos[1]]);
        pieceIndex = 0;
        filledCount = 0;
        bestFilled = 0;
        // pieceQueue must have at least one entry here.
        nextPieceType = pieceQueue[0];
        // BoardPiece col is the x index and row the y index, matching board[col][row].
        flowX = startPiece.col;
        flowY = startPiece.row;
        flowType = startPiece.kind;
        // Gives the flow an axis for the start types. simulateFlow then sets the actual direction
        // from the start piece's dirX/dirY.
        switch (flowType) {
            case 19:
            case 20:
                flowDirX = 0;
                flowDirY = 1;
                break;
            case 21:
            case 22:
                flowDirX = 1;
                flowDirY = 0;
                break;
            default:
                break;
        }
        updateGoalText();
        System.gc();
        System.out.println("initmap done.");
    }

    // runs the water through the current board to count connected pieces
    private static void simulateFlow() {
        // Skipped while live water runs, so a placement during the flow leaves filledCount and the
        // flow fields as they were.
        if (flowing) {
            return;
        }
        // tick is zeroed for the run and restored at the end, leaving the frame count unchanged
        // for paint.
        int savedTick = tick;
        filledCount = 0;
        tick = 0;
        flowX = startPiece.col;
        flowY = startPiece.row;
        flowType = startPiece.kind;
        // tryLaunch gives the first piece the water enters, or null when none connects; with null
        // the loop below never runs, filledCount stays 0 and the flow fields keep the start piece
        // and its direction.
        BoardPiece current = board[startPos[0]][startPos[1]].tryLaunch();
        flowDirX = board[startPos[0]][startPos[1]].dirX;
        flowDirY = board[startPos[0]][startPos[1]].dirY;
        if (current != null) {
            current.startMove(startPiece, startPiece.entryDir);
            flowing = true;
            filledCount = 1;
        }
        // Each pass steps only the first moving piece in list order with update(false) and then
        // rescans from the top; the run ends on a pass that finds none moving. A piece stepped
        // again while it is still current is not recounted and the end piece never is, so start,
        // three pipes and end give filledCount 3.
        while (flowing) {
            boolean advanced = false;
            int index = 0;
            while (index < pieces.size()) {
                BoardPiece piece = (BoardPiece) pieces.elementAt(index);
                if (!piece.moving) {
                    index++;
                    continue;
                }
                piece.update(false);
                if (!piece.equals(current) && !piece.equals(endPiece)) {
                    filledCount++;
                }
                current = piece;
                // The flow fields follow the piece just stepped, so after the run they mark where
                // the water stopped, which drawFlowArrow shows.
                flowX = piece.col;
                flowY = current.row;
                flowDirX = current.dirX;
                flowDirY = current.dirY;
                flowType = current.kind;
                advanced = true;
                break;
            }
            if (!advanced) {
                flowing = false;
            }
        }
        // The end piece is not counted as a filled piece, so the end checks the goal against the
        // pipes alone, as the live run does.
        if (levelWon) {
            // Reaching the end in the dry run only plays sound 119; the flags are cleared right
            // after, so the level does not end until the live water gets there.
            try {
                playSound(119);
            } catch (Exception e) {}
        }
        levelLost = false;
        levelWon = false;
        flowing = false;
        lostAtStart = false;
        tick = savedTick;
        // Every piece is replaced by a fresh one of the same kind and cell, dropping whatever
        // state the dry run left in it; startPiece and endPiece are repointed to their new objects
        // because the code compares pieces against them.
        for (int index = 0; index < pieces.size(); index++) {
            BoardPiece piece = (BoardPiece) pieces.elementAt(index);
            if (piece.equals(startPiece)) {
                board[piece.col][piece.row] = new BoardPiece(piece.kind, piece.col, piece.row);
                startPiece = board[piece.col][piece.row];
                pieces.setElementAt(board[piece.col][piece.row], index);
            } else if (piece.equals(endPiece)) {
                board[piece.col][piece.row] = new BoardPiece(piece.kind, piece.col, piece.row);
                endPiece = board[piece.col][piece.row];
                pieces.setElementAt(board[piece.col][piece.row], index);
            } else {
                board[piece.col][piece.row] = new BoardPiece(piece.kind, piece.col, piece.row);
                pieces.setElementAt(board[piece.col][piece.row], index);
            }
        }
    }

    /**
     * Resets the per-level flags, centres the cursor on (3, 4), builds the map and prerenders the
     * background. initRandom must come before initMap so the map draws from the new pool, and
     * initMap before createBackground, which draws mapData.
     */
    private static void initLevel(int mode, int option) {
        levelWon = false;
        levelLost = false;
        queueEmpty = false;
        leaking = false;
        lostAtStart = false;
        frameCounter = 0;
        bubbleFrame = 0;
        gameMode = mode;
        initRandom();
        cursorX = 3;
        cursorY = 4;
        flowing = false;
        initMap(mode);
        backgroundImage = createBackground();
        // Mode 0 gets 60 s and mode 1 gets 60 minus 5 per level, e.g. level 6 gets 30; mode 2
        // keeps its previous value. The floor of 20 then applies to every mode: level 9 in mode 1
        // (15) gets 20, and in mode 2, where the clock never counts down, the automatic start at 0
        // cannot fire.
        switch (gameMode) {
            case 0:
                timeLeft = 60;
                break;
            case 1:
                timeLeft = 60 - level * 5;
                break;
            default:
                break;
        }
        if (timeLeft <= 20) {
            timeLeft = 20;
        }
        showingIntro = true;
        System.gc();
    }

    /**
     * Launches the live flow after playing sound 123 in the same try block. If nothing connects to
     * the start, the level is lost at once and the flow fields point at the start piece, so paint
     * draws the leak beside it.
     */
    private static void startWater() {
        try {
            playSound(123);
            System.out.println("startWater");
            BoardPiece next = board[startPos[0]][startPos[1]].tryLaunch();
            if (next != null) {
                next.startMove(startPiece, startPiece.entryDir);
                flowing = true;
                return;
            }
            System.out.println("Loose from start");
            lostAtStart = true;
            flowX = board[startPos[0]][startPos[1]].col;
            flowY = board[startPos[0]][startPos[1]].row;
            flowDirX = board[startPos[0]][startPos[1]].dirX;
            flowDirY = board[startPos[0]][startPos[1]].dirY;
            leaking = true;
            levelLost = true;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * New seed and 1024 pool values with negatives negated; randomIndex restarts at 0, so each
     * level draws a fresh sequence.
     */
    private static void initRandom() {
        randomPool = new int[1024];
        random = new Random(System.currentTimeMillis());
        for (int index = 0; index < 1024; index++) {
            randomPool[index] = random.nextInt();
            randomPool[index] = randomPool[index] < 0 ? randomPool[index] * -1 : randomPool[index];
        }
        randomIndex = 0;
    }

    // next value in [min, max) from the precomputed pool
    private static int nextRandom(int min, int max) {
        // For example nextRandom(19, 23) with a pool value of 10 gives 19 + 10 % 4 = 21. max must
        // be greater than min, since their difference is the divisor.
        return min + randomPool[randomIndex++ % 1024] % (max - min);
    }

    /**
     * Drops the board data only; images stay loaded for the next level.
     */
    public static void closeIngame() {
        SoundManager.stop(0);
        SoundManager.release(0);
        pieces = null;
        mapData = null;
        board = null;
        System.out.println("--> closeIngame DONE");
    }

    /**
     * Releases all images, board data and packs 0 and 3. scrollArrows must already exist, as it is
     * indexed without a check.
     */
    public static void clean() {
        SoundManager.stop(0);
        SoundManager.release(0);
        leftPanel = null;
        rightPanel = null;
        tileImages = null;
        backgroundTile = null;
        loadingBar = null;
        pieceIcons = null;
        extraImages = null;
        hudImages = null;
        effectImages = null;
        pieceFrames = null;
        decorImagesA = null;
        decorImagesB = null;
        leakImages = null;
        backgroundImage = null;
        pieces = null;
        board = null;
        labels = null;
        scrollArrows[0] = null;
        scrollArrows[1] = null;
        ResourceLoader.unloadPack(0);
        ResourceLoader.unloadPack(3);
        System.gc();
        System.out.println("--> clean DONE");
    }

    /**
     * One frame of play: pause check, second timer, intro, outcome waits, flow step, then input.
     * Returns -1 to stay, 9 after a win and 10 after a loss once 30 frames have passed, or
     * whatever updatePause returns while paused.
     */
    public static int update() {
        if (paused) {
            return updatePause();
        }
        // Mask 0x40000 opens the pause menu and uses up the frame.
        if ((Game.keysPressed & 0x40000) != 0) {
            pause();
            return -1;
        }
        framesThisSecond++;
        currentTime = System.currentTimeMillis();
        // framesThisSecond is 0 only on the frame where a full second has passed, which is what
        // makes the clock lose one second per second further down.
        if (currentTime - lastSecondTime >= 1000L) {
            framesThisSecond = 0;
            lastSecondTime = currentTime;
        }
        tick++;
        moveX = 0;
        moveY = 0;
        if (showingIntro) {
            frameCounter++;
            if (frameCounter > 30 && (Game.keysPressed & 0x30020) != 0) {
                showingIntro = false;
                frameCounter = 0;
            }
            return -1;
        }
        if (levelWon) {
            // For example level index 4 with 23 s left gives 5*100 + 23*10 = 730.
            levelBonus = (level + 1) * 100 + timeLeft * 10;
            if (frameCounter < 30) {
                frameCounter++;
                return -1;
            }
            return 9;
        }
        if (levelLost) {
            if (frameCounter < 30) {
                frameCounter++;
                return -1;
            }
            return 10;
        }
        if (flowing) {
            // Live water steps only the first moving piece, once per frame, and the clock stands
            // still meanwhile.
            for (int index = 0; index < pieces.size(); index++) {
                BoardPiece piece = (BoardPiece) pieces.elementAt(index);
                if (piece.moving) {
                    piece.update(true);
                    break;
                }
            }
        } else if (framesThisSecond == 0 && gameMode != 2) {
            addTime(-1);
        }
        // Only one input acts per frame, in this order: 0x1010 sets moveX -1, 0x2040 moveX 1,
        // 0x8100 moveY 1, 0x4004 moveY -1, 0x20000 starts the water, and 0x10020 with bits 1 and 2
        // both clear places a piece.
        if ((Game.keysPressed & 0x1010) != 0) {
            moveX = -1;
        } else if ((Game.keysPressed & 0x2040) != 0) {
            moveX = 1;
        } else if ((Game.keysPressed & 0x8100) != 0) {
            moveY = 1;
        } else if ((Game.keysPressed & 0x4004) != 0) {
            moveY = -1;
        } else if ((Game.keysPressed & 0x20000) != 0) {
            if (!flowing) {
                startWater();
            }
        } else if ((Game.keysPressed & 1) == 0 && (Game.keysPressed & 2) == 0 && (Game.keysPressed & 0x10020) != 0 && !queueEmpty) {
            if (board[cursorX][cursorY] != null) {
                // Pieces of category 16 or 8 are left untouched by placement.
                if (board[cursorX][cursorY].category != 16 && board[cursorX][cursorY].category != 8) {
                    if (gameMode != 2) {
                        // In the other modes only idle pieces (no water yet) can be overwritten,
                        // and every placement uses up one queue entry.
                        if (board[cursorX][cursorY].idle) {
                            pieces.removeElement(board[cursorX][cursorY]);
                            board[cursorX][cursorY] = new BoardPiece(nextPieceType, cursorX, cursorY);
                            pieces.addElement(board[cursorX][cursorY]);
                            pieceIndex++;
                        }
                    } else if (!board[cursorX][cursorY].moving) {
                        // In this mode a placed piece does not use up the queue. The type it
                        // replaces is written into the current slot and pieceIndex stays put, so
                        // the removed piece becomes the next one to place. The piece the water is
                        // in stays, or the flow would be lost with it.
                        int replacedType = board[cursorX][cursorY].kind;
                        pieces.removeElement(board[cursorX][cursorY]);
                        board[cursorX][cursorY] = new BoardPiece(nextPieceType, cursorX, cursorY);
                        pieces.addElement(board[cursorX][cursorY]);
                        pieceQueue[pieceIndex] = replacedType;
                    }
                }
            } else if (mapData[cursorX * 9 + cursorY] != -1) {
                board[cursorX][cursorY] = new BoardPiece(nextPieceType, cursorX, cursorY);
                pieces.addElement(board[cursorX][cursorY]);
                pieceIndex++;
            }
            // Runs after every placement press, even one that changed nothing; the dry run itself
            // is skipped while water is live.
            simulateFlow();
            updateGoalText();
            if (pieceIndex < pieceQueue.length) {
                nextPieceType = pieceQueue[pieceIndex];
            } else {
                queueEmpty = true;
            }
        }
        // x motion wins when both are set, and moves off the 7 by 9 board are ignored.
        if (moveX != 0) {
            int newX = cursorX + moveX;
            if (newX >= 0 && newX < 7) {
                cursorX = newX;
            }
        } else {
            int newY = cursorY + moveY;
            if (moveY != 0 && newY >= 0 && newY < 9) {
                cursorY = newY;
            }
        }
        // When the clock reaches 0 the water starts on its own, which loses the level at once if
        // the start has no connection.
        if (timeLeft == 0 && !flowing) {
            startWater();
        }
        return -1;
    }

    private static void drawBackground(Graphics graphics) {
        // Uses the tile width as the step both ways over 3 columns and 4 rows; the middle column
        // is drawn only in rows 0 and 3.
        int width = backgroundTile.getWidth();
        for (int row = 0; row < 4; row++) {
            graphics.drawImage(backgroundTile, 0, row * width, 20);
            if (row == 0 || row == 3) {
                graphics.drawImage(backgroundTile, width, row * width, 20);
            }
            graphics.drawImage(backgroundTile, width << 1, row * width, 20);
        }
    }

    private static void drawMap(Graphics graphics, int offsetX, int offsetY) {
        // Each cell is 20 px with x from index / 9 and y from index % 9, so index 20 lands at (40,
        // 40); the translate is undone at the end so the caller keeps its origin.
        graphics.translate(offsetX, offsetY);
        for (int index = 0; index < mapData.length; index++) {
            if (mapData[index] >= 0) {
                graphics.drawImage(tileImages[mapData[index]], index / 9 * 20, index % 9 * 20, 20);
            } else {
                graphics.drawImage(tileImages[0], index / 9 * 20, index % 9 * 20, 20);
            }
        }
        graphics.translate(-offsetX, -offsetY);
    }

    private static final Image createBackground() {
        // Draws the static floor once per level so paint can copy one image per frame. The map
        // offset (17, 3) is the same translation paint uses for pieces, so they line up with the
        // floor. Returns null if the image cannot be made, and each painter that draws it checks
        // for null.
        try {
            Image image = Image.createImage(Game.screenWidth, Game.screenHeight);
            Graphics graphics = image.getGraphics();
            drawBackground(graphics);
            drawMap(graphics, 17, 3);
            return image;
        } catch (Exception e) {
            System.out.println("can't create offimg!");
            return null;
        }
    }

    /**
     * Pause and intro replace the play view but still sit on the background. The play view draws
     * the queue, then pieces, arrow or bubble, leak or end piece and the blinking cursor in board
     * space after translate(17, 3), then the HUD in screen space.
     */
    public static void paint(Graphics graphics) {
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
        if (paused) {
            paintPause(graphics);
            return;
        }
        if (showingIntro) {
            paintIntro(graphics);
            return;
        }
        drawQueue(graphics);
        graphics.translate(17, 3);
        drawPieces(graphics);
        // The arrow shows where water goes next while it is not running; once flowing or lost at
        // start, the bubble may show instead.
        if (!flowing && !lostAtStart) {
            drawFlowArrow(graphics);
        } else if (bubbleFrame > 0) {
            // The bubble rises 2 px per frame, uses effect 1 in mode 1 and effect 0 otherwise, and
            // moves one cell right when flowDirX is 0.
            if (gameMode == 1) {
                if (flowDirX != 0) {
                    graphics.drawImage(effectImages[1], flowX * 20, flowY * 20 - (bubbleFrame << 1), 20);
                } else {
                    graphics.drawImage(effectImages[1], (flowX + 1) * 20, flowY * 20 - (bubbleFrame << 1), 20);
                }
            } else if (flowDirX != 0) {
                graphics.drawImage(effectImages[0], flowX * 20, flowY * 20 - (bubbleFrame << 1), 20);
            } else {
                graphics.drawImage(effectImages[0], (flowX + 1) * 20, flowY * 20 - (bubbleFrame << 1), 20);
            }
            // Counts up to 9, then wraps to 0, which stops the drawing here.
            bubbleFrame = (bubbleFrame + 1) % 10;
        }
        if (leaking) {
            // Frames change every 2 ticks; the image sits one cell past the head in the flow
            // direction, so flowing right from (2, 3) it is centred on x 70 with its top at y 60.
            int frame = (tick >> 1) % 4;
            if (flowDirX > 0) {
                graphics.drawImage(leakImages[12 + frame], flowX * 20 + 10 + flowDirX * 20, flowY * 20, 17);
            } else if (flowDirX < 0) {
                graphics.drawImage(leakImages[8 + frame], flowX * 20 + 10 + flowDirX * 20, flowY * 20, 17);
            } else if (flowDirY > 0) {
                graphics.drawImage(leakImages[4 + frame], flowX * 20, flowY * 20 + 10 + flowDirY * 20, 6);
            } else if (flowDirY < 0) {
                graphics.drawImage(leakImages[0 + frame], flowX * 20, flowY * 20 + 10 + flowDirY * 20, 6);
            }
        } else if (levelWon) {
            // With no leak, a won level draws the end piece again on top of the others.
            endPiece.draw(graphics);
        }
        // Shows the cursor for 6 of every 10 ticks.
        if ((tick >> 1) % 5 < 3) {
            graphics.drawImage(hudImages[2], cursorX * 20, cursorY * 20, 20);
        }
        graphics.translate(-17, -3);
        graphics.drawImage(hudImages[8], 4, 1, 20);
        graphics.drawImage(hudImages[9], Game.screenWidth - hudImages[9].getWidth() - 4, 1, 20);
        drawTimeBar(graphics, timeLeft);
        drawString(graphics, scoreText, hudImages[8].getWidth() + 4 - 2, 1, 24);
        // Score and goal are right-aligned (anchor 24) against the two top corner images.
        drawString(graphics, goalText, Game.screenWidth - 5, 1, 24);
    }

    private static void drawPieces(Graphics graphics) {
        if (pieces != null) {
            for (int index = 0; index < pieces.size(); index++) {
                ((BoardPiece) pieces.elementAt(index)).draw(graphics);
            }
        }
    }

    private static void drawLevelLabel(Graphics graphics, String text, int x, int y) {
        int textX = x + labelWidth(73);
        drawLabel(graphics, 73, x, y, 6);
        drawString(graphics, text, textX, y, 6);
    }

    /**
     * Frames 0 to 7 slide the panels in, 9 to 29 blink the intro text on 2 of every 5 frames, and
     * from 30 the level number and then the goal or the time are shown.
     */
    private static void paintIntro(Graphics graphics) {
        drawPanels(graphics, frameCounter, 8);
        if (frameCounter > 8) {
            if (frameCounter < 30) {
                if (frameCounter % 5 < 2) {
                    Game.textRenderer.drawText(graphics, Game.screenWidth >> 2, centerY - (leftPanel.getHeight() >> 1) + 8, false);
                }
                return;
            }
            drawLevelLabel(graphics, levelText, 3, centerY - 20);
            if (gameMode == 0 || gameMode == 2) {
                drawLabel(graphics, 74, 3, centerY, 6);
                drawString(graphics, "" + goalCount, 3 + infoLabelWidth, centerY, 6);
                return;
            }
            // The previous level's mode 1 time without the 20 s floor. Level 3 counts from 50
            // toward 45 over frames 30 to 59: at frame 45 elapsed is 5*15/30 = 2 and 48 shows.
            // From level 10 it is below 20, so the shown time counts up.
            int startTime = level > 0 ? 60 - (level - 1) * 5 : 60;
            if (frameCounter < 60) {
                // counts the time down from the previous level's value
                int elapsed = (startTime - timeLeft) * (frameCounter - 30) / 30;
                drawLabel(graphics, 74, 3, centerY, 6);
                int shownTime = startTime - elapsed;
                if (shownTime < 0) {
                    shownTime = 0;
                }
                drawString(graphics, shownTime + "\"", 3 + infoLabelWidth, centerY, 6);
                // Flashes only on levels 1 to 8, whose time is 5 s less than the level before;
                // from level 9 the floor holds the time at 20.
                if (level > 0 && level < 9 && frameCounter % 5 > 2) {
                    graphics.drawImage(effectImages[2], 3 + infoLabelWidth + 24, centerY, 6);
                }
                drawTimeBar(graphics, startTime - elapsed);
                return;
            }
            drawLabel(graphics, 74, 3, centerY, 6);
            drawString(graphics, timeLeft + "\"", 3 + infoLabelWidth, centerY, 6);
            if (level > 0 && level < 9) {
                graphics.drawImage(effectImages[2], 3 + infoLabelWidth + 24, centerY, 6);
            }
            drawTimeBar(graphics, timeLeft);
        }
    }

    // arrow at the current end of the flow, bouncing in the flow direction
    private static void drawFlowArrow(Graphics graphics) {
        // The default image cycles 12 to 15 every 4 ticks and stays only when both directions are
        // 0. Types 13 to 16 place the arrow on the head cell, others on the next cell along the
        // flow, and a vertical direction overrides a horizontal one. The offsets are 0 or
        // negative, so the arrow moves up to 4 px against the flow; flowing right at tick 6 it
        // sits 4 px left of its spot.
        int imageIndex = 12 + (tick >> 2) % 4;
        int x = flowX * 20 + 10;
        int y = flowY * 20 + 10;
        if (flowType >= 13 && flowType <= 16) {
            if (flowDirX < 0) {
                imageIndex = 12;
                x = flowX * 20 + 10 - BOUNCE_OFFSETS[tick % 6];
                y = flowY * 20 + 10;
            } else if (flowDirX > 0) {
                imageIndex = 13;
                x = flowX * 20 + 10 + BOUNCE_OFFSETS[tick % 6];
                y = flowY * 20 + 10;
            }
            if (flowDirY < 0) {
                imageIndex = 14;
                x = flowX * 20 + 10;
                y = flowY * 20 + 10 - BOUNCE_OFFSETS[tick % 6];
            } else if (flowDirY > 0) {
                imageIndex = 15;
                x = flowX * 20 + 10;
                y = flowY * 20 + 10 + BOUNCE_OFFSETS[tick % 6];
            }
        } else {
            if (flowDirX < 0) {
                imageIndex = 12;
                x = (flowX - 1) * 20 + 10 - BOUNCE_OFFSETS[tick % 6];
                y = flowY * 20 + 10;
            } else if (flowDirX > 0) {
                imageIndex = 13;
                x = (flowX + 1) * 20 + 10 + BOUNCE_OFFSETS[tick % 6];
                y = flowY * 20 + 10;
            }
            if (flowDirY < 0) {
                imageIndex = 14;
                x = flowX * 20 + 10;
                y = (flowY - 1) * 20 + 10 - BOUNCE_OFFSETS[tick % 6];
            } else if (flowDirY > 0) {
                imageIndex = 15;
                x = flowX * 20 + 10;
                y = (flowY + 1) * 20 + 10 + BOUNCE_OFFSETS[tick % 6];
            }
        }
        graphics.drawImage(hudImages[imageIndex], x, y, 3);
    }

    private static void drawQueue(Graphics graphics) {
        // Shows the current piece and the next four in slots 25 px apart from x 20; the current
        // slot gets frame image 3, the rest image 4. Column 4 of PIECE_TABLE holds an image id
        // from 128 upward, hence the - 128, and slots past the end of the queue stay empty.
        graphics.drawImage(hudImages[7], 0, Game.screenHeight, 36);
        int slot = 0;
        for (int index = pieceIndex; index < pieceIndex + 5; index++) {
            if (index == pieceIndex) {
                graphics.drawImage(hudImages[3], 20 + slot * 25, Game.screenHeight - 20 - 5, 20);
            } else {
                graphics.drawImage(hudImages[4], 20 + slot * 25, Game.screenHeight - 20 - 5, 20);
            }
            if (index < pieceQueue.length) {
                graphics.drawImage(pieceIcons[BoardPiece.PIECE_TABLE[pieceQueue[index]][4] - 128], 20 + slot * 25, Game.screenHeight - 20 - 5, 20);
            }
            slot++;
        }
    }

    private static void drawTimeBar(Graphics graphics, int time) {
        // Hidden in mode 2. The height is time/60 of 150 px in 10-bit fixed point: 30 s gives
        // (30720 / 60) * 150 >> 10 = 75, and 45 s gives 112 because the final shift truncates
        // 112.5. The bar grows upward from 31 px above the screen bottom, with cap images at its
        // top and base and the time text below.
        if (gameMode == 2) {
            return;
        }
        int barHeight = (time << 10) / 60 * 150 >> 10;
        graphics.setColor(0);
        graphics.drawRect(Game.screenWidth - 7, Game.screenHeight - 7 - 20 - 4 - barHeight, 7, barHeight);
        graphics.setColor(50425);
        graphics.drawRect(Game.screenWidth - 7 + 1, Game.screenHeight - 7 - 20 - 4 - barHeight, 5, barHeight);
        graphics.setColor(2067162);
        graphics.fillRect(Game.screenWidth - 7 + 2, Game.screenHeight - 7 - 20 - 4 - barHeight, 4, barHeight);
        graphics.setColor(10015737);
        graphics.drawRect(Game.screenWidth - 7 + 2, Game.screenHeight - 7 - 20 - 4 - barHeight, 1, barHeight);
        graphics.drawImage(hudImages[5], Game.screenWidth - 7, Game.screenHeight - 7 - 4 - 20 - barHeight - 4, 20);
        graphics.drawImage(hudImages[6], Game.screenWidth - 7, Game.screenHeight - 7 - 4 - 20 + 4, 36);
        drawString(graphics, timeText, Game.screenWidth - 8, Game.screenHeight - 16 - 4, 40);
    }

    private static void playSoundWithLog(int soundId) {
        System.out.println("playsound :" + soundId);
        startSound(soundId);
    }

    public static void playSound(int soundId) {
        startSound(soundId);
    }

    /**
     * Sound 0 and ids 121, 123, 122 and 119 are stopped and released even when already paused; the
     * rest runs once per pause. The button images loaded here are dropped in resume, so paintPause
     * relies on pause having run first.
     */
    public static void pause() {
        SoundManager.stop(0);
        SoundManager.release(0);
        SoundManager.stop(121);
        SoundManager.release(121);
        SoundManager.stop(123);
        SoundManager.release(123);
        SoundManager.stop(122);
        SoundManager.release(122);
        SoundManager.stop(119);
        SoundManager.release(119);
        if (paused) {
            return;
        }
        paused = true;
        pauseScreen = 0;
        pauseSelection = 0;
        Game.setSoftKeys(true, false);
        if (stopSoundOnPause) {
            stopSounds();
        }
        menuButton = Game.loadImage(257, 0);
        menuHighlight = Game.loadImage(258, 0);
    }

    /**
     * Clears the key state so the press that closed the menu is not also read by update.
     */
    private static void resume() {
        paused = false;
        Game.setSoftKeys(true, true);
        Game.keysHeld = 0;
        Game.keysPressed = 0;
        menuButton = null;
        menuHighlight = null;
    }

    private static void drawScrollArrows(Graphics graphics, int x, int y, int height) {
        if (Settings.moreAbove) {
            graphics.drawImage(scrollArrows[0], x, y, 17);
        }
        if (Settings.moreBelow) {
            graphics.drawImage(scrollArrows[1], x, y + height - 5, 33);
        }
    }

    /**
     * Always returns -1 except on the confirmation screen, which returns 6 after switching the
     * menu to screen 0 when confirming row 1, or 255 when confirming row 4. Up (0x4004) and down
     * (0x8100) wrap around in the lists, while the confirmation screen clamps.
     */
    private static int updatePause() {
        switch (pauseScreen) {
            case 0:
                if ((Game.keysPressed & 0x30020) != 0) {
                    // Row 0 resumes, rows 1 and 4 ask for confirmation, row 2 opens help topics,
                    // row 3 opens settings.
                    switch (pauseSelection) {
                        case 0:
                            Settings.reset();
                            resume();
                            break;
                        case 1:
                            subSelection = 0;
                            pauseScreen = 4;
                            break;
                        case 2:
                            subSelection = 0;
                            pauseScreen = 1;
                            break;
                        case 3:
                            subSelection = 0;
                            pauseScreen = 2;
                            break;
                        case 4:
                            subSelection = 0;
                            pauseScreen = 4;
                            break;
                        default:
                            break;
                    }
                    return -1;
                }
                if ((Game.keysPressed & 0x4004) != 0) {
                    if (pauseSelection > 0) {
                        pauseSelection--;
                    } else {
                        pauseSelection = 4;
                    }
                }
                if ((Game.keysPressed & 0x8100) != 0) {
                    if (pauseSelection < 4) {
                        pauseSelection++;
                        break;
                    }
                    pauseSelection = 0;
                }
                break;
            case 1:
                if ((Game.keysPressed & 0x40000) != 0) {
                    Game.setSoftKeys(true, false);
                    pauseScreen = 0;
                }
                if ((Game.keysPressed & 0x30020) != 0) {
                    Game.setSoftKeys(false, true);
                    // Each of the five topics loads label 44 + row into the renderer, wrapped to
                    // screenWidth - 24, and screen 5 then shows it.
                    switch (subSelection) {
                        case 0:
                            Settings.reset();
                            Game.textRenderer.setText(Game.instance.getLabelData(44), 12, Game.screenWidth - 24);
                            break;
                        case 1:
                            Settings.reset();
                            Game.textRenderer.setText(Game.instance.getLabelData(45), 12, Game.screenWidth - 24);
                            break;
                        case 2:
                            Settings.reset();
                            Game.textRenderer.setText(Game.instance.getLabelData(46), 12, Game.screenWidth - 24);
                            break;
                        case 3:
                            Settings.reset();
                            Game.textRenderer.setText(Game.instance.getLabelData(47), 12, Game.screenWidth - 24);
                            break;
                        case 4:
                            Settings.reset();
                            Game.textRenderer.setText(Game.instance.getLabelData(48), 12, Game.screenWidth - 24);
                            break;
                        default:
                            break;
                    }
                    pauseScreen = 5;
                }
                if ((Game.keysPressed & 0x4004) != 0) {
                    if (subSelection > 0) {
                        subSelection--;
                    } else {
                        subSelection = 4;
                    }
                }
                if ((Game.keysPressed & 0x8100) != 0) {
                    if (subSelection < 4) {
                        subSelection++;
                        break;
                    }
                    subSelection = 0;
                }
                break;
            case 2:
                Game.setSoftKeys(true, true);
                // A language change on screen 3 sets labels to null, so they are rebuilt here
                // before play resumes and draws them.
                if (labels == null) {
                    labels = new int[13][];
                    for (int index = 0; index < 13; index++) {
                        labels[index] = Game.instance.getLabelData(67 + index);
                    }
                }
                if ((Game.keysPressed & 0x40000) != 0) {
                    Game.setSoftKeys(true, false);
                    pauseScreen = 0;
                    return -1;
                }
                if ((Game.keysPressed & 0x30020) != 0) {
                    if (subSelection == 0) {
                        if (Game.isSoundEnabled()) {
                            Game.setSoundEnabled(false);
                        } else {
                            Game.setSoundEnabled(true);
                        }
                    } else if (subSelection == 1) {
                        // Flags load from /flag0.png upward, one per language, and the list opens
                        // on the language stored in GameState.data[1].
                        pauseScreen = 3;
                        int languageCount = Game.languageCount;
                        flagImages = new Image[languageCount];
                        for (int index = 0; index < languageCount; index++) {
                            String path = "/flag" + index + ".png";
                            flagImages[index] = Game.loadImageFile(path);
                        }
                        subSelection = GameState.data[1];
                    }
                }
                if ((Game.keysPressed & 0x4004) != 0) {
                    if (subSelection > 0) {
                        subSelection--;
                    } else {
                        subSelection = 1;
                    }
                }
                if ((Game.keysPressed & 0x8100) != 0) {
                    if (subSelection < 1) {
                        subSelection++;
                        break;
                    }
                    subSelection = 0;
                }
                break;
            case 3:
                {
                    if ((Game.keysPressed & 0x40000) != 0) {
                        pauseScreen = 2;
                        subSelection = 1;
                        flagImages = null;
                    }
                    if ((Game.keysPressed & 0x30020) != 0) {
                        // Stores the choice, reloads the texts and drops labels so the settings
                        // screen rebuilds them in the new language.
                        GameState.data[1] = (byte) subSelection;
                        Game.instance.loadLanguage(subSelection);
                        pauseScreen = 2;
                        subSelection = 1;
                        labels = null;
                        flagImages = null;
                    }
                    int languageCount = Game.languageCount;
                    if ((Game.keysPressed & 0x4004) != 0) {
                        if (subSelection > 0) {
                            subSelection--;
                        } else {
                            subSelection = languageCount - 1;
                        }
                    }
                    if ((Game.keysPressed & 0x8100) != 0) {
                        if (subSelection < languageCount - 1) {
                            subSelection++;
                            break;
                        }
                        subSelection = 0;
                    }
                    break;
                }
            case 4:
                if ((Game.keysPressed & 0x30020) != 0) {
                    // Row 0 goes back to the main list; row 1 carries out the action picked there.
                    if (subSelection == 0) {
                        pauseScreen = 0;
                    } else {
                        if (pauseSelection == 1) {
                            MenuScreen.setCurrentScreen(0);
                            return 6;
                        }
                        if (pauseSelection == 4) {
                            return 255;
                        }
                    }
                }
                if ((Game.keysPressed & 0x4004) != 0 && subSelection > 0) {
                    subSelection--;
                }
                if ((Game.keysPressed & 0x8100) != 0 && subSelection < 1) {
                    subSelection++;
                }
                break;
            case 5:
                if ((Game.keysPressed & 0x40000) != 0) {
                    Game.setSoftKeys(true, true);
                    pauseScreen = 1;
                }
                if ((Game.keysPressed & 0x8100) != 0) {
                    Settings.scrollBy(1);
                }
                if ((Game.keysPressed & 0x4004) != 0) {
                    Settings.scrollBy(-1);
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Draws the current pause screen as centred buttons of menuButton height with the selected row
     * highlighted; textOffset centres the text vertically inside each button.
     */
    private static void paintPause(Graphics graphics) {
        int fontHeight = Game.textRenderer.fontHeight;
        int height = menuButton.getHeight();
        int textOffset = (height - fontHeight) / 2;
        switch (pauseScreen) {
            case 0:
                {
                    int y = (Game.screenHeight - 5 * (height + 4)) / 2;
                    for (int index = 0; index < 5; index++) {
                        graphics.drawImage(menuButton, (Game.screenWidth - menuButton.getWidth()) / 2, y, 20);
                        if (index == pauseSelection) {
                            graphics.drawImage(menuHighlight, (Game.screenWidth - menuButton.getWidth()) / 2, y, 20);
                        }
                        int labelId = pauseLabels[index * 2];
                        int[] label = Game.instance.getLabelData(labelId);
                        Game.textRenderer.drawLabel(graphics, label, Game.screenWidth / 2, y + textOffset - 1, 17);
                        y += height;
                    }
                    break;
                }
            case 1:
                {
                    Game.setSoftKeys(true, true);
                    int y = (Game.screenHeight - 5 * (height + 4)) / 2;
                    for (int index = 0; index < 5; index++) {
                        graphics.drawImage(menuButton, (Game.screenWidth - menuButton.getWidth()) / 2, y, 20);
                        if (index == subSelection) {
                            graphics.drawImage(menuHighlight, (Game.screenWidth - menuButton.getWidth()) / 2, y, 20);
                        }
                        int labelId = optionLabels[index];
                        int[] label = Game.instance.getLabelData(labelId);
                        Game.textRenderer.drawLabel(graphics, label, Game.screenWidth / 2, y + textOffset - 1, 17);
                        y += height;
                    }
                    break;
                }
            case 2:
                {
                    int y = (Game.screenHeight - 3 * (height + 4)) / 2 + 6;
                    for (int index = 0; index < 2; index++) {
                        graphics.drawImage(menuButton, (Game.screenWidth - menuButton.getWidth()) / 2, y, 20);
                        int labelId = settingsLabels[index];
                        int[] label = Game.instance.getLabelData(labelId);
                        int[] valueLabel = null;
                        // The sound row joins label 37 with label 11 or 12 depending on whether
                        // sound is on.
                        if (index == 0) {
                            if (Game.isSoundEnabled()) {
                                valueLabel = Game.instance.getLabelData(11);
                            } else {
                                valueLabel = Game.instance.getLabelData(12);
                            }
                        }
                        if (index == subSelection) {
                            graphics.drawImage(menuHighlight, (Game.screenWidth - menuButton.getWidth()) / 2, y, 20);
                        }
                        if (valueLabel != null) {
                            int[] combined = Settings.concat(label, valueLabel);
                            Game.textRenderer.drawLabel(graphics, combined, Game.screenWidth / 2, y + textOffset - 1, 17);
                        } else {
                            Game.textRenderer.drawLabel(graphics, label, Game.screenWidth / 2, y + textOffset - 1, 17);
                        }
                        y += height + 4;
                    }
                    break;
                }
            case 3:
                {
                    int languageCount = Game.languageCount;
                    int y = (Game.screenHeight - languageCount * height) / 2;
                    for (int index = 0; index < languageCount; index++) {
                        graphics.drawImage(menuButton, (Game.screenWidth - menuButton.getWidth()) / 2, y, 20);
                        if (index == subSelection) {
                            graphics.drawImage(menuHighlight, (Game.screenWidth - menuButton.getWidth()) / 2, y, 20);
                        }
                        // Language names are labels 61 upward, one per language.
                        int[] label = Game.instance.getLabelData(61 + index);
                        Game.textRenderer.drawLabel(graphics, label, Game.screenWidth / 2, y + textOffset - 1, 17);
                        y += height + 4;
                    }
                    break;
                }
            case 4:
                {
                    int y = Game.screenHeight / 2 - height - 4;
                    for (int index = 0; index < 2; index++) {
                        graphics.drawImage(menuButton, (Game.screenWidth - menuButton.getWidth()) / 2, y, 20);
                        int labelId = confirmLabels[index];
                        int[] label = Game.instance.getLabelData(labelId);
                        if (index == subSelection) {
                            graphics.drawImage(menuHighlight, (Game.screenWidth - menuButton.getWidth()) / 2, y, 20);
                        }
                        Game.textRenderer.drawLabel(graphics, label, Game.screenWidth / 2, y + textOffset - 1, 17);
                        y += height + 4;
                    }
                    break;
                }
            case 5:
                {
                    // Clears a black box from a third of the screen height down to 4 px above the
                    // bottom bar and draws the scrolled text block and its arrows into it.
                    int top = Game.screenHeight / 3;
                    int boxHeight = Game.screenHeight - top - Game.bottomBar.getHeight() - 4;
                    graphics.setColor(0);
                    graphics.fillRect(0, top - 8, Game.screenWidth, boxHeight + 8);
                    Game.textRenderer.drawTextBlock(graphics, Game.screenWidth >> 1, top, boxHeight);
                    drawScrollArrows(graphics, Game.screenWidth - scrollArrows[0].getWidth(), top, boxHeight);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Draws only a dark box sized for the score's digits, up to six: one step of digitWidth + 1
     * per digit, so 4071 gives 4 steps. A zero score draws nothing, and the box is centred with 4
     * px padding on each side and 2 px above and below.
     */
    public static final void drawScoreBox(Graphics graphics, int y) {
        if (score == 0) {
            return;
        }
        int value = score;
        int digitStep = digitWidth + 1;
        int boxWidth = digitStep;
        if (value >= 10) {
            boxWidth += digitStep;
        }
        if (value >= 100) {
            boxWidth += digitStep;
        }
        if (value >= 1000) {
            boxWidth += digitStep;
        }
        if (value >= 10000) {
            boxWidth += digitStep;
        }
        if (value >= 100000) {
            boxWidth += digitStep;
        }
        graphics.setColor(32, 32, 32);
        graphics.fillRect((Game.screenWidth - boxWidth - 8) / 2, y - 2, boxWidth + 8, digitHeight + 4);
    }

    /**
     * Stops and releases sound 0 before loading soundId and calling play(0, false), so starting a
     * sound ends the previous one.
     */
    private static void startSound(int soundId) {
        SoundManager.stop(0);
        SoundManager.release(0);
        SoundManager.load(soundId);
        SoundManager.play(0, false);
    }

    private static void stopSounds() {
        SoundManager.stop(0);
        SoundManager.release(0);
    }
}
