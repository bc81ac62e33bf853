/*
 * Plays one of two bundled MIDI resources on a background thread. play picks the sound and stops
 * any other one, then either starts a worker thread that builds and starts a Player or restarts
 * the existing player. stop clears the thread field, waits briefly and closes the player. The
 * volatile thread field is the hand-off: each worker loops only while it is the current one.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer implements Runnable
{
    private Player player;
    private volatile Thread thread;
    public int loopCount;
    public int soundIndex;

    /**
     * Indexed by soundIndex, parallel to MIME_TYPES.
     */
    private static final String[] RESOURCE_PATHS = {
        "/res/new_msg.mid",
        "/res/friend_online.mid"
    };

    public static final String[] MIME_TYPES = {
        "audio/midi",
        "audio/midi"
    };

    /**
     * On failure the stream is closed and any half-built player is discarded, so player ends up
     * null.
     */
    private void createPlayer()
    {
        InputStream stream = null;
        try {
            stream =
                getClass().getResourceAsStream(RESOURCE_PATHS[soundIndex]);
            player = Manager.createPlayer(stream, MIME_TYPES[soundIndex]);
            player.setLoopCount(loopCount);
        } catch (Exception error) {
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception closeError) {
            }
            if (player != null) {
                player.close();
                player = null;
            }
        }
    }

    private void startThread()
    {
        thread = new Thread(this);
        thread.start();
    }

    public final void play(int soundIndex, boolean immediate)
    {
        if (soundIndex < 0 || soundIndex >= RESOURCE_PATHS.length) {
            return;
        }
        // Nothing plays while Session.soundMode is 0.
        if (Session.soundMode == 0) {
            return;
        }

        if (soundIndex != this.soundIndex) {
            stop();
        }

        this.soundIndex = soundIndex;
        loopCount = 1;

        // With no worker running, a new one builds the player; otherwise the existing player, if
        // there is one, is started again.
        if (thread == null) {
            startThread();
            return;
        }

        if (player != null) {
            try {
                player.start();
            } catch (Exception error) {
                return;
            }
        }
    }

    public final void stop()
    {
        try {
            thread = null;
            // Clearing thread ends the worker's loop; the 100 ms sleep matches one polling period
            // before the player is closed.
            Thread.sleep(100L);

            if (player != null) {
                player.close();
                player = null;
            }
        } catch (Exception error) {
            return;
        }
    }

    public final void run()
    {
        // own remembers the player this worker built, so at exit the worker closes only that
        // player and only if it is still current.
        Player own = null;
        if (player == null) {
            try {
                createPlayer();
                own = player;
                player.realize();
                player.start();
            } catch (Exception error) {
                // Ignore.
            }
        }

        // each worker runs until stop or a newer worker takes its place
        while (thread == Thread.currentThread()) {
            try {
                Thread.sleep(100L);
            } catch (Exception error) {
                // Ignore.
            }
        }
        // a stop that came while this worker made its player did not close it
        if (own != null && own == player) {
            own.close();
            player = null;
        }
    }
}
