package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Missile extends Sprite {

	// Horizontal position, fixed at launch
	public final int x2;

	// Y before the last move (for collision tests)
	private int previousY;

	// Upward speed per time unit
	private final static float gravity = GameScreen.scaleSmall(0.45f);

	// Image resource
	public static Image missileImage;

	public static void loadMissileImage() {
		missileImage = SubscriptionMidlet.loadImage("pocisk");
	}

	/**
	 * Constructs a missile above the owner, raised by the player's half height and deltaY
	 */
	public Missile(final GameScreen screen, final Hero owner, final int deltaY) {
		super(screen, 23, owner.x, (owner.y - screen.hero.halfHeight - deltaY));

		// Set horizontal origin coordinate
		x2 = owner.x;

		// Set collision region size
		halfHeight = missileImage.getHeight();

		// Initiate ammo
		ammo = 500;
	}

	/**
	 * Calculates the new y coordinate for the specified time delta
	 */
	public final void move(final int deltaT) {
		// Remember previous position for collision tests
		this.previousY = y;

		y -= (int) (gravity * deltaT);

		// Past the limit, clear the world's reference
		if (y + world.scrollOffset - halfHeight < world.hudHeight) {
			world.missile = null;
		}
	}

	private static int ammo;

	public static int getAmmo() {
		return ammo;
	}

	public static void resetAmmo() {
		ammo = 0;
	}

	// Subtracts the absolute value of the argument
	public static void useAmmo(int argX) {
		ammo -= Math.abs(argX);
	}

	/**
	 * Checks for a hit on a sprite; the missile's box is stretched over the distance of its last move
	 */
	public final boolean collidesWith(final Sprite sprite) {
		final int top = getScreenY() - halfHeight;
		final int bottom = getScreenY() + halfHeight + Math.abs(previousY - y);

		if (x2 - halfWidth < sprite.x + sprite.halfWidth && x2 + halfWidth > sprite.x - sprite.halfWidth) {
			if (top < sprite.getScreenY() + sprite.halfHeight && bottom > sprite.getScreenY() - sprite.halfHeight) {
				return true;
			}
		}

		return false;
	}

	public final void draw(final Graphics g) {
		// Draw the projectile
		g.drawImage(image, x2 - halfWidth, y - halfHeight, Graphics.TOP | Graphics.LEFT);
	}
}
