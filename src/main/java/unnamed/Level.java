package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One section of the river, from the start of a stage to the bridge at its end.
 * Sections follow each other in a chain and all have the same length, so the place
 * in the chain gives the first scanline of the section.
 * Scanlines are counted upwards from the bottom of the screen at the start of the chain,
 * x from the centre of the screen; a sprite's y is game.screenHeight minus its scanline.
 */
public final class Level {

	// Tile rows in a section
	private static final int ROWS = 64;

	// Straight river at the start and at the end (the bridge) of a section
	private static final int START = 48;
	private static final int END = 96;

	// Half width of the river where two sections meet
	private static final int HALF_WIDTH = 40;

	// The narrowest water channel
	private static final int CHANNEL = 36;

	public static Image grassTexture;
	public static Image sandTexture;
	public static Image rockTexture;
	public static Image snowTexture;
	public static Image waterTexture;

	public final GameScreen game;

	/**
	 * Place of the section in the chain
	 */
	public final int stage;

	public final Config config;

	/**
	 * Size in tile rows and in scanlines
	 */
	public final int height;
	public final int length;

	/**
	 * First scanline of the section and the first scanline after it
	 */
	public final int offset;
	public final int endY;

	/**
	 * Per scanline: the shores and the island between them (0 and 0 when there is none)
	 */
	public final int[] leftLimit;
	public final int[] rightLimit;
	public final int[] gapLeft;
	public final int[] gapRight;

	/**
	 * 0 spring, 1 desert, 2 autumn, 3 winter
	 */
	public final int terrain;

	private final SpriteList sprites;
	public final ListCursor objects;

	/**
	 * The bridge with its road, made when it comes near
	 */
	public Road road;

	/**
	 * The sign beside the bridge and the stage number written on it
	 */
	public final Sprite sign;
	public final String label;

	/**
	 * Shores at the road, where the asphalt meets the bridge
	 */
	public final int shoreLeft;
	public final int shoreRight;

	// Scanline of the top of the road
	private final int roadLine;

	private final int[] terrainPixels;
	private final int terrainWidth;
	private final int terrainHeight;

	/**
	 * @param game the game screen
	 * @param number stage number
	 * @param place place in the chain of sections
	 * @param config speeds and spawn settings
	 */
	public Level(final GameScreen game, final int number, final int place, final Config config) {
		this.game = game;
		this.stage = place;
		this.config = config;
		height = ROWS;
		// Example: tileHeight 16 gives 1024 scanlines, and place 2 starts at scanline 2048.
		length = height * game.tileHeight;
		offset = place * length;
		endY = offset + length;
		// Terrain cycles every 4 stages: stage 1 and stage 5 are both spring.
		terrain = (number - 1) % 4;
		label = Integer.toString(number);

		leftLimit = new int[length];
		rightLimit = new int[length];
		gapLeft = new int[length];
		gapRight = new int[length];
		shapeRiver();

		// The road lies in the closing straight (the last 96 scanlines), so both shores there are
		// at -40 and 40.
		roadLine = length - 24;
		shoreLeft = leftLimit[roadLine];
		shoreRight = rightLimit[roadLine];

		Image texture;
		switch (terrain) {
			case 1:
				texture = sandTexture;
				break;
			case 2:
				texture = rockTexture;
				break;
			case 3:
				texture = snowTexture;
				break;
			default:
				texture = grassTexture;
				break;
		}
		terrainWidth = texture.getWidth();
		terrainHeight = texture.getHeight();
		terrainPixels = new int[terrainWidth * terrainHeight];
		// The texture's pixels are kept so that prepare can take land pixels from them one by one.
		texture.getRGB(terrainPixels, 0, terrainWidth, 0, 0, terrainWidth, terrainHeight);

		sprites = new SpriteList(game, this);
		objects = new ListCursor(this, sprites);
		spawn(number);

		// The sign stands on the left shore, below the road
		int signLine = length - 56;
		sign = new Sprite(game, 22, 0, 0);
		sign.x = leftLimit[signLine] - sign.halfWidth - 4;
		// Scanline to y: screenHeight minus the scanline counted from the start of the chain.
		sign.y = game.screenHeight - offset - signLine;
	}

