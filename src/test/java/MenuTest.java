/*
 * Walks the main menu's seven items with the arrow keys and toggles sound from the main and pause
 * menus while watching the music player's state. The second test finds player 1 of the sound
 * object already playing on the title screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 5: the main menu, and the sound toggle of the main and pause menus. */
public class MenuTest {

    @Test
    public void arrowsCycleTheSevenItemsAndFireOpensOne() throws Exception {
        Phone phone = Phone.playing();
        phone.press(Phone.FIRE);
        phone.waitScreen(12);
        assertEquals(Arrays.asList("Quick Race", "Go Underground", "Sound Off", "High Scores", "Help", "About", "Exit"),
                Arrays.asList((String[]) phone.get("mainMenuItems")));
        for (int i = 1; i <= 7; i++) {
            phone.press(Phone.RIGHT);
            // Right from cursor 0 wraps back to 0 on the seventh press.
            assertEquals(i % 7, phone.num("menuCursor"));
        }
        phone.press(Phone.LEFT);
        // Left from 0 wraps to the last item, 6.
        assertEquals(6, phone.num("menuCursor"));
        // Four more rights give (6 + 4) mod 7 = 3, High Scores, whose screen is 50.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.waitScreen(50);
    }

    @Test
    public void soundOffSilencesLaterTracksUntilTurnedOnAgain() throws Exception {
        Phone phone = Phone.playing();
        Player music = ((Player[]) phone.get("reflectedSound.players"))[1];
        assertEquals(Player.STARTED, music.getState());
        phone.press(Phone.FIRE);
        phone.waitScreen(12);
        // The third item toggles sound: both menus then label it Sound On, and the music stops.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals("Sound On", ((String[]) phone.get("mainMenuItems"))[2]);
        assertEquals("Sound On", ((String[]) phone.get("pauseMenuItems"))[2]);
        assertNotEquals(Player.STARTED, music.getState());

        // Two lefts bring the cursor from 2 back to Quick Race; the presses that follow pick the
        // first car, colour and track.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        phone.waitScreen(91);
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.waitScreen(92);
        phone.press(Phone.FIRE);
        phone.waitScreen(90);
        assertNotEquals("the race start stays silent", Player.STARTED, music.getState());

        // Soft left pauses the race, and two downs reach the pause menu's sound item, which turns
        // the music back on.
        phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("Sound Off", ((String[]) phone.get("pauseMenuItems"))[2]);
        assertEquals(Player.STARTED, music.getState());
    }
}
