/*
 * Runs the score server as a separate Java process and copies its console lines into a queue, so
 * tests can read the PIN line it prints. sendPhone sends the phone number from the High Scores
 * screen and takes the PIN from that line, and enterPin types a PIN into the game's PIN box. The
 * tests cover a good PIN followed by a ranked upload, a wrong PIN that clears the login, and no
 * server at all. The @After method stops any server a test started.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** Job 12: High Scores uploads the score to the score server through the PIN exchange. */
public class UploadTest {
    private Process server;
    /**
     * The reader thread fills this queue and tests drain it with poll and a timeout, which returns
     * null when no line arrives in time.
     */
    private final BlockingQueue<String> console = new LinkedBlockingQueue<String>();

    /** Starts the score server stand-in on the JAD's port and follows its console. */
    private void startServer() throws Exception {
        // Uses the same Java installation as the test, with the classpath target/classes and port
        // 8765; stderr is merged into stdout so error lines also reach the queue.
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", "target/classes", "ScoreServer", "8765").redirectErrorStream(true).start();
        final BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // The thread ends when the process closes its output; a read error ends it without a
        // report.
        new Thread(() -> {
            try {
                for (String line; (line = lines.readLine()) != null;) {
                    console.add(line);
                }
            } catch (Exception e) {
            }
        }).start();
        // The banner must be the first line within 30 seconds; a timeout yields null and fails
        // this assertion.
        assertEquals("Score server on http://localhost:8765", console.poll(30, TimeUnit.SECONDS));
    }

    @After
    public void stopServer() throws Exception {
        // Tests that never call startServer leave server null, so there is nothing to stop.
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    /** From the title screen: High Scores, Upload, and the PIN the server sends by SMS. */
    private String sendPhone(final Phone phone) throws Exception {
        phone.openMenu(3, 50);
        phone.press(Phone.SOFT_LEFT);
        Phone.await("the phone number is sent", () -> "Successfully send".equals(phone.get("statusText")));
        String sms = console.poll(10, TimeUnit.SECONDS);
        // The server logs each request as a map, and Map.toString starts with {, so those lines
        // are skipped until the PIN line.
        while (sms.startsWith("{")) { // the answers to earlier forms
            sms = console.poll(10, TimeUnit.SECONDS);
        }
        // The PIN is the last four characters; the server draws 1000 plus nextInt(9000), so every
        // PIN is 1000 to 9999 and has four digits.
        assertEquals("SMS to 5550100: your PIN is ", sms.substring(0, sms.length() - 4));
        phone.waitScreen(50);
        return sms.substring(sms.length() - 4);
    }

    /** Upload again: the game asks for the PIN first. */
    private void enterPin(Phone phone, String pin) throws Exception {
        phone.press(Phone.SOFT_LEFT);
        TextBox box = (TextBox) phone.screen("PIN");
        box.setString(pin);
        phone.answer("OK_COMMAND", box);
    }

    @Test
    public void phonePinAndUploadShowTheRanking() throws Exception {
        startServer();
        final Phone phone = Phone.playing();
        enterPin(phone, sendPhone(phone));
        Phone.await("the ranking", () -> "Your Ranking:".equals(phone.get("statusText")));
        assertEquals("1", phone.get("detailText"));
        // The server builds the account id as gid, a dash and the phone number, so 7 is the game
        // id the game posted.
        assertEquals("7-5550100", phone.get("saveData.accountId"));
        phone.waitScreen(50);
        assertEquals(1, phone.num("saveData.scoreSaved"));
        phone.press(Phone.SOFT_LEFT);
        // The account is now stored, so this upload reaches the ranking without asking for a PIN.
        Phone.await("a later upload goes straight to the score", () -> "Your Ranking:".equals(phone.get("statusText")));
    }

    @Test
    public void aWrongPinFailsAndClearsTheLoginUntilARestart() throws Exception {
        startServer();
        final Phone phone = Phone.playing();
        String pin = sendPhone(phone);
        // Picks a PIN certain to differ from the real one: 1001 when the sent PIN is 1000,
        // otherwise 1000.
        enterPin(phone, pin.equals("1000") ? "1001" : "1000");
        Phone.await("the refusal", () -> "Authentication Failed".equals(phone.get("statusText")));
        assertEquals("", phone.get("saveData.phone"));
        assertEquals("", phone.get("saveData.password"));
        phone.waitScreen(50);
        assertEquals("starts over", 1, phone.num("requestMode"));
        // Phone and password were cleared, so after the restart the number must be sent again to
        // get a new PIN.
        final Phone again = phone.restart();
        enterPin(again, sendPhone(again));
        Phone.await("the ranking after a restart", () -> "Your Ranking:".equals(again.get("statusText")));
    }

    @Test
    public void noServerGivesAConnectionErrorAndCancelReturns() throws Exception {
        final Phone phone = Phone.playing();
        phone.openMenu(3, 50);
        phone.press(Phone.SOFT_LEFT);
        Phone.await("the error", () -> "Connection error.".equals(phone.get("statusText")));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(50);
        // Cancel must also drop the worker reference, not only return to screen 50.
        assertEquals(null, phone.get("worker"));
    }
}
