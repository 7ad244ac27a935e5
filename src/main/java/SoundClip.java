/*
 * Loads an audio resource chosen by index fully into memory and wraps it in an MMAPI Player, which
 * GameScreen prepares and then starts looped or once. The index picks the content type: below 100
 * MIDI, below 200 WAV, otherwise AMR, so index 150 is read as WAV.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundClip {

    private Player player;
    private byte[] data;

    public SoundClip(int index) {
        try {
            // Any failure here, checked or not, reaches the caller unchanged through rethrow.
            InputStream input = GameCanvas.openResource("".getClass(), "/a" + index);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int count;
            while ((count = input.read(chunk)) > 0) {
                bytes.write(chunk, 0, count);
            }
            input.close();
            this.data = bytes.toByteArray();
            InputStream buffer = new ByteArrayInputStream(this.data);
            this.player = Manager.createPlayer(buffer, index < 100 ? "audio/midi" : index < 200 ? "audio/x-wav" : "audio/amr");
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Realizes and prefetches, then applies GameScreen.volume when a VolumeControl exists; false
     * only with no player, in which case the play methods must not be called.
     */
    public final boolean prepare() throws MediaException {
        if (this.player == null) {
            return false;
        }
        this.player.realize();
        this.player.prefetch();
        VolumeControl volume = (VolumeControl) this.player.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(GameScreen.volume);
        }
        return true;
    }

    public final void stop() throws MediaException {
        if (this.player == null) {
            return;
        }
        this.player.stop();
    }

    public final boolean playLooped() throws MediaException {
        // Looping is bounded at 10000 repetitions.
        this.player.setLoopCount(10000);
        this.player.start();
        return true;
    }

    public final boolean playOnce() throws MediaException {
        this.player.setLoopCount(1);
        this.player.start();
        return true;
    }

    // 原样抛出异常, 无需声明受检异常
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
