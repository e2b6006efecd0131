/*
 * Runs the screens outside play as per-screen init, update, paint and release methods that share a
 * few static fields. Each update returns -1 to stay, or the id of the next screen after starting a
 * cover wipe through leave. Each init starts a reveal wipe with a negative argument and returns
 * true. The intro, help, results, game over and story screens all go through initText, updateText
 * and paintText, which wrap one label with the shared Settings renderer and scroll it by whole
 * lines. The picture and pictures fields hold only the current screen's images and are dropped on
 * release.
 */
package Brisara;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screens around the menu and the game: 1 logo, 2 language, 3 title, 4 intro, 5 help,
 * 11 results, 12 game over and the text screens 13-22. Each opens with a reveal wipe and leaves
 * with a cover wipe.
 */
public final class MainScreens {
    /**
     * Key masks tested against Game.keysPressed; several have more than one bit set, so any key in
     * the mask triggers the action.
     */
    private static final int SELECT = 0x30020;
    private static final int UP = 0x4004;
    private static final int DOWN = 0x8100;
    private static final int BACK = 0x40000;
    /** Frames the current screen has been shown. */
    public static int progress;
    /**
     * The single image of the logo and title screens.
     */
    private static Image picture;
    /**
     * Flags on the language screen; on text screens, the markers drawn when there is more text
     * above (index 0) and below (index 1).
     */
    private static Image[] pictures;
    /**
     * Index of the highlighted flag, wrapping at both ends.
     */
    private static int selection;

    /**
     * Starts the cover wipe and hands back the screen id, so update methods can return leave(...)
     * directly.
     */
    private static int leave(int nextScreen, int wipe) {
        ScreenTransition.start(wipe);
        return nextScreen;
    }

    private static void clear(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    }

