/*
 * Runs the whole game on one full-screen canvas as a state machine keyed by the integer in screen:
 * paint draws the current screen and keyPressed routes keys to a handler for it. A repeating
 * TimerTask advances the counters, race position, nitro and screen fades, then forces a repaint,
 * so the frame rate follows the timer period. Most handlers leave a screen through fadeToScreen,
 * which blocks input and starts a fade-out that carries the target id. When that fade ends, the
 * tick calls changeScreen, which shows a blank or loading screen and then calls enterScreen on a
 * short-lived thread to load images, set state and start a fade-in. run() performs the three-step
 * HTTP exchange behind score upload on a worker thread, and most shared state sits in static
 * fields read by both the draw and key methods.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class RaceCanvas extends FullCanvas implements Runnable, CommandListener
{
    /**
     * Owning MIDlet, used for its Display, application properties, splash canvas and the screen
     * switch when the exit splash ends.
     */
    public MainMidlet midlet;
    /**
     * Persistent career and score data; created in enterScreen(11), and most handlers after that
     * read or save through it without a null check.
     */
    public SaveData saveData;
    /**
     * Single timer that drives every frame; the tick below is scheduled on it only when screen 11
     * is entered.
     */
    public Timer timer;
    /**
     * Per-frame task that advances counters, fades and races and repaints the canvas at the 83 ms
     * period set in enterScreen(11).
     */
    public TimerTask tick;
    /**
     * Sound object that initSound always creates; every sound call uses it whenever reflectedSound
     * is null.
     */
    public static GameBase fallbackSound;
    // MMAPI sound player, created by name when the device supports it
    public static GameBase reflectedSound;
    /**
     * Number of text rows shown at once: 7 on Instruction, 8 on About and 4 under the track map.
     * Key handlers page by one row less than this.
     */
    public byte visibleRows = 7;
    /**
     * Sub-state whose meaning depends on the screen: main menu 0 list, 1 Continue/New Game prompt;
     * race 0 driving, 1 pause menu, 2 paused by hideNotify; car select 0 model, 1 colour; upgrades
     * 0 browse, 1 buy.
     */
    public byte menuState;
    /**
     * Cursor into whatever list the current screen shows; each handler wraps it within that list's
     * range.
     */
    public byte menuCursor;
    /**
     * One-based track number, 1 to 5, passed to the road renderer and used directly as an index
     * into trackResults, whose slot 0 holds championship state.
     */
    public static byte selectedTrack;
    /**
     * Counts ticks on the current screen; it drives blinking, animation frames and the race
     * countdown, which treats values up to 30 as the 3-2-1 start.
     */
    public static int frameCounter;
    /**
     * Vertical text offset in pixels, zero or negative; key handlers move it in whole rows of 12
     * pixels.
     */
    public static int textScroll;
    /**
     * Lower bound that the tick scrolls textScroll toward on screen 60.
     */
    public static int textScrollLimit;
    /**
     * Graphics of the paint call in progress, stored so the static draw helpers can use it; they
     * are only valid while paint is running.
     */
    public static Graphics graphics;
    public static Image roadImage;
    public static Image[] arrowImages;
    public static SpriteList trackScene;
    /**
     * Lines shown by the text screens and the track description; an empty string makes the line
     * after it a heading.
     */
    public String[] textLines;
    public String[] mainMenuItems;
    public String[] pauseMenuItems;
    public String[] championshipItems;
    public String[] trackNames;
    public boolean paused;
    /**
     * Current screen id: 11 splash, 12 main menu, 20 exit splash, 30 blank, 31 loading, 32 server
     * status, 41/42/60 text, 50 high scores, 70 results, 90 race, 91 car select, 92 track select,
     * 93 upgrades, 101 Go Underground.
     */
    public int screen;
    /**
     * Value sent as the f parameter of a score upload; starts at 1 and becomes 0 once a score
     * upload response body has been read.
     */
    public int serverFlag;
    public static Image[] carImages;
    public static Image[] loadingFrames;
    public static Image[] mapImages;
    public static Image[] upgradeStageImages;
    public static Image[] upgradeImages;
    public static Image[] backgroundImages;
    public static Image blurImage;
    public static Image meterImage;
    public static boolean carSlideIn;
    public static boolean brakeHeld;
    public static boolean inputEnabled = true;
    public static boolean maxedUpgrade;
    /**
     * Number of frames drawn so far in the car preview's slide-in; the preview reaches the centre
     * when it gets to 5.
     */
    public static int slideOffset;
    /**
     * Colour palette index, 0 to 4, picked in the car select colour list; palette file names use
     * it plus one.
     */
    public static int carPickerIndex;
    /**
     * Game mode: 100 for Quick Race, 101 for Go Underground, set from the main menu and used to
     * choose where Back and the result screen lead.
     */
    public static int gameMode;
    /**
     * Race position from 1 to 5, recomputed each tick as one plus the number of opponents ahead of
     * the player.
     */
    public static int racePosition;
    /**
     * Nitro charge from 0 to 153; it is also the width in pixels of the red nitro bar in the race
     * HUD.
     */
    public static int nitroCharge;
    /**
     * Nitro refill rate, upgradeLevels[5] + 1; the tick refills one unit every (8 - boostLevel)
     * ticks, so levels 0, 1 and 2 give every 7th, 6th and 5th tick.
     */
    public static int boostLevel;
    /**
     * Career cash; prizes add to it and upgrades spend it, and a new career starts it at 1000.
     */
    public static int cash;
    /**
     * Position locked in when the player crosses the finish stripe; it feeds the result text and
     * the prize.
     */
    public static int finishPlace;
    /**
     * Player car and road renderer; the race code reads its distance, throttle and finish state
     * and sets its steering flags.
     */
    public static RoadRenderer player;
    public static byte[] carPalette;
    public static byte[] resourceBytes;
    public static byte[] loadingPalette;
    /**
     * The four computer cars; created in setupRace and given starting values in resetRace.
     */
    public static Car[] opponents;
    /**
     * Base levels per car model (row = model 0 to 2) in the order of the Acceleration, Top Speed
     * and Handling bars; choosing a car copies its row into carLevels.
     */
    public static int[][] carStats;
    /**
     * Upgrade prices: row = upgrade slot, column = the slot's current level 0 or 1, so a slot's
     * second purchase costs the right-hand value.
     */
    public static int[][] upgradePrices;
    /**
     * Blinking light dots over the menu background as {x, y}; drawMenu shifts x with the scroll
     * and wraps it back into 0 to 176.
     */
    public static int[][] scrollMarkers;
    /**
     * Same dots as scrollMarkers, 40 pixels higher because the Go Underground screen draws the
     * same background at y 30 instead of 70; these never move.
     */
    public static int[][] markerPositions;
    /**
     * Current levels of the three stats; resetRace turns index 0 into nitro acceleration, 1 into
     * base acceleration and 2 into steering.
     */
    public static short[] carLevels;
    /**
     * Slot 0 stores the colour palette index of the career car; slots 1 to 6 hold each upgrade's
     * purchase count, 0 to 2.
     */
    public static short[] upgradeLevels;
    /**
     * Slide-in timer, set to 150 on screen entry and lowered by 4 each tick; while it is above 110
     * the bottom panel is still sliding up, and the main menu text waits until it reaches 104.
     */
    public static int loadTimer;
    /**
     * Header slide timer, set to 30 on screen entry and lowered by 3 each tick to 0, so the header
     * slides for 10 ticks; the loading text waits for 0.
     */
    public static int transitionTimer;
    /**
     * Ticks left to show a turned steering wheel after an arrow key; when it reaches 0 the tick
     * resets arrowDirection.
     */
    public static int blinkTimer;
    public static Image panelImage;
    public static Image topBarImage;
    public static Image titleImage;
    public static Image coverImage;
    public static Image carSprite;
    public static Image wheelFrontImage;
    public static Image wheelBackImage;
    public static Image studioLogo;
    public static Image[] steeringImages;
    public static Image[] boosterImages;
    /**
     * Index into steeringImages: 0 neutral, 1 after a left or up key, 2 after a right or down key,
     * reset to 0 by the tick.
     */
    public static byte arrowDirection;
    /**
     * Growth of the stat bars from 0 to 12; each bar is drawn at barAnimation/12 of its full
     * length, and moving the cursor restarts it at 0.
     */
    public static byte barAnimation;
    /**
     * Finish state: 0 while racing, 1 to 30 while the Finish banner counts frames, -1 once results
     * are done.
     */
    public static int raceState;
    /**
     * Race time in seconds, counted as 12 ticks of 83 ms (996 ms) after the countdown and only
     * while raceState is 0.
     */
    public static int raceTicks;
    public static int hours;
    public static int minutes;
    public static int seconds;
    public static int prizeCash;
    /**
     * Colour palette index of the car in use, taken from carPickerIndex on confirm or from the
     * save.
     */
    public static int carIndex;
    /**
     * Third argument to ImageLoader.createFrame for the car images, chosen per model: 18, 16 or
     * 20.
     */
    public static int carCode;
    /**
     * Go Underground race type: 102 for Free Run, which pays no prize, 103 for Race, which pays
     * and counts toward the championship.
     */
    public static int trackCode;
    /**
     * Sum of championship race times in seconds for first places; each second costs 2 points of
     * the final score.
     */
    public static int bonusTotal;
    /**
     * Ticks since a colour change began; the tick rebuilds the preview once it has increased.
     */
    public static int pressCount;
    /**
     * Car model index 0 to 2, used to pick the car's image and palette files.
     */
    public static byte carChoice;
    public static Random random;
    public static boolean nitroHeld;
    /**
     * True when the career has all five tracks won and no championship yet; it shows the Yes/No
     * overlay on Go Underground.
     */
    public static boolean championshipOffered;
    /**
     * Set by showNotify and cleared by hideNotify; the tick does nothing while it is false.
     */
    public static boolean timerRunning;
    public static boolean carHit;
    /**
     * Set after the first player.loadTrack call; setupRace loads the track only while this is
     * false.
     */
    public static boolean imagesLoaded;
    /**
     * True while a new colour preview is waiting to be built by the tick; input stays disabled
     * until then.
     */
    public static boolean carPickerOpen;
    /**
     * Set when the championship ends; the results screen blinks a message and Continue leads to
     * High Scores.
     */
    public static boolean championshipWon;
    public static boolean finishSaved;
    public static String hoursText;
    public static String minutesText;
    public static String secondsText;
    public static String placeSuffix;
    /**
     * Career progress: slot 0 is -1 for no career, 0 for a career in progress and from 1 up for an
     * active championship, counting track wins plus one; slots 1 to 5 hold 1 once that track is
     * won.
     */
    public static short[] trackResults;
    /**
     * Number of championship races not won; each costs 10 points of the final score.
     */
    public static short bonusCount;
    /**
     * Counts screen entries that started a fade-in.
     */
    public static int transitionCount = 0;
    /**
     * Menu background offset in pixels, kept within 0 to 175 by drawMenu.
     */
    public int scrollX = 0;
    public int bgScrollX;
    /**
     * Frames of the left slide on the main menu, 0 to 8; a left key resets it to 0 and the tick
     * counts it back up.
     */
    public int slideInLeft;
    /**
     * Frames of the right slide on the main menu, 0 to 8, reset by a right key.
     */
    public int slideInRight;
    /**
     * Per-tick offset of 0 to 2 pixels used to wobble arrows and cycle a highlight colour.
     */
    public int wobbleX;
    /**
     * 0 for a fade-in; any other value is a fade-out whose value is the screen id entered when it
     * ends.
     */
    public int fadeDirection;
    public int fadeWidth;
    public int fadeHeight;
    public int fadeStyle;
    /**
     * Row within each 8-pixel band up to which the fade has advanced, 0 to 7.
     */
    public int fadeStep;
    /**
     * Passes left in the current fade; 0 means the fade has ended and stepTransition does nothing
     * more.
     */
    public int fadeRepeats;
    /**
     * Set when a fade-in has finished, which stops drawTransition from drawing.
     */
    public boolean fadeDone;
    public boolean requestFailed;
    /**
     * Thread currently allowed to run a server request; run() stops at its next check once this no
     * longer refers to it, as after Cancel sets it to null.
     */
    public Thread worker;
    public String statusText;
    public String detailText;
    public String emailText;
    /**
     * Server request step: 1 sends the phone number, 2 verifies the PIN, 3 uploads the score;
     * run() moves it from one step to the next.
     */
    public int requestMode;

    /**
     * Sets up the single repeating timer, whose tick enterScreen(11) schedules, and the fixed
     * tables for cars, upgrades, menu dots and track progress. Images are loaded later, when each
     * screen is entered.
     */
    public RaceCanvas(MainMidlet mm){
        statusText = "";
        detailText = "";
        emailText = "";
        requestMode = 1; // Sending pin
        
        midlet = mm;
        // The task is only created here, not scheduled; enterScreen(11) schedules it.
        if (timer == null) 
        {
            timer = new Timer();
            
            // Runs on the timer thread and shares all of these fields with the key handlers on the
            // event thread and with the threads that changeScreen starts.
            tick = new TimerTask() {
                public final void run() 
                {
                    // Stops all animation and fades while the canvas is hidden; hideNotify clears
                    // the flag.
                    if (!timerRunning) return;
                    
                    // These timers only count down while non-zero; the header and panel slide-ins
                    // in drawHeader and drawSteeringPanel read them.
                    if (loadTimer != 0) loadTimer -= 4;
                    if (transitionTimer != 0) transitionTimer -= 3;
                    if (blinkTimer != 0) blinkTimer--;
                    // Returns the steering wheel to neutral once the 5-tick blink after an arrow
                    // key ends.
                    if (blinkTimer == 0) arrowDirection = 0;
                    
                    // Both slide counters stop at 8, which drawMenu treats as the end of the
                    // background slide.
                    if (slideInLeft < 8) slideInLeft++;
                    if (slideInRight < 8) slideInRight++;
                    
                    // Screen 30 is the blank gap inside changeScreen, so no screen logic runs
                    // while the next screen is being prepared.
                    if (!paused && screen != 30)
                    {
                        frameCounter++;

                        // Wrapping to 31 instead of 0 keeps frameCounter above the 30-tick race
                        // countdown, so a long race never replays 3-2-1 and never stops updating.
                        if (frameCounter == 9999) frameCounter = 31;

                        if (frameCounter % 100 == 0) 
                        {
                            // About every 8.3 seconds (100 ticks of 83 ms).
                            System.gc();
                        }

                        if (screen == 90) // Race
                        {
                            // Position and nitro update while racing and after results are done,
                            // but freeze during the Finish banner, which keeps finishPlace equal
                            // to the position at the line.
                            if (raceState <= 0)
                            {
                                racePosition = 1;
                                // Position is one plus the opponents ahead: with two opponents'
                                // travelled values above player.distance, racePosition ends at 3.
                                for (int i = 0; i <= 3; i++) 
                                {
                                    if (player.distance < opponents[i].travelled) {
                                        racePosition++;
                                    }
                                }
                                
                                // Caps the charge at 153, the full width of the nitro bar; with
                                // boostLevel 2 the charge grows on every 6th tick.
                                if (nitroCharge < 153 && frameCounter % (8 - boostLevel) == 0) {
                                    nitroCharge++;
                                }                           

                                // Counts whole seconds only after the countdown and while
                                // raceState is 0, so the Finish banner time is not added.
                                if (frameCounter > 30 && frameCounter % 12 == 0 && raceState == 0) {
                                    raceTicks++;
                                }
                            }
                            
                            if (frameCounter > 30) {
                                // The opponents do not move until the countdown is over.
                                trackScene.update();
                            }
                        }
                        else if (screen == 11 || screen == 50|| screen == 12) 
                        {
                            // Nothing to animate on these screens
                        }
                        else if (screen == 31) // Loading
                        {
                            if (midlet.splashCanvas != null) {
                                midlet.splashCanvas.repaint();
                            }
                        }                        
                        else if (screen == 60 && textScroll > textScrollLimit) // Instruction
                        {                            
                            textScroll -= 2;
                        } 
                        else if (screen == 91) // Car select
                        {
                            if (carPickerOpen) 
                            {                                
                                // The preview is rebuilt on the first tick after the colour key,
                                // leaving one frame for drawCarSelect to show Loading.
                                pressCount++;
                                
                                if (pressCount >= 1) 
                                {
                                    if (carChoice == 0) carCode = 18;
                                    else if (carChoice == 1) carCode = 16;
                                    else carCode = 20;

                                    // Builds the large preview from the model's data file and the
                                    // palette at carPickerIndex, then re-enables the input that
                                    // handleCarKey disabled.
                                    carImages[carChoice] = ImageLoader.createFrame(120, 60, carCode,
                                            ImageLoader.loadBytes("/Car" + (carChoice + 1) + "Big.d"),
                                            ImageLoader.loadBytes("/Car" + (carChoice + 1) + "Pal" + (carPickerIndex + 1) + ".p"),
                                            0, 0, 0, 0);
                                    carPickerOpen = false;
                                    inputEnabled = true;
                                }
                            }
                        }
                        else if (screen == 20) // Exit
                        {
                            // The post-increment speeds up the counter on the exit screen, so the
                            // splash lasts roughly 30 timer ticks before the closing menu shows.
                            if (frameCounter++ > 60) {
                                midlet.setLoading(false);
                                midlet.startGame();
                            }
                        }                       
                    }
                    
                    // The fade advances on every tick, even while paused or on the blank screen
                    // 30, so a transition already in progress always finishes.
                    // A return of 1 means the fade has completed its pass. A fade-in (direction 0)
                    // restarts the frame counter and re-enables input, which fadeToScreen
                    // disabled. A fade-out carries the target screen id in fadeDirection, so that
                    // id is the screen entered next.
                    if (stepTransition() == 1)
                    {
                        if (fadeDirection == 0)
                        {
                            frameCounter = 0;
                            inputEnabled = true;
                        }
                        else
                        {
                            // A fade-out finishing while the loading screen 31 is up does not
                            // start another screen change.
                            if (screen != 31) { // Loading
                                changeScreen(fadeDirection);
                            }
                        }
                    }
                    
                    if (!paused) {
                        // serviceRepaints waits until paint has run, so each tick produces exactly
                        // one frame and the per-frame race update in drawRace runs at the tick
                        // rate.
                        RaceCanvas.this.repaint();
                        RaceCanvas.this.serviceRepaints();
                    }
                }
            };
        }
        
        // This palette colours the loading frames, arrows, maps and upgrade icons, so it must be
        // loaded before any of them are built.
        loadingPalette = ImageLoader.loadBytes("/Loading.p");        
        
        // Car preview images
        carImages = new Image[3];
        
        // Scrolling background images
        backgroundImages = new Image[5];
        
        // Player car
        player = new RoadRenderer();
        
        // Indexed by menuCursor 0 to 4, which is selectedTrack - 1.
        trackNames = new String[] {
            "Las Vegas",
            "San Francisco",
            "Los Angeles",
            "Miami",
            "New York" 
        };
        
        // Each value is drawn as a 7-pixel bar segment, so a level of 3 gives a full bar of 21
        // pixels.
        carStats = new int[][] {
            { 2, 2, 1 }, 
            { 1, 3, 1 }, 
            { 2, 1, 2 }
        };
        
        // Rows 1 and 4, 2 and 5, 3 and 6 raise handling, top speed and acceleration respectively
        // in handleUpgradeKey.
        upgradePrices = new int[][] {
            { 500, 500 }, 
            { 1000, 2000 }, 
            { 700, 1400 }, 
            { 1000, 2000 }, 
            { 800, 1600 }, 
            { 900, 1800 }, 
            { 900, 1800 }
        };
        
        // Filled from carStats when a car is chosen or from the save.
        carLevels = new short[] { 0, 0, 0 };
        // Slot 0 holds the colour index, not an upgrade; slots 1 to 6 start with nothing bought.
        upgradeLevels = new short[] { 2, 0, 0, 0, 0, 0, 0 };
        
        scrollMarkers = new int[][] {
            { 5, 101 }, 
            { 38, 98 }, 
            { 66, 100 }, 
            { 89, 98 }, 
            { 116, 82 }, 
            { 141, 86 }, 
            { 160, 96 }
        };
        
        markerPositions = new int[][] {
            { 5, 61 }, 
            { 38, 58 }, 
            { 66, 60 }, 
            { 89, 58 }, 
            { 116, 42 }, 
            { 141, 46 }, 
            { 160, 56 }
        };
        
        // -1 in slot 0 marks that no career exists yet, which sends Go Underground straight to car
        // select.
        trackResults =  new short[] { -1, 0, 0, 0, 0, 0 };
        
        random = new Random();
        
        // A score upload sends f=1 until one upload response has been read.
        serverFlag = 1;
        
        imagesLoaded = false;
    }
    
    /**
     * Puts the race back at its start; setupRace calls it for a new race and the pause menu for
     * Restart, so opponents must already be created.
     */
    private void resetRace() 
    {                
        menuState = 0;
        
        // Reset player and opponents
        opponents[0].posX = 74;
        opponents[0].y = 100;
        opponents[1].posX = 90;
        opponents[1].y = 100;
        opponents[2].posX = 74;
        opponents[2].y = 100;
        opponents[3].posX = 90;
        opponents[3].y = 100;
        
        for (int i = 0; i <= 3; i++) {
            // reset runs first, so the force, travelled and speed values set below are the ones
            // the race starts with.
            opponents[i].reset();
        }
        
        // Forces use the same scale as player.nitroAccel below, 7<<28 down to 4<<28.
        opponents[0].force = 1879048192;
        opponents[1].force = 1610612736;
        opponents[2].force = 1342177280;
        opponents[3].force = 1073741824;
        
        // Head starts in 16.16 fixed point: 2200, 1900, 1400 and 850 units ahead (144179200 = 2200
        // << 16), matching the >> 16 distance checks in drawRace.
        opponents[0].travelled = 144179200L;
        opponents[1].travelled = 124518400L;
        opponents[2].travelled = 91750400L;
        opponents[3].travelled = 55705600L;
        
        for (int i = 0; i <= 3; i++) {
            opponents[i].depth = 10;
        }
        
        // Top speeds rise with the track: on track 3 the leading car gets 35 << 20 and the last 32
        // << 20.
        opponents[0].maxVelocity = (32 + selectedTrack) << 20;
        opponents[1].maxVelocity = (31 + selectedTrack) << 20;
        opponents[2].maxVelocity = (30 + selectedTrack) << 20;
        opponents[3].maxVelocity = (29 + selectedTrack) << 20;
        
        player.initRace(selectedTrack);
        
		// (3 + 5) << 28 would overflow an int to a negative value, so any level above 4 gets 7 <<
		// 28, the same as level 4.
		if (carLevels[0] > 4) 
		{
			player.nitroAccel = 1879048192;
		} 
		else
		{			    
			// Level 2 gives 5 << 28.
			player.nitroAccel = (3 + carLevels[0]) << 28;
		}

		// Static, so it applies to the renderer class as a whole: a top speed level of 3 gives 53
		// << 20.
		RoadRenderer.baseAccel = (50 + carLevels[1]) << 20;
		player.steerAmount = carLevels[2];

        // Reads upgrade slot 5 each race, so a purchase takes effect at the next race.
        boostLevel = upgradeLevels[5] + 1;
                
        for (int i = 0; i <= 3; i++) {
            // The subtraction happens before the shift: each car's x minus 20 steps of xSpeed,
            // converted from 16.16 fixed point to pixels.
            RoadRenderer.prevObjectX[i] = opponents[i].xFixed - RoadRenderer.xSpeed * 20 >> 16;
        }
        
        nitroCharge = 0;
        nitroHeld = false;
        raceState = 0;
        menuCursor = 0;
        player.finished = false;
        carHit = false;
        
        // Collects the previous race's objects before the race starts.
        System.gc();
        
        // Clears any pause left from the pause menu so the tick resumes the race.
        paused = false;
        
        // Restarting frameCounter at 0 replays the 3-2-1 countdown.
        frameCounter = 0;
        raceTicks = 0;
        championshipWon = false;
        finishSaved = false;
        
        // The race music restarts on whichever player initSound chose.
        if (reflectedSound == null) {
            fallbackSound.stopPlayer(1, 0);
            fallbackSound.playTrack(1, 50, 1, 100);
        } else {
            reflectedSound.stopPlayer(1, 0);
            reflectedSound.playTrack(1, 50, 1, 100);
        }
    
        // Clear object info
        for (int i = 0; i <= 119; i++) {
            player.objectLanes[i] = 0;
            player.objectCollisions[i] = 0;
        }
    }
    
    /**
     * Builds a new scene and four new opponent cars for every race, loads the player's car frames
     * and then resets the race.
     */
    private void setupRace() 
    {
        trackScene = new SpriteList();
       
        // A missing resource leaves the rest of this block unrun and the frames already built in
        // place; the race still starts.
        try {
            Car.loadCarImages();
            
            if (RoadRenderer.carFrames == null) {
                RoadRenderer.carFrames = new Image[5];
            }
        
            // Loads the near-view data of the chosen model and the palette of its chosen colour.
            resourceBytes = ImageLoader.loadBytes("/Car" + (carChoice + 1) + "Near.d");
            carPalette = ImageLoader.loadBytes("/Car" + (carChoice + 1) + "Pal" + (carIndex + 1) + ".p");
        
            if (carChoice == 0) carCode = 18;
            else if (carChoice == 1) carCode = 16;
            else carCode = 20;
        
            for (int i = 0; i <= 2; i++) 
            {            
                // Frames 0 to 2 differ only by the eighth argument; frames 3 and 4 below also
                // change the seventh.
                RoadRenderer.carFrames[i] = ImageLoader.createFrame(61, 35, carCode, resourceBytes, carPalette, 0, 0, i, 0);
            }
        
            RoadRenderer.carFrames[3] = ImageLoader.createFrame(61, 35, carCode, resourceBytes, carPalette, 0, 4, 1, 0);
            RoadRenderer.carFrames[4] = ImageLoader.createFrame(61, 35, carCode, resourceBytes, carPalette, 0, 4, 2, 0);
        }
        catch (Exception ex) {}
        
        // The array is reused across races, but each slot gets a new Car below.
        if (opponents == null) 
        {
            opponents = new Car[4];
        }
        
        for (int i = 0; i <= 3; i++) 
        {
            opponents[i] = new Car(20, 143, 176, 208, 10);
            // The scene draws and updates every opponent added here.
            trackScene.add(opponents[i]);
        }

        if (!imagesLoaded) 
        {
            player.loadTrack(selectedTrack);
            imagesLoaded = true;
        }

        // Must come after the cars exist, since resetRace writes their fields.
        resetRace();
    }
    
    /**
     * Sets textLines for About (42), Instruction (41) and the track description (92, chosen by
     * menuCursor); other ids leave textLines as it was.
     */
    private void loadText(int screenId) {
        if (screenId == 42) {
            // The empty strings make the line after each one a heading in drawTextScreen.
            textLines = new String[] { 
                "",
                "Publisher:",
                "Harbor Games",
                "www.harborgames.example",
                "",
                "Developed by:",
                "Brightfield Studio",
                "www.brightfield.example" 
            };        
        } else if (screenId == 41) {
            // "Key Config" follows an empty string, so it is drawn as a heading; the single-space
            // line is not empty, so the line after it is not.
            textLines = new String[] { 
                "The tracks are hot and",
                "ready for speed. Start",
                "your engines and gear up",
                "for the most exciting ride",
                "ever in the history of",
                "underground racing! With",
                "five challenging tracks",
                "and two game modes, now is",
                "the time to claim the",
                "title of speed demon in",
                "the underground racing",
                "scene.", 
                " ",
                "The tracks are laid out",
                "and ready for groove. Its",
                "up to you, to make your",
                "move.",
                "",
                "Key Config",
                "Down/7/8/9: Brake",
                "Left/4: Turn left",
                "Right/6: Turn right",
                "Fire/5: Release nitro" 
            };
        } else if (screenId == 92) {
            // Each description's first line is the track name, one description per cursor value 0
            // to 4.
            if (menuCursor == 0) {
                textLines = new String[] { 
                    "Las Vegas",
                    "Enjoy the sights, sounds",
                    "and the sleek lit roads of",
                    "Vegas! Rev up your engines",
                    "for this fast paced track",
                    "in the heart of the one",
                    "and only Sin City! Viva",
                    "Las Vegas!" 
                };        
            } else if (menuCursor == 1) {
                textLines = new String[] { 
                    "San Francisco",
                    "Rise like a phoenix from",
                    "the ashes in this track",
                    "set along the rolling",
                    "hills and eclectic",
                    "architectural mix of San",
                    "Francisco! Test your",
                    "wheels on this challenging",
                    "ride down the hilly and",
                    "picturesque terrain in",
                    "California!"
                };        
            } else if (menuCursor == 2) {
                textLines = new String[] { 
                    "Los Angeles",
                    "Cruise the balmy roads in",
                    "the cosmopolitan Los",
                    "Angeles with high-velocity",
                    "energy typical of its",
                    "vibrant lifestyle! Realize",
                    "your dream as top dog in",
                    "the famous City of Angels!"
                };        
            } else if (menuCursor == 3) {
                textLines = new String[] { 
                    "Miami",
                    "Roll along the bayside",
                    "roads in the cultural",
                    "melting pot of Miami!",
                    "Party along the beaches",
                    "where everyday is like the",
                    "Mardi Gras! Gas it up and",
                    "tear down party tracks of",
                    "Florida!"
                };        
            }  else if (menuCursor == 4) {
                textLines = new String[] { 
                    "New York",
                    "Rock on hard on the",
                    "cosmopolitan roads of the",
                    "Big Apple! Lights!",
                    "Cameras! Sound! Action!",
                    "Let loose and test your",
                    "skill in this vast city of",
                    "opportunity!" 
                };        
            }
        }                
    }
    
    /**
     * Shows a blank (or loading) screen at once, then enters the target screen on a new thread
     * after a short sleep; the tick calls this when a fade-out ends.
     */
    public final void changeScreen(final int screenId) {
        paused = true;
        // Screen 30 makes the tick skip screen logic and paint draw only the fade while the target
        // is prepared.
        screen = 30; // Blank
        paused = false;
        
        if (screenId == 90) // Race
        {
            // The two loading animation frames are built once and kept for later races.
            if (loadingFrames == null) 
            {
                loadingFrames = new Image[2];
                    
                try 
                {
                    resourceBytes = ImageLoader.loadBytes("/Loading.d");
                
                    loadingFrames[0] = ImageLoader.createFrame(32, 32, 256, resourceBytes, loadingPalette, 0, 0, 0, 0);
                    loadingFrames[1] = ImageLoader.createFrame(32, 32, 256, resourceBytes, loadingPalette, 0, 0, 1, 0);
                } 
                catch (Exception ex) {}
            }
        
            // Restarts the header and panel slides for the loading screen, whose Loading text
            // waits for transitionTimer to reach 0.
            loadTimer = 150;
            transitionTimer = 30;
            screen = 31;
        }
        
        (new Thread() 
        {
            public int target;
            
            public final void run() 
            {
                try
                {
                    // The race waits an extra second so the loading screen stays visible before
                    // the heavy setup starts.
                    if (target == 90) {
                        Thread.sleep(1000);
                    }
                    
                    // This short sleep lets the blank screen paint before the target is entered.
                    Thread.sleep(50);
                }
                catch (Exception ex) {}
                
                // Runs on this thread, not the event thread, so image loading does not block key
                // handling.
                enterScreen(target);
            }
            
            {
                // The instance initializer copies screenId into target while the thread is
                // constructed, before start, so run sees it.
                target = screenId;
            }
        }).start();        
    }

    private void fadeToScreen(int screenId) 
    {
        // Keys are ignored until the fade-in of the next screen ends, when the tick sets
        // inputEnabled again.
        inputEnabled = false;
        // A non-zero direction makes this a fade-out; its value is the screen the tick enters when
        // it ends.
        startTransition(screenId, 2);
    }

    /**
     * Picks the sound back end: the MMAPI class is probed by name and, if it exists, the player
     * class is loaded by name as well.
     */
    private static final void initSound() 
    {
        try
        {
            // Throws on devices without MMAPI, which skips the next line and leaves reflectedSound
            // null.
            Class.forName("javax.microedition.media.Player");
            reflectedSound = (GameBase) Class.forName("SoundPlayer").newInstance();
        }
        catch (Exception exception) {}
        
        // Always created, so code that uses it directly always has an object.
        fallbackSound = new GameBase();
        fallbackSound.loadPlayers();
    }
    
    /**
     * Prepares the state and images for one screen and starts its fade-in; changeScreen runs it on
     * a separate thread, so the screen id is set only at the end, after everything is ready.
     */
    public final void enterScreen(int screenId) 
    {
        if (screenId == 90) // Race
        {            
            try 
            {
                // Blur and meter images are created once and kept.
                if (blurImage == null) {
                    blurImage = Image.createImage("/Blur.i");
                }
            
                if (meterImage == null) {
                    meterImage = Image.createImage("/Meter.i");
                }
            } 
            catch (Exception ex) {}
           
            setupRace();
        }
        else if (screenId == 11) 
        {            
            // Not in the constructor: MicroEmulator's Timer can lose a task scheduled while its
            // thread is still starting, and then the game never ticks. By now changeScreen has
            // slept.
            timer.schedule(tick, 0L, 83L);
            // Sound is set up before the save data and images so the menu music can start at the
            // end of this branch.
            initSound();
        
            try {
                Thread.sleep(30);
            } 
            catch (Exception ex) {}
            
            String accountId = "";
            String phone = null;
            
            try
            {
                // Account id and phone come from application properties; if either read fails, the
                // save is opened with a blank phone.
                accountId = midlet.getAppProperty("gid");
                phone = midlet.getAppProperty("uid");
                saveData = new SaveData(accountId, phone);
            }
            catch (Exception ex) 
            {
                saveData = new SaveData(accountId, "");
            }
            
            // A save whose slot 0 is -1 has no career, so the defaults from the constructor stay.
            if (saveData.trackStates[0] != -1) 
            {
                cash = saveData.cash;
                bonusTotal = saveData.bonus;
                bonusCount = saveData.bonusCount;
                carChoice = saveData.selectedCar;
                // The colour index is stored in the save as the first entry of the upgrade data,
                // which is why upgradeLevels[0] below also holds it.
                carIndex = saveData.carData[0];
            
                for (int i = 0; i <= 5; i++) {
                    trackResults[i] = saveData.trackStates[i];
                }
            
                for (int i = 0; i <= 2; i++) {
                    carLevels[i] = saveData.carStats[i];
                }
            
                for (int i = 0; i <= 6; i++) {
                    upgradeLevels[i] = saveData.carData[i];
                }
            }
        
            try 
            {
                Thread.sleep(30);
            } 
            catch (Exception ex) {}
            
            // Loading images...            
            try 
            {
                // Any failure here ends the remaining image loads of this block and only prints
                // the error.
                roadImage = Image.createImage("/Road.i");
                coverImage = Image.createImage("/Cover.i");
                arrowImages = new Image[4];
                
                byte[] arrowData = ImageLoader.loadBytes("/LRUD.d");
                
                // arrowImages[0] and [1] mark scrolling on the track description; [2] and [3] are
                // the left/right arrows and the scroll marks on the text screens.
                arrowImages[0] = ImageLoader.createFrame(7, 7, 256, arrowData, loadingPalette, 0, 1, 0, 0);
                arrowImages[1] = ImageLoader.createFrame(7, 7, 256, arrowData, loadingPalette, 0, 3, 0, 0);
                arrowImages[2] = ImageLoader.createFrame(7, 7, 256, arrowData, loadingPalette, 0, 0, 0, 0);
                arrowImages[3] = ImageLoader.createFrame(7, 7, 256, arrowData, loadingPalette, 0, 2, 0, 0);
                
                for (int i = 0; i <= 4; i++) 
                {
                    backgroundImages[i] = Image.createImage("/ScrollingBG" + (i + 1) + ".i");
                }
                
                steeringImages = new Image[3];
                panelImage = Image.createImage("/Panel.i");
                
                byte[] steeringPalette = ImageLoader.loadBytes("/Steering.p");
                byte[] steeringData = ImageLoader.loadBytes("/Steering.d");
                                
                for (int i = 0; i < 2; i++) 
                {
                    // Steering frames 0 and 1; frame 2 below changes the seventh argument as well.
                    steeringImages[i] = ImageLoader.createFrame(86, 50, 8, steeringData, steeringPalette, 7, 0, i, 0);
                }

                steeringImages[2] = ImageLoader.createFrame(86, 50, 8, steeringData, steeringPalette, 7, 4, 1, 0);
                topBarImage = Image.createImage("/CarTop.i");
                titleImage = Image.createImage("/Title.i");
            
                if (boosterImages == null) 
				{
                    boosterImages = new Image[2];
                    boosterImages[0] = Image.createImage("/BoosterCenter.i");
                    boosterImages[1] = Image.createImage("/BoosterLeft.i");
                }
            
                wheelFrontImage = Image.createImage("/WheelF.i");
                wheelBackImage = Image.createImage("/WheelB.i");
                studioLogo = Image.createImage("/Ozura.i");
            } 
            catch (Exception ex) 
            {
                System.out.println("Image not found\n" + ex);
            }
            
            try 
            {
                Thread.sleep(30);
            } 
            catch (Exception ex) {}
            
            // Starts the menu music; the two players use different track numbers for it.
            if (reflectedSound == null) {
                fallbackSound.playTrack(0, 50, 1, 1);
            } else {
                reflectedSound.playTrack(1, 50, 1, 1);
            }
            
            frameCounter = 0;
            
            // Switches the display from the splash to the race screen canvas.
            midlet.display.setCurrent(midlet.raceScreen);
            
            midlet.splashCanvas.logoImage = null;
            // Drops the splash canvas and its logo so they can be collected; the tick's loading
            // branch checks splashCanvas for null before using it.
            midlet.splashCanvas = null;
        }
        else if (screenId == 12) // Main Menu
        {                        
            // mainMenuItems is null only on the first entry, whose music was already started when
            // screen 11 was entered, so music restarts only when coming back from another screen.
            if (mainMenuItems != null) 
            {
                if (reflectedSound == null) 
                {
                   fallbackSound.playTrack(0, 50, 1, 1);
                } 
                else 
                {
                   reflectedSound.playTrack(1, 50, 1, 1);
                }
            }
        
            // Rebuilt on each entry, so the sound labels below always match GameBase.soundOn.
            mainMenuItems = new String[] { 
                "Quick Race", 
                "Go Underground", 
                "Sound Off", 
                "High Scores", 
                "Help", 
                "About", 
                "Exit" 
            };
        
            pauseMenuItems = new String[] {
                "Restart",
                "Main Menu",
                "Sound Off",                
                "Exit"
            };
        
            if (!GameBase.soundOn) 
            {
                mainMenuItems[2] = "Sound On";
                pauseMenuItems[2] = "Sound On";
            }
        
            frameCounter = 0;
            loadTimer = 150;
            transitionTimer = 30;
            // The studio logo appears only on the splash screen 11, so it is released here.
            studioLogo = null;
        } 
        else if (screenId == 42 || screenId == 41 || screenId == 60 || screenId == 50) // 60 Instruction, 42 About , 41 Instruction, 50 High Scores
        {    
            // High Scores (50) has no text lines; 41, 42 and 60 get theirs from loadText.
            if (screenId != 50) loadText(screenId);
            textScroll = 0;
            
            if (screenId == 42) visibleRows = 8; // About
            else visibleRows = 7; // Instruction
            
            frameCounter = 0;
            loadTimer = 150;
            transitionTimer = 30;
        } 
        else if (screenId == 101) // Go Underground
        {             
            menuCursor = 0;
            
            if (championshipItems == null) 
            {
                championshipItems = new String[] {
                    "Free Run",
                    "Race",
                    "Garage",
                    "Exit"
                };
            }
        
            try 
            {
                // The car sprite always shows the saved career car and colour, not the last Quick
                // Race choice.
                if (saveData.selectedCar == 0) carCode = 18;
                else if (saveData.selectedCar == 1) carCode = 16;
                else carCode = 20;

                carSprite = ImageLoader.createFrame(120, 60, carCode, ImageLoader.loadBytes("/Car" + (saveData.selectedCar + 1) + "Big.d"), ImageLoader.loadBytes("/Car" + (saveData.selectedCar + 1) + "Pal" + (saveData.carData[0] + 1) + ".p"), 0, 0, 0, 0);
                carChoice = saveData.selectedCar;
                carIndex = saveData.carData[0];
                
                // A quick race sets carLevels to its car's base stats, so the career's levels are
                // taken back from the save.
                for (int i = 0; i <= 2; i++) {
                    carLevels[i] = saveData.carStats[i];
                }
            }
            catch (Exception ex) {}
            
            // The championship is offered only with a career in progress (slot 0 is 0) and tracks
            // 1 to 5 all won; with results {0, 1, 1, 0, 0, 0} the loop stops at track 3 and
            // nothing is offered.
            championshipOffered = false;
            
            if (trackResults[0] == 0) 
            {
                for (int i = 1; i <= 5; i++) 
                {
                    if (trackResults[i] == 0) 
                    {
                        championshipOffered = false;
                        break;
                    }
                    
                    championshipOffered = true;
                }                
            }
        
            loadTimer = 150;
            transitionTimer = 30;
            frameCounter = 0;
        }
        else if (screenId == 91) // Car Select
        {
            menuCursor = 0;
            menuState = 0;
            
            try 
            {  
                if (blurImage == null) {
                    blurImage = Image.createImage("/Blur.i");
                }

                // Each model's large preview is built once, in colour 1, and kept.
                if (carImages[0] == null) {
                    carImages[0] = ImageLoader.createFrame(120, 60, 18, ImageLoader.loadBytes("/Car1Big.d"), ImageLoader.loadBytes("/Car1Pal1.p"), 0, 0, 0, 0);
                }

                if (carImages[1] == null) {
                    carImages[1] = ImageLoader.createFrame(120, 60, 16, ImageLoader.loadBytes("/Car2Big.d"), ImageLoader.loadBytes("/Car2Pal1.p"), 0, 0, 0, 0);
                }

                if (carImages[2] == null) {
                    carImages[2] = ImageLoader.createFrame(120, 60, 20, ImageLoader.loadBytes("/Car3Big.d"), ImageLoader.loadBytes("/Car3Pal1.p"), 0, 0, 0, 0);
                }
            } 
            catch (Exception ex) {}
        
            frameCounter = 0;
            loadTimer = 150;
            transitionTimer = 30;
            barAnimation = 0;
        } 
        else if (screenId == 92) // Track Select
        {
            menuState = 0;
            textScroll = 0;
            visibleRows = 4;
            
            try 
            {
                // The five track maps are frames 0 to 4 of one data file, built once.
                if (mapImages == null) 
                {
                    mapImages = new Image[5];
                    resourceBytes = ImageLoader.loadBytes("/Map.d");

                    for (int i = 0; i <= 4; i++) 
                    {   
                        mapImages[i] = ImageLoader.createFrame(68, 53, 256, resourceBytes, loadingPalette, 0, 0, i, 0);
                    }
                }
            } 
            catch (Exception ex) {}
        
            // During an active championship the track is taken from the save's slot 0, which
            // counts wins plus one, so the tracks are played in order 1 to 5 and the cursor is
            // locked.
            if (trackResults[0] > 0) 
            {
                selectedTrack = (byte) saveData.trackStates[0];
                menuCursor = (byte) (selectedTrack - 1);
            } 
            else
            {
                menuCursor = 0;
            }
        
            loadText(92);
            
            loadTimer = 150;
            transitionTimer = 30;
            frameCounter = 0;
        }
        else if (screenId == 93) // Car Upgrade
        {            
            // Upgrade slots are 1 to 6; slot 0 holds the colour index, so its icon is never built.
            menuCursor = 1;
            menuState = 0;
            
            try 
            {
                if (upgradeImages == null) 
                {
                    upgradeImages = new Image[7];
                    resourceBytes = ImageLoader.loadBytes("/Upgrades.d");
            
                    for (int i = 0; i <= 6; i++) 
                    {
                        if (i != 0) upgradeImages[i] = ImageLoader.createFrame(32, 32, 256, resourceBytes, loadingPalette, 0, 0, i, 0);
                    }
                }
            
                if (upgradeStageImages == null) 
                {
                    upgradeStageImages = new Image[2];
                    resourceBytes = ImageLoader.loadBytes("/UpgradeStage.d");
                
                    for (int i = 0; i <= 1; i++) 
                    {
                        upgradeStageImages[i] = ImageLoader.createFrame(32, 32, 256, resourceBytes, loadingPalette, 0, 0, i, 0);
                    }
                }
            } 
            catch (Exception ex) {}
        
            frameCounter = 0;
            barAnimation = 0;
        }
        else if (screenId == 70) // Race Result
        {
            loadTimer = 150;
            transitionTimer = 30;        
            // The result jingle plays only on the fallback player.
            fallbackSound.playTrack(2, 50, 1, 1);
        }
        else if (screenId == 20) // Exit
        {            
            frameCounter = 0; // Reset
            loadTimer = 150;
            transitionTimer = 30;
        } 
        else if (screenId == 32) // Communicating to server start immediately
        {
            worker = null;
            worker = new Thread(this);
            // The worker runs run(), which sends the request for the current requestMode and
            // returns to High Scores when done.
            worker.start();        
        }
        
        // The splash screen 11 starts without a fade; every other screen fades in with the stored
        // style.
        if (screenId != 11) 
        {
            transitionCount++;
            startTransition(0, fadeStyle);
        }
        
        // Set last, so the tick and paint never see the new id before its images and state are
        // ready.
        screen = screenId; // Finally put new screen
        
        repaint();
        serviceRepaints();
        System.gc();
    }

    // =========================== DRAW METHODS ===============================
            
    public final void paint(Graphics g) 
    {
        // The static draw helpers read this field, so it must be set before any of them run.
        graphics = g;        
        // Resets the clip, which the previous frame's track select and race drawing may have
        // narrowed.
        graphics.setClip(0, 0, 176, 208);
        
        if (screen == 90) 
        {
            drawRace();
        } 
        else if (screen == 11 || screen == 12) 
        {
            drawMenu();
        } 
        else if (screen == 31 || screen == 32) 
        {
            drawLoadScreen();
        } 
        else if (screen == 42 || screen == 41 || screen == 60) // About Instruction
        {
            drawTextScreen();
        }
        else if (screen == 50) 
        {
            drawHighScores();
        }
        else if (screen == 91) // Car Select
        {
            drawCarSelect();
        }
        else if (screen == 92) // Track Select
        {
            drawTrackSelect();
        }
        else if (screen == 101) // Go Underground
        {
            drawChampionshipMap();
        }        
        else if (screen == 93) // Car Upgrades
        {
            drawUpgrades();
        }        
        else if (screen == 70) // Race Result
        {
            drawResults();
        }
        else if (screen == 20) // Exit
        {
            drawSplash();
        }

        // The fade bands cover every screen except the loading screen 31.
        if (screen != 31) drawTransition(graphics);
        
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0, 0, 0);
        // Draws a one-pixel black border around the 176 x 208 screen.
        graphics.drawRect(0, 0, 175, 207);
    }
    
    /**
     * Resumes the tick; the race stays paused until the player presses Resume, but its music
     * restarts if sound is on.
     */
    public final void showNotify() 
    {
        timerRunning = true;
    
        if (screen != 90) {
            paused = false;
        } else if (GameBase.soundOn) {
            if (reflectedSound == null) {
                fallbackSound.playTrack(1, 50, 1, 100);
            } else {
                reflectedSound.playTrack(1, 50, 1, 100);
            }
        }
        
        repaint();
    }

    /**
     * Stops the tick and pauses; in a race it also switches to the simple Pause overlay (menuState
     * 2) and stops the race music.
     */
    public final void hideNotify() 
    {
        timerRunning = false;    
        paused = true;    
    
        if (screen == 90) 
        {
            menuState = 2;
        
            if (reflectedSound == null) 
            {
                fallbackSound.stopPlayer(1, 0);
            } 
            else 
            {
                reflectedSound.stopPlayer(1, 0);
            }
        }
        
        repaint();
    }

    /**
     * Keys are dropped while inputEnabled is false, during fades and while a colour preview is
     * built; -6 and -7 are the soft keys whose labels are drawn at the left and right of the
     * bottom bar.
     */
    public final void keyPressed(int key) {
        if (inputEnabled) {
            if (screen == 90) // Race
            {
                handleRaceKey(key);
            }
            else if (screen == 11 || screen == 12) // Menu
            {
                handleMenuKey(key);
            }
            else if (screen == 50) // High Scores
            {
                if (key == -7) 
                {
                    fadeToScreen(12);
                }
                else if (key == -6 && requestMode == 2) // Upload, once the PIN has been sent
                {
                    // Numeric entry of up to 10 characters.
                    TextBox box = new TextBox("PIN", "", 10, TextField.NUMERIC);
                    box.addCommand(TrialManager.OK_COMMAND);
                    box.addCommand(TrialManager.CANCEL_COMMAND);
                    box.setCommandListener(this);
                    midlet.display.setCurrent(box);
                }
                else if (key == -6) // Upload
                {
                    // Sends the request of the current step, 1 or 3, on the status screen.
                    changeScreen(32);
                }
            } 
            else if (screen == 42 || screen == 41 || screen == 60) // About Instruction
            {
                handleTextKey(key);
            } 
            else if (screen == 91) // Car Select
            {
                handleCarKey(key);
            }
            else if (screen == 92) // Track Select
            {
                handleTrackKey(key);
            }
            else if (screen == 93) // Car Upgrade
            {
                handleUpgradeKey(key);
            }
            else if (screen == 101) // Go Underground
            {
                handleChampionshipKey(key);
            }
            else if (screen == 70) // Race Result
            {
                handleResultsKey(key);
            }
            else if (screen == 32) // Load Screen
            {
                if (key == -7) 
                {
                    // Clearing worker makes the running request thread return at its next check
                    // without touching the screen.
                    worker = null;
                    changeScreen(50);
                }
            }
        }
    }
    
    /**
     * The PIN box: OK keeps the PIN and verifies it with the server, Cancel returns to High Scores.
     */
    public final void commandAction(Command c, Displayable d) 
    {
        // Both commands bring the canvas back; for Cancel nothing else happens, so High Scores
        // shows again.
        midlet.display.setCurrent(this);
        
        if (c == TrialManager.OK_COMMAND) 
        {
            saveData.password = ((TextBox) d).getString();
            // requestMode is 2 here, so the worker verifies the PIN just stored.
            changeScreen(32);
        }
    }
    
    public final void keyRepeated(int key) 
    {
        if (screen == 90) { // Race
            handleRepeatKey(key);
        }
    }
    
    public final void keyReleased(int key) 
    {
        if (screen == 90) { // Race
            handleKeyRelease(key);
        }
    }

    private static void drawHeader(String title) 
    {
        // While the header timer counts down from 27 to 0, the bar slides from y -15 to 12 and the
        // title from y -20 to 7; at 30 and above it is drawn in place.
        if (transitionTimer < 30) 
        {
            graphics.setColor(3, 3, 3);
            graphics.fillRect(0, 0, 176, 12 - transitionTimer);
            graphics.drawImage(topBarImage, 0, -transitionTimer + 12, Graphics.TOP | Graphics.LEFT);
            
            if (title != "") {
                BitmapFont.drawText(title, 88, -(transitionTimer - 7), 2, 1);
            }
        } 
        else 
        {
            graphics.setColor(3, 3, 3);
            graphics.fillRect(0, 0, 176, 12);
            graphics.drawImage(topBarImage, 0, 12, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Slides the bottom panel and steering wheel up during the first 10 ticks of a screen:
     * loadTimer 150 places them at y 208, 114 at 172, then they stay at 168 and 158.
     */
    private static void drawSteeringPanel() 
    {
        if (loadTimer > 110) 
        {
            graphics.drawImage(panelImage, 0, 208 - (150 - loadTimer), Graphics.TOP | Graphics.LEFT);
            // arrowDirection selects the neutral, left or right wheel image.
            graphics.drawImage(steeringImages[arrowDirection], 88, 208 - (150 - loadTimer), Graphics.TOP | Graphics.HCENTER);
        } 
        else 
        {
            graphics.drawImage(panelImage, 0, 168, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(steeringImages[arrowDirection], 88, 158, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawMenu() 
    {
        // The splash shows the title, cover and a prompt that blinks on for 5 of every 10 ticks.
        if (screen == 11) // Menu splash
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 74);
            graphics.drawImage(coverImage, 88, 74, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(titleImage, 88, 5, Graphics.TOP | Graphics.HCENTER);
            
            if (frameCounter % 10 < 5) {
                BitmapFont.drawText("Press Any Key", 88, 183, 1, 1);
            }
            
            graphics.drawImage(studioLogo, 88, 196, Graphics.TOP | Graphics.HCENTER);
        } 
        else 
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 208);
            
            // Main region cover
            graphics.setColor(75, 52, 113);
            graphics.fillRect(0, 60, 176, 10);
            
            // The road image is hidden while the background slides.
            if (slideInLeft < 8 || slideInRight < 8) 
            {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 70, 176, 138);
            } 
            else 
            {
                graphics.drawImage(roadImage, 88, 123, Graphics.TOP | Graphics.HCENTER);
            }
            
            if (slideInLeft < 8)            
            {
                // Each frame drawn during the 8-tick slide moves the background and its lights 4
                // pixels, so one key press moves them about 32 pixels.
                scrollX += 4;
                
                for (int i = 0; i <= 6; i++)
                {
                    scrollMarkers[i][0] += 4;
                }
            }
        
            if (slideInRight < 8) 
            {
                scrollX -= 4;
                
                for (int i = 0; i <= 6; i++)
                {
                    scrollMarkers[i][0] -= 4;
                }
            }
            
            // Keeps scrollX within 0 to 175 so the two copies drawn below always cover the screen.
            while (scrollX < 0) 
            {
                scrollX += 176;
            }
            
            while (scrollX >= 176) 
            {
                scrollX -= 176;
            }
            
            for (int i = 0; i <= 6; i++) 
            {
                // Wraps each light back into 0 to 176 with the background.
                if (scrollMarkers[i][0] < 0) 
                {
                    scrollMarkers[i][0] += 176;
                }
                else if (scrollMarkers[i][0] > 176) 
                {
                    scrollMarkers[i][0] -= 176;
                }            

            }
        
            // Draws the background from one screen width to the left: with scrollX 40 copies go at
            // x -136 and 40.
            bgScrollX = scrollX - 176;
        
            while (bgScrollX < 176) 
            {
                graphics.drawImage(backgroundImages[3], bgScrollX, 70, 0);
                bgScrollX += 176;
            }

            graphics.setColor(223, 227, 116);
        
            // The lights blink in three groups with periods of 50, 16 and 30 ticks so they do not
            // blink together.
            for (int i = 0; i <= 6; i++) // Scroll markers
            {                
                if (frameCounter % 50 > 15 && frameCounter % 50 < 40 && (i == 0 || i == 4)) {
                    graphics.fillRect(scrollMarkers[i][0], scrollMarkers[i][1], 1, 1);                    
                } else if (frameCounter % 16 > 5 && frameCounter % 16 < 13 && (i == 1 || i == 3 || i == 6)) {
                    graphics.fillRect(scrollMarkers[i][0], scrollMarkers[i][1], 1, 1);
                } else if (frameCounter % 30 > 8 && frameCounter % 30 < 25 && (i == 2 || i == 5)) {
                    graphics.fillRect(scrollMarkers[i][0], scrollMarkers[i][1], 1, 1);
                }
            }
        
            graphics.setColor(3, 3, 3);
            graphics.fillRect(0, 40, 176, 12);
            graphics.drawImage(topBarImage, 0, 52, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(titleImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
        
            // The item text waits until the panel has slid up and the background has stopped.
            if (loadTimer <= 104 && slideInLeft >= 8 && slideInRight >= 8) 
            {
                if (menuState == 0) 
                {
                    BitmapFont.drawText(mainMenuItems[menuCursor], 88, 138, 3, 1);
                } 
                else 
                {
                    // In the Go Underground prompt, cursor 0 is Continue and 1 is New Game.
                    BitmapFont.drawText(menuCursor == 0 ? "Continue" : "New Game", 88, 138, 3, 1);
                }
            }
        
            drawSteeringPanel();
        }
    }

    private void drawHighScores() 
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(roadImage, 0, 123, 0);
        drawHeader("High Scores");
        BitmapFont.drawText("Highest Score:", 12, 65, 1, 0);
        BitmapFont.drawText(String.valueOf(saveData.scores[0]), 17, 80, 2, 0);
        BitmapFont.drawText("Last Score:", 12, 100, 1, 0);
        
        // The last score blinks while it is non-zero and not yet uploaded (scoreSaved 0), and is
        // steady once uploaded or when it is 0.
        if ((frameCounter % 10 < 5 && saveData.scores[1] != 0 && saveData.scoreSaved == 0) || saveData.scoreSaved == 1 || saveData.scores[1] == 0) 
        {
            BitmapFont.drawText(String.valueOf(saveData.scores[1]), 17, 115, 2, 0);
        }
        
        drawSteeringPanel();
        BitmapFont.drawText("Upload", 3, 197, 1, 0);
        BitmapFont.drawText("Back", 173, 197, 1, 2);
    }

    private void drawTextScreen() 
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(roadImage, 0, 123, 0);

        if (screen == 42) { // About
            drawHeader("About");
        } else { // Instruction
            drawHeader("Instruction");
        }

        // The first visible row is the scroll in rows: textScroll -72 gives rows 6 to 12 with 7
        // visible rows, clamped to the number of lines.
        int firstRow = -textScroll/12;
        int lastRow = firstRow + visibleRows;

        if (lastRow > textLines.length)
        {
            lastRow = textLines.length;
        }

        for (int i = firstRow; i < lastRow; i++)
        {
            // A line after an empty string is a heading: drawn 5 pixels further left and 1 higher,
            // in the other font size.
            if (i != 0 && textLines[i - 1].equals("")) {
                // Adding textScroll keeps the first visible row at y 50 however far the text has
                // scrolled.
                BitmapFont.drawText(textLines[i], 12, 48 + 12*i + textScroll - 1, screen != 42 ? 2 : 1, 0);
            } else {                
                BitmapFont.drawText(textLines[i], 17, 50 + 12*i + textScroll, screen != 42 ? 1 : 2, 0);
            }
        }

        // An up mark when scrolled down, a down mark while lines remain below the visible rows.
        if (textScroll < 0) {
            graphics.drawImage(arrowImages[2], 80, 148, Graphics.TOP | Graphics.LEFT);
        }

        if ((visibleRows - 1 - textScroll/12) < (textLines.length - 1)) {
            graphics.drawImage(arrowImages[3], 91, 148, Graphics.TOP | Graphics.LEFT);
        }

        drawSteeringPanel();
        
        if (screen == 60) { // Instruction
            BitmapFont.drawText("Next", 3, 197, 1, 0);
        }

        BitmapFont.drawText("Back", 173, 197, 1, 2);
    }

    private void drawLoadScreen() 
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);
                    
        if (screen == 31) // Loading
        {
            drawHeader("");
            
            graphics.setColor(128, 0, 255);
            graphics.fillRect(0, 65, 176, 3);
            graphics.fillRect(0, 115, 176, 3);

            // The Loading text and its two-frame animation appear only once the header has
            // finished sliding.
            if (transitionTimer <= 0)
            {
                BitmapFont.drawText("Loading", 68, 84, 2, 1);
                graphics.drawImage(loadingFrames[frameCounter % 2], 116, 74, 0);
            }

            drawSteeringPanel();
        }
        
        if (screen == 32) // Status
        {
            // On screen 32 the status line sits 30 pixels higher, at y 74.
            BitmapFont.drawText(statusText, 87, 104 - (screen == 31 ? 0 : 30), screen == 31 ? 2 : 1, 1);
        
            // The phone step has no detail line, and its message is drawn 12 pixels higher to fill
            // the space.
            if (requestMode != 1) {
                BitmapFont.drawText(detailText, 87, 92, 1, 1);
            }
        
            try 
            {
                int len = emailText.length();
                int txtWidth = 0, txtHeight = 0;
                // Characters per line, from the screen width and the font's character width, and
                // the line height with 3 pixels of spacing.
                txtWidth = 176 / ( BitmapFont.smallCharWidth - 1 );
                txtHeight = BitmapFont.smallCharHeight + 3;
                int i = 0, iY = 0, bkPoint = 0;
            
                // Word-wrap the message, breaking at spaces or after '@'
                while (i < len) 
                {
                    if (i + txtWidth < len) 
                    {
                        // Breaks at the last space within the line width; when there is none, it
                        // breaks after the last '@' and keeps the '@' on the first line.
                        if ((bkPoint = emailText.lastIndexOf(' ', i + txtWidth)) < i) 
                        {
                            bkPoint = emailText.lastIndexOf('@', i + txtWidth);
                            BitmapFont.drawText(emailText.substring(i, bkPoint + 1), 87, 110 + iY - (requestMode == 1 ? 12 : 0), 1, 1);
                        }
                        else 
                        {
                            BitmapFont.drawText(emailText.substring(i, bkPoint), 87, 110 + iY - (requestMode == 1 ? 12 : 0), 1, 1);
                        }
                    
                        // Continues after the break character, so the space is not drawn at the
                        // start of the next line.
                        i = bkPoint + 1;
                        iY += txtHeight;
                    } 
                    else 
                    {
                        BitmapFont.drawText(emailText.substring(i), 87, 110 + iY - (requestMode == 1 ? 12 : 0), 1, 1);
                        i = len;
                    }
                }
            } 
            catch (Exception ex) {}
        
            BitmapFont.drawText("Cancel", 173, 197, 1, 2);
        }
    }

    private void drawCarSelect() 
    {
        graphics.setColor(89, 96, 54);
        graphics.fillRect(0, 0, 176, 60);
        graphics.setColor(52, 50, 52);
        graphics.fillRect(0, 60, 176, 148);
        drawHeader("Select your ride");
        graphics.drawImage(roadImage, 0, 50, 0);
        graphics.drawImage(backgroundImages[4], 0, 40, 0);
        
        // The preview slides in 7 pixels per frame for 4 frames, then is drawn centred and the
        // slide ends.
        if (carSlideIn) 
        {
            slideOffset++;
        
            if (slideOffset < 5) 
            {
                graphics.drawImage(carImages[menuCursor], slideOffset * 7, 60, Graphics.TOP | Graphics.LEFT);
            } 
            else
            {
                graphics.drawImage(carImages[menuCursor], 88, 60, Graphics.TOP | Graphics.HCENTER);
                carSlideIn = false;
            }
        } 
        else if (carPickerOpen) 
        {
            BitmapFont.drawText("Loading", 88, 98, 2, 1);
        } 
        else 
        {
            graphics.drawImage(carImages[menuCursor], 88, 60, Graphics.TOP | Graphics.HCENTER);
        }
        
        graphics.setColor(0, 0, 0);
        
        for (int i = 0; i <= 2; i++) 
        {
            graphics.drawRect(25, 125 + i * 8, 120, 8);
        }
        
        graphics.drawRect(90, 125, 55, 24);
        
        BitmapFont.drawText("Acceleration", 26, 126, 1, 0);
        BitmapFont.drawText("Top Speed", 26, 134, 1, 0);
        BitmapFont.drawText("Handling", 26, 142, 1, 0);
        
        graphics.setColor(0, 255, 128);
        
        for (int i = 0; i <= 2; i++) 
        {
            // Bar width is stat times 7 scaled by barAnimation/12; the counter rises once per bar,
            // so bars reach full length after four frames.
            graphics.fillRect(88, 126 + i * 8, carStats[menuCursor][i] * 7 * barAnimation / 12, 7);
            
            if (barAnimation < 12) barAnimation++;
        }
        
        // In colour mode a white box marks the current colour; swatches are 14 pixels apart,
        // matching carPickerIndex times 14.
        if (menuState == 1) 
        {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(161, 93 + carPickerIndex * 14, 12, 12);
            
            // Each model shows its own five swatches, in the order of palettes 1 to 5.
            if (carChoice == 0) 
            {
                graphics.setColor(255, 9, 9);
                graphics.fillRect(162, 94, 10, 10);
                graphics.setColor(255, 3, 188);
                graphics.fillRect(162, 108, 10, 10);
                graphics.setColor(2, 5, 179);
                graphics.fillRect(162, 122, 10, 10);
                graphics.setColor(171, 188, 187);
                graphics.fillRect(162, 136, 10, 10);
                graphics.setColor(10, 178, 0);
                graphics.fillRect(162, 150, 10, 10);
            } 
            else if (carChoice == 1) 
            {
                graphics.setColor(242, 70, 28);
                graphics.fillRect(162, 94, 10, 10);
                graphics.setColor(3, 242, 121);
                graphics.fillRect(162, 108, 10, 10);
                graphics.setColor(63, 6, 252);
                graphics.fillRect(162, 122, 10, 10);
                graphics.setColor(139, 2, 204);
                graphics.fillRect(162, 136, 10, 10);
                graphics.setColor(255, 169, 0);
                graphics.fillRect(162, 150, 10, 10);
            } 
            else 
            {
                graphics.setColor(56, 135, 47);
                graphics.fillRect(162, 94, 10, 10);
                graphics.setColor(227, 91, 179);
                graphics.fillRect(162, 108, 10, 10);
                graphics.setColor(146, 59, 227);
                graphics.fillRect(162, 122, 10, 10);
                graphics.setColor(208, 43, 43);
                graphics.fillRect(162, 136, 10, 10);
                graphics.setColor(60, 62, 228);
                graphics.fillRect(162, 150, 10, 10);
            }
        }
        
        drawSteeringPanel();

        BitmapFont.drawText("Confirm", 3, 197, 1, 0);
        BitmapFont.drawText("Back", 173, 197, 1, 2);
    }

    private void drawTrackSelect() 
    {    
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);
                    
        // During an active championship race the title changes and the arrows are hidden, since
        // the track cannot be changed.
        if (gameMode == 101 && trackCode == 103 && trackResults[0] > 0) {
            drawHeader("Championship");
        } else {        
            drawHeader("Select your race");
        }

        graphics.setColor(128, 128, 255);
        graphics.fillRect(16, 33, 74, 59);
        graphics.fillRect(89, 44, 68, 57);
        graphics.setColor(128, 0, 255);
        graphics.fillRect(17, 34, 72, 57);
        graphics.fillRect(88, 45, 68, 46);
        graphics.setColor(128, 255, 255);
        graphics.fillRect(18, 35, 70, 55);
    
        if (gameMode != 101 || trackCode != 103 || trackResults[0] <= 0) 
        {            
            // The arrows wobble 0 to 2 pixels outward with the tick.
            wobbleX = frameCounter % 3;
            graphics.drawImage(arrowImages[2], 6 - wobbleX, 62, 0);
            graphics.drawImage(arrowImages[3], 160 + wobbleX, 62, 0);
        }
    
        graphics.drawImage(mapImages[menuCursor], 19, 36, 0);        
    
        // The clip limits the background preview to the frame drawn beside the map. BitmapFont
        // clips each letter itself and then resets the clip to the whole screen, so the track name
        // and all that follows are drawn in full.
        graphics.setClip(89, 46, 66, 44);
        graphics.drawImage(backgroundImages[menuCursor], 76, 46, 0);
        BitmapFont.drawText(trackNames[menuCursor], 92, 92, 1, 0);
    
        // In a career without an active championship, a track already won blinks Completed over
        // the preview.
        if (trackResults[0] == 0 && gameMode == 101 && trackCode == 103 && trackResults[menuCursor + 1] == 1 && frameCounter % 12 < 6) 
        {
            BitmapFont.drawText("Completed", 88, 55, 2, 1);
        }
    
        // Same row arithmetic as drawTextScreen, starting at y 105.
        int firstRow = -textScroll/12;
        int lastRow = firstRow + visibleRows;

        if (lastRow > textLines.length)
        {
            lastRow = textLines.length;
        }

        for (int i = firstRow; i < lastRow; i++)
        {
            if (i != 0 && textLines[i - 1].equals("")) {
                BitmapFont.drawText(textLines[i], 16, 105 + 12*i + textScroll - 1, 1, 0);
            } else {
                BitmapFont.drawText(textLines[i], 16, 105 + 12*i + textScroll, 1, 0);
            }
        }

        if (textScroll < 0) {
            graphics.drawImage(arrowImages[0], 153, 118, Graphics.TOP | Graphics.LEFT);
        }

        if ((visibleRows - 1 - textScroll/12) < (textLines.length - 1)) {
            graphics.drawImage(arrowImages[1], 153, 129, Graphics.TOP | Graphics.LEFT);
        }

        drawSteeringPanel();
        
        BitmapFont.drawText("Confirm", 8, 197, 1, 0);
        BitmapFont.drawText("Back", 168, 197, 1, 2);
    }

    private void drawUpgrades() 
    {    
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 128);
        graphics.setColor(52, 50, 52);
        graphics.fillRect(0, 128, 176, 80);
    
        drawHeader("Tune your ride");

        graphics.drawImage(roadImage, 0, 94, 0);
        graphics.drawImage(backgroundImages[4], 0, 85, 0);

        graphics.setColor(0, 0, 255);
        graphics.fillRect(0, 25, 176, 7);
        graphics.fillRect(0, 68, 176, 7);
        graphics.setColor(138, 138, 244);
        graphics.fillRect(0, 27, 176, 3);
        graphics.fillRect(0, 70, 176, 3);
    
        graphics.setColor(165, 181, 218);
        graphics.fillRect(0, 32, 176, 35);
        graphics.setColor(89, 96, 54);
        graphics.fillRect(0, 75, 176, 10);
    
        // The centre box cycles through three colours, one per tick.
        wobbleX = frameCounter % 3;
    
        if (wobbleX == 0) 
        {
            graphics.setColor(176, 181, 206);
        }
        else if (wobbleX == 1) 
        {
            graphics.setColor(149, 159, 134);
        } 
        else
        {
            graphics.setColor(130, 133, 253);
        }
        
        graphics.fillRect(71, 36, 34, 27);

        graphics.drawImage(arrowImages[2], 5 + wobbleX, 46, 0);
        graphics.drawImage(arrowImages[3], 164 - wobbleX, 46, 0);

        graphics.drawImage(carSprite, 88, 100, Graphics.TOP | Graphics.HCENTER);

        graphics.setColor(0, 0, 0);
        for (int i = 0; i <= 2; i++) 
        {
            graphics.drawRect(5, 163 + i * 8, 100, 8);
        }
    
        graphics.drawRect(70, 163, 35, 24);

        BitmapFont.drawText("Acceleration", 6, 164, 1, 0);
        BitmapFont.drawText("Top Speed", 6, 172, 1, 0);
        BitmapFont.drawText("Handling", 6, 180, 1, 0);

        graphics.setColor(0, 255, 128);

        for (int i = 0; i <= 2; i++)
        {
            graphics.fillRect(67, 164 + i * 8, carLevels[i] * 7, 7);
        }
        
        BitmapFont.drawText("Cash", 120, 180, 1, 0);
        BitmapFont.drawText("" + cash, 170, 180, 1, 2);
        
        if (menuState == 0) 
        {
            // Neighbouring icons wrap within slots 1 to 6: at slot 1 the left icon is slot 6.
            graphics.drawImage(upgradeImages[menuCursor - 1 < 1 ? 6 : menuCursor - 1], 30, 34, 0);
            graphics.drawImage(upgradeImages[menuCursor + 1 > 6 ? 1 : menuCursor + 1], 114, 34, 0);
            // The selected icon bobs 1 pixel for 4 of every 8 ticks.
            graphics.drawImage(upgradeImages[menuCursor], 88, 34 - (frameCounter % 8 < 4 ? 0 : 1), Graphics.TOP | Graphics.HCENTER);
            
            if (menuCursor == 0)
            {                
                BitmapFont.drawText("Price", 120, 168, 1, 0);
                BitmapFont.drawText("" + upgradePrices[menuCursor][0], 170, 168, 1, 2);
            }
        } 
        else if (menuState == 1)
        {
            // In buy mode levels 0 and 1 show a stage image and a price; level 2 shows MAX and no
            // price.
            if (upgradeLevels[menuCursor] == 0) 
            {
                graphics.drawImage(upgradeStageImages[0], 88, 34, Graphics.TOP | Graphics.HCENTER);
                maxedUpgrade = true;
            } 
            else if (upgradeLevels[menuCursor] == 1) 
            {
                maxedUpgrade = true;
                graphics.drawImage(upgradeStageImages[1], 88, 34, Graphics.TOP | Graphics.HCENTER);
            } 
            else 
            {                
                maxedUpgrade = false;
                BitmapFont.drawText("MAX", 88, 42, 2, 1);
            }
        
            if (maxedUpgrade) 
            {            
                maxedUpgrade = false;
                BitmapFont.drawText("Price", 120, 168, 1, 0);
                // The price comes from the slot's current level, which is what the next purchase
                // costs.
                BitmapFont.drawText("" + upgradePrices[menuCursor][upgradeLevels[menuCursor]], 170, 168, 1, 2);
            
                int targetUpgrade = 0;
                graphics.setColor(255, 0, 0);
            
                // Same slot-to-stat mapping as handleUpgradeKey; the two must change together.
                if (menuCursor == 1 || menuCursor == 4) {
                    targetUpgrade = 2; // Handling
                } else if (menuCursor == 2 || menuCursor == 5) {
                    targetUpgrade = 1; // Top speed
                } else if (menuCursor == 3 || menuCursor == 6) {
                    targetUpgrade = 0; // Acceleration
                }
            
                if (upgradeLevels[menuCursor] < 2) {
                    // A red segment marks where the next purchase adds to the bar: after the last
                    // filled segment, at x 67 + level * 7.
                    graphics.fillRect(67 + carLevels[targetUpgrade] * 7, 164 + targetUpgrade * 8, 7, 7);
                }
            }
        }

        BitmapFont.drawText("Confirm", 8, 197, 1, 0);
        BitmapFont.drawText("Back", 168, 197, 1, 2);
    }

    private void drawChampionshipMap() 
    {
        graphics.setColor(84, 84, 78);
        graphics.fillRect(0, 168, 176, 40);

        graphics.drawImage(roadImage, 88, 83, Graphics.TOP | Graphics.HCENTER);
    
        drawHeader("Go Underground");

        graphics.drawImage(backgroundImages[3], 0, 30, 0);

        graphics.setColor(223, 227, 116);
        
        for (int i = 0; i <= 6; i++) // Scroll markers
        {                
            if (frameCounter % 50 > 15 && frameCounter % 50 < 40 && (i == 0 || i == 4)) {
                graphics.fillRect(markerPositions[i][0], markerPositions[i][1], 1, 1);                    
            } else if (frameCounter % 16 > 5 && frameCounter % 16 < 13 && (i == 1 || i == 3 || i == 6)) {
                graphics.fillRect(markerPositions[i][0], markerPositions[i][1], 1, 1);
            } else if (frameCounter % 30 > 8 && frameCounter % 30 < 25 && (i == 2 || i == 5)) {
                graphics.fillRect(markerPositions[i][0], markerPositions[i][1], 1, 1);
            }
        }

        graphics.drawImage(carSprite, 88, 70, Graphics.TOP | Graphics.HCENTER);
    
        BitmapFont.drawText(championshipItems[menuCursor], 88, 138, 3, 1);
    
        drawSteeringPanel();

        // The championship offer covers the menu and turns the soft keys into Yes and No.
        if (championshipOffered) 
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(28, 54, 120, 100);
            BitmapFont.drawText("Congratulations", 88, 74, 1, 1);
            BitmapFont.drawText("You have completed", 88, 89, 1, 1);
            BitmapFont.drawText("All five stages", 88, 99, 1, 1);
            BitmapFont.drawText("Do you want to", 88, 114, 1, 1);
            BitmapFont.drawText("activate Championship", 88, 124, 1, 1);
            BitmapFont.drawText("Mode?", 88, 134, 1, 1);
            BitmapFont.drawText("Yes", 8, 197, 1, 0);
            BitmapFont.drawText("No", 168, 197, 1, 2);
        } 
        else 
        {
            BitmapFont.drawText("Confirm", 8, 197, 1, 0);
            BitmapFont.drawText("Back", 168, 197, 1, 2);
        }
    }

    private void drawResults() 
    {    
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);
    
        drawHeader("");

        graphics.drawImage(coverImage, 0, 32, 0);
    
        // A won championship blinks its message for 3 of every 6 ticks.
        if (championshipWon && frameCounter % 6 < 3) 
        {
            BitmapFont.drawText("Congratulations", 88, 50, 2, 1);
            BitmapFont.drawText("All Level Completed", 88, 62, 2, 1);
        }
    
        // finishPlace, time strings and suffix are set in drawRace when the Finish banner ends.
        BitmapFont.drawText("Finish " + finishPlace + placeSuffix, 88, 116, 2, 1);
        BitmapFont.drawText(hoursText + ":" + minutesText + ":" + secondsText, 88, 128, 2, 1);
    
        if (prizeCash != 0)
        {
            BitmapFont.drawText("Cash : " + prizeCash, 88, 140, 2, 1);
        }
    
        drawSteeringPanel();
        BitmapFont.drawText("Continue", 5, 197, 1, 0);
    }

    private void drawSplash() 
    {    
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);
        drawHeader("");    
        
        // Runs on every frame of the exit splash, stopping the race music on the fallback player.
        fallbackSound.stopPlayer(1, 0);
    
        BitmapFont.drawText("Underground", 88, 64, 3, 1);
        BitmapFont.drawText("Racer", 88, 84, 3, 1);
        BitmapFont.drawText("Powered by", 88, 114, 2, 1);
        BitmapFont.drawText("Brightfield Studio", 88, 129, 1, 1);
        BitmapFont.drawText("www.brightfield.example", 88, 139, 1, 1);        
    
        drawSteeringPanel();
    }

    // =========================== KEY METHODS ====================================
    
    private void handleMenuKey(int key)
    {        
        int action = getGameAction(key);
         
        // Any key on the splash opens the main menu.
        if (screen == 11) // Splash
        {            
            menuCursor = 0;
            changeScreen(12);
            return;
        }
        
        // The right soft key closes the Continue/New Game prompt.
        if (key == -7 && menuState == 1) 
        {
            menuState = 0;
            return;
        }
        
        if (action == FIRE || key == KEY_NUM5 || key == -6) // Fire
        {            
            if (menuState == 0) 
            {
                if (menuCursor == 0) // Quick Race
                {                        
                    gameMode = 100;
                    menuCursor = 0;
                    fadeToScreen(91);                    
                } 
                else if (menuCursor == 1) // Go Underground
                {
                    menuCursor = 0;
                    gameMode = 101;
                
                    // With no career yet, Go Underground goes straight to car select to create
                    // one; otherwise it asks Continue or New Game.
                    if (trackResults[0] == -1) 
                    {
                        selectedTrack = 1;
                        fadeToScreen(91);
                    } 
                    else
                    {
                        menuState = 1;
                    }
                } 
                else if (menuCursor == 2) // Sound On/Off
                {
                    try 
                    {
                        if (GameBase.soundOn) 
                        {
                            if (reflectedSound == null) 
                            {
                                fallbackSound.stopPlayer(1, 0);
                            } 
                            else 
                            {
                                reflectedSound.stopPlayer(1, 0);
                            }
                        
                            GameBase.soundOn = false;

                            mainMenuItems[2] = "Sound On";
                            pauseMenuItems[2] = "Sound On";
                        } 
                        else 
                        {
                            GameBase.soundOn = true;

                            mainMenuItems[2] = "Sound Off";
                            pauseMenuItems[2] = "Sound Off";
                        
                            if (reflectedSound == null) 
                            {
                                fallbackSound.playTrack(0, 50, 1, 1);
                            } 
                            else 
                            {
                                reflectedSound.playTrack(1, 50, 1, 1);
                            }
                        }
                    } 
                    catch (Exception ex) {}                
                    repaint();
                } 
                else if (menuCursor == 3) // High Scores
                {
                    fadeToScreen(50);                
                } 
                else if (menuCursor == 4) // Instruction
                {
                    fadeToScreen(41);
                } 
                else if (menuCursor == 5) // About
                {
                    fadeToScreen(42);
                }
                else  // Exiting game
                {
                    fadeToScreen(20);
                }             
            } 
            else 
            {
                if (menuCursor == 0)
                {    
                    // Continue goes to the Go Underground hub with the saved career.
                    fadeToScreen(101);
                }
                else 
                {
                    // New Game chooses a car; the career is reset and saved only when a car and
                    // colour are confirmed.
                    selectedTrack = 1;
                    fadeToScreen(91);
                }
            }
            
            return;
        }
        
        if (action == LEFT || key == KEY_NUM4 || action == UP || key == KEY_NUM2) {
            if (menuState == 0) {
                menuCursor--;
                if (menuCursor < 0) menuCursor = (byte) (mainMenuItems.length - 1);
            } else {
                // The prompt has only two items, so either direction toggles the cursor.
                menuCursor = menuCursor == 0 ? (byte) 1 : (byte) 0;
            }            
            arrowDirection = 1;
            blinkTimer = 5;
            // Starts the menu background slide; slideInRight in the right-key branch does the same
            // the other way.
            slideInLeft = 0;
            repaint();
            return;
        }
        
        if (action == RIGHT || key == KEY_NUM6 || action == DOWN || key == KEY_NUM8) 
        {
            if (menuState == 0) {
                menuCursor++;
                if (menuCursor > mainMenuItems.length - 1) menuCursor = 0;
            } else {
                menuCursor = menuCursor == 0 ? (byte) 1 : (byte) 0;
            }
                        
            arrowDirection = 2;
            blinkTimer = 5;
            slideInRight = 0;
            repaint();
            return;
        }
    }
                          
    private void handleTextKey(int key) 
    {
        if (key == -7) // Back
        {    
            fadeToScreen(12);
            return;
        }
    
        // Next appears only on screen 60 and starts a race.
        if (key == -6 && screen == 60) // Next
        {
            fadeToScreen(90);
            return;
        }    
            
        int action = getGameAction(key);
        
        if (action == DOWN || key == KEY_NUM8 || action == RIGHT || key == KEY_NUM6) {
            // Pages by one row less than the visible rows, keeping one line in view: with 7 rows
            // each page moves 72 pixels.
            if (visibleRows - textScroll/12 < textLines.length) {
                arrowDirection = 2;
                blinkTimer = 5;
                textScroll -= (visibleRows - 1) * 12;
            }
        } else if (action == UP || key == KEY_NUM2 || action == LEFT || key == KEY_NUM4) {
            if (textScroll < 0) {
                arrowDirection = 1;
                blinkTimer = 5;
                textScroll += (visibleRows - 1) * 12;
            }
        }
    
        repaint();
        serviceRepaints();
    }
 
    private void handleCarKey(int key) 
    {
        int action = getGameAction(key);        
        if (menuState == 0) {

            if (key == -7) { // Back
                menuCursor = 0;
                fadeToScreen(12);
            }
            
            // Fire picks the model and opens the colour list at colour 0.
            if (key == -6 || action == FIRE || key == KEY_NUM5) { // Fire
                carChoice = menuCursor;
                carPickerIndex = 0;
                menuState = 1;
                return;
            }
            
            if (action == RIGHT || key == KEY_NUM6) { // Right
                barAnimation = 0;
                arrowDirection = 2;
                blinkTimer = 5;
                // Right moves the cursor down and left moves it up, each wrapping within the three
                // models and restarting the slide and the bars.
                menuCursor--;
            
                if (menuCursor < 0) {
                    menuCursor = 2;
                }
            
                carSlideIn = true;
                slideOffset = 0;
                fallbackSound.playTrack(3, 50, 1, 1);
                repaint();
                return;
            }
            
            if (action == LEFT || key == KEY_NUM4) { // Left
                barAnimation = 0;
                arrowDirection = 1;
                blinkTimer = 5;
                menuCursor++;
                
                if (menuCursor > 2) {
                    menuCursor = 0;
                }
                
                carSlideIn = true;
                slideOffset = 0;
                fallbackSound.playTrack(3, 50, 1, 1);
                repaint();
                return;
            }
            
        } else if (menuState == 1) {                                
            if (key == -7) {
                menuState = 0;
            } else if (key == -6 || action == FIRE || key == KEY_NUM5) { // Confirm
                        
                carIndex = carPickerIndex;
                
                // Choosing a car resets its levels to the base stats.
                for (int i = 0; i <= 2; i++) 
                {
                    // Choosing a car resets the stats to the model's base values, dropping bought
                    // upgrades from carLevels.
                    carLevels[i] = (short) carStats[menuCursor][i];
                }
                
                fallbackSound.playTrack(4, 50, 1, 1);
                
                // Quick Race goes on to track select; otherwise a new career starts with 1000
                // cash, no tracks won, the chosen colour in upgrade slot 0, and is saved before
                // opening the hub.
                if (gameMode == 100) 
                {
                    fadeToScreen(92);
                }
                else 
                {
                    cash = 1000;
                    bonusTotal = 0;
                    // Slot 0 becomes 0, marking a career in progress.
                    trackResults = new short[] { 0, 0, 0, 0, 0, 0 };
                    upgradeLevels = new short[] { (short) carIndex, 0, 0, 0, 0, 0, 0 };
                    bonusCount = 0;
                
                    saveData.save(saveData.scores[1], cash, bonusTotal, carChoice, trackResults, carLevels, upgradeLevels, bonusCount, saveData.scoreSaved, saveData.accountId, saveData.phone);
                    fadeToScreen(101);
                }
            }
                    
            if (action == UP || key == KEY_NUM2) {
                carPickerIndex--;
                
                if (carPickerIndex < 0) {
                    carPickerIndex = 4;
                }
                
                // Input stays off until the tick has built the preview in the new colour.
                inputEnabled = false;
                carPickerOpen = true;
                pressCount = 0;
                repaint();
                return;
            }
            
            if (action == DOWN || key == KEY_NUM8) {
                carPickerIndex++;
                
                if (carPickerIndex > 4) {
                    carPickerIndex = 0;
                }
                
                inputEnabled = false;
                carPickerOpen = true;
                pressCount = 0;
                repaint();
                return;
            }
        }
    }

    private void handleTrackKey(int key) 
    {    
        int action = getGameAction(key);    
        
        // Back returns to car select in Quick Race and to the hub in Go Underground.
        if (key == -7) 
        {
            if (gameMode == 100) 
            {
                fadeToScreen(91);
            }
            else 
            {
                fadeToScreen(101);
            }
        }
        else if (key == -6 || action == FIRE || key == KEY_NUM5) // Fire
        {
            // Tracks are numbered from 1, so cursor 0 selects track 1.
            selectedTrack = (byte)(menuCursor + 1);
            fallbackSound.playTrack(4, 50, 1, 1);
            fadeToScreen(90);        
        }
        else if ((action == LEFT || key == KEY_NUM4) && (trackResults[0] <= 0 || trackCode != 103 || gameMode != 101)) 
        {
            arrowDirection = 1;
            blinkTimer = 5;
            menuCursor--;
            
            if (menuCursor < 0)
            {
                menuCursor = 4;
            }
            
            textScroll = 0;
            // Reloads the description for the new cursor, scrolled back to the top.
            loadText(92);
            fallbackSound.playTrack(3, 50, 1, 1);
            repaint();
            return;            
        }
        else if ((action == RIGHT || key == KEY_NUM6) && (trackResults[0] <= 0 || trackCode != 103 || gameMode != 101)) 
        {
            arrowDirection = 2;
            blinkTimer = 5;
            menuCursor++;
            
            if (menuCursor > 4)
            {
                menuCursor = 0;
            }
            
            textScroll = 0;
            loadText(92);
            fallbackSound.playTrack(3, 50, 1, 1);
            repaint();
            return;
        }
        else if (action == UP || key == KEY_NUM2) 
        {
            if (textScroll < 0) 
            {
                textScroll += (visibleRows - 1) * 12;
                repaint();
            }
        } 
        else if (action == DOWN || key == KEY_NUM8) 
        {
            if (visibleRows - textScroll / 12 < textLines.length) 
            {
                textScroll -= (visibleRows - 1) * 12;
                repaint();
            }
        }
    }

    private void handleUpgradeKey(int key) 
    {    
        int action = getGameAction(key);
        
        // Back from browse saves carLevels and upgradeLevels, the only place upgrade purchases are
        // saved; back from buy mode returns to browse.
        if (key == -7) 
        {
            if (menuState == 0) 
            {
                saveData.save(saveData.scores[1], cash, saveData.bonus, saveData.selectedCar, saveData.trackStates, carLevels, upgradeLevels, saveData.bonusCount, saveData.scoreSaved, saveData.accountId, saveData.phone);
                fadeToScreen(101);
                return;            
            }
            
            menuState = 0;
            repaint();
            return;
        }
        else if (key == -6 || action == FIRE || key == KEY_NUM5) 
        {                
            if (menuState == 0) 
            {
                menuState = 1;
            }
            else 
            {
                if (menuState == 1) 
                {
                    // A purchase needs a slot from 1 to 6, a level below 2 and enough cash for the
                    // current level's price; otherwise Fire does nothing.
                    if (menuCursor != 0 && upgradeLevels[menuCursor] < 2 && cash >= upgradePrices[menuCursor][upgradeLevels[menuCursor]])
                    {
                        int targetUpgrade = 0;
                    
                        if (menuCursor == 1 || menuCursor == 4) 
                        {
                            targetUpgrade = 2; // Handling
                        }
                        else if (menuCursor == 2 || menuCursor == 5) 
                        {
                            targetUpgrade = 1; // Top speed
                        }
                        else if (menuCursor == 3 || menuCursor == 6) 
                        {
                            targetUpgrade = 0; // Acceleration
                        }
                    
                        carLevels[targetUpgrade]++;
                        // The price is read before the level is raised: slot 2 at level 0 costs
                        // 1000, and the next purchase there costs 2000.
                        cash -= upgradePrices[menuCursor][upgradeLevels[menuCursor]];
                        upgradeLevels[menuCursor]++;
                        fallbackSound.playTrack(4, 50, 1, 1);
                    }
                }
            }
        } 
        else if (action != LEFT && key != KEY_NUM4) 
        {
            if (action == RIGHT || key == KEY_NUM6) 
            {
                if (menuState == 0) {
                    barAnimation = 0;
                    arrowDirection = 2;
                    blinkTimer = 5;
                    menuCursor++;
                    
                    if (menuCursor > 6) {
                        menuCursor = 1;
                    }
                    
                    fallbackSound.playTrack(3, 50, 1, 1);
                }
                             
                repaint();
            }
            
            return;
        } 
        else 
        {
            if (menuState == 0) {
                barAnimation = 0;
                arrowDirection = 1;
                blinkTimer = 5;
                menuCursor--;
                
                if (menuCursor < 1) {
                    menuCursor = 6;
                }
                
                fallbackSound.playTrack(3, 50, 1, 1);
            }
            
            repaint();
            return;
        }
        
        repaint();
    }
    
    private void handleChampionshipKey(int key) 
    {    
        int action = getGameAction(key);    
        if (championshipOffered) 
        {            
            // Yes starts the championship at track 1 and saves; the save keeps the stored car
            // stats and upgrade data rather than those in memory.
            if (key == -6) // Yes
            {
                trackResults[0] = 1;
                trackCode = 103;
                saveData.save(saveData.scores[1], saveData.cash, saveData.bonus, saveData.selectedCar, trackResults, saveData.carStats, saveData.carData, saveData.bonusCount, saveData.scoreSaved, saveData.accountId, saveData.phone);
                fadeToScreen(92);        
            } 
            else if (key == -7) // No
            {
                championshipOffered = false;
            }
        } 
        else 
        {
            if (key == -7) // Back 
            {    
                menuCursor = 0;
                menuState = 0;
                fadeToScreen(12);        
                return;
            }    
            
            if (key == -6 || action == FIRE || key == KEY_NUM5) // Fire
            {
                if (menuCursor == 0) // Free run
                {
                    // Free Run uses trackCode 102, which drawRace gives no prize and no
                    // championship progress.
                    trackCode = 102;
                    fadeToScreen(92);        
                } 
                else if (menuCursor == 1) // Race
                {
                    trackCode = 103;
                    fadeToScreen(92);        
                } 
                else if (menuCursor == 2) // Garage
                {
                    fadeToScreen(93);        
                } 
                else // Exit
                {
                    menuCursor = 0;
                    menuState = 0;
                    fadeToScreen(12);        
                }
                return;
            }
        
            if (action == LEFT || key == KEY_NUM4 || action == UP || key == KEY_NUM2) {
                arrowDirection = 1;
                blinkTimer = 5;
                menuCursor--;
                
                if (menuCursor < 0) {
                    menuCursor = (byte) (championshipItems.length - 1);
                }
                
                repaint();
                return;
            }
            
            if (action == RIGHT || key == KEY_NUM6 || action == DOWN || key == KEY_NUM8) {
                arrowDirection = 2;
                blinkTimer = 5;
                menuCursor++;
            
                if (menuCursor > championshipItems.length - 1) {
                    menuCursor = 0;
                }
            
                repaint();
            }                
        }
    }

    private void handleResultsKey(int key) 
    {    
        // Only the left soft key continues from the results.
        getGameAction(key);    
        if (key == -6) 
        {
            // After a championship, Continue shows High Scores with the new score.
            if (championshipWon) 
            {
                championshipWon = false;
                fadeToScreen(50);
            } 
            else 
            {
                if (gameMode == 101) 
                {
                    fadeToScreen(101);
                }
                else if (gameMode == 100) 
                {
                    fadeToScreen(12);
                }
            }
        }
    }

    private void handleRaceKey(int key) {
        int action = getGameAction(key);
            
        // The left soft key opens the pause menu while driving and resumes after a pause from
        // hideNotify.
        if (key == -6 && menuState == 0) 
        {
            menuState = 1;
            paused = true;
            repaint();
            serviceRepaints();
            return;
        } 
        else if (key == -6 && menuState == 2) 
        {
            menuState = 0;
            paused = false;
            repaint();
            serviceRepaints();
            return;
        } 
        else if (key == -7) 
        {
            // The right soft key closes either pause view and resumes.
            if (menuState > 0) 
            {
                paused = false;
                menuState = 0;
                repaint();
                serviceRepaints();
                return;
            }
        } 
        else if (menuState > 0) 
        {
            if (action == UP || key == KEY_NUM2) {
                menuCursor--;
                
                if (menuCursor < 0) {
                    menuCursor = (byte) (pauseMenuItems.length - 1);
                }
                
                repaint();
                return;
            }
            
            if (action == DOWN || key == KEY_NUM8) {
                menuCursor++;
                
                if (menuCursor > pauseMenuItems.length - 1) {
                    menuCursor = 0;
                }
                
                repaint();
                return;
            }

            if ((key == -6 || action == FIRE || key == KEY_NUM5) && menuState == 1) {
                if (menuCursor == 0) { // Restart
                    paused = false;
                    menuState = 0;
                    menuCursor = 0;
                    // resetRace restarts the countdown and the music on the same screen without a
                    // fade.
                    resetRace();                    
                } else if (menuCursor == 1) { // Main Menu
                    menuState = 0;
                    menuCursor = 0;
                    
                    if (reflectedSound == null) {
                        fallbackSound.stopPlayer(1, 0);
                    } else {
                        reflectedSound.stopPlayer(1, 0);
                    }
                    
                    fadeToScreen(12);
                } else if (menuCursor == 2) { // Sound On/Off
                    try {
                        if (GameBase.soundOn) {                                                       
                            if (reflectedSound == null) {
                                fallbackSound.stopPlayer(1, 0);
                            } else {
                                reflectedSound.stopPlayer(1, 0);
                            }
                            
                            GameBase.soundOn = false;

                            pauseMenuItems[2] = "Sound On";
                        } else {
                            GameBase.soundOn = true;

                            pauseMenuItems[2] = "Sound Off";
                            
                            if (reflectedSound == null) {
                                fallbackSound.playTrack(1, 50, 1, 100);
                            } else {
                                reflectedSound.playTrack(1, 50, 1, 100);
                            }
                        }
                    } catch (Exception ex) {}                
                } else if (menuCursor == 3) { // Exit
                    paused = false;                    
                    fadeToScreen(20);                    
                }
                
                repaint();
                return;
            }
        } 
        else if (menuState == 0) { // Driving
        
            // Key presses only set flags; releasing the key clears them in handleKeyRelease.
            if (action == LEFT || key == KEY_NUM4) 
            {                        
                player.leftPressed = true;
                return;
            }
            else if (action == RIGHT || key == KEY_NUM6) 
            {                        
                player.rightPressed = true;
                return;
            }
            else if (action == DOWN || key == KEY_NUM8 || key == KEY_NUM7 || key == KEY_NUM9) 
            {            
                brakeHeld = true;
                return;
            }        
            else if ((action == FIRE || key == KEY_NUM5) && nitroCharge > 5) { // Nitro
                nitroHeld = true;
            }
        }
    }

    private void handleRepeatKey(int key) {
        if (menuState == 0) {            
            if (frameCounter > 60) {
                getGameAction(key);
            }
        }
    }
    
    private void handleKeyRelease(int key) {
        int action = getGameAction(key);            
        // Releasing either steering key clears both directions.
        if (action == LEFT || key == KEY_NUM4 || action == RIGHT || key == KEY_NUM6) {
            player.leftPressed = false;
            player.rightPressed = false;
            return;
        }
        else if (action == DOWN || key == KEY_NUM8 || key == KEY_NUM7 || key == KEY_NUM9) {
            brakeHeld = false;
            return;
        }
        else if (action == FIRE || key == KEY_NUM5) {
            nitroHeld = false;
        }
    }
    
    /**
     * Starts one pass of the band fade; stepTransition advances it on every tick and
     * drawTransition draws it.
     */
    private void startTransition(int direction, int style) {
        fadeWidth = 176;
        fadeHeight = 208;
        fadeDirection = direction;
        fadeStyle = style;
        fadeStep = 0;
        fadeDone = false;
        fadeRepeats = 1;
    }

    private void drawTransition(Graphics g) {
        if (!fadeDone) {
            g.setColor(0, 0, 0);

            // Draws one black bar in each 8-pixel band: a fade-in covers 8 - fadeStep rows from
            // row fadeStep + 1, shrinking as the step grows, while a fade-out covers fadeStep + 1
            // rows from row 8 - fadeStep, growing.
            for (int y = 0; y < fadeHeight; y += 8) {
                if (fadeDirection == 0) {
                    g.fillRect(0, y + (fadeStep + 1), fadeWidth, 8 - fadeStep);
                } else {
                    g.fillRect(0, y + (8 - fadeStep), fadeWidth, fadeStep + 1);
                }
            }            
        }
    }

    /**
     * Advances the fade one row per tick and returns 1 once, when the last pass reaches row 7;
     * with one pass that takes 7 ticks, about 581 ms.
     */
    public final int stepTransition() 
    {
        // After the last pass fadeStep stays at 7, so a finished fade-out keeps covering the
        // screen with black until the next screen starts a fade-in.
        if (fadeDone || fadeRepeats == 0) {
            return 0;
        }
        
        fadeStep++;

        if (fadeStep >= 8) {
            fadeStep = 0;
        }

        if (fadeStep == 7)
        {
            if (fadeRepeats > 0 && --fadeRepeats == 0)
            {
                if (fadeDirection == 0) {
                    // Only a fade-in stops drawing; a fade-out stays black for the screen change.
                    fadeDone = true;
                }

                return 1;
            }
            else
            {
                fadeStep = 0;
                fadeDone = false;
            }
        }

        return 0;
    }

    /**
     * Runs one server request on the worker thread: it builds form parameters for requestMode,
     * posts them to the url property, reads a code|message reply and updates the status texts and
     * save, then moves to the next step or back to High Scores.
     */
    public final void run() {
        statusText = "Connecting...";
        detailText = "";
        emailText = "";
        repaint();

        requestFailed = false;
        Thread currentThread = Thread.currentThread();        
        String url = "", params = "";
        
        try {
            url = midlet.getAppProperty("url");
            
            if (requestMode == 1) { // Sending pin
                // Step 1 sends only the phone number.
                params = "pn=" + saveData.phone;
            } else if (requestMode == 2) { // Verify pin
                params = new StringBuffer().append("pn=").append(saveData.phone)
                    .append("&pw=").append(saveData.password)
                    .append("&gid=").append(midlet.getAppProperty("gid"))
                    .toString();
            } else { // Sending Score
                // Step 3 sends the platform name, account id, game id, version code, last score
                // and serverFlag.
                params = new StringBuffer().append("pm=").append(System.getProperty("microedition.platform"))
                    .append("&uid=").append(saveData.accountId)
                    .append("&gid=").append(midlet.getAppProperty("gid"))
                    .append("&vc=").append(saveData.versionCode)
                    .append("&sc=").append(saveData.scores[1])
                    .append("&f=").append(serverFlag)
                    .toString();
            }
        } 
        catch (Exception ex) 
        {
            statusText = "Authentication Failed";
            
            try {
                emailText = midlet.getAppProperty("email");
            } catch (Exception ex2) {}
            
            repaint();
            requestFailed = true;
        }
        
        if (!requestFailed) {
            HttpConnection connection = null;
            OutputStream os = null;
            InputStream is = null;
        
            try 
            {
                // Any failure from here on shows Connection error and the support address.
                connection = (HttpConnection)Connector.open(url);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
                connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            
                // Each check after a blocking step stops this thread if Cancel or a newer request
                // has replaced it.
                if (currentThread != worker) return;
            
                try 
                {
                    os = connection.openOutputStream();
                
                    if (currentThread != worker) return;
                
                    if (params != null) 
                    {
                        os.write(params.getBytes());
                    }
                } 
                catch (IOException ex) 
                {
                    throw new IOException("Connection error.");
                }
                finally
                {
                    try 
                    {
                        // The output stream is closed before the response code is read.
                        if (os != null) os.close();
                        os = null;
                    } 
                    catch (IOException ie)
                    {
                        os = null;
                    }
                }
            
                if (currentThread != worker) return;                       
                        
                int responseCode = connection.getResponseCode();
                
                if (responseCode != HttpConnection.HTTP_OK) 
                {
                    statusText = "Connection error.";
                
                    try 
                    {
                        emailText = midlet.getAppProperty("email");
                    } 
                    catch (Exception ex) {}
                
                    requestFailed = true;
                } 
                else 
                {
                    statusText = "Retrieving data...";
                    repaint();
                    is = connection.openInputStream();
                    
                    if (currentThread != worker) return;
                
                    if (is != null) 
                    {
                        try 
                        {
                            StringBuffer strBuffer = new StringBuffer();
                            int read;
                        
                            // Reads the reply one byte at a time, treating each byte as one
                            // character.
                            while ((read = is.read()) != -1) 
                            {
                                strBuffer.append((char) read);
                            }        
                        
                            if (requestMode == 3) 
                            {
                                serverFlag = 0; // Data uploaded
                            }
                        
                            String response = strBuffer.toString();
                        
                            // Response is "code|message"
                            try 
                            {
                                int i;
                                
                                // A reply of the form code|message keeps the code in response and
                                // shows the message.
                                if ((i = response.indexOf('|')) != -1) 
                                {
                                    response = strBuffer.toString().substring(0, i);
                                    emailText = strBuffer.toString().substring(i + 1);
                                }
                            } 
                            catch (Exception ex) 
                            {
                                System.out.println("Data passing error!!!"); 
                            }
                        
                            // A code that is not a number ends in the Failed to retrive data path
                            // below.
                            int returnCode = Integer.parseInt(response);
                        
                            // Code 0 is a rejection: the phone and PIN are cleared so the next
                            // Upload starts from step 1.
                            if (returnCode == 0) 
                            {                            
                                saveData.phone = "";
                                saveData.password = "";
                            
                                if (requestMode == 1) {
                                    statusText = "Invalid phone number";
                                } else {
                                    statusText = "Authentication Failed";
                                }
                            
                                try {
                                    emailText = midlet.getAppProperty("email");
                                } 
                                catch (Exception ex) {}
                            
                                requestFailed = true;
                            } 
                            else 
                            {
                                // Codes above 100 are shown as a ranking of over 100.
                                if (returnCode > 100) 
                                {
                                    statusText = "Your Ranking:";
                                    detailText = "over 100";
                                } 
                                else 
                                {
                                    if (requestMode == 1) 
                                    {
                                        statusText = "Successfully send";
                                        emailText = "You will receive a password via SMS shortly. Once you get your password, try uploading your score again.";
                                    } 
                                    else if (requestMode == 2) 
                                    {
                                        statusText = "Successfully verified";
                                        detailText = "Please wait...";
                                        // A verified PIN stores the reply's message as the account
                                        // id, which step 3 then sends.
                                        saveData.accountId = emailText;
                                    } 
                                    else if (requestMode == 3) 
                                    {
                                        statusText = "Your Ranking:";
                                        detailText = response;
                                    }
                                }
                            }
                            
                            saveData.save(saveData.scores[1], saveData.cash, saveData.bonus, saveData.selectedCar, saveData.trackStates, saveData.carStats, saveData.carData, saveData.bonusCount,
                                requestMode == 3 && returnCode != 0 ? 1 : 0, saveData.accountId, saveData.phone);                                
                        } 
                        catch (Exception ex) 
                        {
                            statusText = "Failed to retrive data.";                        
                        
                            try {
                                emailText = midlet.getAppProperty("email");                            
                            } catch (Exception ex2) {}                        
                            requestFailed = true;                        
                        }
                    
                        repaint();
                    }
                    else 
                    {
                        statusText = "Connection error.";                        
                        
                        try {                            
                            emailText = midlet.getAppProperty("email");                        
                        } catch (Exception ex) {}
                        
                        requestFailed = true;                    
                    }                
                }            
            } 
            catch (Exception ex) 
            {
                statusText = "Connection error.";
                
                try {
                    emailText = midlet.getAppProperty("email");
                } 
                catch (Exception ex2) {}
                
                requestFailed = true;
            }
            finally 
            {
                try 
                {
                    if (connection != null) connection.close();
                    if (is != null) is.close();
                    if (os != null) os.close();
                } 
                catch (Exception ex) {}
            }
        
            repaint();
        }
            
        if (currentThread != worker) return;
        
        // A failed phone or PIN step clears the credentials and saves, so the next Upload asks for
        // the phone again.
        if (requestFailed && requestMode < 3) 
        {
            saveData.phone = "";
            saveData.password = "";
        
            saveData.save(saveData.scores[1], saveData.cash, saveData.bonus, saveData.selectedCar, saveData.trackStates, saveData.carStats, saveData.carData, saveData.bonusCount, saveData.scoreSaved, saveData.accountId, saveData.phone);                            
        }
        
        // Time the result stays on screen: 3 s normally, 10 s for a failed phone step, 5 s for a
        // failed PIN and none after a successful PIN, which goes straight on to the upload.
        int delay = 3000;
        
        if (requestMode == 1 && requestFailed) {
            delay = 10000;
        } else if (requestMode == 2) {
            if (requestFailed) {
                delay = 5000;
            } else {
                delay = 0; // Verified Successfully
            }
        }
        
        try 
        {
            Thread.sleep(delay);
        } 
        catch (Exception ex) {}
        
        if (currentThread != worker) return;
        
        if (requestMode == 2 && !requestFailed) 
        {
            // A verified PIN chains straight into the score upload on a new worker, staying on the
            // status screen.
            requestMode = 3;
            worker = null;
            worker = new Thread(this);
            worker.start();                
        }
        else 
        {
            // A sent phone number waits for the PIN; a failed phone or PIN step starts over.
            if (requestFailed && requestMode < 3) {
                requestMode = 1;
            } else if (requestMode == 1) {
                requestMode = 2;
            }
            
            changeScreen(50);
        }
        
        System.gc();
    }
    
    /** ==================== Draw Race Methods / Functions ==================== */
    
    private void drawRace() 
    {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 176, 208);
        
        // The road is drawn first; it also moves finishLineY, which the stripe below uses.
        player.render(graphics);
        graphics.setClip(0, 0, 176, 208);
    
        // finishLineY is the y of the finish-line stripe. Once it passes 178 (the top of the
        // HUD), the finish state starts and the current position is locked in.
        if (player.finished) 
        {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, player.finishLineY, 176, 2);
        
            if (player.finishLineY > 178 && raceState <= 0) 
            {
                raceState = 1;
                finishPlace = racePosition;
            }
        }

        if (frameCounter > 30) {
            // The Finish banner counts 30 frames, about 2.5 s, before the results are set up.
            if (raceState > 0) {
                BitmapFont.drawText("Finish", 88, 74, 2, 1);
                raceState++;

                if (raceState > 30) {
                    raceState = -1;
                    finishSaved = true;

                    player.finished = false;

                    // raceTicks is in seconds: 125 gives 00:02:05.
                    seconds = raceTicks % 60;
                    minutes = (raceTicks / 60) % 60;
                    hours = (raceTicks / 60) / 60;

                    if (seconds < 10) {
                        secondsText = "0" + seconds;
                    } else {
                        secondsText = "" + seconds;
                    }

                    if (minutes < 10) {
                        minutesText = "0" + minutes;
                    } else {
                        minutesText = "" + minutes;
                    }

                    if (hours < 10) {
                        hoursText = "0" + hours;
                    } else {
                        hoursText = "" + hours;
                    }

                    if (finishPlace == 1) {
                        placeSuffix = "st";
                    } else if (finishPlace == 2) {
                        placeSuffix = "nd";
                    } else if (finishPlace == 3) {
                        placeSuffix = "rd";
                    } else {
                        placeSuffix = "th";
                    }

                    // Only a Go Underground Race pays: a first place pays 300 + 500 per track
                    // number the first time and 300 + 100 per track number after that, so track 3
                    // pays 1800 and then 600; other places pay 150.
                    if (gameMode == 101 && trackCode == 103) { // Go Underground / Race
                        if (finishPlace == 1) {
                            if (trackResults[selectedTrack] == 1) {
                                prizeCash = 300 + selectedTrack * 100;
                            } else {
                                prizeCash = 300 + selectedTrack * 500;
                            }

                            cash += prizeCash;
                            trackResults[selectedTrack] = 1;

                            // In an active championship a win adds the race time to bonusTotal and
                            // moves on to the next track, while a loss counts toward bonusCount
                            // and the same track must be raced again.
                            if (trackResults[0] > 0) {
                                bonusTotal += raceTicks;
                                trackResults[0]++;
                            }
                        } else {
                            prizeCash = 150;
                            cash += prizeCash;

                            if (trackResults[0] > 0) {
                                bonusCount++;
                            }
                        }

                        saveData.save(saveData.scores[1], cash, bonusTotal, saveData.selectedCar, trackResults, saveData.carStats, saveData.carData, bonusCount, saveData.scoreSaved, saveData.accountId, saveData.phone);
                    } else {
                        prizeCash = 0;
                    }

                    // Slot 0 starts the championship at 1 and gains one per win, so after five
                    // wins it is 6.
                    if (trackResults[0] > 5) { // Championship complete: reset progress and save the final score
                        trackResults[0] = -1;

                        for (int i = 1; i <= 5; i++) {
                            trackResults[i] = 0;
                        }

                        // Final score is 5000 - 2 x total seconds - 10 x losses: 300 seconds and 2
                        // losses give 4380; it is saved as the last score, not yet uploaded, and
                        // the career is reset to none.
                        saveData.save(5000 - bonusTotal * 2 - bonusCount * 10, cash, bonusTotal, saveData.selectedCar, trackResults, saveData.carStats, saveData.carData, bonusCount, 0, saveData.accountId, saveData.phone);
                        championshipWon = true;

                        if (reflectedSound == null) {
                            fallbackSound.stopPlayer(1, 0);
                        } else {
                            reflectedSound.stopPlayer(1, 0);
                        }

                        fadeToScreen(70);
                    } else {
                        if (reflectedSound == null) {
                            fallbackSound.stopPlayer(1, 0);
                        } else {
                            reflectedSound.stopPlayer(1, 0);
                        }

                        fadeToScreen(70);                                               
                    }
                }
            }
            if (menuState == 0)
            {
                // The physics step is 83 ms, the tick period, and runs only while driving after
                // the countdown.
                player.update(83);
            }
        } else { // 3 2 1 Start Engine...
            // Each countdown number shows for 10 ticks, about 0.83 s.
            if (frameCounter < 10) {
                BitmapFont.drawText("3", 88, 74, 2, 1);
            } else if (frameCounter < 20) {
                BitmapFont.drawText("2", 88, 74, 2, 1);
            } else if (frameCounter < 30) {
                BitmapFont.drawText("1", 88, 74, 2, 1);
            }
        }

        // Places each opponent on screen by its lead over the player; a lead of 1400 units or more
        // leaves its y unchanged.
        for (int i = 0; i <= 3; i++) {
            if (player.distance < opponents[i].travelled) {

                if (opponents[i].travelled - player.distance >> 16 < 1400) {
                    // Offset player and opponent screenY position
                    if (opponents[i].travelled - player.distance >> 16 < 1400 && opponents[i].travelled - player.distance >> 16 > 800) {
                        if (player.distance >> 16 > 15) // Offset in view
                        {
                            // Between 800 and 1400 units ahead, every 64 units raise the car a
                            // pixel from y 138: a lead of 1000 gives y 123.
                            opponents[i].y = 138 - (int) (opponents[i].travelled - player.distance >> 22);
                        }
                    } else if (opponents[i].travelled - player.distance >> 16 <= 800 && opponents[i].travelled - player.distance >> 16 > 100) {
                        opponents[i].y = 135 - (int) (opponents[i].travelled - player.distance >> 22);
                    } else {
                        // Within 100 units ahead every 8 units raise the car a pixel: a lead of 80
                        // gives y 128.
                        opponents[i].y = 138 - (int) (opponents[i].travelled - player.distance >> 19);
                    }
                }
            } else if (player.distance >= opponents[i].travelled) {
                // Cars behind the player drop below y 138 by one pixel per 8 units.
                opponents[i].y = 138 + Math.abs((int) (opponents[i].travelled - player.distance >> 19));
            }
        }

        graphics.setClip(0, 0, 176, 208);
        // Opponents are drawn in two groups, with the player's car between them.
        trackScene.paintVisible(graphics);
        player.renderCar(graphics);
        trackScene.paintRemaining(graphics);

        graphics.setClip(0, 0, 176, 208);
        BitmapFont.drawText("Pos", 129, 10, 1, 2);
        BitmapFont.drawText("" + racePosition, 151, 10, 2, 2);
        BitmapFont.drawText("/ 5", 153, 10, 1, 0);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 178, 176, 30);
        graphics.setColor(255, 0, 0);
        // The nitro bar's width in pixels is the charge, at most 153.
        graphics.fillRect(10, 182, nitroCharge, 13);

        graphics.drawImage(meterImage, 0, 178, 0);
        // Shows the throttle scaled down by 2^18 as the speed readout.
        BitmapFont.drawText("" + (player.throttle >> 18), 132, 196, 2, 0);

        // Pause

        if (menuState == 1) {
            drawHeader("Pause");

            // 25 blur tiles of 20 pixels make the 100 x 100 pause box at (38, 54).
            for (int i = 0; i <= 4; i++) {
                for (int j = 0; j <= 4; j++) {
                    graphics.drawImage(blurImage, 38 + i * 20, 54 + j * 20, 0);
                }
            }

            graphics.setColor(108, 182, 252);
            graphics.drawRect(38, 54, 100, 100);

            for (int i = 0; i <= 3; i++) {
                if (menuCursor == i) {
                    // The selected item is drawn larger and 2 pixels higher.
                    BitmapFont.drawText(pauseMenuItems[i], 88, 84 + i * 15 - 2, 2, 1);
                } else {
                    BitmapFont.drawText(pauseMenuItems[i], 88, 84 + i * 15, 1, 1);
                }
            }

            drawSteeringPanel();
            BitmapFont.drawText("Select", 3, 197, 1, 0);
            BitmapFont.drawText("Cancel ", 173, 197, 1, 2);
        } 
        else if (menuState == 2) 
        {
            BitmapFont.drawText("Pause", 88, 104, 2, 1);
            BitmapFont.drawText("Resume", 3, 198, 1, 0);
        }
    }
}
