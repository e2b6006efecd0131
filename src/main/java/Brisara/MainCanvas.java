package Brisara;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: hands keys and painting to the engine, and runs the frame loop that
 * ticks it about 15 times a second (the game counts frames).
 */
public final class MainCanvas extends Canvas implements Runnable {
    private static final int FRAME_MILLIS = 66;
    private final AbstractGameEngine engine;

    public MainCanvas(AbstractGameEngine engine) {
        this.engine = engine;
    }

    /** Runs until the exit screen (255) has ended the MIDlet. */
    public void run() {
        while (Game.screenId != 255) {
            long frameStart = System.currentTimeMillis();
            engine.tick();
            repaint();
            serviceRepaints();
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics graphics) {
        engine.render(graphics);
    }

    protected void keyPressed(int keyCode) {
        engine.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        engine.keyReleased(keyCode);
    }

    /** Runs the vibrator for duration ms, times over. */
    public void startClip(int duration, int times) {
        Display.getDisplay(AbstractGameEngine.midlet).vibrate(duration * times);
    }

    public void stopClip() {
        Display.getDisplay(AbstractGameEngine.midlet).vibrate(0);
    }
}
