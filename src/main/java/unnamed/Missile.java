package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Missile extends Sprite {

	// Horizontal position, fixed at launch
	public final int launchX;

	// Y before the last move (for collision tests)
	private int previousY;

	// Upward speed per time unit
	private final static float speed = GameScreen.scaleSmall(0.45f);

	// Image resource
	public static Image missileImage;

	public static void loadMissileImage() {
		missileImage = SubscriptionMidlet.loadImage("pocisk");
	}

	/**
	 * Constructs a missile above the owner: its y is the player's top on screen less the scroll offset
	 */
	public Missile(final GameScreen screen, final Hero owner, final int scrollOffset) {
		super(screen, 23, owner.x, (owner.y - screen.hero.halfHeight - scrollOffset));

		// Set horizontal origin coordinate
		launchX = owner.x;

		// Set collision region size
		halfHeight = missileImage.getHeight();

		// Start the fire cooldown
		cooldown = 500;
	}

	/**
	 * Calculates the new y coordinate for the specified time delta
	 */
	public final void move(final int deltaT) {
		// Remember previous position for collision tests
		this.previousY = y;

		y -= (int) (speed * deltaT);

		// Past the limit, clear the world's reference
		if (y + world.scrollOffset - halfHeight < world.hudHeight) {
			world.missile = null;
		}
	}

	// Time in ms before the next missile may be fired
	private static int cooldown;

	public static int getCooldown() {
		return cooldown;
	}

	public static void resetCooldown() {
		cooldown = 0;
	}

	// Subtracts the absolute value of the elapsed time
	public static void reduceCooldown(int elapsed) {
		cooldown -= Math.abs(elapsed);
	}

	/**
	 * Checks for a hit on a sprite; the missile's box is stretched over the distance of its last move
	 */
	public final boolean collidesWith(final Sprite sprite) {
		final int top = getScreenY() - halfHeight;
		final int bottom = getScreenY() + halfHeight + Math.abs(previousY - y);

		if (launchX - halfWidth < sprite.x + sprite.halfWidth && launchX + halfWidth > sprite.x - sprite.halfWidth) {
			if (top < sprite.getScreenY() + sprite.halfHeight && bottom > sprite.getScreenY() - sprite.halfHeight) {
				return true;
			}
		}

		return false;
	}

	public final void draw(final Graphics g) {
		// Draw the projectile
		g.drawImage(image, launchX - halfWidth, y - halfHeight, Graphics.TOP | Graphics.LEFT);
	}
}
