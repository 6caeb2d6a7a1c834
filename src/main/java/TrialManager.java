/*
 * Runs the trial-and-purchase flow around the game through a single TrialManager that start2
 * creates. Construction loads a saved state record from RMS, or creates a default one on first
 * run, and start2 then shows a menu. Every show method sets screen before putting up its
 * Displayable, and commandAction branches on screen to decide how to read the chosen item or
 * command. Saved fields are written by saveState and read back by loadState in one fixed order.
 * Choosing to play returns control to the MIDlet through startPlaying, an optional TrialTimer
 * thread can end a timed trial, and a matching numeric key turns trialMode off and saves it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
*  Manages the trial, purchase and key entry menus and the saved trial state.
* 
*/
public final class TrialManager implements CommandListener {
    
    /**
     * Title of every main menu List and of each Alert that show builds.
     */
    private static final String APP_TITLE = "Examplesoft";
    /**
     * Name of the RMS record store that holds the saved state record.
     */
    private static final String STORE_NAME = "k6";
    private static final String WEBSITE_URL = "http://www.examplesoft.example";
    private static final String SITE_URL = "http://www.examplesoft.example";
    
    /**
     * commandAction compares commands by reference, so forms must add these same static instances
     * for their branches to match.
     */
    public static final Command OK_COMMAND = new Command("OK", Command.OK, 0);
    public static final Command CANCEL_COMMAND = new Command("Cancel", Command.CANCEL, 1);
    public static final Command BUY_COMMAND = new Command("Buy Now!", Command.OK, 0);
    public static final Command EXIT_COMMAND = new Command("Exit", Command.CANCEL, 1);
    
    private static final String PLAY_TRIAL_LABEL = "Play Trial";
    private static final String PURCHASE_LABEL = "Purchase Game";
    private static final String PLAY_LABEL = "Play";
    private static final String RATE_LABEL = "Rate This Game";
    private static final String MORE_GAMES_LABEL = "More Games";
    private static final String EXIT_LABEL = "Exit";
    /**
     * commandAction turns the selected index back into a label from the same array that
     * showMainMenu used, then compares it by reference with these constants; any change to an
     * array's entries or order must be matched in both methods' selection branches.
     */
    private static final String TRIAL_MENU[] = {
	PLAY_TRIAL_LABEL, PURCHASE_LABEL, RATE_LABEL, MORE_GAMES_LABEL, EXIT_LABEL };
    private static final String MENU_AFTER_PLAY[] = {
	PURCHASE_LABEL, RATE_LABEL, MORE_GAMES_LABEL, EXIT_LABEL };
    private static final String FULL_MENU[] = {
	PLAY_LABEL, RATE_LABEL, MORE_GAMES_LABEL, EXIT_LABEL };
    private static final String EXPIRED_MENU[] = {
	EXIT_LABEL, PURCHASE_LABEL, RATE_LABEL, MORE_GAMES_LABEL };
    private static final String EXPIRED_MENU_FULL[] = {
	EXIT_LABEL, RATE_LABEL, MORE_GAMES_LABEL };


    private static final String BACK_LABEL = "Back";

    private static final String PAY_LABEL = "Pay by Credit Card/PayPal";
    private static final String ENTER_KEY_LABEL = "Enter Key";
    private static final String PAYMENT_MENU[] = {
	PAY_LABEL, ENTER_KEY_LABEL, BACK_LABEL};

    /**
     * Current screen id, set by each show method and read by commandAction to choose a branch.
     */
    private int screen;
    private static final int STATE_START = 0;
    private static final int STATE_ERROR = 1;
    private static final int STATE_MAIN_MENU = 2;

    /**
     * STATE_INFO and STATE_RATE share the value 6; commandAction has no branch for 6, so any
     * command on those screens reaches the final else and returns to the main menu.
     */
    private static final int STATE_INFO = 6;
    private static final int STATE_RATE = 6;
    private static final int STATE_PAYMENT_MENU = 7;
    private static final int STATE_PAY_WEBSITE = 9;
    private static final int STATE_TRIAL = 10;
    private static final int STATE_KEY_ENTRY = 11;
    private static final int STATE_EXPIRED = 12;

    private MIDlet midlet;

