package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text wrapped to a width, drawn from viewportY down; the screen scrolls it by translating
 */
public final class ScrollPanel {
	private final int x;
	public final int viewportY;
	public final int height;
	public boolean visible;
	private final BitmapFont font;
	private final String[] lines;

	public ScrollPanel(GameScreen2 gameScreen, int x, int viewportY, int width, String text, BitmapFont font) {
		this.x = x;
		this.viewportY = viewportY;
		this.font = font;
		lines = ChoiceForm.wrap(font, text, width);
		height = lines.length * font.lineHeight;
	}

	public final void paint(Object content, Graphics g) {
		if (!visible) {
			return;
		}
		for (int i = 0; i < lines.length; i++) {
			font.drawText(g, lines[i], x, viewportY + i * font.lineHeight, 0);
		}
	}
}
