/*
 * Drives a fresh career through Phone, which reads the game's state by field name, and checks
 * cash, track wins and prize money after races that end once the player's distance is moved. Each
 * test starts its own emulated phone; the second one is seeded through the save with track 1 won
 * and no cash.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 9: Go Underground's new game, map menu and paid races, and the race result's rules. */
public class CareerTest {

    @Test
    public void newGameThenARaceWinPaysAndIsSaved() throws Exception {
        Phone phone = Phone.playing();
        phone.openMenu(1, 91);
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.waitScreen(101);
        // A new game starts with 1000 cash and all six track slots at 0, so slot 0 no longer holds
        // the no-career value -1.
        assertEquals(1000, phone.num("saveData.cash"));
        assertArrayEquals(new short[6], (short[]) phone.get("saveData.trackStates"));
        assertEquals(Arrays.asList("Free Run", "Race", "Garage", "Exit"),
                Arrays.asList((String[]) phone.get("championshipItems")));
        phone.mapRace();
        phone.finish();
        // A first win on track 1 pays 800, which takes cash from 1000 to 1800 and sets slot 1 of
        // the states to 1.
        assertEquals(800, phone.num("prizeCash"));
        assertEquals(1800, phone.num("saveData.cash"));
        assertArrayEquals(new short[] { 0, 1, 0, 0, 0, 0 }, (short[]) phone.get("saveData.trackStates"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(101);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(12);
        // Right then fire opens Go Underground again; with a career saved it stays on the
        // main-menu screen and offers Continue or New Game as menu state 1.
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals("Continue or New Game", 1, phone.num("menuState"));
        phone.press(Phone.FIRE);
        phone.waitScreen(101);
    }

    @Test
    public void repeatWinsPayLessLossesPayTheFloorAndTheTimeIsShown() throws Exception {
        final Phone phone = Phone.playing().seed(new short[] { 0, 1, 0, 0, 0, 0 }, 0, 0, 0);
        phone.openMenu(1, 12);
        phone.press(Phone.FIRE);
        phone.waitScreen(101);
        phone.mapRace();
        phone.finish();
        // A win on a track that is already won pays half the first-win prize: 400 instead of 800.
        assertEquals("repeat win on track 1", 400, phone.num("prizeCash"));

        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(101);
        phone.mapRace();
        // As in finish(), the counter must pass 30 before the distances are moved.
        Phone.await("the countdown", () -> phone.num("frameCounter") > 30);
        phone.set("player.distance", 26900L << 16);
        // The opponent's travelled distance is 40000, shifted left 16 bits in the same way, which
        // is past the player's 26900, so the player finishes second.
        Phone.set(((Object[]) phone.get("opponents"))[0], "travelled", 40000L << 16);
        Phone.await("the finish banner", () -> phone.num("raceState") > 0);
        // The tick count is set after the finish banner and before the result screen reads it:
        // 3725 splits as 1·3600 + 2·60 + 5, shown as 01:02:05.
        phone.set("raceTicks", 3725);
        phone.waitScreen(70);
        assertEquals("2nd", phone.num("finishPlace") + (String) phone.get("placeSuffix"));
        assertEquals("01:02:05", phone.get("hoursText") + ":" + phone.get("minutesText") + ":" + phone.get("secondsText"));
        assertEquals(150, phone.num("prizeCash"));
        // Second place pays 150, so the 400 from the repeat win becomes 550.
        assertEquals(550, phone.num("saveData.cash"));
    }
}
