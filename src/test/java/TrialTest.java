/*
 * Tests the trial front end. It counts down the five allowed plays over new Phone instances that
 * share one record store, then checks the expired screen and its Exit and Buy answers. It follows
 * the purchase path with a wrong key and an empty key. It visits the info screens before Exit and
 * reads the saved state back from record store k6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2 to 4: TrialManager's limits, purchase screens, info screens and exit. */
public class TrialTest {

    /**
     * Joins the text of every form item, one per line; each item is cast to StringItem, so a form
     * holding any other item type throws ClassCastException.
     */
    private static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void theSixthPlayIsRefusedAcrossRestarts() throws Exception {
        Phone phone = Phone.playing();
        // Plays 2 to 5 follow the one started by Phone.playing(), and each new Phone gets the
        // previous one's records so the count persists; play n shows 6 - n left, from 4 down to 1.
        for (int play = 2; play <= 5; play++) {
            phone = new Phone(phone.records);
            phone.choose("Play Trial");
            assertTrue(text((Form) phone.screen("Play Trial")).contains("You have " + (6 - play) + " plays left"));
            phone.answer("OK_COMMAND");
            phone.waitScreen(11);
        }
        phone = new Phone(phone.records);
        phone.choose("Play Trial");
        // The sixth start, still on the same records, reaches the expired screen instead of the
        // plays notice.
        assertTrue(text((Form) phone.screen("Trial Expired")).contains("max plays = 5"));
        phone.answer("EXIT_COMMAND");
        phone.screen("Examplesoft");
        // After Exit the expired screen comes back on the next try, so the refusal lasts and is
        // not shown once only.
        phone.choose("Play Trial");
        phone.screen("Trial Expired");
        phone.answer("BUY_COMMAND");
        phone.screen("BUY GAME");
    }

    @Test
    public void purchaseShowsThePaymentCodeAndRefusesWrongAndEmptyKeys() throws Exception {
        Phone phone = new Phone();
        phone.choose("Purchase Game");
        phone.choose("Pay by Credit Card/PayPal");
        // (?s) lets .* cross the form's newlines; the code must be 2175-01 followed by one or more
        // digits and a full stop.
        assertTrue(text((Form) phone.screen("Pay on Website")).matches("(?s).*enter this code: 2175-01\\d+\\..*"));
        phone.answer("OK_COMMAND");
        TextBox box = (TextBox) phone.screen("Key code");
        // A wrong key and an empty one must give the same alert, and dismissing it must return to
        // the key box before the next try.
        for (String key : new String[] { "1", "" }) {
            box.setString(key);
            phone.answer("OK_COMMAND", box);
            assertEquals("Invalid key.", ((Alert) phone.current()).getString());
            phone.display().commandAction(Alert.DISMISS_COMMAND, phone.current());
            phone.screen("Key code");
        }
        phone.answer("CANCEL_COMMAND");
        phone.choose("Back");
        assertEquals("Play Trial", ((List) phone.screen("Examplesoft")).getString(0));
        // trialMode is a static field, hence get(null); cancelling the purchase must leave it
        // true.
        assertTrue((Boolean) phone.gameClass("TrialManager").getField("trialMode").get(null));
    }

    @Test
    public void infoScreensReturnToTheMenuAndExitSavesTheTrialState() throws Exception {
        Phone phone = new Phone();
        phone.choose("Rate This Game");
        phone.screen("Rate It!");
        phone.answer("OK_COMMAND");
        phone.choose("More Games");
        phone.screen("More Games!");
        phone.answer("OK_COMMAND");
        final Object midlet = phone.midlet();
        phone.choose("Exit");
        // The wait ends once the emulator's current MIDlet is no longer the one captured before
        // Exit.
        Phone.await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // Only the first boolean of record 1 is read; the rest of the record is not checked.
        DataInputStream state = new DataInputStream(new ByteArrayInputStream(
                phone.records.openRecordStore("k6", false).getRecord(1)));
        assertTrue("saved as quitting", state.readBoolean());
    }
}
