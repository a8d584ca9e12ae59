package unnamed;

import java.util.Vector;

import pl.calmetix.operacjarzeka.M;

/**
 * Drives the game screen of a started phone: enters it from the menu, answers its dialogs and
 * reads and lays out its river
 */
final class Game {
	static M midlet;
	static GameScreen game;

	/**
	 * Starts the phone, accepts the terms and chooses the first item of the menu
	 */
	static GameScreen start() {
		midlet = Phone.start();
		Phone.form(midlet, 1);
		Phone.press(midlet, -5);
		Phone.waitFor("the terms taken away", () -> !midlet.screen.hasOverlay());
		return enter();
	}

	static GameScreen enter() {
		Phone.press(midlet, -5);
		// Both conditions are needed, because the state can change before the game screen is
		// shown.
		Phone.waitFor("the game", () -> SubscriptionMidlet.state == 101 && Phone.scene(midlet) instanceof GameScreen);
		game = (GameScreen) Phone.scene(midlet);
		return game;
	}

	static int mode() {
		return ((Byte) Phone.field(game, "mode")).intValue();
	}

	static Vector explosions() {
		return (Vector) Phone.field(game, "explosions");
	}

	static ChoiceForm dialog(final int type) {
		Phone.waitFor("dialog " + type, () -> {
			ChoiceForm form = Phone.overlay(midlet);
			return form != null && form.type == type;
		});
		return Phone.overlay(midlet);
	}

	/**
	 * The text of the dialog, its lines joined
	 */
	static String text(ChoiceForm form) {
		StringBuffer text = new StringBuffer();
		for (String line : (String[]) Phone.field(form, "lines")) {
			text.append(line).append(' ');
		}
		return text.toString();
	}

	/**
	 * Waits for the dialog and answers it with the given button
	 */
	static void answer(int type, int choice) {
		ChoiceForm form = dialog(type);
		// Each -4 moves to the next button, wrapping at the end; a choice outside the labels would
		// never stop the loop.
		for (int i = form.selectedIndex(); i != choice; i = (i + 1) % form.labels.length) {
			Phone.press(midlet, -4);
		}
		Phone.press(midlet, -5);
		// Waiting until this form is gone keeps the next press from landing on the same dialog.
		Phone.waitFor("dialog " + type + " answered", () -> Phone.overlay(midlet) != form);
	}

	/**
	 * Waits until the plane flies (mode 11) with no dialog shown
	 */
	static void flying() {
		// Mode 11 alone is not enough; a dialog may still be shown, or the flight phase (13) may
		// not have begun.
		Phone.waitFor("the flight", () -> mode() == 11 && Phone.overlay(midlet) == null && ((Byte) Phone.field(game, "activeGamePhase")).intValue() == 13);
	}

	static Vector sprites(Level level) {
		return ((SpriteList) Phone.field(level, "sprites")).items;
	}

	/**
	 * A wide straight river with nothing on it
	 */
	static void clear(Level level) {
		for (int line = 0; line < level.length; line++) {
			// Shores at -80 and 80 with no gap leave nothing to hit across the section.
			level.leftLimit[line] = -80;
			level.rightLimit[line] = 80;
			level.gapLeft[line] = 0;
			level.gapRight[line] = 0;
		}
		sprites(level).removeAllElements();
	}

	/**
	 * Puts a sprite of the type on the current section, at x and at the height on the screen
	 */
	static Sprite put(int type, int x, int screenY) {
		// The constructor takes y relative to the scroll, so screenY is where it appears on the
		// screen.
		Sprite sprite = new Sprite(game, type, x, screenY - game.scrollOffset);
		sprite.x = x;
		Vector items = sprites(game.currentLevel);
		int at = 0;
		// Sprites are kept in falling y order, and the new one goes after all with y at least its
		// own.
		while (at < items.size() && ((Sprite) items.elementAt(at)).y >= sprite.y) {
			at++;
		}
		items.insertElementAt(sprite, at);
		return sprite;
	}

	/**
	 * Holds the key down for the time
	 */
	static void hold(int key, long ms) {
		// Key down, wait, key up; the last pause lets the release be handled before the next step.
		midlet.postKey(0, key);
		Phone.pause(ms);
		midlet.postKey(1, key);
		Phone.pause(100);
	}

	/**
	 * Moves the view to the scanline while the options are shown, then flies on from there
	 */
	static void jump(int scroll) {
		Phone.press(midlet, -6);
		dialog(1);
		// The scroll is changed while the options dialog is shown, and the flight resumes from it
		// when the dialog is closed.
		game.scrollOffset = scroll;
		Phone.pause(100);
		answer(1, 0);
	}
}
