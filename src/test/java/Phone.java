import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the MIDlet in MicroEmulator's Headless mode with the JAD's properties and plays it as a
 * player does: keys on the game canvas, commands on TrialManager's screens. The game's classes
 * live in the MIDlet's own class loader, so their state is read by field name.
 */
public class Phone {
    /**
     * Raw key codes handed straight to the display's key events.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public final RecordStoreManager records;

    /** A new phone with empty record stores. */
    public Phone() throws Exception {
        this(new MemoryRecordStoreManager());
    }

    /** Starts the MIDlet on these record stores, as a restart of the game does. */
    public Phone(RecordStoreManager records) throws Exception {
        this.records = records;
        // Headless keeps its emulator in a private field; reflection reaches it so the record
        // store manager can be set before the MIDlet starts.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        // Set before initParams and initMIDlet, so the MIDlet's first RecordStore opens use these
        // stores.
        emulator.setRecordStoreManager(records);
        // Starts MainMidlet with the properties of Racer.jad on the default device.
        emulator.initParams(new ArrayList(Arrays.asList("MainMidlet", "--propertiesjad", "Racer.jad")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    /** Starts a new phone and plays through the trial check to the game's title screen. */
    public static Phone playing() throws Exception {
        return new Phone().play();
    }

    /** Plays through the trial check (Play Trial, OK) to the game's title screen. */
    public Phone play() throws Exception {
        choose("Play Trial");
        // Answers the trial notice with TrialManager's OK command. Screen 11 is the title.
        answer("OK_COMMAND");
        waitScreen(11);
        return this;
    }

    /** Starts the game again on the same record stores and plays to its title screen. */
    public Phone restart() throws Exception {
        // Sharing the same manager carries the save into the new MIDlet, while new Phone() starts
        // with empty stores.
        return new Phone(records).play();
    }

    /** Writes the career save through the game's SaveData, then restarts the game on it. */
    public Phone seed(short[] trackStates, int cash, int bonus, int bonusCount) throws Exception {
        Object save = get("saveData");
        // Score 0 keeps the stored highest. Car stats are 2, 2, 1 and car data is all zero, with
        // the account and phone as the game set them.
        call(save, "save", 0, cash, bonus, (byte) 0, trackStates, new short[] { 2, 2, 1 }, new short[7],
                (short) bonusCount, 0, get(save, "accountId"), get(save, "phone"));
        // Restarts so that SaveData's constructor reads the seeded record at start-up.
        return restart();
    }

    /** Opens an entry of the main menu from the title screen. */
    public void openMenu(int item, int screen) throws Exception {
        press(FIRE);
        waitScreen(12);
        // item counts RIGHT presses from the first entry, item 0.
        for (int i = 0; i < item; i++) {
            press(RIGHT);
        }
        press(FIRE);
        waitScreen(screen);
    }

    /** From the title screen: a quick race with the first car and colour, on this track. */
    public void quickRace(int track) throws Exception {
        openMenu(0, 91);
        press(FIRE, FIRE);
        waitScreen(92);
        // Track n is n - 1 RIGHT presses from track 1.
        for (int i = 1; i < track; i++) {
            press(RIGHT);
        }
        press(FIRE);
        waitScreen(90);
    }

    /** From the Go Underground map: Race, the track offered, and the race's start. */
    public void mapRace() throws Exception {
        press(RIGHT, FIRE);
        waitScreen(92);
        press(FIRE);
        waitScreen(90);
    }

    /** Puts the player just before the finish line and waits for the result screen. */
    public void finish() throws Exception {
        // Waits past frame 30, so the move comes after the countdown has started.
        await("the countdown", () -> num("frameCounter") > 30);
        set("player.distance", 26900L << 16);
        waitScreen(70);
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Displayable current() {
        return display().getCurrent();
    }

    /** Waits for the screen with this title (a List, Form, TextBox or Alert of TrialManager). */
    public Displayable screen(final String title) throws Exception {
        await("screen " + title, () -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    /** Selects an entry of the list shown, as the fire key does. */
    public void choose(final String label) throws Exception {
        await("list entry " + label, () -> current() instanceof List && index((List) current(), label) >= 0);
        List list = (List) current();
        // Selecting the entry and then sending SELECT_COMMAND is how the fire key reaches an
        // implicit List.
        list.setSelectedIndex(index(list, label), true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    private static int index(List list, String label) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /** Answers the screen shown with one of TrialManager's commands, named by its field. */
    public void answer(String command) throws Exception {
        answer(command, current());
    }

    public void answer(String command, Displayable screen) throws Exception {
        // The command is read from TrialManager as the MIDlet's class loader holds it.
        display().commandAction((Command) gameClass("TrialManager").getField(command).get(null), screen);
    }

    public Class gameClass(String name) throws Exception {
        // The game's classes come from the MIDlet's loader, so their fields are reached through
        // it.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    public Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The race canvas, once the splash has built it. */
    public Object canvas() throws Exception {
        return get(midlet(), "raceScreen");
    }

    /** Presses and releases each key in turn on the displayed screen, and waits until handled. */
    public void press(int... keys) throws Exception {
        for (int key : keys) {
            display().keyPressed(key);
            // Each key is released before the next is pressed, so no two keys are ever held at
            // once.
            display().keyReleased(key);
        }
        handled();
    }

    /** Holds a key down until release is called. */
    public void hold(int key) throws Exception {
        display().keyPressed(key);
        handled();
    }

    public void release(int key) throws Exception {
        display().keyReleased(key);
        handled();
    }

    private void handled() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially is serialized with the key events already queued, so the latch opens only
        // after they are handled.
        display().getDisplay().callSerially(done::countDown);
        // Returns after 10 s even when not handled, and the await return value is not checked.
        done.await(10, TimeUnit.SECONDS);
    }

    /** Calls a method of the game by name. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            // Matches on name and argument count only: the first public method found is called,
            // and invoke unboxes the arguments.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits until the game shows this screen id and takes keys again. */
    public void waitScreen(final int id) throws Exception {
        // inputEnabled is also required, so the keys pressed next reach a screen that takes them.
        await("game screen " + id, () -> current() == canvas() && num("screen") == id && (Boolean) get("inputEnabled"));
    }

    /** A field of the race canvas, or a path through its fields such as "saveData.cash". */
    public Object get(String path) throws Exception {
        return get(canvas(), path);
    }

    public int num(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    public void set(String path, Object value) throws Exception {
        // The last name is the field to set; the part before it is read as a path, e.g.
        // "player.distance" sets distance on player.
        int dot = path.lastIndexOf('.');
        set(dot < 0 ? canvas() : get(path.substring(0, dot)), path.substring(dot + 1), value);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    public static Object get(Object target, String path) throws Exception {
        for (String name : path.split("\\.")) {
            target = field(target, name).get(target);
        }
        return target;
    }

    private static Field field(Object target, String name) throws Exception {
        // A Class as target searches that class, so static fields can be reached.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        // Walks up the superclasses, so inherited private fields are found too.
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to 30 s for the check to hold. */
    public static void await(String what, Check check) throws Exception {
        // Polls every 20 ms and returns on the first hold; exceptions from the check pass straight
        // out.
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
