import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text using bitmap font images in three sizes.
 */

public final class BitmapFont {
	
	/**
	 * Each image is a sheet of glyph cells, ten per row, in the order findChar gives; one glyph is
	 * picked by clipping to its cell.
	 */
	public static Image smallFont;	//Small font character images
	public static Image mediumFont;	//Medium font character images
	public static Image largeFont;  //Large font character images
	
	/**
	 * Cell size of a glyph on the sheet. It sets the clip and the sheet offset, while the pen step
	 * comes from charAdvance.
	 */
	public static int smallCharWidth = 7;	//Small character width
	public static int smallCharHeight = 9;	//Small character height
	
	public static int mediumCharWidth = 14;	//Medium character width
	public static int mediumCharHeight = 11;	//Medium character height

	public static int largeCharWidth = 15;	//Large character width
	public static int largeCharHeight = 15;	//Large character height

	static {
		// If any load fails the exception is dropped and that image and any after it stay null, so
		// text in those sizes cannot be drawn.
		try {
			smallFont = Image.createImage("/SmallChars.i");
			mediumFont = Image.createImage("/MediumChars.i");
			largeFont = Image.createImage("/LargeChars.i");
		}catch (Exception e) {
		}
	}
	
	/**
	 * Draws a string at the specified coordinates and alignment.
	 * 
	 * @param str		String to draw
	 * @param x			X-coordinate to draw text
	 * @param y			Y-coordinate to draw text
	 * @param type		Font size: 1 small, 2 medium, otherwise large
	 * @param align		Alignment: 0 left, 1 centre, otherwise right
	 */
	public static void drawText(String str, int x, int y, int type, int align) {

		// For right alignment the text ends one pixel further left than x.
		if (align == 2) // right aligned
			x--;

		int initial_x = x;

		// Get the width of the whole string, depending on the font type.
		for (int i=0;i<str.length();i++) {
			// After this loop x - initial_x is the sum of advances, not of cell widths. Example:
			// "Mini" in the small font is 6+2+5+2 = 15, so centred on 88 it starts at 88 - 15/2 =
			// 81, and right aligned on 100 it starts at 99 - 15 = 84.
			x += charAdvance(str.charAt(i), type);
		}

		// Align the strings as required.  The initial_x variable denotes where
		// the right-hand edge of the text should be if it is to be right aligned
		// and where the centre of the text should be if it is to be centred.
		if (align == 0) // left
			initial_x = initial_x;
		else if (align == 1) // centre
			initial_x = initial_x - ((x - initial_x) / 2);
		else 
			initial_x = initial_x - (x - initial_x);


		// Finally we can draw the text.
		for (int i=0;i<str.length();i++) {
			int idx = findChar(str.charAt(i));
			int advance = charAdvance(str.charAt(i), type);
			// Row of the cell on the sheet; idx - yOffset*10 is its column. For 'Z' (index 25) in
			// the small font the sheet is drawn 35 pixels left and 18 up, so row 2, column 5 lands
			// on the pen.
			int yOffset = idx / 10;

			if (type == 1) { // small font
				// The clip limits the whole sheet to one cell, so only this glyph shows.
				RaceCanvas.graphics.setClip(initial_x, y, smallCharWidth, smallCharHeight);
				RaceCanvas.graphics.drawImage(smallFont, 
						initial_x - smallCharWidth * (idx - yOffset * 10),
						y - smallCharHeight * yOffset,
						Graphics.TOP | Graphics.LEFT);
			} else if (type == 2) { // medium font
				RaceCanvas.graphics.setClip(initial_x, y, mediumCharWidth, mediumCharHeight);
				RaceCanvas.graphics.drawImage(mediumFont, 
						initial_x - mediumCharWidth * (idx - yOffset * 10),
						y - mediumCharHeight * yOffset,
						Graphics.TOP | Graphics.LEFT);
			} else { // large font
				RaceCanvas.graphics.setClip(initial_x, y, largeCharWidth, largeCharHeight);
				RaceCanvas.graphics.drawImage(largeFont, 
						initial_x - largeCharWidth * (idx - yOffset * 10),
						y - largeCharHeight * yOffset,
						Graphics.TOP | Graphics.LEFT);
			}
			
			// The advance can be narrower than the cell, so the next clip starts inside this
			// glyph's cell; pixels already drawn stay.
			initial_x += advance; // Move our origin over to the right...
		}	
		// Resets the clip to a fixed 176x208 area so later drawing is not confined to the last
		// glyph cell.
		RaceCanvas.graphics.setClip(0, 0, 176, 208);
	}
	