    private static void paintPicture(Graphics graphics) {
        clear(graphics);
        graphics.drawImage(picture, Game.screenWidth / 2, Game.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static boolean initLogo() {
        picture = Game.loadImage(263, 3);
        progress = 0;
        // Opening wipes take a negative argument here and in the other inits; updateLogo leaves
        // with the positive 4.
        ScreenTransition.start(-4);
        return true;
    }

    public static int updateLogo() {
        // progress reaches 31 on the 31st update, so without a select key the logo stays for 30
        // frames.
        if (++progress > 30 || (Game.keysPressed & SELECT) != 0) {
            return leave(2, 4);
        }
        return -1;
    }

    public static void paintLogo(Graphics graphics) {
        paintPicture(graphics);
    }

    public static void releaseLogo() {
        picture = null;
    }

    /** The labels are not loaded yet: the languages are shown by their flags. */
    public static boolean initLanguageSelect() {
        // One flag per language, read as plain files through loadImageFile rather than by pack and
        // id.
        pictures = new Image[Game.languageCount];
        for (int i = 0; i < pictures.length; i++) {
            pictures[i] = Game.loadImageFile("/flag" + i + ".png");
        }
        selection = 0;
        ScreenTransition.start(-2);
        return true;
    }

    public static int updateLanguageSelect() {
        if ((Game.keysPressed & UP) != 0) {
            // Adding length - 1 steps back one without a negative remainder: with 3 flags,
            // selection 0 becomes (0 + 2) % 3 = 2.
            selection = (selection + pictures.length - 1) % pictures.length;
        }
        if ((Game.keysPressed & DOWN) != 0) {
            selection = (selection + 1) % pictures.length;
        }
        if ((Game.keysPressed & SELECT) != 0) {
            // The chosen index becomes the language in data[1], which initTitle reads next.
            GameState.data[1] = (byte) selection;
            return leave(3, 2);
        }
        return -1;
    }

    public static void paintLanguageSelect(Graphics graphics) {
        clear(graphics);
        // Every row is spaced by the first flag's height plus 10 px, and the whole stack is
        // centred vertically.
        int step = pictures[0].getHeight() + 10;
        int y = (Game.screenHeight - pictures.length * step) / 2;
        for (int i = 0; i < pictures.length; i++, y += step) {
            graphics.drawImage(pictures[i], Game.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            if (i == selection) {
                graphics.setColor(0xFFFFFF);
                // drawRect covers width + 1 px, so the frame runs from 3 px left of the flag to 2
                // px right of it, and likewise top and bottom.
                graphics.drawRect((Game.screenWidth - pictures[i].getWidth()) / 2 - 3, y - 3, pictures[i].getWidth() + 5, pictures[i].getHeight() + 5);
            }
        }
    }

    public static void releaseLanguageSelect() {
        pictures = null;
    }

    /** Loads the font and the labels of the chosen language. */
    public static boolean initTitle() {
        // Runs before any label is drawn, since getLabelData and the font come from the language
        // loaded here.
        Game.instance.loadLanguage(GameState.data[1]);
        picture = Game.loadImage(264, 3);
        progress = 0;
        ScreenTransition.start(-2);
        return true;
    }

    public static int updateTitle() {
        progress++;
        // Any key leaves, unlike the logo, which needs a select key.
        if (Game.keysPressed != 0) {
            return leave(4, 1);
        }
        return -1;
    }

    public static void paintTitle(Graphics graphics) {
        paintPicture(graphics);
        // Blinks the prompt: progress 0-7 shows it, 8-15 hides it, and so on.
        if (progress / 8 % 2 == 0) {
            Game.textRenderer.drawLabel(graphics, Game.instance.getLabelData(2), Game.screenWidth / 2, Game.screenHeight - 30, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void releaseTitle() {
        picture = null;
    }

    public static boolean initIntro() {
        return initText(3);
    }

    public static int updateIntro() {
        // After the intro comes the help screen, 5.
        return updateText(5);
    }

    public static void paintIntro(Graphics graphics) {
        paintText(graphics);
    }

    public static boolean initHelp() {
        return initText(44);
    }

    public static int updateHelp() {
        return updateText(6);
    }

    public static void paintHelp(Graphics graphics) {
        paintText(graphics);
    }

    public static void releaseHelp() {
        releaseText();
    }

    public static boolean initResults() {
        return initScore(71);
    }

    public static int updateResults() {
        return updateScore();
    }

    public static void paintResults(Graphics graphics) {
        paintScore(graphics);
    }

    public static void releaseResults() {
        releaseText();
    }

    public static boolean initGameOver() {
        return initScore(72);
    }

    public static int updateGameOver() {
        return updateScore();
    }

    public static void paintGameOver(Graphics graphics) {
        paintScore(graphics);
    }

    public static void releaseGameOver() {
        releaseText();
    }

    /** 13, 15, 16 the menu's info texts, 17 the end of the demo, 18-22 the help topics. */
    public static boolean initStory(int screen) {
        // Screen 13 takes label 40 and the others screen + 26, so 15 gives 41 and 22 gives 48.
        return initText(screen == 13 ? 40 : screen + 26);
    }

    /** Help topics opened by starting a game go on to the loading screen. */
    public static int updateStory(int screen) {
        // Topics 18-22 go to 7 unless the menu's current screen is already 7, in which case they
        // return to 6; 13-17 always return to 6.
        return updateText(screen >= 18 && MenuScreen.currentScreen != 7 ? 7 : 6);
    }

    public static void paintStory(Graphics graphics, int screen) {
        paintText(graphics);
    }

    public static void releaseStory(int screen) {
        releaseText();
    }

    /** The score box takes its digit size from the font once, when the screen opens. */
    private static boolean initScore(int labelId) {
        // labelWidth ignores the array's contents and multiplies the length by the glyph width, so
        // this is one glyph's width.
        GameScreen.digitWidth = Game.textRenderer.labelWidth(new int[1], 1);
        GameScreen.digitHeight = Game.textRenderer.fontHeight;
        return initText(labelId);
    }

    private static int updateScore() {
        int next = updateText(6);
        if (next != -1) {
            // On leaving either score screen the menu's current screen is set to 0.
            MenuScreen.setCurrentScreen(0);
        }
        return next;
    }

    private static void paintScore(Graphics graphics) {
        paintText(graphics);
        int y = Game.screenHeight / 2;
        GameScreen.drawScoreBox(graphics, y);
        // No digits are drawn for a score of 0.
        if (GameScreen.score != 0) {
            Game.textRenderer.drawString(graphics, "" + GameScreen.score, Game.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Text screens share these: the label wrapped to the screen, scrolled by up and down. */
    private static boolean initText(int labelId) {
        // Clears the previous text and its scroll before the new label is wrapped.
        Settings.reset();
        // Lines are 2 px apart and no wider than the screen less 16 px, 8 px on each side once
        // centred.
        Game.textRenderer.setText(Game.instance.getLabelData(labelId), 2, Game.screenWidth - 16);
        pictures = new Image[] {Game.loadImage(273, 3), Game.loadImage(274, 3)};
        Game.setSoftKeys(true, false);
        progress = 0;
        ScreenTransition.start(-3);
        return true;
    }

    private static int updateText(int nextScreen) {
        progress++;
        // Settings.scrollBy clamps to the text, so presses at either end change nothing, and down
        // and up in one frame cancel.
        if ((Game.keysPressed & DOWN) != 0) {
            Settings.scrollBy(1);
        }
        if ((Game.keysPressed & UP) != 0) {
            Settings.scrollBy(-1);
        }
        // Select and back both leave to the same next screen.
        if ((Game.keysPressed & (SELECT | BACK)) != 0) {
            return leave(nextScreen, 3);
        }
        return -1;
    }

    private static void paintText(Graphics graphics) {
        clear(graphics);
        // The text box starts at y 12 and is half the screen less 16 px tall; on a 320 px screen
        // that is 144 px, with the down marker at y 158.
        int height = Game.screenHeight / 2 - 16;
        // drawTextBlock sets moreAbove and moreBelow, so it must run before they are read below.
        Game.textRenderer.drawTextBlock(graphics, Game.screenWidth / 2, 12, height);
        if (Settings.moreAbove) {
            graphics.drawImage(pictures[0], Game.screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (Settings.moreBelow) {
            graphics.drawImage(pictures[1], Game.screenWidth / 2, 14 + height, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void releaseText() {
        pictures = null;
    }
}
