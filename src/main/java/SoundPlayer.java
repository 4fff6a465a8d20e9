/*
 * Plays one of a fixed set of MIDI tunes at a time through the MIDP media API, from a single
 * lazily created instance. The constructor reads every tune into memory once, and each play builds
 * a fresh Player from those bytes. The play, stop and listener methods share the players array and
 * the state column of playFlags, where activeValue marks a playing tune and blocks requests that
 * are not forced. Each created player reports to this object, so playerUpdate keeps the flags in
 * step and restarts playback when the device drops it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements PlayerListener {

    private static SoundPlayer instance;

    public static SoundPlayer getInstance() {
        if (instance == null)
            instance = new SoundPlayer();
        return instance;
    }

    /**
     * Field initializers run before this body, so midFiles already holds its names and sizes all
     * three arrays; an unreadable tune leaves null in midData.
     */
    private SoundPlayer() {
        players = new Player[midFiles.length];
        playFlags = new int[midFiles.length][2];
        midData = new byte[midFiles.length][];

        for (int i = 0; i < midFiles.length; i++)
            midData[i] = readResource(midFiles[i]);
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        try {
            // If no slot holds this player the index stays 0, so events from an unknown player
            // update slot 0.
            int playerIdx = 0;

            for (int i = 0; i < players.length; i++)
                if (players[i] != null && players[i].equals(player))
                    playerIdx = i;

            if (event == STARTED)
                playFlags[playerIdx][stateColumn] = activeValue;

            else if (event == STOPPED)
                playFlags[playerIdx][stateColumn] = 0;

            else if (event == END_OF_MEDIA) { // The tune ended: release its player
                playFlags[playerIdx][stateColumn] = 0;
                player.close();
            }

            // Stops everything, waits three seconds on the listener's thread, then force-restarts
            // the tune with loop count -1, which repeats it indefinitely.
            if (event == DEVICE_UNAVAILABLE) {
                try {
                    stopAllSounds();
                    Thread.sleep(3000);
                    playSoundOpt(playerIdx, -1, true);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            System.out.println("Error: playerUpdate()");
            e.printStackTrace();
        }
    }

    public void playSound(int idx, int loop) {
        playSoundOpt(idx, loop, false);
    }

    /**
     * A request that is not forced is dropped while any slot is flagged active; force skips that
     * check.
     */
    public void playSoundOpt(int idx, int loop, boolean force) {
        try {
            // If there is another sound playing, don't start the new one
            if (!force) {
                for (int i = 0; i < players.length; i++)
                    if (playFlags[i][stateColumn] == activeValue)
                        return;
            }

            if (force) {
                // The device dropped the midi playback, so restart the sound
                // ignoring the fact that a sound is playing.
                for (int i = 0; i < 3; i++)
                    preloadSound(idx);

                startPlayer(idx, loop);
            } else {
                startPlayer(idx, loop);
            }
        } catch (Exception e) {
            System.out.println("Error: playSound()");
            e.printStackTrace();
        }
    }

    private void startPlayer(int idx, int loop) {
        try {
            // Closes any active player, including one already in this slot, before the slot is
            // overwritten.
            stopAllSounds();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(midData[idx]);
            players[idx] = Manager.createPlayer(inputStream, "audio/midi");
            players[idx].realize();
            players[idx].prefetch();
            players[idx].setLoopCount(loop);
            players[idx].addPlayerListener(this);
            // The flag is set before start, so a play request arriving meanwhile is already
            // refused.
            playFlags[idx][stateColumn] = activeValue;
            players[idx].start();
        } catch (Exception e) {
            System.out.println("Error: play()");
            e.printStackTrace();
        }
    }

    public void preloadSound(int idx) {
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(midData[idx]);
            players[idx] = Manager.createPlayer(inputStream, "audio/midi");
            players[idx].realize();
            players[idx].prefetch();
            players[idx].setLoopCount(1);
            players[idx].addPlayerListener(this);
            players[idx].start();
            // Without this flag stopAllSounds would skip the slot and leave the preload player
            // running.
            playFlags[idx][stateColumn] = activeValue;
            stopAllSounds();
        } catch (Exception e) {
            System.out.println("Error: loadAndUnloadSOund()");
            e.printStackTrace();
        }
    }

    public void stopAllSounds() {
        try {
            for (int i = 0; i < players.length; i++) {
                // Only flagged slots are released; a player whose flag STOPPED or END_OF_MEDIA
                // cleared stays referenced in its slot.
                if (players[i] != null && playFlags[i][stateColumn] == activeValue) {
                    // Removing the listener first keeps the stop and close below from sending
                    // events back into playerUpdate.
                    players[i].removePlayerListener(this);
                    players[i].deallocate();
                    players[i].stop();
                    players[i].close();
                    players[i] = null;
                    playFlags[i][stateColumn] = 0;
                }
            }
        } catch (Exception e) {
            System.out.println("Error: stopAllSounds()");
            e.printStackTrace();
        }
    }

    /**
     * A missing resource makes read fail on a null stream; the exception is swallowed and null is
     * returned.
     */
    public byte[] readResource(String fileName) {
        InputStream in = null;
        byte[] ret = null;

        try {
            in = this.getClass().getResourceAsStream(fileName);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int c = in.read(); c >= 0; c = in.read())
                out.write(c);
            ret = out.toByteArray();

        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Column stateColumn of each playFlags row holds 0 for idle or activeValue for playing.
     */
    final private static int stateColumn = 0;
    final private static int activeValue = 1;
    private int[][] playFlags;
    private Player[] players;
    private String[] midFiles = {"0.mid", "1.mid", "2.mid", "3.mid"};
    private byte[][] midData = null;
}
