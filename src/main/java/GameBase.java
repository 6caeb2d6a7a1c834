/**
 * Base of the sound players. On a device without MMAPI there is no player, so this fallback
 * plays nothing; SoundPlayer overrides these calls with the MIDI player.
 */
public class GameBase {
    /**
     * Whether music may sound: true until the player turns sound off, and cleared while the
     * audio device is unavailable.
     */
    public static boolean soundOn = true;

    public void loadPlayers() {
    }

    /**
     * Left empty so callers need no MMAPI check: every call here is silent, whatever the
     * arguments.
     */
    public void playTrack(int trackIndex, int gain, int runTime, int repeat) {
    }

    public void stopPlayer(int trackIndex, int runTime) {
    }
}
