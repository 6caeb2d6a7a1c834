/*
 * Drives a quick race setup from the menu to the race screen. It moves the menu cursor, changes a
 * car's colour and waits for the new preview image, then confirms the car. It then scrolls the
 * track text and confirms the track, checking game fields after each key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: car select with its colours and stats, track select, then the race. */
public class QuickRaceTest {

    @Test
    public void carColourAndTrackLeadToTheRace() throws Exception {
        final Phone phone = Phone.playing();
        phone.openMenu(0, 91);
        phone.press(Phone.RIGHT);
        assertEquals(2, phone.num("menuCursor"));
        // The old preview reference is kept so the await below can tell a newly built image from
        // the old one by identity.
        final Object preview = ((Object[]) phone.get("carImages"))[2];
        phone.press(Phone.FIRE, Phone.UP);
        assertEquals(4, phone.num("carPickerIndex"));
        Phone.await("the preview in the new colour",
                () -> (Boolean) phone.get("inputEnabled") && ((Object[]) phone.get("carImages"))[2] != preview);
        phone.press(Phone.FIRE);
        phone.waitScreen(92);
        assertArrayEquals(new short[] { 2, 1, 2 }, (short[]) phone.get("carLevels"));
        assertEquals(4, phone.num("carIndex"));

        phone.press(Phone.RIGHT);
        assertEquals("San Francisco", ((String[]) phone.get("textLines"))[0]);
        phone.press(Phone.DOWN);
        assertEquals(-36, phone.num("textScroll"));
        phone.press(Phone.FIRE);
        phone.waitScreen(90);
        assertEquals(2, phone.num("selectedTrack"));
        assertEquals(2, phone.num("carChoice"));
    }
}
