/*
 * Opens Help and checks that each Down or Up moves textScroll by one page of 72, then opens About,
 * where Down leaves the scroll at 0. Back from each screen returns to screen 12.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: Help and About scroll a page at a time, and Back returns to the menu. */
public class TextScreensTest {

    @Test
    public void helpScrollsByPagesAndAboutFitsOnOne() throws Exception {
        Phone phone = Phone.playing();
        phone.openMenu(4, 41);
        phone.press(Phone.DOWN);
        assertEquals("six lines down", -72, phone.num("textScroll"));
        // With a page of 72, one Down followed by these two reaches three pages, -216, which the
        // assertion below calls the last page.
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals("the last page", -216, phone.num("textScroll"));
        phone.press(Phone.UP);
        assertEquals(-144, phone.num("textScroll"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(12);
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.waitScreen(42);
        phone.press(Phone.DOWN);
        assertEquals(0, phone.num("textScroll"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(12);
    }
}
