import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * This class is the MIDI file sound manager. It will load and play a Background sound.
 *
 */
public final class SoundPlayer extends GameBase implements PlayerListener {
	/**
	 * The MIDI files to be played
	 */
    public String[] trackNames = {
    	"",
    	"Bground2.mid"
    };

    private Player[] players; //one player for each sound file
    private boolean enabled;
    private VolumeControl[] volumeControls;

    public SoundPlayer() {
		this.loadPlayers();
		GameBase.soundOn = true;
		this.enabled = true;
	}

    /**
     * Load all available players from their MIDI files.
     */
    public final void loadPlayers() {
        int numTracks = this.trackNames.length;
        this.players = new Player[numTracks];
        this.volumeControls = new VolumeControl[numTracks];

        for (int i = 0; i < numTracks; i++) {
            try {
                // The empty first name gives no stream; the exception is swallowed and that slot
                // stays null.
                InputStream is = getClass().getResourceAsStream(this.trackNames[i]);
            	this.players[i] = Manager.createPlayer(is, "audio/midi");
                if (this.players[i] != null)
                	{players[i].realize(); this.players[i].prefetch(); this.players[i].setLoopCount(1);}
            } catch (Exception e) {}
            
            if (this.players[i] != null)
				this.players[i].addPlayerListener(this);

            try {
                // A null player makes the call throw, and the slot is left null.
                this.volumeControls[i] = (VolumeControl) this.players[i].getControl("VolumeControl");
            } catch (Exception e) {}
        }
    }

    private void setVolume(int trackIndex, int level) {
        try {
            this.volumeControls[trackIndex].setLevel(level);
        } catch (Exception e) {}
    }

    public final void stopPlayer(int trackIndex, int runTime) {
        // Only a running player is stopped. runTime is not used.
        if (this.players[trackIndex] != null && this.players[trackIndex].getState() == Player.STARTED) {
            try {
                this.players[trackIndex].stop();
            } catch (Exception e) { }
        }
    }

    /**
     * Play a MIDI file
     * @param trackIndex Index into trackNames
     * @param gain The gain level, from 0-100
     * @param runTime Unused
     * @param repeat Loop count for the player
     */
    public final synchronized void playTrack(int trackIndex, int gain, int runTime, int repeat) {
    	try {
	        this.players[trackIndex].setLoopCount(repeat);
	
	        //Set volume assigned to the volume control of the sound file
	        setVolume(trackIndex, gain);
	
	        //Check if any of the sound files are already playing
	        boolean playing = false;
	        int numTracks = this.trackNames.length;
	        for (int i = 0; i < numTracks; i++) {
	            // Only one track may sound at a time, so a request is dropped while any player is
	            // STARTED.
	            if (this.players[i] != null && this.players[i].getState() == Player.STARTED) {
	                playing = true;
	                break;
	            }
	        }
	        //If no sound file is being played, play this one.
	        if (!playing && this.players[trackIndex] != null && soundOn && enabled) {
	            try {
	                if (this.players[trackIndex].getState() == Player.PREFETCHED || this.players[trackIndex].getState() == Player.REALIZED) {
	                    this.players[trackIndex].start();
	                }
	            } catch (Exception e) {}
	        }
    	} catch (Exception e) {}
    }

    public final void playerUpdate(Player player, String event, Object data) {
        // Events are compared by reference against the PlayerListener constants.
        if (event == PlayerListener.DEVICE_UNAVAILABLE) {
        	// Losing the audio device disables all playback until DEVICE_AVAILABLE arrives.
        	soundOn = false;
            this.enabled = false;
            
        } else if (event == PlayerListener.DEVICE_AVAILABLE) {
        	soundOn = true;
            this.enabled = true;
        }
    }
}
