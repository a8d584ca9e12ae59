package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers
 */
public final class GraphicsUtil {
	/**
	 * Draws ARGB pixels, blending them with what is under them by their alpha; they are drawn as
	 * an image, since not every Graphics.drawRGB blends or clips
	 */
	public static void drawRgb(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
		int[] pixels = new int[width * height];
		for (int row = 0; row < height; row++) {
			System.arraycopy(rgb, offset + row * scanLength, pixels, row * width, width);
		}
		graphics.drawImage(Image.createRGBImage(pixels, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
