/*
 * Sets up a career through one sequence of keys: a car colour, a track and upgrade purchases,
 * ending back on screen 101. It then restarts the game and checks that cash, car choice, track
 * results, upgrade levels and car levels hold the values those steps left. It also checks that the
 * menu now offers Continue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 15: the career and its upgrades survive a restart of the game. */
public class SavesTest {

    @Test
    public void careerAndUpgradesAreLoadedAfterARestart() throws Exception {
        Phone phone = Phone.playing();
        phone.openMenu(1, 91);
        phone.press(Phone.LEFT, Phone.FIRE, Phone.DOWN);
        // The lambda needs an effectively final variable, and phone is reassigned after the
        // restart, so a final copy is captured instead.
        final Phone picking = phone;
        Phone.await("the colour loads", () -> (Boolean) picking.get("inputEnabled"));
        phone.press(Phone.FIRE);
        phone.waitScreen(101);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.waitScreen(93);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        phone.waitScreen(101);

        phone = phone.restart();
        assertEquals(0, phone.num("cash"));
        assertEquals(1, phone.num("carChoice"));
        assertEquals(1, phone.num("carIndex"));
        assertArrayEquals(new short[] { 0, 0, 0, 0, 0, 0 }, (short[]) phone.get("trackResults"));
        assertArrayEquals(new short[] { 1, 0, 0, 1, 0, 0, 0 }, (short[]) phone.get("upgradeLevels"));
        assertArrayEquals(new short[] { 2, 3, 1 }, (short[]) phone.get("carLevels"));
        phone.openMenu(1, 12);
        assertEquals("Continue or New Game", 1, phone.num("menuState"));
    }
}
