import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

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
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public final RecordStoreManager records;

    /** A new phone with empty record stores. */
    public Phone() throws Exception {
        this(new MemoryRecordStoreManager());
    }

    /** Starts the MIDlet on these record stores, as a restart of the game does. */
    public Phone(RecordStoreManager records) throws Exception {
        this.records = records;
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        emulator.setRecordStoreManager(records);
        emulator.initParams(new ArrayList(Arrays.asList("MainMidlet", "--propertiesjad", "Racer.jad")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    /** Starts a new phone and plays through the trial check to the game's title screen. */
    public static Phone playing() throws Exception {
        Phone phone = new Phone();
        phone.choose("Play Trial");
        phone.answer("OK_COMMAND");
        phone.waitScreen(11);
        return phone;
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
        display().commandAction((Command) gameClass("TrialManager").getField(command).get(null), current());
    }

    public Class gameClass(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    public Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The race canvas, once the splash has built it. */
    public Object canvas() throws Exception {
        return get(midlet(), "raceScreen");
    }

    /** Presses and releases each key in turn on the displayed screen. */
    public void press(int... keys) throws Exception {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
        }
    }

    /** Waits until the game shows this screen id and takes keys again. */
    public void waitScreen(final int id) throws Exception {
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
        int dot = path.lastIndexOf('.');
        Object target = dot < 0 ? canvas() : get(path.substring(0, dot));
        field(target, path.substring(dot + 1)).set(target, value);
    }

    public static Object get(Object target, String path) throws Exception {
        for (String name : path.split("\\.")) {
            target = field(target, name).get(target);
        }
        return target;
    }

    private static Field field(Object target, String name) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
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
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
