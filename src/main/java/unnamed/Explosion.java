package unnamed;

import javax.microedition.lcdui.Image;

public final class Explosion {
	// Construction parameters
	public final int x;
	public final int y;

	// Random duration between 400 and 999
	public final short lifetime;

	public int timer;

	public byte state;
	/**
	 * The frames of the explosion animation
	 */
	public static Image[] explosionFrames;

	/**
	 * Creates an explosion with a random lifetime
	 * @param x
	 * @param y on screen
	 * @param scrollOffset -- amount subtracted from y
	 */
	public Explosion(final int x, final int y, final int scrollOffset) {
		this.x = x;
		this.y = y - scrollOffset;
		this.lifetime = ((short) (SubscriptionMidlet.randomInt(600) + 400));
		this.timer = 0;
		this.state = 0;
	}

	/**
	 * Loads the explosion image and cuts it into 7 frames of equal width
	 */
	public static void loadFrames() {
		// Load the spritesheet image
		final Image cloud = SubscriptionMidlet.loadImage("explosion");

		// Convenience
		final short cellWidth = ((short) (cloud.getWidth() / 7));
		explosionFrames = new Image[7];

		// One frame per cell width
		for (short i = 0; i < cloud.getWidth(); i += cellWidth) {
			explosionFrames[(i / cellWidth)] = Image.createImage(cloud, i, 0, cellWidth, cloud.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_NONE);
		}
	}
}
