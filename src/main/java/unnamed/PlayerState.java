package unnamed;

/**
 * Player progress and settings, saved to and loaded from the record store
 */

public final class PlayerState {

	public volatile boolean active;
	public volatile boolean hasStarted;
	public volatile boolean paused;
	public volatile boolean muted;
	public volatile boolean crashed;
	public volatile boolean hasShield;
	public volatile boolean invincible;
	public volatile int level;
	public volatile int lives;
	public volatile int speedLevel;
	public volatile int score;
	public volatile int coins;
	public volatile int fuel = 6;
	public volatile int gear;
	public volatile int health;
	public volatile int maxHealth = 6;

	public volatile int distance;

	public int checkpoint;
	public PlayerState previousState;
	public int pendingBonus;

	public PlayerState() {
		active = true;

		distance = 0;
		level = 1;

		gear = 3;

		health = 3;

		hasStarted = false;
		paused = false;

		speedLevel = 3;
		lives = 1;

		checkpoint = 0;

		invincible = false;
		hasShield = false;
		crashed = false;

		score = 100000;

		previousState = null;

		coins = 0;
		muted = false;
	}

	/**
	 * Copies the field values from the specified PlayerState
	 * object into this instance's members
	 *
	 * @param src
	 */
	public final void copyFrom(final PlayerState src) {
		active = src.active;
		hasStarted = src.hasStarted;

		paused = src.paused;
		muted = src.muted;

		crashed = src.crashed;
		hasShield = src.hasShield;
		invincible = src.invincible;

		level = src.level;
		lives = src.lives;
		speedLevel = src.speedLevel;
		score = src.score;
		coins = src.coins;
		fuel = src.fuel;
		gear = src.gear;
		health = src.health;
		maxHealth = src.maxHealth;
		distance = src.distance;
		checkpoint = src.checkpoint;
		previousState = src.previousState;
	}

	public static int nextPowerOfTwo(final int input) {
		int current = 1;
		int result = 1;
		while (current <= input) {
			current += result;
			result <<= 1;
		}
		return current;
	}

	public final void addSpeedLevel(final int delta) {
		int result = speedLevel + delta;
		if (result > 10) {
			speedLevel = 10;
		} else if (result < 0) {
			speedLevel = 0;
		} else {
			speedLevel = result;
		}
	}

	public final void addScore(final int delta) {
		// Addition for scorepoints
		int result = score + delta;
		if (result > 100000) {
			score = 100000;
		} else if (result < 0) {
			score = 0;
		} else {
			score = result;
		}
	}

	public final void addFuel(final int delta) {
		// Addition for fuel
		int result = fuel + delta;

		// Keep count stat within limits (18 max and 0 min)
		if (result > 18) {
			fuel = 18;
		} else if (result < 0) {
			fuel = 0;
		} else {
			fuel = result;
		}
	}

	public final void addGear(final int delta) {
		// Addition for gear
		int result = gear + delta;

		// Keep count stat within limits (10 max and 0 min)
		if (result > 10) {
			gear = 10;
		} else if (result < 0) {
			gear = 0;
		} else {
			gear = result;
		}
	}
}
