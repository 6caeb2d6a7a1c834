/*
 * Buys garage upgrades in a new career and checks their prices, the two-stage limit and what
 * happens without enough cash. It also checks that the bought levels are saved and kept apart from
 * a quick race's car. The helper reaches the garage through the map's third entry after a new game
 * with the first car, whose levels start at 2, 2 and 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: the garage's upgrades, their prices and stages, and its save. */
public class GarageTest {

    /** From the title screen: a new Go Underground game with the first car, then the garage. */
    private static Phone garage() throws Exception {
        Phone phone = Phone.playing();
        phone.openMenu(1, 91);
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.waitScreen(101);
        // Two steps right from Free Run reach Garage.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.waitScreen(93);
        return phone;
    }

    @Test
    public void buyingAStageRaisesTheStatAndLeavingSaves() throws Exception {
        Phone phone = garage();
        // The cursor opens on slot 1.
        assertEquals(1, phone.num("menuCursor"));
        phone.press(Phone.FIRE, Phone.FIRE);
        // One stage of slot 1 costs the whole starting 1000.
        assertEquals(0, phone.num("cash"));
        assertEquals(1, ((short[]) phone.get("upgradeLevels"))[1]);
        // Slot 1 raises the third level, handling, from 1 to 2.
        assertArrayEquals("handling rises", new short[] { 2, 2, 2 }, (short[]) phone.get("carLevels"));
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        phone.waitScreen(101);
        assertEquals(0, phone.num("saveData.cash"));
        // Leaving for the map with soft right twice writes the upgrade stages into carData and the
        // levels into carStats.
        assertEquals(1, ((short[]) phone.get("saveData.carData"))[1]);
        assertArrayEquals(new short[] { 2, 2, 2 }, (short[]) phone.get("saveData.carStats"));
    }

    @Test
    public void aQuickRaceCarLeavesTheCareerLevelsAlone() throws Exception {
        Phone phone = garage();
        phone.press(Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        phone.waitScreen(101);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(12);
        phone.press(Phone.FIRE);
        phone.waitScreen(91);
        // The quick race chooser is driven to the third car, whose base levels differ from the
        // career car's.
        phone.press(Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        phone.waitScreen(92);
        assertArrayEquals("the third car's base stats", new short[] { 2, 1, 2 }, (short[]) phone.get("carLevels"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(91);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitScreen(12);
        phone.press(Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        phone.waitScreen(101);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.waitScreen(93);
        // Back in the career garage the bought levels 2, 2, 2 are still shown, not the quick race
        // car's.
        assertArrayEquals(new short[] { 2, 2, 2 }, (short[]) phone.get("carLevels"));
    }

    @Test
    public void stagesCostMoreStopAtTwoAndNeedTheCash() throws Exception {
        Phone phone = garage();
        phone.set("cash", 3500);
        phone.press(Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        // Slot 2 costs 700 for stage 1, taking 3500 to 2800, then 1400 for stage 2, taking 2800 to
        // 1400.
        assertEquals("slot 2, stage 1", 2800, phone.num("cash"));
        phone.press(Phone.FIRE);
        assertEquals("slot 2, stage 2", 1400, phone.num("cash"));
        phone.press(Phone.FIRE);
        // Once a slot is at stage 2, a third press buys nothing.
        assertEquals("no stage 3", 1400, phone.num("cash"));
        assertEquals(2, ((short[]) phone.get("upgradeLevels"))[2]);
        // Each stage of slot 2 adds one to the second level, top speed, which goes from 2 to 4.
        assertArrayEquals("top speed rose twice", new short[] { 2, 4, 1 }, (short[]) phone.get("carLevels"));
        phone.set("cash", 900);
        phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        // With 900 cash the 1000 price of slot 3 is out of reach, so both the cash and the stage
        // stay as they were.
        assertEquals("slot 3 costs 1000", 900, phone.num("cash"));
        assertEquals(0, ((short[]) phone.get("upgradeLevels"))[3]);
    }
}
