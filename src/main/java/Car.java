import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Car extends Sprite { //Class for AI opponent car movement.
  /**
   * This cars X -- needed for movement
   */
  public int xFixed; //fixed.
  /**
   * The maximum velocity at which this car can go
   */
  public int maxVelocity = 288 << 16; //fixed
  /**
   * The images for all cars
   */
  public static Image[] carImages;
  /**
   * The palette for this car
   */
  public static byte[] palette;
  /**
   * The distance-related data for this car
   */
  public static byte[] distanceData;
  /**
   * This cars velocity
   */
  public int velocity = 0;
  /**
   * This cars forward step for the current frame
   */
  public int step = 0;
  /**
   * The force applied to this car
   */
  public int force = 0; //Fixed.
  /**
   * The distance this car has travelled
   */
  public long travelled = 0;
  /**
   * This cars X with respect to the player car -- needed for car to car collisions
   */
  public int hitX;
  /**
   * This cars width for car to car collisions
   */
  public int hitWidth;
  /**
   * This cars height for car to car collisions
   */
  public int hitHeight;
  /**
   * Whether the car hit the right side
   */
  public boolean hitRight;
  /**
   * Whether the car hit the left side
   */
  public boolean hitLeft;
  /**
   * When set, this car slows down
   */
  public boolean locked;
  
  public boolean moved = false;
  
  public int imageWidth;
  
  public int frontX;
  
  //if a car is picked randomly it needs to know proper multiples to use
  public static int pick, row, col, playerPick;

  /**
   * 
   * Constructor. Create with initial position XPOS, YPOS and depth DEPTH.  
   * 
   */
  public Car(int xPos, int yPos, int numFrames, int frameHeight, int depth) {
    super(0, 1, 5, depth, xPos, yPos, 0, 0, 12, numFrames, frameHeight, 0);
    setImages(carImages);
  }
  
  public Car() {
  }

  /**
   * Load the images and data for this car.
   * @throws IOException
   */
  public static void loadCarImages() throws IOException {
		// playerPick is the index of the player's own car and palette in the same 5-per-row grid,
		// so the opponent never looks identical to the player.
		playerPick = ((RaceCanvas.carChoice) * 5) + RaceCanvas.carIndex;
		do {
			// The sign of nextInt's remainder is dropped with abs, so pick is 0 to 14; row is the
			// car model (0-2), col its palette (0-4). Example: pick 13 gives row 2, col 3.
			pick = Math.abs(RaceCanvas.random.nextInt() % 15);
		} while (pick == playerPick);
	    row = pick / 5;
	    col = pick % 5;
	    palette = ImageLoader.loadBytes("/Car" + (row + 1) + "Pal" + (col + 1) + ".p");
	    distanceData = ImageLoader.loadBytes("/Car" + (row+1) + "Near.d");
	
	    // carCode depends only on the model row and is written into RaceCanvas, so it changes for
	    // every later frame build.
	    if (row == 0)
	      RaceCanvas.carCode = 18;
	    else if (row == 1)
	      RaceCanvas.carCode = 16;
	    else
	      RaceCanvas.carCode = 20;
	
	    // Only slots 0, 2, 4 (near), 5, 7, 9 (far) and 10 (farthest) are filled; the other slots
	    // stay null, and frame values index into this array.
	    carImages = new Image[11];
	
	    for (int i = 0; i <= 4; ++i) {
	      switch (i) {
	      case 0:
	      case 2: carImages[i] = ImageLoader.createFrame(61, 35, RaceCanvas.carCode, distanceData, palette, 0, 0, i, 0);
	  	    break;
	      // Slot 4 reuses frame column 2 with a different offset argument, like slot 9 below with
	      // column 2.
	      case 4:	carImages[i] = ImageLoader.createFrame(61, 35, RaceCanvas.carCode, distanceData, palette, 0, 4, i - 2, 0);
	      }
	    }
	    // distanceData is overwritten per distance band, so the near frames must be built before
	    // this reload.
	    distanceData = ImageLoader.loadBytes("/Car" + (row+1) + "Far.d");
	    for (int i = 5; i <= 9; ++i) {
	      switch (i) {
	     case 5: case 7:
		      carImages[i] = ImageLoader.createFrame(35, 20, RaceCanvas.carCode, distanceData, palette, 0, 0, i - 5, 0);
		      break;
	     case 9:	carImages[i] = ImageLoader.createFrame(35, 20, RaceCanvas.carCode, distanceData, palette, 0, 4, i - 7, 0);
	     }
	    }
	    distanceData = ImageLoader.loadBytes("/Car" + (row+1) + "Farthest.d");
	    carImages[10] = ImageLoader.createFrame(12, 8, RaceCanvas.carCode, distanceData, palette, 0, 0, 0, 0);
	    }

  public final void reset() {
    velocity = 0;
    step = 0;
    force = 0;
    // Keeps the fixed-point X in step with posX; posX must already hold the start position when
    // reset is called.
    xFixed = posX << 16;
    frame = 0;
    passed = false;
    hitLeft = false;
    hitRight = false;
}

  /**
   * Update this car for this frame. Increase or decrease velocity if necessary and set the
   * forward step for this car. Keep cars in appropriate frames if out of player's distance.
   * @return Always 0
   */
  public final int update() {
    // Cars do not accelerate for the first 30 frames, giving a held start.
    if (RaceCanvas.frameCounter > 30) {
    	if (velocity > maxVelocity || locked) 
	        force = -0x20000000; //if going at maximum velocity, force should make this car slower.
        else {
        	// A new random push is picked only every 12th frame after frame 60, so force stays
        	// constant between picks.
        	if ((RaceCanvas.frameCounter % 12 == 0) && RaceCanvas.frameCounter > 60) { 
	        	int tempForce;
	        	
		        tempForce = Math.abs(RaceCanvas.random.nextInt() % 3);
		        if(tempForce == 0)
		        		force = 0x10000000;
		        else if(tempForce == 1)
		        		force = 0x20000000;
		        else
		        		force = 0x30000000;
            }
       }
       // Velocity changes only every 5th frame; negative force can drive it below zero, which the
       // next line clamps.
       if (RaceCanvas.frameCounter % 5 == 0) velocity += RoadRenderer.mulFixed(force, 83);
       if (velocity < 0) velocity = 0;
       // Example: at velocity 0, step is 0 and travelled does not change.
       step = RoadRenderer.mulFixed(velocity, 83) << 6;
       travelled += step; 
    }
    passed = false;

    // The gap to the player is in whole units (fixed values shifted by 16); within 100 units the
    // car belongs to the near frames 0-4.
    if (((travelled - RaceCanvas.player.distance) >> 16) <= 100) {
      // Near frames are 0-4, far frames 5-9 and frame 10 is the farthest; subtracting 5 moves a far
      // car to the matching near frame.
      if (frame > 4 && frame < 10) {
          //change frames if frame greater 4 but less than 10
          frame -= 5;
          imageWidth = RoadRenderer.roadStrips[15 >> RoadRenderer.segmentShift][RoadRenderer.textureOffset >> RoadRenderer.shiftAmount >> 16].getWidth();
          // The shift applies to the whole sum because + binds tighter than >>.
          frontX = RoadRenderer.horizonX + RoadRenderer.xOffset + RoadRenderer.xAccel >> 16;
          // 21 is taken as the car's horizontal midpoint when choosing which side of the road
          // centre to place it.
          if ((posX + 21) < frontX) 
          		posX = frontX - (imageWidth / 4);
          else
          		posX = frontX + (imageWidth / 4);
          
          //keep the car clear of the player car's area
          if (posX < 66 && (posX + 38) > 66)
        		  posX = 35;
          else if (posX < 110 && posX > 66)
        		  posX = 140;
      }
    } else {
      // Between 100 and 800 units the car uses the far frames; a random offset of -3 to +3 spreads
      // cars placed together.
      if (((travelled - RaceCanvas.player.distance) >> 16) <= 800 && (travelled - RaceCanvas.player.distance) >> 16 > 100) {
        if (frame < 5) {
          //change frames if frame less than 5
          frame += 5;
          if ((posX + 17) < RoadRenderer.markerX1)
        		  posX = RoadRenderer.markerX1 - RoadRenderer.markerW1 / 4 + (Math.abs(RaceCanvas.random.nextInt() % 7) - 3);
          else
        		  posX = RoadRenderer.markerX1 + 4 + (Math.abs(RaceCanvas.random.nextInt() % 7) - 3);
          
          xFixed = posX << 16;
          // moved records that the car was moved to a new place in this update.
          moved = true;
        } else if (frame == 10) frame = 5; //go to first frame in far distance
      } else  {
        // A gap of exactly 800 or exactly 1400 fails both tests and falls through to passed.
        if (((travelled - RaceCanvas.player.distance) >> 16) < 1400 && (travelled - RaceCanvas.player.distance) >> 16 > 800) {
        	frame = 10; //move to farthest distance from player
        	posX = RoadRenderer.markerX2 - RoadRenderer.markerW2 / 4;  
        	xFixed = posX << 16;
        	moved = true;
        } else {
            passed = true; //consider this car passed if it's 1400 or more away from player
            // Only a car behind the player (negative gap) is moved to y 118; a car 1400 or more
            // ahead is just flagged passed.
            if (((travelled - RaceCanvas.player.distance) >> 16) < 1400) y = 118;
        }
      }
    }

    //keep x in place for far cars
    if (frame == 10) {
    	posX = RoadRenderer.markerX2 - RoadRenderer.markerW2 / 4;
      	xFixed = posX << 16;
    } else if (frame >= 5 && frame <= 9) {
        if ((posX + 17) < RoadRenderer.markerX1)
      		posX = RoadRenderer.markerX1 - RoadRenderer.markerW1 / 4;
        else
      		posX = RoadRenderer.markerX1 + 4;
        
        xFixed = posX << 16;
    }

    // Always 0.
    return 0;
 }

  /**
   * With side 0, check whether this near car touches the player car and flag the hit.
   * Otherwise nudge the car away from the player car if they touch.
   * 
   * @param side
   */
  public final void steer(int side) {
	  hitX = posX;
	  // The frame width is used as the default width; frames 0-2 override it with measured
	  // widths.
	  hitWidth = frameWidth;
	  
	  if (frame == 0) {
		  hitX = posX + 11;
		  hitWidth = 38;
	  } else if (frame == 1 || frame == 2) {
		  hitX = posX + 4;
		  hitWidth = 51;
	  }
	  
	  // hitHeight shrinks with distance: 33 near, 18 far, 6 farthest.
	  if (frame >= 0 && frame <= 4)
		  hitHeight = 33;
	  else if (frame >= 5 && frame <= 9)
		  hitHeight = 18;
	  else
		  hitHeight = 6;
	  
	  // Side 0 sets RaceCanvas.carHit from this car alone, so when several cars are checked the
	  // last one decides the value.
	  if (side == 0) {
		  
		  //if it's a distant car, it doesn't count
		  if (frame < 5) { 
			  //close car to player's left
			  if (hitX < 66 && hitX + hitWidth > 66 && (y + hitHeight > 138 && y + hitHeight < 172 || y < 172 && y + hitHeight > 172)) {
				  hitLeft = true;
				  hitRight = false;
				  RaceCanvas.carHit = true;
			  } else 
				  //close car to player's right
				  if (hitX < 110 && hitX > 66 && (y + hitHeight > 138 && y + hitHeight < 172 || y < 172 && y + hitHeight > 172)) {
					  hitRight = true;
					  hitLeft = false;
					  RaceCanvas.carHit = true;
				  } else {
					  hitRight = hitLeft = false;
					  RaceCanvas.carHit = false;
				  }
		  } else {
			  hitRight = hitLeft = false;
			  RaceCanvas.carHit = false;
		  }
	  } else {
		  if (hitX < 66 && hitX + hitWidth > 66 && (y + hitHeight > 138 && y + hitHeight < 172 || y < 172 && y + hitHeight > 172)) {
			  //can move to the pixel where they touch
			  posX -= 3; 
			  xFixed = posX << 16;
		  } else if (hitX < 110 && hitX > 66 && (y + hitHeight > 138 && y + hitHeight < 172 || y < 172 && y + hitHeight > 172)) {
			  posX  += 3;
			  xFixed = posX << 16;
		  }
	  }
	  
  }
  
}