    /**
     * -1 means no record is known yet; the first saveState adds a record and keeps its id, and
     * later saves overwrite that record.
     */
    private int recordId = -1;
    private String playerId = new String("");
    private int serial = 0;
    public static boolean trialMode = true; // must call loadState() to load from RMS
    private int playCount = 0;
    /**
     * Stays 0 unless trialDays was positive when the default state was created.
     */
    private long trialEnd = 0; // ms date trial ends
    private String tag = new String("");
    /**
     * Filled by loadState from the first stored boolean, which saveState writes from quitting.
     */
    private boolean active = true;
    private boolean quitting = false;
    /**
     * Set by startPlaying; in trial mode it swaps TRIAL_MENU for MENU_AFTER_PLAY and adds a
     * restart note when a key is accepted.
     */
    private boolean started = false;
    /**
     * Pending text that show displays once as an Alert and then clears.
     */
    private String message;
    private Image alertImage;
    private TrialTimer timer;


    // Provide a way to use one instance of this class.
    private static TrialManager instance = null;

    /**
     * Only the first call constructs the instance, and later calls return false until quit clears
     * it. Returns false without a menu when the loaded flag is true and the game is not in trial
     * mode; otherwise it clears trialOver, shows the menu and returns true.
     */
    public static boolean start2(MIDlet midlet) {
        if (TrialManager.instance == null) {
            TrialManager.instance = new TrialManager(midlet);
            if (TrialManager.instance.active && !trialMode) {
                return false;
            }
            TrialManager.instance.trialOver = false;
            TrialManager.instance.showMainMenu();
            return true;
        }
        return false;
    }

    public static boolean isExpired() {
        return false;
    }

    /**
     * With quitting false it marks the trial over so showMainMenu offers the expired menus; with
     * quitting true it returns false and shows nothing. Needs start2 to have created the instance.
     */
    public static boolean resumeMenu(boolean quitting) {
        if (!quitting) {
            TrialManager.instance.trialOver = true;
            TrialManager.instance.showMainMenu();
            return true;
        } else {
            if (!quitting) {
                instance.quit();
            }
            return false;
        }
    }

    /**
     * Needs start2 to have created the instance, since it dereferences it directly.
     */
    public static boolean expireAndShowMenu() {
        TrialManager.instance.trialOver = true;
        TrialManager.instance.showMainMenu();
        return true;
    }


    public void onPause() {
        
    }
    public void onShow(boolean quitting) {
    }

