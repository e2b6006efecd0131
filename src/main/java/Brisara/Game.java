/*
 * Runs the game as a screen state machine on top of AbstractGameEngine. keyPressed and keyReleased
 * buffer key events as bit flags, and each tick merges them into keysHeld and keysPressed. The
 * current screen's update reads those flags and returns the next screen id. updateScreen releases
 * the old screen and initialises the new one through MainScreens, MenuScreen or GameScreen, chosen
 * by id. render paints that screen with soft keys and transition, or an interrupted notice after a
 * suspend. The class also loads the saved state, the language label tables and images.
 */
package Brisara;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends AbstractGameEngine {
    /**
     * Read from the LG-key app property; the menu's language row uses it as its item count.
     */
    public static int languageCount;
    /**
     * 0 CLASSIC, 1 SURVIVOR, 2 CRAZY, set by menu flags. It selects GameState.data at 6 + gameMode and 200 + gameMode.
     */
    public static int gameMode = 0;
    /**
     * Set in the constructor; MenuScreen calls loadLanguage and getLabelData through it.
     */
    public static Game instance;
    public static BrisaraMidlet brisaraMidlet;
    /**
     * True unless the IP4U-key property matches the value checkDemoKey compares; when true,
     * MenuScreen draws label 32 near the bottom.
     */
    public static boolean demoMode = false;
    /**
     * Set by stop() and cleared by start(); while set, tick returns before any update.
     */
    private static boolean paused = false;
    /**
     * Set by stop() when sound channel 0 still reports state 1 outside screen 8; start() turns it
     * into interrupted.
     */
    private static boolean pendingResume = false;
    /**
     * Sum in milliseconds of the deltas of unpaused frames; the cheat label blinks from it.
     */
    private static int elapsedTime;
    /**
     * Result of GameState.load(); when true, leaving the logo skips the language select.
     */
    private static boolean dataLoaded;
    /**
     * Running screen: 1 to 12 are named screens, 255 means exit, any other id goes to the
     * MainScreens story methods.
     */
    public static int screenId;
    /**
     * Pending screen id, or -1 when none; filled from the current screen's update result and
     * cleared once its init succeeds. initResources sets it to 1.
     */
    private static int nextScreen;
    /**
     * Result of the last init; the current screen's update and paint run only while it is true.
     */
    public static boolean screenDone;
    /**
     * While set, render shows the interrupted notice and updateScreen waits for a confirm key.
     */
    public static boolean interrupted = false;
    public static Settings textRenderer;
    /**
     * One array per label, each element one file byte in the range 0 to 255; rebuilt by
     * loadLabelFile.
     */
    public int[][] labelTable;
    /**
     * Bits of keys currently down; keysPressed holds bits pressed since the last update and is
     * cleared at the end of every updateScreen.
     */
    public static int keysHeld;
    public static int keysPressed;
    /**
     * When set, renderScreen draws the matching half of bottomBar.
     */
    public static boolean leftSoftKey;
    public static boolean rightSoftKey;
    public static Image bottomBar;
    /**
     * Bits from key events since the last tick; tick applies both buffers and then zeroes them.
     */
    private int pressedKeys;
    private int releasedKeys;
    public static int screenWidth;
    public static int screenHeight;
    private long frameTime;
    private long lastFrameTime;
    /**
     * Incremented once per unpaused tick.
     */
    public static int frameCount;

    /**
     * instance and brisaraMidlet must be set before the calls that read app properties. initResources
     * creates textRenderer, which loadLanguage needs later.
     */
    public Game(BrisaraMidlet midlet) {
        // super creates the canvas and makes it current, so the canvas calls below can use it.
        super(midlet);
        System.out.println("Game Top Level");
        instance = this;
        Game.brisaraMidlet = midlet;
        // ResourceLoader is initialised before initResources, whose loadImage goes through it.
        ResourceLoader.init(0);
        canvas.setFullScreenMode(true);
        SoundManager.init(1);
        Game.readLanguageCount();
        System.out.println("Game Top Level 2");
        Game.initResources();
        demoMode = Game.checkDemoKey();
        if (demoMode) {
            System.out.println("DEMO DEMO DEMO DEMO");
        }
        System.out.println("Game Top Level 3");
    }

    /**
     * Errors from the canvas clip calls are caught and ignored so the game goes on without the
     * clip.
     */
    public static void playClip() {
        try {
            canvas.startClip(70, 1);
        }
        catch (Exception e) {
        }
    }

    public static void stopClip() {
        try {
            canvas.stopClip();
        }
        catch (Exception e) {
        }
    }

    /**
     * Unlike stopClip, this does not catch errors; GameState is saved after the clip stops.
     */
    public static void releaseAudio() {
        canvas.stopClip();
        GameState.save();
    }

    /**
     * Runs once per frame. It refreshes the screen size, then, unless paused, adds the frame
     * delta, applies buffered key events and advances the screens. Presses are applied before
     * releases. A key pressed and released within one frame therefore still shows in keysPressed
     * for that update, though keysHeld ends clear.
     */
    public final void tick() {
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        frameTime = System.currentTimeMillis();
        // Returning here leaves lastFrameTime at the last unpaused frame, so the first delta after
        // resuming spans the whole pause.
        if (paused) {
            return;
        }
        int delta = this.frameDelta();
        elapsedTime += delta;
        if (pressedKeys != 0) {
            Game.pressKeys(pressedKeys);
        }
        if (releasedKeys != 0) {
            Game.releaseKeys(releasedKeys);
        }
        pressedKeys = 0;
        releasedKeys = 0;
        this.updateScreen();
        lastFrameTime = frameTime;
        ++frameCount;
    }

    public final void render(Graphics graphics) {
        // Id 255 means exit is under way, so nothing is drawn.
        if (nextScreen == 255 || screenId == 255) {
            return;
        }
        // The notice replaces the screen. Sound is stopped on every such frame. The text follows
        // GameState.data[1]: English strings for 0, French for 1. Other values draw nothing, but
        // the method still returns.
        if (interrupted) {
            try {
                SoundManager.stop(0);
                SoundManager.release(0);
                System.gc();
            }
            catch (Exception e) {
            }
            Image imgLogo = Game.loadImage(272, 3);
            switch (GameState.data[1]) {
                case 0: {
                    Game.textRenderer.drawTextBlock(graphics, screenWidth / 2, 0, screenHeight - bottomBar.getHeight() - 2);
                    graphics.setColor(255, 0, 0);
                    graphics.drawImage(imgLogo, 0, 2, 20);
                    Game.textRenderer.drawString(graphics, "Game Interrupted", screenWidth / 2, screenHeight / 2, 17);
                    Game.textRenderer.drawString(graphics, "Press 5", screenWidth / 2, screenHeight / 2 + 20, 17);
                    Game.textRenderer.drawString(graphics, "To Resume", screenWidth / 2, screenHeight / 2 + 40, 17);
                    break;
                }
                case 1: {
                    Game.textRenderer.drawTextBlock(graphics, screenWidth / 2, 0, screenHeight - bottomBar.getHeight() - 2);
                    graphics.setColor(255, 5, 0);
                    graphics.drawImage(imgLogo, 0, 0, 20);
                    Game.textRenderer.drawString(graphics, "Jeu Interrompu", screenWidth / 2, screenHeight / 2, 17);
                    Game.textRenderer.drawString(graphics, "Appuyez Sur 5", screenWidth / 2, screenHeight / 2 + 20, 17);
                    Game.textRenderer.drawString(graphics, "Pour Reprendre", screenWidth / 2, screenHeight / 2 + 40, 17);
                    break;
                }
            }
            return;
        }
        Game.renderScreen(graphics);
    }

    // Keys are collected as bit flags: digits in bits 0-9, '#' and '*' in bits 10-11, directions and soft keys above.
    public final void keyPressed(int keyCode) {
        // Worked example: code 53 ('5') sets bit 53 - 48 = 5, value 0x20. The negative codes map
        // -1 to bit 14, -2 to 15, -3 to 12, -4 to 13, -5 to 16, -6 to 17 and -7 to 18. Other codes
        // set nothing.
        switch (keyCode) {
            case -7: {
                pressedKeys |= 1 << 18;
                break;
            }
            case -6: {
                pressedKeys |= 1 << 17;
                break;
            }
            case -5: {
                pressedKeys |= 1 << 16;
                break;
            }
            case -4: {
                pressedKeys |= 1 << 13;
                break;
            }
            case -3: {
                pressedKeys |= 1 << 12;
                break;
            }
            case -2: {
                pressedKeys |= 1 << 15;
                break;
            }
            case -1: {
                pressedKeys |= 1 << 14;
                break;
            }
            default: {
                // 48 to 57 are the Canvas KEY_NUM0 to KEY_NUM9 codes; 35 is KEY_POUND and 42 is
                // KEY_STAR.
                if (keyCode >= 48 && keyCode <= 57) {
                    pressedKeys |= 1 << keyCode - 48;
                    break;
                }
                if (keyCode == 35) {
                    pressedKeys |= 1 << 10;
                    break;
                }
                if (keyCode != 42) break;
                pressedKeys |= 1 << 11;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Uses the same code-to-bit mapping as keyPressed. Both must change together, or a
        // released key would never clear from keysHeld.
        switch (keyCode) {
            case -7: {
                releasedKeys |= 1 << 18;
                break;
            }
            case -6: {
                releasedKeys |= 1 << 17;
                break;
            }
            case -5: {
                releasedKeys |= 1 << 16;
                break;
            }
            case -4: {
                releasedKeys |= 1 << 13;
                break;
            }
            case -3: {
                releasedKeys |= 1 << 12;
                break;
            }
            case -2: {
                releasedKeys |= 1 << 15;
                break;
            }
            case -1: {
                releasedKeys |= 1 << 14;
                break;
            }
            default: {
                if (keyCode >= 48 && keyCode <= 57) {
                    releasedKeys |= 1 << keyCode - 48;
                    break;
                }
                if (keyCode == 35) {
                    releasedKeys |= 1 << 10;
                    break;
                }
                if (keyCode != 42) break;
                releasedKeys |= 1 << 11;
            }
        }
    }

    public final void start() {
        // Acts only after stop(); clearing the key state drops anything left from before the
        // suspend.
        if (paused) {
            paused = false;
            // A pending resume becomes the interrupted notice, and sound channel 0 is stopped and
            // released first.
            if (pendingResume) {
                interrupted = true;
                try {
                    SoundManager.stop(0);
                    SoundManager.release(0);
                    System.gc();
                }
                catch (Exception e) {
                }
                pendingResume = false;
            }
            keysHeld = 0;
            keysPressed = 0;
        }
    }

    public final void stop() {
        paused = true;
        keysHeld = 0;
        keysPressed = 0;
        // Screens 5, 6, 13 to 16 and 18 to 24 show the interrupted notice on return. Screen 8 is
        // handled below with GameScreen.pause().
        if (screenId < 7 && 5 <= screenId || screenId == 13 || screenId == 14 || screenId == 15 || screenId == 16 || screenId == 18 || screenId == 19 || screenId == 20 || screenId == 21 || screenId == 22 || screenId == 23 || screenId == 24) {
            interrupted = true;
        }
        try {
            SoundManager.stop(0);
            SoundManager.release(0);
            System.gc();
        }
        catch (Exception e) {
        }
        if (screenId == 8) {
            SoundManager.stop(0);
            SoundManager.release(0);
            GameScreen.pause();
            pendingResume = false;
        } else {
            try {
                // If channel 0 still reports state 1, pendingResume makes the next start() set
                // interrupted.
                if (SoundManager.getState(0) == 1) {
                    SoundManager.stop(0);
                    SoundManager.release(0);
                    pendingResume = true;
                }
            }
            catch (Exception e) {
            }
        }
    }

    private static void initResources() {
        // Loads the saved state, or resets it, before anything reads GameState.
        dataLoaded = GameState.load();
        if (!dataLoaded) {
            GameState.reset();
        }
        bottomBar = Game.loadImage(266, 3);
        Game.setSoftKeys(false, false);
        keysHeld = 0;
        keysPressed = 0;
        // Screen 1 is queued as the first screen; textRenderer is created last, and loadLanguage
        // depends on it.
        nextScreen = 1;
        MainScreens.progress = 0;
        textRenderer = new Settings();
    }

    /**
     * keysPressed is cleared only at the end of updateScreen, so each press reaches one update at
     * most.
     */
    private static void pressKeys(int keys) {
        keysHeld |= keys;
        keysPressed |= keys;
    }

    private static void releaseKeys(int keys) {
        // Only released bits are cleared. For example, held 0x21 minus 0x20 leaves 0x01.
        keysHeld &= ~keys;
    }

    private void updateScreen() {
        // While interrupted, buffered events are dropped. Only a confirm key clears the flag:
        // digit 5 (0x20), code -5 (bit 16) or code -6 (bit 17). All key state is cleared either
        // way, so that key press does not also reach the screen.
        if (interrupted) {
            pressedKeys = 0;
            releasedKeys = 0;
            if (screenId < 7 && 5 <= screenId || screenId == 14 || screenId == 15 || screenId == 16 || screenId == 18 || screenId == 19 || screenId == 20 || screenId == 21 || screenId == 22) {
                if ((keysPressed & (0x10000 | 0x20 | 0x20000)) != 0) {
                    interrupted = false;
                }
                keysHeld = 0;
                keysPressed = 0;
            } else if ((keysPressed & (0x10000 | 0x20 | 0x20000)) != 0) {
                interrupted = false;
            }
            keysHeld = 0;
            keysPressed = 0;
        }
        // On screens 5, 6 and every id from 13 up, sound 118 is reloaded and played looping
        // whenever channel 0 is not in state 1 and sound is on. setSoundEnabled(true) also resets
        // the volume to 70.
        if ((screenId < 7 && 5 <= screenId || 13 <= screenId) && SoundManager.getState(0) != 1) {
            try {
                if (Game.isSoundEnabled()) {
                    Game.setSoundEnabled(true);
                    SoundManager.stop(0);
                    SoundManager.release(0);
                    SoundManager.load(118);
                    SoundManager.play(0, true);
                }
            }
            catch (Exception e) {
            }
        }
        // Release the current screen before switching to the next one.
        if (!ScreenTransition.active && nextScreen != -1) {
            // If the init below returns false, nextScreen stays pending and this release step runs
            // again on the next tick.
            switch (screenId) {
                case 1: {
                    MainScreens.releaseLogo();
                    // When leaving the logo with save data loaded, the target is rewritten from 2
                    // to 3, skipping the language select. Any target other than 2 loads the labels
                    // for language 0 first.
                    if (nextScreen == 2) {
                        if (dataLoaded) {
                            nextScreen = 3;
                            break;
                        }
                        break;
                    }
                    instance.loadLanguage(0);
                    break;
                }
                case 2: {
                    MainScreens.releaseLanguageSelect();
                    break;
                }
                case 3: {
                    MainScreens.releaseTitle();
                    break;
                }
                case 4:
                case 255: {
                    break;
                }
                case 5: {
                    MainScreens.releaseHelp();
                    break;
                }
                case 6: {
                    MenuScreen.release();
                    break;
                }
                case 7: {
                    GameScreen.closeLoading();
                    break;
                }
                case 8: {
                    GameScreen.closeIngame();
                    // The game state is cleaned only on the moves 8 to 6, 9 to 11 and 10 to 12;
                    // other moves keep it.
                    if (nextScreen != 6) break;
                    GameScreen.clean();
                    break;
                }
                case 9: {
                    GameScreen.closeLevelComplete();
                    if (nextScreen != 11) break;
                    GameScreen.clean();
                    break;
                }
                case 10: {
                    GameScreen.closeGameOver();
                    if (nextScreen != 12) break;
                    GameScreen.clean();
                    break;
                }
                case 11: {
                    MainScreens.releaseResults();
                    break;
                }
                case 12: {
                    MainScreens.releaseGameOver();
                    break;
                }
                default: {
                    MainScreens.releaseStory(screenId);
                }
            }
        }
        if (!ScreenTransition.active) {
            // Each init returns whether its screen is ready; only then does screenId switch and
            // nextScreen reset to -1.
            if (nextScreen != -1) {
                switch (nextScreen) {
                    case 1: {
                        screenDone = MainScreens.initLogo();
                        break;
                    }
                    case 2: {
                        screenDone = MainScreens.initLanguageSelect();
                        break;
                    }
                    case 3: {
                        screenDone = MainScreens.initTitle();
                        break;
                    }
                    case 4: {
                        screenDone = MainScreens.initIntro();
                        break;
                    }
                    case 5: {
                        screenDone = MainScreens.initHelp();
                        break;
                    }
                    case 6: {
                        screenDone = MenuScreen.init();
                        break;
                    }
                    case 7: {
                        screenDone = GameScreen.initLoading();
                        break;
                    }
                    case 8: {
                        screenDone = GameScreen.initGame();
                        break;
                    }
                    case 9: {
                        screenDone = GameScreen.initLevelComplete();
                        break;
                    }
                    case 10: {
                        screenDone = GameScreen.initGameOver();
                        break;
                    }
                    case 11: {
                        screenDone = MainScreens.initResults();
                        break;
                    }
                    case 12: {
                        screenDone = MainScreens.initGameOver();
                        break;
                    }
                    // Exit shuts sound down and leaves through the MIDlet; screenDone is not
                    // changed here.
                    case 255: {
                        SoundManager.shutdown();
                        brisaraMidlet.exitGame();
                        break;
                    }
                    default: {
                        screenDone = MainScreens.initStory(nextScreen);
                    }
                }
                if (screenDone) {
                    screenId = nextScreen;
                    nextScreen = -1;
                }
            }
            // Each update returns the next screen id, or -1 to stay on the current screen.
            if (screenDone) {
                switch (screenId) {
                    case 1: {
                        nextScreen = MainScreens.updateLogo();
                        break;
                    }
                    case 2: {
                        nextScreen = MainScreens.updateLanguageSelect();
                        break;
                    }
                    case 3: {
                        nextScreen = MainScreens.updateTitle();
                        break;
                    }
                    case 4: {
                        nextScreen = MainScreens.updateIntro();
                        break;
                    }
                    case 5: {
                        nextScreen = MainScreens.updateHelp();
                        break;
                    }
                    case 6: {
                        nextScreen = MenuScreen.updateMenu();
                        break;
                    }
                    case 7: {
                        nextScreen = GameScreen.updateLoading();
                        break;
                    }
                    case 8: {
                        nextScreen = GameScreen.update();
                        break;
                    }
                    case 9: {
                        nextScreen = GameScreen.updateLevelComplete();
                        break;
                    }
                    case 10: {
                        nextScreen = GameScreen.updateGameOver();
                        break;
                    }
                    case 11: {
                        nextScreen = MainScreens.updateResults();
                        break;
                    }
                    case 12: {
                        nextScreen = MainScreens.updateGameOver();
                        break;
                    }
                    case 255: {
                        break;
                    }
                    default: {
                        nextScreen = MainScreens.updateStory(screenId);
                    }
                }
            }
        }
        // The transition advances every tick, including while it holds back screen changes.
        // keysPressed is cleared last, after the screens have seen this tick's presses.
        ScreenTransition.step();
        keysPressed = 0;
    }

    private static void renderScreen(Graphics graphics) {
        // Nothing is painted until an init has returned true.
        if (!screenDone) {
            return;
        }
        switch (screenId) {
            case 1: {
                MainScreens.paintLogo(graphics);
                break;
            }
            case 2: {
                MainScreens.paintLanguageSelect(graphics);
                break;
            }
            case 3: {
                MainScreens.paintTitle(graphics);
                break;
            }
            case 4: {
                MainScreens.paintIntro(graphics);
                break;
            }
            case 5: {
                MainScreens.paintHelp(graphics);
                break;
            }
            case 6: {
                MenuScreen.paint(graphics);
                break;
            }
            case 7: {
                GameScreen.paintLoading(graphics);
                break;
            }
            case 8: {
                GameScreen.paint(graphics);
                break;
            }
            case 9: {
                GameScreen.paintLevelComplete(graphics);
                break;
            }
            case 10: {
                GameScreen.paintGameOver(graphics);
                break;
            }
            case 11: {
                MainScreens.paintResults(graphics);
                break;
            }
            case 12: {
                MainScreens.paintGameOver(graphics);
                break;
            }
            case 255: {
                break;
            }
            default: {
                MainScreens.paintStory(graphics, screenId);
            }
        }
        // bottomBar holds both soft-key graphics side by side. The left half is drawn at x 0 and
        // the right half flush with the right edge, both 2 pixels above the bottom.
        if (leftSoftKey) {
            SpriteDrawer.drawRegion(graphics, bottomBar, 0, 0, bottomBar.getWidth() / 2, bottomBar.getHeight(), 0, 0, screenHeight - bottomBar.getHeight() - 2, 20);
        }
        if (rightSoftKey) {
            SpriteDrawer.drawRegion(graphics, bottomBar, bottomBar.getWidth() / 2, 0, bottomBar.getWidth() / 2, bottomBar.getHeight(), 0, screenWidth - bottomBar.getWidth() / 2, screenHeight - bottomBar.getHeight() - 2, 20);
        }
        // Blinks once a second: at 1500 ms, 1500 / 1000 = 1 is odd, so the label shows; at 2500 ms
        // it gives 2 and the label is hidden.
        if (MenuScreen.cheatEnabled && (elapsedTime / 1000 & 1) == 1) {
            graphics.setColor(255, 0, 0);
            graphics.drawString("Cheat", screenWidth / 2, 0, 17);
        }
        // The transition is drawn last, over the screen and soft keys.
        ScreenTransition.render(graphics);
    }

    public static Image loadImage(int resId, int mode) {
        return ResourceLoader.loadImage(resId, mode);
    }

    public static Image loadImageFile(String resName) {
        Image img = null;
        int retryCount = 0;
        // Up to 10 attempts, with a garbage collection after each failure; null is returned if all
        // of them fail.
        while (retryCount < 10) {
            try {
                img = Image.createImage(resName);
                break;
            }
            catch (Exception e) {
                System.gc();
                ++retryCount;
            }
        }
        return img;
    }

    public static void setSoftKeys(boolean leftEnabled, boolean rightEnabled) {
        leftSoftKey = leftEnabled;
        rightSoftKey = rightEnabled;
    }

    public static boolean isSoundEnabled() {
        return SoundManager.isEnabled();
    }

    public static void setSoundEnabled(boolean enabled) {
        SoundManager.setEnabled(enabled);
        // Only enabling touches the volume; disabling leaves it as it was.
        if (enabled) {
            SoundManager.setVolume(70);
        }
    }

    public static int getElapsedTime() {
        return elapsedTime;
    }

    private int frameDelta() {
        // Gives 0 on the first frame because lastFrameTime starts at 0; frames at 1000 and 1033 ms
        // give 33.
        if (lastFrameTime != 0) {
            return (int)(frameTime - lastFrameTime);
        }
        return 0;
    }

    public final int[] getLabelData(int id) {
        // Callers get the table's own array, and an id outside the table throws.
        return labelTable[id];
    }

    public final void loadLanguage(int language) {
        // The font is loaded for the current screenWidth and screenHeight, which tick sets, before
        // the label file is read.
        textRenderer.loadFont(265, 260, screenWidth, screenHeight);
        this.loadLabelFile(language);
    }

    // Reads a resource prefixed with its 4-byte big-endian length.
    private byte[] readResource(String path) {
        InputStream in = this.getClass().getResourceAsStream(path);
        try {
            // in.read() returns each byte as 0 to 255, so the shifts need no masking; the bytes 00
            // 00 01 02 give 258.
            int size = (in.read() << 24) + (in.read() << 16) + (in.read() << 8) + in.read();
            byte[] data = new byte[size];
            // One read may return fewer bytes than asked; readFully reads until the array is full.
            new DataInputStream(in).readFully(data);
            in.close();
            return data;
        }
        catch (Exception e) {
            // On any failure the trace is printed and null is returned.
            e.printStackTrace();
            return null;
        }
    }

    // Label files hold a label count followed by length-prefixed byte strings.
    private void loadLabelFile(int pack) {
        System.out.println("LAbel 0");
        // The old arrays are released before the new file is read, so both tables are not held at
        // the same time.
        if (labelTable != null) {
            int labels = labelTable.length;
            for (int i = 0; i < labels; ++i) {
                labelTable[i] = null;
            }
            labelTable = null;
        }
        // Pack 1, for example, reads /LG1.bin.
        byte[] data = this.readResource("/LG" + pack + ".bin");
        // Byte 0 is skipped. The label count is the unsigned big-endian value of bytes 1 and 2,
        // and the entries start at byte 3.
        int labels = (data[1] & 0xFF) << 8 | data[2] & 0xFF;
        System.out.println("Labels = " + labels);
        labelTable = new int[labels][];
        int offset = 3;
        for (int i = 0; i < labels; ++i) {
            // Operands are evaluated left to right, so the first byte read is the high byte of the
            // length.
            int len = data[offset++] << 8 | data[offset++] & 0xFF;
            labelTable[i] = new int[len];
            for (int j = 0; j < len; ++j) {
                int c = data[offset++];
                // Java bytes are signed; adding 256 maps -23 to 233, so every stored value lies
                // between 0 and 255.
                if (c < 0) {
                    c += 256;
                }
                labelTable[i][j] = c;
            }
        }
    }

    public static byte[] loadSaveData() {
        return SaveStore.read("GameData");
    }

    public static boolean storeSaveData(byte[] data) {
        // The GameData store is created on the first save, sized to this data; the method returns
        // true whenever the write does not throw.
        if (!SaveStore.exists("GameData")) {
            SaveStore.create("GameData", data.length);
        }
        SaveStore.write("GameData", data);
        return true;
    }

    private static boolean checkDemoKey() {
        // Demo mode is on unless the IP4U-key property parses to the value compared below.
        int key = Integer.parseInt(brisaraMidlet.getAppProperty("IP4U-key"));
        System.out.println("Key = " + key);
        if (key == 1234) {
            return false;
        }
        return true;
    }

    private static void readLanguageCount() {
        // The parsed count bounds the menu's language row.
        languageCount = Integer.parseInt(brisaraMidlet.getAppProperty("LG-key"));
        System.out.println("Nb langues = " + languageCount);
    }
}