	/**
	 * Straight river at both ends, between them stretches of random width and position,
	 * joined by sloping shores, with an island in the wide ones
	 */
	private void shapeRiver() {
		int left = -HALF_WIDTH;
		int right = HALF_WIDTH;
		int line = 0;
		// First scanline of the closing straight; the random stretches end exactly here.
		int last = length - END;

		for (; line < START; line++) {
			setRow(line, left, right, 0, 0);
		}

		while (line < last) {
			int nextLeft = -HALF_WIDTH;
			int nextRight = HALF_WIDTH;
			int hold = 0;

			// A new random stretch only when more than 400 scanlines are left; otherwise the river
			// goes back to ±40 and holds that up to last, so every section ends straight.
			if (last - line > 400) {
				// Centre -30..30, half width 24..80, shores clamped to ±82.
				int centre = SubscriptionMidlet.randomInt(61) - 30;
				int half = 24 + SubscriptionMidlet.randomInt(57);
				nextLeft = Math.max(-82, centre - half);
				nextRight = Math.min(82, centre + half);
				hold = 32 + SubscriptionMidlet.randomInt(97);
			}

			// The shores move at most one pixel per scanline
			int ramp = Math.max(16 + SubscriptionMidlet.randomInt(33), Math.max(Math.abs(nextLeft - left), Math.abs(nextRight - right)));
			// Never runs past the closing straight.
			ramp = Math.min(ramp, last - line);
			if (hold == 0) {
				hold = last - line - ramp;
			}

			for (int step = 1; step <= ramp; step++, line++) {
				// Integer steps that land exactly on nextLeft and nextRight at step == ramp.
				setRow(line, left + (nextLeft - left) * step / ramp, right + (nextRight - right) * step / ramp, 0, 0);
			}

			left = nextLeft;
			right = nextRight;

			// Islands only in a river at least 120 wide held for 64 scanlines or more.
			boolean island = right - left >= 120 && hold >= 64;
			int centre = (left + right) / 2;
			// Leaves a 36-pixel channel on each side: shores at -70 and 70 give islandHalf 34.
			int islandHalf = (right - left) / 2 - CHANNEL;
			for (int step = 0; step < hold; step++, line++) {
				int half = 0;
				if (island) {
					// The island widens by islandHalf/16 per scanline from both ends of the
					// stretch: islandHalf 32 gives 0 at step 0, 8 at step 4 and 32 from step 16.
					half = Math.min(islandHalf, Math.min(step, hold - 1 - step) * islandHalf / 16);
				}

				// Below 2 the row stays open water; this also keeps an island row from reading as
				// 0 and 0, which means none.
				if (half >= 2) {
					setRow(line, left, right, centre - half, centre + half);
				} else {
					setRow(line, left, right, 0, 0);
				}
			}
		}

		for (; line < length; line++) {
			setRow(line, -HALF_WIDTH, HALF_WIDTH, 0, 0);
		}
	}

	private void setRow(final int line, final int left, final int right, final int islandLeft, final int islandRight) {
		leftLimit[line] = left;
		rightLimit[line] = right;
		gapLeft[line] = islandLeft;
		gapRight[line] = islandRight;
	}

	/**
	 * Puts the enemies and the items on the water and the trees on the shores,
	 * nothing on the first screen and near the bridge
	 */
	private void spawn(final int number) {
		// Nothing on the first screen of the section.
		int first = game.playHeight;
		int last = length - END;

		for (int i = 0; i < Sprite.TYPE_ORDER.length; i++) {
			int type = Sprite.TYPE_ORDER[i];
			if (number < Sprite.getFirstStage(type, config)) {
				continue;
			}

			for (int count = Sprite.getSpawnLimit(type, config); count > 0; count--) {
				for (int attempt = 0; attempt < 20; attempt++) {
					Sprite sprite = new Sprite(game, type, 0, 0);
					// A scanline from first up to last - 1.
					int line = first + SubscriptionMidlet.randomInt(last - first);
					sprite.y = game.screenHeight - line;

					// Sprites of type 1 keep x 0 and are not fitted to the water.
					if (type != 1) {
						int x = waterX(sprite, line);
						if (x == Integer.MIN_VALUE) {
							continue;
						}
						sprite.x = x;
					}

					// A failed place is tried again, up to 20 times in all.
					if (isFree(sprite) && sprites.tryInsert(sprite) == 1) {
						break;
					}
				}
			}
		}

		for (int side = 0; side < 2; side++) {
			int type = side == 0 ? Sprite.getLeftSlot(terrain) : Sprite.getRightSlot(terrain);
			if (number < Sprite.getFirstStage(type, config)) {
				continue;
			}

			for (int count = Sprite.getSpawnLimit(type, config); count > 0; count--) {
				for (int attempt = 0; attempt < 20; attempt++) {
					Sprite sprite = new Sprite(game, type, 0, 0);
					// From halfHeight + 1 to last - halfHeight - 2, so every row the sprite covers
					// lies inside the section; the bound passed to randomInt must stay positive.
					int line = sprite.halfHeight + 1 + SubscriptionMidlet.randomInt(last - 2 * sprite.halfHeight - 2);
					sprite.y = game.screenHeight - line;

					int x = landX(sprite, line, side == 0);
					if (x == Integer.MIN_VALUE) {
						continue;
					}
					sprite.x = x;

					if (sprites.tryInsert(sprite) == 1) {
						break;
					}
				}
			}
		}

		// Move the sprites to the place of the section in the chain
		for (int i = 0; i < sprites.items.size(); i++) {
			// y was set as if the section started at scanline 0.
			sprites.getItem(i).y -= offset;
		}

		if (sprites.items.size() > 0) {
			sprites.sortItems();
		}
	}

