import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: Exit shows the closing splash, then TrialManager's closing menu, whose Exit ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitShowsTheSplashThenTheClosingMenu() throws Exception {
        final Phone phone = Phone.playing();
        // Item 6 is Exit; screen 20 is the closing splash shown before the menu.
        phone.openMenu(6, 20);
        List menu = (List) phone.screen("Examplesoft");
        assertEquals("Exit", menu.getString(0));
        assertEquals(4, menu.size());
        final Object midlet = phone.midlet();
        phone.choose("Exit");
        // The MIDlet has ended once the emulator no longer holds it.
        Phone.await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
