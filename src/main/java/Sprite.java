import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen sprite drawn from a set of frames; the list of sprites is kept in depth order.
 */
public class Sprite {
    /**
     * Left edge on screen
     */
    public int posX;
    /**
     * Top edge on screen
     */
    public int y;
    /**
     * The index of the frame drawn
     */
    public int frame;
    public int depth;
    public boolean passed;
    /**
     * The width of the frame last drawn
     */
    public int frameWidth;
    private Image[] images;

    /**
     * Only depth and position are kept; the other arguments are taken and not stored.
     */
    public Sprite(int kind, int frame, int layer, int depth, int x, int y, int speedX, int speedY,
            int frameCount, int clipWidth, int clipHeight, int flags) {
        this.depth = depth;
        this.posX = x;
        this.y = y;
    }

    public Sprite() {
    }

    public final void setImages(Image[] images) {
        this.images = images;
    }

    public final void draw(Graphics g) {
        // frameWidth is set on each draw, so it stays 0 until the sprite is first drawn.
        frameWidth = images[frame].getWidth();
        g.drawImage(images[frame], posX, y, Graphics.TOP | Graphics.LEFT);
    }
}