	/**
	 * Whether no sprite on the water is near the rows of the sprite
	 */
	private boolean isFree(final Sprite sprite) {
		for (int i = 0; i < sprites.items.size(); i++) {
			Sprite other = sprites.getItem(i);

			// Only rows are compared; trees are added after the water sprites, so those are the
			// only ones checked.
			if (Math.abs(sprite.y - other.y) < sprite.halfHeight + other.halfHeight + 6) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A random x on the water for the sprite on its rows around the given scanline,
	 * Integer.MIN_VALUE if it does not fit there
	 */
	private int waterX(final Sprite sprite, final int line) {
		// Starts at the screen edges (±88) and narrows to the shores over all the sprite's rows.
		int left = -88;
		int right = 88;
		boolean island = false;
		// Start reversed so that min and max take the first island row found.
		int islandLeft = 88;
		int islandRight = -88;

		for (int row = line - sprite.halfHeight; row <= line + sprite.halfHeight; row++) {
			left = Math.max(left, leftLimit[row]);
			right = Math.min(right, rightLimit[row]);

			if (gapLeft[row] != 0 || gapRight[row] != 0) {
				island = true;
				islandLeft = Math.min(islandLeft, gapLeft[row]);
				islandRight = Math.max(islandRight, gapRight[row]);
			}
		}

		// Keeps 2 pixels between the sprite and any shore.
		int margin = sprite.halfWidth + 2;
		if (!island) {
			return randomBetween(left + margin, right - margin);
		}

		int x;
		// The side of the island is random; the other side is tried when the first is too narrow.
		if (SubscriptionMidlet.randomInt(2) == 0) {
			x = randomBetween(left + margin, islandLeft - margin);
			if (x == Integer.MIN_VALUE) {
				x = randomBetween(islandRight + margin, right - margin);
			}
		} else {
			x = randomBetween(islandRight + margin, right - margin);
			if (x == Integer.MIN_VALUE) {
				x = randomBetween(left + margin, islandLeft - margin);
			}
		}
		return x;
	}

	/**
	 * A random x on the left or the right shore for the sprite on its rows around the
	 * given scanline, Integer.MIN_VALUE if the shore is too narrow there
	 */
	private int landX(final Sprite sprite, final int line, final boolean leftShore) {
		int shore = leftShore ? 88 : -88;

		for (int row = line - sprite.halfHeight; row <= line + sprite.halfHeight; row++) {
			// Left shore: the sprite must stay left of the narrowest land over its rows.
			shore = leftShore ? Math.min(shore, leftLimit[row]) : Math.max(shore, rightLimit[row]);
		}

		int margin = sprite.halfWidth + 2;
		if (leftShore) {
			return randomBetween(-88 + sprite.halfWidth, shore - margin);
		}
		return randomBetween(shore + margin, 88 - sprite.halfWidth);
	}

	private static int randomBetween(final int from, final int to) {
		if (to < from) {
			return Integer.MIN_VALUE;
		}
		// Both ends included: 3..5 is 3 + randomInt(3).
		return from + SubscriptionMidlet.randomInt(to - from + 1);
	}

	/**
	 * Makes the bridge and puts the tanks on its road, waiting beyond the left edge
	 */
	public final void populate() {
		// The road spans the shores at roadLine, placed at its scanline in the chain.
		Road bridge = new Road(game, shoreLeft, shoreRight - shoreLeft, offset + roadLine);

		// The road lies above every other sprite of the section, so the tanks go last
		for (int count = 1 + SubscriptionMidlet.randomInt(2); count > 0; count--) {
			// One or two tanks, at the middle of the road's tile row.
			sprites.items.addElement(new Tank(game, bridge.groundY + (bridge.tileHeight >> 1)));
		}

		road = bridge;
	}

	/**
	 * Whether the sprite is on the shore or on the island on any of the scanlines
	 * from..to of the section
	 */
	public final boolean checkCollision(final Sprite sprite, final int from, final int to) {
		int left = sprite.x - sprite.halfWidth;
		int right = sprite.x + sprite.halfWidth;

		for (int line = from; line <= to; line++) {
			// Touching a shore counts as a hit.
			if (left <= leftLimit[line] || right >= rightLimit[line]) {
				return true;
			}

			// 0 and 0 in gapLeft and gapRight mean no island.
			if ((gapLeft[line] != 0 || gapRight[line] != 0) && right >= gapLeft[line] && left <= gapRight[line]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the sprites in view; the ones on the water turn back at the shores
	 */
	public final void update(final int delta) {
		for (objects.begin(); !objects.isDone(); objects.advance()) {
			Sprite sprite = objects.current();

			// Tanks that have not been set off stay where they are.
			if (!sprite.isMobile() || (sprite instanceof Tank && !((Tank) sprite).started)) {
				continue;
			}

			// Kept so a move into a shore is undone before the sprite turns.
			int x = sprite.x;
			sprite.applySpeed(delta, config);

			if (sprite.type != 1 && sprite.type != 7) {
				// Sprite top and bottom turned into scanlines of this section, clamped to its
				// arrays.
				int from = Math.max(0, game.screenHeight - sprite.getBottom() - offset);
				int to = Math.min(length - 1, game.screenHeight - sprite.getTop() - offset);

				if (checkCollision(sprite, from, to)) {
					sprite.x = x;
					sprite.flip();
				}
			}
		}
	}

	/**
	 * Sets the tanks off when the plane comes near and removes the planes
	 * and the tanks that have left the screen
	 */
	public final void update() {
		for (objects.begin(); !objects.isDone(); objects.advance()) {
			Sprite sprite = objects.current();

			if (sprite instanceof Tank) {
				Tank tank = (Tank) sprite;

				// Set off once the hero is within startDistance above the tank.
				if (!tank.started && game.hero.y - tank.getScreenY() < tank.startDistance) {
					tank.started = true;
				}
			}

			// Types 1 and 7 are removed once wholly past the right edge (x 88).
			if ((sprite.type == 1 || sprite.type == 7) && sprite.x - sprite.halfWidth > 88) {
				objects.removeCurrent();
			}
		}
	}

	/**
	 * Renders the tile row (counted from the start of the chain) into the game's tile images:
	 * the water with the shores and the island in the terrain's texture
	 */
	public final void prepare(final int row) {
		int tileWidth = game.tileWidth;
		int tileHeight = game.tileHeight;
		// row counts from the start of the chain; rows of other sections are left alone.
		int localRow = row - offset / tileHeight;
		if (localRow < 0 || localRow >= height) {
			return;
		}

		int[] water = game.tilePixels;
		int[] pixels = game.tilePixelsBuffer;
		// Tile images form a ring of tilesVisible + extraRows rows, reused by row modulo.
		Image[] slot = game.tileImages[row % (game.tilesVisible + GameScreen.extraRows)];

		for (int column = 0; column < game.tilesAcross; column++) {
			for (int j = 0; j < tileHeight; j++) {
				// The top pixel row of a tile is its highest scanline
				int line = (localRow + 1) * tileHeight - 1 - j;
				int left = leftLimit[line];
				int right = rightLimit[line];
				boolean island = gapLeft[line] != 0 || gapRight[line] != 0;

				for (int i = 0; i < tileWidth; i++) {
					// Pixel column 0 is x -88.
					int x = column * tileWidth + i - 88;

					// Pixels on a shore or island edge are land, as in checkCollision.
					if (x <= left || x >= right || (island && x >= gapLeft[line] && x <= gapRight[line])) {
						pixels[j * tileWidth + i] = terrainPixels[(j % terrainHeight) * terrainWidth + i % terrainWidth];
					} else {
						pixels[j * tileWidth + i] = water[j * tileWidth + i];
					}
				}
			}

			Image image = Image.createRGBImage(pixels, tileWidth, tileHeight, false);
			synchronized (slot) {
				slot[column] = image;
			}
		}
	}

	/**
	 * Draws the sprites in view, in the order of the list
	 */
	public final void draw(final Graphics g) {
		for (objects.begin(); !objects.isDone(); objects.advance()) {
			objects.current().draw(g);
		}
	}
}
