/*
 * Two race tests driven through Phone. The first follows a race through the loading screen and the
 * countdown, then checks that the player, an opponent and the nitro charge all advance. It tries
 * the nitro, steering and brake keys, and moves the player's distance forward to reach the finish
 * and result screens. The second places an opponent beside the road and checks its position three
 * frames later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the race from its loading screen and countdown to the result. */
public class RaceTest {

    /**
     * Reads one opponent's travelled field by reflection; the cast to Long throws
     * ClassCastException if the field holds another type.
     */
    private static long travelled(Phone phone, int car) throws Exception {
        return (Long) Phone.get(((Object[]) phone.get("opponents"))[car], "travelled");
    }

    @Test
    public void countdownDrivingNitroAndFinish() throws Exception {
        final Phone phone = Phone.playing();
        phone.openMenu(0, 91);
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.waitScreen(92);
        phone.press(Phone.FIRE);
        Phone.await("the loading screen", () -> phone.num("screen") == 31);
        phone.waitScreen(90);
        assertEquals("nobody moves in the countdown", 0L, phone.get("player.distance"));
        // Opponent 3's value is taken after the countdown, so the later await proves the car moved
        // during the race and not before it.
        final long start = travelled(phone, 3);

        Phone.await("the player drives", () -> (Long) phone.get("player.distance") > 0);
        Phone.await("the opponents drive", () -> travelled(phone, 3) > start);
        Phone.await("nitro charged", () -> phone.num("nitroCharge") > 5);
        phone.hold(Phone.FIRE);
        assertTrue((Boolean) phone.get("nitroHeld"));
        final int charge = phone.num("nitroCharge");
        Phone.await("nitro burns", () -> phone.num("nitroCharge") < charge);
        phone.release(Phone.FIRE);
        phone.hold(Phone.LEFT);
        Phone.await("steering left", () -> phone.num("player.steerDir") < 0);
        phone.release(Phone.LEFT);
        phone.hold(Phone.DOWN);
        assertTrue("brake", (Boolean) phone.get("brakeHeld"));
        phone.release(Phone.DOWN);
        // 55 and 57 are the MIDP key codes of '7' and '9'; they are pressed and released, not
        // held, so brakeHeld must be false afterwards.
        phone.press(55, 57);
        assertFalse("keypad 7 and 9 brake only while held", (Boolean) phone.get("brakeHeld"));
        assertEquals(5, phone.num("racePosition"));

        // 26900 << 16 is 1,762,918,400, a whole 26900 shifted into the upper bits the way the
        // fixed-point xFixed value is set below; it is far enough along to bring up the finish
        // banner with the player first.
        phone.set("player.distance", 26900L << 16);
        Phone.await("the finish banner", () -> phone.num("raceState") > 0);
        assertEquals(1, phone.num("finishPlace"));
        phone.waitScreen(70);
        assertEquals("st", phone.get("placeSuffix"));
        assertEquals(0, phone.num("prizeCash"));
        assertTrue(((String) phone.get("secondsText")).matches("\\d\\d"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(12);
    }

    @Test
    public void anOpponentOffTheRoadIsPushedBackNotThrownAcrossTheScreen() throws Exception {
        final Phone phone = Phone.playing();
        phone.quickRace(1);
        Phone.await("the race under way", () -> phone.num("frameCounter") > 60);
        final Object car = ((Object[]) phone.get("opponents"))[0];
        // The car is put 1 << 16 ahead of the player's distance, so it is just in front and is
        // handled as on the road ahead during the frames that follow.
        Phone.set(car, "travelled", (Long) phone.get("player.distance") + (1L << 16));
        Phone.set(car, "posX", 170);
        // xFixed is set to the same 170 in fixed point, so the two position fields agree and
        // neither one overrides the pushed value.
        Phone.set(car, "xFixed", 170 << 16);
        final int frame = phone.num("frameCounter");
        Phone.await("three frames", () -> phone.num("frameCounter") >= frame + 3);
        // Any posX above 100 passes; a car thrown to the far side would fall at or below it.
        assertTrue("pushed, not thrown across the screen", (Integer) Phone.get(car, "posX") > 100);
    }
}
