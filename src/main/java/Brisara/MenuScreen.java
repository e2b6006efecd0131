/*
 * Runs the menu, screen 6 in Game, as a table-driven tree of submenus. Each menuTable row
 * describes one submenu. updateMenu reads Game.keysPressed to move the cursor stored in the row,
 * follow a target row, run a negative command through mapCommand or go back to the parent. It
 * returns the Game screen id to switch to, or -1 to stay. paint draws the current row's items with
 * the cursor image; init and release load and drop the images paint needs. A key sequence also
 * toggles a cheat flag, which Game shows as a blinking label.
 */
package Brisara;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    public static boolean cheatEnabled = false;
    /**
     * keysPressed values that must come on successive key frames: 2, 4 and 8 are bits 1, 2 and 3,
     * the digits 1, 2 and 3.
     */
    public static int[] cheatSequence = {2, 4, 8};
    public static int sequenceIndex = 0;
    /**
     * Index of the menuTable row being shown, not a Game screen id.
     */
    public static int currentScreen;
    public static Image headerImage;
    public static Image bannerImage;
    public static Image cursorImage;
    public static Image itemImage;
    // Each row holds (label, target, flags) triples; the last three entries are the cursor, the parent menu and an extra value.
    public static int[][] menuTable = {{39, 1, 0, 7, -1, 0, 8, -3, 0, 9, 2, 0, 15, 7, 0, 19, -4, 0, 20, 4, 0, 0, 4, -1}, {53, 5, 32, 54, 5, 64, 55, 5, 128, 0, 0, -1}, {37, -255, 1, 10, 3, 0, 0, 0, -1}, {0, -7, 16, 0, -8, 16, 0, -9, 16, 0, -10, 16, 0, -11, 16, -1, 2, -1}, {36, 0, 0, 35, -15, 0, 0, 0, 21}, {6, -6, 0, 5, 6, 0, 0, 0, -1}, {36, 5, 0, 35, -5, 0, 0, 5, 22}, {17, -16, 0, 53, -17, 0, 54, -18, 0, 55, -19, 0, 18, -20, 0, 0, 0, -1}};
    /**
     * Height of the banner image; paint places the text block of rows 4 and 6 just below it.
     */
    public static int headerHeight = 0;

    public static boolean init() {
        // Sound 118 is started, without looping, only when channel 0 is not in state 1.
        if (SoundManager.getState(0) != 1) {
            SoundManager.load(118);
            SoundManager.play(0, false);
        }
        ResourceLoader.setPack(0);
        headerImage = Game.loadImage(272, 3);
        bannerImage = Game.loadImage(267, 3);
        // The banner is loaded only to read its height and is dropped at once.
        headerHeight = bannerImage.getHeight();
        bannerImage = null;
        cursorImage = Game.loadImage(269, 3);
        itemImage = Game.loadImage(268, 3);
        return true;
    }

    public static void release() {
        // The images are dropped and collected so the next screen has the memory.
        ResourceLoader.setPack(3);
        headerImage = null;
        bannerImage = null;
        cursorImage = null;
        itemImage = null;
        System.gc();
    }

    public static void setCurrentScreen(int screen) {
        currentScreen = screen;
    }

    // Negative menu targets are commands; a non-negative result is the next screen id.
    private static int mapCommand(int command) {
        switch (command) {
            case -20: {
                return 22;
            }
            case -19: {
                return 21;
            }
            case -18: {
                return 20;
            }
            case -17: {
                return 19;
            }
            case -16: {
                return 18;
            }
            // 255 makes Game shut sound down and exit.
            case -15: {
                return 255;
            }
            // Mode commands change gameMode and keep the menu on the same row.
            case -14: {
                Game.gameMode = 2;
                return -1;
            }
            case -13: {
                Game.gameMode = 1;
                return -1;
            }
            case -12: {
                Game.gameMode = 0;
                return -1;
            }
            case -11:
            case -10:
            case -9:
            case -8:
            case -7: {
                currentScreen = 2;
                // -7 gives language 0 and -11 gives 4. The choice is saved in data[1], the labels
                // are reloaded and the menu returns to row 2; the method then returns -1.
                int language = (7 + command) * -1;
                GameState.data[1] = (byte)(language & 0xFF);
                Game.instance.loadLanguage(language);
                break;
            }
            case -6: {
                // On the first start of this mode (data[6 + gameMode] still 0), the flag is set
                // and story screen 18 is shown once. Later starts go straight to loading screen 7.
                if (GameState.data[6 + Game.gameMode] == 0) {
                    GameState.data[6 + Game.gameMode] = 1;
                    return 18;
                }
                return 7;
            }
            case -5: {
                // Clears data[200 + gameMode]. On the first start, the story screen is 19, 20 or
                // 21 for index 0, 1 or 2.
                GameState.data[200 + Game.gameMode] = 0;
                if (GameState.data[6 + Game.gameMode] == 0) {
                    GameState.data[6 + Game.gameMode] = 1;
                    return 19 + Game.gameMode;
                }
                return 7;
            }
            case -4: {
                return 16;
            }
            case -3: {
                return 15;
            }
            case -2: {
                return 14;
            }
            case -1: {
                return 13;
            }
        }
        return -1;
    }

    public static int updateMenu() {
        // The cursor is the row's third-to-last entry. It is read once here, so the soft keys
        // below follow its value from before this frame's move.
        int cursor = menuTable[currentScreen][menuTable[currentScreen].length - 3];
        // 196640 is 0x30020: digit 5 (bit 5) or codes -5 and -6 (bits 16 and 17) confirm.
        if ((Game.keysPressed & 196640) != 0) {
            int target;
            // Flag 1 makes the item a sound toggle; it flips the setting and stops or starts sound
            // 118 without leaving the row.
            if ((menuTable[currentScreen][cursor * 3 + 2] & 1) != 0) {
                try {
                    if (Game.isSoundEnabled()) {
                        Game.setSoundEnabled(false);
                        SoundManager.stop(0);
                        SoundManager.release(0);
                    } else {
                        Game.setSoundEnabled(true);
                        SoundManager.load(118);
                        SoundManager.play(0, false);
                    }
                }
                catch (Exception e) {}
                return -1;
            }
            // Flags 0x20, 0x40 and 0x80 set gameMode to 0, 1 or 2 before the target is followed.
            if ((menuTable[currentScreen][cursor * 3 + 2] & 0x20) != 0) {
                Game.gameMode = 0;
            }
            if ((menuTable[currentScreen][cursor * 3 + 2] & 0x40) != 0) {
                Game.gameMode = 1;
            }
            if ((menuTable[currentScreen][cursor * 3 + 2] & 0x80) != 0) {
                Game.gameMode = 2;
            }
            if ((target = menuTable[currentScreen][3 * cursor + 1]) < 0) {
                return mapCommand(target);
            }
            // Row 5 opens only when data[200 + gameMode] is set. Otherwise the item acts as
            // command -5.
            if (target == 5 && GameState.data[200 + Game.gameMode] == 0) {
                return mapCommand(-5);
            }
            // Entering the language row puts its cursor on the current language stored in data[1].
            if (target == 3) {
                menuTable[target][menuTable[target].length - 3] = GameState.data[1];
            }
            if (target == 4 || target == 6) {
                // Rows 4 and 6 show a text block, the label in their extra slot (21, 22), so its
                // text is prepared when the row is entered.
                Settings.reset();
                Game.textRenderer.setText(Game.instance.getLabelData(menuTable[target][menuTable[target].length - 1]), 2, Game.screenWidth - 4);
            }
            currentScreen = target;
            return -1;
        }
        // 0x40000 is code -7 (bit 18). Back resets this row's cursor to 0 and moves to the parent;
        // on row 0 it does nothing.
        if ((Game.keysPressed & 0x40000) != 0) {
            int parent = menuTable[currentScreen][menuTable[currentScreen].length - 2];
            if (currentScreen != 0) {
                menuTable[currentScreen][menuTable[currentScreen].length - 3] = 0;
                currentScreen = parent;
            }
            return -1;
        }
        // The count comes from the row length: row 0 has (24 - 3) / 3 = 7 items. The language row
        // uses languageCount instead.
        int count = (menuTable[currentScreen].length - 3) / 3;
        if (currentScreen == 3) {
            count = Game.languageCount;
        }
        // 16388 is 0x4004: digit 2 or code -1 moves up. 33024 is 0x8100: digit 8 or code -2 moves
        // down. Both wrap, so with 3 items, up from 0 gives 2 and down from 2 gives 0.
        if ((Game.keysPressed & 16388) != 0) {
            if (cursor > 0) {
                menuTable[currentScreen][menuTable[currentScreen].length - 3]--;
            } else {
                menuTable[currentScreen][menuTable[currentScreen].length - 3] = count - 1;
            }
        }
        if ((Game.keysPressed & 33024) != 0) {
            if (cursor < count - 1) {
                menuTable[currentScreen][menuTable[currentScreen].length - 3]++;
            } else {
                menuTable[currentScreen][menuTable[currentScreen].length - 3] = 0;
            }
        }
        boolean leftSoftKey = true;
        boolean rightSoftKey = true;
        // Flag 4 hides the left soft key and flag 8 the right one; row 0 never shows the right
        // one.
        if ((menuTable[currentScreen][cursor * 3 + 2] & 4) != 0) {
            leftSoftKey = false;
        }
        if ((menuTable[currentScreen][cursor * 3 + 2] & 8) != 0) {
            rightSoftKey = false;
        }
        if (currentScreen == 0) {
            rightSoftKey = false;
        }
        Game.setSoftKeys(leftSoftKey, rightSoftKey);
        // keysPressed must equal the expected value exactly, so two keys in one frame do not
        // count. Frames with no key keep the progress, and any other key restarts it. Once the
        // cheat is on, a lone digit 0 (value 1) turns it off.
        if (!cheatEnabled) {
            if (Game.keysPressed == cheatSequence[sequenceIndex]) {
                ++sequenceIndex;
                if (sequenceIndex == cheatSequence.length) {
                    cheatEnabled = true;
                }
            } else if (Game.keysPressed != 0) {
                sequenceIndex = 0;
            }
        } else if (Game.keysPressed == 1) {
            sequenceIndex = 0;
            cheatEnabled = false;
        }
        return -1;
    }

    public static void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.drawImage(headerImage, 0, 2, 20);
        int cursor = menuTable[currentScreen][menuTable[currentScreen].length - 3];
        // The language row stacks languageCount entries with 4-pixel gaps, centred on 6/5 of the
        // screen height. Example: height 320 and 2 entries of 30 px give (384 - 68) / 2 = 158.
        if (currentScreen == 3) {
            int langCount = Game.languageCount;
            int cursorH = itemImage.getHeight();
            int textY = (cursorH - Game.textRenderer.fontHeight) / 2;
            int startY = Game.screenHeight * 6 / 5 - langCount * (cursorH + 4);
            startY /= 2;
            int i = 0;
            while (i < langCount) {
                graphics.drawImage(itemImage, (Game.screenWidth - itemImage.getWidth()) / 2, startY, 20);
                if (i == cursor) {
                    graphics.drawImage(cursorImage, (Game.screenWidth - itemImage.getWidth()) / 2, startY, 20);
                }
                // Language names are labels 61, 62 and so on.
                int[] label = Game.instance.getLabelData(61 + i);
                Game.textRenderer.drawLabel(graphics, label, Game.screenWidth / 2, startY + textY - 1, 17);
                startY += cursorH + 4;
                ++i;
            }
            // Returning here means the demo label is not drawn on this row.
            return;
        } else {
            int fontHeight = Game.textRenderer.fontHeight;
            int count = (menuTable[currentScreen].length - 3) / 3;
            int itemH = itemImage.getHeight();
            int textY = (itemH - fontHeight) / 2;
            // Example: row 0 with 7 items of 30 px on a 320 px screen starts at (384 - 210) / 2 -
            // 1 = 86.
            int startY = Game.screenHeight * 6 / 5 - count * itemH;
            startY = startY / 2 - 1;
            int i = 0;
            while (i < count) {
                graphics.drawImage(itemImage, (Game.screenWidth - itemImage.getWidth()) / 2, startY, 20);
                if (i == cursor) {
                    graphics.drawImage(cursorImage, (Game.screenWidth - itemImage.getWidth()) / 2, startY, 20);
                }
                int labelId = menuTable[currentScreen][i * 3];
                int[] label = Game.instance.getLabelData(labelId);
                int[] alt = null;
                // Sound items show label 11 or 12 after their own label, depending on whether
                // sound is on.
                if ((menuTable[currentScreen][i * 3 + 2] & 1) != 0) {
                    if (Game.isSoundEnabled()) {
                        alt = Game.instance.getLabelData(11);
                    } else {
                        alt = Game.instance.getLabelData(12);
                    }
                }
                if (alt != null) {
                    int[] combined = Settings.concat(label, alt);
                    Game.textRenderer.drawLabel(graphics, combined, Game.screenWidth / 2, startY + textY - 1, 17);
                } else {
                    Game.textRenderer.drawLabel(graphics, label, Game.screenWidth / 2, startY + textY - 1, 17);
                }
                startY += itemH;
                ++i;
            }
            // The text prepared in updateMenu when row 4 or 6 was entered is drawn 4 pixels below
            // the banner height.
            if (currentScreen == 4 || currentScreen == 6) {
                Game.textRenderer.drawTextBlock(graphics, Game.screenWidth >> 1, headerHeight + 4, 48);
            }
        }
        // The demo notice sits one font height plus 3 pixels above the bottom.
        if (Game.demoMode) {
            int[] label = Game.instance.getLabelData(32);
            int offset = Game.textRenderer.fontHeight + 3;
            Game.textRenderer.drawLabel(graphics, label, Game.screenWidth / 2, Game.screenHeight - offset, 17);
        }
    }
}
