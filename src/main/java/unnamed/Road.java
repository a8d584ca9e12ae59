package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Road segment with a bridge drawn over it until it is done
 */
public final class Road extends Sprite {

	public static Image bridgeImage;
	private static Image asphaltImage;

	public static void loadBridgeImages() {
		bridgeImage = SubscriptionMidlet.loadImage("most");

		asphaltImage = SubscriptionMidlet.loadImage("asfalt");
	}

	// Horizontal extent of the bridge, its width, the y of the road and the bridge image height
	public final int startX;
	public final int endX;
	public final int roadWidth;
	public final int groundY;
	public final int tileHeight;
	public volatile boolean done;

	public Road(final GameScreen screen, final int leftEdge, final int width, final int roadLine) {
		// Determine constant fields
		super(screen, 3, leftEdge, roadLine);
		startX = leftEdge;
		roadWidth = width;
		endX = startX + roadWidth;
		groundY = world.screenHeight - roadLine;
		tileHeight = bridgeImage.getHeight();
	}

	/**
	 * Marks the road as done and removes the started tanks in view,
	 * adding their score to the player's
	 */
	public final void destroy() {
		done = true;

		Sprite sprite;
		Tank tank;
		ListCursor cursor;
		for ((cursor = world.currentLevel.objects).begin(); !cursor.isDone(); cursor.advance()) {
			sprite = cursor.current();

			if (sprite instanceof Tank) {
				tank = (Tank) sprite;

				if (tank.started) {
					world.addExplosion(tank.x, tank.getScreenY());

					world.playerState.score += tank.getScore();

					cursor.removeCurrent();
				}
			}
		}
	}

	private void drawRoad(Graphics g) {
		// Tile the asphalt leftwards from shoreLeft and rightwards from shoreRight
		int roadRight = -88 + world.screenWidth;
		for (int tileX = 1 + world.currentLevel.shoreLeft; tileX >= -88; tileX -= asphaltImage.getWidth()) {
			g.drawImage(asphaltImage, tileX, groundY, Graphics.TOP | Graphics.RIGHT);
		}

		for (int tileX = world.currentLevel.shoreRight; tileX <= roadRight; tileX += asphaltImage.getWidth()) {
			g.drawImage(asphaltImage, tileX, groundY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void draw(final Graphics g) {
		if (done) {
			drawRoad(g);
		} else {
			drawRoad(g);

			// Draw the bridge, centred on the asphalt height
			int bridgeY = groundY - (bridgeImage.getHeight() - asphaltImage.getHeight() + 2 - 1) / 2;
			for (int originX = startX; originX < endX; originX += bridgeImage.getWidth()) {
				g.drawImage(bridgeImage, originX, bridgeY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
