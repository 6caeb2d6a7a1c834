import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The race scene's sprite list (depth order, the paint split around the player car) and the palette sheet frames. */
public class DrawingTest {

    @BeforeClass
    public static void startTheEmulatorForImages() throws Exception {
        // Making a phone starts the emulator, which Image.createImage needs in this class.
        new Phone();
    }

    /** A sprite whose one frame is as wide as its depth plus one, so a drawn sprite tells its width. */
    private static Sprite sprite(int depth, int y) {
        // Only depth and y matter here; x 10 is the left edge, and the other arguments are not
        // kept.
        Sprite sprite = new Sprite(0, 1, 5, depth, 10, y, 0, 0, 12, 176, 208, 0);
        // Width depth + 1 is never 0, so a frameWidth of 0 still means not drawn.
        sprite.setImages(new Image[] { Image.createImage(depth + 1, 1) });
        return sprite;
    }

    @Test
    public void insertSortedOrdersByDepthAndKeepsEqualDepthsInArrivalOrder() {
        SpriteList list = new SpriteList();
        Sprite five = sprite(5, 0), one = sprite(1, 0), three = sprite(3, 0), threeAgain = sprite(3, 0), zero = sprite(0, 0);
        assertEquals(0, list.insertSorted(five));
        assertEquals(0, list.insertSorted(one));
        assertEquals(1, list.insertSorted(three));
        // An equal depth goes after those already there: index 2, behind the first 3.
        assertEquals(2, list.insertSorted(threeAgain));
        assertEquals(0, list.insertSorted(zero));
        assertEquals(Arrays.asList(zero, one, three, threeAgain, five), list);
    }

    @Test
    public void paintVisibleDrawsDownToRow138AndPaintRemainingTheRest() {
        SpriteList list = new SpriteList();
        // Rows 100 and 138 are at or above the split row 138; row 150 is below it.
        Sprite far = sprite(1, 100), edge = sprite(2, 138), near = sprite(3, 150);
        list.add(far);
        list.add(edge);
        list.add(near);
        Graphics g = Image.createImage(176, 208).getGraphics();
        list.paintVisible(g);
        assertEquals(2, far.frameWidth);
        assertEquals(3, edge.frameWidth);
        assertEquals("not drawn yet", 0, near.frameWidth);
        // resumeIndex marks the first sprite not yet drawn, and paintRemaining sets it back to 0.
        assertEquals(2, list.resumeIndex);
        list.paintRemaining(g);
        assertEquals(4, near.frameWidth);
        assertEquals(0, list.resumeIndex);
    }

    @Test
    public void paletteSheetFramesAreCutByRowAndColumn() {
        // Two frames of 2x1 pixels per sheet row, two sheet rows; palette index i is (16i, 16i+1, 16i+2).
        byte[] sheet = { 2, 0, 1, 2, 3, 4, 5, 6, 7 };
        byte[] palette = new byte[24];
        for (int i = 0; i < 24; i++) {
            // Entries 0 to 6 hold (16i, 16i+1, 16i+2). Entry 7 gets 0x80 added, giving 0xF0-0xF2,
            // so bytes above 127 test the unsigned mask.
            palette[i] = (byte) (i / 3 * 16 + i % 3 + (i >= 21 ? 0x80 : 0));
        }
        int[] rgb = new int[2];
        // Row 1, column 1 starts at byte 1 + 4 + 2 = 7, which holds indexes 6 and 7.
        ImageLoader.createFrame(2, 1, 8, sheet, palette, 6, 1, 1, 0).getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertEquals("index 6 is transparent", 0, rgb[0] >>> 24);
        assertEquals(0xFFF0F1F2, rgb[1]);
        // Row 0, column 1 starts at byte 3, which holds indexes 2 and 3.
        ImageLoader.createFrame(2, 1, 8, sheet, palette, 6, 0, 1, 0).getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertEquals(0xFF202122, rgb[0]);
        assertEquals(0xFF303132, rgb[1]);
    }
}
