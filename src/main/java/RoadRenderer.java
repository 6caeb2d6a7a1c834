/*
 * Draws a pseudo-3D road race view and advances the player's speed, steering and track position.
 * loadTrack builds scaled road strip images and initRace parses the curve and object tables, so
 * both must run before update and render. Each update turns key, brake and boost state into
 * throttle, distance and sideways drift, then updateSegments interpolates the current curve and
 * refills and shifts the object slots. render paints sky, background and road row by row from the
 * bottom, projecting objects that are due onto their rows, then draws those objects. renderCar
 * draws the car last and resets the clip; much of the state is static and shared with RaceCanvas
 * and its opponents.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadRenderer {

    /**
     * Each scaled road image is stripHeight + 1 rows tall, and stripHeight << shiftAmount (16
     * here) is the distance period of the road texture.
     */
    public byte stripHeight = 2;
    public byte widthScale = 1;
    public byte rowStep = 1;
    /**
     * Width in pixels of the nearest road strip; strip widths shrink from this toward fixedHeight
     * across segmentCount rows.
     */
    public int baseWidth = 240;
    /**
     * Number of screen rows the road covers, drawn upward from y 177; strip images exist only for
     * every (1 << segmentShift)th row, so row i uses roadStrips[i >> segmentShift].
     */
    public static int segmentCount = 80;
    public static byte segmentShift = 1;
    public static byte shiftAmount = 3;
    public int fixedHeight = 15;
    /**
     * 16.16 width change per row: ((15 << 16) - (240 << 16)) / 80 = -184320, about -2.81 pixels.
     * Its initializer reads fixedHeight, baseWidth and widthScale, which are declared above it and
     * so already hold their values.
     */
    public int slopeStep = ((fixedHeight << 16) - (baseWidth * (widthScale) << 16)) / segmentCount;
    /**
     * Extra horizontal gap in pixels between each road edge and the objects drawn beside it.
     */
    public int carOffset = 60 * widthScale;
    /**
     * Number of object slots; initRace fills slot i from event row i, so eventTable needs at least
     * this many rows.
     */
    public int maxObjects = 97;
    public int imageDivisor = 2;
    /**
     * shadowOffset climbs toward heightScale << 16 over segmentCount rows, so with 2 its integer
     * part, used as the object image index, is 0 or 1.
     */
    public int heightScale = 2;
    /**
     * Horizontal repeat period in pixels of the background; scrollOffset is kept in [0,
     * trackLength << 16).
     */
    public int trackLength = 176;
    public int scrollOffset;
    public int roadPhase;
    public int objectHeight;
    public int sampleX;
    /**
     * Entry [k][y] is row y, rowStep pixels high, of the road scaled for screen row k <<
     * segmentShift.
     */
    public static Image[][] roadStrips;
    public Image stripImage;
    public Image roadImage;
    public static Image[] objectImages;
    public static Image[] carFrames;
    /**
     * Rows of {track position, signed curve value, signed vertical value} in rising position, read
     * by updateSegments.
     */
    public int[][] segmentTable;
    /**
     * Rows of {track position, frame column, side mode} for each object beside the road.
     */
    public int[][] eventTable;
    /**
     * Per slot: [0] position in 16.16, [1] edge factor in 16.16, [2] frame column, [3] side mode,
     * [4] image index, [5] right and [6] left screen x, [7] projected row or -1 until placed.
     */
    public int[][] objectSlots;
    public boolean eventPending;
    public int curveRate;
    public static int textureOffset;
    /**
     * Position of the third-to-last segment row; past it segments stop advancing while
     * RaceCanvas.raceState is 0 or below.
     */
    private int checkpointA;
    private int segmentIndex;
    private int slopeDelta;
    private int baseOffset;
    private int baseDelta;
    private int baseY;
    private int segmentStart;
    private int eventIndex;
    /**
     * Signed steer input, -steerAmount, 0 or +steerAmount, which drives steerVelocity.
     */
    public int steerTarget;
    /**
     * Lean level from -2 to 2 set by the keys; renderCar maps it to a car frame.
     */
    public int steerDir;
    public int steerVelocity;
    /**
     * 16.16 sideways shift of the road, clamped to plus or minus 100 pixels; render moves the
     * nearest row's centre by its negative.
     */
    public int lateralOffset;
    /**
     * 16.16 sideways drift rate, clamped to plus or minus 2.0, built from steering minus the
     * curve's pull.
     */
    public int lateralPos;
    /**
     * 16.16 forward speed, never negative after update.
     */
    public int throttle;
    /**
     * 16.16 track position; its integer part is compared with the table positions.
     */
    public long distance;
    public int speedStep;
    public int curveForce;
    public int lateralTarget;
    /**
     * Top speed without boost, 416 << 16.
     */
    public static int baseAccel = 27262976;
    public int accel;
    public int leanIndex;
    public long sampleDistance;
    /**
     * Static row walkers: render steps horizonX, xOffset and xAccel once per row, so between
     * frames they hold the values after the last row, and update reads them there.
     */
    public static int horizonX;
    private int xStep;
    public static int xOffset;
    public static int xSpeed;
    public static int xAccel;
    private int xVelocity;
    private int steerDecay;
    private int yOffset;
    private int yVelocity;
    private int yStep;
    private int stripCursor;
    private int stripSlope;
    private int shadowOffset;
    private int shadowStep;
    public int objectCount;
    public boolean leftPressed;
    public boolean rightPressed;
    private int checkpointB;
    public int steerAmount;
    public int nitroAccel;
    /**
     * Speed limit for the current step, written by update from baseAccel and the boost state.
     */
    public static int maxSpeed;
    /**
     * Road centre and strip width sampled by render at row 70; markerX1 and markerW1 hold the same
     * for row 45.
     */
    public static int markerX2;
    public static int markerW2;
    public static int markerX1;
    public static int markerW1;
    public static Image trackImage;
    public int roadRow;
    public int roadLeft;
    public int stripWidth;
    public int roadCentre;
    public int lastDistance;
    public int finishLineY;
    public int finishLineStep;
    public boolean finished;
    /**
     * Screen x per opponent from the latest render, with lastSpriteX holding the one before;
     * loadTrack allocates both for four opponents.
     */
    public static int[] prevObjectX;
    public static int[] lastSpriteX;
    /**
     * Set by updateOpponents when the road's near edge is in the car's zone at speed.
     */
    public static boolean collision;
    public int roadWidth;
    public int stripRows;
    public int stripOffsetAcc;
    public int stripY;

    /**
     * Builds the road strip images from the track texture and loads the two object images.
     * trackIndex is 1-based and picks RaceCanvas.backgroundImages[trackIndex - 1], whose height
     * becomes objectHeight. Any exception, such as a missing resource, is swallowed, leaving the
     * fields as far as they got.
     */
    public final void loadTrack(byte trackIndex) {
        int x2;
        try {
            RoadRenderer.lastSpriteX = new int[4];
            RoadRenderer.prevObjectX = new int[4];
            // trackImage is cleared further down, so every call loads it again.
            if (trackImage == null) {
                trackImage = Image.createImage("/Track3.i");
            }

            int offset = 0;
            int middleX = 0;
            x2 = 0;
            if (roadImage == null) {
                roadImage = Image.createImage(baseWidth * (widthScale), stripHeight + 1);
            }
            Graphics roadGraphics = roadImage.getGraphics();
            x2 = 0;
            // Copies trackImage one column at a time through a 1-pixel clip; x2 and middleX
            // restart every baseWidth columns, so the texture repeats widthScale times across.
            for (int x = 0; x < baseWidth * (widthScale); x++) {
                if (x2 == baseWidth) {
                    x2 = 0;
                    middleX = 0;
                }
                roadGraphics.setClip(x, 0, 1, stripHeight + 1);
                roadGraphics.drawImage(trackImage, x - middleX, 0, 0);
                middleX++;
                x2++;
            }
            trackImage = null;
            // One set of rows per pair of screen rows: 80 >> 1 = 40 entries, each with stripHeight
            // + 1 = 3 rows.
            roadStrips = new Image[RoadRenderer.segmentCount >> RoadRenderer.segmentShift][stripHeight + 1];
            for (int i = 0; i < segmentCount; i += 1 << segmentShift) {
                // Width for screen row i is 240 + (i * -184320 >> 16): row 0 is 240 wide and row
                // 78 is 240 - 220 = 20.
                int scaledWidth = baseWidth * widthScale + (i * slopeStep >> 16);
                stripImage = Image.createImage(scaledWidth, stripHeight + 1);
                Graphics stripGraphics = stripImage.getGraphics();
                int srcX = 0;
                // Nearest-neighbour scaling: target column x copies source column srcX >> 16 while
                // srcX advances by this 16.16 ratio. At width 120 the step is 2.0, so column x
                // takes source column 2x.
                int step = (baseWidth * widthScale << 16) / scaledWidth;
                for (int x = 0; x < scaledWidth; x++) {
                    stripGraphics.setClip(x, 0, 1, stripHeight + 1);
                    stripGraphics.drawImage(roadImage, x - (srcX >> 16), 0, 0);
                    srcX += step;
                }
                // Cuts the scaled image into rowStep-high pieces by drawing it shifted up by y
                // into each.
                for (int y = 0; y < stripHeight + 1; y += rowStep) {
                    roadStrips[i >> segmentShift][(y)] = Image.createImage(scaledWidth, rowStep);
                    Graphics stripGraphics2 = roadStrips[i >> segmentShift][(y)].getGraphics();
                    stripGraphics2.drawImage(stripImage, 0, -y, 0);
                }
            }
            // The working images are dropped once every strip is cut.
            stripImage = null;
            roadImage = null;
            objectHeight = RaceCanvas.backgroundImages[trackIndex - 1].getHeight();
            if (objectImages == null) {
                objectImages = new Image[2];
            }
            // Object images come from /Object1.i and /Object2.i and are loaded only while their
            // entries are null, so they survive later calls.
            for (int i = 0; i < objectImages.length; i++) {
                if (objectImages[i] == null) {
                    objectImages[i] = Image.createImage(new StringBuffer().append("/Object").append(i + 1).append(".i").toString());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resets the run to its start: parses the tables for trackIndex, zeroes speed, steering and
     * segment state, and fills each object slot from the event row with the same index. The
     * closing updateSegments sets curveForce and lateralTarget for position 0.
     */
    public final void initRace(byte trackIndex) {
        objectSlots = new int[maxObjects][8];
        eventPending = false;
        parseTrackData(trackIndex);
        throttle = 32768;
        segmentIndex = 0;
        segmentStart = 0;
        baseY = 0;
        baseDelta = 0;
        baseOffset = 0;
        slopeDelta = 0;
        eventIndex = 0;
        steerTarget = 0;
        steerDir = 0;
        steerVelocity = 0;
        lateralOffset = 0;
        lateralPos = 0;
        throttle = 0;
        distance = 0;
        speedStep = 0;
        curveForce = 0;
        lateralTarget = 0;
        accel = 0;
        leanIndex = 0;
        int i = 0;
        // Each slot starts unplaced (row -1) with an edge factor of 1.0, which puts its object
        // exactly on the road edges.
        while (i < objectSlots.length) {
            objectSlots[i][0] = eventTable[i][0] << 16;
            objectSlots[i][2] = eventTable[i][1];
            objectSlots[i][3] = eventTable[i][2];
            objectSlots[i][7] = -1;
            objectSlots[i][1] = 65536;
            i++;
        }
        updateSegments();
    }

    /**
     * Fills segmentTable from the curve string for trackId, where any id outside 1 to 4 gets the
     * last string, and eventTable from one string shared by all tracks, then sets both
     * checkpoints. Records end with ';' and every field, the last included, with ','; element 0 of
     * each string array is the row count.
     */
    private void parseTrackData(byte trackId) {
        String[] segmentRawData = new String[2];
        segmentRawData[0] = "29";
        if (trackId == 1) {
            segmentRawData[1] = "10,+0,+1,;20,+0,+2,;1000,-2,+2,;1800,-3,+2,;2100,-2,+2,;2500,-1,+2,;3000,+0,+2,;3600,+0,+2,;4500,+2,+2,;5100,+2,+2,;5800,+3,+2,;6400,+1,+2,;9500,+0,+2,;13000,+2,+2,;13400,+3,+2,;14400,+3,+2,;15000,+0,+2,;15500,+0,+2,;18000,+0,+2,;19000,-2,+2,;19800,-3,+2,;22500,-2,+2,;23500,-1,+2,;24000,+0,+2,;26000,+2,+2,;27000,+0,+2,;28000,+0,+2,;38000,+0,+2,;0,+0,+2,;";
        } else if (trackId == 2) {

            segmentRawData[1] = "10,+0,+1,;20,+0,+2,;1000,-1,+2,;1800,-2,+2,;2100,-1,+2,;2500,+0,+2,;3000,+1,+2,;3600,+2,+2,;4500,+2,+2,;5100,+3,+2,;5800,+0,+2,;6400,+0,+2,;9500,+2,+2,;13000,+1,+2,;13400,+2,+2,;14400,+3,+2,;15000,+2,+2,;15500,+0,+2,;18000,-1,+2,;19000,-2,+2,;19800,-3,+2,;22500,-2,+2,;23500,-1,+2,;24000,+0,+2,;26000,+2,+2,;27000,+0,+2,;28000,+0,+2,;38000,+0,+2,;0,+0,+2,;";

        } else if (trackId == 3) {

            segmentRawData[1] = "10,+0,+1,;20,+0,+2,;1000,+1,+2,;1800,+2,+2,;2100,+3,+2,;2500,+1,+2,;3000,+0,+2,;3600,+0,+2,;4500,-2,+2,;5100,-3,+2,;5800,-1,+2,;6400,+0,+2,;9500,+2,+2,;13000,+0,+2,;13400,+0,+2,;14400,-1,+2,;15000,-3,+2,;15500,-1,+2,;18000,+0,+2,;19000,+2,+2,;19800,+1,+2,;22500,+3,+2,;23500,+1,+2,;24000,+0,+2,;26000,+2,+2,;27000,+0,+2,;28000,+0,+2,;38000,+0,+2,;0,+0,+2,;";

        } else if (trackId == 4) {

            segmentRawData[1] = "10,+0,+1,;20,+0,+2,;1000,+2,+2,;1800,+2,+2,;2100,+0,+2,;2500,-1,+2,;3000,-2,+2,;3600,-3,+2,;4500,-2,+2,;5100,-1,+2,;5800,+0,+2,;6400,+2,+2,;9500,+0,+2,;13000,+2,+2,;13400,+3,+2,;14400,+1,+2,;15000,+0,+2,;15500,-1,+2,;18000,-2,+2,;19000,-1,+2,;19800,+1,+2,;22500,+3,+2,;23500,+1,+2,;24000,+0,+2,;26000,-2,+2,;27000,+0,+2,;28000,+0,+2,;38000,+0,+2,;0,+0,+2,;";
        } else {
            segmentRawData[1] = "10,+0,+1,;20,+0,+2,;1000,+2,+2,;1800,+1,+2,;2100,+0,+2,;2500,+2,+2,;3000,+3,+2,;3600,+1,+2,;4500,+0,+2,;5100,-2,+2,;5800,-3,+2,;6400,-1,+2,;9500,+1,+2,;13000,+2,+2,;13400,+0,+2,;14400,-2,+2,;15000,-1,+2,;15500,+0,+2,;18000,+1,+2,;19000,+3,+2,;19800,+2,+2,;22500,+0,+2,;23500,-1,+2,;24000,+2,+2,;26000,-3,+2,;27000,+0,+2,;28000,+0,+2,;38000,+0,+2,;0,+0,+2,;";
        }

        int segmentStart = 0;
        char segmentDelimiter = ';';
        char comma = ',';
        segmentTable = null;
        // The row count, 29, must match the number of records, or the rows overflow or stay zero.
        segmentTable = new int[Integer.parseInt(segmentRawData[0])][3];
        // Curve and vertical fields are codes into these two lookup tables, not values.
        int[] slopes = new int[]{0, 512, 1024, 2048, 768, 1536, 3072, 1280, 2560, 5120, 10240, 1792, 3584, 7168, 14336};
        int[] offsets = new int[]{0, 512, 1536, 2560, 3584};
        String record = null;
        int segmentEnd = 0;
        int fieldIndex = 0;
        int i = 0;
        // i also advances on the final pass when no ';' remains, but nothing is written then.
        while (segmentEnd != -1) {
            if ((segmentEnd = segmentRawData[1].indexOf(segmentDelimiter, segmentStart)) != -1) {
                record = segmentRawData[1].substring(segmentStart, segmentEnd).trim();
                segmentStart = segmentEnd + 1;
                int j = 0;
                int valueEnd = 0;
                // After the last comma, indexOf returns -1 and j wraps to 0, which ends the loop.
                // fieldIndex returns to 0 only after the third field, so each record must hold
                // exactly three.
                while (valueEnd != -1) {
                    if ((valueEnd = record.indexOf(comma, j)) != -1) {
                        fieldIndex++;
                        if (fieldIndex == 1) {
                            segmentTable[i][0] = Integer.parseInt(record.substring(j, valueEnd).trim());
                        } else if (fieldIndex == 2) {
                            // Fields 2 and 3 start with a one-character sign: the digits after it
                            // index the table and the sign alone decides negation. "1000,-2,+2,"
                            // becomes {1000, -1024, 1536}.
                            segmentTable[i][1] = slopes[Integer.parseInt(record.substring(j + 1, valueEnd).trim())];
                            if (record.substring(j, valueEnd - 1).trim().indexOf('-') != -1) {
                                segmentTable[i][1] *= -1;
                            }
                        } else if (fieldIndex == 3) {
                            // Same sign rule with the offsets table, so "+2" gives 1536.
                            segmentTable[i][2] = offsets[Integer.parseInt(record.substring(j + 1, valueEnd).trim())];
                            if (record.substring(j, valueEnd - 1).trim().indexOf('-') != -1) {
                                segmentTable[i][2] *= -1;
                            }
                            fieldIndex = 0;
                        }
                    }
                    j = valueEnd + 1;
                }
            }
            i++;
        }
        // All five curve strings share their positions, so checkpointA is 28000 and checkpointB
        // 27000 on every track.
        checkpointA = segmentTable[segmentTable.length - 3][0];
        checkpointB = segmentTable[segmentTable.length - 4][0];

        String[] eventData = new String[2];
        eventData[0] = "105";
        eventData[1] = "600,0,1,;900,1,0,;1200,1,2,;1600,0,1,;1900,1,1,;2200,0,0,;2400,1,1,;2600,1,0,;2900,0,1,;3200,1,2,;3500,1,2,;3800,0,0,;4200,1,2,;4500,1,0,;4800,1,0,;5100,1,1,;5400,1,1,;5700,0,2,;6000,1,1,;6400,0,2,;6700,1,2,;7000,1,1,;7200,1,1,;7500,1,1,;7900,0,0,;8300,1,1,;8700,0,0,;9100,0,0,;9400,1,1,;9700,1,2,;10000,0,2,;10600,0,1,;10900,1,0,;11200,1,2,;11600,0,1,;11900,1,1,;12200,0,0,;12400,1,1,;12600,1,0,;12900,0,1,;13200,1,2,;13500,1,2,;13800,0,0,;14200,1,2,;14500,1,0,;14800,1,0,;15000,1,1,;15200,1,1,;15500,0,2,;16000,1,1,;16700,1,2,;17000,1,1,;17500,1,1,;18300,1,1,;19100,0,0,;19700,1,2,;20000,0,2,;20600,0,1,;20900,1,0,;21200,1,2,;21600,0,1,;21900,1,1,;22200,0,0,;22400,1,1,;22600,1,0,;22900,0,1,;23200,1,2,;23500,1,2,;23800,0,0,;24200,1,2,;24500,1,0,;24800,1,0,;25000,1,1,;25200,1,1,;25500,0,2,;25800,0,2,;26000,1,1,;26400,0,2,;26700,1,2,;27000,1,1,;27200,1,1,;27500,1,1,;27900,0,0,;28300,1,1,;28700,0,0,;29100,0,0,;29400,1,1,;29700,1,2,;30000,0,2,;30600,0,1,;30900,1,0,;31200,1,2,;31600,0,1,;31900,1,1,;32200,0,0,;32400,1,1,;32600,1,0,;32900,0,1,;33200,1,2,;33500,1,2,;33800,0,0,;34200,1,2,;34500,1,0,;34800,1,0,;35000,1,1,;";
        eventTable = null;
        eventTable = new int[Integer.parseInt(eventData[0])][3];
        char delimiter2 = ';';
        char comma2 = ',';
        record = null;
        int eventStart = 0;
        int fieldIndex2 = 0;
        int eventRow = 0;

        int eventEnd = 0;
        // Event fields carry no sign prefix and are parsed as written.
        while ((eventEnd != -1)) {
            if ((eventEnd = eventData[1].indexOf(delimiter2, eventStart)) != -1) {
                record = eventData[1].substring(eventStart, eventEnd).trim();
                eventStart = eventEnd + 1;
                int j = 0;
                int valueEnd = 0;
                while ((valueEnd != -1)) {
                    if ((valueEnd = record.indexOf(comma2, j)) != -1) {
                        fieldIndex2++;
                        if (fieldIndex2 == 1) {
                            eventTable[eventRow][0] = Integer.parseInt(record.substring(j, valueEnd).trim());
                        } else if (fieldIndex2 == 2) {
                            eventTable[eventRow][1] = Integer.parseInt(record.substring(j, valueEnd).trim());
                        } else if (fieldIndex2 == 3) {
                            eventTable[eventRow][2] = Integer.parseInt(record.substring(j, valueEnd).trim());
                            fieldIndex2 = 0;
                        }
                    }
                    j = valueEnd + 1;
                }
            }
            eventRow++;
        }
    }

    /**
     * 16.16 product computed in long so the intermediate cannot overflow: mulFixed(3 << 16, 1 <<
     * 15) gives 1.5 << 16 = 98304.
     */
    public static final int mulFixed(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    /**
     * Bounds val to [min, max], with the upper bound passed first: clamp(8192, 9000, -8192)
     * returns 8192.
     */
    private static int clamp(int max, int val, int min) {
        if (val < min) {
            return min;
        }
        if (max < val) {
            return max;
        }
        return val;
    }

    /**
     * Derives the current curve and vertical values from distance, runs the finish line, steps
     * through segmentTable and recycles object slots. It runs once from initRace and at the end of
     * every update.
     */
    private
    void updateSegments() {
        int position = (int) (distance >> 16);

        // Linear interpolation from segmentStart toward the row at segmentIndex; positions must
        // strictly rise or the divisor is zero. On track 1, after passing 1000, baseOffset is
        // -1024 and slopeDelta is -2048 - (-1024) = -1024 over 1000 to 1800, so at 1400 curveForce
        // is -1024 + -1024 * 400 / 800 = -1536.
        curveForce = baseOffset + slopeDelta * (position - segmentStart) / (segmentTable[segmentIndex][0] - segmentStart);
        lateralTarget = baseY + baseDelta * (position - segmentStart) / (segmentTable[segmentIndex][0] - segmentStart);
        // From checkpointB on, finishLineY starts at 116 once and then grows by a fifth of the
        // distance covered since the last call. Moving 50 units adds 10.
        if (position >= checkpointB) {
            if (!finished && !RaceCanvas.finishSaved) {
                finished = true;
                finishLineY = 116;
                lastDistance = position;
            }
            finishLineStep = (position - lastDistance) / 5;
            finishLineY += finishLineStep;
            lastDistance = position;
        }
        // Past checkpointA the segments freeze while RaceCanvas.raceState is 0 or below; otherwise
        // at most one row is consumed per call.
        if ((position >= checkpointA) && (RaceCanvas.raceState <= 0)) {
        } else {
            // The reached row becomes the new start and the following row the target, so a next
            // row must exist.
            if (position >= segmentTable[segmentIndex][0]) {
                baseOffset = segmentTable[segmentIndex][1];
                slopeDelta = segmentTable[segmentIndex + 1][1] - segmentTable[segmentIndex][1];
                baseY = segmentTable[segmentIndex][2];
                baseDelta = segmentTable[segmentIndex + 1][2] - segmentTable[segmentIndex][2];
                segmentStart = segmentTable[segmentIndex][0];
                segmentIndex++;
            }
        }
        // Once past the last event position, 35000, the index restarts at 0, so the objects
        // repeat.
        if (position >= eventTable[eventTable.length - 1][0]) {
            eventIndex = 0;
        }
        // Reaching the next event raises eventPending only once; the index moves on first, so the
        // slot below receives the following event row.
        if (position >= eventTable[eventIndex][0]) {
            if (!eventPending) {
                eventPending = true;
                eventIndex++;
            }
        }
        // The first slot whose position is already behind distance is refilled; if none is,
        // eventPending stays set and is retried on the next call.
        if (eventPending) {
            int slotIndex = 0;
            while (slotIndex < objectSlots.length) {
                if (objectSlots[slotIndex][0] <= distance) {
                    objectSlots[slotIndex][0] = eventTable[eventIndex][0] << 16;
                    objectSlots[slotIndex][2] = eventTable[eventIndex][1];
                    objectSlots[slotIndex][3] = eventTable[eventIndex][2];
                    objectSlots[slotIndex][7] = -1;
                    objectSlots[slotIndex][1] = 65536;
                    eventPending = false;
                    break;
                }
                slotIndex++;
            }
        }
        // When slot 0 has been passed, every row moves down one index; the last row keeps its
        // contents, so it is then held twice.
        if (objectSlots[0][0] < distance) {
            int slot = 1;
            while ((slot < maxObjects)) {
                int column = 0;
                while ((column < objectSlots[slot].length)) {
                    objectSlots[(slot - 1)][column] = objectSlots[slot][column];
                    column++;
                }
                slot++;
            }
        }
    }

    /**
     * Advances one step scaled by progress (16.16): steering from the keys, opponent nudges,
     * speed, distance, drift and background scroll, then updateSegments.
     */
    public final void update(int progress) {
        int index;

        for (index = 0; index <= 3; index++) {
            RaceCanvas.opponents[index].steer(0);
        }
        // Steering left walks the four opponents: each one without hitLeft lowers steerDir,
        // stopping at -2, so from 0 it reaches -2 at the second. The first with hitLeft sets
        // steerDir to -1 and steerTarget to 0 and ends the loop.
        if (leftPressed) {

            for (index = 0; index <= 3; index++) {
                RaceCanvas.opponents[index].steer(0);
                if (!RaceCanvas.opponents[index].hitLeft) {
                    if (--steerDir < -1) {
                        steerDir = -2;
                    } else {
                        steerDir = -1;
                    }
                    steerTarget = -1 * steerAmount;
                } else {
                    steerDir = -1;
                    steerTarget = 0;
                    break;
                }
            }
        } else if (rightPressed) {
            // Mirror of the left case using hitRight, stopping at 2.
            for (index = 0; index <= 3; index++) {
                RaceCanvas.opponents[index].steer(0);
                if (!RaceCanvas.opponents[index].hitRight) {


                    if (++steerDir > 1) {
                        steerDir = 2;
                    } else {
                        steerDir = 1;
                    }

                    steerTarget = 1 * steerAmount;
                } else {
                    steerDir = 1;
                    steerTarget = 0;
                    break;
                }
            }
        } else {
            steerDir = 0;
            steerTarget = steerDir;
        }

        // After frame 60, each opponent between y 115 and 172 is checked with a chance of about 2
        // in 3 (|nextInt() % 3| is 1 or 2). Its centre is compared with the strip at row 178 - y,
        // centred where horizonX, xOffset and xAccel were left by render.
        for (index = 0; index <= 3; index++) {

            if (Math.abs(RaceCanvas.random.nextInt() % 3) > 0 && RaceCanvas.frameCounter > 60) {

                if (RaceCanvas.opponents[index].y < 172 & RaceCanvas.opponents[index].y > 115) {
                    roadRow = (178 - RaceCanvas.opponents[index].y);
                    stripWidth = (roadStrips[(roadRow) >> segmentShift][(textureOffset >> shiftAmount) >> 16].getWidth());
                    roadCentre = (horizonX + xOffset + xAccel) >> 16;
                    roadLeft = (roadCentre - (stripWidth / 2));
                    // Inside the road's middle half the frame falls back to the first of its group
                    // of five, 0 or 5. Left of that band it gets frame 2 or 7 and moves 5 pixels
                    // right; right of it, frame 4 or 9 and 5 pixels left. Frames 10 and up keep
                    // their frame but are still moved.
                    if (RaceCanvas.opponents[index].posX + RaceCanvas.opponents[index].frameWidth / 2 < roadLeft + stripWidth * 3 / 4 && RaceCanvas.opponents[index].posX + RaceCanvas.opponents[index].frameWidth / 2 > roadLeft + stripWidth / 4) {
                        if (RaceCanvas.opponents[index].frame < 5) {
                            RaceCanvas.opponents[index].frame = 0;
                        } else if (RaceCanvas.opponents[index].frame < 10) {
                            RaceCanvas.opponents[index].frame = 5;
                        }
                    } else if (RaceCanvas.opponents[index].posX + RaceCanvas.opponents[index].frameWidth / 2 < roadLeft + stripWidth / 2) {
                        if (RaceCanvas.opponents[index].frame < 5) {
                            RaceCanvas.opponents[index].frame = 2;
                        } else if (RaceCanvas.opponents[index].frame < 10) {
                            RaceCanvas.opponents[index].frame = 7;
                        }
                        RaceCanvas.opponents[index].xFixed += 65536 * 5;
                    } else if (RaceCanvas.opponents[index].posX + RaceCanvas.opponents[index].frameWidth / 2 > roadLeft + stripWidth / 2) {
                        if (RaceCanvas.opponents[index].frame < 5) {
                            RaceCanvas.opponents[index].frame = 4;
                        } else if (RaceCanvas.opponents[index].frame < 10) {
                            RaceCanvas.opponents[index].frame = 9;
                        }
                        RaceCanvas.opponents[index].xFixed -= 65536 * 5;
                    }
                }
            }
        }
        if (RaceCanvas.nitroHeld) {
            RoadRenderer.maxSpeed = baseAccel + 4587520;
        } else {
            RoadRenderer.maxSpeed = baseAccel;
        }
        // Acceleration values are 16.16. Going above maxSpeed or colliding forces deceleration.
        // Holding boost raises the limit by 4587520 (70 << 16) and drains nitroCharge until it
        // runs out.
        if (throttle <= RoadRenderer.maxSpeed && !collision) {
            if (RaceCanvas.carHit) {
                accel = -67108864;
            } else if (RaceCanvas.brakeHeld) {
                accel = -268435456;
            } else if (RaceCanvas.nitroHeld) {
                accel = 201326592 + nitroAccel;
                --RaceCanvas.nitroCharge;
                if (RaceCanvas.nitroCharge <= 0) {
                    RaceCanvas.nitroHeld = false;
                }
            } else {
                accel = nitroAccel;
            }
        } else {
            accel = -134217728;
        }
        // Positive acceleration lands only on every fifth frame while any negative one lands every
        // frame, so speed is gained more slowly than lost.
        if (RaceCanvas.frameCounter % 5 == 0 || accel < 0) {
            throttle += RoadRenderer.mulFixed(accel, progress);
        }
        if (throttle < 0) {
            throttle = 0;
        }
        // Distance per step: with progress 1024, mulFixed yields throttle / 64 and << 6 restores
        // it, so speedStep equals throttle.
        speedStep = RoadRenderer.mulFixed(throttle, progress) << 6;
        distance += speedStep;
        // With no steer target, steerVelocity returns toward 0 by progress << 6 and the clamp
        // halts it at 0 instead of crossing over.
        if (steerTarget == 0) {
            if (steerVelocity > 0) {
                steerVelocity -= progress << 6;
                steerVelocity = RoadRenderer.clamp(steerVelocity, steerVelocity, 0);
            } else if (steerVelocity < 0) {
                steerVelocity += progress << 6;
                steerVelocity = RoadRenderer.clamp(0, steerVelocity, steerVelocity);
            }
        } else {
            // Steering builds steerVelocity by progress * steerTarget << 5, up to plus or minus
            // 8192.
            steerVelocity += progress * steerTarget << 5;
            steerVelocity = RoadRenderer.clamp(8192, steerVelocity, -8192);
        }
        // Steering shifts the car only while it has speed; the curve then pulls lateralPos against
        // curveForce in proportion to speedStep.
        if (throttle > 0) {
            lateralPos += RoadRenderer.mulFixed(steerVelocity, progress) << 10;
        }
        lateralPos -= RoadRenderer.mulFixed(curveForce, speedStep) >> 2;
        lateralPos = RoadRenderer.clamp(131072, lateralPos, -131072);
        // lateralOffset integrates the drift over the distance just covered.
        lateralOffset += RoadRenderer.mulFixed(speedStep, lateralPos) >> 1;
        lateralOffset = RoadRenderer.clamp(6553600, lateralOffset, -6553600);
        // The background scrolls with the curve at segmentCount times the pull and is wrapped back
        // into [0, trackLength << 16).
        scrollOffset -= RoadRenderer.mulFixed(curveForce, speedStep) * RoadRenderer.segmentCount >> 2;
        while (scrollOffset < 0) {
            scrollOffset += trackLength << 16;
        }
        while (scrollOffset >= trackLength << 16) {
            scrollOffset -= trackLength << 16;
        }
        // Opponents shift half as far as the background (>> 3 against >> 2) as the curve passes.
        for (index = 0; index <= 3; index++) {
            RaceCanvas.opponents[index].xFixed -= RoadRenderer.mulFixed(curveForce, speedStep) * RoadRenderer.segmentCount >> 3;
        }
        updateSegments();
    }

    /**
     * Called from render before its row loop, when horizonX, xOffset and xAccel hold the nearest
     * row's values. Sets collision and keeps opponents on their first frames from leaving the
     * road.
     */
    private void updateOpponents() {
        // Collision uses a fixed width of 210, and roadCentre here is 88 - (lateralOffset >> 16).
        // With lateralOffset at -90 << 16 the centre is 178 and roadLeft 73, inside 70 to 128, so
        // above speed 30 in throttle >> 17 collision is set; the same happens when roadLeft + 210
        // < 95.
        stripWidth = 210;
        roadCentre = (horizonX + xOffset + xAccel) >> 16;
        roadLeft = (roadCentre - (stripWidth / 2));
        if (((roadLeft > 70 && roadLeft < 128) | roadLeft + stripWidth < 95) && (throttle >> 17) > 30) {
            collision = true;
        } else {
            collision = false;
        }
        for (int i = 0; i <= 3; i++) {

            // Only opponents with y strictly between 115 and 151 are checked; their row is 178 - y
            // - 28, from 0 to 34.
            if (RaceCanvas.opponents[i].y < 178 - 27 & RaceCanvas.opponents[i].y > 115) {
                roadRow = RaceCanvas.opponents[i].y;
                roadRow = (178 - roadRow) - 28;
                stripWidth = (roadStrips[(roadRow) >> segmentShift][(textureOffset >> shiftAmount) >> 16].getWidth());
                roadCentre = (horizonX + xOffset + xAccel) >> 16;
                roadLeft = (roadCentre - (stripWidth / 2));
                // For frames 0 to 4, an opponent fully inside the strip is unlocked; one outside
                // is locked if faster than 30 in velocity >> 17, moved 4 pixels back toward the
                // road and stopped. xFixed is rebuilt from posX so the two stay in step.
                if (RaceCanvas.opponents[i].frame <= 4) {


                    if (RaceCanvas.opponents[i].posX >= roadLeft && RaceCanvas.opponents[i].posX + RaceCanvas.opponents[i].frameWidth <= roadLeft + stripWidth) {

                        RaceCanvas.opponents[i].locked = false;


                    } else {
                        // The lock is decided by the speed at which the car left the road, before
                        // the push back stops it.
                        if ((RaceCanvas.opponents[i].velocity >> 17) > 30) {
                            RaceCanvas.opponents[i].locked = true;
                        } else {
                            RaceCanvas.opponents[i].locked = false;
                        }
                        if (RaceCanvas.opponents[i].posX < roadLeft) {
                            RaceCanvas.opponents[i].posX += 4;
                            RaceCanvas.opponents[i].xFixed = RaceCanvas.opponents[i].posX << 16;
                            RaceCanvas.opponents[i].velocity = 0;

                        } else {
                            RaceCanvas.opponents[i].posX -= 4;
                            RaceCanvas.opponents[i].xFixed = RaceCanvas.opponents[i].posX << 16;
                            RaceCanvas.opponents[i].velocity = 0;

                        }
                    }
                } else {
                    RaceCanvas.opponents[i].locked = false;
                }
            }
        }
    }

    /**
     * Draws one frame: sky and horizon bands, the tiled background, then the road row by row from
     * the bottom while projecting objects that are due, then the objects. Object drawing leaves a
     * clip set, which renderCar resets.
     */
    public final
    void render(Graphics graphics) {


        // Sky colour follows selectedTrack; any value outside 1 to 4 gets the last colour.
        if (RaceCanvas.selectedTrack == 1) {
            graphics.setColor(0, 42, 101);
        } else if (RaceCanvas.selectedTrack == 2) {
            graphics.setColor(132, 18, 14);
        } else if (RaceCanvas.selectedTrack == 3) {
            graphics.setColor(74, 0, 110);
        } else if (RaceCanvas.selectedTrack == 4) {
            graphics.setColor(75, 52, 113);
        } else {
            graphics.setColor(89, 96, 54);
        }

        graphics.fillRect(0, 0, (176), (208));

        int backgroundY = 0;

        // Seven bands of 2, 4, 6, 8, 10 and 12 rows and a last one of 80 - 42 = 38 rows, each
        // greener and lighter; yOffset still holds the value from the previous frame's row loop.
        roadWidth = (RoadRenderer.segmentCount);
        stripRows = (roadWidth / 28);
        stripOffsetAcc = (0);
        stripY = ((178 - RoadRenderer.segmentCount) - 1 + (yOffset >> 16));
        int i = 0;
        while ((i < 7)) {
            graphics.setColor((i * 15), (15 + (i * 15)), (i * 15));
            graphics.fillRect((0), (stripY + (stripRows * i)), 176, (i == 6 ? (roadWidth - stripOffsetAcc) : (stripRows * (i + 1))));
            stripOffsetAcc += (stripRows * (i + 1));
            stripY += (i * stripRows);
            i++;
        }
        // Background phase: scrollOffset minus the lean term, as an integer wrapped into [0,
        // trackLength); roadPhase ends with the same value.
        i = scrollOffset - (xSpeed * RoadRenderer.segmentCount);
        i >>= 16;
        roadPhase = (i);
        while (i < 0) {
            roadPhase += trackLength;
            i += trackLength;
        }
        while (i >= trackLength) {
            roadPhase -= trackLength;
            i -= trackLength;
        }
        // objectHeight is the background's height, so its bottom pixel lands at y 98 + (yOffset >>
        // 16).
        backgroundY = (178 - RoadRenderer.segmentCount) - objectHeight + 1 + (yOffset >> 16);
        // Tiling starts one period left of the phase to cover all 176 columns: at phase 50, copies
        // go to x -126 and 50.
        int backgroundX = i - trackLength;
        while ((backgroundX < 176)) {
            graphics.drawImage(RaceCanvas.backgroundImages[RaceCanvas.selectedTrack - 1], backgroundX, backgroundY, Graphics.TOP | Graphics.LEFT);
            backgroundX += trackLength;
        }

        // After frame 60, an opponent that did not move itself takes posX from xFixed less 20
        // times the lean, keeping the old value in lastSpriteX; one that moved has xFixed rebuilt
        // from posX and its flag cleared.
        for (i = 0; i <= 3; i++) {

            if (!RaceCanvas.opponents[i].moved && RaceCanvas.frameCounter > 60) {

                lastSpriteX[i] = prevObjectX[i];
                sampleX = RaceCanvas.opponents[i].xFixed - RoadRenderer.xSpeed * 20 >> 16;
                prevObjectX[i] = sampleX;

                RaceCanvas.opponents[i].posX = prevObjectX[i];
            } else {
                RaceCanvas.opponents[i].xFixed = RaceCanvas.opponents[i].posX << 16;
                RaceCanvas.opponents[i].moved = false;
            }
        }


        i = 0;
        sampleDistance = distance;
        // curveRate starts at 1.0 and grows by 0.25 per row, so each row moves sampleDistance on
        // by 1.25, 1.5, 1.75 units and so on, and far rows stand for more track.
        curveRate = 65536;
        int curveRate2 = 16384;
        // Texture phase is position mod 16 in 16.16; the row used is (textureOffset >> 3) >> 16, 0
        // or 1, so stripes switch every 8 units. Position 37 gives 5 and row 0; position 12 gives
        // row 1.
        textureOffset = (((int) (distance >> 16)) % (stripHeight << shiftAmount)) << 16;
        // 5767168 is 88 << 16, the screen's centre column. The nearest row is shifted by
        // -lateralOffset and each row adds lateralOffset / 80, so the road returns to the centre
        // at the far end.
        horizonX = 5767168 - lateralOffset;
        xStep = lateralOffset / RoadRenderer.segmentCount;
        xOffset = 0;
        xSpeed = lateralPos;
        xAccel = 0;
        xVelocity = 0;
        // Bend: xVelocity falls by curveForce >> 5 each row and xAccel adds it up scaled by
        // curveRate, so the shift grows faster than linearly; yVelocity and yOffset do the same
        // vertically from lateralTarget >> 2.
        steerDecay = curveForce >> 5;
        yOffset = 0;
        yVelocity = 0;
        yStep = lateralTarget >> 2;
        stripCursor = (baseWidth * (widthScale));
        stripSlope = slopeStep;
        shadowOffset = 0;
        shadowStep = (heightScale << 16) / RoadRenderer.segmentCount;
        objectCount = 0;
        stripIndex = 0;
        i = 0;
        updateOpponents();
        while (i < RoadRenderer.segmentCount) {
            // An object is placed on the first row whose sampled distance reaches its position;
            // objectCount walks the slots in order, at most one placement per row.
            if ((objectCount < maxObjects && sampleDistance >= objectSlots[objectCount][0])) {
                // objectLanes keeps each slot's row from the last frame; whenever it changes, that
                // slot's objectCollisions grows by 3 and the object is projected that many rows
                // lower.
                if (i != objectLanes[objectCount]) {
                    objectCollisions[objectCount] += 3;
                }


                objectLanes[objectCount] = i;
                stripIndex = i - objectCollisions[objectCount];
                // advanceTrack writes stripCursor, stripSlope, shadowOffset and shadowStep, which
                // this loop also advances, so the loop carries on from the replayed values.
                advanceTrack(stripIndex);

                // Road centre at that row plus and minus half the strip width times the edge
                // factor: [5] is the right edge, [6] the left.
                objectSlots[objectCount][5] = ((((simHorizon + simXOffset + simXPos) >> 16) + ((objectSlots[objectCount][1] * (stripCursor >> 1)) >> 16)));
                objectSlots[objectCount][6] = ((((simHorizon + simXOffset + simXPos) >> 16) + ((-objectSlots[objectCount][1] * (stripCursor >> 1)) >> 16)));

                objectSlots[objectCount][7] = (stripIndex);
                // shadowOffset grows by (2 << 16) / 80 = 1638 per row, so rows up to 40 give image
                // 0 and rows from 41 give image 1.
                objectSlots[objectCount][4] = (shadowOffset >> 16);
                // After placing slot 0, if the last frame placed more than 5, the count jumps to
                // that total less 5 before moving on.
                if ((objectCount == 0 && prevObjects > 5)) {
                    objectCount = (prevObjects - 5);
                }
                objectCount++;
            }
            // The count at the last row is kept for the next frame's jump above.
            if (i == RoadRenderer.segmentCount - 1) {
                prevObjects = (objectCount);
            }

            // The strip for row i is centred on the summed x terms at y 177 - i, moved by the
            // vertical offset.
            graphics.drawImage(roadStrips[(i) >> segmentShift][(textureOffset >> shiftAmount) >> 16], (horizonX + xOffset + xAccel) >> 16, (178 - i) - 1 + (yOffset >> 16), Graphics.TOP | Graphics.HCENTER);
            horizonX += xStep;
            xOffset -= xSpeed;
            xVelocity -= steerDecay;
            xAccel -= (xVelocity * (curveRate >> 16));
            yVelocity += yStep;
            yOffset += yVelocity;
            curveRate += curveRate2;
            sampleDistance += curveRate;
            textureOffset += curveRate >> 2;
            shadowOffset += shadowStep;
            stripCursor += (stripSlope >> 16);
            while ((textureOffset >> 16) >= (stripHeight << shiftAmount)) {
                textureOffset -= ((stripHeight << shiftAmount) << 16);
            }
            // Rows 70 and 45 record road centre and width in static fields, taken after the row's
            // walkers have stepped on.
            if (i == 70) {
                markerX2 = (horizonX + xOffset + xAccel) >> 16;
                markerW2 = (roadStrips[(i) >> segmentShift][(textureOffset >> shiftAmount) >> 16].getWidth());

            } else if (i == 45) {
                markerX1 = (horizonX + xOffset + xAccel) >> 16;
                markerW1 = (roadStrips[(i) >> segmentShift][(textureOffset >> shiftAmount) >> 16].getWidth());
            }
            i += rowStep;
        }
        // Slots are visited from the last down, so lower slots are drawn over higher ones; the
        // first passed slot sets i to 0, and the i-- after it ends the loop.
        i = maxObjects - 1;
        while (i >= 0) {

            if ((objectSlots[i][0] >= distance)) {
                if ((objectSlots[i][7] != -1)) {
                    // Each object image holds imageDivisor frames side by side; [2] picks one by
                    // shifting the image left by that many frame widths under a clip one frame
                    // wide.
                    int objectWidth = objectImages[objectSlots[i][4]].getWidth() / imageDivisor;
                    int objectHeight2 = objectImages[objectSlots[i][4]].getHeight();
                    // Side mode 0 draws both copies, 1 only the left one (carOffset further left)
                    // and 2 only the right one (carOffset further right).
                    if ((objectSlots[i][3] == 0 || objectSlots[i][3] == 1)) {
                        graphics.setClip(((objectSlots[i][6] - (objectWidth >> 1))) - carOffset, ((178 - objectSlots[i][7]) - objectHeight2) + (yOffset >> 16), objectWidth, objectHeight2);
                        graphics.drawImage(objectImages[objectSlots[i][4]], (objectSlots[i][6] - (objectWidth >> 1) - objectWidth * objectSlots[i][2]) - carOffset, (178 - objectSlots[i][7]) + (yOffset >> 16), Graphics.BOTTOM | Graphics.LEFT);
                    }
                    if ((objectSlots[i][3] == 0 || objectSlots[i][3] == 2)) {
                        graphics.setClip(((objectSlots[i][5] - (objectWidth >> 1))) + carOffset, ((178 - objectSlots[i][7]) - objectHeight2) + (yOffset >> 16), objectWidth, objectHeight2);
                        graphics.drawImage(objectImages[objectSlots[i][4]], (objectSlots[i][5] - (objectWidth >> 1) - objectWidth * objectSlots[i][2]) + carOffset, (178 - objectSlots[i][7]) + (yOffset >> 16), Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            } else {
                i = 0;
            }

            i--;
        }
    }
    /**
     * Row each slot was placed on last frame, indexed by slot; 120 entries cover maxObjects.
     */
    public int[] objectLanes = new int[120];
    /**
     * Per-slot count raised by 3 each time the slot's row changes, subtracted from the row before
     * projecting.
     */
    public int[] objectCollisions = new int[120];
    public int stripIndex;
    public long distance2;
    /**
     * Counterparts of render's row walkers, filled by advanceTrack.
     */
    public int simAccel;
    public int simStripPos;
    public int simHorizon;
    public int simXStep;
    public int simXOffset;
    public int simXSpeed;
    public int simXPos;
    public int simYVel;
    public int simYDecel;
    public int simYOffset;
    public int simYSpeed;
    public int simYStep;
    /**
     * Object count placed by the previous frame, read when slot 0 is placed.
     */
    public int prevObjects;


    // Replays the road projection for the given number of rows to place an object on it.
    private void advanceTrack(int steps) {
        // Starts from the same values as render's loop and steps the same way, so after steps rows
        // simHorizon + simXOffset + simXPos, stripCursor and shadowOffset match that row.
        distance2 = distance;
        simAccel = 65536;
        int curveRate2 = 16384;
        simStripPos = (((int) (distance >> 16)) % (stripHeight << shiftAmount)) << 16;
        simHorizon = 5767168 - lateralOffset;
        simXStep = lateralOffset / segmentCount;
        simXOffset = 0;
        simXSpeed = lateralPos;
        simXPos = 0;
        simYVel = 0;
        simYDecel = curveForce >> 5;
        simYOffset = 0;
        simYSpeed = 0;
        simYStep = lateralTarget >> 2;
        stripCursor = (baseWidth * (widthScale));
        stripSlope = slopeStep;
        shadowOffset = 0;
        shadowStep = (heightScale << 16) / segmentCount;
        // steps of 0 or less leaves the nearest row's values.
        for (int i = 0; i < steps; i += rowStep) {
            simHorizon += simXStep;
            simXOffset -= simXSpeed;
            simYVel -= simYDecel;
            simXPos -= (simYVel * (simAccel >> 16));
            simYSpeed += simYStep;
            simYOffset += simYSpeed;
            simAccel += curveRate2;
            distance2 += simAccel;
            simStripPos += simAccel >> 2;
            shadowOffset += shadowStep;
            stripCursor += (stripSlope >> 16);
            while ((textureOffset >> 16) >= (stripHeight << shiftAmount)) {
                textureOffset -= ((stripHeight << shiftAmount) << 16);
            }
        }
    }

    /**
     * Draws the car from steerDir's lean frame, with wheel overlays on hard leans and a booster
     * flame while boost is held; it first resets the clip to the full 176 by 208 screen.
     */
    public final
    void renderCar(Graphics graphics) {
        // steerDir -2, -1, 0, 1, 2 map to frames 4, 3, 0, 1, 2; any other value keeps the previous
        // leanIndex.
        if (steerDir == 0) {
            leanIndex = 0;
        } else if (steerDir == -1) {
            leanIndex = 3;
        } else if (steerDir == 1) {
            leanIndex = 1;
        } else if (steerDir == -2) {
            leanIndex = 4;
        } else if (steerDir == 2) {
            leanIndex = 2;
        }

        graphics.setClip(0, 0, 176, 208);

        // After a hit, the car is drawn on only 2 of every 4 frames, so it blinks.
        if (!RaceCanvas.carHit || RaceCanvas.frameCounter % 4 < 2) {
            graphics.drawImage(carFrames[leanIndex], 88, 172, Graphics.BOTTOM | Graphics.HCENTER);
            // Wheel overlays appear only on the two hard-lean frames and on alternate pairs of
            // frames.
            if (leanIndex == 2 && RaceCanvas.frameCounter % 4 < 2) {
                graphics.drawImage(RaceCanvas.wheelFrontImage, 113, 152, 0);
                graphics.drawImage(RaceCanvas.wheelBackImage, 96, 159, 0);
            } else if (leanIndex == 4 && RaceCanvas.frameCounter % 4 < 2) {
                graphics.drawImage(RaceCanvas.wheelFrontImage, 60, 152, 0);
                graphics.drawImage(RaceCanvas.wheelBackImage, 77, 159, 0);
            }
        }


        // The booster sits outside the blink test, so it stays on screen while the car is hidden.
        if (RaceCanvas.nitroHeld) {
            if (leanIndex == 0) {
                graphics.drawImage(RaceCanvas.boosterImages[0], 69, 152, 0);
            } else if (leanIndex == 1) {
                graphics.drawImage(RaceCanvas.boosterImages[1], 51, 154, 0);
            } else if (leanIndex == 2) {
                graphics.drawImage(RaceCanvas.boosterImages[1], 48, 154, 0);
            } else if (leanIndex == 3) {
                graphics.drawImage(RaceCanvas.boosterImages[1], 83, 154, 0);
            } else if (leanIndex == 4) {
                graphics.drawImage(RaceCanvas.boosterImages[1], 86, 154, 0);
            }
        }

    }
}
