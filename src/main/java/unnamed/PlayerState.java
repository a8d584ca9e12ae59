/*
 * Holds the player's progress counters and settings as one mutable object. The constructor sets
 * the starting values, copyFrom duplicates another instance, and the add methods change a counter
 * and clamp it to its range. M writes and reads these fields one by one when it saves and loads
 * the store.
 */
package unnamed;

/**
 * Player progress and settings, saved to and loaded from the record store
 */

public final class PlayerState {

	public volatile boolean isNew;
	public volatile boolean turboUnlocked;
	public volatile boolean autoSave;
	public volatile boolean bombHintShown;
	public volatile boolean hasSave;
	public volatile boolean storedFlag;
	public volatile boolean storedOption;
	public volatile int stage;
	public volatile int savedStage;
	public volatile int lives;
	public volatile int fuel;
	public volatile int score;
	public volatile int ammo = 6;
	public volatile int bombs;
	public volatile int maxLives;
	public volatile int magazineSize = 6;

	public volatile int refuelLevel;

	public int storedCounter;
	public PlayerState storedData;
	public int nextSaveStage;

	/**
	 * ammo and magazineSize already start at 6 from their field initializers, and nextSaveStage
	 * stays 0.
	 */
	public PlayerState() {
		isNew = true;

		refuelLevel = 0;
		stage = 1;

		bombs = 3;

		maxLives = 3;

		turboUnlocked = false;
		autoSave = false;

		lives = 3;
		savedStage = 1;

		storedCounter = 0;

		storedOption = false;
		storedFlag = false;
		hasSave = false;

		fuel = 100000;

		storedData = null;

		score = 0;
		bombHintShown = false;
	}

	/**
	 * Copies the field values from the specified PlayerState
	 * object into this instance's members
	 *
	 * @param src
	 */
	public final void copyFrom(final PlayerState src) {
		// Copies every field except nextSaveStage; storedData is copied as a reference, so both
		// objects then share the same nested state.
		isNew = src.isNew;
		turboUnlocked = src.turboUnlocked;

		autoSave = src.autoSave;
		bombHintShown = src.bombHintShown;

		hasSave = src.hasSave;
		storedFlag = src.storedFlag;
		storedOption = src.storedOption;

		stage = src.stage;
		savedStage = src.savedStage;
		lives = src.lives;
		fuel = src.fuel;
		score = src.score;
		ammo = src.ammo;
		bombs = src.bombs;
		maxLives = src.maxLives;
		magazineSize = src.magazineSize;
		refuelLevel = src.refuelLevel;
		storedCounter = src.storedCounter;
		storedData = src.storedData;
	}

	/**
	 * current grows 1, 2, 4, 8 as result doubles, so the method returns the smallest power of two
	 * greater than input: 0 gives 1, 2 gives 4, 5 gives 8. Any negative input gives 1.
	 */
	public static int nextSavePoint(final int input) {
		int current = 1;
		int result = 1;
		while (current <= input) {
			current += result;
			result <<= 1;
		}
		return current;
	}

	public final void addLives(final int delta) {
		int result = lives + delta;
		// Clamps lives to 0..10: 9 plus 3 gives 10, and 2 minus 5 gives 0.
		if (result > 10) {
			lives = 10;
		} else if (result < 0) {
			lives = 0;
		} else {
			lives = result;
		}
	}

	public final void addFuel(final int delta) {
		// Addition for fuel
		int result = fuel + delta;
		// 100000 is the full-tank value the constructor sets, so 99000 plus 5000 stops at 100000.
		if (result > 100000) {
			fuel = 100000;
		} else if (result < 0) {
			fuel = 0;
		} else {
			fuel = result;
		}
	}

	public final void addAmmo(final int delta) {
		// Addition for ammo
		int result = ammo + delta;

		// Keep count stat within limits (18 max and 0 min)
		if (result > 18) {
			ammo = 18;
		} else if (result < 0) {
			ammo = 0;
		} else {
			ammo = result;
		}
	}

	public final void addBombs(final int delta) {
		// Addition for bombs
		int result = bombs + delta;

		// Keep count stat within limits (10 max and 0 min)
		if (result > 10) {
			bombs = 10;
		} else if (result < 0) {
			bombs = 0;
		} else {
			bombs = result;
		}
	}
}
