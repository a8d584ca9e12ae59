package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers
 */
public final class GraphicsUtil {
	/**
	 * Draws ARGB pixels, blending them with what is under them by their alpha; only the part
	 * inside the clip is drawn (not every Graphics.drawRGB clips)
	 */
	public static void drawRgb(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
		int left = Math.max(x, graphics.getClipX());
		int top = Math.max(y, graphics.getClipY());
		int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
		int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
		if (left < right && top < bottom) {
			graphics.drawRGB(rgb, offset + (top - y) * scanLength + left - x, scanLength, left, top, right - left, bottom - top, true);
		}
	}
}