	// This is used to determine how much to 'shift the drawing pointer' 
	// depending on the character and font type to get the correct
	// kerning effect. For instance, for lowercase M we need to shift
	// a bit further than for uppercase I - that way the word Mini 
	// comes out quite tidy.
	private static int charAdvance(char c, int type) {
        // Characters not listed get the default width of their size. Any type other than 1, 2 or 3
        // advances 0.
        if (type == 1) {
				if ((c == 'I') || (c == 'i') || (c == ':') || (c == '.') || (c == '!'))
					return 2;
				else if ((c == '1') || (c == '-') || (c == '[') || (c == ']') || (c == ','))
					return 3;
				else if ((c == 'J') || (c == 'j') || (c == '/') || (c == '?'))
					return 4;
				else if ((c == 'A') || (c == 'a') || (c == 'M') || (c == 'm') || (c == 'T') || (c == 't') || (c == 'W') || (c == 'w') || (c == 'Y') || (c == 'y') || (c == '4') || (c == '*') || (c == '#'))
					return 6;
				else if ((c == '@'))
					return 7;
				else 
					return 5;
		} else if (type == 2) {
				if (c == '.')
					return 4;
				if ((c == ':') || (c == ',') || (c == ' '))
					return 5;
				else if ((c == 'I') || (c == 'i') || (c == '1') || (c == '-') || (c == '!'))
					return 6;
				else if ((c == 'L') || (c == 'l') || (c == '*'))
					return 7;
				else if ((c == 'Y') || (c == 'y') || (c == '[') || (c == ']') || (c == '?'))
					return 8;
				else if ((c == 'A') || (c == 'a') || (c == 'G') || (c == 'g') || (c == 'K') || (c == 'k') || (c == 'N') || (c == 'n') || (c == 'O') || (c == 'o') || (c == 'Q') || (c == 'q') || (c == 'R') || (c == 'r') || (c == 'U') || (c == 'u') || (c == 'V') || (c == 'v') || (c == 'X') || (c == 'x') || (c == 'Z') || (c == 'z') || (c == '3') || (c == '0') || (c == '/'))
					return 10;
				else if ((c == 'D') || (c == 'd') || (c == 'H') || (c == 'h') || (c == '@') || (c == '#'))
					return 11;
				else if ((c == 'M') || (c == 'm'))
					return 12;
				else if ((c == 'W') || (c == 'w'))
					return 13;			
				else 
					return 9;
		} else if (type == 3) {
				if ((c == ':') || (c == '.') || (c == ','))
					return 5;
				if ((c == '-') || (c == ' '))
					return 6;
				else if ((c == 'I') || (c == 'i') || (c == '1') || (c == '!'))
					return 7;
				else if ((c == ',') || (c == '*'))
					return 8;
				else if ((c == 'L') || (c == 'l') || (c == '[') || (c == ']') || (c == '?'))
					return 9;
				else if ((c == 'C') || (c == 'c') || (c == 'J') || (c == 'j') || (c == '5'))
					return 10;
				else if ((c == 'B') || (c == 'b') || (c == 'D') || (c == 'd') || (c == 'G')|| (c == 'g') || (c == 'K') || (c == 'k') || (c == 'O') || (c == 'o') || (c == 'Q') || (c == 'q') || (c == 'U') || (c == 'u') || (c == 'V') || (c == 'v') || (c == 'X') || (c == 'x') || (c == 'Z')|| (c == 'z') || (c == '2') || (c == '3') || (c == '0') || (c == '/'))
					return 12;
				else if ((c == 'H') || (c == 'h') || (c == '#'))
					return 13;
				else if ((c == 'M') || (c == 'm') || (c == '@'))
					return 14;
				else if ((c == 'W') || (c == 'w'))
					return 15;			
				else 
					return 11;
		}
		return 0;
	}
	
	// Use this to determine the index into the array for a particular
	// character. If the character isn't in this list then a blank will be
	// drawn.
	private static int findChar(char c) {
		// Upper and lower case share an index and so one glyph. Digits 1 to 9 take 26 to 34 and 0
		// takes 35, both quote marks share 43, and anything unlisted gets 50.
		if ((c >= 'A') && (c <= 'Z'))
			return c - 'A';	// Start of uppercase characters
		else if ((c >= 'a') && (c <= 'z'))
			return c - 'a'; // Start of lowercase characters
		else if ((c >= '1') && (c <= '9'))
			return 26 + c - '1';
		else if (c == '0')
			return 35;
		else if (c == ':')
			return 36;
		else if (c == '-')
			return 37;
		else if (c == '(')
			return 38;
		else if (c == ')')
			return 39;
		else if (c == '.')
			return 40;
		else if (c == '/')
			return 41;
		else if (c == '&')
			return 42;
		else if (c == '\"' || c == '\'')
			return 43;
		else if (c == '@')
			return 44;
		else if (c == '!')
			return 45;
		else if (c == ',')
			return 46;
		else if (c == '?')
			return 47;
		else if (c == '*')
			return 48;
		else if (c == '#')
			return 49;
		else
			return 50;
	}
}
