package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers
 */
public final class GraphicsUtil {
	/**
	 * Draws ARGB pixels, blending them with what is under them by their alpha
	 */
	public static void drawRgb(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
		graphics.drawRGB(rgb, offset, scanLength, x, y, width, height, true);
	}
}
