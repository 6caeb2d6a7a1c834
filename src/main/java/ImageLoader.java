import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads resources and cuts frames out of palette sprite sheets.
 * A .p palette holds one RGB triple per colour. A .d sheet holds one byte giving the frames per
 * sheet row, then one unsigned palette index per pixel, row after row.
 */
public final class ImageLoader {

    /**
     * Reads a whole resource; a missing or unreadable resource gives null.
     */
    public static byte[] loadBytes(String name) {
        try {
            InputStream is = ImageLoader.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Reads until the end of the stream. A missing resource gives a null stream, which
            // throws here and so returns null.
            while ((read = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            is.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Cuts the frame at the given sheet row and column and returns it as an image with alpha.
     * Pixels whose palette index is transparentIndex are transparent.
     */
    public static Image createFrame(int frameWidth, int frameHeight, int colours, byte[] sheet, byte[] palette,
            int transparentIndex, int row, int column, int last) {
        int[] rgb = new int[colours];
        for (int i = 0; i < colours; i++) {
            // Each palette entry is three bytes, masked to 0-255 and packed with full alpha; entry
            // 2 reads bytes 6, 7 and 8.
            rgb[i] = 0xFF000000 | (palette[i * 3] & 0xFF) << 16 | (palette[i * 3 + 1] & 0xFF) << 8 | (palette[i * 3 + 2] & 0xFF);
        }
        // Sheet width in pixels is byte 0's frames per row times the frame width, e.g. 2 frames of
        // width 2 give 4.
        int sheetWidth = (sheet[0] & 0xFF) * frameWidth;
        int[] pixels = new int[frameWidth * frameHeight];
        for (int y = 0; y < frameHeight; y++) {
            // Skips the count byte, then the sheet rows above this frame, then the frames to its
            // left: height 1, width 2, sheet width 4, row 1, column 1 start at 1 + 4 + 2 = 7.
            int start = 1 + (row * frameHeight + y) * sheetWidth + column * frameWidth;
            for (int x = 0; x < frameWidth; x++) {
                int index = sheet[start + x] & 0xFF;
                // A transparent pixel becomes 0, with no alpha; an index at or above colours
                // throws.
                pixels[y * frameWidth + x] = index == transparentIndex ? 0 : rgb[index];
            }
        }
        return Image.createRGBImage(pixels, frameWidth, frameHeight, true);
    }
}
