import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The trial menu comes first; the game starts once, when the trial
 * or full version lets it.
 */
public final class MainMidlet extends MIDlet {
    public Display display;
    public SplashCanvas splashCanvas;
    public RaceCanvas raceScreen;
    private boolean loading;

    public MainMidlet() {
        display = Display.getDisplay(this);
    }

    /**
     * Shows the trial menu when TrialManager asks for it; otherwise starts the game, once, behind
     * the company logo.
     */
    public void startApp() {
        // startApp runs again on every resume, so the loading flag keeps the splash and its thread
        // from being made twice.
        if (TrialManager.start2(this) || loading) {
            return;
        }
        setLoading(true);
        splashCanvas = new SplashCanvas(this);
        display.setCurrent(splashCanvas);
        // The splash runs on its own thread, so startApp returns without waiting for it.
        new Thread(splashCanvas).start();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Hands back to TrialManager's closing menu once the game has been left.
     */
    public void startGame() {
        TrialManager.resumeMenu(false);
    }

    /**
     * Stops the game's timer and music.
     */
    public void endGame(boolean expired) {
        // raceScreen stays null until the splash builds it, so ending before then stops only the
        // music.
        if (raceScreen != null) {
            raceScreen.timer.cancel();
        }
        if (RaceCanvas.reflectedSound != null) {
            RaceCanvas.reflectedSound.stopPlayer(1, 0);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        endGame(false);
    }
}
