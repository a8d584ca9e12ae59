package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The dialog drawn over a screen: a text wrapped to the screen, scrolled with up/down, and a row
 * of buttons chosen with left/right and fire; a form without buttons is a wait text
 */
public final class ChoiceForm {
	public static final String[] OK_ONLY = {"OK"};
	public static final String[] CONFIRM = {"OK", "Anuluj"};
	public static final String[] DETAILS = {"Zapisz", "Wróć"};
	/**
	 * Rows of width 3 in the edge, track and thumb colours, as drawScrollbar expects them.
	 */
	private static final int[][] SCROLL_TABLES = SubscriptionMidlet.createTables(3, 0, 0x77FFFFFF, 0xCCFFFFFF);

	// Kind of the form, read by the screen that made it
	public final int type;
	private final GameScreen2 host;
	private final BitmapFont font;
	final String[] labels;
	private final String[] lines;
	private final int width;
	private final int textHeight;
	private int selected;
	private int scroll;

	private ChoiceForm(GameScreen2 host, int type, int width, int textHeight, String text, String[] labels, int selected) {
		this.host = host;
		this.type = type;
		this.width = width;
		// No labels makes a wait text: handleEvent then takes every key and does nothing with it.
		this.labels = labels != null ? labels : new String[0];
		this.selected = selected;
		font = host != null ? host.controller.defaultFont : null;
		// Text is wrapped 4 pixels in from each side; without a font or text the form has no
		// lines.
		lines = font != null && text != null ? wrap(font, text, width - 8) : new String[0];
		this.textHeight = textHeight;
	}

	public static ChoiceForm create(GameScreen2 host, int type, String text, String[] labels) {
		return create(host, type, text, labels, 0);
	}

	public static ChoiceForm create(GameScreen2 host, int type, String text, String[] labels, int selected) {
		// Default box: 168 pixels wide, the text area at most 150 high.
		return create(host, type, 168, 150, text, labels, selected);
	}

	public static ChoiceForm create(GameScreen2 host, int type, int width, int textHeight, String text, String[] labels, int selected) {
		return new ChoiceForm(host, type, width, textHeight, text, labels, selected);
	}

	public final int selectedIndex() {
		return selected;
	}

