/*
 * Wraps MIDP media players in numbered channels sized by init, though load only ever fills channel
 * 0, closing the sound it held. The constructor sets up what load and play need: it stores the
 * listener that load attaches, turns sound on and sets the volume to 70. play marks a channel
 * started; stop, release and end, stop or close events reaching playerUpdate clear that mark, and
 * getState reports it.
 */
package Brisara;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound channels on the MIDP media API. Sounds are /0/id.wav and load into channel 0. A number
 * that is no channel does nothing, and player errors (no audio device) leave the game silent.
 * A channel counts as playing from start until it is stopped or its sound ends.
 */
public final class SoundManager implements PlayerListener {
    private static SoundManager listener;
    private static Player[] players = new Player[0];
    private static boolean[] started = new boolean[0];
    private static boolean enabled;
    private static int volume;

    public SoundManager() {
        enabled = true;
        volume = 70;
        listener = this;
    }

    public static void init(int channels) {
        players = new Player[channels];
        started = new boolean[channels];
    }

    public static void load(int resId) {
        // With no channels, before init or after init(0), loading does nothing.
        if (players.length == 0) {
            return;
        }
        // Closes the previous sound first, so channel 0 never holds two players.
        release(0);
        try {
            // A missing file gives null bytes, which makes the ByteArrayInputStream constructor
            // throw; the catch then leaves the channel empty.
            byte[] bytes = ResourceLoader.readStream("/0/" + resId + ".wav");
            players[0] = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/x-wav");
            // realize and prefetch ready the player at load time, so play only has to start it.
            players[0].realize();
            players[0].prefetch();
            players[0].addPlayerListener(listener);
        } catch (Exception e) {
            players[0] = null;
        }
    }

    public static void play(int channel, boolean loop) {
        Player player = player(channel);
        if (!enabled || player == null) {
            return;
        }
        try {
            // A loop count of -1 repeats without end; 1 plays once.
            player.setLoopCount(loop ? -1 : 1);
            applyVolume(player);
            player.start();
            started[channel] = true;
        } catch (Exception e) {
            // A player that fails to start is closed and dropped, so later calls on this channel
            // do nothing until the next load.
            release(channel);
        }
    }

    public static void stop(int channel) {
        Player player = player(channel);
        if (player == null) {
            return;
        }
        // Cleared before stopping, so getState reads 0 even if stop throws.
        started[channel] = false;
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public static void release(int channel) {
        Player player = player(channel);
        if (player == null) {
            return;
        }
        started[channel] = false;
        player.close();
        players[channel] = null;
    }

    /** 1 while the channel plays, else 0. */
    public static int getState(int channel) {
        Player player = player(channel);
        return player != null && started[channel] ? 1 : 0;
    }

    public void playerUpdate(Player player, String event, Object data) {
        // Any end, stop or close clears the mark of every channel holding that player.
        if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.CLOSED)) {
            for (int channel = 0; channel < players.length; channel++) {
                if (players[channel] == player) {
                    started[channel] = false;
                }
            }
        }
    }

    public static void shutdown() {
        for (int channel = 0; channel < players.length; channel++) {
            stop(channel);
            release(channel);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        SoundManager.enabled = enabled;
    }

    public static void setVolume(int volume) {
        SoundManager.volume = volume;
        // Loaded players take the new level at once; play applies it again on each start.
        for (int channel = 0; channel < players.length; channel++) {
            if (players[channel] != null) {
                applyVolume(players[channel]);
            }
        }
    }

    private static void applyVolume(Player player) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }

    private static Player player(int channel) {
        // Out-of-range channels read as empty, which makes every public method ignore them.
        return channel >= 0 && channel < players.length ? players[channel] : null;
    }
}
