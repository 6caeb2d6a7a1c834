/*
 * Pauses a quick race in two ways, with its soft key and by hiding the canvas behind another
 * screen. It checks that the distance freezes, that Restart resets it and that the notice waits
 * for a key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 8: the pause menu, and the pause notice when the canvas is hidden. */
public class PauseTest {

    @Test
    public void pauseMenuRestartsAndHidingShowsTheNotice() throws Exception {
        final Phone phone = Phone.playing();
        phone.quickRace(1);
        Phone.await("driving", () -> (Long) phone.get("player.distance") > 0);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(1, phone.num("menuState"));
        assertEquals(Arrays.asList("Restart", "Main Menu", "Sound Off", "Exit"),
                Arrays.asList((String[]) phone.get("pauseMenuItems")));
        long distance = (Long) phone.get("player.distance");
        Thread.sleep(300);
        // While the pause menu is open (menu state 1), 300 ms must leave the distance unchanged.
        assertEquals("the race stands still", distance, phone.get("player.distance"));
        // Down then up brings the cursor back to Restart.
        phone.press(Phone.DOWN, Phone.UP, Phone.FIRE);
        assertEquals("restarted", 0L, phone.get("player.distance"));
        assertEquals(0, phone.num("menuState"));

        final Displayable race = phone.current();
        phone.display().setCurrent(new Form("Incoming call"));
        // Showing another screen, as an incoming call does, puts up the notice (menu state 2) and
        // sets paused.
        Phone.await("the pause notice", () -> phone.num("menuState") == 2);
        assertTrue((Boolean) phone.get("paused"));
        phone.display().setCurrent(race);
        Phone.await("shown again", () -> phone.current() == race);
        // The notice stays after the canvas returns, and soft left dismisses it.
        assertEquals(2, phone.num("menuState"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0, phone.num("menuState"));
        assertEquals(false, phone.get("paused"));

        // Up from Restart wraps to Exit, which leads to screen 20, the same screen the main menu's
        // Exit reaches in ExitTest.
        phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE);
        phone.waitScreen(20);
    }
}
