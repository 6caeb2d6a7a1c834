import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Vector class for drawing all sprites (near and far) in relation to horizon/bezier curves.
 */
public class SpriteList extends Vector {

	/**
	 * Number of sprites drawn by paintVisible; paintRemaining resumes from this index.
	 */
	public int resumeIndex = 0;
	
	public SpriteList() {
		// Starts with room for 20 sprites and grows by 5 at a time.
		super(20, 5);
	}
	
	/**
	 * Moves every opponent car for this tick, then nudges it away from the player car.
	 */
	public final void update() {
		for (int x = 0; x < size(); ++x) {
			Car car = (Car) elementAt(x);
			car.update();
			car.steer(1);
		}
	}
	
	/**
	 * Draw all sprites visible on the screen from cameraDepth (player car) to the horizon.
	 * @param g
	 */
	public final void paintVisible(Graphics g) {
		// resumeIndex counts drawn sprites, so it points past the visible ones only when all
		// sprites with y up to 138 come first in the list.
		for (int x = 0; x < size(); ++x)
			try {
				if (((Sprite) elementAt(x)).y <= 138) {
					((Sprite) elementAt(x)).draw(g);
					++resumeIndex;
				}
			} catch (Exception e) { }
	}
	
	/**
	 * Draw all sprites that weren't able to be draw from cameraDepth (player car) to the horizon.
	 * @param g
	 */
	public final void paintRemaining(Graphics g) {
		for (int x = resumeIndex; x < size(); ++x)
			try {
				((Sprite) elementAt(x)).draw(g);
			} catch (Exception e) { }
		// Reset so the next frame's paintVisible counts from zero again.
		resumeIndex = 0;
	}
	
	/**
	 * Order sprites based on depths
	 * @param sprite
	 * @return Location to insert at
	 */
	public final int insertSorted(Sprite sprite) {
		int low = 0, index = 0, size = size(), spriteDepth, spriteRepresentedDepth;
		spriteRepresentedDepth = spriteDepth = sprite.depth;
		// Makes the represented depth differ from the sprite's depth, so an empty list inserts at
		// 0.
		spriteRepresentedDepth++;
		while (size > low) {
			// Binary search by depth; after the loop, index lands after any sprite of equal depth
			// that was found, so equal depths keep insertion order.
			index = (low + size) / 2;
			spriteRepresentedDepth = ((Sprite) elementAt(index)).depth;
			if (spriteDepth < spriteRepresentedDepth)
				size = index;
			else 
				low = index + 1;
			if (spriteDepth == spriteRepresentedDepth) 
				break;
		}
		if (spriteDepth >= spriteRepresentedDepth) ++index;
		insertElementAt(sprite, index);
		return index;
	}
}
