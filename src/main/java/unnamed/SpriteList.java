package unnamed;

import java.util.Vector;

/**
 * Utility class used to separate the sorting / editing methods of the sprite list
 */
public final class SpriteList {

	private GameScreen gameScreen;
	private final Level level;

	/**
	 * Sprites ordered by y, largest first
	 */
	public Vector items = new Vector();


	public SpriteList(GameScreen screen, Level parentLevel) {
		this.gameScreen = screen;
		level = parentLevel;
	}

	/**
	 * Swaps overlapping sprites of types 1 and 4 with sprites of other types until no such
	 * pair is left out of order
	 */
	public final void sortItems() {
		int maxLoop = items.size();

		// (1) A type 1 sprite goes ahead of an earlier overlapping sprite of another type
		boolean swap = maxLoop > 0;
		typeOnePass:
		while (swap) {
			for (int pos = 0; pos < maxLoop; pos++) {
				Sprite first = getItem(pos);

				if (first.type == 1) {
					for (int cross = 0; cross < maxLoop; cross++) {
						Sprite second = getItem(cross);

						if (second.y - first.y < second.getHalfHeight() + first.getHalfHeight()
								&& cross < pos && second.type != 1) {
							swapItems(pos, cross);
							continue typeOnePass;
						}
					}
				}

				// A full pass without swaps ends the sort
				if (pos == maxLoop - 1) {
					swap = false;
				}
			}
		}

		// (2) A type 4 sprite goes behind a later overlapping sprite of another type
		swap = maxLoop > 0;
		typeFourPass:
		while (swap) {
			for (int pos = 0; pos < maxLoop; pos++) {
				Sprite first = getItem(pos);

				if (first.type == 4) {
					for (int cross = 0; cross < maxLoop; cross++) {
						Sprite second = getItem(cross);

						if (first.y - second.y < second.getHalfHeight() + first.getHalfHeight()
								&& Math.abs(first.getX() - second.getX()) < first.getHalfWidth() + second.getHalfWidth()
								&& pos < cross && second.type != 4) {
							swapItems(pos, cross);
							continue typeFourPass;
						}
					}
				}

				// A full pass without swaps ends the sort
				if (pos == maxLoop - 1) {
					swap = false;
				}
			}
		}
	}

	/**
	 * Swaps the sprites at the two indexes, putting each at the other's index
	 */
	private void swapItems(final int ndx1, final int ndx2) {
		Sprite sprite1, sprite2;

		sprite1 = getItem(ndx1);
		sprite2 = getItem(ndx2);

		// Rearrange the sprites in the list
		items.removeElementAt(ndx2);
		items.insertElementAt(sprite1, ndx2);
		items.removeElementAt(ndx1);
		items.insertElementAt(sprite2, ndx1);
	}

	/**
	 * Inserts the sprite in y order unless, on one of its rows, it runs into the level's
	 * limits and its type is not one of the allowed ones
	 *
	 * @param sprite sprite to insert
	 * @return 1 if the sprite was inserted, else 0
	 */
	public final int tryInsert(final Sprite sprite) {
		int margin = sprite.halfWidth;

		// Check each row taken up by the sprite
		for (int scanlineIndex = gameScreen.screenHeight - sprite.getBottom(); scanlineIndex <= gameScreen.screenHeight - sprite.getTop(); scanlineIndex++) {

			// Outside the left or right limit
			if (sprite.x - margin <= level.leftLimit[scanlineIndex] || sprite.x + margin >= level.rightLimit[scanlineIndex]
					// Covering a gap that is set on this row
					|| (sprite.x - margin <= level.gapLeft[scanlineIndex] && sprite.x + margin >= level.gapRight[scanlineIndex]
					&& (level.gapRight[scanlineIndex]
					!= 0 || level.gapLeft[scanlineIndex] != 0))) {

				// Sprites of the listed types may be placed there
				if (sprite.isTypeIn(new int[] {Sprite.getLeftSlot(level.terrain), Sprite.getRightSlot(level.terrain), 7, 1})) {

				} else {
					return 0;
				}
			}
		}

		// Find the first sprite with a smaller y
		int insertionPoint = 0;
		for (int z = 0; z < items.size(); z++) {
			Sprite listElement = (Sprite) items.elementAt(z);

			if (sprite.y > listElement.y) {
				insertionPoint = z;
				break;
			}

			else {
				insertionPoint = z + 1;
			}
		}

		// item insertion
		items.insertElementAt(sprite, insertionPoint);

		return 1;
	}

	/**
	 * Returns the sprite at the given index
	 */
	public final Sprite getItem(final int ndx) {
		return (Sprite) items.elementAt(ndx);
	}

	public final void removeItem(final int ndx) {
		items.removeElementAt(ndx);
	}
}
