import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 1: the host starts the MIDlet, the trial menu leads to the logo, the title and the menu. */
public class StartTest {

    @Test
    public void playTrialShowsLogoThenTitleThenMainMenu() throws Exception {
        final Phone phone = new Phone();
        // The first screen is the trial menu List, with five entries.
        List menu = (List) phone.screen("Examplesoft");
        assertEquals("Play Trial", menu.getString(0));
        assertEquals(5, menu.size());
        phone.choose("Play Trial");
        phone.screen("Play Trial");
        // Confirming the plays-left form starts the game.
        phone.answer("OK_COMMAND");
        // The logo is its own Canvas class, checked by name before the game's screens.
        Phone.await("company logo", () -> phone.current().getClass().getName().equals("SplashCanvas"));
        phone.waitScreen(11);
        phone.press(Phone.FIRE);
        phone.waitScreen(12);
        assertEquals("Quick Race", ((String[]) phone.get("mainMenuItems"))[phone.num("menuCursor")]);
    }
}
