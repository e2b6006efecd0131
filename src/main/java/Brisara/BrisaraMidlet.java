package Brisara;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The first start builds the game and only then starts the canvas
 * frame loop; later starts resume it.
 */
public final class BrisaraMidlet extends MIDlet {

    protected void startApp() {
        if (Game.instance == null) {
            new Game(this);
            new Thread(Game.canvas).start();
        } else {
            Game.instance.start();
        }
    }

    protected void pauseApp() {
        Game.instance.stop();
    }

    protected void destroyApp(boolean unconditional) {
        Game.releaseAudio();
    }

    /** Screen 255: saves on the way out and ends the MIDlet. */
    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
