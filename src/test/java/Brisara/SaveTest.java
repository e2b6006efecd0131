/*
 * Checks that progress and the language survive a restart, using MicroEmulator's file record store
 * under a temporary user.home. The test plays a first start up to a level, which writes a save,
 * returns to the menu, switches to French and exits. It then starts a second JVM on main with the
 * same home directory and the French label text as its argument. That JVM reports through its exit
 * code and log.
 */
package Brisara;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.app.Headless;

public class SaveTest {
    private static final int F = Phone.FIRE, D = Phone.DOWN;

    /**
     * A level start is saved and Exit saves the language; a second JVM (the restart)
     * skips the flags, speaks French and offers Continue, then New game starts over.
     */
    @Test
    public void restartSkipsTheFlagsAndOffersContinue() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        start(home.getPath());
        Phone.reach(1);
        Phone.press(F);
        Phone.reach(2);
        Phone.press(F);
        for (int screen = 3; screen <= 5; screen++) {
            Phone.reach(screen);
            Phone.press(F);
        }
        Phone.reach(6);
        Phone.press(F, F);
        Phone.reach(19);
        Phone.press(F);
        Phone.reach(8);
        // Entry 200 of the GameData record is 1 once a level has been entered.
        assertEquals(1, SaveStore.read("GameData")[200]);
        Phone.press(Phone.SOFT_RIGHT, D, F, D, F);
        Phone.reach(6);
        Phone.press(D, D, D, F, D, F, D, F, Phone.SOFT_RIGHT);
        String french = Arrays.toString(Game.instance.getLabelData(4));
        Phone.press(D, D, D, F, D, F);
        // Screen 255 is reached on exit, after which the language byte must be stored.
        Phone.waitFor("exit", () -> Game.screenId == 255);
        assertEquals(1, SaveStore.read("GameData")[1]);
        File log = new File(home, "restart.log");
        // The child uses the same Java and class path, and is pointed at the same temporary home,
        // so it opens the record store written above. Its output goes to restart.log, which is
        // printed if the exit code is not 0.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Duser.home=" + home, SaveTest.class.getName(), french).redirectErrorStream(true).redirectOutput(log).start();
        int exit = child.waitFor();
        assertEquals(new String(Files.readAllBytes(log.toPath())), 0, exit);
    }

    /** The restart: a new JVM on the same file record store. */
    public static void main(String[] args) {
        try {
            start(System.getProperty("user.home"));
            Phone.reach(1);
            Phone.press(F);
            // After the title, a restarted game skips flag screen 2 and goes straight to screen 3.
            Phone.waitFor("title", () -> Game.screenId != 1);
            assertEquals(3, Game.screenId);
            assertEquals(args[0], Arrays.toString(Game.instance.getLabelData(4)));
            for (int screen = 3; screen <= 5; screen++) {
                Phone.reach(screen);
                Phone.press(F);
            }
            Phone.reach(6);
            // Play and its first mode now open row 5, the Continue prompt, because a save exists.
            Phone.press(F, F);
            assertEquals(5, MenuScreen.currentScreen);
            Phone.press(F);
            Phone.reach(8);
            assertEquals(0, GameScreen.level);
            Phone.press(Phone.SOFT_RIGHT, D, F, D, F);
            Phone.reach(6);
            // The new-game path clears save state 0, and the level starts from a score of 0.
            Phone.press(F, F, D, F, D, F);
            Phone.waitFor("loading", () -> Game.screenId == 7);
            assertEquals(0, GameState.getSaveState(0));
            Phone.reach(8);
            assertEquals(0, GameScreen.score);
            // The exit code carries the result to the parent test, which asserts 0.
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void start(String home) {
        // user.home is set before the emulator starts, so the file record store is placed in that
        // directory.
        System.setProperty("user.home", home);
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", "target/Brisara.jad", "Brisara.BrisaraMidlet"});
        Phone.waitFor("the game", () -> Game.instance != null && Game.frameCount > 0);
    }
}