	/**
	 * Breaks the text into lines that fit the width
	 */
	static String[] wrap(BitmapFont font, String text, int maxWidth) {
		Vector result = new Vector();
		int start = 0;
		int length = text.length();
		// "<=" lets a trailing newline give a last empty line, and empty text one empty line.
		while (start <= length) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = length;
			}
			String paragraph = text.substring(start, end);
			while (font.measureWidth(paragraph) > maxWidth) {
				int cut = paragraph.length();
				// cut stays at least 1, so every pass takes off one character or more and the loop
				// ends even when a single character is wider than maxWidth.
				while (cut > 1 && font.measureWidth(paragraph.substring(0, cut)) > maxWidth) {
					cut--;
				}
				// Breaks at the last space at or before cut so words stay whole; a space at index
				// 0 is not used, as it would give an empty line.
				int space = paragraph.lastIndexOf(' ', cut);
				if (space > 0) {
					cut = space;
				}
				result.addElement(paragraph.substring(0, cut));
				// trim drops the space the line was broken at.
				paragraph = paragraph.substring(cut).trim();
			}
			result.addElement(paragraph);
			start = end + 1;
		}
		String[] wrapped = new String[result.size()];
		result.copyInto(wrapped);
		return wrapped;
	}

	private int visibleTextHeight() {
		// The text area shrinks to the text: 3 lines of 10 pixels give 30.
		return Math.min(textHeight, lines.length * font.lineHeight);
	}

	private int boxHeight() {
		// Button row is lineHeight + 14 (gap, button and padding), plus 10 for the margins:
		// lineHeight 10 and 4 lines give 40 + 24 + 10 = 74.
		return visibleTextHeight() + (labels.length > 0 ? font.lineHeight + 14 : 0) + 10;
	}

	/**
	 * Keeps the dimmed screen under the form, to be drawn again under each frame of it
	 */
	public static Image captureBackground(ChoiceForm form, Image image) {
		return form.host.captureRegion(0, 0, 176, 220, image);
	}

	public final void paint(long time, Graphics g) {
		if (host.overlayImage != null) {
			g.drawImage(host.overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		int boxHeight = boxHeight();
		// Centred on the 176×220 screen: width 168 gives x 4.
		int x = (176 - width) / 2;
		int y = (220 - boxHeight) / 2;
		g.setColor(0x202840);
		g.fillRect(x, y, width, boxHeight);
		g.setColor(0xFEAA06);
		g.drawRect(x, y, width - 1, boxHeight - 1);

		// the text, scrolled
		int textTop = y + 5;
		int visible = visibleTextHeight();
		// Clipped so that lines scrolled partly out are cut at the text area.
		g.setClip(x + 4, textTop, width - 8, visible);
		for (int i = 0; i < lines.length; i++) {
			int lineY = textTop + i * font.lineHeight - scroll;
			if (lineY + font.lineHeight > textTop && lineY < textTop + visible) {
				font.drawText(g, lines[i], x + width / 2, lineY, 2);
			}
		}
		// Back to the whole screen for the scroll bar and the buttons.
		g.setClip(0, 0, 176, 220);
		if (lines.length * font.lineHeight > visible) {
			SubscriptionMidlet.drawScrollbar(g, lines.length * font.lineHeight, visible, scroll, x + width - 4, textTop, 3, 3,
					SCROLL_TABLES, 1);
		}

		// the buttons; when they do not fit side by side only the chosen one is shown, between arrows
		if (labels.length > 0) {
			int buttonY = textTop + visible + 5;
			int all = 0;
			for (int i = 0; i < labels.length; i++) {
				// 12 per label: 8 of padding inside the button and 4 of gap after it.
				all += font.measureWidth(labels[i]) + 12;
			}
			if (all <= width - 8) {
				int buttonX = x + (width - all) / 2;
				for (int i = 0; i < labels.length; i++) {
					int buttonWidth = font.measureWidth(labels[i]) + 8;
					drawButton(g, labels[i], buttonX, buttonY, buttonWidth, i == selected);
					buttonX += buttonWidth + 4;
				}
			} else {
				// 16 pixels are left on each side for the arrows.
				drawButton(g, labels[selected], x + 16, buttonY, width - 32, true);
				g.setColor(0xFEAA06);
				g.fillTriangle(x + 4, buttonY + font.lineHeight / 2 + 2, x + 11, buttonY + 2, x + 11, buttonY + font.lineHeight + 2);
				g.fillTriangle(x + width - 5, buttonY + font.lineHeight / 2 + 2, x + width - 12, buttonY + 2, x + width - 12, buttonY + font.lineHeight + 2);
			}
		}
	}

	private void drawButton(Graphics g, String label, int x, int y, int buttonWidth, boolean chosen) {
		g.setColor(chosen ? 0xFEAA06 : 0x505870);
		g.fillRect(x, y, buttonWidth, font.lineHeight + 4);
		font.drawText(g, label, x + buttonWidth / 2, y + 2, 2);
	}

	/**
	 * Takes the keys while the form is shown: up/down scroll, left/right choose, fire answers
	 * (the form goes to the screen's dialog-result hook)
	 *
	 * @return true if the event was used
	 */
	public final boolean handleEvent(Object event) {
		if (!(event instanceof int[])) {
			return false;
		}
		int[] key = (int[]) event;
		// Releases (mode 1) and all keys of a wait text are used up here, so they never reach the
		// screen under the form.
		if (key[0] != 0 || labels.length == 0) {
			return true;
		}
		// 20 lines of 10 pixels in a 150 pixel area can scroll by at most 50.
		int maxScroll = Math.max(0, lines.length * font.lineHeight - visibleTextHeight());
		switch (key[1]) {
			case -1:
				// Three lines per press, clamped to 0 and maxScroll.
				scroll = Math.max(0, scroll - font.lineHeight * 3);
				break;
			case -2:
				scroll = Math.min(maxScroll, scroll + font.lineHeight * 3);
				break;
			case -3:
				// Adding labels.length keeps the remainder non-negative: 0 of 2 labels goes to 1.
				selected = (selected + labels.length - 1) % labels.length;
				break;
			case -4:
				selected = (selected + 1) % labels.length;
				break;
			case -5:
				// The event thread takes this form as the answer to the retry question if it is
				// one, else hands it to the screen.
				host.controller.post(17, this);
				break;
		}
		return true;
	}

	public final boolean handlePointer(int x, int y) {
		return false;
	}
}
