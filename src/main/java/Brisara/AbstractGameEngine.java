/*
 * Base for the game loop. The constructor stores the MIDlet, builds a MainCanvas given this
 * engine, creates a SoundManager and makes the canvas current. Subclasses supply input handling,
 * start and stop, ticking and painting.
 */
package Brisara;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class AbstractGameEngine {
    /**
     * Created by the constructor; subclasses read its size and use it for clips.
     */
    public static MainCanvas canvas;
    public static MIDlet midlet;

    public AbstractGameEngine(MIDlet midlet) {
        AbstractGameEngine.midlet = midlet;
        canvas = new MainCanvas(this);
        new SoundManager();
        Display.getDisplay(AbstractGameEngine.midlet).setCurrent(canvas);
    }

    public abstract void keyPressed(int n);

    public abstract void keyReleased(int n);

    public abstract void start();

    public abstract void stop();

    public abstract void render(Graphics graphics);

    public abstract void tick();
}
