/*
 * Seeds careers with all five tracks won and checks three things: the map offers the championship,
 * its races follow the track order with the chooser fixed, and the fifth win stores the final
 * score and clears the career. Each test builds its own phone and restarts it on the seeded record
 * stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: the championship offer, its races in order and its final score. */
public class ChampionshipTest {

    /** From the title screen of a seeded career: Go Underground, Continue. */
    private static void map(Phone phone) throws Exception {
        // Opening Go Underground stays on the main-menu screen with the Continue or New Game
        // choice, and fire takes Continue.
        phone.openMenu(1, 12);
        phone.press(Phone.FIRE);
        phone.waitScreen(101);
    }

    @Test
    public void allFiveWonOffersTheChampionshipWhichRunsTheTracksInOrder() throws Exception {
        Phone phone = Phone.playing().seed(new short[] { 0, 1, 1, 1, 1, 1 }, 0, 0, 0);
        map(phone);
        // The offer is shown when slot 0 is 0 and slots 1 to 5 are all 1.
        assertTrue((Boolean) phone.get("championshipOffered"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(92);
        // Accepting sets the championship state to 1 and opens the track chooser on the first
        // track.
        assertEquals(1, ((short[]) phone.get("saveData.trackStates"))[0]);
        phone.press(Phone.RIGHT);
        assertEquals("the track is fixed", 0, phone.num("menuCursor"));
        phone.press(Phone.FIRE);
        phone.waitScreen(90);
        phone.finish();
        // Each win raises the state by one, and the chooser then opens on the track the state
        // names, so state 2 gives cursor 1.
        assertEquals(2, ((short[]) phone.get("saveData.trackStates"))[0]);
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(101);
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.waitScreen(92);
        assertEquals("the next track", 1, phone.num("menuCursor"));
    }

    @Test
    public void theFifthWinSavesTheFinalScore() throws Exception {
        // State 5 with a bonus of 100 and a count of 2 makes the next race the last one, on the
        // fifth track at cursor 4.
        Phone phone = Phone.playing().seed(new short[] { 5, 1, 1, 1, 1, 1 }, 0, 100, 2);
        map(phone);
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.waitScreen(92);
        assertEquals(4, phone.num("menuCursor"));
        phone.press(Phone.FIRE);
        phone.waitScreen(90);
        phone.finish();
        // The score is 5000, less twice the bonus total, less 10 per counted bonus. With 400 ticks
        // the total is 500 and the score is 5000 - 1000 - 20 = 3980.
        int score = 5000 - 2 * phone.num("bonusTotal") - 10 * 2;
        assertEquals(100 + phone.num("raceTicks"), phone.num("bonusTotal"));
        assertTrue((Boolean) phone.get("championshipWon"));
        assertEquals(score, ((int[]) phone.get("saveData.scores"))[1]);
        assertArrayEquals(new short[] { -1, 0, 0, 0, 0, 0 }, (short[]) phone.get("saveData.trackStates"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitScreen(50);
        // The seed saved a score of 0, so SaveData keeps this score as both the highest and the
        // last.
        phone = phone.restart();
        assertArrayEquals("scores survive a restart", new int[] { score, score }, (int[]) phone.get("saveData.scores"));
    }
}
