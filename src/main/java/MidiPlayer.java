/*
 * Plays looping MIDI music through one Player at a time, chosen by track index. play builds a new
 * Player from a bundled resource when the track changes, and otherwise restarts the existing one.
 * stop closes the player, while pause and start only halt and restart it. Volume and its control
 * are static and shared. Each path that starts the player also refreshes GameScreen.soundPlayer
 * when GameCanvas.soundOn is set.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

    private Player player = null;
    private GameCanvas midiHost;
    static VolumeControl volumeControl;
    /**
     * Volume step. The level sent to VolumeControl is this value times 25, so 4 gives 100, the top
     * of that control's 0 to 100 range.
     */
    static int volume;
    /**
     * Index of the last requested track, or -1 before any play. stop leaves it set, so play(-1)
     * can rebuild the same track.
     */
    private int currentTrack = -1;

    public MidiPlayer(GameCanvas owner) {
        this.midiHost = owner;
    }

    /**
     * Restarts the current player without applying the volume again. Does nothing when no player
     * exists.
     */
    public final void start() {
        if (player != null) {
            try {
                player.start();
                if (!GameCanvas.soundOn) {
                    return;
                }
                GameScreen.soundPlayer.refresh();
            } catch (MediaException e) {
            }
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            } catch (MediaException e) {}
        }
    }

    /**
     * Halts playback but keeps the player, so start, or play with the same track, can continue it.
     */
    public final void pause() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
        }
    }

    public final void play(int index) {
        if (!GameScreen.musicOn) {
            return;
        }
        
        try {
            // Reuse path: a track is known, the request is that track or -1, and a player exists.
            // Only the volume and a start are applied.
            if (currentTrack != -1 && (index == -1 || index == currentTrack) && this.player != null) {
                volumeControl.setLevel(MidiPlayer.volume * 25);
                player.start();
                if (!GameCanvas.soundOn) {
                    return;
                }
                GameScreen.soundPlayer.refresh();
            } else {
                stop();
                String type = "";
                
                // An explicit index becomes current. For -1 the current track is used, or track 1
                // when none was set, so a first play(-1) loads /01.mid.
                if (index != -1) {
                    currentTrack = index;
                } else if ((index = currentTrack) == -1) {
                    currentTrack = 1;
                    index = currentTrack;
                }
                
                switch (index) {
                    
                    case 0:
                        type = "/01.mid";
                        break;
                    case 1:
                        type = "/01.mid";
                        break;
                    case 2:
                        type = "/02.mid";
                        break;
                        
                }
                InputStream inputStream = this.midiHost.midlet.getClass().getResourceAsStream(type);
                player = Manager.createPlayer(inputStream, "audio/midi");
                
                if (player != null) {
                    // A loop count of -1 repeats the track without end. realize and prefetch come
                    // before getControl, because controls are taken from a realized player.
                    player.setLoopCount(-1);
                    player.realize();
                    player.prefetch();
                    volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                }
                inputStream.close();
                volumeControl.setLevel(MidiPlayer.volume * 25);
                player.start();
                if (!GameCanvas.soundOn) {
                    return;
                }
                GameScreen.soundPlayer.refresh();
            }
        } catch (Exception e) {

        }
    }

    final void resume() {
        if (player != null) {
             try {
                 player.stop();
                 volumeControl.setLevel(MidiPlayer.volume * 25);
                 player.start();
                 if (!GameCanvas.soundOn) {
                     return;
                 }
                 GameScreen.soundPlayer.refresh();
             } catch (MediaException e) {
             }
         }
    }

    // Applies the volume again once a track has started
    final void refresh() {
        if (volumeControl != null) {
            volumeControl.setLevel(MidiPlayer.volume * 25);
        }
    }
}
