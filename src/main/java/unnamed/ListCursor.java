package unnamed;

/**
 * Cursor over the part of the sprite list that lies within the view
 */
public final class ListCursor {

	private Level level;
	private SpriteList sprites;

	/**
	 * Index of the current sprite
	 */
	public int index;

	public boolean active;
	public boolean hasCurrent;

	private int firstIndex;
	public int lastIndex;

	public ListCursor(Level parentLevel, SpriteList spriteList) {
		level = parentLevel;
		sprites = spriteList;
	}

	public final void begin() {
		if (active) {
			index = firstIndex;
			hasCurrent = true;
		}
	}

	public final boolean isDone() {
		if (active) {
			return index > lastIndex || index < firstIndex;
		} else {
			return true;
		}
	}

	public final void advance() {
		if (hasCurrent) {
			index++;
		} else {
			hasCurrent = true;
		}
	}

	public final Sprite current() {
		if (hasCurrent) {
			return sprites.getItem(index);
		}
		return null;
	}

	public final void removeCurrent() {
		sprites.removeItem(index);
		hasCurrent = false;
		updateBounds();
	}

	public final void updateBounds() {
		active = false;
		for (int i = 0; i < sprites.items.size(); i++) {
			Sprite sprite = sprites.getItem(i);

			// First sprite within the view
			if (sprite.getScreenTop() <= level.game.baseY && sprite.getScreenBottom() >= 0) {
				firstIndex = i;
				active = true;
				break;
			}
		}

		for (int i = sprites.items.size() - 1; i >= 0; i--) {
			Sprite sprite = sprites.getItem(i);

			// Last sprite within the view
			if (sprite.getScreenTop() <= level.game.baseY && sprite.getScreenBottom() >= 0) {
				lastIndex = i;
				break;
			}
		}
	}

	/**
	 * Removes sprites from the start of the list while getScreenTop() is past the screen height
	 */
	public final void removeOffscreen() {
		for (int i = 0; i < sprites.items.size(); i++) {
			Sprite sprite = sprites.getItem(i);

			if (sprite.getScreenTop() > level.game.screenHeight) {
				sprites.removeItem(i--);
			}

			else {
				break;
			}
		}
	}
}