    /**
     * After loading, an active state is saved again with quitting false, so the first stored flag
     * becomes false. Any exception is printed and swallowed, leaving the field defaults in place.
     */
    public TrialManager(MIDlet midlet) {	
        this.midlet = midlet;
        try {
            loadState();
            if (active) {
                quitting = false;
                saveState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * trialOver is tested first, then trialMode, then started; for example trial mode with
     * trialOver false and started true gives MENU_AFTER_PLAY, which has no Play Trial entry.
     */
    public final void showMainMenu() {
        screen = STATE_MAIN_MENU;
        List menu = null;
        if (trialOver) {
            if (trialMode) {
                menu = new List(APP_TITLE, List.IMPLICIT, EXPIRED_MENU, null);
            } else
                menu = new List(APP_TITLE, List.IMPLICIT, EXPIRED_MENU_FULL, null);
        }
        else if (trialMode) {
            if (started)
                menu = new List(APP_TITLE, List.IMPLICIT, MENU_AFTER_PLAY, null);
            else
                menu = new List(APP_TITLE, List.IMPLICIT, TRIAL_MENU, null);
        } else {
            menu = new List(APP_TITLE, List.IMPLICIT, FULL_MENU, null);
        }
        show(menu);
    }

    /**
     * Saves with quitting true, so the next loadState reads active as true, then nulls instance so
     * a later start2 builds a new one.
     */
    private final void quit() {
        quitting = true;
        try {
            saveState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance = null;
    }


    // Saves the user's last play state.
    public final void saveState() throws Exception {
        // The order of the writes below is the stored format; loadState reads the same fields in
        // the same order, so both methods must change together.
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        RecordStore rs = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeBoolean(quitting);
            dos.writeUTF(playerId);
            dos.writeInt(serial);
            dos.writeBoolean(trialMode);
            dos.writeInt(playCount);
            dos.writeLong(trialEnd);
            dos.writeUTF(tag);

            byte[] data = baos.toByteArray();
            baos.close();
            dos.close();

            // Passing true creates the store when it is absent.
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (recordId == -1) {
                recordId = rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(recordId, data, 0, data.length);
            }
        } finally {
            // The store is closed even when writing fails, and an error on close is ignored.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException re) {
            }
        }
    }


    // Reads the user's last play state.
    public final void loadState() throws Exception {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        RecordStore rs = null;
        try {
            // Passing false makes a missing store throw RecordStoreNotFoundException, which the
            // catch below handles as a first run.
            rs = RecordStore.openRecordStore(STORE_NAME, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.numRecords() > 0) {
                // Only the first enumerated record is read.
                recordId = re.nextRecordId();
                byte[] data = rs.getRecord(recordId);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                active = dis.readBoolean();
                playerId = dis.readUTF();
                serial = dis.readInt();
                trialMode = dis.readBoolean();
                playCount = dis.readInt();
                trialEnd = dis.readLong();
                tag = dis.readUTF();
            }

            bais.close();
            dis.close();
        } catch (RecordStoreNotFoundException rnfe) {
            // Create default trial play state.
            playerId = "" + System.currentTimeMillis() + "-" + Math.abs(new Random().nextInt()%9999);
            serial = Math.abs(new Random().nextInt()%9999); // constant over life of game
            if (trialDays > 0) {
                // With trialDays at 0 the end date stays 0 and checkTrialExpired skips the date
                // test.
                trialEnd = System.currentTimeMillis() + trialDays * 24*60*60*1000; // day*hour*min*sec*ms
            }
            // saveState opens the store with create set to true, so the next loadState finds the
            // store.
            saveState();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException re) {
            }
        }
    }


    /**
     *  Implementation of the CommandListener interface
     */
    public final void commandAction(Command c, Displayable d) {
        // Any exception thrown by a branch below ends in the error screen.
        try {
            if (screen == STATE_START) {
                    showMainMenu();
            }

            else if (screen == STATE_ERROR) {
                // On the error screen any command ends the game through the MIDlet and then
                // destroys it.
                notifyTrialEnded(true);
                midlet.notifyDestroyed();
                
            }

            else if (this.screen == STATE_MAIN_MENU) {
                if (c == List.SELECT_COMMAND) {
                    String opt = null;
                    int idx = -1;
                    
                    // Get user selected option off the main menu.
                    List menu = (List)d;
                    // The branches below must mirror showMainMenu exactly, or idx would index a
                    // different array from the one on screen.
                    idx = menu.getSelectedIndex();
                    if (trialOver) {
                        if (trialMode)
                            opt =  EXPIRED_MENU[idx];
                        else
                            opt =  EXPIRED_MENU_FULL[idx];
                    }
                    else if (trialMode) {
                        if (started)
                            opt = MENU_AFTER_PLAY[idx];
                        else
                            opt = TRIAL_MENU[idx];
                    }
                    else
                        opt = FULL_MENU[idx];
                    
                    // Take appropriate action depending on user's choice.
                    if (opt == MORE_GAMES_LABEL) {
                        showMoreGames();
                    }
                    else if (opt == RATE_LABEL) {
                        showRateGame();
                    }
                    else if (opt == PLAY_TRIAL_LABEL) {
                        // Show an informational screen first.
                        if (!checkTrialExpired()) {
                            showTrialInfo();
                        }
                    }
                    else if (opt == PURCHASE_LABEL) {
                        showPaymentMenu();
                    }
                    else if (opt == PLAY_LABEL) {
                        startPlaying();
                    }
                    else if (opt == EXIT_LABEL) {
                        // State is saved with quitting true before the MIDlet is destroyed.
                        quit();
                        midlet.notifyDestroyed();
                    }
                }
            }

            else if (this.screen == STATE_PAYMENT_MENU) {
                if (c == List.SELECT_COMMAND) {
                    List menu = (List)d;
                    String opt = PAYMENT_MENU[menu.getSelectedIndex()];
                    
                    if (opt == PAY_LABEL) {
                        showPayOnWebsite();
                    }
                    else if (opt == ENTER_KEY_LABEL) {
                        showKeyEntry();
                    }
                    else if (opt == BACK_LABEL) {
                        showMainMenu();
                    }
                }
            }

            else if (this.screen == STATE_PAY_WEBSITE) {
                // OK on the website page goes on to key entry; any other command returns to the
                // payment menu.
                if (c == OK_COMMAND) {
                    showKeyEntry();
                } else {
                    showPaymentMenu();
                }
            }

            else if (this.screen == STATE_TRIAL) {
                // playCount is raised and saved right after play starts, so the stored count
                // already includes this play; with maxPlays 5, the fifth OK leaves playCount at 5
                // and the next Play Trial shows the expired screen.
                if (c == OK_COMMAND) {
                    startPlaying();
                    playCount++;
                    saveState();
                    // Start a timer for limited length trials.
                    if (playMinutes > 0) {
                        this.timer = new TrialTimer(playMinutes);
                        new Thread(this.timer).start();
                    }
                }
                else {
                    showMainMenu();
                }
            }
            
            else if (this.screen == STATE_KEY_ENTRY) {
                if (c == OK_COMMAND) {
                    TextBox box = (TextBox)d;
                    int key = 0;
                    // Check to see if the key entered is valid.
                    try {
                        // Text that does not parse leaves key at 0, which cannot equal the
                        // expected value while keySalt is positive and serial is not negative.
                        key = Integer.parseInt(box.getString());
                    } catch (NumberFormatException e) {
                        // Ignore - just reject the code.
                    }
                    // The expected key is keySalt * 3 + serial * 2; for example a serial of 100
                    // gives 3735 + 200 = 3935.
                    if (key == keySalt * 3 + serial * 2) {
                        trialMode = false;
                        saveState();
                        message = "Key accepted - your game is now an unrestricted "
                            + "full version.";
                        // A session that has already started play gets told to restart before
                        // playing as the full version.
                        if (started)
                            message += " You must exit and restart the application "
                                + "to begin playing.";
                        showMainMenu();
                    } else {
                        message = "Invalid key.";
                        // The same box is shown again, with the invalid key message as an alert.
                        show(box);
                    }
                } else {
                    showPaymentMenu();
                }
            }
            else if (this.screen == STATE_EXPIRED) {
                // Buy opens the payment menu; Exit, or any other command, returns to the main
                // menu.
                if (c == BUY_COMMAND) {
                    showPaymentMenu();
                }
                else {
                    showMainMenu();
                }
            }

            // any other screen: show main menu
            else {
                showMainMenu();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError(e);
        }
    }

    //-- Screens ------------------------------------------------------

    private final void showPaymentMenu() {
        screen = STATE_PAYMENT_MENU;
        List menu = new List("BUY GAME", List.IMPLICIT, PAYMENT_MENU, null);

        show(menu);
    }

    private final void showPayOnWebsite() {
        screen = STATE_PAY_WEBSITE;
        Form form = new Form("Pay on Website");
        form.append("Visit www.examplesoft.example/buy/ on your PC and enter this code: "
            + codeSeed + "-" + buildPaymentCode() + ".");
        form.append("After payment, you'll receive a 'key' code to activate the game "
            + "with. Select 'OK' to enter the key now.");
        form.addCommand(OK_COMMAND);
        form.addCommand(CANCEL_COMMAND);
        show(form);
    }

    private final void showMoreGames() {
        screen = STATE_INFO;
        Form form = new Form("More Games!");
        form.append("Visit examplesoft.example/ on your PC, or examplesoft.example/wap/ "
            + "on your phone, to find more great try-and-buy games.");
        form.addCommand(OK_COMMAND);
        show(form);
    }

    private final void showRateGame() {
        screen = STATE_RATE;
        Form form = new Form("Rate It!");
        form.append("Whether you love it or hate it, go to examplesoft.example/ on your PC, or examplesoft.example/wap/ on your "
            + "phone, to rate the game and tell the world what you think about it. Submitting ratings helps "
            + "other users find the best games. Thanks!");
        form.addCommand(OK_COMMAND);
        show(form);
    }

    private final void showTrialInfo() {
        screen = STATE_TRIAL;
        Form form = new Form("Play Trial");
        form.append("Enjoy this free trail.  If you like it, please buy it.");
        // Each limit line is added only when its limit is positive.
        if (playMinutes > 0)
            form.append("The game will be interrupted after " + playMinutes
                + " minutes of play.");
        // Counts this play as well; for example maxPlays 5 with playCount 2 shows 3.
        if (maxPlays > 0)
            form.append("You have " + (maxPlays - playCount) 
                + " plays left (including this one).");
        if (trialDays > 0)
            form.append("This is a " + trialDays + " trial.");
        form.append("You can pay to get full access at any time - no downloads required!");
        form.addCommand(OK_COMMAND);
        form.addCommand(CANCEL_COMMAND);
        show(form);
    }


    private final void showKeyEntry() {
        screen = STATE_KEY_ENTRY;
        // Numeric entry of at most 20 characters.
        TextBox box = new TextBox("Key code", "", 20, TextField.NUMERIC);
        box.addCommand(OK_COMMAND);
        box.addCommand(CANCEL_COMMAND);
        show(box);
    }

    /**
     * Needs the instance, so it can only be called after start2.
     */
    public static final void showExpiredMessage(String msg, boolean showExitCmd) {
        instance.showExpiredScreen(msg, showExitCmd);
    }

    /**
     * showExitCmd changes only the second line of text; Buy and Exit are added in both cases.
     */
    private final void showExpiredScreen(String msg, boolean showExitCmd) {
        screen = STATE_EXPIRED;
        Form form = new Form("Trial Expired");
        form.append(msg);
        if (showExitCmd) {
            form.append("You can pay to get full access right now - no downloads required! "
                + "To play again you must exit and restart the game.");

        } else {
            form.append("You must pay to play more - no downloads required!");
        }
        form.addCommand(BUY_COMMAND);
        form.addCommand(EXIT_COMMAND);
        show(form);
    }
    
    /**
     * The play count is checked before the date, so only one reason is reported; with maxPlays 5
     * and playCount 5 the expired screen appears and true is returned.
     */
    private final boolean checkTrialExpired() {
        String reason = "";
        if ((maxPlays > 0) && (playCount >= maxPlays)) {
            reason = "Trial expired (max plays = " + maxPlays + ").";
            
        }
        else if ((trialDays > 0) && (System.currentTimeMillis() > trialEnd)) {
            reason = "Trial period has expired (days=" + trialDays + ").";
        } 
        if (reason.length() > 0) {
            showExpiredScreen(reason, false);
            return true;
        }
        else {
            return false;
        }
    }
    
    private final void showError(Exception e) {
        screen = STATE_ERROR;
        e.printStackTrace();
        Form form = new Form("ERROR");
        form.append("Sorry, an error has occurred. Please try again later.");
        form.addCommand(OK_COMMAND);
        show(form);
    }


    // UTILITY METHODS ======================================
    private final void show(Displayable d) {
        // Every screen is routed to commandAction through this listener.
        d.setCommandListener(this);
        // A pending message appears as an Alert with no timeout before d, so the user has to
        // dismiss it; it is then cleared so it shows only once.
        if (message == null) {
            Display.getDisplay(midlet).setCurrent(d);
        } else {
            Alert alert = new Alert(APP_TITLE, message, alertImage, null);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(alert, d);
            alertImage = null;
            message = null;
        }
    }
    
    // Returns the payment code shown to the user, prefixed with "01".
    private final String buildPaymentCode() {
        // Computed in int arithmetic and then widened; for example a serial of 100 gives 4350 +
        // 300 = 4650, returned as "014650".
        long val = codeSeed * 2 + serial * 3;
        return "01" + val;
    }


    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = false;
    private static final boolean RELEASE = true;

    /**
     * Set by resumeMenu and expireAndShowMenu, and cleared by start2.
     */
    private boolean trialOver = false; // true if trial 'expires' during a session
    private int keySalt = 1245;
    private int codeSeed = 2175;
    private int playMinutes = 0; // 0 = no limit, unlimited
    private int maxPlays = 5; // 0 = no limit, unlimited
    private int trialDays = 0; // 0 = no limit, unlimited


    /**
     * started is set before the MIDlet's startApp runs, so menus built afterwards treat play as
     * started.
     */
    public void startPlaying() {
    	started = true;
    	((MainMidlet)midlet).startApp();
    }
    
    /**
     * Passes the flag on to the MIDlet's endGame.
     */
    public void notifyTrialEnded(boolean expired) {
    	((MainMidlet)midlet).endGame(expired);
    }
    
    /**
     *  Ends a timed trial after the given number of minutes unless stopped.
     *
     */
    class TrialTimer implements Runnable
    {
        public int minutes = 0;
        public boolean stopped = false;
        public boolean timedOut = false;
        
        public TrialTimer(int minutes) {
            this.minutes = minutes;
        }
        
        public void run() {
            // The deadline is fixed at start; for example minutes 3 puts endTime 180000 ms ahead.
            long endTime = System.currentTimeMillis() + minutes * 60 * 1000;
            // Polls every two seconds, so expiry or a stop is noticed up to about two seconds
            // late.
            while (!stopped && System.currentTimeMillis() < endTime) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {}
            }
            // Only an unstopped timer ends the game and then shows the expired screen with the
            // restart note, since showExitCmd is true.
            if (!stopped) {
                timedOut = true;
                TrialManager.this.notifyTrialEnded(true);
                TrialManager.this.showExpiredScreen("Free trial expired (lasts " 
                    + minutes + " minutes).", true);
            }
        }
        
        /**
         * Only sets the flag; run sees it at its next check and then exits without ending the
         * game.
         */
        public void stop() {
            stopped = true;
        }
        
    }
    
}
